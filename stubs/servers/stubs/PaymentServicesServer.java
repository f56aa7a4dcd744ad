package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the payment services' sign-in service (environment 0: https://dev.payments.example:45443,
 * PaysysWebService): the SSM client controller (/login with user and password) and the
 * transparent-login controller (/autoLogin, /activacionTerminal, /ackClaves, /iniciarSesion,
 * /login), over HTTPS with the build's key (target/stubs/keystore.p12). It keeps one user with one
 * merchant and its terminals, checks the password and the signature of every request, and issues
 * the sessions, activation codes, terminal ids and keys that the client then uses. It checks no
 * licence (the request hashes that include it are not verified).
 */
public class PaymentServicesServer {

    public static final int PORT = 45443;

    /** The merchant data: a user (as the client sends it, upper-cased) and password, one merchant. */
    public static final String USER = "USER";
    public static final String PASSWORD = "secret";
    public static final String FUC = "999008881";
    public static final String MERCHANT_KEY = "Q2xhdmVEZUNvbWVyY2lvUHJ1ZWJhMQ==";
    public static final int CURRENCY = 978;

    private static final String SSM = "/PaysysWebService/clienteControllerCE";
    private static final String LT = "/PaysysWebService/loginTransparenteController";

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    /** Session by cookie (NAME=value): its id and, after the SSM login, its user. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Activation requests made by /autoLogin, by idSolicitud. */
    private final Map<Long, Request> requests = new ConcurrentHashMap<>();
    /** Activated devices, by idTerm. */
    private final Map<Long, Device> devices = new ConcurrentHashMap<>();

    private static class Session {
        final String id;
        String user;

        Session(String id) {
            this.id = id;
        }
    }

    private static class Request {
        String bundle, codAct, fuc, terminal;
        int tipo;
    }

    private static class Device {
        String terminal, cipher, sign;
        boolean keysAcknowledged;
    }

    public PaymentServicesServer(int port) throws Exception {
        server = httpsServer(port);
        server.createContext("/", this::handle);
        server.start();
    }

    /** An HTTPS server on this machine with the build's key (target/stubs/keystore.p12), not started. */
    public static HttpsServer httpsServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> form = form(exchange);
            Session session = sessions.get(cookie(exchange));
            if (path.equals(SSM + "/login")) {
                ssmLogin(exchange, form.get("login"));
            } else if (path.equals(LT + "/iniciarSesion")) {
                reply(exchange, new JSONObject().put("code", 0).put("desc", "OK").put("idSesion", openSession(exchange).id));
            } else if (path.startsWith(LT + "/")) {
                JSONObject envelope = new JSONObject(form.get("datoEntrada"));
                String mensaje = envelope.getString("mensaje");
                String firma = envelope.optString("firma");
                switch (path.substring(LT.length())) {
                    case "/autoLogin": autoLogin(exchange, mensaje, firma); break;
                    case "/activacionTerminal": activation(exchange, mensaje, firma); break;
                    case "/ackClaves": ack(exchange, mensaje, firma); break;
                    case "/login": login(exchange, mensaje, firma, session); break;
                    default: send(exchange, 404, "");
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            System.out.println("[payment-services] " + path + ": " + e);
            send(exchange, 400, e.toString());
        }
    }

    /** SSM login: XML with the user, pwd = SHA(password + user); the reply carries the merchants and a session cookie. */
    private void ssmLogin(HttpExchange exchange, String xml) throws Exception {
        String user = xmlValue(xml, "userId");
        JSONObject reply;
        if (!USER.equals(user) || !sha1(PASSWORD + USER).equals(xmlValue(xml, "pwd"))) {
            reply = error(2, "Usuario o contraseña incorrectos").put("operation", "login");
        } else {
            openSession(exchange).user = user;
            reply = new JSONObject().put("code", 0).put("desc", "OK").put("operation", "login")
                    .put("merchants", new JSONArray().put(merchant(null)));
        }
        log(exchange, user, reply);
        send(exchange, 200, reply.toString());
    }

    /** Activation request for the terminals of the logged-in user, signed with the password hash. */
    private void autoLogin(HttpExchange exchange, String mensaje, String firma) throws Exception {
        JSONObject message = new JSONObject(mensaje);
        String user = message.getString("usuario");
        // sesion: the value of the SSM login's cookie
        Session session = sessions.get("JSESSIONID=" + message.optString("sesion"));
        if (!USER.equals(user) || !hmac(mensaje, sha1(PASSWORD + USER)).equals(firma)) {
            reply(exchange, error(3, "Firma no válida"));
            return;
        }
        if (session == null || !user.equals(session.user)) {
            reply(exchange, error(4, "Sesión no válida"));
            return;
        }
        JSONObject terminal = message.getJSONArray("terminales").getJSONObject(0);
        if (!FUC.equals(terminal.getString("fuc")) || terminal(terminal.getString("terminal")) == null) {
            reply(exchange, error(5, "Terminal no encontrado"));
            return;
        }
        Request request = new Request();
        request.bundle = message.getString("bundle");
        request.codAct = String.valueOf(10000000 + random.nextInt(90000000));
        request.fuc = FUC;
        request.terminal = terminal.getString("terminal");
        request.tipo = terminal.getInt("tipo");
        long idSolicitud = ids.incrementAndGet();
        requests.put(idSolicitud, request);
        reply(exchange, new JSONObject().put("code", 0).put("desc", "OK").put("datosActivacion", new JSONObject()
                .put("codAct", request.codAct).put("fuc", request.fuc).put("terminal", request.terminal)
                .put("tipo", request.tipo).put("idSolicitud", idSolicitud)));
    }

