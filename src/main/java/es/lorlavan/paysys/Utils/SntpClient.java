package es.lorlavan.paysys.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Cliente SNTP (RFC 4330) para obtener la hora de un servidor de tiempo: una petición en modo
 * cliente por UDP al puerto 123 y el cálculo del desfase del reloj local con las cuatro marcas de
 * tiempo de la respuesta.
 */
public class SntpClient {

    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;

    // Versión 3, modo cliente (3)
    private static final int NTP_MODE_CLIENT = 3;
    /**
     * Per RFC 4330 section 5, a reply is accepted only in server or broadcast mode, with a leap
     * indicator other than 3 (clock not synchronized) and a stratum from 1 to 15.
     */
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    private static final int NTP_LEAP_NOSYNC = 3;
    private static final int NTP_STRATUM_MAX = 15;

    /**
     * Byte offsets of the 64-bit timestamps inside the 48-byte packet.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    // Segundos entre el 1 de enero de 1900 (época NTP) y el 1 de enero de 1970
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    // Inicio de la era NTP siguiente (7 de febrero de 2036 6:28:16 UTC), en milisegundos Unix
    private static final long ERA_1_START = (1L << 32) * 1000L - OFFSET_1900_TO_1970 * 1000L;

    /**
     * Set only when a request succeeds. It is 0 until then, and a failed request leaves the
     * previous value.
     */
    private long ntpTime;

    /**
     * Pide la hora a un servidor SNTP.
     *
     * @param host      nombre o dirección del servidor
     * @param timeoutMs espera máxima de la respuesta en milisegundos
     * @return true si el servidor ha respondido con una hora válida; entonces getNtpTime() la da
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Bounds receive(). A timeout throws and ends in the catch, which returns false.
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // LI = 0, VN = 3, Mode = 3 (cliente)
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // La marca de envío vuelve en el campo originate de la respuesta
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            // The copy is taken before sending because the reply is received into the same buffer
            // and overwrites these bytes.
            byte[] sentTransmit = new byte[8];
            System.arraycopy(buffer, TRANSMIT_TIME_OFFSET, sentTransmit, 0, 8);

            socket.send(request);

            // The reply reuses the request buffer, so every field read below comes from the
            // server.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // T4 of the offset formula, taken right after receive so that local delay does not
            // count.
            long responseTime = System.currentTimeMillis();

            if (response.getLength() < NTP_PACKET_SIZE) {
                Log.w(TAG, "Respuesta SNTP demasiado corta");
                return false;
            }

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // Comprobaciones de la sección 5 de la RFC 4330
            if (leap == NTP_LEAP_NOSYNC || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum == 0 || stratum > NTP_STRATUM_MAX || isZero(buffer, TRANSMIT_TIME_OFFSET)) {
                Log.w(TAG, "Respuesta SNTP no válida: leap=" + leap + " mode=" + mode + " stratum=" + stratum);
                return false;
            }
            // The server echoes our transmit timestamp as originate. A mismatch means the reply
            // answers some other request. Comparing raw bytes avoids the millisecond rounding of
            // readTimeStamp.
            if (!sameBytes(buffer, ORIGINATE_TIME_OFFSET, sentTransmit)) {
                Log.w(TAG, "Respuesta SNTP que no corresponde a la petición");
                return false;
            }

            // Desfase del reloj local: ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            // Example: T1=1000, T2=1600, T3=1610, T4=1020 gives (600 + 590) / 2 = 595, so ntpTime
            // = 1020 + 595 = 1615.
            ntpTime = responseTime + clockOffset;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Sin respuesta SNTP de " + host + ": " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Hora del servidor en milisegundos desde 1970, calculada en la última petición con éxito.
     */
    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * True when all 8 bytes of the timestamp are 0. A zero transmit time makes the reply invalid.
     */
    private static boolean isZero(byte[] buffer, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            if (buffer[i] != 0) return false;
        }
        return true;
    }

    private static boolean sameBytes(byte[] buffer, int offset, byte[] expected) {
        for (int i = 0; i < expected.length; i++) {
            if (buffer[offset + i] != expected[i]) return false;
        }
        return true;
    }

    private static long read32(byte[] buffer, int offset) {
        // Big-endian unsigned 32-bit read. Masking with 0xffL stops bytes above 0x7f from
        // sign-extending into the result.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * Marca NTP (segundos y fracción de 32 bits) a milisegundos Unix. Con el bit alto de los
     * segundos a 0 la marca es de la era que empieza en 2036 (RFC 4330, sección 3).
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 2^-32 seconds. Multiplying by 1000 and shifting right by 32
        // gives milliseconds, e.g. 0x80000000 gives 500.
        long millis = (seconds * 1000L) + ((fraction * 1000L) >>> 32);
        if ((seconds & 0x80000000L) != 0) {
            return millis - OFFSET_1900_TO_1970 * 1000L;
        }
        return millis + ERA_1_START;
    }

    /**
     * Milisegundos Unix a marca NTP; los segundos se escriben módulo 2^32, que es lo que
     * readTimeStamp deshace.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        // Example: time % 1000 = 500 gives (500 << 32) / 1000 = 2^31, that is 0x80000000.
        long fraction = ((time % 1000L) << 32) / 1000L;
        buffer[offset] = (byte) (seconds >> 24);
        buffer[offset + 1] = (byte) (seconds >> 16);
        buffer[offset + 2] = (byte) (seconds >> 8);
        buffer[offset + 3] = (byte) seconds;
        buffer[offset + 4] = (byte) (fraction >> 24);
        buffer[offset + 5] = (byte) (fraction >> 16);
        buffer[offset + 6] = (byte) (fraction >> 8);
        buffer[offset + 7] = (byte) fraction;
    }
}
