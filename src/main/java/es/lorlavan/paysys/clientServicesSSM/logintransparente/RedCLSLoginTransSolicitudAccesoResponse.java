package es.lorlavan.paysys.clientServicesSSM.logintransparente;

/**
 * Respuesta de la solicitud de acceso (/solicitudLogin): el codigo de la solicitud creada, null si
 * no se ha creado.
 */
public class RedCLSLoginTransSolicitudAccesoResponse {

	/**
	 * This stays null until set, and null means no request was created.
	 */
	private String codSolicitud;

	public RedCLSLoginTransSolicitudAccesoResponse() {
	}

	public String getCodSolicitud() {
		return codSolicitud;
	}

	public void setCodSolicitud(String codSolicitud) {
		this.codSolicitud = codSolicitud;
	}
}
