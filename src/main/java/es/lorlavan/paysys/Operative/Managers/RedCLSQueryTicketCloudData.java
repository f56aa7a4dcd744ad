package es.lorlavan.paysys.Operative.Managers;

/**
 * Clase para gestionar la información necesaria al realizar una consulta de boletas.
 */
public class RedCLSQueryTicketCloudData {

    /**
     * Los datos del terminal. (Su clase. Ver su referencia para entender que datos rellena).
     */
    private RedCLSTerminalData terminalData;

    /**
     * El identificador unívoco del RTS a consultar.
     */
    private String idRts;

    /**
     * Construye un objeto que podrá utilizarse para las consultas de boletas.
     * @param terminalData datos del terminal.
     * @param idRts identificador del RTS.
     */
    public RedCLSQueryTicketCloudData(RedCLSTerminalData terminalData, String idRts) {
        // Neither argument is checked. queryTicket reads both fields, so both must be set before
        // that call.
        this.terminalData = terminalData;
        this.idRts = idRts;
    }

    /**
     * Devuelve el identificador unívoco del RTS.
     * @return identificador del RTS consultado.
     */
    public String getIdRts() {
        return idRts;
    }

    /**
     * Devuelve los datos del terminal.
     * @return datos del terminal.
     */
    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    /**
     * Configura un nuevo id de rts.
     * @param idRts el nuevo identificador de rts.
     */
    public void setIdRts(String idRts) {
        // The identifier is passed unchanged into the ticket request.
        this.idRts = idRts;
    }

    /**
     * Configura un nuevo objeto de datos del terminal.
     * @param terminalData datos del terminal.
     */
    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }

}
