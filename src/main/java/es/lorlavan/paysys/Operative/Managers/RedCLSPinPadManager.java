/*
 * Drives a card-payment PIN pad over Bluetooth, USB or Wi-Fi and relays each pad message to a
 * payment web service, turning the service's replies back into pad messages. The public calls
 * share one transport, one message generator and a few fields holding the current operation's RTS
 * identifier, order, state and result; they run in this order: connectWithPinPad,
 * inicializarPinPad, then operativaConTarjeta or lecturaTarjetaPrivada, and finally
 * cerrarConexiones. Every pad exchange goes through sendAndReadMsg, readExpectedMsg or
 * readFractionatedMsg, which retry up to maxRetries; when a 0110 exchange fails, an operation the
 * service already authorized is cancelled. Card reads branch on the message id the pad sends. When
 * offline mode is enabled and there is no network, the operation is appended to local files, which
 * are uploaded after the next successful initialization.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadWifi;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSCurrencyUtils;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SendOfflineFilesTask;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSG0020;
import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSG0050;
import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSG0110;
import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSG0111;
import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSG0210;
import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSG2001;
import static es.lorlavan.paysys.PUP.RedCLSPupGenerationManager.MSGSWithoutHeaders;
import static es.lorlavan.paysys.PUP.RedCLSPupUtils.recuperaMsgSinCabeceras;
import static es.lorlavan.paysys.PUP.RedCLSPupUtils.recuperaStringIdMsg;
import static es.lorlavan.paysys.Utils.RedCLSErrorCodes.getExceptionFromCode;
import static es.lorlavan.paysys.Utils.RedCLSXmlParser.parserCampoRespuesta;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.analizarTagEmv8AARC;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.analizarTagEmv9F27;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.hasReadPerms;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.hasWritePerms;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.hexToString;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.isConnected;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.isExternalStorageAvailable;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.isExternalStorageReadOnly;
import static es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils.isNumeric;

/**
 * Nothing here is synchronized: cerrarConexiones can run on the Bluetooth receiver's handler
 * thread while an operation runs on the caller's thread, and both use pinPadConnection and the
 * saved transaction fields.
 */
public class RedCLSPinPadManager
{
    //region Variables and attributes

    // Interface
    private RedCLSPinPadInterface pinPadInterface;

    // Clases
    private RedCLSConnectionPinPad pinPadConnection;
    /**
     * Built from the 2010 reply inside inicializarPinPad and set to null by cerrarConexiones.
     * lecturaTarjetaPrivada and operativaConTarjeta treat null as "pad not initialized", while
     * pagoConReferencia builds its own generator when this is null.
     */
    private RedCLSiTPVPCGeneration tpvpcGeneration;
    /**
     * Created only by connectWithPinPad, so that call must come before inicializarPinPad, which
     * hands it the new generator, and before any sendiTPVPCRequest.
     */
    private RedCLSiTPVPCConection tpvpcConnection;

    // Envio de transacciones
    private File offlineFile;
    /**
     * App-specific external folder holding the offline operation files. buildOfflineFileName
     * numbers new files by how many files the folder already contains, and sendOfflineFiles
     * uploads all of them.
     */
    private File offlineDir;

    // Ultimo mensaje 2010 recibido, cabecera de los ficheros "offline"
    private String lastMsg;

    // Atributos
    private final String className = this.getClass().getName();
    /**
     * Shared list of acceptable reply ids. Callers clear it and add the id they expect just before
     * sendAndReadMsg, so its content belongs to the latest exchange. storeOfflineOperation adds to
     * it without clearing, so there the ids from the previous exchange are also accepted.
     */
    private ArrayList<Integer> expectedMsgIds = new ArrayList<>();
    /**
     * Bound on send or read attempts in readExpectedMsg, sendAndReadMsg and readFractionatedMsg.
     * With 3, a pad that times out three times in a row makes the exchange fail.
     */
    private int maxRetries = 3;

    // Configuracion TPV
    private RedCLSTerminalData terminalData = null;

    // Capacidades TPV
    private boolean offlineEnabled;


    // Datos de guardado de la operacion para anulacion
    private String rtsIdentifier = "";
    /**
     * Together with rtsIdentifier, orderNumber, transactionState and transactionResult are copied
     * from a service reply during an operation. sendAndReadMsg and cancelTransaction use them to
     * decide whether an authorized operation must be cancelled, and clearTransactionData empties
     * them.
     */
    private String orderNumber = "";
    private String transactionState = "";
    private String transactionResult = "";
    /**
     * Numeric currency code sent with every operation message to the service. setTermData takes it
     * from the terminal data or falls back to RedCLSCurrencyUtils.CURRENCY_EURO.
     */
    private int currencyCode;
    /**
     * Value read from the service's MsgPinPad by analizarTagEmv8AARC. operativaConTarjeta resets
     * it to an empty string, and readCardResponse adds it to the result as an ARC field whenever
     * it is not null.
     */
    private String arcCode = null;
    /**
     * Currency-choice data built by readDccSelection during one card operation.
     * operativaConTarjeta resets it to null, and when it ends up marked as DCC the method answers
     * through buildDccResponse.
     */
    private RedCLSDccSelectionData dccSelection = null;

    /**
     * Display text saved from a reply whose Accion is 10 and which contains DatosVisor.
     * finishTransaction sends it to the pad after the signature step, and sendPendingMessage sets
     * it back to null once the pad answers 0080.
     */
    private String pendingDisplayMessage;

    //endregion

    //region Initialization of Constructor and PinPadManager

