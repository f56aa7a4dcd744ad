package es.lorlavan.paysys.Exceptions;

/**
 * Checked exception for a request that is not sent because the device has no network connection.
 * Callers report it as error 1004 ("No Connection").
 */
public class RedCLSNoConnectionException extends Exception {

	/**
	 * Message only; no cause is kept.
	 */
	public RedCLSNoConnectionException(String message) {
		super(message);
	}
}
