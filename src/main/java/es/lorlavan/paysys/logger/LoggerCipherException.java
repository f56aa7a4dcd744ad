package es.lorlavan.paysys.logger;

/**
 * Checked exception for key data that cannot be used to cipher the log.
 */
public class LoggerCipherException extends Exception {

    /**
     * Only a message is kept; no cause is chained.
     */
    public LoggerCipherException(String message) {
        super(message);
    }
}
