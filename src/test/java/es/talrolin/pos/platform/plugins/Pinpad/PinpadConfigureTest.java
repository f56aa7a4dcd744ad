/*
 * Checks two failures of pinpad.configure on a fresh Gateway: a settings type other than the three
 * it accepts, and the lorlavan type with no login server running, which answers the login error.
 */
package es.talrolin.pos.platform.plugins.Pinpad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.talrolin.pos.platform.Gateway;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinpadConfigureTest {

    @Test
    public void unknownTypeIsRefused() throws Exception {
        Gateway.Call call = new Gateway().execute("pinpad.configure",
                new JSONArray().put("<settings><add name=\"type\" value=\"foo\"/></settings>").toString());

        assertFalse(call.ok());
        // startsWith, because more text may follow the fixed opening.
        assertTrue(call.message().startsWith("Sólo se soportan transacciones de tipo lorlavan, clearone o agorapay"));
    }

    @Test
    public void lorlavanAnswersTheLoginErrorWhenTheServerIsUnreachable() throws Exception {
        // The same values as LorlavanSettingsTest.settings with wifi, written out in full.
        String settings = "<settings>"
                + "<add name=\"type\" value=\"lorlavan\"/>"
                + "<add name=\"lorlavan.environment\" value=\"0\"/>"
                + "<add name=\"lorlavan.license\" value=\"LIC\"/>"
                + "<add name=\"lorlavan.user\" value=\"user\"/>"
                + "<add name=\"lorlavan.password\" value=\"secret\"/>"
                + "<add name=\"lorlavan.fuc\" value=\"999008881\"/>"
                + "<add name=\"lorlavan.terminal\" value=\"1\"/>"
                + "<add name=\"lorlavan.pinpad.connection\" value=\"wifi\"/>"
                + "<add name=\"lorlavan.pinpad.ip\" value=\"127.0.0.1\"/>"
                + "<add name=\"lorlavan.pinpad.port\" value=\"9\"/>"
                + "</settings>";
        // No PaymentServicesServer is started in this test, so the login cannot reach a server and
        // fails before any pinpad connection.
        Gateway.Call call = new Gateway().execute("pinpad.configure", new JSONArray().put(settings).toString());

        assertFalse(call.ok());
        assertTrue(call.message(), call.message().startsWith("No se ha podido realizar el login. Error ["));
    }
}
