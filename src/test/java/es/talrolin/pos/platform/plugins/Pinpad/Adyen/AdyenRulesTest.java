/*
 * Runs the Adyen pinpad plugin against an AdyenTerminalApi server on a free port, configured in
 * setUp through AdyenTest.settings and stopped in tearDown. It checks how replies turn into call
 * results: device events and a rejected repeated message become Spanish error texts. A refusal
 * carries its reason even when the result is recovered through the status query. The plain classes
 * are also exercised directly: TransactionData to XML and TransactionReference back, QueryString
 * parsing, Config loading for both gateway types, and the timestamp MessageFactory writes.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.google.gson.Gson;

import es.talrolin.pos.platform.Gateway;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentResponseData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ResponseData;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdyenTerminalApi;

/**
 * The rules the Adyen jobs rest on: replies that are errors, refusals, the XmlDetails that refund
 * reads back, the settings and the message dates.
 */
@RunWith(RobolectricTestRunner.class)
public class AdyenRulesTest {
    private AdyenTerminalApi api;
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports for the settings.
        api = new AdyenTerminalApi(0, "test-key");
        gateway = new Gateway();
        gateway.execute("pinpad.configure", AdyenTest.settings("adyen", api.getPort()));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Wraps the pay answer's JSON text as the single argument, which is how refund gets the
     * original transaction.
     */
    private Gateway.Call refund(String pay) throws Exception {
        return gateway.execute("pinpad.refund", new JSONArray().put(pay).toString());
    }

    @Test
    public void deviceEventsAndRepeatedMessagesAreErrors() throws Exception {
        Gateway.Call pay = gateway.execute("pinpad.pay", "[12.5]");
        assertTrue(pay.message(), pay.ok());

        api.setEvent("Shutdown", "Batería baja");
        // With a Shutdown event set, the refund fails and the answer puts the event's message
        // under a details block.
        Gateway.Call shutdown = refund(pay.message());
        assertFalse(shutdown.ok());
        assertEquals("El terminal se está apagando. Detalles:\n\nmessage: Batería baja\n", shutdown.message());

        // The reply to the reversal is lost; HttpURLConnection sends the POST again, which the
        // service rejects as a repeated ServiceID.
        api.setEvent(null, null);
        api.loseReplies("Reversal");
        Gateway.Call repeated = refund(pay.message());
        assertFalse(repeated.ok());
        assertEquals("El servidor ha rechazado el mensaje por estar repetido.", repeated.message());
    }

    @Test
    public void refusalsReportTheRefusalReason() throws Exception {
        // The expected text starts with two blank lines, then the result, the error and the
        // refusal details; paying 1500 is refused with it.
        String refusal = "\n\nResultado: Failure\nError: Refusal\nDetalles: Not enough balance";
        Gateway.Call refused = gateway.execute("pinpad.pay", "[1500]");
        assertFalse(refused.ok());
        assertEquals(refusal, refused.message());

        // Recovered through the status query: the payment's own result, not the query's.
        api.loseReplies("Payment");
        Gateway.Call recovered = gateway.execute("pinpad.pay", "[1500]");
        assertFalse(recovered.ok());
        assertEquals(refusal, recovered.message());
        Gateway.idle();

        // AdditionalResponse holds Base64-encoded JSON; getRefusalMessage decodes it and reads
        // refusalReason, and an empty ResponseData falls back to a fixed text.
        String base64Json = Base64.encodeToString("{\"refusalReason\":\"Card expired\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        assertEquals("Card expired", new Gson().fromJson("{\"AdditionalResponse\":\"" + base64Json + "\"}", ResponseData.class).getRefusalMessage());
        assertEquals("UNKNOW Error", new ResponseData().getRefusalMessage());
    }

