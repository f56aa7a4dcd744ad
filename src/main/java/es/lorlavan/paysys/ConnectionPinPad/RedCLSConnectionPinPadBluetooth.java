/*
 * Connects to a pin pad over a Bluetooth RFCOMM socket and exchanges framed messages with it,
 * finding the device by its configured name among bonded devices or through discovery.
 * connectWithDevice runs a ConnectTask, and the outcome reaches pinPadInterface as callbacks: from
 * onPostExecute for a bonded device, or from the discovery receiver otherwise. A successful
 * connectToDevice opens the socket streams and starts ReadThread. ReadThread cuts incoming bytes
 * into frames and queues them in messageQueue, which readStreamTimeOut, readConfirmation and
 * waitResponseInString drain, using the queue as a wait/notify monitor. sendMessage and
 * sendMessageFractionated write to the output stream and, between blocks, read a confirmation
 * frame from that queue, so they rely on a connection opened first.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Holds one socket, its two streams, at most one cached connect task and a frame queue shared
 * between the reader thread and the callers that wait for responses.
 */
public class RedCLSConnectionPinPadBluetooth implements RedCLSConnectionPinPad {

    /**
     * Supplies the device name used for lookup, the buffer size that bounds frames and blocks, and
     * the wait timeout used by readStreamTimeOut.
     */
    private RedCLSConfigurationPinPadData configuration;

    /**
     * Receives the connection callbacks (conexionPinPadRealizada, pinPadNoEncontrado) and provides
     * the Context on which the discovery receiver is registered and unregistered.
     */
    RedCLSPinPadInterface pinPadInterface;
    private RedCLSPinPadManager pinPadManager;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only on the discovery path; closeConnection always tries to unregister it and only logs
     * a warning when that fails.
     */
    BroadcastReceiver discoveryReceiver = null;
    private BluetoothDevice bondedDevice;

    /**
     * Replaced on every connection attempt and set to null by closeConnection; isDeviceConnected
     * treats null as not connected.
     */
    BluetoothSocket socket = null;
    OutputStream outputStream;
    InputStream inputStream;

    /**
     * Filled by ReadThread and drained by readStreamTimeOut and cleanQueue; every add, poll and
     * wait that goes through readStreamTimeOut or the reader happens under this object's monitor.
     */
    Queue<byte[]> messageQueue = new LinkedList<>();
    ConnectTask connectTask = null;
    ReadThread readThread;
    /**
     * Monitor that serialises onReceive calls of the discovery receiver, so two ACTION_FOUND
     * broadcasts cannot both start a connection at once.
     */
    Boolean receiverLock = true;
    /**
     * Set true when a ReadThread starts running and false when it stops; startReadThread creates a
     * new thread only while this is false.
     */
    boolean readThreadActive = false;
    // Número máximo de reintentos
    private int maxRetries = 3;

    /**
     * Set by each connection attempt and cleared by closeConnection; while true, connectWithDevice
     * does nothing, and before Ice Cream Sandwich isDeviceConnected reports this flag.
     */
    private boolean connected = false;


    public RedCLSConnectionPinPadBluetooth(RedCLSPinPadInterface pinPadInterface, RedCLSConfigurationPinPadData configuration, RedCLSPinPadManager pinPadManager) {
        this.pinPadInterface = pinPadInterface;
        this.configuration = configuration;
        this.pinPadManager = pinPadManager;
    }

    /**
     * onPreExecute fetches the default adapter, doInBackground performs the lookup and connection,
     * and onPostExecute reports the outcome only for the bonded path, since on the discovery path
     * the receiver reports it itself.
     */
    private class ConnectTask extends AsyncTask {

        boolean foundBonded = false;

