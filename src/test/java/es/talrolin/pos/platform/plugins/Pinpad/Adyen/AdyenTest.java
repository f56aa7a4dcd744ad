/*
 * Drives the Adyen pinpad plugin end to end through the Gateway against an AdyenTerminalApi server
 * started on a free port for each test. It also checks the AdyenRetryDialog shown while a lost
 * reply is recovered. Each pinpad test configures the plugin with settings first. The answers are
 * JSON carrying TransactionId, TransactionType and XmlDetails, which TransactionReference and
 * string checks read back.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import es.talrolin.pos.platform.Gateway;
import es.talrolin.pos.platform.R;
import es.talrolin.pos.platform.plugins.AdyenRetryDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdyenTerminalApi;

/**
 * The Adyen pinpad's jobs through the plugin, against the stand-in terminal API.
 */
@RunWith(RobolectricTestRunner.class)
public class AdyenTest {
    private AdyenTerminalApi api;
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        api = new AdyenTerminalApi(0, "test-key");
        gateway = new Gateway();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Builds the pinpad.configure argument: a one-element JSON array holding settings XML whose
     * keys use the type as prefix, so the same server serves both adyen and agorapay. It points at
     * https on localhost with the given port.
     */
    static String settings(String type, int port) {
        return new JSONArray().put("<settings>"
                + "<add name=\"type\" value=\"" + type + "\"/>"
                + "<add name=\"" + type + ".serviceUrl\" value=\"https://localhost:" + port + "/sync\"/>"
                + "<add name=\"" + type + ".deviceSerial\" value=\"V400m-324688179\"/>"
                + "<add name=\"" + type + ".apiKey\" value=\"test-key\"/>"
                + "</settings>").toString();
    }

    private JSONObject pay(double amount) throws Exception {
        Gateway.Call call = gateway.execute("pinpad.pay", "[" + amount + "]");
        assertTrue(call.message(), call.ok());
        return new JSONObject(call.message());
    }

    @Test
    public void configureAnswers() throws Exception {
        assertTrue(gateway.execute("pinpad.configure", settings("adyen", api.getPort())).ok());
    }

    @Test
    public void payAnswersTheTransaction() throws Exception {
        gateway.execute("pinpad.configure", settings("adyen", api.getPort()));

        JSONObject result = pay(12.5);

        assertEquals(4, result.getInt("TransactionType"));
        TransactionReference reference = TransactionReference.create(result.getString("XmlDetails"));
        assertEquals(result.getString("TransactionId"), reference.getPspReference());
        // The amount is kept in cents, so 12.5 reads back as 1250, and the reference's
        // pspReference is the answered TransactionId.
        assertEquals(1250, reference.getAmount());
        assertTrue(result.getString("XmlDetails").contains("<IsContactless>true</IsContactless>"));
    }

    @Test
    public void unreferencedRefundSendsARefund() throws Exception {
        gateway.execute("pinpad.configure", settings("agorapay", api.getPort()));

        // The amount is negative, yet the XML records 1250, so the refund is sent without the sign
        // and kept in cents.
        Gateway.Call call = gateway.execute("pinpad.unreferencedRefund", "[-12.5]");

        assertTrue(call.message(), call.ok());
        String xml = new JSONObject(call.message()).getString("XmlDetails");
        assertTrue(xml, xml.contains("<Amount>1250</Amount>") && xml.contains("<Text>Devolución</Text>"));
        assertTrue(xml, xml.contains("<Width>1000</Width><Height>400</Height><Points><Point><X>40</X>"));
    }

    @Test
    public void refundReversesThePay() throws Exception {
        gateway.execute("pinpad.configure", settings("adyen", api.getPort()));
        JSONObject pay = pay(12.5);

        // The pay answer's JSON goes whole as the single argument. The refund is sent as a
        // reversal whose receipt text names the paid TransactionId.
        Gateway.Call call = gateway.execute("pinpad.refund", new JSONArray().put(pay.toString()).toString());

        assertTrue(call.message(), call.ok());
        String xml = new JSONObject(call.message()).getString("XmlDetails");
        assertTrue(xml, xml.contains("<Text>Anulación " + pay.getString("TransactionId") + "</Text>"));
        assertTrue(xml, xml.contains("<Amount>1250</Amount>") && xml.contains("<Type>Refund</Type>"));
    }

    @Test
    public void registerUndoFailureAcceptsTheTransactions() throws Exception {
        gateway.execute("pinpad.configure", settings("adyen", api.getPort()));
        JSONObject pay = pay(12.5);

        Gateway.Call call = gateway.execute("pinpad.registerUndoFailure", new JSONArray().put(pay.toString()).toString());

        assertTrue(call.message(), call.ok());
    }

    @Test
    public void aLostReplyIsRecoveredThroughTheStatusQuery() throws Exception {
        gateway.execute("pinpad.configure", settings("adyen", api.getPort()));
        // The server drops the payment reply, so the plugin has to get the result through the
        // status query while the retry dialog is up.
        api.loseReplies("Payment");

        JSONObject result = pay(60);
        Gateway.idle();

        // The retry dialog was shown and then closed. The answer still carries the payment's own
        // details, with 60 becoming 6000 cents.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdyenRetryDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(result.getString("XmlDetails").contains("<PinHasBeenIntroduced>true</PinHasBeenIntroduced>"));
        assertEquals(6000, TransactionReference.create(result.getString("XmlDetails")).getAmount());
    }

    @Test
    public void theRetryDialogShowsAgainAfterTheBackKeyClosedIt() throws Exception {
        AdyenRetryDialog.show(gateway.plugin.cordova);
        Gateway.idle();
        Dialog closed = ShadowDialog.getLatestDialog();
        // Closing with Back and then dismissing must leave show able to display a fresh dialog
        // rather than reuse the closed one.
        closed.onBackPressed();
        AdyenRetryDialog.dismiss(gateway.plugin.cordova);
        AdyenRetryDialog.show(gateway.plugin.cordova);
        Gateway.idle();

        assertTrue(ShadowDialog.getLatestDialog() != closed && ShadowDialog.getLatestDialog().isShowing());
        AdyenRetryDialog.dismiss(gateway.plugin.cordova);
        Gateway.idle();
    }

    @Test
    public void discardingTheRecoveryEndsWithTheError() throws Exception {
        gateway.execute("pinpad.configure", settings("adyen", api.getPort()));
        // With an OutOfOrder event set the payment does not succeed, and the plugin brings up the
        // retry dialog.
        api.setEvent("OutOfOrder", "Sin papel");

        Gateway.Call call = gateway.execute("pinpad.pay", "[12.5]");
        // The dialog is opened from work outside the test thread, so the main looper is idled for
        // up to ten seconds until it appears.
        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() instanceof AdyenRetryDialog) && System.currentTimeMillis() < end) {
            Gateway.idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cancel link is checked only after ten seconds of main looper time, and by then it
        // must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View cancel = dialog.findViewById(R.id.adyen_retry_lnk_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // Clicking cancel opens an alert; its negative button ends the recovery, and the call then
        // answers the terminal's out-of-order error.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertFalse(call.ok());
        assertEquals("El terminal está fuera de servicio. Detalles:\n\nmessage: Sin papel\n", call.message());
        Gateway.idle();
        assertFalse(dialog.isShowing());
    }
}
