/*
 * Runs pinpad.configure through a Gateway against a PaymentServicesServer on its fixed port, with
 * a loopback ServerSocket that the test opens in place of the pinpad, and then checks the login
 * state that configure leaves in LTPreferences. Each test builds settings that point at that
 * socket's port and calls configure. It then blocks in accept until configure connects, and polls
 * the saved SharedPreferences until the background activation has stored the settings. The server,
 * socket and gateway are made fresh for each test and closed after it.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.talrolin.pos.platform.Gateway;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentServicesServer;

/**
 * pinpad.configure with type lorlavan against the stand-in payment services: activation, login
 * without user, activation again on changed settings, and the login error. Until a pinpad answers,
 * configure gives no answer on success; the test takes the pinpad's port itself, so the pinpad
 * connection that configure opens after its login marks the end of that login.
 */
@RunWith(RobolectricTestRunner.class)
public class LorlavanConfigureTest {

    private PaymentServicesServer server;
    private ServerSocket pinpad;
    private Gateway gateway;
    private LTPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServicesServer(PaymentServicesServer.PORT);
        // Port 0 lets the system choose a free port; its number is read back into the settings.
        // The 30 s timeout makes accept throw SocketTimeoutException instead of hanging when
        // configure never connects.
        pinpad = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        pinpad.setSoTimeout(30000);
        gateway = new Gateway();
        // Built on the same activity as the gateway, so it reads what configure writes.
        preferences = LTPreferences.getInstance(gateway.controller.get());
    }

    @After
    public void tearDown() throws Exception {
        pinpad.close();
        // The server holds the fixed PaymentServicesServer.PORT, so it must be stopped here for
        // the next test's setUp to open it again.
        server.stop();
    }

    private String settings(String password) {
        // Swaps the quoted value "secret", which in the shared settings appears only as the
        // password value; for example settings("wrong") sets lorlavan.password to wrong.
        return LorlavanSettingsTest.settings("wifi", "<add name=\"lorlavan.pinpad.ip\" value=\"127.0.0.1\"/><add name=\"lorlavan.pinpad.port\" value=\"" + pinpad.getLocalPort() + "\"/>")
                .replace("\"secret\"", "\"" + password + "\"");
    }

    /** Configures and waits until the login is done and configure connects the pinpad. */
    private void configure(String settings) throws Exception {
        gateway.execute("pinpad.configure", new JSONArray().put(settings).toString());
        // accept returns once configure opens the pinpad connection after its login; the socket is
        // closed at once, since only the connection matters.
        pinpad.accept().close();
    }

    private String savedSettings() {
        // The empty default keeps the await below false until configure has saved anything.
        return gateway.controller.get().getSharedPreferences(ConfigureCommand.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(ConfigureCommand.SHARED_PREFERENCES_KEY, "");
    }

    /** The activation runs in the background after configure's login; it ends saving the settings. */
    private void awaitActivation(String settings) throws Exception {
        // The expected value is the toString of the same settings, which LorlavanSettingsTest
        // shows changes with any setting and leaves out the password.
        String saved = LorlavanSettings.load(settings).toString();
        await(() -> savedSettings().equals(saved));
        assertEquals(LoginTransState.CODIGO_ACTIVADO.ordinal(), preferences.getLTState());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 30 s; fail throws AssertionError, which also ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            Thread.sleep(50);
        }
    }

    @Test
    public void firstConfigureActivatesTheDevice() throws Exception {
        String settings = settings("secret");
        configure(settings);

        awaitActivation(settings);
        // The activation assigns a terminal ID other than 0.
        assertNotEquals(0, preferences.getIDTerm());
    }

    @Test
    public void sameSettingsLogInWithoutUser() throws Exception {
        String settings = settings("secret");
        configure(settings);
        awaitActivation(settings);
        long idTerm = preferences.getIDTerm();
        String session = preferences.getSesion();

        // Identical settings a second time: the test expects a new session with the same terminal
        // ID and the activated state, which means a login without a new activation.
        configure(settings);

        assertNotEquals(session, preferences.getSesion());
        assertEquals(idTerm, preferences.getIDTerm());
        assertEquals(LoginTransState.CODIGO_ACTIVADO.ordinal(), preferences.getLTState());
    }

    @Test
    public void changedSettingsActivateAgain() throws Exception {
        String settings = settings("secret");
        configure(settings);
        awaitActivation(settings);
        long idTerm = preferences.getIDTerm();

        // Only the license value changes, LIC to LIC2, so toString differs and the test expects a
        // new activation with a new terminal ID.
        String changed = settings.replace("value=\"LIC\"", "value=\"LIC2\"");
        configure(changed);

        awaitActivation(changed);
        assertNotEquals(idTerm, preferences.getIDTerm());
    }

    @Test
    public void aWrongPasswordIsTheLoginErrorAndLeavesTheDeviceNotActivated() throws Exception {
        // Preset to activated, so the final check shows that the failed login resets the state to
        // NO_DISPONIBLE.
        preferences.saveLTState(LoginTransState.CODIGO_ACTIVADO.ordinal());

        // The configure helper is not used here because a failed login never connects to the
        // pinpad, and accept would only time out.
        Gateway.Call call = gateway.execute("pinpad.configure", new JSONArray().put(settings("wrong")).toString());

        assertFalse(call.ok());
        // The number in brackets must start with 1 to 9, so "Error [12]: x" matches and "Error
        // [0]: x" does not.
        assertTrue(call.message(), call.message().matches("No se ha podido realizar el login\\. Error \\[[1-9]\\d*\\]: .+"));
        assertEquals(LoginTransState.NO_DISPONIBLE.ordinal(), preferences.getLTState());
    }
}
