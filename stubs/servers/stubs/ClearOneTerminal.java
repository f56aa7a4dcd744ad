package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ClearOne CM5 card terminal that Pinpad/ClearOne drives: a TCP server on this
 * machine, one connection per transaction, ASCII frames STX fields-separated-by-';' ETX. It reads
 * the request (customer;shop;pos;user;ticket;operation;amount in cents;…, operation 46 a sale, 2 a
 * refund) and answers with the card it holds: code 1 and 29 fields (code;message;ticket;operation
 * number;date;operation;amount in cents;currency;card data…;shop;pos;…), then waits for ACK.
 * Sales above its limit are refused with code 0 and a message. With a foreign card a sale first
 * gets a DCC offer (code 198;message;amount;amount in the card's currency, both in cents;rate;
 * markup %;commission;bank text), and the final reply follows the ACK_DCC.
 */
public class ClearOneTerminal {
    private static final String[] SPANISH_CARD = {"A0000000031010", "VISA DEBITO", "454881", "************0104", "VISA", "TITULAR PRUEBA", "ESP", "BANCO STAND-IN", "VISA", "DEBITO"};
    private static final String[] FOREIGN_CARD = {"A0000000041010", "MASTERCARD", "542418", "************0213", "MASTERCARD", "CARD HOLDER", "USA", "US STAND-IN BANK", "MASTERCARD", "CREDITO"};
    private static final double USD_PER_EUR = 1.0850;
    private static final double DCC_MARKUP = 3.5;

    private final ServerSocket server;
    private final List<String[]> frames = new CopyOnWriteArrayList<>();
    private final AtomicInteger operationNumber = new AtomicInteger();
    private long limitCents = 300000;
    private boolean foreignCard;

    public ClearOneTerminal(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "clearone-terminal-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Every frame received, split into its fields, in order (requests, ACK_DCC, ACK). */
    public List<String[]> getFrames() {
        return frames;
    }

    public ClearOneTerminal setLimit(double euros) {
        limitCents = Math.round(euros * 100);
        return this;
    }

    public ClearOneTerminal setForeignCard(boolean foreignCard) {
        this.foreignCard = foreignCard;
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                transaction(socket.getInputStream(), socket.getOutputStream());
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.out.println("[clearone " + getPort() + "] " + e);
                }
            }
        }
    }

    private void transaction(InputStream in, OutputStream out) throws IOException {
        String[] request = readFrame(in);
        String ticket = request[4];
        String operation = request[5];
        long cents = Long.parseLong(request[6]);
        boolean sale = operation.equals("46");
        System.out.println("[clearone " + getPort() + "] " + (sale ? "venta" : "devolucion") + " " + ticket + " de " + cents + " centimos");

        if (sale && cents > limitCents) {
            writeFrame(out, "0", "DENEGADA: SUPERA EL LIMITE DE LA TARJETA");
            return;
        }
        String[] card = foreignCard ? FOREIGN_CARD : SPANISH_CARD;
        if (sale && foreignCard) {
            long dccCents = Math.round(cents * USD_PER_EUR * (1 + DCC_MARKUP / 100));
            writeFrame(out, "198", "DCC: PAGO EN USD", String.valueOf(cents), String.valueOf(dccCents),
                    String.format(Locale.ROOT, "%.4f", USD_PER_EUR), String.format(Locale.ROOT, "%.2f", DCC_MARKUP), "0", card[7]);
            String[] answer = readFrame(in);
            if (answer == null || !answer[0].equals("ACK_DCC")) {
                return;
            }
        }

        int number = operationNumber.incrementAndGet();
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        writeFrame(out, "1", "OPERACION ACEPTADA", ticket, String.valueOf(number), date, operation, String.valueOf(cents), "EUR",
                card[0], card[1], card[2], card[3], card[4], card[5], card[6], card[7], card[8], card[9], "N",
                request[1], request[2], date + number, card[7], "00", String.format("%012d", number),
                String.format("%06d", Math.floorMod(ticket.hashCode(), 1000000)), ticket, "CHIP", "PIN");
        String[] ack = readFrame(in);
        System.out.println("[clearone " + getPort() + "] operacion " + number + (ack != null && ack[0].equals("ACK") ? " confirmada" : " sin ACK"));
    }

    /** Reads one STX…ETX frame and keeps its fields; null if the client closed first. */
    private String[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != 0x02) {
            if (b < 0) {
                return null;
            }
        }
        while ((b = in.read()) != 0x03) {
            if (b < 0) {
                return null;
            }
            frame.write(b);
        }
        String[] fields = new String(frame.toByteArray(), StandardCharsets.US_ASCII).split(";", -1);
        frames.add(fields);
        return fields;
    }

    private static void writeFrame(OutputStream out, String... fields) throws IOException {
        out.write(0x02);
        out.write(String.join(";", fields).getBytes(StandardCharsets.US_ASCII));
        out.write(0x03);
        out.flush();
    }
}
