package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Base of the SSM request payloads sent by RedCLSMainClientService.sendSSMPetition: keeps the
 * Context and renders the request XML posted as the single form field of the request.
 */
public abstract class RedCLSGenericLibraryData {

    /**
     * Null until setContext. SsmUserData sets it in its constructor, before generateXML reads it.
     */
    private Context context = null;

    Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * XML body of the request; throws when it cannot be built (for example a failed hash).
     */
    public abstract String generateXML() throws RedCLSProcesoErroneoException;
}
