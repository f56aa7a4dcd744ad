package es.lorlavan.paysys.ConnectionPinPad;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;

import java.util.concurrent.TimeoutException;

/**
 * Transporte con el PinPad (Bluetooth, USB o WiFi) que usa RedCLSPinPadManager. La conexión se
 * notifica al RedCLSPinPadInterface con conexionPinPadRealizada() o pinPadNoEncontrado().
 */
public interface RedCLSConnectionPinPad {

    /**
     * Inicia la conexión; el resultado llega después por el listener.
     */
    void connectWithDevice();

    /**
     * The result of connectWithDevice arrives through the listener, so this can still be false
     * right after that call.
     */
    boolean isDeviceConnected();

    /**
     * RedCLSConnectionPinPadUsb answers this with isDeviceConnected().
     */
    boolean isUsbConnected();

    /**
     * Nombre del dispositivo conectado, o null si no hay conexión.
     */
    String nameDeviceConnected();

    /**
     * Descarta los mensajes recibidos pendientes de leer.
     *
     * @return número de mensajes descartados
     */
    int cleanQueue();

    /**
     * In RedCLSConnectionPinPadUsb this always returns 0 and makes a read in progress fail with an
     * IOException.
     */
    int closeConnection();

    /**
     * Siguiente trama recibida del PinPad, esperando como máximo el timeout configurado.
     */
    byte[] readStreamTimeOut() throws RedCLSProcesoErroneoException, TimeoutException;

    /**
     * Envía un mensaje PUP, dividido en bloques confirmados si supera el buffer del PinPad.
     */
    void sendMessage(byte[] msg) throws RedCLSProcesoErroneoException;

    /**
     * Envía un mensaje largo (hexadecimal) en fragmentos de fragmentSize, con el tamaño de buffer
     * de connection.getConfigurationPinPad().
     */
    void sendMessageFractionated(RedCLSConnectionPinPad connection, String message, int fragmentSize) throws RedCLSProcesoErroneoException;

    /**
     * Lee la siguiente trama y la devuelve procesada como XML.
     */
    String waitResponseInString() throws RedCLSProcesoErroneoException, TimeoutException;

    /**
     * Configuración en uso; siempre la misma instancia, el gestor la modifica.
     */
    RedCLSConfigurationPinPadData getConfigurationPinPad();
}
