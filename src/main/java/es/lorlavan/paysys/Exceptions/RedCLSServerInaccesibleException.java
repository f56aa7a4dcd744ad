package es.lorlavan.paysys.Exceptions;

/**
 * Checked exception for a server that cannot be reached or does not answer (connection refused,
 * timeout, TLS failure). Callers report it as error 1010 ("Inaccesible server").
 */
public class RedCLSServerInaccesibleException extends Exception {

	/**
	 * cause holds the failure that made the server unreachable.
	 */
	public RedCLSServerInaccesibleException(String message, Throwable cause) {
		super(message, cause);
	}
}