        /**
         * Always returns 0; the outcome is carried by the connected and foundBonded fields, not by
         * the return value.
         */
        protected synchronized Integer doConnect(String... params){
            // An open socket ends the task at once; foundBonded stays false, so no callback is
            // sent.
            if (isDeviceConnected()) {
                return 0;
            }
            // Buscar el dispositivo en los dispositivos vinculados
            bondedDevice = findBondedDevice(bluetoothAdapter, configuration.getName());

            if (bondedDevice != null) {
                // Dispositivo encontrado en dispositivos vinculados, intentar conectar directamente
                Log.i("RedCLSConnectionPinPadBluetooth", "Device found in bonded devices - NO discovery");
                // Marks the bonded path so that onConnectResult reports the outcome; on the
                // discovery path the flag stays false.
                foundBonded = true;
                connected = connectToDevice(bondedDevice);
            } else {
                // Dispositivo no encontrado en dispositivos vinculados, iniciar descubrimiento
                Log.i("RedCLSConnectionPinPadBluetooth", "Device NOT found in bonded devices - START DISCOVERY");

                discoveryReceiver = createDiscoveryReceiver();

                // Broadcasts are delivered on this thread's looper instead of the main thread,
                // because onReceive calls connectToDevice, which blocks on socket.connect and
                // sleeps.
                HandlerThread handlerThread = new HandlerThread("Handler");
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                Handler handler = new Handler(looper);
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                // Both the ACTION_FOUND and the ACTION_DISCOVERY_FINISHED broadcasts go to the
                // same receiver on the same handler.
                pinPadInterface.getContext().registerReceiver(discoveryReceiver, filter, null, handler);
                pinPadInterface.getContext().registerReceiver(discoveryReceiver, finishedFilter, null, handler);

                // When discovery cannot start, the not-found callback is sent at once; no finished
                // broadcast will come.
                if (!bluetoothAdapter.startDiscovery()) {
                    Log.w(getClass().getName(), "startDiscovery return false");
                    pinPadInterface.pinPadNoEncontrado();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Object result) {
            onConnectResult((Integer)result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doConnect((String[])params);
        }

        @Override
        protected void onPreExecute() { bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();}

        /**
         * The Integer result is ignored; only foundBonded and connected decide which callback, if
         * any, is sent.
         */
        protected void onConnectResult(Integer result) {
            if(foundBonded) {
                if(connected) {
                    pinPadInterface.conexionPinPadRealizada();
                } else {
                    pinPadInterface.pinPadNoEncontrado();
                }
            }
        }
    }

    /**
     * An AsyncTask can execute only once. The cached task is reused until it has finished; a new
     * connectWithDevice call after that (a failed connect, closeConnection) gets a new task.
     */
    private ConnectTask getConnectTask() {
        // While the cached task is still running, the same task is returned, and AsyncTask.execute
        // on a task that has already started throws IllegalStateException.
        if(connectTask == null || connectTask.getStatus() == AsyncTask.Status.FINISHED) {
            connectTask = new ConnectTask();
        }
        return connectTask;
    }

    // Método auxiliar para encontrar un dispositivo vinculado
    private BluetoothDevice findBondedDevice(BluetoothAdapter bluetoothAdapter, String deviceName) {
        // An empty bonded set falls through to the not-found log and returns null, which makes
        // doConnect start discovery.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            // A bonded device whose name is not available is skipped. The first device whose name
            // matches is the one used.
            if ((device.getName() != null) && device.getName().equals(deviceName)) {
                Log.i("RedCLSConnectionPinPadBluetooth","Se ha encontrado vinculación con el dispositivo: " + deviceName);
                return device;
            }
        }
        Log.i("RedCLSConnectionPinPadBluetooth","No se ha encontrado vinculación con el dispositivo: " + deviceName);
        return null;
    }

    // Here, the broadcastReceiver discover bluetooths and try to connect automatically when found
    private BroadcastReceiver createDiscoveryReceiver() {
        // Unregisters a previous receiver before it is replaced, so an older receiver does not
        // stay registered when discovery is started again.
        if (discoveryReceiver != null) {
            pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
        }
        discoveryReceiver = new BroadcastReceiver() {
            // Per-receiver flag that keeps the DISCOVERY_FINISHED branch from reporting not-found
            // once a matching device has been seen.
            boolean deviceFound = false;

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                synchronized (receiverLock) {
                    BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // When discovered a remote device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        if ((remoteDevice != null) && (remoteDevice.getName() != null)) {
                            if (remoteDevice.getName().equals(configuration.getName())) {
                                Log.i("redCLSConectionPinPad", "Se ha encontrado el Device con Address:" + remoteDevice.getAddress());
                                deviceFound = true;
                                // Unregistered before connecting, so further ACTION_FOUND
                                // broadcasts cannot start a second connection to the same or
                                // another device.
                                pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);

                                connected = connectToDevice(remoteDevice);
                                if (connected) {
                                    pinPadInterface.conexionPinPadRealizada();
                                } else {
                                    pinPadInterface.pinPadNoEncontrado();
                                    Log.i("RedCLSConnectionPinPadBluetooth", "No se ha podido conectar con el pinpad: " + remoteDevice.getName() + "Address: " + remoteDevice.getAddress());
                                }
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // Reported only when no device with the configured name was seen during
                        // discovery; closeConnection then unregisters this receiver and drops the
                        // socket.
                        if (!deviceFound) {
                            Log.i("RedCLSConnectionPinPadBluetooth", "DISCOVERY_FINISHED - Pinpad no encontrado");
                            pinPadInterface.pinPadNoEncontrado();
                            closeConnection();
                        }
                    }
                }
            }
        };

