/*
 * Checks each reason RefundCommand gives for refusing a refund. The payment's XmlDetails are built
 * from the given type, terminal and RTS identifier, and the test checks the message answered for
 * each failed check.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import static org.junit.Assert.assertEquals;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefundCommandTest {

    private static String refund(LorlavanSettings settings, String type, String terminal, String rts) throws Exception {
        // Fixed values: operation OP1, environment 0, merchant 999008881, order P1 and amount
        // 12.5.
        String details = "<LorlavanTransactionData><OperationId>OP1</OperationId><Tipo>" + type + "</Tipo><Entorno>0</Entorno>"
                + "<Comercio>999008881</Comercio><Terminal>" + terminal + "</Terminal><Pedido>P1</Pedido><IdentificadorRTS>" + rts
                + "</IdentificadorRTS><Importe>12.5</Importe></LorlavanTransactionData>";
        // The configured terminal is fuc 999008881, terminal "1".
        RedCLSTerminalData terminalData = new RedCLSTerminalData("999008881", "KEY", new JSONObject("{\"terminal\":\"1\",\"type\":2}"), new RedCLSUserData());
        String[] message = new String[1];
        new RefundCommand(RuntimeEnvironment.getApplication(), settings, terminalData,
                new JSONArray().put(new JSONObject().put("XmlDetails", details).toString()))
                .execute(new CallbackContext("refund", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        // Only the message text is kept; the result status is not checked.
                        message[0] = result.getStrMessage();
                    }
                });
        return message[0];
    }

    @Test
    public void refundsOnlyWholePaymentsOfThisTerminal() throws Exception {
        LorlavanSettings settings = LorlavanSettings.load(LorlavanSettingsTest.settings("usb", ""));

        // Null settings are refused before the details are looked at.
        assertEquals("El pinpad Lorlavan no está configurado", refund(null, "Pago", "1", "RTS1"));
        // Any type other than Pago is refused.
        assertEquals("Sólo se pueden devolver pagos", refund(settings, "Devolucion", "1", "RTS1"));
        // Terminal 2 against the configured 1: the message gives merchant, terminal and
        // environment of both.
        assertEquals("El pago se hizo en el comercio 999008881, terminal 2, entorno 0; el pinpad está configurado para el comercio 999008881, terminal 1, entorno 0",
                refund(settings, "Pago", "2", "RTS1"));
        // Terminal "001" passes the terminal check against "1", so the empty RTS identifier
        // reaches the missing-data check.
        assertEquals("Faltan datos del pago OP1 para devolverlo (pedido, identificador RTS o importe)", refund(settings, "Pago", "001", ""));
    }
}
