package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Callback of the transparent-login chain run by LoginTransTasks.
 */
public interface ListenerLoginTrans {

    void onReceiveResponse();

    /**
     * Also called by sendLogin with server and connection errors.
     */
    void onFail(RedCLSProcesoErroneoException exception);
}
