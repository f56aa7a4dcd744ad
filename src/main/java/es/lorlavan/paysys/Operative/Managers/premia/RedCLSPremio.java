/*
 * Describes one award in a Premia response: six string fields for its type, ticket position,
 * order, award id, promotion id and units, plus the RedCLSPremioLinea lines that make up its text.
 * toString prints the fields one per line and then each line's own rendering, so the output nests
 * down to the RedCLSPremioLineaTexto entries.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedCLSPremio implements Serializable {

    /**
     * All six scalar fields stay null until their setters run; toString then prints such a field
     * as the text null between quotes.
     */
    private String tipoPremio;
    private String posicionTicketPremio;
    private String ordenPremio;
    private String idPremio;
    private String idPromo;
    private String unidades;
    /**
     * Initialised empty, so an award with no lines prints only its fields; toString calls size()
     * on it, so it must not be set to null.
     */
    private List<RedCLSPremioLinea> lineas = new ArrayList<>();

    public String getIdPremio() {
        return idPremio;
    }

    public String getIdPromo() {
        return idPromo;
    }

    public List<RedCLSPremioLinea> getLineas() {
        return lineas;
    }

    public String getOrdenPremio() {
        return ordenPremio;
    }

    public String getPosicionTicketPremio() {
        return posicionTicketPremio;
    }

    public String getTipoPremio() {
        return tipoPremio;
    }

    public String getUnidades() {
        return unidades;
    }

    public void setIdPremio(String idPremio) {
        this.idPremio = idPremio;
    }

    public void setIdPromo(String idPromo) {
        this.idPromo = idPromo;
    }

    public void setLineas(List<RedCLSPremioLinea> lineas) {
        this.lineas = lineas;
    }

    public void setOrdenPremio(String ordenPremio) {
        this.ordenPremio = ordenPremio;
    }

    public void setPosicionTicketPremio(String posicionTicketPremio) {
        this.posicionTicketPremio = posicionTicketPremio;
    }

    public void setTipoPremio(String tipoPremio) {
        this.tipoPremio = tipoPremio;
    }

    public void setUnidades(String unidades) {
        this.unidades = unidades;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Premio{");
        sb.append("\ntipo='").append(getTipoPremio()).append('\'');
        sb.append("\nposicionTicket='").append(getPosicionTicketPremio()).append('\'');
        sb.append("\norden='").append(getOrdenPremio()).append('\'');
        sb.append("\nidPremio='").append(getIdPremio()).append('\'');
        sb.append("\nidPromo='").append(getIdPromo()).append('\'');
        sb.append("\nunidades='").append(getUnidades()).append('\'');
        // Each line's toString is appended with no label, one per new line, after the unidades
        // entry.
        for (int i = 0; i < getLineas().size(); i++) {
            sb.append("\n").append(getLineas().get(i).toString());
        }
        return sb.toString();
    }
}
