package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

/**
 * Carries a Lorlavan failure message; login errors use it so the message reaches the callback.
 */
public class LorlavanException extends Exception {

    public LorlavanException(String message)
    {
        super(message);

    }
}
