package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Lorlavan pinpad reached over WiFi: a TCP server on this machine that speaks PUP as
 * the es.lorlavan library frames it (DLE STX, ASCII payload "id(4) length(4) fields @ data",
 * DLE ETX, CRC-16 big-endian over payload and DLE ETX, polynomial 0x1021, initial value 0), PUP
 * version 14. It answers 2000 with its terminal information (2010), 1000 with 1010 and then, as a
 * card is read, with the card message 0100 for the amount asked, 0110 (the server's answer) with
 * 0101, and 2001 with 2011; 0111 ends the operation. The card is its own: BIN, expiry, transaction
 * counter and cryptogram, computed from what it is asked. With setDeclineCards(true) its card
 * declines every operation (0100 state 0004, cryptogram AAC).
 */
public class PinpadDevice {
    private static final int DLE = 0x10, STX = 0x02, ETX = 0x03;
    private static final String SERIAL = "STD00000001";
    private static final String BIN = "454881";
    // Time a customer takes to present the card after the amount shows
    private static final int CARD_DELAY_MS = 300;

    private final ServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean declineCards;
    private volatile boolean initialized;
    private int transactionCounter;

    public PinpadDevice(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "pinpad-device");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** From now on the card declines the operations (the pinpad's own setting). */
    public void setDeclineCards(boolean declineCards) {
        this.declineCards = declineCards;
    }

    /** Ids of the messages received, in order. */
    public List<String> getReceived() {
        return received;
    }

    public boolean isConnected() {
        return !clients.isEmpty();
    }

    /** Switches the pinpad off: the listening socket and the connections close. */
    public void stop() {
        try {
            server.close();
            for (Socket socket : clients)
                socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Each host that connects gets its own session with the device. */
    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                // The session's log lines are named by the host's port
                Thread session = new Thread(() -> session(socket), String.valueOf(socket.getPort()));
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    log("accept error: " + e);
            }
        }
    }

    private void session(Socket socket) {
        log("connection from " + socket.getRemoteSocketAddress());
        try (socket) {
            serve(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            log("connection error: " + e);
        } finally {
            clients.remove(socket);
            log("connection from " + socket.getPort() + " closed");
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String payload;
        while ((payload = readFrame(in)) != null) {
            String id = payload.substring(0, 4);
            received.add(id);
            log(Thread.currentThread().getName() + " <- " + payload);
            switch (id) {
                case "2000":
                    // The request carries the host's clock and timeouts; the answer describes this device
                    initialized = true;
                    send(out, "2010", SERIAL + "00001024" + "001" + "001" + "001" + "01" + "01" + "00"
                            + "STDPUP14" + "0100" + "14" + "01" + "01");
                    break;
                case "1000": {
                    long cents = Long.parseLong(payload.substring(8, 18));
                    String state = !initialized ? "0003" : cents <= 0 ? "0002" : "0000";
                    send(out, "1010", state + "@00");
                    if (state.equals("0000")) {
                        sleep(CARD_DELAY_MS);
                        send(out, "0100", cardMessage(cents));
                    }
                    break;
                }
                case "0110": {
                    // The issuer's answer (ARC, tag 8A) decides the card's final cryptogram
                    String arc = tag(payload, "8A");
                    boolean approved = "3030".equals(arc) && !declineCards;
                    String respa = "9F2701" + (approved ? "40" : "00") + "9F2608" + cryptogram(payload) + "9F3602" + atc();
                    send(out, "0101", "06" + BIN + "1" + "1" + pad(respa.length(), 4) + respa + "0000"
                            + spaces(30) + "000000" + "@00");
                    break;
                }
                case "0111":
                    log("operation ended, host answer " + payload.substring(8, 12));
                    break;
                case "2001":
                    send(out, "2011", "0000" + "@00");
                    break;
                default:
                    log("message " + id + " not supported");
            }
        }
    }

    /** Card message 0100 (PUP 14 layout) of this device's chip card for the amount asked. */
    private synchronized String cardMessage(long cents) {
        transactionCounter++;
        String peta = "9F0206" + pad(cents, 12) + "5F2A020978" + "4F07A0000000031010" + "5F2403301231"
                + "9F3403420300" + "9F3602" + atc() + "9F2701" + (declineCards ? "00" : "80");
        peta += "9F2608" + cryptogram(peta);
        return "06" + BIN + "201" + "1" + "1" + pad(peta.length(), 4) + peta + (declineCards ? "0004" : "0000")
                + spaces(30) + "000000" + "0000000000000000" + "00" + "@00";
    }

    private synchronized String atc() {
        return String.format("%04X", transactionCounter);
    }

    /** The card's application cryptogram: 8 bytes derived from the data it signs. */
    private static String cryptogram(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((SERIAL + data).getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++)
                hex.append(String.format("%02X", hash[i]));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of an EMV tag with a one-byte length in hex text, or null. */
    private static String tag(String text, String tag) {
        int i = text.indexOf(tag);
        if (i < 0 || i + tag.length() + 2 > text.length())
            return null;
        int length = Integer.parseInt(text.substring(i + tag.length(), i + tag.length() + 2), 16) * 2;
        int start = i + tag.length() + 2;
        return start + length <= text.length() ? text.substring(start, start + length) : null;
    }

    private void send(OutputStream out, String id, String fields) throws IOException {
        String payload = id + pad(id.length() + 4 + fields.length(), 4) + fields;
        log(Thread.currentThread().getName() + " -> " + payload);
        out.write(frame(payload));
        out.flush();
    }

    /** DLE STX payload DLE ETX CRC(2, big-endian). */
    static byte[] frame(String payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(payload.getBytes(StandardCharsets.US_ASCII));
        body.write(DLE);
        body.write(ETX);
        int crc = crc16(body.toByteArray());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(DLE);
        frame.write(STX);
        frame.writeBytes(body.toByteArray());
        frame.write(crc >> 8);
        frame.write(crc & 0xFF);
        return frame.toByteArray();
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** Next frame's payload, or null at the end of the connection; frames with a bad CRC are dropped. */
    private String readFrame(InputStream in) throws IOException {
        while (true) {
            int b, previous = -1;
            while ((b = in.read()) != -1 && !(previous == DLE && b == STX))
                previous = b;
            if (b == -1)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            previous = -1;
            while ((b = in.read()) != -1) {
                body.write(b);
                if (previous == DLE && b == ETX)
                    break;
                previous = b;
            }
            int high = in.read(), low = in.read();
            if (low == -1)
                return null;
            byte[] bytes = body.toByteArray();
            if (crc16(bytes) == (high << 8 | low))
                return new String(bytes, 0, bytes.length - 2, StandardCharsets.US_ASCII);
            log("frame with a wrong CRC dropped");
        }
    }

    private static String pad(long value, int width) {
        return String.format("%0" + width + "d", value);
    }

    private static String spaces(int n) {
        return " ".repeat(n);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void log(String text) {
        System.out.println("[pinpad] " + text);
    }
}
