/*
 * Adds three builders that feed the shared frameFramed path: a code-2000 timestamped body with one
 * extra flag char, a copy of the service-number 1001 layout, and a copy of the plain code-20
 * layout. None of them keeps state between calls.
 */
package es.lorlavan.paysys.PUP;

import java.text.SimpleDateFormat;
import java.util.Date;

class PupTimestampedMessageBuilder extends PupServiceMessageBuilder {
    /**
     * Same as buildTimestampedMessage except that a single '1' sits between the fourteen-digit
     * timestamp and '@'. Timeouts are milliseconds cut to whole seconds, so 999 gives 0000 and
     * 30000 gives 0030.
     */
    public static byte[] buildTimestampedMessageWithFlag(int timeOutMsg, int timeOutUser, String sDataContainer) {
        int timeOutMsgSeconds = timeOutMsg / 1000;
        int timeOutUserSeconds = timeOutUser / 1000;
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(2000), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(timeOutMsgSeconds), 4);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(timeOutUserSeconds), 4);
        s = s + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        s = s + RedCLSPupUtils.completarCerosIzquierda("1", 1);
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(sDataContainer.length()), 3);
        s = s + sDataContainer;
        return frameFramed(s, false);
    }

    /**
     * For equal arguments this body matches PupServiceMessageBuilder.buildServiceMessage1001.
     */
    public static byte[] buildMessageType1001Alt(int idSistema, String numeroServicio, String contenido) {
        String s = "";
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4);
        s = s + PupMessageBuilder.lengthPlaceholder;
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(idSistema), 4);
        s = s + RedCLSPupUtils.completarCerosIzquierda(numeroServicio, 10);
        s = s + "  ";
        char[] delim = {'@'};
        s = s + new String(delim);
        s = s + RedCLSPupUtils.completarCerosIzquierda(Integer.toString(contenido.length()), 3);
        s = s + contenido;
        return frameFramed(s, false);
    }

    /**
     * For equal arguments this body matches PupMessageBuilder.buildMessageType20: code 0020,
     * length, four-digit system id, '@', three-digit length and payload.
     */
    public static byte[] buildMessageType20Alt(int idSistema, String sDataContainer) {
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
}
