package es.lorlavan.paysys.Operative;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;

/**
 * Interfaz que implementa la aplicación para recibir los avisos del PinPad: contexto, resultado de
 * la conexión y las elecciones del titular (divisa DCC, pago aplazado).
 */
public interface RedCLSPinPadInterface {

    /**
     * Contexto de la aplicación; el gestor lo usa también como Activity al pedir permisos.
     */
    Context getContext();

    /**
     * El PinPad se ha conectado.
     */
    void conexionPinPadRealizada();

    /**
     * No se ha encontrado el PinPad o se ha perdido la conexión con él.
     */
    void pinPadNoEncontrado();

    /**
     * Elección de la divisa de pago en una operación DCC.
     *
     * @return la divisa elegida, o null si no se elige ninguna.
     */
    String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData);

    /**
     * Elección del aplazamiento del pago.
     *
     * @return el código de aplazamiento elegido.
     */
    String selectionDeferPayment(RedCLSDeferPaymentData deferPaymentData);
}