        return discoveryReceiver;
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        return;
    }

    /**
     * Returns true once a socket is connected and its reader is running. Each pass first closes
     * any previous connection, then opens a new socket, and ends in closeConnection and false once
     * the retry count reaches maxRetries.
     */
    private boolean connectToDevice(BluetoothDevice device) {
        // A running discovery is cancelled first, because discovery competes with an RFCOMM
        // connection on the same adapter.
        bluetoothAdapter.cancelDiscovery();
        int retries = 0;

        do {
            try {
                int attempt = retries + 1;
                // Reintento de conexión
                Log.i("RedCLSConnectionPinPadBluetooth", "Connection Bluetooth Retry :" + attempt);

                //Cerramos la conexión antes de volver a abrir otra conexión
                closeConnection();

                if (isDeviceConnected()) {
                    Log.e(getClass().getName(), "Se cancela la conexión por el socket ya esta abierto");
                    return false;
                }

                // UUID del perfil de puerto serie (SPP)
                try {
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                } catch (Exception e) {
                    Log.e("", "Error creating socket");
                }

                // Intentar conectar con el dispositivo
                boolean socketConnected = false;
                try {
                    // Blocks until the link is up or throws IOException.
                    socket.connect();
                    Log.e("", "Connected");
                    socketConnected = true;
                } catch (IOException connectException) {
                    // Podría ser necesario intentar con un canal RFCOMM diferente
                    try {
                        Log.e("", "trying fallback...");
                        // Fallback that calls BluetoothDevice's hidden createRfcommSocket(int) by
                        // reflection, opening channel 1 directly instead of looking the service up
                        // by UUID.
                        socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(device, 1);
                        socket.connect();
                        socketConnected = true;
                    } catch (Exception e) {
                        Log.e("RedCLSConnectionPinPadBluetooth", "Se ha producido una excepcion al realizar el connect con el device " + device.getName());
                    }
                }

                if (!socketConnected) {
                    if (attempt >= maxRetries) {
                        Log.i("RedCLSConnectionPinPadBluetooth", "Número máximo de reintentos alcanzado");
                        this.connected = false;
                        closeConnection();
                        return false;
                    }
                    retries = attempt;
                }
                Thread.sleep(1000);
                // connectSocket starts the reader only when isDeviceConnected is true; otherwise
                // it throws, and the outer catch counts that as a failed attempt.
                connectSocket();
                return true;
            } catch (Exception e) {
                Log.e("RedCLSConnectionPinPadBluetooth", "Se ha producido una excepcion al realizar el connect con el device " + device.getName());
                retries++;
                if (retries >= maxRetries) {
                    Log.i("RedCLSConnectionPinPadBluetooth", "Número máximo de reintentos alcanzado");
                    closeConnection();
                    return false;
                }
            }
        } while (retries < maxRetries);
        return false;

    }

