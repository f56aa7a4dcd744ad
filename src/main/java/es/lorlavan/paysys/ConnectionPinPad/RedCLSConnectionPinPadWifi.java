/*
 * Links this code to a PIN pad over a TCP socket, writing framed messages and handing back each
 * framed reply. connectWithDevice opens the socket on a background task and reports the result
 * through the listener. sendMessage and sendMessageFractionated write frames; when they split a
 * message, they wait for a confirmation frame after each piece except the last. A single
 * ReadThread, started by the first read, cuts the incoming bytes at DLE end markers and queues
 * whole frames in pendingMessages. readStreamTimeOut, readConfirmation and waitResponseInString
 * take frames from that queue, which is also the lock and wait/notify channel shared with the
 * reader.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.os.AsyncTask;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class RedCLSConnectionPinPadWifi implements RedCLSConnectionPinPad {

    public static final String TAG = RedCLSConnectionPinPadWifi.class.getName();

    /**
     * Set to null by closeConnection and by the reader when its stream is gone. isDeviceConnected
     * relies on that, because Socket.isConnected stays true after a socket that once connected is
     * closed.
     */
    private Socket socket = null;
    private RedCLSPinPadInterface pinPadListener;
    private RedCLSConfigurationPinPadData configuration;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Holds frames parsed by ReadThread until a read takes them. readStreamTimeOut and the reader
     * touch it only inside synchronized (pendingMessages), because the same object carries their
     * wait and notify calls.
     */
    private final Queue<byte[]> pendingMessages = new LinkedList<>();
    /**
     * Set true inside the reader's run and false when it stops; startReadThread checks it so the
     * same reader is not started twice.
     */
    private boolean readThreadRunning = false;
    /**
     * A Thread can be started only once, so every stop path of the reader stores a fresh
     * ReadThread here for the next startReadThread.
     */
    private ReadThread readThread;

    public RedCLSConnectionPinPadWifi(RedCLSPinPadInterface listener, RedCLSConfigurationPinPadData configPinPad) {
        pinPadListener = listener;
        // The reader is created now but is only started by the first readStreamTimeOut.
        readThread = this.new ReadThread();
        configuration = configPinPad;
    }

    @Override
    public void connectWithDevice() {

        // Connecting runs off the calling thread, so the outcome arrives later through the
        // listener, not from this method.
        ConnectTask connectTask = new ConnectTask();
        connectTask.execute(new Void[0]);

    }

    private class ConnectTask extends AsyncTask {
        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            Log.e("intentando conectar al socket", "creando la conexion");
        }

        @Override
        protected void onPostExecute(Object o) {

            // Runs on the main thread after doInBackground. Connection errors are swallowed there,
            // so the socket state alone decides which callback fires.
            if(isDeviceConnected()){
                pinPadListener.conexionPinPadRealizada();
            }
            else{
                pinPadListener.pinPadNoEncontrado();
            }


            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object[] params) {


            try {
                // Any exception from here, including the connect timeout, is only printed;
                // onPostExecute then judges the outcome from isDeviceConnected.
                openConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Abre la conexión con el PinPad y sus streams; RedCLSConnectionPinPadUsb la abre por USB y
     * entrega sus streams con setStreams.
     */
    protected void openConnection() throws Exception {
        connectSocket(configuration.getAddrDestination(), configuration.getDestPort());
        if(socket.isConnected()) {
            Log.d("conectado a puerto", configuration.getDestPort() + "");
        }
        else{
            Log.d("error conectando", configuration.getDestPort() + "");
            socket = null;
        }
    }

    /**
     * Lets a subclass supply streams from another transport. The reader and both send methods use
     * whichever streams were set last.
     */
    protected void setStreams(InputStream in, OutputStream out) {
        inputStream = in;
        outputStream = out;
    }

    private void connectSocket(String host, int port)
            throws Exception {

        try {
            if(host.equals("localhost")){
                host = "127.0.0.1";
            }
            TpvLibUtils.validate(host,
                    "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
            InetSocketAddress sockaddr = new InetSocketAddress(host, port);
            // Create your socket
            socket = new Socket();
            // Connect with 5 s timeout
            socket.connect(sockaddr, 5000);
            // Streams are taken only after connect returns. On a timeout the previous streams stay
            // in place, and socket holds an unconnected Socket.
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

        } catch (SocketTimeoutException stex) {
            System.err.println("Timed out waiting for the socket.");
            stex.printStackTrace();
            // Rethrown after logging; other exceptions from connect also propagate, and
            // ConnectTask catches both.
            throw stex;
        }

    }
    @Override
    public boolean isDeviceConnected() {
        return (socket != null && socket.isConnected());
    }

    @Override
    public boolean isUsbConnected() {
        return false;
    }

    @Override
    public String nameDeviceConnected() {
        if (isDeviceConnected())
            return configuration.getName();
        return null;

    }

    @Override
    public int cleanQueue() {
        // Returns how many unread frames were discarded, for example 2 if two replies were still
        // queued.
        int retorno = pendingMessages.size();
        pendingMessages.clear();
        return retorno;
    }

    @Override
    public int closeConnection() {

        try {

            // For socket streams, closing ends a read blocked in ReadThread. The reader then
            // leaves through its catch path, which calls pinPadNoEncontrado.
            if (inputStream != null) inputStream.close();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (socket != null) socket.close();

        } catch (Exception ex) {
            Log.w(this.getClass().getName(), "CloseSocket:" + ex.getLocalizedMessage());
        }
        // Cleared even if closing threw, and the method returns 0 in every case, so the return
        // value carries no error information.
        socket = null;
        return 0;
    }

    @Override
    public byte[] readStreamTimeOut() throws RedCLSProcesoErroneoException, TimeoutException {
        // The reader must run before waiting, or no frame could arrive; this throws if the socket
        // is not connected.
        startReadThread();

        synchronized (pendingMessages) {

            // A frame queued before this call is returned at once, without waiting.
            byte[] bufferRetorno = pendingMessages.poll();

            if (bufferRetorno == null) {
                try {
                    // Waits once, for up to getTimeOutUser milliseconds; a value of 0 waits until
                    // notified. The reader also notifies when it stops, so the wait can end early
                    // with the queue still empty, and the caller then gets a TimeoutException
                    // before the full time has passed.
                    pendingMessages.wait(configuration.getTimeOutUser());
                } catch (InterruptedException e) {
                    Log.w("RedCLSConectionPinPad", "InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError, e.getMessage());
                }
                bufferRetorno = pendingMessages.poll();
            }

            if (bufferRetorno == null)
                throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");

             // Frames come back as the reader stored them: arrays of getSizeBufferPinPad bytes,
             // with zero bytes after the frame.
             Log.d("MSG Leido", RedCLSPupUtils.recuperaMsgSinCabeceras(bufferRetorno));
             return bufferRetorno;
        }

    }

    private boolean readConfirmation() throws RedCLSProcesoErroneoException, TimeoutException {
        // Consumes the next queued frame, whatever it is. A confirmation must therefore be the
        // next frame the pad sends, since any other frame is taken and passed to isConfirmation.
        return RedCLSPupProcessingManager.isConfirmation(readStreamTimeOut());
    }

    private void startReadThread() throws RedCLSProcesoErroneoException {
        // Only the first read, or the first read after the reader stopped and was replaced, starts
        // a thread.
        if (!readThreadRunning) {
            if (!isDeviceConnected())
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "- Socket not connected, imposible start readThread");

            readThread.start();
        }

    }

    /**
     * Método para enviar mensajes al PinPad asegurando que todos los datos se envían
     * introduciendo una confirmación después de cada envío, antes de un nuevo envío
     *
     * @param msg
     * @throws RedCLSProcesoErroneoException
     */
    @Override
    public void sendMessage( byte[] msg) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(msg));
        // The id from positions 2 to 5 of the framed bytes is used only in the log line after a
        // split send.
        String msgId = RedCLSPupUtils.recuperaStringPosiciones(msg, 2, 5);
        // A framed message longer than the pad buffer is split. Its headers are stripped, and the
        // payload is framed again in pieces that each fit the buffer together with the header and
        // CRC overhead.
        if (msg.length > configuration.getSizeBufferPinPad()) {
            byte[] newMsg = RedCLSPupUtils.recuperaMsgSinCabeceras(msg).getBytes();
            int nTrozos = 1;
            byte[] trozo;
            byte[] msgTotal;
            // Each pass sends as many payload bytes as fit beside the overhead and keeps the rest.
            // For a buffer of 100 and an overhead of 10, a 250-byte payload goes out as 90 and 90
            // bytes here, then a final 70 after the loop, and nTrozos ends at 3.
            while (newMsg.length + RedCLSPupUtils.longitudCabecerasYCrc() > this.configuration.getSizeBufferPinPad()) {

                nTrozos++;
                trozo = new byte[this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(newMsg, 0, trozo, 0, trozo.length);
                // Pieces inside the loop are framed with true, and the final piece after the loop
                // with false.
                msgTotal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(trozo), true);
                try {
                    this.outputStream.write(msgTotal);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg in outputStream");
                }
                // The remainder starts right after the bytes just written, so its length is
                // newMsg.length minus the piece length.
                byte[] resto = new byte[newMsg.length - this.configuration.getSizeBufferPinPad() + RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(newMsg, this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc(), resto, 0, resto.length);
                boolean confirmacion = false;
                try {
                    // The next piece is sent only after the pad confirms this one. A negative
                    // reply or a timeout ends the send with communicationWithPinPadFailed, and the
                    // rest stays unsent.
                    confirmacion = this.readConfirmation();
                    if (confirmacion) {
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                        newMsg = resto;
                    } else {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, e.getMessage());
                }
            }

            // Whatever is left after the loop fits in one frame and is sent last; no confirmation
            // is read for it here.
            msgTotal = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(newMsg), false);
            try {
                this.outputStream.write(msgTotal);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg in outputStream");
            }
            Log.i("redCLSConectionPinPad", "Envio:" + msgId + " divido en " + nTrozos + " trozos.");

        } else {
            try {
                // A message that fits is written with its own headers, as given, and flushed; no
                // confirmation is read for it here.
                this.outputStream.write(msg);
                this.outputStream.flush();
                Log.i("redCLSConectionPinPad", "Enviado:" + new String(msg));
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg in outputStream");
            }
        }


    }

    /**
     * Turns the input byte stream into whole frames. Each outer pass parses one frame, and bytes
     * read beyond that frame's end are carried into the next pass.
     */
    private class ReadThread extends Thread {

        /**
         * readBuffer holds a single read, messageBuffer collects the frame being parsed, and
         * bytesInBuffer counts the bytes collected so far.
         */
        byte[] readBuffer = null;
        byte[] messageBuffer = null;
        int bytesInBuffer = 0;
        int lastReadCount = 0;
        /**
         * Offset in messageBuffer just past the last frame found. After a DLE ETX end it includes
         * the two CRC bytes; after DLE ACK or DLE NAK it covers the two marker bytes.
         */
        int messageEnd = 0;
        /**
         * Cleared only on the stop paths; while it stays true, run parses one frame after another.
         */
        private Boolean keepRunning = true;
        private Boolean messageComplete = false;

        @Override
        public void run() {
            readThreadRunning = true;

            do {
                try {
                    // Los bytes leídos tras el fin del mensaje anterior empiezan el siguiente
                    int pending = bytesInBuffer - messageEnd;
                    // The old buffer is kept because the carried bytes are copied out of it after
                    // the new buffers are made.
                    byte[] previousMessage = messageBuffer;
                    bytesInBuffer = 0;
                    lastReadCount = 0;
                    messageComplete = false;

                    // Buffers are sized from getSizeBufferPinPad on every pass, so a frame plus
                    // any leftover bytes must fit in that many bytes.
                    readBuffer = new byte[RedCLSConnectionPinPadWifi.this.getConfigurationPinPad().getSizeBufferPinPad()];
                    messageBuffer = new byte[RedCLSConnectionPinPadWifi.this.getConfigurationPinPad().getSizeBufferPinPad()];
                    if (pending > 0)
                        System.arraycopy(previousMessage, messageEnd, readBuffer, 0, pending);
                    //boolean que controla la ejecución del thread, empezara true
                    keepRunning = true;

                    do {
                        lastReadCount = 0;

                        //primero los bytes pendientes; si no hay y el stream no es null, se lee
                        if (pending > 0) {
                            // Carried bytes already sit at the start of readBuffer, so they count
                            // as if they had just been read.
                            lastReadCount = pending;
                            pending = 0;
                        } else if (inputStream != null) {
                            // Blocks until at least one byte arrives, the stream ends or the read
                            // fails.
                            lastReadCount = inputStream.read(readBuffer);
                        } else {
                            // Without a stream the reader stops as it does on failure, but without
                            // calling the listener. It also wakes a waiting readStreamTimeOut so
                            // that call gives up.
                            keepRunning = false;
                            messageComplete = true; //Actualizamos el flag
                            readThreadRunning = false;
                            socket = null;
                            readThread = new ReadThread();
                            //synchronized de pendingMessages para la comunicacion entre threads
                            synchronized (pendingMessages) {
                                pendingMessages.notify();
                            }

                        }
                        try {
                            Log.i("RedCLSConectionPinPadWifi", "id:" + getId() + "-- Se han leido:" + lastReadCount + " bytes");
                            System.arraycopy(readBuffer, 0, messageBuffer, bytesInBuffer, lastReadCount);
                        } catch (IndexOutOfBoundsException e) {
                            closeConnection();
                            // Fin de la conexión (read devuelve -1, también tras cerrarla) o
                            // buffer lleno: termina la lectura y se avisa de que no hay PinPad
                            throw e;
                        }
                        // The whole of messageBuffer is scanned again from its start after every
                        // read.
                        bytesInBuffer += lastReadCount;

                        //bucle dentro del bucle, de tal forma que cada vez que controla un byte controla el siguiente para formar la pareja
                        for (int i = 0; i < (bytesInBuffer - 1); i++) {
                            // DLE (16) seguido de ETX (3), ACK (6) o NAK (21) marca el fin del mensaje
                            // (tras ETX, una vez recibidos también los dos bytes de CRC)
                            if ((i + 3 < bytesInBuffer) && (messageBuffer[i] == RedCLSPupUtils.DLE && messageBuffer[i + 1] == RedCLSPupUtils.ETX) || (messageBuffer[i] == RedCLSPupUtils.DLE && messageBuffer[i + 1] == RedCLSPupUtils.ACK) || (messageBuffer[i] == RedCLSPupUtils.DLE && messageBuffer[i + 1] == RedCLSPupUtils.NAK)) {
                                // For DLE STX 'A' 'B' DLE ETX c1 c2, the end is found at i = 4
                                // once all 8 bytes are in, since 4 + 3 < 8, and messageEnd becomes
                                // 8. A ninth byte would be carried into the next frame.
                                messageEnd = i + (messageBuffer[i + 1] == RedCLSPupUtils.ETX ? 4 : 2);
                                //mensaje completo
                                int j;
                                // Looks from the buffer start for the first header up to the end
                                // marker; bytes before it are skipped, and the log reports them as
                                // a shift of j.
                                for (j = 0; j <= i; j++) {
                                    // Cabecera: DLE seguido de STX (2), ACK o NAK
                                    if ((messageBuffer[j] == RedCLSPupUtils.DLE && messageBuffer[j + 1] == RedCLSPupUtils.STX) || (messageBuffer[j] == RedCLSPupUtils.DLE && messageBuffer[j + 1] == RedCLSPupUtils.ACK) || (messageBuffer[j] == RedCLSPupUtils.DLE && messageBuffer[j + 1] == RedCLSPupUtils.NAK)) {
                                        Log.i(TAG, "Cabecera reconocida correctamente.");
                                        if (j != 0)
                                            Log.i(TAG, "Cabecera estaba desplazada " + j + " posiciones");
                                        messageComplete = true;

                                        //Bloque que controla el acceso a la cola.
                                        Log.i(TAG, "LeidoFinish == TRUE");
                                        synchronized (pendingMessages) {
                                            // Each queued frame is a new array, so later passes
                                            // cannot overwrite it. In the example above j = 0 and
                                            // i = 4, so 4 + 4 - 0 = 8 bytes are copied.
                                            byte[] frame = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // se copian también los dos bytes (CRC) que siguen al fin de mensaje
                                            System.arraycopy(messageBuffer, j, frame, 0, i + 4 - j);
                                            byte[] message = pendingMessages.peek();
                                            if (message != null) { //Existe algún mensaje en la cola
                                                // Only the head of the queue is compared. A frame
                                                // whose id equals the unread head is dropped as a
                                                // repeat, while one matching an entry further back
                                                // is still added.
                                                if (RedCLSPupUtils.recuperaStringIdMsg(message).equals(RedCLSPupUtils.recuperaStringIdMsg(messageBuffer))) {
                                                    Log.w(this.getClass().getName(), "Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma");
                                                } else {
                                                    Log.i(this.getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(message) + ") se añade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(messageBuffer));
                                                    pendingMessages.add(frame);
                                                    // Wakes one thread blocked in readStreamTimeOut.
                                                    pendingMessages.notify();
                                                }
                                            } else {
                                                Log.i(this.getClass().getName(), "La cola está vacia - Se añade");
                                                pendingMessages.add(frame);
                                                pendingMessages.notify();
                                            }
                                        }
                                    }
                                    else if (j >= i - 1) {
                                        // With no header before the end marker, the frame is not
                                        // queued. messageComplete still ends this pass, so parsing
                                        // resumes after messageEnd.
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
                    // Any failure, including the rethrown end-of-stream case, stops the reader.
                    // The flag and a fresh ReadThread let the next read start over, and the notify
                    // releases a waiting readStreamTimeOut. The listener is then told the pad is
                    // gone, on this reader thread rather than on the main thread.
                    Log.i("redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del buffer de entrada");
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
        // Piece length comes from the pinpad argument's buffer size, while the piece count below
        // comes from sizeFracMsg.
        int sizeBufferPad = pinpad.getConfigurationPinPad().getSizeBufferPinPad();
        int i = 0;
        String fragment = null;
        String frame = null;

        // Subtracts 16 characters of framing overhead per piece. With a 100-character message and
        // both sizes at 56, 100 / 40 = 2.5 rounds up to 3 pieces of 40, 40 and 20. An empty
        // message gives 0 pieces, and nothing is written.
        int messagePack = (int) Math.ceil((double) totalMsgSize / (sizeFracMsg - (2 + 4 + 2 + 4 + 4)));

        for (i = 0; i < messagePack; i++) {

            if (message.length() > (sizeBufferPad - (2 + 4 + 2 + 4 + 4))) {
                fragment = message.substring(0, (sizeBufferPad - (2 + 4 + 2 + 4 + 4)));
            } else {
                fragment = message;
            }

            // Drops the characters just taken, so each pass starts at the first unsent one.
            message = message.substring(fragment.length(), message.length());

            frame = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(fragment));
            //para el último mensaje setear el trail correspondiente, si no, es diferente.
            if (i == (messagePack - 1)) {
                frame += RedCLSPupUtils.DlEx();
            } else {
                frame += RedCLSPupUtils.DlEb();
            }

            // The CRC covers the payload and trailer only, because the DlSx header is prepended
            // afterwards.
            int crc = RedCLSPupUtils.CRC16Telecarga(frame.toCharArray());

            byte[] crc_pup = new byte[2];
            // The CRC is sent high byte first, so 0x1A2B becomes 0x1A followed by 0x2B.
            crc_pup[1] = (byte) (crc & 0xFF);
            crc_pup[0] = (byte) ((crc >> 8) & 0xFF);

            frame = RedCLSPupUtils.DlSx() + frame;

            byte[] messageByte = null;

            try {
                // ISO-8859-1 turns each character from 0 to 255 into one byte of the same value,
                // so the frame string maps byte for byte, and the two CRC bytes follow it.
                messageByte = new byte[frame.getBytes("ISO-8859-1").length + 2];
                System.arraycopy((frame.getBytes("ISO-8859-1")), 0, messageByte, 0, frame.getBytes("ISO-8859-1").length);
                System.arraycopy(crc_pup, 0, messageByte, frame.getBytes("ISO-8859-1").length, 2);
            } catch (UnsupportedEncodingException enc) {
                messageByte = new byte[frame.getBytes().length + 2];
                System.arraycopy((frame.getBytes()), 0, messageByte, 0, (frame.getBytes()).length);
                System.arraycopy(crc_pup, 0, messageByte, frame.getBytes().length, 2);
            }

            boolean confirmacion;
            try {
                outputStream.write(messageByte);

                // The last piece is only flushed, and its reply is left for the caller to read.
                // Every earlier piece needs a positive confirmation before the next one is
                // written.
                if(i == (messagePack - 1)) {
                    outputStream.flush();
                }else {
                    confirmacion = false;
                    confirmacion = this.readConfirmation();
                    if (confirmacion) {
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                    } else {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                }
            } catch (TimeoutException e) {
                Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, e.getMessage());
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Exception writing msg in outputStream");
            }
        } //for

    } //sendMessageFractionated

    @Override
    public String waitResponseInString() throws RedCLSProcesoErroneoException, TimeoutException {
        // Waits for the next frame as readStreamTimeOut does, then lets responseProcess turn it
        // into text using this connection's configuration.
        byte[] msg = readStreamTimeOut();

        return RedCLSPupProcessingManager.responseProcess(configuration, msg);
    }

    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }
}
