package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the TPV-PC services that command the Lorlavan pinpad (pos-dev.payments.example,
 * HTTPS, SOAP with the request XML in CDATA, the operation named by the SOAPAction header):
 * - SerClsWSiTPVPC validaConfiguracionPinPad: the pinpad's 2010 is checked and a session opened
 *   (JSESSIONID cookie); Accion 1 (nothing to update).
 * - SerClsWSiTPVPC trataOperacionPinPad: a card message 0100 is authorised or denied from what it
 *   carries (state, cryptogram, amount against Importe, expiry); the answer is Accion 5 with the
 *   0110 for the pinpad (ARC, tag 8A) and the operation result. A later 0101 (Accion 5) gets the
 *   result of its operation. An unknown session gets Accion 99 (TPV-PC0055).
 * - SerClsWSPeticionSOAP trataComunicacionContable: refund (DEVOLUCION) of an authorised operation,
 *   up to the amount not yet refunded; trataPeticionPago: cancellation (ANULACION).
 * - SerClsWSConsulta trataPeticionConsulta: the terminal's operations, newest first.
 * The pinpad requests and the refund must be signed (SHA-256) with the key of the merchant of the
 * sign-in stand-in (PaymentServicesServer). Operations are kept in memory; answers are escaped XML
 * inside the ...Return element.
 */
public class TpvpcServer {
    private static final String NS = "http://webservices.tpvpc.sermepa.es";
    /** Signature key by merchant (FUC). */
    private static final Map<String, String> MERCHANT_KEYS = Map.of(PaymentServicesServer.FUC, PaymentServicesServer.MERCHANT_KEY);

