/*
 * Holds the result of a Premia request as a serializable bean: the original amount and the
 * discount as strings, plus the list of RedCLSPremio awards. toString renders all of it as
 * multi-line text, nesting each award's own rendering.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedCLSPremiaResponse implements Serializable {

    private String importeOriginal = null;
    private String descuentoImporte = null;
    /**
     * Starts as an empty list, and toString calls size() on it without a null check, so it must
     * stay non-null.
     */
    private List<RedCLSPremio> premios = new ArrayList<>();

    public String getDescuentoImporte() {
        return descuentoImporte;
    }

    public String getImporteOriginal() {
        return importeOriginal;
    }

    public List<RedCLSPremio> getPremios() {
        return premios;
    }

    public void setDescuentoImporte(String descuentoImporte) {
        this.descuentoImporte = descuentoImporte;
    }

    public void setImporteOriginal(String importeOriginal) {
        this.importeOriginal = importeOriginal;
    }

    public void setPremios(List<RedCLSPremio> premios) {
        this.premios = premios;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("PremiaResponse{");
        sb.append("\nimporteOriginal='").append(getImporteOriginal()).append('\'');
        sb.append("\ndescuentoImporte='").append(getDescuentoImporte()).append('\'');

        // Each award is appended on a new line after ", Premios=", using that award's own
        // toString.
        for (int i = 0; i < getPremios().size(); i++) {
            sb.append("\n").append(", Premios=").append(getPremios().get(i).toString());
        }
        return sb.toString();
    }
}