    /**
     * Both streams are taken before the reader starts, because ReadThread reads inputStream. An
     * IOException is turned into a communicationWithPinPadFailed exception.
     */
    private void connectSocket() throws RedCLSProcesoErroneoException {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            startReadThread();
        } catch (IOException e) {
            Log.e("redCLSConectionPinPad", "Error: Imposible obtener InputStream/OutputStream del socket.");
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Error: Imposible obtener InputStream/OutputStream del socket.");
        }
    }

    /**
     * The outer loop produces one frame per pass, and the inner loop reads until a frame end is
     * found. The fields survive between passes so that bytes after a frame end are kept for the
     * next frame.
     */
    private class ReadThread extends Thread {
        /**
         * bytesInBuffer counts valid bytes in frameBuffer; frameEnd is the index just past the
         * last frame found, so bytes from there to bytesInBuffer belong to the next frame.
         */
        int bytesInBuffer = 0;
        int bytesRead = 0;
        byte[] readBuffer = null;
        byte[] frameBuffer = null;
        int frameEnd = 0;
        private Boolean running = true;

        private Boolean done = false;

        @Override
        public void run() {
            readThreadActive = true;
            do {
                try {
                    // Bytes read after the end of the previous frame start the next one
                    int pending = bytesInBuffer - frameEnd;
                    // Kept because frameBuffer is replaced just below and the pending bytes must
                    // still be copied from it.
                    byte[] previousFrame = frameBuffer;
                    bytesInBuffer = 0;
                    bytesRead = 0;
                    done = false;

                    // Both buffers are allocated fresh for each frame with the configured size;
                    // accumulated bytes beyond that size make the arraycopy below throw
                    // IndexOutOfBoundsException, which closes the connection.
                    readBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    frameBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    if (pending > 0) {
                        System.arraycopy(previousFrame, frameEnd, readBuffer, 0, pending);
                    }

                    running = true;
                    do {
                        bytesRead = 0;
                        // The carried-over bytes already sit in readBuffer, so they take the place
                        // of one read and are copied into frameBuffer from index 0 like freshly
                        // read data.
                        if (pending > 0) {
                            // The pending bytes are scanned before reading more
                            bytesRead = pending;
                            pending = 0;
                        } else if (inputStream != null) {
                            // Blocks until data arrives; once the socket is closed the read throws
                            // IOException, which ends the thread through the outer catch.
                            bytesRead = inputStream.read(readBuffer);
                        } else {
                            // With no stream the thread stops and clears readThreadActive so the
                            // next startReadThread starts over, and the notify wakes any waiting
                            // readStreamTimeOut so it gives up without waiting out the full
                            // timeout.
                            running = false;
                            this.done = true;
                            readThreadActive = false;
                            socket = null;
                            readThread = new ReadThread();
                            synchronized (messageQueue) {
                                messageQueue.notify();
                            }
                        }
                        try {
                            Log.i("RedCLSConectionPinPadBluetooth", "id:" + getId() + "-- Se han leido:" + bytesRead + " bytes");
                            System.arraycopy(readBuffer, 0, frameBuffer, bytesInBuffer, bytesRead);
                        } catch (IndexOutOfBoundsException e) {
                            closeConnection();
                        }

                        bytesInBuffer += bytesRead;

                        for (int i=0; i<bytesInBuffer-1; ++i) {
                            // A frame ends at a 0x10 byte followed by 0x03, 0x06 or 0x15. The scan
                            // stops one byte early (i < bytesInBuffer-1) so that frameBuffer[i +
                            // 1] is always a byte that has already been received; after 0x10 0x03
                            // the two CRC bytes must have been received too.
                            if ( ((i + 3 < bytesInBuffer) && (frameBuffer[i] == RedCLSPupUtils.DLE) && (frameBuffer[i + 1] == RedCLSPupUtils.ETX)) || ((frameBuffer[i] == RedCLSPupUtils.DLE) && (frameBuffer[i + 1] == RedCLSPupUtils.ACK)) || ((frameBuffer[i] == RedCLSPupUtils.DLE) && (frameBuffer[i + 1] == RedCLSPupUtils.NAK)) ) {
                                // After DLE ETX the two CRC bytes follow, so the frame ends 4
                                // bytes after i; after DLE ACK or DLE NAK it ends 2 bytes after.
                                // Example: DLE at 8 and ETX at 9 give CRC bytes at 10 and 11 and
                                // frameEnd 12.
                                frameEnd = i + (frameBuffer[i + 1] == RedCLSPupUtils.ETX ? 4 : 2);

                                // Searches from the start for the first header pair (DLE STX, DLE
                                // ACK or DLE NAK) up to the frame end; bytes before that header
                                // are dropped from the queued message.
                                for (int j = 0; j <= i ; j++)  {
                                    if ((frameBuffer[j] == RedCLSPupUtils.DLE && frameBuffer[j + 1] == RedCLSPupUtils.STX) || (frameBuffer[j] == RedCLSPupUtils.DLE && frameBuffer[j + 1] == RedCLSPupUtils.ACK) || (frameBuffer[j] == RedCLSPupUtils.DLE && frameBuffer[j + 1] == RedCLSPupUtils.NAK)) {

                                        Log.i("RedCLSConnectionPinPadBluetooth", "Cabecera reconocida correctamente.");
                                        if (j != 0) {
                                            Log.i("RedCLSConnectionPinPadBluetooth", "Cabecera estaba desplazada " + j + " posiciones");
                                        }

                                        Log.i("RedCLSConnectionPinPadBluetooth", "LeidoFinish == TRUE");
                                        synchronized (messageQueue) {
                                            byte[] msgLeido = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // With DLE ETX at 8 and 9 and a header at j = 0, i
                                            // becomes 10 and i + 2 - j = 12 bytes are copied,
                                            // indices 0 to 11 including both CRC bytes. msgLeido
                                            // keeps the full buffer size, zero-filled after the
                                            // frame.
                                            i += 2;
                                            System.arraycopy(frameBuffer, j, msgLeido, 0, i + 2 - j);
                                            // Only the queue head is compared; when the new frame
                                            // carries the same message id, it is taken as a
                                            // retransmission and dropped, while an id equal to a
                                            // later entry is still queued.
                                            byte[] headMsgQueue = messageQueue.peek();
                                            if (headMsgQueue != null) {
                                                if (RedCLSPupUtils.recuperaStringIdMsg(headMsgQueue).equals(RedCLSPupUtils.recuperaStringIdMsg(frameBuffer))) {
                                                    Log.w(getClass().getName(), "Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma");
                                                } else {
                                                    Log.i(getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(headMsgQueue) + ") se añade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(frameBuffer));
                                                    messageQueue.add(msgLeido);
                                                    // Wakes a caller waiting in readStreamTimeOut; the
                                                    // notify is issued while the monitor is held, so the
                                                    // waiter proceeds only after this block ends.
                                                    messageQueue.notify();
                                                }
                                            } else {
                                                Log.i(getClass().getName(), "La cola está vacia - Se añade");
                                                messageQueue.add(msgLeido);
                                                messageQueue.notify();
                                            }
                                            // Ends the inner loop, and the next outer pass carries
                                            // over any bytes after frameEnd.
                                            done = true;
                                            break;
                                        }

                                    } else if (j >= i -1){
                                        Log.e("RedCLSConnectionPinPadBluetooth", "No se ha encontrado la cabecera antes del fin del mensaje");
                                        done = true;
                                        break;
                                    }
                                }
                                // Only the first frame end per pass is handled; any further frames
                                // in the buffer are processed from the carried-over bytes on the
                                // next pass.
                                break;
                            }

                        }
                    } while (!done);

                } catch (Exception e) {
                    // Any failure, such as a read on a closed socket, stops the thread, clears
                    // readThreadActive, wakes a waiting reader and reports pinPadNoEncontrado; the
                    // new ReadThread assigned here is not started.
                    Log.i( "redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del buffer de entrada");
                    running = false;
                    readThreadActive = false;
                    readThread = new ReadThread();
                    synchronized (messageQueue) {
                        messageQueue.notify();
                    }

                    pinPadInterface.pinPadNoEncontrado();
                }
            } while (running);
        }
    }


    @Override
    public void sendMessage(byte[] message) throws RedCLSProcesoErroneoException {
        OutputStream outputStream = this.outputStream;
        byte[] lastBlock = null;
        byte[] porEnviar;
        // Used only in the log lines below.
        String idMensaje = RedCLSPupUtils.recuperaStringPosiciones(message,2,5);

        Log.i( "RedCLSConectionPinPad", "Enviando...");

        if (message.length > getConfigurationPinPad().getSizeBufferPinPad()) {
            // Localizamos posición inicial
            int destPos = 0;
            String datosSinCabeceras = RedCLSPupUtils.recuperaMsgSinCabeceras(message);
            porEnviar = datosSinCabeceras.getBytes();
            int particion = 1; //empezamos en 1
            //si mensaje aun mayor que buffer
            while (porEnviar.length + RedCLSPupUtils.longitudCabecerasYCrc() > getConfigurationPinPad().getSizeBufferPinPad()) {
                //Recuperamos el primer bloque
                int tamEscritura = (getConfigurationPinPad().getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc());
                byte[] bloque = new byte[tamEscritura];
                System.arraycopy(porEnviar, 0, bloque, 0, bloque.length);
                //Construimos el paquete del bloque teniendo en cuenta la concatenacion de cabeceras
                byte[] mensajeBloque = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(bloque), true);
                try {
                    outputStream.write(mensajeBloque);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg fragment in outputStream");
                }
                particion++;
                //Recuperamos el resto del mensaje
                int tamReducido = (porEnviar.length - getConfigurationPinPad().getSizeBufferPinPad() + RedCLSPupUtils.longitudCabecerasYCrc());
                byte[] resto = new byte[tamReducido];
                //Recuperamos el resto del mensaje a enviar
                System.arraycopy(porEnviar, (getConfigurationPinPad().getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()), resto, destPos, resto.length);

                boolean confirmacion = false;
                try {
                    //Comprobamos si confirmacion de array mensaje CA o NC
                    confirmacion = readConfirmation();
                    if (confirmacion) {
                        Log.i( "RedCLSConectionPinPad", "confirmacion = true");
                        porEnviar = resto;
                    }else {
                        Log.i( "RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    throw new RedCLSProcesoErroneoException(e, e.getMessage(), RedCLSErrorCodes.communicationWithPinPadFailed);
                }
            }
            // The final block is built with false, unlike the intermediate blocks built with true,
            // and no confirmation is read for it here.
            lastBlock = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(porEnviar), false);

            try {
                outputStream.write(lastBlock);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg final fragment in outputStream");
            }
            Log.i("redCLSConectionPinPad", "Envio:" + idMensaje + " divido en " + particion + " trozos.");
        } else {
            Log.i("redCLSConectionPinPad", "Envio:" + idMensaje);
            try {
                // With a null stream nothing is written and no exception is raised, though the
                // sent message is still logged.
                if (outputStream != null) {
                    outputStream.write(message);  //escribe en el buffer este array
                    outputStream.flush();
                }
                Log.i("redCLSConectionPinPad", "Enviado msg:" + idMensaje);
                Log.i("redCLSConectionPinPad", "Enviado msg:" + RedCLSiTPVPCUtils.bytetoHex(message));
            } catch (Exception e) {
                try {
                    // The stream is closed after a failed write; if the close fails too, that
                    // exception is thrown instead of the write error.
                    outputStream.close();
                } catch (IOException ie) {
                    throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception closing outputStream");
                }
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg 1 fragment in outputStream");
            }
        }
    }


    @Override
    public void connectWithDevice() {
        Log.i("RedCLSConnectionPinPadBluetooth", "Se inicia la conexión con el pinpad");
        if(!connected) {
            synchronized (this) {
                getConnectTask().execute(new String[0]);
            }
        }
    }

    @Override
    public boolean isDeviceConnected() {
        // A null socket always means not connected; from Ice Cream Sandwich on the socket's own
        // state is used, and on older versions the connected flag.
        if (socket != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return socket.isConnected();
            } else {
                return connected;
            }
        }
        return false;
    }



    @Override
    public int closeConnection() {
        Log.i("RedCLSConnectionPinPadBluetooth", "Cerrar conexión bluetooth");
        connected = false;
        try {
            pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {
            Log.w( "redCLSConectionPinPad", "Warning: " + e.getLocalizedMessage());
        }
        try {
            socket.close();
            outputStream.close();
        } catch (Exception e) {
            Log.w(getClass().getName(), "CloseSocket:" + e.getLocalizedMessage());
        }
        socket = null;

        return 0;
    }

    @Override
    public String nameDeviceConnected() {
        // Returns null whenever isDeviceConnected is false.
        String nameDevice = null;
        if (isDeviceConnected()) {
            nameDevice = socket.getRemoteDevice().getName();
        }
        return nameDevice;
    }

    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad connectionpinPad, String msg, int sizeTransmitionPackages) throws RedCLSProcesoErroneoException {
        int sizeBufferPinPad = connectionpinPad.getConfigurationPinPad().getSizeBufferPinPad();
        byte[] messageByte = null;
        //El numero de envíos se realiza por el tamaño de la cadena hexadecimal a enviar en función del tamaño transmisión
        int totalSend = (int) Math.ceil(msg.length() / (double) (sizeTransmitionPackages - 16));
        int sended = 0;
        while (sended < totalSend) {
            //El numero de bytes a enviar de la cadena hexadecimal no puede ser superior al tamaño del buffer - cabeceras
            String fragment = (msg.length() > (sizeBufferPinPad - 16)) ? msg.substring(0, sizeBufferPinPad - 16) : msg;
            //Se desplaza el string y se recuperan los parametros a enviar según fragment
            msg = msg.substring(fragment.length(), msg.length());
            //Comprobamos la existencia de posibles DLE de datos
            fragment = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(fragment));
            //Constuimos el cuerpo de la trama
            fragment = fragment.concat((sended == totalSend - 1) ? RedCLSPupUtils.DlEx() : RedCLSPupUtils.DlEb());
            int crc16 = RedCLSPupUtils.CRC16Telecarga(fragment.toCharArray());
            //calculo crc
            byte[] crc = new byte[2];
            // The CRC is appended high byte first: 0x1A2B becomes 0x1A then 0x2B.
            crc[0] = (byte) ((crc16 >> 8) & 0xff);
            crc[1] = (byte) (crc16 & 0xff);
            fragment = RedCLSPupUtils.DlSx().concat(fragment);
            try {
                // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the bytes built
                // from hex stay byte-for-byte the same.
                messageByte = new byte[(fragment.getBytes("ISO-8859-1").length + 2)];
                System.arraycopy(fragment.getBytes("ISO-8859-1"), 0, messageByte, 0, fragment.getBytes("ISO-8859-1").length);
                System.arraycopy(crc, 0, messageByte, fragment.getBytes("ISO-8859-1").length, 2);

            } catch (UnsupportedEncodingException e) {
                messageByte = new byte[(fragment.getBytes().length + 2)];
                System.arraycopy(fragment.getBytes(), 0, messageByte, 0, fragment.getBytes().length);
                System.arraycopy(crc, 0, messageByte, fragment.getBytes().length, 2);
            }
            try {
                outputStream.write(messageByte);
                // Every fragment except the last waits for a positive confirmation before the next
                // is built; the last one is flushed instead.
                if (sended != totalSend - 1) {
                    boolean confirmacion = false;
                    try {
                        //Comprobamos si confirmacion de array mensaje CA o NC
                        confirmacion = readConfirmation();
                        if (confirmacion) {
                            Log.i( "RedCLSConectionPinPad", "confirmacion = true");
                        } else {
                            Log.i( "RedCLSConectionPinPad", "Confirmacion negativa");
                            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                        }
                    } catch (TimeoutException e) {
                        Log.e( "RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                        throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, e.getMessage());
                    }
                }else{
                    outputStream.flush();
                }
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg in outputStream");
            }
            sended++;
        }
    }

    @Override
    public byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException {

        startReadThread();

        synchronized (messageQueue) {
            byte[] valorRetorno = messageQueue.poll();
            if (valorRetorno == null) {
                try {
                    // wait releases the queue monitor so ReadThread can add a frame and notify; a
                    // notify from a failing reader, a timeout or a spurious wakeup all lead to the
                    // second poll below.
                    messageQueue.wait(getConfigurationPinPad().getTimeOutMsg());
                } catch (InterruptedException e) {
                    Log.e( "RedCLSConectionPinPad", "InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError, e.getMessage());
                }
            } else {
                Log.e( "RedCLSConectionPinPad", "valorRetorno no null ");
            }
            if (valorRetorno == null) {
                valorRetorno = messageQueue.poll();
                if (valorRetorno == null) {
                    throw new TimeoutException("readStreamTimeOut: TimeOut (" + getConfigurationPinPad().getTimeOutUser() + ") ms en la lectura vencido.");
                }
            } else {
                Log.i(getClass().getName(), "valorRetorno with Value before wait");
            }
            return valorRetorno;
        }
    }

    /**
     * When no reader is active, a new one is started only if the socket is connected; otherwise
     * the connection is closed and communicationWithPinPadFailed is thrown.
     */
    private void startReadThread() throws RedCLSProcesoErroneoException {
        if (!readThreadActive) {
            if (isDeviceConnected()) {
                readThread = new ReadThread();
                readThread.start();
            } else {
                closeConnection();
                throw new RedCLSProcesoErroneoException(
                        getClass().getName() + "- Socket not connected, imposible start readThread",
                        RedCLSErrorCodes.communicationWithPinPadFailed);
            }
        }
    }

    @Override
    public int cleanQueue() {
        // Returns how many queued frames were discarded; 0 on an empty queue.
        int eliminados = messageQueue.size();
        messageQueue.clear();
        return eliminados;
    }

    private boolean readConfirmation() throws RedCLSProcesoErroneoException, TimeoutException {
        // Consumes the next queued frame, whatever it is, and lets
        // RedCLSPupProcessingManager.isConfirmation decide whether it is a positive confirmation.
        if (RedCLSPupProcessingManager.isConfirmation(readStreamTimeOut()))
            return true;
        else return false;
    }

    @Override
    public String waitResponseInString() throws TimeoutException, RedCLSProcesoErroneoException {
        byte[] rcvBytes = null;

        // Waits for the next queued frame; a timeout or a reader that cannot start propagates as
        // an exception, and no response is processed.
        rcvBytes = readStreamTimeOut();

        return RedCLSPupProcessingManager.responseProcess(configuration, rcvBytes);
    }

    /**
     * Overrides the flag that connectWithDevice checks, so setting it true stops new connection
     * attempts until closeConnection clears it.
     */
    public void setIsConnected(boolean isConnected) { this.connected = isConnected; }


    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }

    @Override
    public boolean isUsbConnected() { return false;}
}
