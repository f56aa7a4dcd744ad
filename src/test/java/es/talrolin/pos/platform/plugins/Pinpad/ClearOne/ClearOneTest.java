/*
 * Drives the ClearOne pinpad plugin through the Gateway against a ClearOneTerminal server started
 * on a free port per test, which records each frame it receives as an array of fields. configure
 * runs before pay. Payments answer JSON whose XmlDetails TransactionData.build reads back, and
 * refund and registerUndoFailure take those XmlDetails wrapped in JSON. The tests cover the sale
 * frame layout, amounts in cents, refunds, a DCC offer for a foreign card, logging of undone
 * operations, refusal texts and the unsupported unreferenced refund.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.talrolin.pos.platform.Gateway;
import es.talrolin.pos.platform.plugins.Logging.LogSystem;
import es.talrolin.pos.platform.plugins.Pinpad.TransactionType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ClearOneTerminal;

@RunWith(RobolectricTestRunner.class)
public class ClearOneTest {
    private ClearOneTerminal terminal;
    private Gateway gateway;

    @Before
    public void start() throws Exception {
        terminal = new ClearOneTerminal(0);
        gateway = new Gateway();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    private Gateway.Call configure() throws Exception {
        // The settings give the terminal's address and port, plus customer 1, shop 2 and pos 3,
        // which lead the frames in that order.
        String settings = "<settings>"
                + "<add name=\"type\" value=\"clearone\"/>"
                + "<add name=\"clearone.cm5.ip\" value=\"127.0.0.1\"/>"
                + "<add name=\"clearone.cm5.port\" value=\"" + terminal.getPort() + "\"/>"
                + "<add name=\"clearone.cm5.pos\" value=\"3\"/>"
                + "<add name=\"clearone.cm5.customer\" value=\"1\"/>"
                + "<add name=\"clearone.cm5.shop\" value=\"2\"/>"
                + "</settings>";
        return gateway.execute("pinpad.configure", new JSONArray().put(settings).toString());
    }

    private JSONObject pay(double amount) throws Exception {
        Gateway.Call call = gateway.execute("pinpad.pay", new JSONArray().put(amount).toString());
        assertTrue(call.message(), call.ok());
        return new JSONObject(call.message());
    }

    /**
     * Reduces each payment to a JSON object holding only its XmlDetails, sent as text, so refund
     * and registerUndoFailure are shown to need nothing else.
     */
    private static String details(JSONObject... payments) throws Exception {
        JSONArray args = new JSONArray();
        for (JSONObject payment : payments) {
            args.put(new JSONObject().put("XmlDetails", payment.getString("XmlDetails")).toString());
        }
        return args.toString();
    }

    @Test
    public void configureAndPay() throws Exception {
        configure();
        JSONObject payment = pay(12.5);

        // The generated TransactionId has 20 characters and is sent as the ticket field of the
        // sale frame.
        assertEquals(20, payment.getString("TransactionId").length());
        assertEquals(TransactionType.ClearOne.ordinal(), payment.getInt("TransactionType"));
        TransactionData data = TransactionData.build(payment.getString("XmlDetails"));
        assertEquals(payment.getString("TransactionId"), data.getTicket());
        assertEquals("12.50", data.getImporte());
        // The sale frame holds customer, shop and pos, an empty user, the ticket, operation 46
        // (the TipoOp kept in the XML), the amount in cents (12.5 gives 1250) and two empty
        // trailing fields.
        assertArrayEquals(new String[] {"1", "2", "3", "", payment.getString("TransactionId"), "46", "1250", "", ""}, terminal.getFrames().get(0));
    }

    @Test
    public void configureAnswers() throws Exception {
        assertTrue(configure().ok());
    }

    @Test
    public void xmlDetailsKeepTheOperationType() throws Exception {
        configure();
        String xml = pay(12.5).getString("XmlDetails");

        assertTrue(xml, xml.contains("<TipoOp>46</TipoOp>"));
        // Building the data from the XML and writing it again gives the same text, so nothing read
        // back is lost.
        assertEquals(xml, TransactionData.build(xml).toXml());
    }

    @Test
    public void refundSendsTheAmountOfThePayment() throws Exception {
        configure();
        JSONObject payment = pay(1234.56);

        Gateway.Call call = gateway.execute("pinpad.refund", details(payment));

        assertTrue(call.message(), call.ok());
        // The refund frame is found by 2 in its sixth field, where the sale has 46; 1234.56 is
        // sent as 123456 cents.
        String[] refund = terminal.getFrames().stream().filter(f -> f.length > 5 && f[5].equals("2")).findFirst().get();
        assertEquals("123456", refund[6]);
    }

    @Test
    public void registerUndoFailureLogsTheOperations() throws Exception {
        configure();
        JSONObject first = pay(12.5);
        JSONObject second = pay(1500);

        Gateway.Call call = gateway.execute("pinpad.registerUndoFailure", details(first, second));

        assertTrue(call.ok());
        // Undone operations are written to the log file with the amount in two decimals and a
        // thousands separator, so 1500 reads 1,500.00.
        String log = new String(Files.readAllBytes(Paths.get(LogSystem.logFileName)), StandardCharsets.UTF_8);
        assertTrue(log.contains("Transaction: " + first.getString("TransactionId") + " Importe: 12.50"));
        assertTrue(log.contains("Transaction: " + second.getString("TransactionId") + " Importe: 1,500.00"));
    }

    @Test
    public void unreferencedRefundIsNotSupported() throws Exception {
        configure();
        Gateway.Call call = gateway.execute("pinpad.unreferencedRefund", "[12.5]");

        assertFalse(call.ok());
        assertEquals("No están soportadas las devoluciones libres", call.message());
    }

    @Test
    public void dccOfferIsAcceptedAndKeptWithThePayment() throws Exception {
        // A foreign card makes the terminal offer DCC. The plugin's ACK_DCC is the second frame,
        // and the data keeps both the amount in cents and the converted amount.
        terminal.setForeignCard(true);
        configure();
        JSONObject payment = pay(12.5);

        TransactionData data = TransactionData.build(payment.getString("XmlDetails"));
        assertEquals("12.50", data.getImporte());
        assertEquals("1250", data.getDccData().getImporte());
        assertEquals("1404", data.getDccData().getImporteDCC());
        assertEquals("ACK_DCC", terminal.getFrames().get(1)[0]);

        // The refund reads the payment's own Importe, not the DCC one.
        Gateway.Call call = gateway.execute("pinpad.refund", details(payment));
        assertTrue(call.message(), call.ok());
        assertEquals("1250", terminal.getFrames().stream().filter(f -> f.length > 5 && f[5].equals("2")).findFirst().get()[6]);
    }

    @Test
    public void refusedPaymentAnswersTheTerminalMessage() throws Exception {
        // A limit of 100 makes 100.01 be refused, and the terminal's refusal text becomes the
        // answer message.
        terminal.setLimit(100);
        configure();
        Gateway.Call call = gateway.execute("pinpad.pay", "[100.01]");

        assertFalse(call.ok());
        assertEquals("DENEGADA: SUPERA EL LIMITE DE LA TARJETA", call.message());
    }
}