    @Test
    public void xmlDetailsGiveBackTheTransactionReference() throws Exception {
        // The reply packs what the XML must keep: the authorised amount, the acquirer transaction
        // id and timestamp, the entry mode, the PIN method, a signature in hexadecimal and receipt
        // lines written as query strings.
        PaymentResponseData payment = new Gson().fromJson("{\"PaymentResult\":{"
                + "\"AmountsResp\":{\"AuthorizedAmount\":0.29,\"Currency\":\"EUR\"},"
                + "\"PaymentAcquirerData\":{\"AcquirerTransactionID\":{\"TransactionID\":\"8816178952380553\",\"TimeStamp\":\"2024-05-01T10:00:00.000Z\"}},"
                + "\"PaymentInstrumentData\":{\"CardData\":{\"EntryMode\":[\"ICC\"]}},"
                + "\"AuthenticationMethod\":[\"OnlinePIN\"],"
                + "\"CapturedSignature\":{\"AreaSize\":{\"X\":\"3E8\",\"Y\":\"190\"},\"SignaturePoint\":[{\"X\":\"1F\",\"Y\":\"A\"}]}},"
                + "\"PaymentReceipt\":[{\"OutputContent\":{\"OutputText\":[{\"Text\":\"key=header1&name=COPIA\"},{\"Text\":\"name=Importe&value=0.29%20EUR\"}]}}]}",
                PaymentResponseData.class);

        // Round trip: the XML written from the reply is what refund later parses, so the
        // reference, the timestamp and the amount must survive it, with 0.29 EUR coming back as 29
        // cents.
        String xml = TransactionData.create(payment).toXml();
        TransactionReference reference = TransactionReference.create(xml);

        assertEquals("8816178952380553", reference.getPspReference());
        assertEquals("2024-05-01T10:00:00.000Z", reference.getTimeStamp());
        assertEquals(29, reference.getAmount());
        // ICC entry with OnlinePIN gives PinHasBeenIntroduced true and IsContactless false. Only
        // the receipt line with a value becomes an item, with %20 decoded to a space. The
        // hexadecimal area 3E8 by 190 and point 1F,A become 1000 by 400 and 31,10.
        assertTrue(xml, xml.contains("<PinHasBeenIntroduced>true</PinHasBeenIntroduced><Type>Sale</Type><IsContactless>false</IsContactless>"
                + "<ReceiptItems><PaymentReceiptItem><Label>Importe</Label><Text>0.29 EUR</Text></PaymentReceiptItem></ReceiptItems>"
                + "<Signature><Width>1000</Width><Height>400</Height><Points><Point><X>31</X><Y>10</Y></Point></Points></Signature>"));
    }

    @Test
    public void queryStringSkipsTextsWithoutPairs() throws Exception {
        // An empty string gives no pairs, and a part with no equals sign such as bold is skipped
        // rather than kept with an empty value.
        assertTrue(QueryString.parse("").isEmpty());
        assertEquals("{name=Importe}", QueryString.parse("name=Importe&bold").toString());
    }

    @Test
    public void configReadsTheAdyenAndAgorapayKeys() throws Exception {
        // The type value picks the key prefix whatever its case, so the agorapay keys in the first
        // settings are ignored, and the currency is EUR when no currency key is given.
        Config adyen = Config.load("<settings><add name=\"type\" value=\"Adyen\"/><add name=\"adyen.serviceUrl\" value=\"https://a/sync\"/>"
                + "<add name=\"agorapay.serviceUrl\" value=\"https://b/sync\"/><add name=\"adyen.deviceSerial\" value=\"S1\"/><add name=\"adyen.apiKey\" value=\"K1\"/></settings>");
        assertEquals("https://a/sync S1 K1 EUR", adyen.getServiceUrl() + " " + adyen.getDeviceSerial() + " " + adyen.getApiKey() + " " + adyen.getCurrency());

        Config agorapay = Config.load("<settings><add name=\"type\" value=\"agorapay\"/><add name=\"agorapay.serviceUrl\" value=\"https://b/sync\"/>"
                + "<add name=\"agorapay.deviceSerial\" value=\"S2\"/><add name=\"agorapay.apiKey\" value=\"K2\"/><add name=\"agorapay.currency\" value=\"GBP\"/></settings>");
        assertEquals("https://b/sync S2 K2 GBP", agorapay.getServiceUrl() + " " + agorapay.getDeviceSerial() + " " + agorapay.getApiKey() + " " + agorapay.getCurrency());

        try {
            // Any other type throws IllegalArgumentException, and fail() catches a load that
            // returns normally.
            Config.load("<settings><add name=\"type\" value=\"clearone\"/></settings>");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Fichero de configuración no válido para la pasarela de pago Adyen", e.getMessage());
        }
    }

    @Test
    public void messageDatesAreIsoWithTheOffset() throws Exception {
        // The default zone is switched to one with a half-hour offset so a wrong offset or a UTC
        // suffix would show. It is restored in finally so later tests keep their zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            JSONObject request = new JSONObject(new Gson().toJson(new MessageFactory(null)
                    .sale("SERVICE", UUID.randomUUID(), "S1", 12.5, "EUR", new MetadataInfo("", "S1", "", ""))));
            String timeStamp = request.getJSONObject("SaleToPOIRequest").getJSONObject("PaymentRequest").getJSONObject("SaleData")
                    .getJSONObject("SaleTransactionID").getString("TimeStamp");

            OffsetDateTime date = OffsetDateTime.parse(timeStamp);
            assertTrue(timeStamp, timeStamp.endsWith("+05:30"));
            // The time must also be within a minute of now, so the right offset on a wrong clock
            // time still fails.
            assertTrue(timeStamp, Duration.between(date, OffsetDateTime.now()).abs().getSeconds() < 60);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
