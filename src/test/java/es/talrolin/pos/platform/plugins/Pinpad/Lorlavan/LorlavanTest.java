/*
 * Drives the plugin's pinpad actions through a Gateway against a PaymentServicesServer for login,
 * a TpvpcServer on port 27443 and a PinpadDevice on a free port. Every test first runs configure,
 * whose call waits for its answer. Later actions receive earlier results as their arguments: a
 * refund takes the pay result, and registerUndoFailure takes its XmlDetails. Checks read the JSON
 * results, the parsed XmlDetails, the messages the PinpadDevice received, and the plugin's private
 * lorlavan field, which is read by reflection. The last tests drive the activity lifecycle.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import es.talrolin.pos.platform.Gateway;
import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PaymentServicesServer;
import stubs.PinpadDevice;
import stubs.TpvpcServer;

/** Lorlavan through the plugin, against the stand-in login server, TPV-PC server and WiFi pinpad. */
@RunWith(RobolectricTestRunner.class)
public class LorlavanTest {
    private PaymentServicesServer login;
    private TpvpcServer tpvpc;
    private PinpadDevice pinpad;
    private Gateway gateway;

    @Before
    public void start() throws Exception {
        login = new PaymentServicesServer(PaymentServicesServer.PORT);
        tpvpc = new TpvpcServer(27443);
        // Port 0 makes the device pick a free port, which configure reads back through getPort.
        pinpad = new PinpadDevice(0);
        gateway = new Gateway();
    }

    @After
    public void stop() {
        pinpad.stop();
        tpvpc.stop();
        login.stop();
    }

    private Gateway.Call configure() throws Exception {
        String settings = LorlavanSettingsTest.settings("wifi", "<add name=\"lorlavan.pinpad.ip\" value=\"127.0.0.1\"/>"
                + "<add name=\"lorlavan.pinpad.port\" value=\"" + pinpad.getPort() + "\"/>");
        Gateway.Call call = gateway.execute("pinpad.configure", new JSONArray().put(settings).toString());
        // Waits up to 20 s for configure's answer.
        call.result(20000);
        return call;
    }

    private Gateway.Call run(String action, String args) throws Exception {
        Gateway.Call call = gateway.execute(action, args);
        call.result(20000);
        return call;
    }

    private boolean lorlavanPresent() throws Exception {
        // Reads the plugin's private field named lorlavan; renaming that field makes this throw
        // NoSuchFieldException.
        Field field = gateway.plugin.getClass().getDeclaredField("lorlavan");
        field.setAccessible(true);
        return ((Lorlavan) field.get(gateway.plugin)).isPresent();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Calls Gateway.idle between checks until the condition holds or 10 s pass; the assert
        // after the loop reports a timeout.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Gateway.idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String details(String result) throws Exception {
        // Wraps only the XmlDetails of a result as ["{\"XmlDetails\":...}"], a JSON array whose
        // one element is an object string.
        return new JSONArray().put(new JSONObject().put("XmlDetails", new JSONObject(result).getString("XmlDetails")).toString()).toString();
    }

    @Test
    public void configureInitializesThePinpad() throws Exception {
        Gateway.Call call = configure();

        assertTrue(call.message(), call.ok());
        // Checks that the first message the pinpad received is 2000.
        assertEquals("2000", pinpad.getReceived().get(0));
        assertTrue(lorlavanPresent());
    }

    @Test
    public void pay() throws Exception {
        configure();
        Gateway.Call call = run("pinpad.pay", "[12.5]");

        assertTrue(call.message(), call.ok());
        JSONObject payment = new JSONObject(call.message());
        assertEquals(TransactionType.Lorlavan.ordinal(), payment.getInt("TransactionType"));
        LorlavanTransaction details = LorlavanTransaction.parse(payment.getString("XmlDetails"));
        // The result's TransactionId is the operation ID carried in its own XmlDetails.
        assertEquals(payment.getString("TransactionId"), details.getOperationId());
        // The argument 12.5 comes back in the details as the text "12.5".
        assertEquals("12.5", details.getAmount());
        assertEquals("Pago", details.getType());
        assertFalse(details.getIdentifierRTS().isEmpty());
    }

    @Test
    public void aDeclinedCardIsAnswered() throws Exception {
        configure();
        // Set after configure, so only the following pay is declined; the message carries the
        // response code 190.
        pinpad.setDeclineCards(true);
        Gateway.Call call = run("pinpad.pay", "[12.5]");

        assertFalse(call.ok());
        assertEquals("Operación denegada: Denegada por el banco emisor de la tarjeta, por diversos motivos. (190).", call.message());
    }

    @Test
    public void refundOfAnEarlierPay() throws Exception {
        configure();
        String payment = run("pinpad.pay", "[12.5]").message();
        // The refund gets the whole pay result string as its one argument.
        Gateway.Call call = run("pinpad.refund", new JSONArray().put(payment).toString());

        assertTrue(call.message(), call.ok());
        LorlavanTransaction refund = LorlavanTransaction.parse(new JSONObject(call.message()).getString("XmlDetails"));
        assertEquals("Devolucion", refund.getType());
        assertEquals("12.5", refund.getAmount());
    }

    @Test
    public void registerUndoFailureAndUnreferencedRefund() throws Exception {
        configure();
        String payment = run("pinpad.pay", "[12.5]").message();

        assertTrue(run("pinpad.registerUndoFailure", details(payment)).ok());
        Gateway.Call unreferenced = run("pinpad.unreferencedRefund", "[12.5]");
        assertFalse(unreferenced.ok());
        // An unreferenced refund is refused with a fixed message even after a successful pay.
        assertEquals("No están soportadas las devoluciones libres", unreferenced.message());
    }

    @Test
    public void destroyClosesThePinpad() throws Exception {
        configure();
        // Runs pause, stop and destroy in the lifecycle order.
        gateway.controller.pause().stop().destroy();

        // Waits for the disconnection before reading the received messages, so that the last
        // message, 2001, is in the list.
        waitFor(() -> !pinpad.isConnected());
        List<String> received = pinpad.getReceived();
        assertEquals("2001", received.get(received.size() - 1));
    }

    @Test
    public void resumeWithThePinpadGoneShowsTheLostConnection() throws Exception {
        configure();
        gateway.controller.pause();
        // The device is stopped while the activity is paused; the wait below lets the plugin
        // notice before resume.
        pinpad.stop();
        waitFor(() -> {
            try {
                return !lorlavanPresent();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        gateway.controller.resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // After resume, the lost connection is shown as an alert with this fixed text.
        assertEquals("Se ha perdido la conexión con el pinpad. La aplicación se cerrará, por favor reiniciela.",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
