/*
 * Holds one text fragment of an award line with optional format and font strings, and renders all
 * three on a single line.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.io.Serializable;

public class RedCLSPremioLineaTexto implements Serializable {

    private String textoLinea;
    private String fmt;
    private String font;

    /**
     * The only constructor sets just the text; fmt and font stay null until their setters run, and
     * toString then prints them as null.
     */
    public RedCLSPremioLineaTexto(String textoLinea) {
        this.textoLinea=textoLinea;
    }

    public String getFmt() {
        return fmt;
    }

    public String getFont() {
        return font;
    }

    public String getTextoLinea() {
        return textoLinea;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setTextoLinea(String textoLinea) {
        this.textoLinea = textoLinea;
    }

    @Override
    public String toString() {
        return "Texto{" + "fmt='" + getFmt() + '\'' + ", font='" + getFont() + '\'' + ", texto='" + getTextoLinea() + '\'' + '}';
    }

}