    /** Device activation, signed with sha256(codAct + bundle): gives the terminal id and its two keys. */
    private void activation(HttpExchange exchange, String mensaje, String firma) throws Exception {
        JSONObject message = new JSONObject(mensaje);
        Request request = requests.get(message.getLong("idSolicitud"));
        if (request == null || !hmac(mensaje, sha256(request.codAct + request.bundle)).equals(firma)
                || !request.fuc.equals(message.getString("fuc")) || Integer.parseInt(request.terminal) != message.getInt("terminal")) {
            reply(exchange, error(6, "Solicitud de activación no válida"));
            return;
        }
        requests.remove(message.getLong("idSolicitud"));
        Device device = new Device();
        device.terminal = request.terminal;
        device.cipher = randomText();
        device.sign = randomText();
        long idTerm = ids.incrementAndGet();
        devices.put(idTerm, device);
        reply(exchange, new JSONObject().put("code", 0).put("desc", "OK").put("idTerm", idTerm)
                .put("cipher", device.cipher).put("sign", device.sign));
    }

    /** The device confirms it keeps its keys (signed with the cipher key). */
    private void ack(HttpExchange exchange, String mensaje, String firma) throws Exception {
        Device device = devices.get(new JSONObject(mensaje).getLong("idTerm"));
        if (device == null || !hmac(mensaje, device.cipher).equals(firma)) {
            reply(exchange, error(7, "Terminal no activado"));
            return;
        }
        device.keysAcknowledged = true;
        reply(exchange, new JSONObject().put("code", 0).put("desc", "OK"));
    }

    /**
     * Login of an activated device in the session of its cookie: the login JSON of the device's
     * terminal, encrypted with the session (AES key = SHA-256 of its id) and authenticated with sign.
     */
    private void login(HttpExchange exchange, String mensaje, String firma, Session session) throws Exception {
        long idTerm = new JSONObject(mensaje).getLong("idTerm");
        Device device = devices.get(idTerm);
        if (device == null || !device.keysAcknowledged || !hmac(mensaje, device.cipher).equals(firma)) {
            reply(exchange, error(7, "Terminal no activado"));
            return;
        }
        if (session == null) {
            reply(exchange, error(4, "Sesión no válida"));
            return;
        }
        JSONObject login = new JSONObject().put("code", 0).put("desc", "OK").put("operation", "login")
                .put("merchants", new JSONArray().put(merchant(device.terminal)));
        log(exchange, "idTerm " + idTerm + ", encrypted", login);
        send(exchange, 200, new JSONObject().put("mensaje", encrypt(login.toString(), session.id, device.sign)).toString());
    }

    /** The merchant with its terminals, or with only the given one. */
    private static JSONObject merchant(String only) throws Exception {
        JSONArray terminals = new JSONArray();
        for (String number : new String[] {"1", "2"}) {
            if (only == null || only.equals(number)) terminals.put(terminal(number));
        }
        return new JSONObject().put("fuc", FUC).put("nameComplete", "Comercio de pruebas S.L.")
                .put("nameReduced", "COMERCIO PRUEBAS").put("merchantKey", MERCHANT_KEY).put("acceptTYC", true)
                .put("services", new JSONArray().put("100101").put("100102")).put("terminals", terminals);
    }

    /** Terminal 1: pinpad (type 2, service 100101); terminal 2: virtual (type 1). */
    private static JSONObject terminal(String number) throws Exception {
        switch (number) {
            case "1":
                return new JSONObject().put("terminal", "1").put("type", 2).put("currency", CURRENCY)
                        .put("merchantMerchantKey", "1").put("terminalKey", "VGVybWluYWwxQ2xhdmU=").put("userSignature", "U1GN")
                        .put("services", new JSONArray().put("100101").put("100102"));
            case "2":
                return new JSONObject().put("terminal", "2").put("type", 1).put("currency", CURRENCY)
                        .put("merchantMerchantKey", "1").put("terminalKey", "VGVybWluYWwyQ2xhdmU=").put("userSignature", "U2GN")
                        .put("services", new JSONArray().put("100102"));
            default:
                return null;
        }
    }

    /** A new session; its cookie is JSESSIONID=0000ID:clone, as the client's cookie parser expects. */
    private Session openSession(HttpExchange exchange) {
        String id = "S" + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
        Session session = new Session(id);
        sessions.put("JSESSIONID=0000" + id + ":stub1", session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=0000" + id + ":stub1; Path=/PaysysWebService; Secure; HttpOnly");
        return session;
    }

    private static String cookie(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return cookie == null ? "" : cookie.split(";")[0].trim();
    }

    private static JSONObject error(int code, String desc) throws Exception {
        return new JSONObject().put("code", code).put("desc", desc);
    }

    /** Transparent-login reply: HTTP 200 with {"mensaje": JSON text}. */
    private static void reply(HttpExchange exchange, JSONObject mensaje) throws Exception {
        log(exchange, null, mensaje);
        send(exchange, 200, new JSONObject().put("mensaje", mensaje.toString()).toString());
    }

    private static void log(HttpExchange exchange, String about, JSONObject reply) {
        System.out.println("[payment-services] " + exchange.getRequestURI().getPath().replace("/PaysysWebService/", "")
                + (about != null ? " (" + about + ")" : "") + " -> " + reply.optInt("code") + " " + reply.optString("desc"));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String xmlValue(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private String randomText() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** SHA-1 of the ISO-8859-1 bytes, lowercase hex. */
    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Base64 of SHA-256 of the UTF-8 bytes. */
    private static String sha256(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64 of HmacSHA256 of the UTF-8 text, keyed by the UTF-8 bytes of key. */
    private static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64 of IV, AES-256-CBC of the text under SHA-256(session), and HmacSHA256(IV + ciphertext) keyed by sign. */
    private String encrypt(String text, String session, String sign) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sign.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        out.write(mac.doFinal(out.toByteArray()));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
