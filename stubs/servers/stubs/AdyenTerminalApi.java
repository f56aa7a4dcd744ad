package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Adyen terminal API: the service at /sync and the payment terminal it commands.
 * An HTTPS server on this machine (the build's key, target/stubs/keystore.p12) that checks the
 * x-API-key header, reads each SaleToPOIRequest (Payment for a sale or a refund, Reversal,
 * TransactionStatus) and answers the SaleToPOIResponse, as the terminal would with its one test card:
 * contactless without PIN up to 50.00, chip and online PIN above, a signature on refunds; it refuses
 * payments over the card's limit (1000.00, "Not enough balance"). Each transaction gets a PSP
 * reference and time stamp; reversals and status queries find the payment it made. A message whose
 * ServiceID it has already had is rejected as repeated.
 * Settings of its own: setEvent answers every request with a device event (EventNotification);
 * loseReplies carries out the requests of one category but closes the connection without a reply.
 */
public class AdyenTerminalApi {
    public static final double CARD_LIMIT = 1000.0;
    private static final String KEYSTORE = "target/stubs/keystore.p12";
    private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final HttpsServer server;
    private final String apiKey;
    private final AtomicInteger sequence = new AtomicInteger();
    private final Set<String> serviceIds = ConcurrentHashMap.newKeySet();
    /** Payment responses by SaleID/ServiceID, for the status query. */
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    /** Payment results by PSP reference, for reversals. */
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();
    private final Set<String> reversed = ConcurrentHashMap.newKeySet();
    private volatile String event;
    private volatile String eventMessage;
    private volatile String lostCategory;

    public AdyenTerminalApi(int port, String apiKey) throws Exception {
        this.apiKey = apiKey;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/sync", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers every request with this device event (e.g. Shutdown, OutOfOrder); null for none. */
    public void setEvent(String eventToNotify, String message) {
        this.eventMessage = message;
        this.event = eventToNotify;
    }

    /** Requests of this MessageCategory (Payment, Reversal…) are carried out, but their reply is lost. */
    public void loseReplies(String messageCategory) {
        this.lostCategory = messageCategory;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-API-key"))) {
                reply(exchange, 401, "{\"errorCode\":\"000\",\"message\":\"HTTP Status Response - Unauthorized\",\"status\":401}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(body).getJSONObject("SaleToPOIRequest");
            JSONObject header = request.getJSONObject("MessageHeader");
            String category = header.getString("MessageCategory");
            String key = header.getString("SaleID") + "/" + header.getString("ServiceID");
            System.out.println("[adyen-terminal-api] " + category + " " + key);
            JSONObject answer;
            if (event != null) {
                answer = event(header, event, "message=" + encode(eventMessage), "");
            } else if (!serviceIds.add(key)) {
                answer = event(header, "Reject", "message=Repeated%20DB%20Message%3a%20ServiceID%20"
                        + header.getString("ServiceID") + "%20already%20used", Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
            } else {
                JSONObject response = new JSONObject().put("MessageHeader", new JSONObject(header.toString()).put("MessageType", "Response"));
                if (category.equals("Payment")) {
                    JSONObject payment = payment(request.getJSONObject("PaymentRequest"));
                    payments.put(key, payment);
                    response.put("PaymentResponse", payment);
                } else if (category.equals("Reversal")) {
                    response.put("ReversalResponse", reversal(request.getJSONObject("ReversalRequest")));
                } else if (category.equals("TransactionStatus")) {
                    response.put("TransactionStatusResponse", status(request.getJSONObject("TransactionStatusRequest")));
                } else {
                    reply(exchange, 404, "");
                    return;
                }
                answer = new JSONObject().put("SaleToPOIResponse", response);
                if (category.equals(lostCategory)) {
                    System.out.println("[adyen-terminal-api] reply to " + key + " lost");
                    exchange.close();
                    return;
                }
            }
            reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            reply(exchange, 400, e.toString());
        }
    }

    private JSONObject payment(JSONObject request) throws Exception {
        JSONObject saleData = request.getJSONObject("SaleData");
        JSONObject amounts = request.getJSONObject("PaymentTransaction").getJSONObject("AmountsReq");
        double amount = amounts.getDouble("RequestedAmount");
        String currency = amounts.getString("Currency");
        boolean refund = request.has("PaymentData") && request.getJSONObject("PaymentData").getString("PaymentType").equals("Refund");
        String psp = newPspReference();
        String timeStamp = now();
        // Entry mode and verification follow from the amount alone: 30.00 gives Contactless and
        // NoCVM, 80.00 gives ICC and OnlinePIN, and a refund of any amount gives SignatureCapture.
        // On a real terminal they depend on how the card is presented.
        String entryMode = amount <= 50 ? "Contactless" : "ICC";
        String authentication = refund ? "SignatureCapture" : amount <= 50 ? "NoCVM" : "OnlinePIN";
        JSONObject response = amount > CARD_LIMIT
                ? new JSONObject().put("Result", "Failure").put("ErrorCondition", "Refusal")
                        .put("AdditionalResponse", "pspReference=" + psp + "&refusalReason=" + encode("Not enough balance"))
                : new JSONObject().put("Result", "Success");
        // The acquirer IDs and card data are fixed values for one Mastercard test card, where a
        // real terminal reports the card presented and its acquirer's IDs. The approval code is
        // the last six of the PSP reference's sixteen digits, not an issuer's code.
        JSONObject result = new JSONObject()
                .put("AmountsResp", new JSONObject().put("AuthorizedAmount", amount).put("Currency", currency))
                .put("OnlineFlag", true)
                .put("PaymentAcquirerData", new JSONObject().put("AcquirerPOIID", "V400m-324688179").put("MerchantID", "TestMerchant")
                        .put("ApprovalCode", psp.substring(10))
                        .put("AcquirerTransactionID", new JSONObject().put("TransactionID", psp).put("TimeStamp", timeStamp)))
                .put("PaymentInstrumentData", new JSONObject().put("PaymentInstrumentType", "Card")
                        .put("CardData", new JSONObject().put("CardCountryCode", "724").put("MaskedPan", "541333 **** 9999")
                                .put("PaymentBrand", "mc").put("EntryMode", new JSONArray().put(entryMode))))
                .put("AuthenticationMethod", new JSONArray().put(authentication));
        if (refund) {
            result.put("CapturedSignature", signature(psp));
        }
        if (response.getString("Result").equals("Success")) {
            results.put(psp, result);
        }
        return new JSONObject()
                .put("POIData", new JSONObject().put("POITransactionID", new JSONObject().put("TransactionID", "T" + psp.substring(8) + "." + psp).put("TimeStamp", timeStamp)))
                .put("SaleData", new JSONObject().put("SaleTransactionID", saleData.getJSONObject("SaleTransactionID")))
                .put("Response", response)
                .put("PaymentResult", result)
                .put("PaymentReceipt", receipt(refund ? "Devolución" : "Venta", String.format(Locale.ROOT, "%.2f %s", amount, currency), entryMode, psp,
                        response.getString("Result").equals("Success") ? "APROBADA" : "DENEGADA"));
    }

    /** Reverses the payment whose PSP reference ends the original POI transaction ID ("tender.psp"). */
    private JSONObject reversal(JSONObject request) throws Exception {
        String original = request.getJSONObject("OriginalPOITransaction").getJSONObject("POITransactionID").getString("TransactionID");
        original = original.substring(original.lastIndexOf('.') + 1);
        JSONObject payment = results.get(original);
        if (payment == null || !reversed.add(original)) {
            return new JSONObject().put("Response", new JSONObject().put("Result", "Failure").put("ErrorCondition", "NotAllowed")
                    .put("AdditionalResponse", "refusalReason=" + encode(payment == null ? "Original transaction not found" : "Already reversed")));
        }
        String psp = newPspReference();
        JSONObject amounts = payment.getJSONObject("AmountsResp");
        return new JSONObject()
                .put("Response", new JSONObject().put("Result", "Success"))
                .put("POIData", new JSONObject().put("POITransactionID", new JSONObject().put("TransactionID", "T" + psp.substring(8) + "." + psp).put("TimeStamp", now())))
                .put("ReversedAmount", amounts.getDouble("AuthorizedAmount"))
                .put("PaymentReceipt", receipt("Anulación " + original, String.format(Locale.ROOT, "%.2f %s", amounts.getDouble("AuthorizedAmount"), amounts.getString("Currency")),
                        payment.getJSONObject("PaymentInstrumentData").getJSONObject("CardData").getJSONArray("EntryMode").getString(0), psp, "APROBADA"));
    }

    /** The outcome of an earlier payment, named by its SaleID and ServiceID, with its response body repeated. */
    private JSONObject status(JSONObject request) throws Exception {
        JSONObject reference = request.getJSONObject("MessageReference");
        String key = reference.getString("SaleID") + "/" + reference.getString("ServiceID");
        JSONObject payment = payments.get(key);
        if (payment == null) {
            return new JSONObject().put("Response", new JSONObject().put("Result", "Failure").put("ErrorCondition", "NotFound")
                    .put("AdditionalResponse", "message=" + encode("No transaction for " + key)));
        }
        return new JSONObject()
                .put("Response", new JSONObject().put("Result", "Success"))
                .put("MessageReference", reference)
                .put("RepeatedMessageResponse", new JSONObject()
                        .put("MessageHeader", new JSONObject().put("MessageCategory", "Payment").put("SaleID", reference.getString("SaleID"))
                                .put("ServiceID", reference.getString("ServiceID")).put("MessageType", "Response"))
                        .put("RepeatedResponseMessageBody", new JSONObject().put("PaymentResponse", payment)));
    }

    private static JSONObject event(JSONObject header, String eventToNotify, String details, String rejectedMessage) throws Exception {
        return new JSONObject().put("SaleToPOIRequest", new JSONObject()
                .put("MessageHeader", new JSONObject().put("ProtocolVersion", "3.0").put("MessageClass", "Event").put("MessageCategory", "Event")
                        .put("MessageType", "Notification").put("DeviceID", header.getString("POIID")).put("SaleID", header.getString("SaleID"))
                        .put("POIID", header.getString("POIID")))
                .put("EventNotification", new JSONObject().put("EventToNotify", eventToNotify).put("EventDetails", details)
                        .put("RejectedMessage", rejectedMessage).put("TimeStamp", now())));
    }

    /** The cardholder's signature, traced across the area from the digits of the PSP reference; coordinates in hex. */
    private static JSONObject signature(String psp) throws Exception {
        JSONArray points = new JSONArray();
        // The signature is built from the PSP reference's digits rather than drawn by a
        // cardholder: point i sits at x = 40 + 60i and y = 60 + 30 × digit, so a 7 at i = 2 gives
        // (A0, 10E).
        for (int i = 0; i < psp.length(); i++) {
            points.put(new JSONObject().put("X", Integer.toHexString(40 + i * 60).toUpperCase()).put("Y", Integer.toHexString(60 + (psp.charAt(i) - '0') * 30).toUpperCase()));
        }
        return new JSONObject().put("AreaSize", new JSONObject().put("X", "3E8").put("Y", "190")).put("SignaturePoint", points);
    }

    private static JSONArray receipt(String operation, String amount, String entryMode, String psp, String outcome) throws Exception {
        String[][] lines = {
                {"key", "header1", "name", "COPIA CLIENTE"},
                {"key", "txdate", "name", "Fecha", "value", ZonedDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))},
                {"key", "pan", "name", "Tarjeta", "value", "**** **** **** 9999"},
                {"key", "entryMode", "name", "Lectura", "value", entryMode},
                {"key", "txtype", "name", "Operación", "value", operation},
                {"key", "totalAmount", "name", "Importe", "value", amount},
                {"key", "pspReference", "name", "Referencia", "value", psp},
                {"key", "approved", "name", "Resultado", "value", outcome}};
        JSONArray texts = new JSONArray();
        for (String[] line : lines) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < line.length; i += 2) {
                text.append(i == 0 ? "" : "&").append(line[i]).append('=').append(encode(line[i + 1]));
            }
            texts.put(new JSONObject().put("CharacterStyle", "Normal").put("EndOfLineFlag", true).put("Text", text));
        }
        return new JSONArray().put(new JSONObject().put("DocumentQualifier", "CustomerReceipt")
                .put("OutputContent", new JSONObject().put("OutputFormat", "Text").put("OutputText", texts)));
    }

    private String newPspReference() {
        return String.format("%013d%03d", System.currentTimeMillis(), sequence.incrementAndGet() % 1000);
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIME_STAMP);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
