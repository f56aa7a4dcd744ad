/*
 * Builds outgoing byte frames for the PUP exchange. Each build method concatenates a text body of
 * zero-padded fixed-width fields, starting with a four-digit code and the length placeholder. It
 * passes that body to frameFramed, which swaps the placeholder for the real length, appends the
 * end marker chosen by a flag, computes a 16-bit checksum, prepends the start marker and appends
 * the checksum bytes. Most builders share one layout: code, length, four-digit system id, '@',
 * three-digit payload length, payload. The frameRaw methods frame text the caller already built,
 * and frameNormalized is a variant that normalizes the text and encodes it as ISO-8859-1.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;

class PupMessageBuilder {
    /**
     * Marker written right after the leading code in every built body. The framing methods find it
     * with replaceFirst, so it is read as a regular expression. Its four-char width must match the
     * four-digit length written in its place, because the length is measured before the
     * replacement.
     */
    public static String lengthPlaceholder;

    static {
        lengthPlaceholder = "#TAM";
    }

    /**
     * Amount body: code 1000, length, amount in cents as ten digits, two spaces, "02", '@', then
     * the three-digit char count of details and details itself.
     */
    public static byte[] buildAmountMessage(double totalAmount, String details) {
        String message = "";
        message = message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1000), 4);
        message = message + PupMessageBuilder.lengthPlaceholder;
        // Rounds to the nearest cent, so 12.5 gives Math.round(1250.0) = 1250, written as
        // 0000001250.
        message = message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(totalAmount * 100.0)), 10);
        message = message + "  ";
        message = message + "02";
        char[] delim = {'@'};
        message = message + new String(delim);
        // The prefix is the char count of details, so a null details throws NullPointerException
        // here before any framing.
        message = message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(details.length()), 3);
        message = message + details;
        return frameFramed(message, false);
    }

    /**
     * Uses the shared system-id layout with code 310; sAddData is prefixed by its own char count.
     */
    public static byte[] buildMessageType310(int idSistema, String sAddData) {
        String message = "";
        message = (message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(310), 4)) + PupMessageBuilder.lengthPlaceholder;
        char[] delim = {'@'};
        message = message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        message = message + new String(delim);
        message = message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sAddData.length()), 3) + sAddData;
        return frameFramed(message, false);
    }

    /**
     * Frames s as given; if s holds no placeholder, replaceFirst changes nothing and only the
     * markers and checksum are added.
     */
    public static byte[] frameRawMessage(String s) {
        return frameFramed(s, false);
    }

    public static byte[] buildMessageType112(int idSistema, String sDataContainer) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(112), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    public static byte[] frameRawBody(String s) {
        return frameFramed(s, false);
    }

    /**
     * Variant of frameFramed that first converts s to NFC, so a combining sequence counts as one
     * char in the length field. It encodes with ISO-8859-1 rather than the platform charset, and
     * takes the checksum from CRC16Telecarga rather than crc16Utf8.
     */
    public static byte[] frameNormalized(String s, boolean useEtb) {
        if (!Normalizer.isNormalized(s, Normalizer.Form.NFC))
            s = Normalizer.normalize(s, Normalizer.Form.NFC);
        // The length is taken from the normalized text while it still holds the four-char
        // placeholder, which the four-digit value then replaces one for one.
        String normalized = s.replaceFirst(PupMessageBuilder.lengthPlaceholder,
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(s.length()), 4));
        normalized = normalized + (useEtb ? RedCLSPupUtils.DlEb() : RedCLSPupUtils.DlEx());
        int crc = RedCLSPupUtils.CRC16Telecarga(normalized.toCharArray());
        byte[] crcBytes = new byte[2];
        // Checksum bytes are stored high byte first: 0x1A2B becomes 0x1A followed by 0x2B.
        crcBytes[1] = (byte) (crc & 0xff);
        crcBytes[0] = (byte) (crc >> 8 & 0xff);
        // The start marker is prepended only after the checksum is computed, so the checksum
        // covers body and end marker but not the start marker.
        normalized = RedCLSPupUtils.DlSx() + normalized;
        byte[] framed;
        try {
            framed = new byte[normalized.getBytes("ISO-8859-1").length + 2];
            System.arraycopy(normalized.getBytes("ISO-8859-1"), 0, framed, 0, normalized.getBytes("ISO-8859-1").length);
            System.arraycopy(crcBytes, 0, framed, normalized.getBytes("ISO-8859-1").length, 2);
        } catch (UnsupportedEncodingException _e) {
            framed = new byte[normalized.getBytes().length + 2];
            System.arraycopy(normalized.getBytes(), 0, framed, 0, normalized.getBytes().length);
            System.arraycopy(crcBytes, 0, framed, normalized.getBytes().length, 2);
        }
        return framed;
    }

    public static byte[] buildMessageType111(int idSistema, String sDataContainer) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(111), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    public static byte[] frameRawPayload(String s) {
        return frameFramed(s, false);
    }

    /**
     * Body with code 30, fixed system id 0001, '@' and a zero payload length with no payload.
     * Traced: 4+4+4+1+3 = 16 chars, so the placeholder becomes 0016 and the text before the
     * markers is 003000160001@000.
     */
    public static byte[] buildInitMessage() {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(30), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda("0001", 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda("0", 3);
        s = s + "";
        return frameFramed(s, false);
    }

    public static byte[] buildMessageType210(int idSistema, String sDataContainer) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(210), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    /**
     * Builds a body from an XML string by pulling fields with parserCampoRespuesta and appending
     * them with no separators or length prefixes, then the literals 0000 and 0004, two more fields
     * and a closing '@'. The width of each part therefore depends only on the text the XML holds,
     * and the call order here fixes the field order.
     */
    public static byte[] buildMessageType101FromXml(String receiptInfo) {
        String message = "";
        message = message + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG0101), 4);
        message = message + PupMessageBuilder.lengthPlaceholder;
        message = message.concat(RedCLSXmlParser.parserCampoRespuesta(receiptInfo, "lbin"));
        message = message.concat(RedCLSXmlParser.parserCampoRespuesta(receiptInfo, "bin"));
        message = message.concat(RedCLSXmlParser.parserCampoRespuesta(receiptInfo, "cifrado"));
        message = message.concat(RedCLSXmlParser.parserCampoRespuesta(receiptInfo, "idclave"));
        message = message + "0000";
        message = message + "";
        message = message + "0004";
        message = message.concat(RedCLSXmlParser.parserCampoRespuesta(receiptInfo, "codigosaccion"));
        message = message.concat(RedCLSXmlParser.parserCampoRespuesta(receiptInfo, "numerocifrado"));
        message = message.concat("@");
        return frameFramed(message, false);
    }

    /**
     * Core framing used by every builder. The length written is datos.length(), the char count of
     * the whole body including the code and the length field itself. terminadorEtb picks DlEb over
     * DlEx as the end marker. crc16Utf8 runs over body plus end marker, and the resulting frame is
     * start marker, body, end marker, then the two checksum bytes, high byte first.
     */
    public static byte[] frameFramed(String datos, boolean terminadorEtb) {
        String datosTrama = datos;
        datosTrama = datosTrama.replaceFirst(PupMessageBuilder.lengthPlaceholder,
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(datos.length()), 4));
        datosTrama = datosTrama + (terminadorEtb ? RedCLSPupUtils.DlEb() : RedCLSPupUtils.DlEx());
        int crc = RedCLSPupUtils.crc16Utf8(datosTrama.toCharArray());
        byte[] crcc = new byte[2];
        crcc[1] = (byte) (crc & 0xff);
        crcc[0] = (byte) (crc >> 8 & 0xff);
        datosTrama = RedCLSPupUtils.DlSx() + datosTrama;
        // The buffer is sized from the platform default charset's byte count, which equals the
        // char count only when every char encodes to one byte.
        byte[] bufferTrama = new byte[datosTrama.getBytes().length + 2];
        System.arraycopy(datosTrama.getBytes(), 0, bufferTrama, 0, datosTrama.getBytes().length);
        System.arraycopy(crcc, 0, bufferTrama, datosTrama.getBytes().length, 2);
        return bufferTrama;
    }

    /**
     * Code 2000 body. The two timeouts are taken in milliseconds and cut to whole seconds by
     * integer division, so 2500 becomes 2 and is written as 0002. Then come the local time as
     * fourteen digits, '@' and the length-prefixed payload. Because the timestamp is part of the
     * body, frames built in different seconds differ in length-free content and checksum.
     */
    public static byte[] buildTimestampedMessage(int timeOutMsg, int timeOutUser, String sDataContainer) {
        int timeOutMsgSeconds = timeOutMsg / 1000;
        int timeOutUserSeconds = timeOutUser / 1000;
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(2000), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(timeOutMsgSeconds), 4);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(timeOutUserSeconds), 4);
        s = s + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    public static byte[] buildMessageType20(int idSistema, String sDataContainer) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(20), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    public static byte[] frameRawData(String s) {
        return frameFramed(s, false);
    }

    /**
     * Delegates unchanged to frameNormalized with the same flag.
     */
    public static byte[] frameNormalizedAlt(String s, boolean useEtb) {
        return frameNormalized(s, useEtb);
    }

    public static byte[] buildMessageType1001(int idSistema, String sDataContainer) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    public static byte[] frameRawEntry(String s) {
        return frameFramed(s, false);
    }

    /**
     * Same layout as buildMessageType1001 but with code 2001 and the system id fixed at 0001.
     */
    public static byte[] buildMessageType2001(String sDataContainer) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(2001), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1), 4);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    public static byte[] frameRawRecord(String s) {
        return frameFramed(s, false);
    }

    public static byte[] frameRawChunk(String s) {
        return frameFramed(s, false);
    }

    public static byte[] frameRawSegment(String s) {
        return frameFramed(s, false);
    }
}