    public RedCLSPinPadManager(RedCLSPinPadInterface pinPadInterface,
                               RedCLSConfigurationPinPadData configurationPinPadData,
                               RedCLSTerminalData termData)
    {
        // Wires up the callback interface, the terminal data, the Bluetooth receiver and the
        // physical transport. Nothing is opened here; connectWithPinPad does that.
        this.pinPadInterface = pinPadInterface;

        // termData must not be null, because setTermData reads its currency at once.
        setTermData( termData );

        // The receiver callbacks run on this dedicated looper thread rather than the main thread,
        // so a disconnect event calls cerrarConexiones off the UI thread.
        HandlerThread handlerThread = new HandlerThread("Handler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        try
        {
            // The same receiver is registered once per action, and the single unregisterReceiver
            // call in cerrarConexiones removes all three registrations. A failure here is only
            // logged; the manager then works without disconnect events.
            pinPadInterface.getContext().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), null, handler);
            pinPadInterface.getContext().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED), null, handler);
            pinPadInterface.getContext().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
        }
        catch(Exception e)
        {
            Log.w("Exception Registering receivers", "Cannot register bluetooth receiver");
        }

        // Picks the transport from the configuration. Any other value leaves pinPadConnection
        // null.
        switch (configurationPinPadData.getPhysicalConnection())
        {
            case RedCLSConfigurationPinPadData.BLUETOOTH_CONNECTION:
                // Only the Bluetooth transport receives a reference to this manager.
                pinPadConnection = new RedCLSConnectionPinPadBluetooth(pinPadInterface, configurationPinPadData, this);
                break;
            case RedCLSConfigurationPinPadData.USB_CONNECTION:
                pinPadConnection = new RedCLSConnectionPinPadUsb(pinPadInterface, configurationPinPadData);
                break;
            case RedCLSConfigurationPinPadData.WIFI_CONNECTION:
                pinPadConnection = new RedCLSConnectionPinPadWifi(pinPadInterface, configurationPinPadData);
                break;
            default:
                break;
        }

        // The folder name is fixed, so every manager instance in the app writes to and uploads
        // from the same offline files.
        offlineDir = pinPadInterface.getContext().getExternalFilesDir("mPosOfflineOperations");

    }

    //endregion

    //region Bluetooth Receiver

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Adapter state changes are only logged. An ACL disconnect is the one event that acts,
            // by closing everything through cerrarConexiones.
            String action = intent.getAction();
            String TAG = "BluetoothAdapter";

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // A missing EXTRA_STATE gives BluetoothAdapter.ERROR, which reaches the default
                // case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "Turning Bluetooth on...");
                        break;
                    default:
                        break;
                }
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                Log.i(TAG + ".ACTION_ACL_CONNECTED", "Device connected");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                Log.w(TAG + ".BluetoothAdapter.ACTION_ACL_DISCONNECTED", "Device disconnected");
                // cerrarConexiones unregisters this receiver, tries to idle the pad, closes the
                // transport and drops tpvpcGeneration. After a disconnect the caller must connect
                // and initialize again before any card operation.
                cerrarConexiones();
            }
        }
    };

    //endregion

    //region Public interface methods

    /**
     * Metodo que realiza la inicializacion del PinPad, con los datos correspondientes del TPV
     *
     * @return <br>int status -> Error o 0 en caso de inicializacion correcta
     */
    public RedCLSInitPinPadResponse inicializarPinPad()
    {
        // Sends 2000, expects 2010, forwards it to the service and acts on the numeric Accion in
        // the reply: finish, load parameters and restart, load keys, update software, or fail. Up
        // to three attempts are made. An attempt is repeated when the Accion is not handled, when
        // responseProcess yields null, or when a RedCLSProcesoErroneoException other than code 33
        // or communicationWithPinPadFailed is thrown. A pad reply whose id is not 2010 ends the
        // loop and returns pinpadInitializationNotFinished.
        RedCLSInitPinPadResponse response = new RedCLSInitPinPadResponse();

        // On failure validateTerminal fills response itself, so it is returned unchanged.
        if (!ServiceUrls.validateTerminal(terminalData, 2, RedCLSConstantes.SERVICE_TPV, response))
        {
            return response;
        }

        // Inicializacion de variables
        byte[] mensaje;
        int attempts = 0;
        // While msgReturned is null the loop goes on. A non-null value ends it unless the end of
        // the attempt resets it to null.
        String msgReturned = null;

        try
        {
            // The 2000 request is built once and resent unchanged on every attempt.
            mensaje = RedCLSPupGenerationManager.MSG2000(pinPadConnection.getConfigurationPinPad(), "");
        }
        catch (RedCLSProcesoErroneoException exception)
        {
            return new RedCLSInitPinPadResponse(exception);
        }

        // El bucle termina en cuanto queda una respuesta sin reiniciar
        for (; (msgReturned == null) && (attempts < 3); attempts++)
        {
            try
            {
                // Keeps the session of any earlier generator, so a retry or the recursive call
                // after a parameter load continues the same service session.
                String idSession = tpvpcGeneration == null ? null : tpvpcGeneration.getIdSesion();

                // region Enviar mensaje 2000
                expectedMsgIds.clear();
                expectedMsgIds.add(RedCLSPupUtils.MSG2010);
                // Pad replies other than 2010 are retried inside sendAndReadMsg. After maxRetries
                // it throws, and the catch at the end of the loop decides whether to repeat the
                // whole attempt.
                byte[] responseValue = sendAndReadMsg(mensaje, expectedMsgIds);
                String msg = RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue);
                // The headerless 2010 is kept as the header written at the top of each offline
                // file.
                lastMsg = msg;
                // endregion

                // region PUP Version Control
                if (msg.length() > 44)
                {
                    // If the headerless 2010 is longer than 44 characters and characters 42 and 43
                    // read '00' or '01', the version is set to PUPv16 before responseProcess
                    // receives the same configuration. The versionpup field parsed from the reply
                    // then overwrites it.
                    if ((msg.charAt(42) == '0') && (msg.charAt(43) == '0' || msg.charAt(43) == '1'))
                    {
                        pinPadConnection.getConfigurationPinPad().setPupVersion(RedCLSPupUtils.PUPv16);
                    }
                }
                // endregion

                // region Procesar respuesta 2010
                msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

                // A null result leaves msgReturned null, so the loop makes another attempt with
                // the same request.
                if (msgReturned != null)
                {
                    // Comprobar que se haya recibido un 2010
                    int id = Integer.parseInt(parserCampoRespuesta(msgReturned, "id"));

                    if (id == RedCLSPupUtils.MSG2010)
                    {
                        // Obtener el tamano maximo de buffer y la version PUP
                        pinPadConnection.getConfigurationPinPad().setSizeBufferPinPad(Integer.parseInt(parserCampoRespuesta(msgReturned, "buffer")));
                        // The buffer size stored just above is what readFractionatedMsg receives
                        // during a software update.
                        pinPadConnection.getConfigurationPinPad().setPupVersion(Integer.parseInt(parserCampoRespuesta(msgReturned, "versionpup")));

                        // Comprobacion de la escritura en el dispositivo
                        try
                        {
                            // The offline file is chosen here, on each accepted 2010, and only
                            // when external storage is writable; otherwise offlineFile keeps its
                            // earlier value. The file exists only after its first write, so the
                            // number in the name changes only once a file has been written.
                            if ((isExternalStorageAvailable()) && (!isExternalStorageReadOnly()))
                            {
                                String FileName = buildOfflineFileName();
                                offlineFile = new File(offlineDir.getPath(), FileName);
                            }
                        }
                        catch (NoClassDefFoundError error)
                        {
                            // A class missing on the platform only skips the file setup; offline
                            // writes then go to whatever offlineFile already held.
                            Log.w("getFileName", "Cannot get filename");
                        }

                        // The software name is read now and used only after a software update, to
                        // choose the wait time.
                        String sofwareName = parserCampoRespuesta(msgReturned, "nombresoft");
                        // A new generator is built on each accepted 2010. It carries the version
                        // name from getPupVersionName and the raw headerless 2010.
                        tpvpcGeneration = new RedCLSiTPVPCGeneration(pinPadConnection.getConfigurationPinPad().getPetitionVersion(), getTerminalData().getFuc(), getTerminalData().getTerminal(), getPupVersionName(pinPadConnection.getConfigurationPinPad().getPupVersion()), "Msg2010", RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), getTerminalData().merchantKey, pinPadInterface.getContext(), getTerminalData().merchantMerchantKey);
                        if (idSession != null)
                        {
                            tpvpcGeneration.setIdSesion(idSession);
                        }
                        // The connection created in connectWithPinPad gets the new generator;
                        // without that earlier call tpvpcConnection is null here.
                        tpvpcConnection.setiTPVPCGenerator(tpvpcGeneration);

                        // Reports the 2010 to the service. sendiTPVPCRequest throws without
                        // network, and that exception goes to the retry catch at the end of the
                        // loop.
                        String xmlString = sendiTPVPCRequest("validaConfiguracionPinPad", "datosConfXML",
                                                             tpvpcGeneration.MSG_iTPVPC_2010(null),
                                                             tpvpcGeneration.getIdSesion());

                        // Accion decides the rest of initialization. A missing, empty or
                        // non-numeric value idles the pad and ends initialization with
                        // unInitializedPinpad.
                        String accion = parserCampoRespuesta(xmlString, "Accion");

                        if ((accion != null) && !accion.equalsIgnoreCase("") && isNumeric(accion))
                        {
                            int actionNumber = Integer.parseInt(accion);
                            switch (actionNumber)
                            {
                                case RedCLSiTPVPCUtils.INICIALIZACION_CORRECTA:
                                    return buildInitResponse(xmlString);
                                // After the parameters are loaded, initialization restarts by
                                // recursion with a fresh attempt count. The number of restarts is
                                // bounded only by how often the service answers with a parameter
                                // update.
                                case RedCLSiTPVPCUtils.ACTUALIZACION_PARAMETROS: // Carga de parametros

                                    //Cargar parametros
                                    updateParameters(xmlString);

                                    //Recursividad de esta metodo
                                    return inicializarPinPad();
                                // The key load takes two rounds: 2002 goes to the pad and its 2012
                                // to the service, then 2003 and 2013 follow the same way. Each
                                // step goes on only if the service sets EnvRespPinPad to "true".
                                case RedCLSiTPVPCUtils.ACTUALIZACION_CLAVES_SIMETRICAS: // Carga de claves simetricas
                                {
                                    Log.i(className, "Se inicia la actulizaci\u00f3n de claves sim\u00e9tricas");
                                    String EnvRespPinPad = parserCampoRespuesta(xmlString, "EnvRespPinPad");

                                    if ((EnvRespPinPad != null) && (EnvRespPinPad.equals("true")))
                                    {
                                        // hexToString converts the service's MsgPinPad before it
                                        // is wrapped as 2002. Every MsgPinPad sent to the pad in
                                        // this class goes through the same conversion.
                                        byte[] mensaje2 = RedCLSPupGenerationManager.MSG2002(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(xmlString, "MsgPinPad")));
                                        expectedMsgIds.clear();
                                        expectedMsgIds.add(RedCLSPupUtils.MSG2012);
                                        byte[] responseValue2 = sendAndReadMsg(mensaje2, expectedMsgIds);

                                        msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue2);
                                        // parseMsgId returns -1 for a reply without an id, which
                                        // reaches the error branch with that -1 in the text.
                                        if (parseMsgId(msgReturned) == RedCLSPupUtils.MSG2012)
                                        {
                                            xmlString = sendiTPVPCRequest("validaConfiguracionPinPad", "datosConfXML",
                                                                          tpvpcGeneration.MSG_iTPVPC_2012_2013(RedCLSiTPVPCUtils.ACTUALIZACION_CLAVES_SIMETRICAS, RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue2)),
                                                                          tpvpcGeneration.getIdSesion());

                                            DebugLog.logInfo(className, "respuestaiTPVPC2012:" + xmlString);

                                            EnvRespPinPad = parserCampoRespuesta(xmlString, "EnvRespPinPad");

                                            if ((EnvRespPinPad != null) && (EnvRespPinPad.equals("true")))
                                            {
                                                mensaje2 = RedCLSPupGenerationManager.MSG2003(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(xmlString, "MsgPinPad")));
                                                expectedMsgIds.clear();
                                                expectedMsgIds.add(RedCLSPupUtils.MSG2013);
                                                responseValue2 = sendAndReadMsg(mensaje2, expectedMsgIds);

                                                msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue2);

                                                // The 2013 is reported before its indicadorproceso
                                                // is checked, so the service receives it even when
                                                // the key load failed.
                                                xmlString = sendiTPVPCRequest("validaConfiguracionPinPad", "datosConfXML",
                                                                              tpvpcGeneration.MSG_iTPVPC_2012_2013(RedCLSiTPVPCUtils.ACTUALIZACION_CLAVES_SIMETRICAS, RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue2)),
                                                                              tpvpcGeneration.getIdSesion());

                                                String processIndicator = parserCampoRespuesta(msgReturned, "indicadorproceso");

                                                // Any indicadorproceso other than "000" throws. The
                                                // catch at the end of the loop then idles the pad
                                                // and retries, unless the code is 33 or
                                                // communicationWithPinPadFailed or this was the
                                                // third attempt.
                                                if ((processIndicator != null) && (!processIndicator.equals("000")))
                                                {
                                                    throw getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedTDES, "Error en la carga de claves");
                                                }

                                                // When the reply to the 2013 carries no Accion, an
                                                // empty report is sent to get the next step. A
                                                // missing or non-numeric Accion in that reply, or a
                                                // value other than the two handled, leaves this
                                                // block and reaches the retry at the bottom of the
                                                // loop.
                                                if (!(xmlString.contains("Accion")))
                                                {
                                                    xmlString = sendiTPVPCRequest("validaConfiguracionPinPad", "datosConfXML",
                                                                                  tpvpcGeneration.MSG_iTPVPC_2012_2013(RedCLSiTPVPCUtils.ACTUALIZACION_CLAVES_SIMETRICAS, ""),
                                                                                  tpvpcGeneration.getIdSesion());
                                                    String accion2 = parserCampoRespuesta(xmlString, "Accion");

                                                    if ((accion2 != null) && (!accion2.equalsIgnoreCase("")) && isNumeric(accion2))
                                                    {
                                                        int accionNumber2 = Integer.parseInt(accion2);

                                                        // The pad is idled before the new Accion is acted
                                                        // on, and idled a second time for a correct
                                                        // initialization.
                                                        setPinPadIdle();

                                                        switch (accionNumber2)
                                                        {
                                                            case RedCLSiTPVPCUtils.INICIALIZACION_CORRECTA:
                                                                setPinPadIdle();
                                                                return buildInitResponse(xmlString);
                                                            case RedCLSiTPVPCUtils.ACTUALIZACION_PARAMETROS:
                                                                // After this parameter load the inner switch ends.
                                                                // The loop then repeats the whole initialization on
                                                                // the next attempt instead of recursing.
                                                                updateParameters(xmlString);
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // When EnvRespPinPad is not "true" after the 2012
                                                // report, the method returns at once, without a
                                                // retry.
                                                return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedTDES, "Error en la carga de claves"));
                                            }
                                        }
                                        else
                                        {
                                            return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedTDES, "Se esperaba un 2012 y se ha recibido un mensaje: " + parseMsgId(msgReturned)));
                                        }
                                    }
                                    else
                                    {
                                        return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedTDES, "Se esperaba \"true\" en el campo \"EnvRespPinPad\" de la respuesta WS-iTPVPC"));
                                    }
                                    break;
                                }
                                // Software update: 4001 goes to the pad, and the estado of its
                                // 4011 decides what follows. Estados 0 and 1 go on, 2 ends
                                // initialization as correct, and 3 or any other value idles the
                                // pad and returns an error.
                                case RedCLSiTPVPCUtils.ACTUALIZACION_SOFTWARE: // Actualizacion de software
                                {
                                    Log.i(className, "Se inicia la actualizaci\u00f3n de software");
                                    byte[] mensaje2 = RedCLSPupGenerationManager.MSG4001(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(xmlString, "MsgPinPad")));
                                    expectedMsgIds.clear();
                                    expectedMsgIds.add(RedCLSPupUtils.MSG4011);
                                    byte[] responseValue2 = sendAndReadMsg(mensaje2, expectedMsgIds);

                                    msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue2);

                                    int estado = Integer.parseInt(parserCampoRespuesta(msgReturned, "estado"));

                                    switch (estado)
                                    {
                                        case RedCLSPupUtils.ESTADO_0_INICIO_TELECARGA_ACEPTADA:
                                        case RedCLSPupUtils.ESTADO_1_REINICIO_TELECARGA_ACEPTADA: // Enviar mensaje 4002
                                            break;

                                        case 2: // Se termina la inicializacion sin actualizar
                                            return buildInitResponse(xmlString);

                                        case RedCLSPupUtils.ESTADO_3_TELECARGA_RECHAZADA: // Telecarga rechazada
                                            try
                                            {
                                                setPinPadIdle();
                                            }
                                            catch (RedCLSProcesoErroneoException idleException)
                                            {
                                                Log.w(className, "Can't put PinPad down");
                                            }
                                            return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.rejectedSWAutoDownload, "Solicitud de telecarga rechazada"));

                                        default:
                                            try
                                            {
                                                setPinPadIdle();
                                            }
                                            catch (RedCLSProcesoErroneoException idleException)
                                            {
                                                Log.w(className, "Can't put PinPad down");
                                            }
                                            return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedUptade, "Telecarga de software incorrecta"));
                                    }

                                    // A failure anywhere in the transfer below idles the pad and
                                    // returns the error at once; the remaining attempts are not
                                    // used.
                                    try
                                    {
                                        String msg4011 = RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue2);

                                        xmlString = sendiTPVPCRequest("validaConfiguracionPinPad", "datosConfXML",
                                                                      tpvpcGeneration.MSG_iTPVPC_4011_4012(msg4011),
                                                                      tpvpcGeneration.getIdSesion());

                                        int estado2;
                                        // Each service reply carries the next block in MsgPinPad.
                                        // The block goes to the pad, the pad's 4012 is reported
                                        // back, and this repeats until the 4012 estado is 0. The
                                        // loop has no count limit of its own and stops only on
                                        // estado 0 or on an exception.
                                        do
                                        {
                                            String msgPinPad = parserCampoRespuesta(xmlString, "MsgPinPad");
                                            expectedMsgIds.clear();
                                            expectedMsgIds.add(RedCLSPupUtils.MSG4012);
                                            // readFractionatedMsg sends the block in pieces sized
                                            // by the buffer taken from the 2010, then waits for
                                            // 4012.
                                            byte[] responseValue4012 = readFractionatedMsg(msgPinPad, expectedMsgIds, pinPadConnection.getConfigurationPinPad().getSizeBufferPinPad());

                                            String responseString = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue4012);
                                            estado2 = Integer.parseInt(parserCampoRespuesta(responseString, "estado"));

                                            String msg4012 = RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue4012);

                                            xmlString = sendiTPVPCRequest("validaConfiguracionPinPad", "datosConfXML",
                                                                          tpvpcGeneration.MSG_iTPVPC_4011_4012(msg4012),
                                                                          tpvpcGeneration.getIdSesion());
                                        } while (estado2 != 0);

                                        // The last service reply carries the closing 4003. Only a
                                        // 4013 reply has its confirmation checked; any other id
                                        // leaves the update counted as done.
                                        String msgPinPad = parserCampoRespuesta(xmlString, "MsgPinPad");
                                        mensaje2 = RedCLSPupGenerationManager.MSG4003(pinPadConnection.getConfigurationPinPad(), hexToString(msgPinPad));
                                        expectedMsgIds.clear();
                                        expectedMsgIds.add(RedCLSPupUtils.MSG4013);
                                        responseValue2 = sendAndReadMsg(mensaje2, expectedMsgIds);

                                        String responseString = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue2);

                                        int responseId = Integer.parseInt(parserCampoRespuesta(responseString, "id"));
                                        if (responseId == RedCLSPupUtils.MSG4013)
                                        {
                                            int confirmation = Integer.parseInt(parserCampoRespuesta(responseString, "confirmation"));
                                            // Telecarga de software correcta
                                            if (confirmation != RedCLSPupUtils.CONFIRMACION_TELECARGA_CORRECTA)
                                            {
                                                return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedUptade, "Actualizacion de software incorrecta"));
                                            }
                                            else
                                            {
                                                Log.i(className, "Actualizacion de software correcta");
                                            }
                                        }
                                    }
                                    catch (RedCLSProcesoErroneoException e)
                                    {
                                        try
                                        {
                                            setPinPadIdle();
                                        }
                                        catch (RedCLSProcesoErroneoException idleException)
                                        {
                                            Log.w(className, "Can't put PinPad down");
                                        }

                                        // The new exception keeps the original error code and puts
                                        // a prefix on its text.
                                        return new RedCLSInitPinPadResponse(new RedCLSProcesoErroneoException("Problem in initialization / " + e.getMsgReturn(), e.getErrorCode()));
                                    }

                                    // Espera a que el PinPad aplique la actualizacion
                                    try
                                    {
                                        // Waits 55 s when the 2010 software name is APPPUP01 and
                                        // 10 s otherwise. This blocks the calling thread, and an
                                        // interrupt only shortens the wait.
                                        if ((sofwareName != null) && (sofwareName.equalsIgnoreCase("APPPUP01")))
                                        {
                                            Thread.sleep(55000);
                                        }
                                        else
                                        {
                                            Thread.sleep(10000);
                                        }
                                    }
                                    catch (InterruptedException e)
                                    {
                                        Log.w("InterruptedException", "" + e.getMessage());
                                    }

                                    // The status is TELECARGA_FINALIZADA, not OK.
                                    // buildInitResponse is not called on this path, so
                                    // offlineEnabled is not updated and no offline files are
                                    // uploaded.
                                    RedCLSInitPinPadResponse updateResponse = new RedCLSInitPinPadResponse(Integer.toString(0));
                                    updateResponse.setStatus(RedCLSGenericOperativeResponse.TELECARGA_FINALIZADA);
                                    return updateResponse;
                                }
                                // Accion 99 idles the pad and returns unInitializedPinpad as both
                                // the code text and the status, without a retry.
                                case 99:
                                {
                                    try
                                    {
                                        setPinPadIdle();
                                    }
                                    catch (RedCLSProcesoErroneoException idleException)
                                    {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    RedCLSInitPinPadResponse errorResponse = new RedCLSInitPinPadResponse(Integer.toString(RedCLSErrorCodes.unInitializedPinpad));
                                    errorResponse.setStatus(RedCLSErrorCodes.unInitializedPinpad);
                                    return errorResponse;
                                }
                                // Any other numeric Accion idles the pad. Because msgReturned is
                                // reset to null after the switch, the attempt is then repeated.
                                default:
                                    Log.i(className, "RedCLSOperativa: Accion erronea -> " + actionNumber);
                                    try
                                    {
                                        setPinPadIdle();
                                    }
                                    catch (RedCLSProcesoErroneoException idleException)
                                    {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    break;
                            }

                            // Se reintenta la inicializacion
                            msgReturned = null;
                        }
                        else
                        {
                            Log.i(className, "RedCLSOperativa: Accion erronea " + accion);

                            try
                            {
                                setPinPadIdle();
                            }
                            catch (RedCLSProcesoErroneoException idleException)
                            {
                                Log.w(className, "Can't put PinPad down");
                            }
                            RedCLSInitPinPadResponse errorResponse = new RedCLSInitPinPadResponse(Integer.toString(RedCLSErrorCodes.unInitializedPinpad));
                            errorResponse.setStatus(RedCLSErrorCodes.unInitializedPinpad);
                            return errorResponse;
                        }
                    }
                    // endregion
                }

            }
            catch (RedCLSProcesoErroneoException exception)
            {

                exception.printStackTrace();

                // Code 33 and communicationWithPinPadFailed are returned at once. sendAndReadMsg
                // throws the latter after its own retries, so the whole attempt is not repeated
                // for it.
                if ((exception.getErrorCode() == 33) || (exception.getErrorCode() == RedCLSErrorCodes.communicationWithPinPadFailed))
                {
                    return new RedCLSInitPinPadResponse(exception);
                }

                Log.e(className, "RedCLSProcesoErroneoException: " + exception.getMessage() + "->Se reintenta el envio del mensaje");

                try
                {
                    // Each repeated attempt starts from an idle pad; an idle failure is only
                    // logged.
                    setPinPadIdle();
                }
                catch (RedCLSProcesoErroneoException idleException)
                {
                    Log.w(className, "Can't put PinPad down");
                }

                // attempts is 2 on the third pass, so the third failure is returned as it is
                // instead of the generic not-finished error.
                if (attempts == 2)
                {
                    return new RedCLSInitPinPadResponse(exception);
                }

                msgReturned = null;
            }
        }

        // Reached when every attempt ended in a retry, or when the pad answered with something
        // other than 2010.
        return new RedCLSInitPinPadResponse(getExceptionFromCode(RedCLSErrorCodes.pinpadInitializationNotFinished, "Pinpad no inicializado"));
    }

    /**
     * Metodo que comprueba si el PinPad esta conectado
     *
     * @return <br>boolean connected -> True si esta conectado, false en caso contrario
     */
    public boolean isPinPadConnected()
    {
        // Delegates to the transport chosen in the constructor.
        return getPinPadConnection().isDeviceConnected();
    }

    /**
     * Metodo que produce el desenganchado del PinPad
     *
     * @return status -> Error o 0 en caso de sin problemas
     */
    public RedCLSCloseConnectionPinPadResponse cerrarConexiones()
    {
        // Unregisters the receiver, idles the pad, closes the transport and forgets the generator
        // and the saved operation. Every path returns a response with status 0 or OK; errors are
        // only logged or carried inside the response.
        RedCLSCloseConnectionPinPadResponse response;
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as on a second call. The generic catch below then takes it, and
            // setPinPadIdle is skipped.
            pinPadInterface.getContext().unregisterReceiver(bluetoothReceiver);

            // Primero intentamos cerrar el pin pad
            setPinPadIdle();

            response = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));
        }
        catch (RedCLSProcesoErroneoException e)
        {
            // An idle failure still reports status OK, with the exception attached.
            response = new RedCLSCloseConnectionPinPadResponse(e);
            response.setStatus(RedCLSGenericOperativeResponse.OK);
        }
        catch (Exception e)
        {
            Log.e("Exception closing connection", "" + e.getLocalizedMessage());
            response = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));
        }
        finally
        {
            // Cerramos la conexion fisica con el PinPad (USB, Bluetooth o WiFi)
            if (pinPadConnection != null)
            {
                // The transport is closed on every path, including after an unexpected exception.
                pinPadConnection.closeConnection();
            }
        }

        // With the generator gone, card operations report the pad as not initialized until
        // inicializarPinPad runs again.
        tpvpcGeneration = null;
        clearTransactionData();

        return response;
    }

    /**
     * Metodo que realiza el enganche con el dispositivo
     */
    public void connectWithPinPad()
    {
        // Opens the transport first, then creates the web service connection. A URL failure is
        // only logged and leaves tpvpcConnection as it was, which can be null.
        pinPadConnection.connectWithDevice();

        try
        {
            tpvpcConnection = new RedCLSiTPVPCConection(ServiceUrls.getTpvpcUrl().toString(), ServiceUrls.getNameSpaceUrl().toString());
        }
        catch (RedCLSProcesoErroneoException e)
        {
            Log.e(className, e.getMsgReturn());
        }
    }

    /**
     * Metodo que abre el proceso de lectura de tarjeta sin cifrar
     *
     * @return <br> -> Error o tarjeta valida
     */
    public RedCLSIdentificacionClienteResponse lecturaTarjetaPrivada()
    {
        // Reads a card for identification. A MSG1000 with a 0.01 amount and no proprietary data
        // starts the read, and parseCardIdentification returns card data only for unencrypted
        // cards.
        RedCLSOperativeWithCardData operativeWithCardData = new RedCLSOperativeWithCardData(0.01, "");

        if (tpvpcGeneration == null)
        {
            return new RedCLSIdentificacionClienteResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpad, "Pinpad no inicializado"));
        }

        try
        {
            byte[] mensaje = RedCLSPupGenerationManager.MSG1000(pinPadConnection.getConfigurationPinPad(), operativeWithCardData.getAmount(), operativeWithCardData.getProprietaryData());
            expectedMsgIds.clear();
            expectedMsgIds.add(RedCLSPupUtils.MSG1010);
            byte[] responseValue = sendAndReadMsg(mensaje, expectedMsgIds);

            String msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

            // parseMsgId gives -1 when the processed reply has no id, and that case also lands in
            // this error.
            if (parseMsgId(msgReturned) != RedCLSPupUtils.MSG1010)
            {
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMsgId(msgReturned) + ") no esperado, se esperaba un 1010", RedCLSErrorCodes.communicationWithPinPadFailed);
            }

            // A non-numeric estadolectura, or one without a case here, falls through to the
            // "Tarjeta no valida" response at the end.
            String estadoString = parserCampoRespuesta(msgReturned, "estadolectura");

            if (isNumeric(estadoString))
            {
                switch (Integer.parseInt(estadoString))
                {
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_ESPERANDO_LECTURA:
                        // Correcto
                        return parseCardIdentification();

                    case RedCLSPupUtils.ESTADO_1010_LECTURA_MENSAJE_INCORRECTO:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", RedCLSErrorCodes.communicationWithPinPadFailed);
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_IMPORTE_INCORRECTO:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", RedCLSErrorCodes.communicationWithPinPadFailed);
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", RedCLSErrorCodes.communicationWithPinPadFailed);
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO: //9 PinPad no operativo (NOK)
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", RedCLSErrorCodes.communicationWithPinPadFailed);
                }
            }
        }
        catch (RedCLSProcesoErroneoException exception)
        {
            return new RedCLSIdentificacionClienteResponse(exception);
        }

        return new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", RedCLSErrorCodes.creditCardNotValid));
    }

    /**
     * Metodo que realiza operaciones con tarjeta
     */
    public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData operativeWithCardData)
    {
        // Runs one card payment. MSG1000 starts the read, readCardResponse follows the card path,
        // and the result is turned into a response. xmlString can come back as a service reply, a
        // raw pad reply stored offline, a "mode||track1||track2" or "1||number||expiry" string for
        // unencrypted cards, or null.
        arcCode = "";
        String xmlString = null;
        // Reset on each operation, so a DCC choice from an earlier operation cannot send this one
        // through buildDccResponse.
        dccSelection = null;

        if (tpvpcGeneration == null)
        {
            return new RedCLSOperativeWithCardResponse(getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpad, "Pinpad no inicializado"));
        }

        try
        {
            // The amount and proprietary data go into the 1000 that starts the card read.
            byte[] mensaje = RedCLSPupGenerationManager.MSG1000(pinPadConnection.getConfigurationPinPad(), operativeWithCardData.getAmount(), operativeWithCardData.getProprietaryData());
            expectedMsgIds.clear();
            expectedMsgIds.add(RedCLSPupUtils.MSG1010);
            byte[] responseValue = sendAndReadMsg(mensaje, expectedMsgIds);

            String msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

            if (parseMsgId(msgReturned) != RedCLSPupUtils.MSG1010)
            {
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMsgId(msgReturned) + ") no esperado, se esperaba un 1010", RedCLSErrorCodes.communicationWithPinPadFailed);
            }

            String estadoString = parserCampoRespuesta(msgReturned, "estadolectura");

            if (isNumeric(estadoString))
            {
                switch (Integer.parseInt(estadoString))
                {
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_ESPERANDO_LECTURA:
                        // Correcto
                        try
                        {
                            // A failure while following the card idles the pad before the error is
                            // returned, so the pad is not left in the middle of the read.
                            xmlString = readCardResponse(operativeWithCardData);
                        }
                        catch (RedCLSProcesoErroneoException exception)
                        {
                            try
                            {
                                setPinPadIdle();
                            }
                            catch (RedCLSProcesoErroneoException e)
                            {
                                Log.w(this.getClass().getName(), "Exception in estadoResposo, not critically");
                            }
                            throw exception;
                        }
                        break;

                    case RedCLSPupUtils.ESTADO_1010_LECTURA_MENSAJE_INCORRECTO:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", RedCLSErrorCodes.communicationWithPinPadFailed);
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_IMPORTE_INCORRECTO:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", RedCLSErrorCodes.communicationWithPinPadFailed);
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", RedCLSErrorCodes.communicationWithPinPadFailed);
                    case RedCLSPupUtils.ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO: //9 PinPad no operativo (NOK)
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", RedCLSErrorCodes.communicationWithPinPadFailed);
                }
            }
        }
        catch (RedCLSProcesoErroneoException e)
        {
            return new RedCLSOperativeWithCardResponse(e);
        }

        // Accion 99 from the service becomes an error whose text is Descripcion. The code
        // TPV-PC0055 maps to noManualEntryEnabled and every other code to genericError; other
        // Accion values go on to the normal handling.
        if ((xmlString != null) && (xmlString.contains("Accion")))
        {
            String accion = parserCampoRespuesta(xmlString, "Accion");

            if ((accion != null) && !accion.equals("") && isNumeric(accion))
            {
                int accionNumber = Integer.parseInt(accion);
                String Description;
                switch (accionNumber)
                {
                    case 99:
                        Description = "" + parserCampoRespuesta(xmlString, "Descripcion");
                        int value = RedCLSErrorCodes.genericError;
                        String code = "" + parserCampoRespuesta(xmlString, "Codigo");
                        if (code.equalsIgnoreCase("TPV-PC0055"))
                        {
                            value = RedCLSErrorCodes.noManualEntryEnabled;
                        }
                        return new RedCLSOperativeWithCardResponse(new RedCLSProcesoErroneoException(Description, value));
                }
            }
        }

        // An empty result is replaced by the number of unrealizedOperation written as text, and
        // that text is passed on as the response.
        if ((xmlString != null) && (xmlString.equals("")))
        {
            xmlString = Integer.toString(RedCLSErrorCodes.unrealizedOperation);
        }

        // dccSelection is set only when readDccSelection ran during this operation. The DCC
        // response keeps xmlString as its body.
        if ((dccSelection != null) && (dccSelection.getIsDCCOperation()))
        {
            return buildDccResponse(xmlString);
        }
        else
        {
            // null means readCardResponse reached no result, for example for an unhandled 0100
            // estado or service Accion.
            if (xmlString == null)
            {
                try
                {
                    setPinPadIdle();
                }
                catch (RedCLSProcesoErroneoException e)
                {
                    Log.w(className, "Can't put PinPad down");
                }

                return new RedCLSOperativeWithCardResponse(new RedCLSProcesoErroneoException("Error respuesta operaci\u00f3n", RedCLSErrorCodes.genericError));
            }
            else
            {
                if (xmlString.contains("CodigoRespuesta"))
                    parserCampoRespuesta(xmlString, "CodigoRespuesta");
                if (xmlString.contains("Codrespauto"))
                    parserCampoRespuesta(xmlString, "Codrespauto");
                // Pad replies and service replies that carry an id field also get the amount and
                // terminal. The "||" strings have no id and give -1, so they use the one-argument
                // constructor; for example "2||<track1>||<track2>" takes the else branch.
                if (parseMsgId(xmlString) > 0)
                    return new RedCLSOperativeWithCardResponse(xmlString, operativeWithCardData.getAmount(), terminalData.getTerminal());
                else
                    return new RedCLSOperativeWithCardResponse(xmlString);
            }
        }
    }

    /**
     * Operativa de pago con referencia
     *
     * @return <br>Respuesta de la operacion o error</br>
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String Reference, double amount)
    {
        // Pays against a stored reference with a direct web service call, without the pad. When no
        // initialization ran, a generator is built with empty PUP version and 2010 fields only to
        // build this request.
        if (tpvpcGeneration == null)
        {
            tpvpcGeneration = new RedCLSiTPVPCGeneration(pinPadConnection.getConfigurationPinPad().getPetitionVersion(), getTerminalData().getFuc(), getTerminalData().getTerminal(), "", "", "", getTerminalData().merchantKey, pinPadInterface.getContext(), getTerminalData().merchantMerchantKey);
        }

        // Two decimals are forced and a comma separator becomes a dot, so 12.5 turns into "12.50"
        // even where the default locale writes "12,50".
        String amountString = new DecimalFormat("0.00").format(amount);
        amountString = amountString.replace(",", ".");

        String xml = tpvpcGeneration.msgPagoReferencia(Reference, amountString, "" + currencyCode);

        Log.d("Peticion pagoref", "" + xml);

        try
        {
            // This call uses its own connection to the petition URL rather than tpvpcConnection,
            // so connectWithPinPad is not needed for it.
            String response = new RedCLSiTPVPCConection(ServiceUrls.getSoapPetitionUrl(), "http://webservices.tpvpc.sermepa.es/").peticionPagoReferencia(ServiceUrls.getSoapPetitionUrl(), xml);

            Log.d("respuesta pagoref", "" + response);

            String message = parserCampoRespuesta(response, "mensaje");

            // The error object is built on every call but returned only when the reply text
            // contains "Error". Its message is the reply's mensaje field.
            RedCLSProcesoErroneoException e = new RedCLSProcesoErroneoException(message, RedCLSErrorCodes.genericError);

            if (response.contains("Error"))
            {
                return new RedCLSOperativeWithCardResponse(e);
            }
            else
            {
                return new RedCLSOperativeWithCardResponse(response);
            }
        }
        catch (RedCLSProcesoErroneoException e)
        {
            Log.e(className, e.getMessage());
            // Any service failure is reported as unrealizedOperation; the original message is only
            // logged.
            return new RedCLSOperativeWithCardResponse(new RedCLSProcesoErroneoException("Pago con Referencia: No se ha podido realizar la operaci\u00f3n", RedCLSErrorCodes.unrealizedOperation));
        }
    }

    //endregion

    //region Private/Helper methods

    /**
     * Metodo que anade a la respuesta los campos de la seleccion de moneda (DCC)
     */
    private String addDccFields(String xmlString, RedCLSDccSelectionData dccData)
    {
        // Copies the currency-choice data into the service reply as extra fields. Each addition
        // returns a new string. When one addition throws, the fields added before it are kept and
        // the rest are skipped; a failure at the fourth field returns a reply with only the first
        // three.
        try
        {
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "ImporteOriginal", dccData.getOriginalAmount());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "MonedaOriginal", dccData.getOriginalCurrency());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "ImporteDivisa", Double.toString(dccData.getCurrencyChangeAmount()));
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "CodigoDivisa", dccData.getCurrencyChangeCode());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "NombreDivisa", dccData.getCurrencyChangeName());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "SimboloDivisa", dccData.getCurrencyChangeSymbol());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "PorcentajeComision", dccData.getPercentageCommission());
            // When the commission is null, the value is also written under the PocentajeComision
            // spelling, the same spelling readDccSelection falls back to.
            if (dccData.getPercentageCommission() == null)
            {
                xmlString = addValueToXMLiTPVPCResponse(xmlString, "PocentajeComision", dccData.getPercentageCommission());
            }
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "TasaDivisaConComision", dccData.getCurrencyRateWithCommission());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "TasaDivisaSinComision", dccData.getCurrencyRateWithOutCommission());
            xmlString = addValueToXMLiTPVPCResponse(xmlString, "NombreEntTermAct", dccData.getNameEntTermAct());

        }
        catch (RedCLSProcesoErroneoException ignored)
        {
        }
        return xmlString;
    }

    /**
     * Metodo de envio de mensajes a iTPVPC
     */
    private String sendiTPVPCRequest(String methodName, String parameterName, String message, String session) throws RedCLSProcesoErroneoException
    {
        // Every service call in this class goes through here. The connectivity check comes first,
        // so a device without network fails at once with noInternetConnection.
        String response = "";
        if (!isConnected(pinPadInterface.getContext()))
        {
            throw new RedCLSProcesoErroneoException("No existe conectividad.", RedCLSErrorCodes.noInternetConnection);
        }
        try
        {
            response = tpvpcConnection.peticioniTPVPC(methodName, parameterName, message, session);

            // Only for PUPv16 pads outside the ENTORNO_REAL and ENTORNO_ECI environments, and only
            // when the caller passed no session, the session id is taken from the reply so that
            // later calls reuse it.
            if ((pinPadConnection.getConfigurationPinPad().getPupVersion() == RedCLSPupUtils.PUPv16) && (RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_REAL) && (RedCLSConfigurationLibrary.getiEntorno() != RedCLSConstantes.ENTORNO_ECI) && ((session == null) || (session.equals(""))))
            {
                String sessionId = parserCampoRespuesta(response, "IdSesion");
                if ((sessionId != null) && (!sessionId.equals("")))
                {
                    Log.d("mPOSLog", "NohaySession y la coge del xml: " + sessionId);
                    tpvpcGeneration.setIdSesion(sessionId);
                }
            }
        }
        catch (RedCLSProcesoErroneoException e)
        {
            // A web service communication failure runs cancelTransaction, which cancels an
            // operation already authorized, before the failure is rethrown. When peticioniTPVPC
            // itself throws, response is still the empty string, so the "denegada" test passes. A
            // failure inside cancelTransaction replaces the original exception.
            if ((e.getErrorCode() == RedCLSErrorCodes.communicationWithWebServiceFailed) && (!response.toLowerCase().contains("denegada")))
            {
                cancelTransaction();

                throw new RedCLSProcesoErroneoException(e.getMessage() + "", RedCLSErrorCodes.communicationWithWebServiceFailed);
            }
            throw e;
        }
        return response;
    }

    /**
     * Metodo que lee la tarjeta para identificar al cliente
     *
     * @return <br>Datos de la tarjeta o error</br>
     */
    private RedCLSIdentificacionClienteResponse parseCardIdentification() throws RedCLSProcesoErroneoException
    {
        // Waits, without sending anything, for the pad's card event: 0010, 0200 or 0100. Only
        // unencrypted cards produce card data. Every other case becomes an error response rather
        // than an exception, while pad read failures still throw.
        RedCLSIdentificacionClienteResponse identObject;

        ArrayList<Integer> expectedIds = new ArrayList<>();
        expectedIds.add(RedCLSPupUtils.MSG0010);
        expectedIds.add(RedCLSPupUtils.MSG0200);
        expectedIds.add(RedCLSPupUtils.MSG0100);

        byte[] responseValue = readExpectedMsg(expectedIds);

        String msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

        int id = parseMsgId(msgReturned);

        switch (id)
        {
            case RedCLSPupUtils.MSG0010:

                // isUnencryptedCard also sends 0020 to the pad, so the pad is answered whether or
                // not the card is accepted.
                if (isUnencryptedCard(msgReturned))
                {
                    String pista1 = parserCampoRespuesta(msgReturned, "pista1");
                    String pista2 = parserCampoRespuesta(msgReturned, "pista2");
                    String contactless = parserCampoRespuesta(msgReturned, "contactless");

                    //No Privada si contactless valor es 1 o 4
                    if ((contactless.equalsIgnoreCase("1")) || (contactless.equalsIgnoreCase("4")))
                    {
                        // A contactless value of "1" or "4" is refused; any other value is passed
                        // to the response as an integer.
                        return new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Modo de captura de tarjeta no v\u00e1lido", RedCLSErrorCodes.creditCardNotValid));
                    }

                    identObject = new RedCLSIdentificacionClienteResponse(Integer.valueOf(contactless), pista1, pista2, true);
                }
                else
                { // encriptado -> Tarjeta no privada
                    identObject = new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Tarjeta no privada", RedCLSErrorCodes.creditCardNotValid));
                }
                break;

            case RedCLSPupUtils.MSG0200:

                // Reset Pin Pad
                try
                {
                    // The pad gets its 0210 acknowledgement before the card data is checked; a
                    // send failure is only logged.
                    byte[] msg_0210 = MSG0210(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE, "");
                    pinPadConnection.sendMessage(msg_0210);
                }
                catch (RedCLSProcesoErroneoException e)
                {
                    Log.w(className, "Can't put PinPad down");
                }

                String isEncryptedStr = parserCampoRespuesta(msgReturned, "cifradotarjeta");

                if (Integer.valueOf(isEncryptedStr) == 0)
                {
                    String cardNumber = parserCampoRespuesta(msgReturned, "numerotarjeta");
                    String expirationDate = parserCampoRespuesta(msgReturned, "caducidad");

                    identObject = new RedCLSIdentificacionClienteResponse(1, true, cardNumber, expirationDate);
                }
                else
                {
                    identObject = new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Tarjeta no privada", RedCLSErrorCodes.creditCardNotValid));
                }

                break;

            case RedCLSPupUtils.MSG0100:
                String estado = parserCampoRespuesta(msgReturned, "estado");

                // Only estado "0002" is reported as a cancellation; any other 0100 estado means an
                // invalid card.
                if (estado.equals("0002"))
                {
                    identObject = new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Operaci\u00f3n cancelada", RedCLSErrorCodes.unrealizedOperation));
                }
                else
                {
                    identObject = new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", RedCLSErrorCodes.creditCardNotValid));
                }
                break;

            default:
                identObject = new RedCLSIdentificacionClienteResponse(new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", RedCLSErrorCodes.creditCardNotValid));
                break;
        }

        return identObject;
    }

    /**
     * Metodo de construccion de respuesta para inicializacion de PinPad
     */
    private RedCLSInitPinPadResponse buildInitResponse(String msgReturned)
    {
        // Generar objeto respuesta con los valores correspondientes
        Log.i(className, "Inicializacion correcta");
        // Success path of initialization: status OK, offline mode taken from permiteOff and, when
        // offline mode is allowed, upload of every stored offline file.
        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse(Integer.toString(0));

        initPinPadResponse.setStatus(RedCLSGenericOperativeResponse.OK);
        String permiteOff = parserCampoRespuesta(msgReturned, "permiteOff");

        // Boolean.parseBoolean treats only "true", in any case, as true, so a value such as "1"
        // leaves offline mode off.
        if ((permiteOff != null) && ((permiteOff.length() > 0)))
        {
            initPinPadResponse.setActive(Boolean.parseBoolean(permiteOff));
        }
        else
        {
            initPinPadResponse.setActive(false);
        }

        // Con el modo fuera de linea activo se suben los ficheros pendientes
        offlineEnabled = initPinPadResponse.isActive();

        if (offlineEnabled)
        {
            // The upload runs through SendOfflineFilesTask; nothing in this class deletes the
            // files afterwards.
            sendOfflineFiles();
        }

        return initPinPadResponse;
    }

    /**
     * Metodo de proceso de operacion en EMV
     */
    private String processEmvTransaction(String xmlString, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Finishes an online EMV payment. The service's MsgPinPad goes to the pad as 0110,
        // analizarTagEmv9F27 examines EMV tag 9F27 in the pad's 0101, 0111 tells the pad the
        // outcome, and the 0101 is reported back where needed before finishTransaction.
        String command;
        Boolean tagEmv9F27;

        // Saved before talking to the pad, so that a failed 0110 exchange in sendAndReadMsg can
        // find this operation's state and cancel it if the service already authorized it.
        this.rtsIdentifier = parserCampoRespuesta(xmlString, "IdentificadorRTS");
        orderNumber = parserCampoRespuesta(xmlString, "Pedido");
        transactionState = parserCampoRespuesta(xmlString, "estado");
        transactionResult = parserCampoRespuesta(xmlString, "resultado");

        // The MsgPinPad from the service reply is wrapped as 0110 and must be answered with 0101.
        byte[] mensaje0110 = MSG0110(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(xmlString, "MsgPinPad")));
        expectedMsgIds.clear();
        expectedMsgIds.add(RedCLSPupUtils.MSG0101);
        byte[] responseValue = sendAndReadMsg(mensaje0110, expectedMsgIds);

        String msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

        //Comprobar que el mensaje recibido es un 101
        if (parseMsgId(msgReturned) != RedCLSPupUtils.MSG0101)
        {
            throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + parseMsgId(msgReturned) + " donde se espera un 0101", RedCLSErrorCodes.communicationWithPinPadFailed);
        }

        // analizarTagEmv9F27 gives null when the tag is not found; true and false lead to the
        // other two branches.
        tagEmv9F27 = analizarTagEmv9F27(responseValue);

        // With no 9F27, the pad gets 0111 with 0 and the service's reply to the 0101 is returned
        // directly. finishTransaction is skipped, so the saved operation data stay set.
        if (tagEmv9F27 == null)
        { // TAG EMV 9F27 no encontrado
            Log.i(className, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacci\u00f3n.");

            //Envio MSG0111
            byte[] msg0111 = MSG0111(pinPadConnection.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
            pinPadConnection.sendMessage(msg0111);

            //Nuevo identificador RTS,estado y resultado, si los trae
            this.rtsIdentifier = parserCampoRespuesta(xmlString, "IdentificadorRTS");
            // These reads use the same xmlString as at the start of the method, so they store the
            // same values again.
            transactionState = parserCampoRespuesta(xmlString, "estado");
            transactionResult = parserCampoRespuesta(xmlString, "resultado");

            command = tpvpcGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), this.rtsIdentifier, operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode);

            return sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());
        }
        else if (tagEmv9F27)
        { // TRUE
            Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");

            String tipoInformacion = parserCampoRespuesta(msgReturned, "tipoinformacion");

            // With no tipoinformacion, the pad gets 0111 with 1 and xmlString stays the earlier
            // service reply. Otherwise the pad gets 0111 with 2 and the 0101 is reported; that
            // reply then goes to finishTransaction.
            if ((tipoInformacion == null) || (tipoInformacion.equals("")))
            {
                Log.i(className, "No se ha encontrado firma digitalizada. Transacci\u00f3n finalizada.");

                // Envio MSG0111
                byte[] msg0111 = MSG0111(pinPadConnection.getConfigurationPinPad(), 1, operativeWithCardData.getProprietaryData());
                pinPadConnection.sendMessage(msg0111);
            }
            else
            {   // Envio MSG0111
                Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");

                byte[] msg0111 = MSG0111(pinPadConnection.getConfigurationPinPad(), 2, operativeWithCardData.getProprietaryData());
                pinPadConnection.sendMessage(msg0111);

                // Nuevo identificador RTS,estado y resultado, si los trae
                this.rtsIdentifier = parserCampoRespuesta(xmlString, "IdentificadorRTS");
                transactionState = parserCampoRespuesta(xmlString, "estado");
                transactionResult = parserCampoRespuesta(xmlString, "resultado");

                command = tpvpcGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), this.rtsIdentifier, operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode);

                xmlString = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());
            }
        }
        else
        { // FALSE

            // A false 9F27 sends 0111 with 0 and reports the 0101, using the RTS identifier from
            // the first reply.
            Log.i(className, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");

            byte[] msg0111 = MSG0111(pinPadConnection.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
            pinPadConnection.sendMessage(msg0111);

            command = tpvpcGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), parserCampoRespuesta(xmlString, "IdentificadorRTS"), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode);

            // 0101 -> 101
            xmlString = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());
        }

        return finishTransaction(xmlString, operativeWithCardData);
    }

    /**
     * Metodo de proceso de operacion EMV offline (respuesta 0102 del PinPad)
     */
    private String processEmvOffline(byte[] msg, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Handles a pad 0102 reply. Only a true 9F27 goes to the service; null and false end in an
        // exception after the pad has been answered.
        Boolean tagEmv9F27 = analizarTagEmv9F27(msg);

        if (tagEmv9F27 == null)
        {
            byte[] msg0111 = MSG0111(pinPadConnection.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
            pinPadConnection.sendMessage(msg0111);
            Log.i(className, "RedCLSOperativa: No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.");
            throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_EMVOffline): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.", RedCLSErrorCodes.malformedPinPadResponse);
        }

        if (tagEmv9F27)
        {
            Log.i(className, "tagEMV9F27 TRUE");
            String response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                                tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, null),
                                                tpvpcGeneration.getIdSesion());
            DebugLog.logInfo(className, "respuestaiTPVPC0102:" + response);

            String accion = parserCampoRespuesta(response, "Accion");
            // When the service answers Accion 0, its MsgPinPad goes to the pad as 0110 without
            // waiting for a reply. Any other Accion goes straight to finishTransaction.
            if ((accion != null) && !accion.equals("") && isNumeric(accion) && (Integer.parseInt(accion) == 0))
            {
                byte[] mensaje = MSG0110(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(response, "MsgPinPad")));
                pinPadConnection.sendMessage(mensaje);
                Log.i(className, "Se ha enviado MSG0112-ERROR");
            }
            return finishTransaction(response, operativeWithCardData);
        }

        Log.i(className, "tagEMV9F27 FALSE");
        Log.i(className, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacci\u00f3n EMV OFFLINE finalizada.");
        // A false 9F27 sends the MSG0112 error form and throws transactionDeniedInPinPad; nothing
        // is reported to the service.
        byte[] msg0112 = RedCLSPupGenerationManager.MSG0112(pinPadConnection.getConfigurationPinPad(), RedCLSPupGenerationManager.MSG0112_ERROR, "");
        pinPadConnection.sendMessage(msg0112);
        throw new RedCLSProcesoErroneoException("EMVOffline denied by TAGEMV9F27 - Send MSG0112-ERROR", RedCLSErrorCodes.transactionDeniedInPinPad);
    }

    /**
     * Metodo de lectura de mensaje esperado
     */
    private byte[] readExpectedMsg(List<Integer> expectedIds) throws RedCLSProcesoErroneoException
    {
        // Only reads: nothing is sent, so a lost reply is never requested again. Up to maxRetries
        // reads are made until one has an id in expectedIds. A failed read or an unparsable id is
        // logged and counts as an attempt, and idMsgReaded and responseValue keep their last good
        // values. For example, with 0010 expected, reads giving an unexpected id, then a timeout,
        // then 0010 return the 0010 on the third read.
        int idMsgReaded = 0;
        int attempts = 0;
        byte[] responseValue = null;

        do
        {
            try
            {
                // readStreamTimeOut may throw on a timeout; the broad catch below keeps the loop
                // going.
                responseValue = pinPadConnection.readStreamTimeOut();
                idMsgReaded = Integer.parseInt(recuperaStringIdMsg(responseValue));
            }
            catch (Exception e)
            {
                Log.e(getClass().getName(), "" + e.getLocalizedMessage());
            }

            attempts++;
        }
        while ((!expectedIds.contains(idMsgReaded)) && (attempts < maxRetries));

        // The final check uses the last id that parsed, so three misses are reported as
        // communicationWithPinPadFailed.
        if (!expectedIds.contains(idMsgReaded))
        {
            throw new RedCLSProcesoErroneoException("Class:" + getClass().getName() + "The expected msg can not be read in " + maxRetries + "attempts", RedCLSErrorCodes.communicationWithPinPadFailed);
        }
        return responseValue;
    }

    /**
     * Metodo de envio de la moneda seleccionada por el titular y proceso de la respuesta
     */
    private String processCurrencyResponse(int RECIEVED_ACTION, byte[] msg, RedCLSOperativeWithCardData operativeWithCardData, String monedaTitular) throws RedCLSProcesoErroneoException
    {
        // Sends the cardholder's currency choice together with the pad message and follows the
        // service reply. Accion 5, written "05" or "5", with EnvRespPinPad "true" continues the
        // EMV exchange with the pad. Accion 16 goes to processContactless. Anything else returns
        // the reply unchanged.
        byte[] mensaje;
        String command;
        String msgReturned;
        Boolean tagEmv9F27;

        command = tpvpcGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(RECIEVED_ACTION, recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, monedaTitular);
        msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

        DebugLog.logInfo(className, "respuestaiTPVPC0100moneda:" + msgReturned);

        // Saved before the 0110 exchange, so that a failure there can cancel an authorized
        // operation.
        this.rtsIdentifier = parserCampoRespuesta(msgReturned, "IdentificadorRTS");
        this.orderNumber = parserCampoRespuesta(msgReturned, "Pedido");
        this.transactionState = parserCampoRespuesta(msgReturned, "estado");
        this.transactionResult = parserCampoRespuesta(msgReturned, "resultado");

        String accion = parserCampoRespuesta(msgReturned, "Accion");
        String responseType = parserCampoRespuesta(msgReturned, "EnvRespPinPad");
        if ((accion != null) && ((accion.equals("05")) || (accion.equals("5"))) && (responseType != null) && (responseType.equals("true")))
        {
            // arcCode is taken from this reply's MsgPinPad; readCardResponse adds it to the final
            // result.
            this.arcCode = analizarTagEmv8AARC(parserCampoRespuesta(msgReturned, "MsgPinPad"));

            mensaje = MSG0110(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(msgReturned, "MsgPinPad")));

            expectedMsgIds.clear();
            expectedMsgIds.add(RedCLSPupUtils.MSG0101);
            byte[] responseValue = sendAndReadMsg(mensaje, expectedMsgIds);

            String responseXML = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);
            //Comprobar que el mensaje recibido es un 101

            if (parseMsgId(responseXML) != RedCLSPupUtils.MSG0101)
            {
                throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + parseMsgId(responseXML) + " donde se espera un 0101", RedCLSErrorCodes.communicationWithPinPadFailed);
            }

            Log.i(className, "(DCC)Estado 0101:" + parserCampoRespuesta(responseXML, "estado"));

            tagEmv9F27 = analizarTagEmv9F27(responseValue);

            if (tagEmv9F27 == null)
            {
                // TAG EMV 9F27 no encontrado
                // Envio MSG0111
                mensaje = MSG0111(pinPadConnection.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
                pinPadConnection.sendMessage(mensaje);

                throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_TransaccionEmvDccAplicacion): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacci\u00f3n.", RedCLSErrorCodes.malformedPinPadResponse);
            }
            else if (tagEmv9F27)
            { // TRUE

                Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                String tipoInformacion = parserCampoRespuesta(responseXML, "tipoinformacion");

                // Here a null tipoinformacion leads to 0111 with 2, while processEmvTransaction
                // handles null like empty and sends 1.
                if ((tipoInformacion != null) && (tipoInformacion.equals("")))
                {
                    Log.i(className, "No se ha encontrado firma digitalizada. Transaccion finalizada.");

                    //Envio MSG0111
                    mensaje = MSG0111(pinPadConnection.getConfigurationPinPad(), 1, operativeWithCardData.getProprietaryData());
                    pinPadConnection.sendMessage(mensaje);
                }
                else
                {
                    Log.i(className, "Se ha encontrado informacion sobre la firma.");

                    //Envio MSG0111
                    mensaje = MSG0111(pinPadConnection.getConfigurationPinPad(), 2, operativeWithCardData.getProprietaryData());
                    pinPadConnection.sendMessage(mensaje);
                }
            }
            else
            { // FALSE
                Log.i(className, "El TAG EMV 9F27 ha denegado la transacci\u00f3n. Transacc\u00f3n finalizada.");

                // Envio MSG0111
                mensaje = MSG0111(pinPadConnection.getConfigurationPinPad(), 0, operativeWithCardData.getProprietaryData());
                pinPadConnection.sendMessage(mensaje);

                // 0101 -> 101
                command = tpvpcGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), parserCampoRespuesta(msgReturned, "IdentificadorRTS"), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode);
                // Only the false-9F27 path reports the 0101 to the service; the true path passes
                // the earlier reply to finishTransaction.
                msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

                DebugLog.logInfo(className, "respuestaiTPVPC0101:" + msgReturned);
            }

            return finishTransaction(msgReturned, operativeWithCardData);
        }
        else if ((accion != null) && (accion.equals("16")) && (responseType != null) && (responseType.equals("true")))
        {
            return processContactless(msgReturned, operativeWithCardData);
        }

        return msgReturned;
    }

    /**
     * Metodo de proceso de la respuesta al mensaje 0200
     */
    private String processOnlineResponse0200(byte[] msg, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Handles a 0200 read: reports it, then follows the numeric Accion of the reply. 22 asks
        // the interface for a deferred-payment code, 13 acknowledges and reports again, 14 shows
        // options on the pad, and 15 asks the interface for the currency. Any other value idles
        // the pad and throws.
        byte[] mensaje;
        String command;

        String response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                            tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, null),
                                            tpvpcGeneration.getIdSesion());

        String accion = parserCampoRespuesta(response, "Accion");

        if ((accion == null) || accion.equalsIgnoreCase("") || !isNumeric(accion))
            throw new RedCLSProcesoErroneoException("La acci\u00f3n contenida en el mensaje de respuesta al 0200 no es v\u00e1lida", RedCLSErrorCodes.communicationWithWebServiceFailed);

        String recievedDCC;
        int RECIEVED_ACTION = Integer.parseInt(accion);
        DebugLog.logInfo(className, "respuestaiTPVPC0200 con accion : " + RECIEVED_ACTION + "  " + response);
        switch (RECIEVED_ACTION)
        {
            case 22: // Pago aplazado

                // The data are built with 3 here, with 2 in processMagneticRead and with 1 in
                // processDeferPayment.
                RedCLSDeferPaymentData deferPaymentData = new RedCLSDeferPaymentData(response, 3);

                // The code the interface returns must be one the service offered; otherwise
                // misCodeDeferPayment is thrown before anything is sent.
                recievedDCC = pinPadInterface.selectionDeferPayment(deferPaymentData);

                // Comprobar codigo pago aplazado recibido
                if (!deferPaymentData.hasDeferPaymentCode(recievedDCC))
                    throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + recievedDCC + " el cual no esta entre los posibles.", RedCLSErrorCodes.misCodeDeferPayment);

                response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                             tpvpcGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(RECIEVED_ACTION, recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, recievedDCC),
                                             tpvpcGeneration.getIdSesion());

                //Envio mensaje OK
                mensaje = MSG0210(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE, "");
                // In this case the pad's 0210 goes out after the service reply; in cases 13, 14
                // and 15 it goes out before.
                pinPadConnection.sendMessage(mensaje);

                // Condicion de envio de mensaje
                if (parserCampoRespuesta(response, "Accion").equals("17"))
                {
                    // Accion 17 sends the reply's MsgPinPad to the pad as 0070 and waits for 0080.
                    // If pendingDisplayMessage is already set, sendPendingMessage sends msg as it
                    // is instead. Accion 10 with DatosVisor stores MensajeSalida for
                    // finishTransaction to show.
                    sendPendingMessage(response, msg, operativeWithCardData);
                }
                else if ((parserCampoRespuesta(response, "Accion").equals("10")) && (response.contains("DatosVisor")))
                {
                    pendingDisplayMessage = parserCampoRespuesta(response, "MensajeSalida");
                }

                String iTPVPCResponse = finishTransaction(response, operativeWithCardData);

                DebugLog.logInfo(className, "respuestaiTPVPC0200_22:" + iTPVPCResponse);
                return iTPVPCResponse;

            case 13: // Mensaje a pantalla

                //Enviamos Mensaje OK
                mensaje = MSG0210(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE, "");
                pinPadConnection.sendMessage(mensaje);

                command = tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(RECIEVED_ACTION, recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, null);

                response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

                DebugLog.logInfo(className, "respuestaiTPVPC0200_13:" + response);

                // Condicion de envio de mensaje
                if (parserCampoRespuesta(response, "Accion").equals("17"))
                {
                    sendPendingMessage(response, msg, operativeWithCardData);
                }
                else if ((parserCampoRespuesta(response, "Accion").equals("10")) && (response.contains("DatosVisor")))
                {
                    pendingDisplayMessage = parserCampoRespuesta(response, "MensajeSalida");
                }

                return finishTransaction(response, operativeWithCardData);

            case 14: // Seleccion de opciones

                String msgOptions = parserCampoRespuesta(response, "MsgPinPad");

                mensaje = RedCLSPupGenerationManager.MSG1002(pinPadConnection.getConfigurationPinPad(), hexToString(msgOptions));
                expectedMsgIds.clear();
                expectedMsgIds.add(RedCLSPupUtils.MSG1012);
                byte[] selectionValue = sendAndReadMsg(mensaje, expectedMsgIds);

                String responseXML = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), selectionValue);

                // Option 1 counts as choosing DCC. Any other value, including the 0 returned for
                // an unreadable option, is sent as false.
                boolean selectedDcc = (parseSelectedOption(responseXML) == 1);

                //Envio mensaje OK
                mensaje = MSG0210(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE, "");
                pinPadConnection.sendMessage(mensaje);

                response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", tpvpcGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(RECIEVED_ACTION, recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, selectedDcc + ""), tpvpcGeneration.getIdSesion());

                // Condicion de envio de mensaje
                if (parserCampoRespuesta(response, "Accion").equals("17"))
                {
                    sendPendingMessage(response, msg, operativeWithCardData);
                }
                else if ((parserCampoRespuesta(response, "Accion").equals("10")) && (response.contains("DatosVisor")))
                {
                    pendingDisplayMessage = parserCampoRespuesta(response, "MensajeSalida");
                }

                return finishTransaction(response, operativeWithCardData);

            case 15: // Seleccion de moneda -> DCC

                //Envio mensaje OK
                mensaje = MSG0210(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE, "");
                pinPadConnection.sendMessage(mensaje);

                // readDccSelection throws when the interface returns no currency or an unknown
                // one; by then the 0210 has already been sent.
                recievedDCC = readDccSelection(response);

                response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", tpvpcGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(RECIEVED_ACTION, recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, recievedDCC), tpvpcGeneration.getIdSesion());

                // Here the DCC fields are added after finishTransaction, whereas
                // processMagneticRead adds them before it.
                DebugLog.logInfo(className, "respuestaiTPVPC0200_15:" + response);

                //Anadir campos DCC
                return addDccFields(finishTransaction(response, operativeWithCardData), dccSelection);
            default:

                try
                {
                    // The pad is idled before the exception so that it does not stay waiting after
                    // an unknown action.
                    setPinPadIdle();
                }
                catch (RedCLSProcesoErroneoException e)
                {
                    Log.w(className, "Can't put PinPad down");
                }

                throw new RedCLSProcesoErroneoException("La acci\u00f3n contenida en el mensaje de respuesta al 0200 es: " + RECIEVED_ACTION + ", no es v\u00e1lido", RedCLSErrorCodes.communicationWithWebServiceFailed);
        }
    }

    /**
     * Metodo de envio de mensaje pendiente a PinPad
     */
    private void sendPendingMessage(String msgReturned, byte[] responseValue, RedCLSOperativeWithCardData operativeWithCardData)
    {
        // Shows a message on the pad and waits for its 0080. With no pending display message, the
        // reply's MsgPinPad is wrapped as 0070; with one pending, responseValue is sent as it is.
        // Failures are only printed, and pendingDisplayMessage is cleared only after a successful
        // exchange.
        try
        {
            byte[] mensaje = responseValue;
            if (pendingDisplayMessage == null)
            {
                mensaje = RedCLSPupGenerationManager.MSG0070(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(msgReturned, "MsgPinPad")));
            }
            expectedMsgIds.clear();
            expectedMsgIds.add(RedCLSPupUtils.MSG0080);
            sendAndReadMsg(mensaje, expectedMsgIds);

            pendingDisplayMessage = null;
        }
        catch (RedCLSProcesoErroneoException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Metodo para tratar con mensajes fraccionados
     *
     * @param sentMessage Mensaje a ser enviado fraccionadamente
     * @param expectedIds Mensajes esperados
     * @param sizeBuffer  Tamano del buffer del PinPad
     */
    private byte[] readFractionatedMsg(String sentMessage, List<Integer> expectedIds, int sizeBuffer)
            throws RedCLSProcesoErroneoException
    {
        // Like sendAndReadMsg, except that each attempt sends sentMessage in pieces of sizeBuffer
        // through sendMessageFractionated before reading. A matching id ends the loop at once; a
        // timeout or an unexpected id costs one attempt. An unparsable id stops the loop without
        // counting the attempt, so that reply is returned without an exception. After maxRetries
        // attempts the pad is idled, which sendAndReadMsg does not do, and
        // communicationWithPinPadFailed is thrown.
        int attempts = 0;
        byte[] responseValue = null;
        boolean keepTrying;
        int id;

        do
        {
            pinPadConnection.sendMessageFractionated(pinPadConnection, sentMessage, sizeBuffer);
            keepTrying = true;

            try
            {
                responseValue = pinPadConnection.readStreamTimeOut();

                try
                {
                    id = Integer.parseInt(recuperaStringIdMsg(responseValue));
                }
                catch (NumberFormatException e)
                {
                    Log.w(className, "NumberFormatException in getting ID msg.");
                    // Un identificador ilegible termina los reintentos
                    keepTrying = false;
                    // In a do-while, continue jumps to the condition. With keepTrying false the
                    // loop ends there, and attempts is not incremented.
                    continue;
                }
                if (expectedIds.contains(id))
                {
                    break;
                }
            }
            catch (TimeoutException e)
            {
                Log.e(getClass().getName(), "Exception in recieve or send msg, retrying the last msg send to PinPad if possible");
            }

            attempts++;
        }
        while (keepTrying && (attempts < maxRetries));

        // attempts reaches maxRetries only when every attempt timed out or returned an unexpected
        // id. With 3 retries, two timeouts followed by a matching id leave the loop with attempts
        // at 2.
        if (attempts == maxRetries)
        {
            try
            {
                setPinPadIdle();
            }
            catch (RedCLSProcesoErroneoException e)
            {
                Log.w(className, "Can't put PinPad down");
            }

            throw new RedCLSProcesoErroneoException("Class:" + getClass().getName() + " No more retries possible, the expected response msg can not be read" + " in " + maxRetries + "attempts", RedCLSErrorCodes.communicationWithPinPadFailed);
        }
        return responseValue;
    }

    /**
     * Metodo de finalizacion de transaccion
     */
    private String finishTransaction(String iTPVPCResponse, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Ends every online card path. When the reply calls for the signature screen, it is shown
        // on the pad and the 0040 is reported if a signature was captured; any pending display
        // message is shown; and the saved operation data are cleared in every case. After this
        // call, sendAndReadMsg can no longer cancel the operation.
        String accion = parserCampoRespuesta(iTPVPCResponse, "Accion");
        String pinPadMsg = parserCampoRespuesta(iTPVPCResponse, "MsgPinPad");

        // && binds tighter than ||, so the test reads: Accion is "10", or MsgPinPad starts with
        // "0030" and has more than 4 characters, or starts with "30303330" and has more than 9. A
        // MsgPinPad of exactly "0030" fails the length test and skips the signature step.
        if ((accion != null) && accion.equals("10") ||
            (pinPadMsg != null) && (((pinPadMsg.length() > 4) && (pinPadMsg.substring(0, 4).equals("0030"))) ||
                                    ((pinPadMsg.length() > 9) && (pinPadMsg.substring(0, 8).equals("30303330")))))
        {
            // Pantalla de firma
            byte[] mensaje = MSGSWithoutHeaders(pinPadConnection.getConfigurationPinPad(), hexToString(pinPadMsg));
            expectedMsgIds.clear();
            expectedMsgIds.add(RedCLSPupUtils.MSG0040);

            byte[] responseValue = sendAndReadMsg(mensaje, expectedMsgIds);

            String responseXML = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

            String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(responseXML, "longitudFirma");

            // An empty value, "0000" or any numeric zero length means no signature; only the
            // pending display message is sent then.
            if ((longitudFirma == null) || (longitudFirma.equalsIgnoreCase("")) ||
                (longitudFirma.equals("0000")) || (Integer.parseInt(longitudFirma) == 0))

            {
                if (pendingDisplayMessage != null)
                {
                    sendPendingMessage(iTPVPCResponse, MSGSWithoutHeaders(pinPadConnection.getConfigurationPinPad(), hexToString(pendingDisplayMessage)), operativeWithCardData);
                }
            }
            else
            {
                // IdentificadorRTS is read from inside the <PinPad> element; the +9 keeps the
                // whole closing "</PinPad>" tag, which is 9 characters long. A reply without that
                // element makes indexOf return -1, and substring throws.
                String pinPadBlock = iTPVPCResponse.substring(iTPVPCResponse.indexOf("<PinPad>"), iTPVPCResponse.indexOf("</PinPad>") + 9);
                String rtsId = RedCLSXmlParser.parserCampoRespuesta(pinPadBlock, "IdentificadorRTS");
                String rtsAdditionalData = RedCLSXmlParser.parserCampoRespuesta(iTPVPCResponse, "DatosAdicionales");

                // The 0040 is reported with action 10, the same value that selects the signature
                // screen above.
                final int ACTION_TO_SEND = 10;
                String msgSignWS = tpvpcGeneration.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), rtsId, operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, rtsAdditionalData, ACTION_TO_SEND);
                iTPVPCResponse = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", msgSignWS, tpvpcGeneration.getIdSesion());

                if (pendingDisplayMessage != null)
                {
                    sendPendingMessage(iTPVPCResponse, MSGSWithoutHeaders(pinPadConnection.getConfigurationPinPad(), hexToString(pendingDisplayMessage)), operativeWithCardData);
                }
            }
        }

        // Clearing the data here closes the window in which a later pad failure could cancel this
        // operation.
        clearTransactionData();
        return iTPVPCResponse;
    }

    /**
     * Metodo de retencion de operacion para procesarla despues
     */
    private void storeOfflineOperation(RedCLSOperativeWithCardData operativeWithCardData, byte[] msg)
    {
        // Keeps a card operation for later upload when offline mode is on and there is no network.
        // The pad is answered locally according to the read type, then the headerless pad message
        // is appended to the current offline file with the amount and date. Pad errors are only
        // logged, so the record is written even when the pad was not answered.
        int pendingOperationsCount;

        String xmlString = RedCLSPupUtils.recuperaMsgSinCabeceras(msg);

        try
        {
            // The read type comes from the message's first four characters. Any other type is
            // stored without an answer to the pad.
            if (xmlString.startsWith("0100"))
            {
                byte[] mensaje = finalizacionOffline(msg);

                // When the character at index 8 of a 0100 is "1", the closing message is sent
                // without waiting. Otherwise the pad must answer with 0101 before 0111 with 1 is
                // sent.
                if (xmlString.substring(8, 9).equalsIgnoreCase("1"))
                {
                    pinPadConnection.sendMessage(mensaje);
                }
                else
                {
                    // expectedMsgIds is not cleared here, so the ids left from the previous
                    // exchange are accepted as well.
                    expectedMsgIds.add(RedCLSPupUtils.MSG0101);
                    sendAndReadMsg(mensaje, expectedMsgIds);

                    mensaje = MSG0111(pinPadConnection.getConfigurationPinPad(), 1, operativeWithCardData.getProprietaryData());

                    pinPadConnection.sendMessage(mensaje);
                }
            }
            else if (xmlString.startsWith("0200"))
            {
                byte[] mensaje = MSG0210(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE, "");
                pinPadConnection.sendMessage(mensaje);
            }
            else if (xmlString.startsWith("0010"))
            {
                byte[] mensaje = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
                pinPadConnection.sendMessage(mensaje);
            }
        }
        catch (RedCLSProcesoErroneoException e)
        {
            // Continue retaining operation
            Log.w("operativaConTarjeta_Transaccion Offline", "Error in sending message but the operation is finished - Return the response.");
        }

        if (!hasReadPerms(pinPadInterface.getContext()) || !hasWritePerms(pinPadInterface.getContext()))
        {
            // The context is cast to Activity, so a non-Activity context throws ClassCastException
            // here. The permission request is asynchronous, and its result is not awaited.
            ActivityCompat.requestPermissions((Activity) pinPadInterface.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        // The offline folder is the app's own (getExternalFilesDir), so it is written with or
        // without the permissions
        pendingOperationsCount = countOfflineOperations();

        // An empty current file first gets lastMsg, the last 2010, as its header. The count is the
        // number of "|" characters in the file.
        if (pendingOperationsCount == 0)
        {
            writeOfflineFile(lastMsg, pendingOperationsCount);
        }

        writeOfflineFile(buildTransactionRecord(operativeWithCardData.getAmount(), xmlString, pendingOperationsCount), pendingOperationsCount);
    }

    /**
     * Metodo que genera el mensaje 0110 de cierre de una operacion "offline"
     */
    private byte[] finalizacionOffline(byte[] msg)
    {
        // Builds the pad's closing message for a stored 0100 from fixed headerless templates. One
        // form is used when responseProcess shows the operation was not authorized offline; the
        // other, carrying a code from generateCodAut, when it was. If processing the message
        // fails, the not-authorized form is used.
        String xmlString = RedCLSPupUtils.recuperaMsgSinCabeceras(msg);
        xmlString.substring(8, 9).equalsIgnoreCase("1");
        try
        {
            if (!TpvLibUtils.isOperationAuthorizedOffline(RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), msg)))
            {
                return RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110002600088A023035%%@000", false);
            }
            return RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110006600248A0259338906" + RedCLSiTPVPCUtils.generateCodAut(xmlString) + "0003%4155544F52495A414441%@000", false);
        }
        catch (RedCLSProcesoErroneoException e)
        {
            e.printStackTrace();
            return RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110002600088A023035%%@000", false);
        }
    }

    /**
     * Metodo que compone el registro de una operacion "offline"
     */
    private String buildTransactionRecord(double amount, String msg, int pendingOperationsCount)
    {
        // Record layout: an optional "|" marker, the amount with a dot separator passed to
        // completarCerosIzquierda with width 13, the date as yyyyMMdd, then the headerless pad
        // message. The marker is added only while the file holds fewer than 10 markers, which is
        // what countOfflineOperations counts.
        StringBuilder builder = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        if (pendingOperationsCount < 10)
        {
            builder.append("|");
        }
        DecimalFormat amountFormat = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // Forcing "." makes the amount the same in every locale, so 5.5 formats as "5.50", not
        // "5,50".
        symbols.setDecimalSeparator('.');
        amountFormat.setDecimalFormatSymbols(symbols);
        return builder.append(RedCLSPupUtils.completarCerosIzquierda(amountFormat.format(amount), 13))
                .append(dateFormat.format(new Date())).append(msg).toString();
    }

    /**
     * Metodo de escritura en el fichero de operaciones "offline"
     */
    private void writeOfflineFile(String data, int pendingOperationsCount)
    {
        // Appends data to offlineFile. When the count passed in is 10 or more,
        // buildOfflineFileName supplies a new name, a recursive call with count 0 writes lastMsg
        // to the new file as its header, and data is appended after it. Errors are only printed.
        try
        {
            // Con 10 operaciones se empieza un fichero nuevo
            if (pendingOperationsCount >= 10)
            {
                // Trace: a header plus ten marked records gives a count of 10. The eleventh record
                // is built without "|", a new file gets the header, and that record becomes its
                // first, unmarked entry. If the old file was fichOff0 and is the only file in the
                // folder, the new one is fichOff1.
                String fileName = buildOfflineFileName();
                offlineFile = new File(offlineDir.getPath(), fileName);
                writeOfflineFile(lastMsg, 0);
            }
            // Append mode: FileOutputStream creates the file when it is missing and otherwise adds
            // to its end.
            FileOutputStream stream = new FileOutputStream(offlineFile, true);
            stream.write(data.getBytes());
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Metodo de comprobacion de tarjeta no encriptada
     */
    private boolean isUnencryptedCard(String msgReturned)
    {
        // Solicitar al PinPad que ponga fuera de servicio -> MSG0020
        try
        {
            // Sends 0020 before the check, so calling this answers the pad's 0010 as a side
            // effect; on the unencrypted path no other 0020 is sent.
            byte[] mensaje = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
            pinPadConnection.sendMessage(mensaje);
        }
        catch (RedCLSProcesoErroneoException e)
        {
            Log.w(className, "Can't put PinPad down");
        }

        String isEncrypted = parserCampoRespuesta(msgReturned, "cifrado");

        // Only a "cifrado" value of 0 counts as unencrypted; Integer.valueOf throws
        // NumberFormatException for a missing or non-numeric field.
        return Integer.valueOf(isEncrypted) == 0;
    }

    /**
     * Metodo de envio de mensaje y lectura de la respuesta esperada
     */
    private byte[] sendAndReadMsg(byte[] sentMessage, List<Integer> expectedMsgIds) throws RedCLSProcesoErroneoException
    {
        // Sends sentMessage and reads one reply per attempt, up to maxRetries, resending after a
        // timeout or an unexpected id. With 3 retries: a timeout (attempts 1), a wrong id (2) and
        // another timeout (3) end the loop and throw. Send failures are not caught here and leave
        // the method at once.
        int attempts = 0;
        byte[] responseValue = null;
        boolean keepTrying;
        int id;

        do
        {
            pinPadConnection.sendMessage(sentMessage);
            keepTrying = true;

            try
            {
                responseValue = pinPadConnection.readStreamTimeOut();

                try
                {
                    id = Integer.parseInt(recuperaStringIdMsg(responseValue));
                }
                catch (NumberFormatException e)
                {
                    Log.w(className, "NumberFormatException in getting ID msg.");
                    // Un identificador ilegible termina los reintentos
                    keepTrying = false;
                    // continue jumps to the while test, which is false because keepTrying was
                    // cleared, so the raw reply is returned with attempts below maxRetries.
                    continue;
                }

                if (expectedMsgIds.contains(id))
                {
                    break;
                }
            }
            catch (TimeoutException e)
            {
                Log.e(getClass().getName(), "Exception in recieve or send msg, retrying the last msg send to PinPad if possible " + attempts);
            }

            attempts++;
        }
        while (keepTrying && (attempts < maxRetries));

        if (attempts == maxRetries)
        {

            // When the failed request was a 0110 and the saved state is "F" with the result
            // "autorizada", cancelTransaction runs before the error is thrown. A Bluetooth
            // transport is also marked as disconnected.
            if (Integer.parseInt(recuperaMsgSinCabeceras(sentMessage).substring(0, 4)) == RedCLSPupUtils.MSG0110)
            {
                if ((transactionState != null) && (transactionState.equals("F")))
                {
                    if (transactionResult.equalsIgnoreCase("autorizada"))
                    {
                        // Anular operativa
                        cancelTransaction();
                    }
                }
                if (pinPadConnection instanceof RedCLSConnectionPinPadBluetooth)
                {
                    ((RedCLSConnectionPinPadBluetooth) pinPadConnection).setIsConnected(false);
                }
                // This failure uses unrealizedOperation. Failures of other requests give
                // communicationWithPinPadFailed, the code inicializarPinPad returns without a
                // retry.
                throw new RedCLSProcesoErroneoException("Class:" + getClass().getName() + "Operacion anulada por no poder comunicarse con el pinpad", RedCLSErrorCodes.unrealizedOperation);
            }
            else
            {
                throw new RedCLSProcesoErroneoException("Class:" + getClass().getName() +
                                                        " No more retries possible, the expected response msg can not be read" +
                                                        " in " + maxRetries +
                                                        "attempts", RedCLSErrorCodes.communicationWithPinPadFailed);
            }
        }
        return responseValue;
    }

    /**
     * Metodo de anulacion de la ultima operacion si consta como autorizada
     */
    private void cancelTransaction() throws RedCLSProcesoErroneoException
    {
        // Waits 3 s, queries today's operations, and cancels only when the first entry in the list
        // has this operation's order number, state "F" and result "AUTORIZADA". The cancellation
        // goes to the WSDL URL through its own connection and must answer resultado "Autorizada";
        // otherwise genericError is thrown.
        try
        {
            Thread.sleep(3000L);
        }
        catch (InterruptedException e)
        {
            Log.w("Error general", "Error al anular la operaci\u00f3n");
        }

        // Start and end are both the current date. Only the first entry is compared, so whether a
        // match is found depends on the order in which the query service lists operations.
        RedCLSQueryData queryData = new RedCLSQueryData(terminalData, new Date(), new Date());
        RedCLSDateQueryResponse queryResponse = RedCLSQueryManager.peticionConsultaFecha(pinPadInterface.getContext(), queryData);

        // A missing or empty list is not an error; the method then returns without cancelling
        // anything.
        if ((queryResponse.getTransactionDataList() != null) && (queryResponse.getTransactionDataList().size() > 0))
        {
            RedCLSTransactionData transactionData = queryResponse.getTransactionDataList().get(0);

            if (transactionData.getOrder().equalsIgnoreCase(orderNumber) && transactionData.getState().equalsIgnoreCase("F")
                && transactionData.getResult().equalsIgnoreCase("AUTORIZADA"))
            {
                // Needs an initialized generator, even though tpvpcConnection builds the request.
                if (tpvpcGeneration == null)
                {
                    throw getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpad, "operativaConTarjeta: No se ha realizado una inicilizaci\u00f3n antes de realizar la operativa");
                }

                String request = tpvpcConnection.msgAnulacion(RedCLSiTPVPCGeneration.TIPO_OPERACION_ANULACION, rtsIdentifier, orderNumber, terminalData);
                Log.d("peticion anulacion", "" + request);

                String response = new RedCLSiTPVPCConection(ServiceUrls.getSoapWsdlUrl(), "http://webservices.tpvpc.sermepa.es/")
                        .peticionAnulacion(ServiceUrls.getSoapWsdlUrl(), request);
                Log.i("Operacion anulada", "" + response);

                String result = parserCampoRespuesta(response, "resultado");
                if ((result == null) || !result.equalsIgnoreCase("Autorizada"))
                {
                    throw getExceptionFromCode(RedCLSErrorCodes.genericError, "Error al anular la operaci\u00f3n");
                }

                Log.d("", "Operacion anulada por no poder comunicarse con el pinpad");
                // Clearing the data stops a second cancellation of the same order.
                clearTransactionData();
            }
        }
    }

    /**
     * Metodo que devuelve la version especifica del PinPad
     */
    private String getPupVersionName(int version)
    {
        // Unknown versions map to "6.1", the same name as PUPv16.
        String pupVersionName;

        switch (version)
        {
            case RedCLSPupUtils.PUPv14:
                pupVersionName = "4.1";
                break;
            case RedCLSPupUtils.PUPv15:
                pupVersionName = "5.1";
                break;
            case RedCLSPupUtils.PUPv16:
                pupVersionName = "6.1";
                break;
            default:
                pupVersionName = "6.1";
                break;
        }
        return pupVersionName;
    }

    /**
     * Metodo de proceso de la respuesta a la lectura de banda (mensaje 0010)
     */
    private String processMagneticRead(byte[] message, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Reports a stripe read (0010) to the service and follows the numeric Accion. 9 offers
        // options on the pad, 11 asks the interface for the currency, 8 and 12 acknowledge with
        // 0020 and report again, and 21 asks for a deferred-payment code. A reply without Accion,
        // or with an empty, non-numeric or unhandled value, throws
        // communicationWithWebServiceFailed; for an unhandled value the pad is idled first.
        String command;
        String accion;
        byte[] mensaje;
        String msgReturned;

        command = tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(message), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, null);
        msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

        DebugLog.logInfo(className + " lectura banda", "respuestaiTPVPC0010:" + msgReturned);

        if (msgReturned.contains("Accion"))
        {
            accion = parserCampoRespuesta(msgReturned, "Accion");

            if ((accion == null) || accion.equals("") || !isNumeric(accion))
            {
                throw new RedCLSProcesoErroneoException("La acci\u00f3n contenida en el mensaje de respuesta no es v\u00e1lida", RedCLSErrorCodes.communicationWithWebServiceFailed);
            }

            int RECIEVED_ACTION = Integer.parseInt(accion);

            switch (RECIEVED_ACTION)
            {
                case 9: // Seleccion de opcion

                    // Extraer Mensaje a enviar al PinPad -> MensajePinPad
                    mensaje = RedCLSPupGenerationManager.MSG1002(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(msgReturned, "MsgPinPad")));

                    expectedMsgIds.clear();
                    expectedMsgIds.add(RedCLSPupUtils.MSG1012);
                    byte[] selectionValue = sendAndReadMsg(mensaje, expectedMsgIds);

                    msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), selectionValue);

                    // Option 1 counts as DCC. The pad's 0020 acknowledgement goes out after the
                    // option is read and before the service call.
                    boolean isDcc = (parseSelectedOption(msgReturned) == 1);

                    //Envio mensaje OK
                    mensaje = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
                    pinPadConnection.sendMessage(mensaje);

                    // Peticion a iTPVPC

                    command = tpvpcGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(RECIEVED_ACTION, recuperaMsgSinCabeceras(message), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, isDcc + "");

                    msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

                    // Mensaje OK
                    if (parserCampoRespuesta(msgReturned, "Accion").equals("17"))
                    {
                        sendPendingMessage(msgReturned, message, operativeWithCardData);
                    }
                    else if ((parserCampoRespuesta(msgReturned, "Accion").equals("10")) && (msgReturned.contains("DatosVisor")))
                    {
                        pendingDisplayMessage = parserCampoRespuesta(msgReturned, "MensajeSalida");
                    }

                    return finishTransaction(msgReturned, operativeWithCardData);

                case 11: // Seleccion de moneda -> DCC

                    //Envio mensaje OK
                    mensaje = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
                    pinPadConnection.sendMessage(mensaje);

                    String recievedDCC = readDccSelection(msgReturned);

                    msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", tpvpcGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(RECIEVED_ACTION, recuperaMsgSinCabeceras(message), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, recievedDCC), tpvpcGeneration.getIdSesion());

                    // Saved so that a failure during the signature step can cancel an authorized
                    // operation. The DCC fields are then added before finishTransaction, not after
                    // it as in processOnlineResponse0200.
                    rtsIdentifier = parserCampoRespuesta(msgReturned, "IdentificadorRTS");
                    orderNumber = parserCampoRespuesta(msgReturned, "Pedido");
                    transactionState = parserCampoRespuesta(msgReturned, "estado");
                    transactionResult = parserCampoRespuesta(msgReturned, "resultado");

                    msgReturned = addDccFields(msgReturned, dccSelection);

                    // Mensaje OK
                    if (parserCampoRespuesta(msgReturned, "Accion").equals("17"))
                    {
                        sendPendingMessage(msgReturned, message, operativeWithCardData);
                    }
                    else if ((parserCampoRespuesta(msgReturned, "Accion").equals("10")) && (msgReturned.contains("DatosVisor")))
                    {
                        pendingDisplayMessage = parserCampoRespuesta(msgReturned, "MensajeSalida");
                    }

                    return finishTransaction(msgReturned, operativeWithCardData);

                case 8: // Operacion contactless

                    // Ponemos fuera de servicio el PinPad
                    mensaje = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
                    pinPadConnection.sendMessage(mensaje);

                    command = tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(RECIEVED_ACTION, recuperaMsgSinCabeceras(message), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, null);

                    msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

                    Log.i(className, "Envio 0010 con acci\u00f3n 8");
                    DebugLog.logInfo(className, "respuestaiTPVPC0010_8:" + msgReturned);

                    if (parserCampoRespuesta(msgReturned, "Accion").equals("17"))
                    {
                        sendPendingMessage(msgReturned, message, operativeWithCardData);
                    }
                    else if ((parserCampoRespuesta(msgReturned, "Accion").equals("10")) && (msgReturned.contains("DatosVisor")))
                    {
                        pendingDisplayMessage = parserCampoRespuesta(msgReturned, "MensajeSalida");
                    }

                    return finishTransaction(msgReturned, operativeWithCardData);

                case 12: // Retirada beneficiario

                    // Ponemos fuera de servicio el PinPad
                    mensaje = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
                    pinPadConnection.sendMessage(mensaje);

                    // Only when EnvRespPinPad is "true" does the pad get the MsgPinPad as 0050.
                    // Otherwise the reply is returned without finishTransaction.
                    String RESPRetirada = parserCampoRespuesta(msgReturned, "EnvRespPinPad");

                    if ((RESPRetirada != null) && (RESPRetirada.equals("true")))
                    {
                        // Extraer Mensaje a enviar al PinPad -> MensajePinPad
                        byte[] msg_Retirada = MSG0050(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(msgReturned, "MsgPinPad")));

                        expectedMsgIds.clear();
                        expectedMsgIds.add(RedCLSPupUtils.MSG0060);
                        byte[] responseValue = sendAndReadMsg(msg_Retirada, expectedMsgIds);

                        String response_Retirada = RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue);

                        // The pad's headerless 0060 is converted with asciiToHex before it is
                        // placed in the report.
                        response_Retirada = RedCLSiTPVPCUtils.asciiToHex(response_Retirada);

                        command = tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(RECIEVED_ACTION, recuperaMsgSinCabeceras(message), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, response_Retirada);

                        msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

                        // Condicion de envio de mensaje
                        if (parserCampoRespuesta(msgReturned, "Accion").equals("17"))
                        {
                            sendPendingMessage(msgReturned, message, operativeWithCardData);
                        }
                        else if ((parserCampoRespuesta(msgReturned, "Accion").equals("10")) && (msgReturned.contains("DatosVisor")))
                        {
                            pendingDisplayMessage = parserCampoRespuesta(msgReturned, "MensajeSalida");
                        }

                        return finishTransaction(msgReturned, operativeWithCardData);
                    }
                    else
                    {
                        return msgReturned;
                    }

                case 21: // Pago aplazado

                    // The pad is acknowledged with 0020 only after the service reply.
                    RedCLSDeferPaymentData deferPaymentData = new RedCLSDeferPaymentData(msgReturned, 2);

                    String deferPaymentCode = pinPadInterface.selectionDeferPayment(deferPaymentData);

                    // Comprobar codigo pago aplazado recibido
                    if (!deferPaymentData.hasDeferPaymentCode(deferPaymentCode))
                        throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + deferPaymentCode + " el cual no esta entre los posibles.", RedCLSErrorCodes.misCodeDeferPayment);

                    // Peticion a iTPVPC

                    command = tpvpcGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(RECIEVED_ACTION, recuperaMsgSinCabeceras(message), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, deferPaymentCode);

                    msgReturned = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML", command, tpvpcGeneration.getIdSesion());

                    //Envio mensaje OK
                    byte[] msg0020ok = MSG0020(pinPadConnection.getConfigurationPinPad(), RedCLSPupUtils.CONFIRMACION_BANDA_LECTURA_CORRECTA, "");
                    pinPadConnection.sendMessage(msg0020ok);

                    DebugLog.logInfo(className, "respuestaiTPVPC0010_21:" + msgReturned);

                    //Peticion firma
                    if (parserCampoRespuesta(msgReturned, "Accion").equals("17"))
                    {
                        sendPendingMessage(msgReturned, message, operativeWithCardData);
                    }
                    else if ((parserCampoRespuesta(msgReturned, "Accion").equals("10")) && (msgReturned.contains("DatosVisor")))
                    {
                        pendingDisplayMessage = parserCampoRespuesta(msgReturned, "MensajeSalida");
                    }

                    return finishTransaction(msgReturned, operativeWithCardData);

                default:

                    try
                    {
                        setPinPadIdle();
                    }
                    catch (RedCLSProcesoErroneoException e)
                    {
                        Log.w(className, "Can't put PinPad down");
                    }

                    throw new RedCLSProcesoErroneoException("La acci\u00f3n contenida en el mensaje de respuesta al 0010 es: " + RECIEVED_ACTION + ", no es v\u00e1lida", RedCLSErrorCodes.communicationWithWebServiceFailed);

            }
        }
        else
        {
            throw new RedCLSProcesoErroneoException("La acci\u00f3n contenida en el mensaje de respuesta no es v\u00e1lida", RedCLSErrorCodes.communicationWithWebServiceFailed);
        }
    }

    /**
     * Metodo de proceso de pago aplazado sobre un mensaje 0100
     */
    private String processDeferPayment(String msgReturned, byte[] msg, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Deferred payment on a 0100. The interface picks a code, which must be one of those
        // offered, and the choice is sent with OPERACION_EMV_PAGO_APLAZADO. The reply then
        // continues as contactless when its Accion equals OPERACION_EMV_CONTACTLESS, and as an EMV
        // transaction otherwise.
        RedCLSDeferPaymentData deferPaymentData = new RedCLSDeferPaymentData(msgReturned, 1);
        String deferPaymentCode = pinPadInterface.selectionDeferPayment(deferPaymentData);

        if (!deferPaymentData.hasDeferPaymentCode(deferPaymentCode))
        {
            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + deferPaymentCode + " el cual no esta entre los posibles.", RedCLSErrorCodes.misCodeDeferPayment);
        }

        String response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                            tpvpcGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(RedCLSiTPVPCUtils.OPERACION_EMV_PAGO_APLAZADO, RedCLSPupUtils.recuperaMsgSinCabeceras(msg), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, deferPaymentCode),
                                            tpvpcGeneration.getIdSesion());

        String accion = parserCampoRespuesta(response, "Accion");
        if ((accion != null) && !accion.equals("") && isNumeric(accion) && (Integer.parseInt(accion) == RedCLSiTPVPCUtils.OPERACION_EMV_CONTACTLESS))
        {
            return processContactless(response, operativeWithCardData);
        }
        return processEmvTransaction(response, operativeWithCardData);
    }

    /**
     * Metodo de lectura de la tarjeta y proceso de la operacion segun el mensaje recibido
     */
    private String readCardResponse(RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Waits for the pad's card event and dispatches on its id: 0010, 0100, 0102 or 0200.
        // Unencrypted 0010 and 0200 reads return "||"-joined card data. With offline mode on and
        // no network, the raw pad reply is stored and returned. Otherwise the operation goes
        // online, and each branch returns the final service reply, null, or throws.
        ArrayList<Integer> expectedIds = new ArrayList<>();
        expectedIds.add(RedCLSPupUtils.MSG0100);
        expectedIds.add(RedCLSPupUtils.MSG0010);
        expectedIds.add(RedCLSPupUtils.MSG0102);
        expectedIds.add(RedCLSPupUtils.MSG0200);

        // Nothing is sent before this read; the MSG1000 from operativaConTarjeta has already
        // started it.
        byte[] responseValue = readExpectedMsg(expectedIds);

        String msgReturned = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);
        Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue));

        switch (parseMsgId(msgReturned))
        {
            case RedCLSPupUtils.MSG0010:
            {
                if (isUnencryptedCard(msgReturned))
                {
                    String pista1 = parserCampoRespuesta(msgReturned, "pista1");
                    String pista2 = parserCampoRespuesta(msgReturned, "pista2");
                    String contactless = parserCampoRespuesta(msgReturned, "contactless");

                    if ((contactless.equalsIgnoreCase("1")) || (contactless.equalsIgnoreCase("4")))
                    {
                        throw new RedCLSProcesoErroneoException("Modo de captura de tarjeta no v\u00e1lido", RedCLSErrorCodes.creditCardNotValid);
                    }
                    // A contactless value of "2", for example, gives "2||<pista1>||<pista2>",
                    // which has no id and becomes a one-argument response.
                    return contactless + "||" + pista1 + "||" + pista2;
                }

                // The offline check runs only for encrypted cards, after isUnencryptedCard has
                // already acknowledged the pad with 0020.
                if (offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext()))
                {
                    storeOfflineOperation(operativeWithCardData, responseValue);
                    return msgReturned;
                }
                return processMagneticRead(responseValue, operativeWithCardData);
            }
            case RedCLSPupUtils.MSG0100:
            {
                // Three estados throw: not valid, cancelled and wrong application.
                // PETICION_REALIZADA and OPERACION_DENEGADA continue online. Any other value
                // returns null, which operativaConTarjeta turns into a generic error after idling
                // the pad.
                int estado = Integer.parseInt(parserCampoRespuesta(msgReturned, "estado"));

                if (estado == RedCLSPupUtils.ESTADO_0100_TARJETA_NO_VALIDA)
                {
                    throw new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", RedCLSErrorCodes.creditCardNotValid);
                }
                if (estado != RedCLSPupUtils.ESTADO_0100_PETICION_REALIZADA)
                {
                    if (estado == RedCLSPupUtils.ESTADO_0100_OPERACION_CANCELADA)
                    {
                        throw new RedCLSProcesoErroneoException("0100 - Operaci\u00f3n cancelada", RedCLSErrorCodes.unrealizedOperation);
                    }
                    if (estado == RedCLSPupUtils.ESTADO_0100_APLICACION_INCORRECTA)
                    {
                        throw new RedCLSProcesoErroneoException("0100 - Aplicaci\u00f3n incorrecta", RedCLSErrorCodes.misApplication);
                    }
                    if (estado != RedCLSPupUtils.ESTADO_0100_OPERACION_DENEGADA)
                    {
                        return null;
                    }
                }

                if (offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext()))
                {
                    storeOfflineOperation(operativeWithCardData, responseValue);
                    return msgReturned;
                }

                // Reports the 0100 to the service; the Accion in its reply then selects the EMV
                // variant.
                String xmlString = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                                     tpvpcGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, null),
                                                     tpvpcGeneration.getIdSesion());

                String accion = parserCampoRespuesta(xmlString, "Accion");

                if ((accion != null) && !accion.equals("") && isNumeric(accion))
                {
                    int accionNumber = Integer.parseInt(accion);
                    switch (accionNumber)
                    {
                        case RedCLSiTPVPCUtils.OPERACION_EMV:
                            // The ARC value is read from the service message before the EMV
                            // exchange and, when not null, added to the final reply.
                            arcCode = analizarTagEmv8AARC(parserCampoRespuesta(xmlString, "MsgPinPad"));
                            xmlString = processEmvTransaction(xmlString, operativeWithCardData);
                            if (arcCode != null)
                            {
                                xmlString = addValueToXMLiTPVPCResponse(xmlString, "ARC", arcCode);
                            }
                            break;

                        case RedCLSiTPVPCUtils.OPERACION_EMV_DCC_PINPAD:
                        {
                            byte[] mensaje = RedCLSPupGenerationManager.MSG1002(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(xmlString, "MsgPinPad")));
                            // The local expectedIds list is reused here for the 1012 reply, not
                            // the shared field.
                            expectedIds.clear();
                            expectedIds.add(RedCLSPupUtils.MSG1012);
                            byte[] selectionValue = sendAndReadMsg(mensaje, expectedIds);

                            boolean selectedDcc = (parseSelectedOption(RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), selectionValue)) == 1);

                            String response = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                                                tpvpcGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(RedCLSiTPVPCUtils.OPERACION_EMV_DCC_PINPAD, RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, "" + selectedDcc),
                                                                tpvpcGeneration.getIdSesion());

                            String accion2 = parserCampoRespuesta(response, "Accion");
                            if ((accion2 != null) && !accion2.equals("") && isNumeric(accion2) && (Integer.parseInt(accion2) == RedCLSiTPVPCUtils.OPERACION_EMV_CONTACTLESS))
                            {
                                return processContactless(response, operativeWithCardData);
                            }
                            return processEmvTransaction(response, operativeWithCardData);
                        }

                        case RedCLSiTPVPCUtils.OPERACION_EMV_DCC_APLICACION:
                        {
                            String response = processCurrencyResponse(accionNumber, responseValue, operativeWithCardData, readDccSelection(xmlString));
                            // arcCode is still the empty string set by operativaConTarjeta unless
                            // processCurrencyResponse changed it, so an ARC field is added unless
                            // analizarTagEmv8AARC returned null.
                            return addDccFields(arcCode != null ? addValueToXMLiTPVPCResponse(response, "ARC", arcCode) : response, dccSelection);
                        }

                        case RedCLSiTPVPCUtils.OPERACION_EMV_CONTACTLESS:
                            return processContactless(xmlString, operativeWithCardData);

                        case RedCLSiTPVPCUtils.OPERACION_EMV_PAGO_APLAZADO:
                        {
                            String response = processDeferPayment(xmlString, responseValue, operativeWithCardData);
                            return arcCode != null ? addValueToXMLiTPVPCResponse(response, "ARC", arcCode) : response;
                        }

                        default:
                            // An unhandled numeric Accion returns null; a missing or non-numeric
                            // one returns the service reply as it is.
                            return null;
                    }
                }
                return xmlString;
            }
            case RedCLSPupUtils.MSG0102:
            {
                // An estado of 1 means an invalid card here; any other value is stored offline or
                // goes to processEmvOffline.
                if (Integer.parseInt(parserCampoRespuesta(msgReturned, "estado")) == 1)
                {
                    throw new RedCLSProcesoErroneoException("Tarjeta no v\u00e1lida", RedCLSErrorCodes.creditCardNotValid);
                }
                if (offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext()))
                {
                    storeOfflineOperation(operativeWithCardData, responseValue);
                    return msgReturned;
                }
                return processEmvOffline(responseValue, operativeWithCardData);
            }
            case RedCLSPupUtils.MSG0200:
            {
                // A cifradotarjeta of 0 returns the card number and expiry as "1||number||expiry".
                if (Integer.valueOf(parserCampoRespuesta(msgReturned, "cifradotarjeta")) == 0)
                {
                    return "1||" + parserCampoRespuesta(msgReturned, "numerotarjeta") + "||"
                           + parserCampoRespuesta(msgReturned, "caducidad");
                }
                if (offlineEnabled && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext()))
                {
                    storeOfflineOperation(operativeWithCardData, responseValue);
                    return msgReturned;
                }
                return processOnlineResponse0200(responseValue, operativeWithCardData);
            }
            default:
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMsgId(msgReturned) + ") no esperado, se esperaba un 0100 o 0200", RedCLSErrorCodes.communicationWithPinPadFailed);
        }
    }

    /**
     * Metodo de proceso de operacion contactless
     */
    private String processContactless(String xmlString, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException
    {
        // Contactless completion. The service's MsgPinPad goes to the pad as 0110 without waiting,
        // and send errors are ignored. A signature is captured on the pad only when RequiereFirma
        // is true, the amount is above 20.0 and the device is not all-in-one; an amount of exactly
        // 20.0 skips it. That path reports the 0040 and returns without finishTransaction, so the
        // saved operation data stay set; the other path goes through finishTransaction.
        rtsIdentifier = parserCampoRespuesta(xmlString, "IdentificadorRTS");
        orderNumber = parserCampoRespuesta(xmlString, "Pedido");
        transactionState = parserCampoRespuesta(xmlString, "estado");
        transactionResult = parserCampoRespuesta(xmlString, "resultado");

        String pinPadMsg = parserCampoRespuesta(xmlString, "MsgPinPad");
        byte[] mensaje0110 = MSG0110(pinPadConnection.getConfigurationPinPad(), hexToString(pinPadMsg));
        try
        {
            pinPadConnection.sendMessage(mensaje0110);
        }
        catch (RedCLSProcesoErroneoException e)
        {
            Log.w("operativaConTarjeta_TransaccionEmvContactless", "Error in sending 0110 in Contactless but the operation is finished - Return the response.");
        }

        // Boolean.valueOf gives true only for "true" in any case; a missing field gives false.
        boolean requiresSignature = Boolean.valueOf(parserCampoRespuesta(xmlString, "RequiereFirma"));

        if (requiresSignature && (operativeWithCardData.getAmount() > 20.0) && !RedCLSConstantes.isAllinOneDevice())
        {
            byte[] mensaje0030 = RedCLSPupGenerationManager.MSG0030(pinPadConnection.getConfigurationPinPad(), null);
            Log.e("Envio MSG0030", RedCLSPupUtils.recuperaMsgSinCabeceras(mensaje0030));
            expectedMsgIds.clear();
            expectedMsgIds.add(RedCLSPupUtils.MSG0040);
            byte[] responseValue = sendAndReadMsg(mensaje0030, expectedMsgIds);
            Log.e("RECIBO MENSAJE 40", RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue));

            String longitudFirma = parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue), "longitudFirma");

            // A null or zero signature length leaves xmlString as the first reply.
            if ((longitudFirma != null) && !longitudFirma.equals("0000") && (Integer.parseInt(longitudFirma) != 0))
            {
                // The RTS identifier is read from inside the <PinPad> element, as in
                // finishTransaction.
                String rtsId = parserCampoRespuesta(xmlString.substring(xmlString.indexOf("<PinPad>"), xmlString.indexOf("</PinPad>") + 9), "IdentificadorRTS");
                String rtsAdditionalData = parserCampoRespuesta(xmlString, "DatosAdicionales");
                xmlString = sendiTPVPCRequest("trataOperacionPinPad", "datosOperXML",
                                              tpvpcGeneration.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(responseValue), rtsId, operativeWithCardData, operativeWithCardData.getTipoPago(), currencyCode, rtsAdditionalData, 10),
                                              tpvpcGeneration.getIdSesion());
            }
        }
        else
        {
            if (RedCLSConstantes.isAllinOneDevice() && requiresSignature)
            {
                try
                {
                    // All-in-one devices that require a signature wait 10 s on the calling thread
                    // before finishing.
                    Thread.sleep(10000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            xmlString = finishTransaction(xmlString, operativeWithCardData);
        }
        return xmlString;
    }

    /**
     * Metodo de carga de parametros en el PinPad
     */
    private void updateParameters(String xmlString) throws RedCLSProcesoErroneoException
    {
        // Sends the service's MsgPinPad as 3000 and expects 3010. If the reply id is 3010 and
        // datosActualizados is not ACTUALIZACION_PARAMETROS_CORRECTA, it throws; a reply with any
        // other id returns without an error.
        byte[] mensaje = RedCLSPupGenerationManager.MSG3000(pinPadConnection.getConfigurationPinPad(), hexToString(parserCampoRespuesta(xmlString, "MsgPinPad")));
        expectedMsgIds.clear();
        expectedMsgIds.add(RedCLSPupUtils.MSG3010);
        byte[] responseValue = sendAndReadMsg(mensaje, expectedMsgIds);

        String response = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

        if (Integer.parseInt(parserCampoRespuesta(response, "id")) == RedCLSPupUtils.MSG3010)
        {
            if (Integer.parseInt(parserCampoRespuesta(response, "datosActualizados")) != RedCLSPupUtils.ACTUALIZACION_PARAMETROS_CORRECTA)
            {
                throw getExceptionFromCode(RedCLSErrorCodes.unInitializedPinpadByFailedUptade, "Error en la carga de par\u00e1metros");
            }
        }
    }

    /**
     * Metodo que obtiene el identificador del mensaje, o -1 si no lo tiene
     */
    private static int parseMsgId(String msg)
    {
        // contains is a plain substring test, so text such as "Pedido" passes it, and the result
        // then depends on parserCampoRespuesta finding an id field. A non-numeric id also gives
        // -1. msg must not be null.
        try
        {
            if (msg.contains("id") && (parserCampoRespuesta(msg, "id") != null))
            {
                return Integer.parseInt(parserCampoRespuesta(msg, "id"));
            }
        }
        catch (NumberFormatException ignored)
        {
        }
        return -1;
    }

    /**
     * Metodo que obtiene la opcion seleccionada en el PinPad, o 0 si no es valida
     */
    private static int parseSelectedOption(String msg)
    {
        // A missing or non-numeric seleccionrealizada gives 0, which callers treat as not choosing
        // option 1.
        String selectedOption = parserCampoRespuesta(msg, "seleccionrealizada");
        try
        {
            return Integer.parseInt(selectedOption);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Metodo de limpieza de los datos guardados de la operacion
     */
    private void clearTransactionData()
    {
        // Empty strings, not null: afterwards sendAndReadMsg finds no "F" state and
        // cancelTransaction matches no real order.
        rtsIdentifier = "";
        orderNumber = "";
        transactionState = "";
        transactionResult = "";
    }

    /**
     * Getter de la conexion con el PinPad
     */
    private RedCLSConnectionPinPad getPinPadConnection()
    {
        return pinPadConnection;
    }

    /**
     * Getter de terminal
     */
    private RedCLSTerminalData getTerminalData()
    {
        return terminalData;
    }

    /**
     * Metodo de generacion de respuesta compuesta con el proceso de cambio de divisa (DCC)
     *
     * @param msgReturned Respuesta recibida desde iTPVPC
     * @return iTPVPC_Response
     */
    private RedCLSOperativeWithCardResponse buildDccResponse(String msgReturned)
    {
        // Copies the receipt lines from the service reply into dccSelection, the same object
        // already handed to seleccionMonedaPagoDCC, and returns the reply as the response body.
        // dccSelection must not be null; operativaConTarjeta checks this before calling.
        String dccLiteral;
        dccLiteral = parserCampoRespuesta(msgReturned, "LinLitTrans");
        dccSelection.setLiteralLinLitTrans(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinMarkUp");
        dccSelection.setLiteralLinMarkUp(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinCambio");
        dccSelection.setLiteralLinCambio(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinLitComision");
        dccSelection.setLiteralLinLitComision(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinMarca");
        dccSelection.setLiteralLinMarca(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinLitEntidad");
        dccSelection.setLiteralLinLitEntidad(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinLitInfCambio");
        dccSelection.setLiteralLinLitInfCambio(dccLiteral);

        dccLiteral = parserCampoRespuesta(msgReturned, "LinLitDivisa");
        dccSelection.setLiteralLinLitInfCambio(dccLiteral);

        //  Return the response
        return new RedCLSOperativeWithCardResponse(msgReturned);
    }

    /**
     * Metodo de generacion de nombre para fichero de envio "offline"
     *
     * @return fileName
     */
    private String buildOfflineFileName()
    {
        // The name is the FUC, the terminal and the reverse PUP version (both passed through
        // completarCerosIzquierda with widths 2 and 3), then "fichOff", the number of files
        // already in the folder, and ".txt". With two files present the name ends in
        // "fichOff2.txt".
        String pupVersion = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pinPadConnection.getConfigurationPinPad().getReversePupVersion()), 3);
        String fucFormatted = getTerminalData().getFuc();
        String terminalFormatted = RedCLSPupUtils.completarCerosIzquierda(getTerminalData().getTerminal(), 2);

        return fucFormatted + terminalFormatted + pupVersion + "fichOff" + RedCLSiTPVPCUtils.getListFiles(offlineDir).size() + ".txt";
    }

    /**
     * Metodo de lectura de operaciones en fichero para envio "offline"
     *
     * @return numero de operaciones pendientes
     */
    private int countOfflineOperations()
    {
        // Counts the "|" characters in the whole current file, with lines joined by "\n". A
        // missing file or a read error gives 0. Only records written while the count was below 10
        // carry a "|".
        int iCount = 0;
        StringBuilder data = new StringBuilder();
        try
        {
            if (offlineFile.exists())
            {
                FileInputStream fis = new FileInputStream(offlineFile);
                DataInputStream in = new DataInputStream(fis);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                while ((strLine = br.readLine()) != null)
                {
                    data.append("\n");
                    data.append(strLine);
                }
                in.close();

                iCount = StringUtils.countMatches(data.toString(), "|");
                return iCount;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return iCount;
    }

    /**
     * Metodo de seleccion de moneda en DCC y procesamiento de respuesta
     */
    private String readDccSelection(String msgReturned) throws RedCLSProcesoErroneoException
    {
        // Fills dccSelection from the service reply, falling back to Importe, Moneda and
        // PocentajeComision when the primary tag is absent, then asks the interface for the
        // currency. The choice must equal the foreign code, giving "true" (DCC), or the original
        // currency, giving "false"; null or any other value throws invalidSelectionDccCurrency. If
        // both codes are equal, the foreign code is checked first and wins.
        dccSelection = new RedCLSDccSelectionData();
        dccSelection.setOriginalAmount(parserCampoRespuesta(msgReturned, "ImporteOriginal"));
        if (!msgReturned.contains("ImporteOriginal"))
        {
            dccSelection.setOriginalAmount(parserCampoRespuesta(msgReturned, "Importe"));
        }
        dccSelection.setOriginalCurrency(parserCampoRespuesta(msgReturned, "MonedaOriginal"));
        if (!msgReturned.contains("MonedaOriginal"))
        {
            dccSelection.setOriginalCurrency(parserCampoRespuesta(msgReturned, "Moneda"));
        }
        // ImporteDivisa must be numeric. Double.parseDouble throws NumberFormatException for other
        // text and NullPointerException when the field is missing.
        dccSelection.setCurrencyChangeAmount(Double.parseDouble(parserCampoRespuesta(msgReturned, "ImporteDivisa")));
        dccSelection.setCurrencyChangeCode(parserCampoRespuesta(msgReturned, "CodigoDivisa"));
        dccSelection.setCurrencyChangeName(parserCampoRespuesta(msgReturned, "NombreDivisa"));
        dccSelection.setCurrencyChangeSymbol(parserCampoRespuesta(msgReturned, "SimboloDivisa"));
        dccSelection.setPercentageCommission(parserCampoRespuesta(msgReturned, "PorcentajeComision"));
        if (!msgReturned.contains("PorcentajeComision"))
        {
            dccSelection.setPercentageCommission(parserCampoRespuesta(msgReturned, "PocentajeComision"));
        }
        dccSelection.setCurrencyRateWithCommission(parserCampoRespuesta(msgReturned, "TasaDivisaConComision"));
        dccSelection.setCurrencyRateWithOutCommission(parserCampoRespuesta(msgReturned, "TasaDivisaSinComision"));
        dccSelection.setNameEntTermAct(parserCampoRespuesta(msgReturned, "NombreEntTermAct"));

        // Seleccionar moneda de pago
        String selectedCurrency = pinPadInterface.seleccionMonedaPagoDCC(dccSelection);

        if (selectedCurrency == null)
        {
            throw new RedCLSProcesoErroneoException(this.getClass().getName() + ": No ha seleccionado ninguna moneda, se cancela la operaci\u00f3n: ", RedCLSErrorCodes.invalidSelectionDccCurrency);
        }
        else
        {
            if (selectedCurrency.equals(dccSelection.getCurrencyChangeCode()))
            {
                dccSelection.setIsDCCOperation(true);
                return "true";
            }
            else if (selectedCurrency.equals(dccSelection.getOriginalCurrency()))
            {
                dccSelection.setIsDCCOperation(false);
                return "false";
            }
            else
            {
                throw new RedCLSProcesoErroneoException(this.getClass().getName() + ": El valor de la moneda utilizada no es v\u00e1lido" + selectedCurrency, RedCLSErrorCodes.invalidSelectionDccCurrency);
            }
        }
    }

    /**
     * Set el terminal y marca la moneda a operar
     */
    public void setTermData(RedCLSTerminalData termData)
    {
        // Replacing the terminal also changes currencyCode for every later operation message.
        this.terminalData = termData;
        currencyCode = ((termData.getCurrency() != null) ? termData.getCurrency() : RedCLSCurrencyUtils.CURRENCY_EURO);
    }

    /**
     * Metodo que pone el PinPad en estado de reposo
     */
    private void setPinPadIdle() throws RedCLSProcesoErroneoException
    {

        // Puts the pad back at rest: empties the connection's queue, waits 300 ms, sends 2001 and
        // requires a 2011 reply. sendAndReadMsg retries up to maxRetries, and a processed reply
        // without id 2011 throws communicationWithPinPadFailed. This overwrites expectedMsgIds, so
        // callers set it again before their next exchange.
        pinPadConnection.cleanQueue();

        byte[] msg2001 = MSG2001(pinPadConnection.getConfigurationPinPad(), "");

        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            Log.e(className, "Interrupted Exception in sleep (estadoReposo)");
        }

        expectedMsgIds.clear();
        expectedMsgIds.add(RedCLSPupUtils.MSG2011);
        byte[] responseValue = sendAndReadMsg(msg2001, expectedMsgIds);

        String idleResponse = RedCLSPupProcessingManager.responseProcess(pinPadConnection.getConfigurationPinPad(), responseValue);

        //Al recibir un 2011 es suficiente
        if (parseMsgId(idleResponse) != RedCLSPupUtils.MSG2011)
        {
            throw getExceptionFromCode(RedCLSErrorCodes.communicationWithPinPadFailed, "Mensaje recibido no esperado, se esperaba un 2011");
        }
    }

    /**
     * Metodo que realiza la subida de ficheros de operaciones "offline"
     */
    private void sendOfflineFiles()
    {
        // Uploads every file in the offline folder, Base64-encoded without line breaks, under its
        // name without the extension. One SendOfflineFilesTask is started per file.
        List<File> files = RedCLSiTPVPCUtils.getListFiles(offlineDir);

        for (File file : files)
        {
            byte[] byteFile = RedCLSiTPVPCUtils.getFileBytes(file);

            final String encodedFile = Base64.encodeToString(byteFile, Base64.NO_WRAP);

            // The lookbehind needs a character before the dot, so "a.txt" becomes "a" and
            // "x.tar.gz" becomes "x.tar", while ".txt" on its own stays unchanged.
            Pattern extensionRemove = Pattern.compile("(?<=.)\\.[^.]+$");
            String fileName = extensionRemove.matcher(file.getName()).replaceAll("");

            SendOfflineFilesTask sendOfflineFilesTask = new SendOfflineFilesTask(ServiceUrls.getUploadFileUrl(), fileName, encodedFile, offlineDir);
            sendOfflineFilesTask.execute(pinPadInterface.getContext());
        }
    }

    //endregion
}
