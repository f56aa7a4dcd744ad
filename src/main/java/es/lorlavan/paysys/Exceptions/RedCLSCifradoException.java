package es.lorlavan.paysys.Exceptions;

/**
 * Checked exception for a failure while hashing or ciphering data, for example a digest algorithm
 * that the platform does not provide.
 */
public class RedCLSCifradoException extends Exception {

	/**
	 * Message only; no cause is kept.
	 */
	public RedCLSCifradoException(String message) {
		super(message);
	}
}
