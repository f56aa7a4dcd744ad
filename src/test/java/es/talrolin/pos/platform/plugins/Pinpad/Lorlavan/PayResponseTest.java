/*
 * Runs PayCommand against fixed library responses without a pinpad. A RedCLSPinPadManager subclass
 * returns a RedCLSOperativeWithCardResponse built from the given XML through that class's
 * non-public String constructor. A CallbackContext subclass records PayCommand's answer. The tests
 * map the Estado, Resultado and CodigoRespuesta elements, and the Error elements, to the messages
 * PayCommand answers.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.clientServicesSSM.RedCLSUserData;

import java.lang.reflect.Constructor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayResponseTest {

    /** What pinpad.pay answers when the library's operation result is xml. */
    private static String pay(String xml) throws Exception {
        // Only the context is supplied; the connection callbacks do nothing, and the currency and
        // deferred-payment selectors return null.
        RedCLSPinPadInterface owner = new RedCLSPinPadInterface() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public void conexionPinPadRealizada() { }
            public void pinPadNoEncontrado() { }
            public String seleccionMonedaPagoDCC(RedCLSDccSelectionData data) { return null; }
            public String selectionDeferPayment(RedCLSDeferPaymentData data) { return null; }
        };
        RedCLSTerminalData terminal = new RedCLSTerminalData("999008881", "KEY", new JSONObject("{\"terminal\":\"1\",\"type\":2}"), new RedCLSUserData());
        // The String constructor is not public, so setAccessible is needed before newInstance.
        Constructor<RedCLSOperativeWithCardResponse> fromXml = RedCLSOperativeWithCardResponse.class.getDeclaredConstructor(String.class);
        fromXml.setAccessible(true);
        RedCLSOperativeWithCardResponse response = fromXml.newInstance(xml);
        // operativaConTarjeta is overridden to return the prepared response whatever the card
        // data.
        RedCLSPinPadManager manager = new RedCLSPinPadManager(owner, new RedCLSConfigurationPinPadData(2, "127.0.0.1", 9), terminal) {
            @Override
            public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData data) {
                return response;
            }
        };
        // A one-element array, because the anonymous callback can only write to an effectively
        // final local.
        String[] message = new String[1];
        // The usb connection loads without extra keys. The message is read right after execute, so
        // if the answer came later it would still be null.
        new PayCommand(manager, LorlavanSettings.load(LorlavanSettingsTest.settings("usb", "")), new JSONArray("[12.5]"))
                .execute(new CallbackContext("pay", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        // OK is reduced to "OK" so success is compared without the result JSON;
                        // any other status gives its message text.
                        message[0] = result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK" : result.getStrMessage();
                    }
                });
        return message[0];
    }

    private static String result(String state, String result, String code) {
        // A null code leaves out the CodigoRespuesta element.
        return "<Respuesta><ResultadoOperacion><Importe>12.5</Importe><Pedido>P1</Pedido><Estado>" + state + "</Estado><Resultado>" + result
                + "</Resultado>" + (code == null ? "" : "<CodigoRespuesta>" + code + "</CodigoRespuesta>") + "</ResultadoOperacion></Respuesta>";
    }

    @Test
    public void answersEachResultWithItsMessage() throws Exception {
        // Estado F with AUTORIZADA and code 000 is success; the message is only checked for "OK".
        assertEquals("OK", pay(result("F", "AUTORIZADA", "000")));
        assertEquals("Operación denegada: Disponible insuficiente. (116).", pay(result("F", "Denegada", "116")));
        assertEquals("Operación denegada: Por favor, contacte con el banco emisor de la tarjeta. (167).", pay(result("F", "Denegada", "167")));
        // A code without a known text gives the generic unknown-code text, and the code is still
        // appended.
        assertEquals("Operación denegada: Código de error desconocido: 999. (999).", pay(result("F", "Denegada", "999")));
        // Without CodigoRespuesta, the message has no code part.
        assertEquals("Operación denegada. Código de respuesta no disponible.", pay(result("F", "Denegada", null)));
        // Authorised but not finished is not a payment
        assertEquals("Operación denegada: Código de error desconocido: 000. (000).", pay(result("P", "Autorizada", "000")));
        // An Error element answers with its mensaje; the codigo 1024 is not part of the message.
        assertEquals("Error al cobrar. Error: Tarjeta no admitida",
                pay("<Respuesta><Error><codigo>1024</codigo><mensaje>Tarjeta no admitida</mensaje></Error></Respuesta>"));
    }

    @Test
    public void answersAnErrorWithoutCodeOrAReplyThatIsNotXmlAsAnError() throws Exception {
        assertEquals("Error al cobrar. Error: Tarjeta no admitida",
                pay("<Respuesta><Error><codigo/><mensaje>Tarjeta no admitida</mensaje></Error></Respuesta>"));
        // XML cut off after Error gives a fixed error text instead of an exception.
        assertEquals("Error al cobrar. Error: Error respuesta operaci\u00f3n", pay("<Respuesta><Error>"));
    }
}
