package es.lorlavan.paysys.clientServicesSSM.logintransparente;

/**
 * Respuesta cifrada del login transparente; null si el servidor ha respondido con un error.
 */
public class RedCLSLoginTransLoginEncriptedResponse {

	private final String encriptedMessage;

	public RedCLSLoginTransLoginEncriptedResponse(String encriptedMessage) {
		// The text is kept as received, with no decoding here. Null means there is nothing to
		// decrypt.
		this.encriptedMessage = encriptedMessage;
	}

	public String getEncriptedMessage() {
		return encriptedMessage;
	}
}
