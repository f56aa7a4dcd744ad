package es.lorlavan.paysys.clientServicesSSM;

/**
 * Reply of the password change: only the common code and description.
 */
public class RedCLSChangePassSsmResponse extends RedCLSGenericLibraryResponse {

    /**
     * Package-private, so instances come from this package, as in changePassWithSSM.
     */
    RedCLSChangePassSsmResponse() {
    }
}
