package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import android.content.Context;

import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;
import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundData;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refunds in full the payment whose pay result is the first argument, through the Lorlavan server
 * (the pinpad is not used), and returns the transaction id, XML details and transaction type.
 */
public class RefundCommand extends Command {
    private final Context context;
    private final LorlavanSettings settings;
    private final RedCLSTerminalData terminalData;
    private final JSONArray args;

    public RefundCommand(Context context, LorlavanSettings settings, RedCLSTerminalData terminalData, JSONArray args) {
        this.context = context;
        this.settings = settings;
        this.terminalData = terminalData;
        this.args = args;
    }

    @Override
    public void execute(CallbackContext callbackContext) {
        try {
            // Both are null when configure failed.
            if (settings == null || terminalData == null) {
                callbackContext.error("El pinpad Lorlavan no está configurado");
                return;
            }

            // A bad JSON argument, a missing XmlDetails key or malformed XML throws and is
            // reported through RegisterError.
            LorlavanTransaction payment = LorlavanTransaction.parse(new JSONObject(args.getString(0)).getString("XmlDetails"));
            String error = checkPayment(payment);
            if (error != null) {
                callbackContext.error(error);
                return;
            }

            // The refund is sent with the configured terminal, not with the one stored in the
            // payment; checkPayment has made sure they are the same.
            RedCLSRefundData data = new RedCLSRefundData(terminalData, payment.toTransactionData());
            RedCLSRefundResponse response = RedCLSRefundManager.peticionDevolucion(context, data);
            // The raw response is logged before any check, so failed and denied refunds are logged
            // too.
            logger.info("Respuesta recibida: " + response.getResponse());

            // Status 0 means only that the server answered; a connection failure leaves -1 and no
            // message.
            if (response.getStatus() != RedCLSGenericOperativeResponse.OK) {
                callbackContext.error(String.format("Error al devolver. Error [%d]: %s", response.getStatus(),
                        response.getMsgKO() != null ? response.getMsgKO() : "Sin respuesta del servidor"));
                return;
            }

            // The library turns state "F" into "Finalizada".
            boolean finished = "F".equalsIgnoreCase(response.getState()) || "Finalizada".equalsIgnoreCase(response.getState());
            // Only a finished state together with an "Autorizada" result counts as done. A null
            // state or result is treated as denied.
            if (!finished || !"Autorizada".equalsIgnoreCase(response.getResult())) {
                callbackContext.error(String.format("Devolución denegada. Estado: %s. Resultado: %s.", response.getState(), response.getResult()));
                return;
            }

            // The server's order names the refund; the payment's stands in if it is missing.
            String refundId = response.getOrder() != null && !response.getOrder().isEmpty() ? response.getOrder() : payment.getOrder();
            // TransactionType is sent by ordinal, so reordering that enum changes the number the
            // web app receives.
            callbackContext.success(
                    new JSONObject()
                            .put("TransactionId", refundId)
                            .put("XmlDetails", LorlavanTransaction.buildRefundXml(payment, response, refundId))
                            .put("TransactionType", TransactionType.Lorlavan.ordinal())
            );
        } catch (Exception e) {
            RegisterError(e, callbackContext);
        }
    }

    /**
     * Returns why the payment cannot be refunded here, or null. The refund is signed with this
     * terminal's key, so it must be the terminal and environment that took the payment.
     */
    private String checkPayment(LorlavanTransaction payment) {
        // The checks run in order: type, then terminal and environment, then required data. Only
        // the first failure is reported.
        if (!LorlavanTransaction.PAYMENT.equals(payment.getType()))
            return "Sólo se pueden devolver pagos";
        // The merchant and terminal are compared by number value through isTerminal, but the
        // environment is compared as exact text.
        if (!payment.getEnvironment().equals(Integer.toString(settings.getEnvironment())) || !settings.isTerminal(payment.getMerchant(), payment.getTerminal()))
            return String.format("El pago se hizo en el comercio %s, terminal %s, entorno %s; el pinpad está configurado para el comercio %s, terminal %s, entorno %d",
                    payment.getMerchant(), payment.getTerminal(), payment.getEnvironment(), settings.getFuc(), settings.getTerminal(), settings.getEnvironment());
        // A missing element reads as "", so this catches both absent and empty values.
        if (payment.getOrder().isEmpty() || payment.getIdentifierRTS().isEmpty() || payment.getAmount().isEmpty())
            return String.format("Faltan datos del pago %s para devolverlo (pedido, identificador RTS o importe)", payment.getOperationId());
        return null;
    }
}
