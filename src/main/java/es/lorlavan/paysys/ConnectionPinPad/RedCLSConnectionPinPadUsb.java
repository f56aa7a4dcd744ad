package es.lorlavan.paysys.ConnectionPinPad;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * PinPad conectado por USB (modo host). Usa el primer dispositivo con permiso que tenga una
 * interfaz con endpoints bulk de entrada y salida (el de nombre getName() si está configurado). La
 * lectura, el troceo y la confirmación de bloques son los de RedCLSConnectionPinPadWifi; los
 * endpoints se usan a través de un InputStream y un OutputStream.
 */
public class RedCLSConnectionPinPadUsb implements RedCLSConnectionPinPad {

    public static final String TAG = RedCLSConnectionPinPadUsb.class.getName();

    // Espera máxima de cada bulkTransfer; la lectura repite la espera mientras siga conectado
    private static final int READ_TIMEOUT = 1000;
    private static final int WRITE_TIMEOUT = 5000;

    private UsbDevice usbDevice = null;
    // volatile: la cierra closeConnection mientras el hilo lector la usa
    private volatile UsbDeviceConnection usbConnection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;
    private RedCLSPinPadInterface pinPadListener;
    private RedCLSConfigurationPinPadData configuration;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final Queue<byte[]> pendingMessages = new LinkedList<>();
    private boolean readThreadRunning = false;
    private ReadThread readThread;

    public RedCLSConnectionPinPadUsb(RedCLSPinPadInterface listener, RedCLSConfigurationPinPadData configPinPad) {
        pinPadListener = listener;
        readThread = this.new ReadThread();
        configuration = configPinPad;
    }

    @Override
    public void connectWithDevice() {

        ConnectTask connectTask = new ConnectTask();
        connectTask.execute(new Void[0]);

    }