    private final HttpsServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<Operation> operations = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000);
    private final SecureRandom random = new SecureRandom();

    /** One payment or refund as the server keeps it. */
    static class Operation {
        String type, fuc, terminal, order, rts, amount, currency, invoice, card, date, state, result, code, arc, baseOrder;
        double refunded;
    }

    public TpvpcServer(int port) throws Exception {
        server = PaymentServicesServer.httpsServer(port);
        server.createContext("/TPV_PC/services/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        try {
            int start = body.indexOf("<![CDATA[");
            Document request = parse(body.substring(start + 9, body.indexOf("]]>", start)));
            log(action + " " + path);
            String answer;
            String returnTag = "p118:" + action + "Return xmlns:p118=\"" + NS + "\"";
            if (action.equals("validaConfiguracionPinPad")) {
                answer = validatePinpad(exchange, request);
            } else if (action.equals("trataOperacionPinPad")) {
                answer = pinpadOperation(path, request);
            } else if (action.equals("trataComunicacionContable")) {
                answer = refund(request);
                returnTag = action + "Return";
            } else if (action.equals("trataPeticionPago")) {
                answer = cancel(request);
                returnTag = action + "Return";
            } else if (action.equals("trataPeticionConsulta")) {
                answer = query(request);
                returnTag = action + "Return";
            } else {
                reply(exchange, 404, "");
                return;
            }
            log("  " + answer);
            String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<" + returnTag + ">" + escape(answer) + "</" + returnTag.split(" ")[0] + ">"
                    + "</soapenv:Body></soapenv:Envelope>";
            reply(exchange, 200, envelope);
        } catch (Exception e) {
            log("bad request: " + e);
            reply(exchange, 500, "");
        }
    }

    private String validatePinpad(HttpExchange exchange, Document request) {
        String msg2010 = hexToText(text(request, "Msg2010"));
        if (!msg2010.startsWith("2010") || text(request, "NumTerm").isEmpty())
            return error("TPV-PC0010", "Configuración del pinpad no válida");
        if (!signedAsPinpadRequest(request))
            return error("TPV-PC0003", "Firma no válida");
        String session = session(exchange.getRequestURI().getPath(), request);
        if (session == null) {
            session = String.format("%032X", random.nextLong() & Long.MAX_VALUE);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/TPV_PC; Secure");
        }
        sessions.put(session, text(request, "Fuc") + "/" + text(request, "NumTerm"));
        log("  pinpad " + msg2010.substring(8, 19) + " PUP " + msg2010.substring(54, 56) + " for " + sessions.get(session));
        return "<Respuesta><PinPad><Accion>01</Accion></PinPad><permiteOff>false</permiteOff></Respuesta>";
    }

    private String pinpadOperation(String path, Document request) {
        String session = session(path, request);
        if (session == null || !sessions.containsKey(session))
            return error("TPV-PC0055", "Sesión no válida o caducada. Inicialice el pinpad");
        if (!signedAsPinpadRequest(request))
            return error("TPV-PC0003", "Firma no válida");
        String message = hexToText(text(request, "MsgPinPad"));
        if (message.startsWith("0101")) {
            Operation op = find(text(request, "IdentificadorRTS"));
            if (op == null)
                return error("TPV-PC0060", "Operación no encontrada");
            // The card's final cryptogram (9F27): an AAC turns down what the issuer had authorised
            if (op.result.equals("Autorizada") && "00".equals(tag(message, "9F27"))) {
                op.result = "Denegada";
                op.code = "190";
            }
            return "<Respuesta>" + result(op) + "</Respuesta>";
        }
        if (!message.startsWith("0100"))
            return error("TPV-PC0061", "Mensaje del pinpad no soportado: " + message.substring(0, Math.min(4, message.length())));

        // Card message, PUP 14 layout (PUP 15 and later add a contactless flag after the length)
        int i = text(request, "VerPup").equals("4.1") ? 8 : 9;
        int lbin = Integer.parseInt(message.substring(i, i + 2));
        String bin = message.substring(i + 2, i + 2 + lbin);
        i += 2 + lbin + 3 + 1 + 1;
        int lpeta = Integer.parseInt(message.substring(i, i + 4));
        String peta = message.substring(i + 4, i + 4 + lpeta);
        String cardState = message.substring(i + 4 + lpeta, i + 8 + lpeta);

        Operation op = new Operation();
        String[] terminal = sessions.get(session).split("/");
        op.type = "PAGO";
        op.fuc = terminal[0];
        op.terminal = terminal[1];
        op.amount = text(request, "Importe");
        op.currency = text(request, "Moneda");
        op.invoice = text(request, "Factura");
        op.order = op.invoice.length() > 12 ? op.invoice.substring(op.invoice.length() - 12) : op.invoice;
        op.rts = newRts();
        op.card = bin + "******";
        op.date = now();
        op.state = "F";
        String expiry = tag(peta, "5F24");
        String amountAsked = tag(peta, "9F02");
        if (!cardState.equals("0000") || !"80".equals(tag(peta, "9F27")))
            op.code = "190";
        else if (amountAsked == null || Long.parseLong(amountAsked) != Math.round(Double.parseDouble(op.amount) * 100))
            op.code = "110";
        else if (expiry == null || expiry.compareTo(new SimpleDateFormat("yyMMdd").format(new Date())) < 0)
            op.code = "101";
        else
            op.code = "000";
        op.result = op.code.equals("000") ? "Autorizada" : "Denegada";
        op.arc = op.code.equals("000") ? "00" : "05";
        synchronized (operations) {
            operations.add(0, op);
        }

        String emv = "8A02" + textToHex(op.arc) + (op.code.equals("000") ? "8906" + textToHex(op.rts.substring(op.rts.length() - 6)) : "");
        String display = textToHex(op.result.toUpperCase());
        String fields = String.format("%04d", emv.length()) + emv + "%" + display + "%" + "@000";
        String msg0110 = "0110" + String.format("%04d", 8 + fields.length()) + fields;
        return "<Respuesta><PinPad><Accion>05</Accion><EnvRespPinPad>true</EnvRespPinPad><MsgPinPad>" + textToHex(msg0110)
                + "</MsgPinPad></PinPad>" + result(op) + "</Respuesta>";
    }

    private String refund(Document request) {
        String key = MERCHANT_KEYS.get(text(request, "comercio"));
        if (key == null || !text(request, "firma").equals(sha256("DEVOLUCION", text(request, "comercio"), text(request, "terminal"),
                text(request, "pedidoBase"), text(request, "idRTSOriginal"), text(request, "importe"), text(request, "timestamp"), key)))
            return "<Operaciones><Error><codigo>SIS0042</codigo><mensaje>Error en el cálculo de la firma</mensaje></Error></Operaciones>";
        Operation payment = find(text(request, "idRTSOriginal"));
        if (payment == null || !payment.order.equals(text(request, "pedidoBase")) || !payment.fuc.equals(text(request, "comercio"))
                || !payment.terminal.equals(text(request, "terminal")))
            return "<Operaciones><Error><codigo>SIS0054</codigo><mensaje>No existe la operación original</mensaje></Error></Operaciones>";
        double amount = Double.parseDouble(text(request, "importe"));
        synchronized (payment) {
            if (!payment.result.equals("Autorizada") || amount <= 0 || payment.refunded + amount > Double.parseDouble(payment.amount) + 0.001)
                return "<Operaciones><Error><codigo>SIS0057</codigo><mensaje>Importe a devolver no permitido</mensaje></Error></Operaciones>";
            payment.refunded += amount;
        }
        Operation op = new Operation();
        op.type = "DEVOLUCION";
        op.fuc = payment.fuc;
        op.terminal = payment.terminal;
        op.amount = text(request, "importe");
        op.currency = payment.currency;
        op.invoice = text(request, "factura");
        op.rts = newRts();
        op.order = op.rts.substring(op.rts.length() - 12);
        op.baseOrder = payment.order;
        op.card = payment.card;
        op.date = now();
        op.state = "F";
        op.result = "Autorizada";
        op.code = "900";
        synchronized (operations) {
            operations.add(0, op);
        }
        return "<Operaciones><comunicacionContable><resultadoComunicacion>"
                + element("importe", op.amount) + element("moneda", op.currency) + element("comercio", op.fuc)
                + element("terminal", op.terminal) + element("pedido", op.order) + element("factura", op.invoice)
                + element("identificadorRTS", op.rts) + element("pedidoBase", op.baseOrder)
                + element("fechaOperacion", op.date) + element("estado", op.state) + element("resultado", op.result)
                + "</resultadoComunicacion></comunicacionContable></Operaciones>";
    }

    private String cancel(Document request) {
        Operation op = find(text(request, "idRTSOriginal"));
        if (op == null || !op.order.equals(text(request, "pedidoBase")) || !"ANULACION".equals(text(request, "tipoPago")))
            return "<Operaciones><Error><codigo>SIS0054</codigo><mensaje>No existe la operación original</mensaje></Error></Operaciones>";
        op.state = "F";
        op.result = "Anulada";
        return "<Operaciones><operacion><pedido>" + op.order + "</pedido><resultado>Autorizada</resultado></operacion></Operaciones>";
    }

    private String query(Document request) {
        String fuc = text(request, "comercio");
        String terminal = text(request, "terminal");
        StringBuilder list = new StringBuilder();
        int count = 0;
        synchronized (operations) {
            for (Operation op : operations) {
                if (!op.fuc.equals(fuc) || !terminal.isEmpty() && !op.terminal.equals(terminal))
                    continue;
                count++;
                list.append("<operacion>").append(element("tipoOperacion", op.type)).append(element("tarjeta", op.card))
                        .append(element("importe", op.amount)).append(element("moneda", op.currency)).append(element("terminal", op.terminal))
                        .append(element("pedido", op.order)).append(element("identificadorRTS", op.rts)).append(element("factura", op.invoice))
                        .append(element("fechaOperacion", op.date)).append(element("estado", op.state))
                        .append(element("resultado", op.result.toUpperCase())).append(element("codigoRespuesta", op.code))
                        .append("</operacion>");
            }
        }
        return "<consultas><resultadoConsulta>" + element("numoperaciones", String.valueOf(count)) + element("numpagina", "1")
                + element("totalpaginas", "1") + element("comercio", fuc) + list + "</resultadoConsulta></consultas>";
    }

    /**
     * A pinpad request (Peticion) signs the text of its elements in document order, the absent
     * optional ones as empty text, followed by the merchant's key.
     */
    public static boolean signedAsPinpadRequest(Document request) {
        String key = MERCHANT_KEYS.get(text(request, "Fuc"));
        if (key == null)
            return false;
        List<String> fields = new ArrayList<>();
        NodeList elements = request.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element.getChildNodes().getLength() == 1 && element.getFirstChild().getNodeType() == Node.TEXT_NODE
                    && !element.getNodeName().equals("Firma"))
                fields.add(element.getTextContent());
        }
        fields.add(key);
        return text(request, "Firma").equals(sha256(fields.toArray(new String[0])));
    }

    private static String sha256(String... fields) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.join("", fields).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String result(Operation op) {
        return "<ResultadoOperacion>" + element("TipoPago", op.type) + element("Importe", op.amount) + element("Moneda", op.currency)
                + element("Tarjeta", op.card) + element("Pedido", op.order) + element("IdentificadorRTS", op.rts)
                + element("Factura", op.invoice) + element("FechaOperacion", op.date) + element("Estado", op.state)
                + element("Resultado", op.result) + element("CodigoRespuesta", op.code) + "</ResultadoOperacion>";
    }

    private static String error(String code, String description) {
        return "<Respuesta><PinPad><Accion>99</Accion></PinPad><Codigo>" + code + "</Codigo><Descripcion>" + description + "</Descripcion></Respuesta>";
    }

    /** The session of the request: the ";jsessionid=" of the address or the IdSesion element. */
    private static String session(String path, Document request) {
        String id = path.contains(";jsessionid=") ? path.substring(path.indexOf(";jsessionid=") + 12) : text(request, "IdSesion");
        id = id.replaceFirst("(?i)^jsessionid=", "");
        return id.isEmpty() ? null : id;
    }

    private Operation find(String rts) {
        synchronized (operations) {
            for (Operation op : operations)
                if (op.rts.equals(rts))
                    return op;
        }
        return null;
    }

    private String newRts() {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + String.format("%06d", sequence.incrementAndGet() % 1000000);
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    /** Value of an EMV tag with a one-byte length in hex text, or null. */
    private static String tag(String text, String tag) {
        int i = text.indexOf(tag);
        if (i < 0 || i + tag.length() + 2 > text.length())
            return null;
        int start = i + tag.length() + 2;
        int end = start + Integer.parseInt(text.substring(i + tag.length(), start), 16) * 2;
        return end <= text.length() ? text.substring(start, end) : null;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Document document, String tag) {
        Node node = document.getElementsByTagName(tag).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }

    private static String escape(String xml) {
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hexToText(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2)
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        return text.toString();
    }

    private static String textToHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray())
            hex.append(String.format("%02X", (int) c));
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String text) {
        System.out.println("[tpv-pc] " + text);
    }
}
