package es.lorlavan.paysys.clientServicesSSM;

/**
 * State of the transparent login on the device. The ordinal is what LTPreferences stores, so the
 * order of the constants must not change.
 */
public enum LoginTransState {
    /**
     * Set by disableLoginTrans. SOLICITUD_ENVIADA is set by solicitudAccesoSSM.
     */
    NO_DISPONIBLE,
    SOLICITUD_ENVIADA,
    CODIGO_ACTIVADO
}
