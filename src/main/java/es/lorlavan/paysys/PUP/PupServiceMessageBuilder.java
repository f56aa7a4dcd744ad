/*
 * Builds a code-1001 body that puts a ten-char zero-padded service number and two spaces after the
 * system id, ahead of the usual '@' and length-prefixed content, and frames it with the inherited
 * frameFramed.
 */
package es.lorlavan.paysys.PUP;

class PupServiceMessageBuilder extends PupBaseMessageBuilder {
    public static byte[] buildServiceMessage1001(int idSistema, String numeroServicio, String contenido) {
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
}