    private class ConnectTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object o) {

            if (isDeviceConnected()) {
                pinPadListener.conexionPinPadRealizada();
            } else {
                pinPadListener.pinPadNoEncontrado();
            }

            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                connectUsb();
                if (isDeviceConnected()) {
                    Log.d("conectado a dispositivo USB", usbDevice.getDeviceName());
                } else {
                    Log.d("error conectando", "No se ha encontrado un PinPad USB accesible");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    private void connectUsb() {
        UsbManager usbManager = (UsbManager) pinPadListener.getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }

        String name = configuration.getName();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Con nombre configurado sólo vale ese dispositivo (nombre de dispositivo o de producto)
            if (name != null && !name.equals(device.getDeviceName()) && !name.equals(device.getProductName())) {
                continue;
            }
            // Sin permiso no se puede abrir el dispositivo; lo concede el usuario al conectarlo
            if (!usbManager.hasPermission(device)) {
                Log.w(TAG, "Sin permiso para el dispositivo USB " + device.getDeviceName());
                continue;
            }
            if (openDevice(usbManager, device)) {
                return;
            }
        }
    }

    /**
     * Abre el dispositivo y reclama la primera interfaz con un endpoint bulk de entrada y otro de
     * salida.
     */
    private boolean openDevice(UsbManager usbManager, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        if (in == null) in = endpoint;
                    } else if (out == null) {
                        out = endpoint;
                    }
                }
            }
            if (in == null || out == null) {
                continue;
            }

            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                return false;
            }
            if (!connection.claimInterface(intf, true)) {
                Log.w(TAG, "No se ha podido reclamar la interfaz USB " + i);
                connection.close();
                return false;
            }
            usbDevice = device;
            usbInterface = intf;
            endpointIn = in;
            endpointOut = out;
            inputStream = new UsbInputStream();
            outputStream = new UsbOutputStream();
            usbConnection = connection;
            return true;
        }
        return false;
    }

    @Override
    public boolean isDeviceConnected() {
        return usbConnection != null;
    }

    @Override
    public boolean isUsbConnected() {
        return isDeviceConnected();
    }

    @Override
    public String nameDeviceConnected() {
        if (isDeviceConnected())
            return usbDevice.getProductName() != null ? usbDevice.getProductName() : usbDevice.getDeviceName();
        return null;

    }

    @Override
    public int cleanQueue() {
        int retorno = pendingMessages.size();
        pendingMessages.clear();
        return retorno;
    }

    @Override
    public int closeConnection() {

        UsbDeviceConnection connection = usbConnection;
        // Se anula antes de cerrar para que la lectura en curso termine
        usbConnection = null;
        try {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
            }
        } catch (Exception ex) {
            Log.w(this.getClass().getName(), "CloseUsb:" + ex.getLocalizedMessage());
        }
        inputStream = null;
        outputStream = null;
        return 0;
    }

    @Override
    public byte[] readStreamTimeOut() throws RedCLSProcesoErroneoException, TimeoutException {
        startReadThread();

        synchronized (pendingMessages) {

            byte[] bufferRetorno = pendingMessages.poll();

            if (bufferRetorno == null) {
                try {
                    pendingMessages.wait(configuration.getTimeOutUser());
                } catch (InterruptedException i) {
                    Log.w("RedCLSConectionPinPad", "InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(1008, i.getMessage());
                }
                bufferRetorno = pendingMessages.poll();
            }

            if (bufferRetorno == null)
                throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");

            Log.d("MSG Leido", RedCLSPupUtils.recuperaMsgSinCabeceras(bufferRetorno));
            return bufferRetorno;
        }

    }

    private boolean readConfirmation() throws RedCLSProcesoErroneoException, TimeoutException {
        return RedCLSPupProcessingManager.isConfirmation(readStreamTimeOut());
    }

    private void startReadThread() throws RedCLSProcesoErroneoException {
        if (!readThreadRunning) {
            if (!isDeviceConnected())
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "- USB not connected, imposible start readThread");

            readThread.start();
        }

    }

    private OutputStream getOutputStream() throws IOException {
        OutputStream out = this.outputStream;
        if (out == null) throw new IOException("USB not connected");
        return out;
    }

    /**
     * Método para enviar mensajes al PinPad asegurando que todos los datos se envían
     * introduciendo una confirmación después de cada envío, antes de un nuevo envío
     *
     * @param msg
     * @throws RedCLSProcesoErroneoException
     */
    @Override
    public void sendMessage(byte[] msg) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(msg));
        String msgId = RedCLSPupUtils.recuperaStringPosiciones(msg, 2, 5);
        if (msg.length > configuration.getSizeBufferPinPad()) {
            byte[] newMsg = RedCLSPupUtils.recuperaMsgSinCabeceras(msg).getBytes();
            int nTrozos = 1;
            byte[] trozo;
            byte[] msgTotal;
            while (newMsg.length + RedCLSPupUtils.longitudCabecerasYCrc() > this.configuration.getSizeBufferPinPad()) {

                nTrozos++;
                trozo = new byte[this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(newMsg, 0, trozo, 0, trozo.length);
                msgTotal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(trozo), true);
                try {
                    getOutputStream().write(msgTotal);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg in USB endpoint");
                }
                byte[] resto = new byte[newMsg.length - this.configuration.getSizeBufferPinPad() + RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(newMsg, this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc(), resto, 0, resto.length);
                boolean confirmacion = false;
                try {
                    confirmacion = this.readConfirmation();
                    if (confirmacion) {
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                        newMsg = resto;
                    } else {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    throw RedCLSErrorCodes.getExceptionFromCode(1009, e.getMessage());
                }
            }

            msgTotal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(newMsg), false);
            try {
                getOutputStream().write(msgTotal);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg in USB endpoint");
            }
            Log.i("redCLSConectionPinPad", "Envio:" + msgId + " divido en " + nTrozos + " trozos.");

        } else {
            try {
                getOutputStream().write(msg);
                Log.i("redCLSConectionPinPad", "Enviado:" + new String(msg));
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg in USB endpoint");
            }
        }


    }

    /**
     * Lee del endpoint bulk IN. bulkTransfer devuelve -1 tanto si vence la espera como si falla, así
     * que sólo es un error si no se ha agotado la espera o si la conexión se ha cerrado.
     */
    private class UsbInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? (b[0] & 0xFF) : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                UsbDeviceConnection connection = usbConnection;
                if (connection == null) {
                    throw new IOException("USB connection closed");
                }
                long start = System.currentTimeMillis();
                int count = connection.bulkTransfer(endpointIn, b, off, len, READ_TIMEOUT);
                if (count >= 0) {
                    return count;
                }
                if (System.currentTimeMillis() - start < READ_TIMEOUT) {
                    throw new IOException("USB bulk IN transfer failed");
                }
            }
        }
    }

    /**
     * Escribe en el endpoint bulk OUT; un envío incompleto es un error.
     */
    private class UsbOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            UsbDeviceConnection connection = usbConnection;
            if (connection == null) {
                throw new IOException("USB connection closed");
            }
            int count = connection.bulkTransfer(endpointOut, b, off, len, WRITE_TIMEOUT);
            if (count != len) {
                throw new IOException("USB bulk OUT transfer failed (" + count + " of " + len + " bytes)");
            }
        }
    }

    private class ReadThread extends Thread {

        byte[] readBuffer = null;
        byte[] messageBuffer = null;
        int bytesInBuffer = 0;
        int lastReadCount = 0;
        private Boolean keepRunning = true;
        private Boolean messageComplete = false;

        @Override
        public void run() {
            readThreadRunning = true;

            do {
                try {
                    bytesInBuffer = 0;
                    lastReadCount = 0;
                    messageComplete = false;

                    readBuffer = new byte[RedCLSConnectionPinPadUsb.this.getConfigurationPinPad().getSizeBufferPinPad()];
                    messageBuffer = new byte[RedCLSConnectionPinPadUsb.this.getConfigurationPinPad().getSizeBufferPinPad()];
                    //boolean que controla la ejecución del thread, empezara true
                    keepRunning = true;

                    do {
                        lastReadCount = 0;

                        InputStream in = inputStream;
                        //si no es null
                        if (in != null) {
                            lastReadCount = in.read(readBuffer);
                        } else {
                            keepRunning = false;
                            messageComplete = true; //Actualizamos el flag
                            readThreadRunning = false;
                            readThread = new ReadThread();
                            //synchronized de pendingMessages para la comunicacion entre threads
                            synchronized (pendingMessages) {
                                pendingMessages.notify();
                            }

                        }
                        try {
                            Log.i("RedCLSConectionPinPadUsb", "id:" + getId() + "-- Se han leido:" + lastReadCount + " bytes");
                            System.arraycopy(readBuffer, 0, messageBuffer, bytesInBuffer, lastReadCount);
                        } catch (IndexOutOfBoundsException e) {
                            closeConnection();

                        }
                        bytesInBuffer += lastReadCount;

                        //bucle dentro del bucle, de tal forma que cada vez que controla un byte controla el siguiente para formar la pareja
                        for (int i = 0; i < (bytesInBuffer - 1); i++) {
                            // DLE (16) seguido de ETX (3), ACK (6) o NAK (21) marca el fin del mensaje
                            if ((i < messageBuffer.length + 1) && (messageBuffer[i] == 16 && messageBuffer[i + 1] == 3) || (messageBuffer[i] == 16 && messageBuffer[i + 1] == 6) || (messageBuffer[i] == 16 && messageBuffer[i + 1] == 21)) {
                                //mensaje completo
                                int j;
                                for (j = 0; j <= i; j++) {
                                    // Cabecera: DLE seguido de STX (2), ACK o NAK
                                    if ((messageBuffer[j] == 16 && messageBuffer[j + 1] == 2) || (messageBuffer[j] == 16 && messageBuffer[j + 1] == 6) || (messageBuffer[j] == 16 && messageBuffer[j + 1] == 21)) {
                                        Log.i(TAG, "Cabecera reconocida correctamente.");
                                        if (j != 0)
                                            Log.i(TAG, "Cabecera estaba desplazada " + j + " posiciones");
                                        messageComplete = true;

                                        //Bloque que controla el acceso a la cola.
                                        Log.i(TAG, "LeidoFinish == TRUE");
                                        synchronized (pendingMessages) {
                                            byte[] aux = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // se copian también los dos bytes (CRC) que siguen al fin de mensaje
                                            System.arraycopy(messageBuffer, j, aux, 0, i + 4 - j);
                                            byte[] message = pendingMessages.peek();
                                            if (message != null) { //Existe algún mensaje en la cola
                                                if (RedCLSPupUtils.recuperaStringIdMsg(message).equals(RedCLSPupUtils.recuperaStringIdMsg(messageBuffer))) {
                                                    Log.w(this.getClass().getName(), "Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma");
                                                } else {
                                                    Log.i(this.getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(message) + ") se añade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(messageBuffer));
                                                    pendingMessages.add(aux);
                                                    pendingMessages.notify();
                                                }
                                            } else {
                                                Log.i(this.getClass().getName(), "La cola está vacia - Se añade");
                                                pendingMessages.add(aux);
                                                pendingMessages.notify();
                                            }
                                        }
                                    }
                                    else if (j >= i - 1) {
                                        Log.e(TAG, "No se ha encontrado la cabecera antes del fin del mensaje");
                                        messageComplete = true;
                                    }
                                    if (messageComplete)
                                        break; //salimos del bucle si he comprobado la cabecera o si no existia tampoco
                                } //FIN bucle cabeceras
                                if (messageComplete)
                                    break; //salimos del bucle si he completado el mensaje
                            }
                        } //FIN bucle control bytes mensaje

                    } while (!messageComplete);

                } catch (Exception e) {
                    Log.i("redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del endpoint USB");
                    keepRunning = false;
                    readThreadRunning = false;
                    readThread = new ReadThread();
                    synchronized (pendingMessages) {
                        pendingMessages.notify();
                    }
                    pinPadListener.pinPadNoEncontrado();
                }
            } while (keepRunning); //do
        } //run()

    } //Thread reader

    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad pinpad, String message, int sizeFracMsg) throws RedCLSProcesoErroneoException {
        int totalMsgSize = message.length();
        int sizeBufferPad = pinpad.getConfigurationPinPad().getSizeBufferPinPad();
        int i = 0;
        String messageAux1 = null;
        String messageAux2 = null;

        int messagePack = (int) Math.ceil((double) totalMsgSize / (sizeFracMsg - (2 + 4 + 2 + 4 + 4)));

        for (i = 0; i < messagePack; i++) {

            if (message.length() > (sizeBufferPad - (2 + 4 + 2 + 4 + 4))) {
                messageAux1 = message.substring(0, (sizeBufferPad - (2 + 4 + 2 + 4 + 4)));
            } else {
                messageAux1 = message;
            }

            message = message.substring(messageAux1.length(), message.length());

            messageAux2 = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(messageAux1));
            //para el último mensaje setear el trail correspondiente, si no, es diferente.
            if (i == (messagePack - 1)) {
                messageAux2 += RedCLSPupUtils.DlEx();
            } else {
                messageAux2 += RedCLSPupUtils.DlEb();
            }

            int crc = RedCLSPupUtils.CRC16Telecarga(messageAux2.toCharArray());

            byte[] crc_pup = new byte[2];
            crc_pup[1] = (byte) (crc & 0xFF);
            crc_pup[0] = (byte) ((crc >> 8) & 0xFF);

            messageAux2 = RedCLSPupUtils.DlSx() + messageAux2;

            byte[] messageByte = null;

            try {
                messageByte = new byte[messageAux2.getBytes("ISO-8859-1").length + 2];
                System.arraycopy((messageAux2.getBytes("ISO-8859-1")), 0, messageByte, 0, messageAux2.getBytes("ISO-8859-1").length);
                System.arraycopy(crc_pup, 0, messageByte, messageAux2.getBytes("ISO-8859-1").length, 2);
            } catch (UnsupportedEncodingException enc) {
                messageByte = new byte[messageAux2.getBytes().length + 2];
                System.arraycopy((messageAux2.getBytes()), 0, messageByte, 0, (messageAux2.getBytes()).length);
                System.arraycopy(crc_pup, 0, messageByte, messageAux2.getBytes().length, 2);
            }

            boolean confirmacion;
            try {
                getOutputStream().write(messageByte);

                if (i != (messagePack - 1)) {
                    confirmacion = this.readConfirmation();
                    if (confirmacion) {
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                    } else {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                }
            } catch (TimeoutException e) {
                Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                throw RedCLSErrorCodes.getExceptionFromCode(1009, e.getMessage());
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg in USB endpoint");
            }
        } //for

    } //sendMessageFractionated

    @Override
    public String waitResponseInString() throws RedCLSProcesoErroneoException, TimeoutException {
        String result;

        byte[] msg = readStreamTimeOut();

        result = RedCLSPupProcessingManager.responseProcess(configuration, msg);
        return result;
    }

    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }
}
