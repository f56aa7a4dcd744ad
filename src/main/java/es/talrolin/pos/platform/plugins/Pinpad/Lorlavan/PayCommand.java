/*
 * Charges a card through the pinpad manager for the amount in the first argument. On success it
 * answers the callback with a transaction id, an XML detail built from the response and the
 * transaction type. A charge counts as paid only when the status is OK and the transaction data
 * has state F and result Autorizada. An OK status without these yields a denial message built from
 * the response code. The code lookup turns known codes into Spanish texts and falls back to a
 * generic text that carries the raw code.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import es.talrolin.pos.platform.plugins.Pinpad.Transaction;
import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;
import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class PayCommand extends Command {
    private LorlavanSettings settings;
    private JSONArray args;
    private RedCLSPinPadManager manager;

    public PayCommand(RedCLSPinPadManager manager, LorlavanSettings settings, JSONArray args) {

        this.settings = settings;
        this.args = args;
        this.manager = manager;
    }

    @Override
    public void execute(CallbackContext callbackContext) {
        try {
            // getDouble throws for a missing or non-numeric first argument, and the catch reports
            // that through RegisterError.
            double amount = args.getDouble(0);
            // A new id is made for each charge and is used both in the request and as
            // TransactionId, so the caller can match it to the XML.
            String operationId = Transaction.createId(20);
            RedCLSOperativeWithCardData data = new RedCLSOperativeWithCardData(amount, operationId);
            RedCLSOperativeWithCardResponse response = manager.operativaConTarjeta(data);
            // Logged before any check, so failed and declined responses are recorded too.
            LogResponse(response);

            // A non-OK status means the operation did not complete, so only the KO message is sent
            // and the transaction data is never inspected.
            boolean sendOK = response.getStatus() == RedCLSGenericOperativeResponse.OK;
            if (!sendOK) {
                callbackContext.error("Error al cobrar. Error: " + response.getMsgKO());
                return;
            }

            // Example: state "f" with result "AUTORIZADA" passes, because both comparisons ignore
            // case, while state "F" with any other result is reported as denied.
            if (!isValidResponse(response)) {
                callbackContext.error(getInvalidResponseErrorMessage(response));
                return;
            }

            // ordinal() sends the enum position, so reordering TransactionType changes the number
            // the caller receives.
            callbackContext.success(
                    new JSONObject()
                            .put("TransactionId", operationId)
                            .put("XmlDetails", LorlavanTransaction.buildXml(settings, response, operationId))
                            .put("TransactionType", TransactionType.Lorlavan.ordinal())
            );

        } catch (Exception e) {
            // Also catches errors from building the result JSON or XML, so a charge that passed
            // the checks can still reach the caller as an error.
            RegisterError(e, callbackContext);
        }
    }

    private void LogResponse(RedCLSOperativeWithCardResponse response) {
        logger.info("Respuesta recibida: " + response.getResponse());
    }

    private String getInvalidResponseErrorMessage(RedCLSOperativeWithCardResponse response) {
        // A missing transaction data object and a missing code both give the fixed text without a
        // code.
        if (response.getTransactionData() == null || response.getTransactionData().getResponseCode() == null) {
            return String.format("Operación denegada. Código de respuesta no disponible.");
        } else {
            final String responseCode = response.getTransactionData().getResponseCode();
            // Example: code "116" gives "Operación denegada: Disponible insuficiente. (116).".
            return String.format("Operación denegada: %s. (%s).", responseCodeToErrorMessage(responseCode), responseCode);
        }
    }

    private boolean isValidResponse(RedCLSOperativeWithCardResponse response) {
        // The constant strings call equalsIgnoreCase, so a null state or result gives false.
        return "F".equalsIgnoreCase(response.getTransactionData().getState()) && "Autorizada".equalsIgnoreCase(response.getTransactionData().getResult());
    }

    private String responseCodeToErrorMessage(String respcode)
    {
        // Null is handled first because each later test calls equals on the code itself.
        if(respcode == null) return "Código de error no presente.";
        if(respcode.equals("101")) return "La tarjeta está caducada";
        if(respcode.equals("102")) return "Tarjeta bloqueada por el banco emisor";
        if(respcode.equals("104")) return "Operación no permitida para esa tarjeta o terminal";
        if(respcode.equals("106")) return "Intentos de PIN excedidos";
        // Several codes share one text: 107 and 167 here, and 202, 208 and 209 further down.
        if(respcode.equals("107") || respcode.equals("167")) return "Por favor, contacte con el banco emisor de la tarjeta";
        if(respcode.equals("109")) return "Identificación inválida de terminal o establecimiento";
        if(respcode.equals("110")) return "Importe inválido";
        if(respcode.equals("112")) return "Se requiere PIN obligatorio";
        if(respcode.equals("114")) return "Tajeta no soporta el tipo de operación solicitado";
        if(respcode.equals("116")) return "Disponible insuficiente";
        if(respcode.equals("117")) return  "PIN incorrecto";
        if(respcode.equals("118")) return "Tarjeta no registrada";
        if(respcode.equals("119")) return "Error desconocido (119)";
        if(respcode.equals("120")) return "Operaciones denegadas por SIS";
        if(respcode.equals("121")) return "Excede límite de importe en anticipos de efectivo";
        if(respcode.equals("122")) return "Denegación por controles sobre el VCA";
        if(respcode.equals("123")) return "CAUV erróneo";
        if(respcode.equals("124")) return "Titular necesita cambio de PIN previo a operar";
        if(respcode.equals("125")) return "Tarjeta no efectiva";
        if(respcode.equals("126")) return "Bloque de PIN inválido";
        if(respcode.equals("129")) return "Tarjeta no operativa (error en CVC2)";
        if(respcode.equals("130")) return "Moneda no soportada por el emisor";
        if(respcode.equals("160")) return "El terminal indica que la operación de consumo CEPS no ha finalizado correctamente";
        if(respcode.equals("161")) return "Marca no admitida por el emisor";
        if(respcode.equals("180")) return "Tarjeta no soportada por el sistema";
        if(respcode.equals("181")) return "Tarjeta con restricciones de débito";
        if(respcode.equals("182")) return "Tarjeta con restricciones de crédito";
        if(respcode.equals("183")) return "Tarjeta con restricciones de débito (cuenta de crédito)";
        if(respcode.equals("184")) return "Error en autenticación";
        if(respcode.equals("185")) return "Control dispositivos no adaptados EMV";
        if(respcode.equals("187")) return "Error en criptografía EMV";
        if(respcode.equals("190")) return "Denegada por el banco emisor de la tarjeta, por diversos motivos";
        if(respcode.equals("191")) return "Fecha de caducidad errónea";
        if(respcode.equals("192")) return "Datos de case no encontrados";
        if(respcode.equals("193")) return "Importe excedido";
        if(respcode.equals("194")) return "Rechazo por el operador telefónico";
        if(respcode.equals("195")) return "Operación contactless denegada. Intente por contactos";
        if(respcode.equals("198")) return "Denegación DCC para envío de contravalores";
        if(respcode.equals("201")) return "Tarjeta caducada. Orden de retirar la tarjeta";
        if(respcode.equals("202") || respcode.equals("208") || respcode.equals("209")) return "Tarjeta bloqueada por el banco emisor. Orden de retirar la tarjeta";
        if(respcode.equals("204")) return "Operación no permitida para esta tarjeta o terminal";
        if(respcode.equals("206")) return "Intentos de PIN excedidos. Retener tarjeta";
        if(respcode.equals("207")) return "Tarjeta en condiciones especiales. Retener tarjeta";
        if(respcode.equals("210")) return "Retención por controles sobre el VCA";
        if(respcode.equals("280")) return "CVV1/CVC1 o CVV2/CVC2 erróneo. Retener tarjeta";
        if(respcode.equals("290")) return "Denegada por diversos motivos. Order de retirar la tarjeta";
        if(respcode.equals("912")) return "Número de tarjeta inexistente";
        // Matching is exact, so an unlisted code such as "105", or "0116" with a leading zero,
        // gets this fallback with the raw code appended.
        return "Código de error desconocido: " + respcode;
    }
}
