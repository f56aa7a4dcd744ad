/*
 * Describes one printable line of an award: its type and alignment as strings, and a list of
 * RedCLSPremioLineaTexto pieces that toString prints one per line.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.io.Serializable;
import java.util.List;

public class RedCLSPremioLinea implements Serializable {

    private String alignLinea;
    /**
     * Has no initialiser, unlike the lists in RedCLSPremio and RedCLSPremiaResponse, so it is null
     * until setListaTextos runs, which is why toString guards it.
     */
    private List<RedCLSPremioLineaTexto> listaTextos;
    private String tipoLinea;

    public String getAlignLinea() {
        return alignLinea;
    }

    public List<RedCLSPremioLineaTexto> getListaTextos() {
        return listaTextos;
    }

    public String getTipoLinea() {
        return tipoLinea;
    }

    public void setAlignLinea(String alignLinea) {
        this.alignLinea = alignLinea;
    }

    public void setListaTextos(List<RedCLSPremioLineaTexto> listaTextos) {
        this.listaTextos = listaTextos;
    }

    public void setTipoLinea(String tipoLinea) {
        this.tipoLinea = tipoLinea;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Linea{");
        sb.append("\ntipo='").append(getTipoLinea()).append('\'');
        sb.append("\nalign='").append(getAlignLinea()).append('\'');
        if (getListaTextos() != null) {
            for (int i = 0; i < getListaTextos().size(); i++) {
                // Appending the element as an Object uses its toString; a null element prints as
                // null.
                sb.append("\n").append(getListaTextos().get(i));
            }
        }
        return sb.toString();
    }
}
