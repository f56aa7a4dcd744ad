package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Sobre {mensaje, firma} de las peticiones y respuestas del login transparente: mensaje es un JSON
 * en forma de cadena y firma su firma.
 */
public class PetitionData {

	/**
	 * Field names are the envelope keys. mensaje is JSON text, so its quotes are escaped again
	 * inside the envelope.
	 */
	private String mensaje;
	private String firma;

	public PetitionData() {
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public void setFirma(String firma) {
		this.firma = firma;
	}
}
