/*
 * Builds signed XML request strings: Peticion documents that carry the merchant, terminal, PIN pad
 * version, hex key, session id, an optional PIN pad action and the operation data; Operaciones
 * documents for tax-free purchases and token payments; and a CDATA-wrapped voucher query. An
 * instance is created once with the merchant and key material, and setIdSesion must be called
 * before any builder that checks idSesion, or that builder throws. Each Peticion builder first
 * gathers its values. It then writes them through an Android XmlSerializer into a StringWriter,
 * appends the OperativaAdicional block through appendAdditionalOperative, and ends with a Firma.
 * The Firma is computed by RedCLSiTPVPCUtils.generacionFirmaHexSHA over an array that follows the
 * written element order and ends with signatureKey. IllegalArgumentException,
 * IllegalStateException and IOException raised while serializing are caught and logged, and the
 * builder then returns an empty string instead of throwing.
 */
package es.lorlavan.paysys.iTPVPC;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTaxfreeData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class RedCLSiTPVPCGeneration {
    /**
     * Written as the version attribute of every Peticion root; the Operaciones documents and the
     * voucher query use fixed version texts of their own instead.
     */
    private String version;
    /**
     * Merchant code, sent as Fuc in each Peticion and as comercio in token payments; it is the
     * first value of every Peticion signature array.
     */
    private String fuc;
    /**
     * Sent as NumTerm in each Peticion and as terminal in token payments; it is always the second
     * value of every Peticion signature array.
     */
    private String terminalNumber;
    /**
     * PIN pad program version, written as VerPup inside DatIni and signed as the third value of
     * every Peticion signature array.
     */
    private String verPup;
    /**
     * Tag name for the key element inside DatIni, so the same keyHex can go out under whichever
     * name the caller passed; the tag name itself is never signed, only the key text.
     */
    private String elementName;
    /**
     * Hex text of the constructor's key bytes, computed once; it is sent inside the elementName
     * element and signed as the fourth value of every Peticion signature array.
     */
    private String keyHex;
    /**
     * Null until setIdSesion is called. MSG_iTPVPC_2010, MSG_TAXFREE and msgPagoReferencia never
     * read it; every other instance builder throws the unInitializedPinpad exception while it is
     * null, and otherwise sends and signs it right after keyHex.
     */
    private String idSesion = null;
    private String signatureKeyId;
    /**
     * Always the last entry of each signature array built by the instance methods, and never
     * written into any XML element, so only its effect on Firma leaves the device.
     */
    private String signatureKey;
    /**
     * Handed to appendAdditionalOperative on every message, so the client app version is read
     * again for each request; getContext returns it to callers.
     */
    private Context context;
    /**
     * Client app version up to its first hyphen, cached for the signature arrays.
     * appendAdditionalOperative recomputes the same prefix for VerAPPClient, so the signed and
     * sent values agree as long as getVerApp keeps returning the same text.
     */
    private String appVersion;

    /**
     * Constructor
     * @param version Version del documento xml
     * @param fuc Identificador del comercio
     * @param terminalNumber Numero de terminal
     * @param verPup Numero de la version del programa del PinPad
     * @param elementName Nombre del elemento XML que contiene la clave
     * @param key Clave, que se envia en hexadecimal
     * @param signatureKey Clave usada en el calculo de la firma
     * @param context Contexto actual
     * @param signatureKeyId Identificador de la clave de firma
     */
    public RedCLSiTPVPCGeneration(String version, String fuc, String terminalNumber, String verPup, String elementName, String key, String signatureKey, Context context, String signatureKeyId) {
        this.version = version;
        this.fuc = fuc;
        this.terminalNumber = terminalNumber;
        this.verPup = verPup;
        this.elementName = elementName;
        // String.getBytes() with no argument uses the platform default charset, so the resulting
        // hex text depends on that charset; a null key fails here with NullPointerException before
        // any message can be built.
        this.keyHex = RedCLSiTPVPCUtils.bytetoHex(key.getBytes());
        this.signatureKeyId = signatureKeyId;
        this.signatureKey = signatureKey;
        this.context = context;
        // split("-")[0] keeps only what comes before the first hyphen: "abc-def" gives "abc", and
        // a version text with no hyphen is kept whole.
        this.appVersion = RedCLSClientServicesSSMUtils.getVerApp(context).split("-")[0];
    }

    /**
     * Tipo de operacion PAGO
     */
    public static final int TIPO_OPERACION_PAGO = 1;
    /**
     * Tipo de operacion PREAUTORIZACION
     */
    public static final int TIPO_OPERACION_PREAUTORIZACION = 2;
    /**
     * Tipo de operacion PREAUTORIZACION_REEMPLAZO
     */
    public static final int TIPO_OPERACION_PREAUT_REEMPLAZO = 3;
    /**
     * Tipo de operacion ANULACION
     */
    public static final int TIPO_OPERACION_ANULACION = 4;
    /**
     * Tipo de operacion PREAUTORIZACION_CONFIRMACION
     */
    public static final int TIPO_OPERACION_PREAUTORIZACION_CONFIRMACION = 5;
    /**
     * Tipo de operacion PREAUTORIZACION_ANULACION
     */
    public static final int TIPO_OPERACION_PREAUTORIZACION_ANULACION = 6;

    /**
     * Metodo que genera un mensaje 0200/0100/0010 con la moneda del titular
     * @param pinPadActionInt Accion del Pinpad
     * @param message Cadena de texto a mostrar
     * @param data Objeto con la informacion de la operacion
     * @param tipoOperacion Tipo de la operacion en curso
     * @param moneda Moneda que se usa
     * @param monedaTitular Moneda del titular
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_0200_0100_0010_monedaTitular(Integer pinPadActionInt, String message,
                                                          RedCLSOperativeWithCardData data, int tipoOperacion, int moneda, String monedaTitular) throws RedCLSProcesoErroneoException {
        // Session guard: the exception object comes from RedCLSErrorCodes.getExceptionFromCode and
        // is thrown before any value is computed or any XML is written.
        if (idSesion == null) {
            throw (RedCLSErrorCodes.getExceptionFromCode(
                    RedCLSErrorCodes.unInitializedPinpad,
                    "RedCLSiTPVPC(MSG_iTPVPC_0200_0100_0010_monedaTitular): Se intentado generar un mensaje 0101 " +
                            "sin haber fijado previamente el idSesion"));
        }
        // Stays null when no action is passed. In that case both the PinPad element and the action
        // entry of the signature array are left out, which moves every later signed value one
        // position earlier.
        String strPinPadAction = null;
        if (pinPadActionInt != null)
            strPinPadAction = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pinPadActionInt), 2);
        // The display text is sent and signed only as hex of its default-charset bytes, never as
        // plain text; a null message throws NullPointerException here.
        String hexMessage = RedCLSiTPVPCUtils.bytetoHex(message.getBytes());
        // String.valueOf gives the text form of whatever getAmount returns, and that same text is
        // used both as Importe and in the signature, so the two cannot differ.
        String importe = String.valueOf(data.getAmount());
        // TipoOper text comes from operationTypeName, so a code it does not map, such as the
        // payment constant, is sent as PAGO.
        String tipoOper = operationTypeName(tipoOperacion);
        String strMoneda = String.valueOf(moneda);
        // One timestamp is taken here and reused for the TimeStamp element and the signature
        // array, so the signed value equals the sent one even if the clock moves on during
        // serialization.
        String timeStamp = RedCLSiTPVPCUtils.formatCetTimestamp();

        String firma = "";
        String[] arrayFirma;
        // With an action the array holds 19 values: the five DatIni values, the padded action,
        // MsgPinPad, MonedaTitular, Importe, TipoOper, Moneda, Factura, proprietary data or "",
        // the four OperativaAdicional values, the timestamp and signatureKey. Its order follows
        // the elements written below, so any change to either side must be made on both.
        if (pinPadActionInt != null) {
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion, strPinPadAction,
                    hexMessage, monedaTitular, importe, tipoOper, strMoneda, data.getInvoice(),
                    (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(),
                    appVersion, timeStamp, signatureKey};
        } else {
            // Same sequence without the action entry, so this array holds 18 values instead of 19;
            // every value after idSesion sits one index earlier than in the branch above.
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion,
                    hexMessage, monedaTitular, importe, tipoOper, strMoneda, data.getInvoice(),
                    (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(),
                    appVersion, timeStamp, signatureKey};

        }

        //Creacion del objeto si procede con el XML

        XmlSerializer serializer = Xml.newSerializer();
        // Collects the serializer output; writer.toString() is read only after endDocument, which
        // closes open tags and flushes the serializer into this writer.
        StringWriter writer = new StringWriter();
        // Starts with the IOException text, so an IOException leaves this text in place for the
        // error log, while the two other catch blocks overwrite it with their own text.
        String msg = "Error: (IOException) Se ha procido una excepci\u00F3n al generar el XML del tratamiento de la respuesta.";
        String xml = "";
        try {
            serializer.setOutput(writer);
            //RAIZ DEL DOCUMENTO
            serializer.startTag("", "Peticion");
            // Concatenating with "" turns a null version into the literal text "null" instead of
            // failing at this step.
            serializer.attribute("", "version", "" + version);
            //SECCION DE DATOS INICIALES
            serializer.startTag("", "DatIni");
            //Fuc
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            //Numero de terminal
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            //Version del PinPad
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            //Clave+Key / Cifrado3Des
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            //Identificador de sesion
            serializer.startTag("", "IdSesion");
            // idSesion was checked above, so a non-null session id is always written here.
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");
            //Datos PinPad
            if (pinPadActionInt != null) {
                serializer.startTag("", "PinPad");
                //Accion del PinPad
                serializer.startTag("", "Accion");
                serializer.text(strPinPadAction);
                serializer.endTag("", "Accion");
                serializer.endTag("", "PinPad");
            }
            //Datos de entrada
            serializer.startTag("", "DatosEntrada");
            //Mensaje del PinPad
            serializer.startTag("", "MsgPinPad");
            serializer.text(hexMessage);
            serializer.endTag("", "MsgPinPad");

            //Moneda Titular
            serializer.startTag("", "MonedaTitular");
            serializer.text(monedaTitular);
            serializer.endTag("", "MonedaTitular");


            //Importe
            serializer.startTag("", "Importe");
            serializer.text(importe);
            serializer.endTag("", "Importe");
            //Tipo de Operacion
            serializer.startTag("", "TipoOper");
            serializer.text(tipoOper);
            serializer.endTag("", "TipoOper");
            //Moneda
            serializer.startTag("", "Moneda");
            serializer.text(strMoneda);
            serializer.endTag("", "Moneda");
            //Factura
            serializer.startTag("", "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("", "Factura");
            //BLOQUE DE DATOS PROPRIETARIOS
            if (data.getPropietaryExtraData() != null) {
                serializer.startTag("", "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("", "DatosPropietarios");
            }
            serializer.endTag("", "DatosEntrada");

            //INFORMACION ADICIONAL DE LA APLICACION, QUE TAMBIEN ENTRA EN EL CALCULO DE LA FIRMA

            serializer = appendAdditionalOperative(context, serializer);

            //FECHA DE ENVIO

            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            //FIRMA
            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);
            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();
            // xml changes from "" only on this line, so any caught exception above leaves it
            // empty.
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\u00F3n al generar el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\u00F3n al generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
        }
        // An empty result means serialization stopped part way. The error is logged, but the empty
        // string is still returned to the caller instead of an exception.
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        // This info entry is logged even when the error above was logged, so it does not prove
        // that a message was built.
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0200_0100_0010_monedaTitular");
        return xml;
    }


    /**
     * Metodo que genera un mensaje 0100/0200/0010/0102/0060
     * @param pinPadActionInt Accion del Pinpad
     * @param message Cadena de texto a mostrar
     * @param data Objeto con la informacion de la operacion
     * @param tipoOperacion Tipo de la operacion en curso
     * @param moneda Moneda que se usa
     * @param tipoMensaje Mensaje PinOn, opcional
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_0100_0200_0010_0102_0060(Integer pinPadActionInt, String message,
                                                      RedCLSOperativeWithCardData data, int tipoOperacion, int moneda, String tipoMensaje) throws RedCLSProcesoErroneoException {
        // Same session guard as the other card builders: nothing is computed before the check, and
        // the exception is thrown unchanged.
        if (idSesion == null) {
            throw (RedCLSErrorCodes.getExceptionFromCode(
                    RedCLSErrorCodes.unInitializedPinpad,
                    "RedCLSiTPVPC(MSG_iTPVPC_0100_0200_0010_0102): Se intentado generar un mensaje 0100 " +
                            "sin haber fijado previamente el idSesion"));
        }
        String strPinPadAction = null;
        if (pinPadActionInt != null)
            strPinPadAction = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pinPadActionInt), 2);
        String hexMessage = RedCLSiTPVPCUtils.bytetoHex(message.getBytes());
        String importe = String.valueOf(data.getAmount());
        String tipoOper = operationTypeName(tipoOperacion);
        String strMoneda = String.valueOf(moneda);

        String timeStamp = RedCLSiTPVPCUtils.formatCetTimestamp();

        String firma = "";
        String[] arrayFirma;
        // With an action this array holds 21 values. After the proprietary data come "TRUE" or ""
        // for recurrence, the aplazamiento or "", and tipoMensaje or "". A non-recurring payment
        // without aplazamiento or PinOn message therefore signs three "" entries, while its XML
        // holds none of the three optional elements.
        if (pinPadActionInt != null) {
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion, strPinPadAction,
                    hexMessage, importe, tipoOper, strMoneda,
                    data.getInvoice(),
                    (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                    ((data.getIsRecurrente()) ? "TRUE" : ""),
                    ((data.getAplazamiento() != null) ? data.getAplazamiento() : ""),
                    (tipoMensaje != null) ? tipoMensaje : "",
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(),
                    appVersion, timeStamp, signatureKey};
        } else {
            // Same sequence without the action entry, giving 20 values; the optional recurrence,
            // aplazamiento and PinOn slots still contribute "" when absent.
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion,
                    hexMessage, importe, tipoOper, strMoneda,
                    data.getInvoice(),
                    (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                    ((data.getIsRecurrente()) ? "TRUE" : ""),
                    ((data.getAplazamiento() != null) ? data.getAplazamiento() : ""), (tipoMensaje != null) ? tipoMensaje : "",
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(),
                    appVersion, timeStamp, signatureKey};

        }

        //Creacion del objeto si procede con el XML

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Unlike the monedaTitular builder, this method's IOException catch sets msg again, to the
        // same text as this default.
        String msg = "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.";
        String xml = "";
        try {
            serializer.setOutput(writer);
            //RAIZ DEL DOCUMENTO
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", "" + version);
            //SECCION DE DATOS INICIALES
            serializer.startTag("", "DatIni");
            //Fuc
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            //Numero de terminal
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            //Version del PinPad
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            //Clave+Key / Cifrado3Des
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            //Identificador de sesion
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");
            //Datos PinPad
            if (pinPadActionInt != null) {
                serializer.startTag("", "PinPad");
                //Accion del PinPad
                serializer.startTag("", "Accion");
                serializer.text(strPinPadAction);
                serializer.endTag("", "Accion");
                serializer.endTag("", "PinPad");
            }
            //Datos de entrada
            serializer.startTag("", "DatosEntrada");
            //Mensaje del PinPad
            serializer.startTag("", "MsgPinPad");
            serializer.text(hexMessage);
            serializer.endTag("", "MsgPinPad");

            //Importe
            serializer.startTag("", "Importe");
            serializer.text(importe);
            serializer.endTag("", "Importe");
            //Tipo de Operacion
            serializer.startTag("", "TipoOper");
            serializer.text(tipoOper);
            serializer.endTag("", "TipoOper");
            //Moneda
            serializer.startTag("", "Moneda");
            serializer.text(strMoneda);
            serializer.endTag("", "Moneda");
            //Factura
            serializer.startTag("", "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("", "Factura");
            //BLOQUE DE DATOS PROPRIETARIOS
            if (data.getPropietaryExtraData() != null) {
                serializer.startTag("", "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("", "DatosPropietarios");
            }
            //RETO RECURRENTE
            if (data.getIsRecurrente()) {
                serializer.startTag("", "Recurrente");
                serializer.text("TRUE");
                serializer.endTag("", "Recurrente");
            }
            //APLAZAMIENTO
            if (data.getAplazamiento() != null) {
                // The aplazamiento value is written only when non-null, under this tag; when it is
                // absent, "" stands in its slot of the signature array.
                serializer.startTag("", "FraccionamientoCaixaZD");
                serializer.text(data.getAplazamiento());
                serializer.endTag("", "FraccionamientoCaixaZD");
            }
            //Mensaje PinOn
            if (tipoMensaje != null) {
                // tipoMensaje goes out as given, not hex-encoded like MsgPinPad, and only when
                // non-null.
                serializer.startTag("", "MsgPinOn");
                serializer.text(tipoMensaje);
                serializer.endTag("", "MsgPinOn");
            }
            // DatosEntrada closes after the optional elements, so their order inside it
            // (Recurrente, aplazamiento, MsgPinOn) matches their order in the signature array.
            serializer.endTag("", "DatosEntrada");
            //INFORMACION ADICIONAL DE LA APLICACION, QUE TAMBIEN ENTRA EN EL CALCULO DE LA FIRMA

            serializer = appendAdditionalOperative(context, serializer);

            //FECHA DE ENVIO

            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            //FIRMA
            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);
            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");

            serializer.endTag("", "Peticion");
            serializer.endDocument();
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
            msg = "Error: (IOException) Se ha procido una excepcion al generar el XML del tratamiento de la respuesta.";
        }
        // Same failure rule as the other builders: an empty string is logged as an error and still
        // returned.
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0100_0200_0010_0102");
        return xml;
    }

    /**
     * Metodo que genera un mensaje 0101 con PinPad
     * @param message Cadena de texto a mostrar
     * @param identificadorRTS Identificador RTS generado
     * @param data Objeto con la informacion de la operacion
     * @param tipoOperacion Identificador del tipo de operacion
     * @param moneda Moneda
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_0101(String message, String identificadorRTS, RedCLSOperativeWithCardData data,
                                  int tipoOperacion, int moneda) throws RedCLSProcesoErroneoException {
        // Delegates with null datosAdicionales and action 5, so the message always carries the
        // full purchase fields and an Accion written as the plain text "5".
        return MSG_iTPVPC_0101_0040(message, identificadorRTS, data, tipoOperacion, moneda, null, 5);
    }

    /**
     * Metodo que genera un mensaje 0101 cualquiera
     * @param message Cadena de texto a mostrar
     * @param identificadorRTS Identificador RTS generado
     * @param data Objeto con la informacion de la operacion
     * @param tipoOperacion Identificador del tipo de operacion
     * @param moneda Moneda
     * @param datosAdicionales Datos adicionales
     * @param pinPadActionInt Accion del PinPad
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_0101_0040(String message, String identificadorRTS, RedCLSOperativeWithCardData data,
                                       int tipoOperacion, int moneda, String datosAdicionales, int pinPadActionInt) throws RedCLSProcesoErroneoException {
        // The session check runs before any field is read, so a missing session id is reported
        // even when the other arguments would also fail.
        if (idSesion == null) {
            throw (RedCLSErrorCodes.getExceptionFromCode(
                    RedCLSErrorCodes.unInitializedPinpad,
                    "RedCLSiTPVPC(MSG_iTPVPC_0101_0040): Se intentado generar un mensaje 0101 " +
                            "sin haber fijado previamente el idSesion"));
        }
        String hexMessage = RedCLSiTPVPCUtils.bytetoHex(message.getBytes());
        String importe = String.valueOf(data.getAmount());
        String tipoOper = operationTypeName(tipoOperacion);
        String strMoneda = String.valueOf(moneda);
        // The action is an int here and always present; it becomes plain decimal text without the
        // completarCerosIzquierda call the Integer-action builders use, so 5 is sent and signed as
        // "5".
        String strPinPadActionInt = "";
        strPinPadActionInt += pinPadActionInt;
        // Taken once before serialization and reused in both the TimeStamp element and the
        // signature array below.
        String timeStamp = RedCLSiTPVPCUtils.formatCetTimestamp();
        String firma = "";

        //Creacion del objeto si procede con el XML

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de " +
                "la respuesta.";
        String xml = "";
        try {
            serializer.setOutput(writer);
            //RAIZ DEL DOCUMENTO
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", "" + version);
            //SECCION DE DATOS INICIALES
            serializer.startTag("", "DatIni");
            //Fuc
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            //Numero de terminal
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            //Version del PinPad
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            //Clave+Key / Cifrado3Des
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            //Identificador de sesion
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");
            //Datos PinPad
            serializer.startTag("", "PinPad");
            serializer.startTag("", "Accion");
            serializer.text(strPinPadActionInt);
            serializer.endTag("", "Accion");
            serializer.endTag("", "PinPad");
            //Datos de entrada
            serializer.startTag("", "DatosEntrada");
            //Mensaje del PinPad
            serializer.startTag("", "MsgPinPad");
            serializer.text(hexMessage);
            serializer.endTag("", "MsgPinPad");
            //Identificador RTS
            serializer.startTag("", "IdentificadorRTS");
            serializer.text(identificadorRTS);
            serializer.endTag("", "IdentificadorRTS");

            // Null or empty datosAdicionales selects the full purchase fields. Any non-empty value
            // replaces Importe, TipoOper, Moneda and Factura with a DatosAdicionales element; the
            // proprietary data follow in both cases.
            if (datosAdicionales == null || datosAdicionales.length() <= 0) {
                //Importe
                serializer.startTag("", "Importe");
                serializer.text(importe);
                serializer.endTag("", "Importe");
                //Tipo de Operacion
                serializer.startTag("", "TipoOper");
                serializer.text(tipoOper);
                serializer.endTag("", "TipoOper");
                //Moneda
                serializer.startTag("", "Moneda");
                serializer.text(strMoneda);
                serializer.endTag("", "Moneda");
                //Factura
                serializer.startTag("", "Factura");
                serializer.text(data.getInvoice());
                serializer.endTag("", "Factura");
                //BLOQUE DE DATOS PROPRIETARIOS
                if (data.getPropietaryExtraData() != null) {
                    serializer.startTag("", "DatosPropietarios");
                    serializer.text(data.getPropietaryExtraData());
                    serializer.endTag("", "DatosPropietarios");
                }
            } else {
                //Datos adicionales
                serializer.startTag("", "DatosAdicionales");
                serializer.text(datosAdicionales);
                serializer.endTag("", "DatosAdicionales");
                //BLOQUE DE DATOS PROPRIETARIOS
                if (data.getPropietaryExtraData() != null) {
                    serializer.startTag("", "DatosPropietarios");
                    serializer.text(data.getPropietaryExtraData());
                    serializer.endTag("", "DatosPropietarios");
                }
            }

            serializer.endTag("", "DatosEntrada");


            //INFORMACION ADICIONAL DE LA APLICACION, QUE TAMBIEN ENTRA EN EL CALCULO DE LA FIRMA

            serializer = appendAdditionalOperative(context, serializer);

            //FECHA DE ENVIO
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            //Creamos el array que deberemos firmar
            if (datosAdicionales == null || datosAdicionales.length() <= 0) {
                firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{fuc, terminalNumber, verPup, keyHex, idSesion,
                        strPinPadActionInt, hexMessage, identificadorRTS, importe, tipoOper, strMoneda, data.getInvoice(),
                        (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                        "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion, timeStamp, signatureKey});
            } else {
                firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{fuc, terminalNumber, verPup, keyHex, idSesion,
                        strPinPadActionInt, hexMessage, identificadorRTS, datosAdicionales,
                        (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                        "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion, timeStamp, signatureKey});
            }

            //FIRMA
            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            // Reached only when every write succeeded; the Firma element is the last child of
            // Peticion.
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el " +
                    "XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar " +
                    "el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
        }
        // Failure is signalled only by the empty string; callers get no exception from serializer
        // errors.
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
        return xml;
    }


    /**
     * Maps an operation code to its TipoOper text: 2, 3 and 6 give PREAUTORIZACION,
     * PREAUT_REEMPLAZO and ANULACION, and any other int keeps the initial PAGO. Example:
     * TIPO_OPERACION_PREAUT_REEMPLAZO, value 3, returns "PREAUT_REEMPLAZO".
     */
    private String operationTypeName(int operationArg) {
        String operationType = "PAGO";
        switch (operationArg) {
            case TIPO_OPERACION_PREAUTORIZACION:
                operationType = "PREAUTORIZACION";
                break;
            case TIPO_OPERACION_PREAUT_REEMPLAZO:
                operationType = "PREAUT_REEMPLAZO";
                break;
            case TIPO_OPERACION_PREAUTORIZACION_ANULACION:
                operationType = "ANULACION";
                break;

        }
        return operationType;
    }

    /**
     * Metodo que genera un mensaje con el diferimiento de pago
     * @param pinPadActionInt Accion del Pinpad
     * @param message Cadena de texto a mostrar
     * @param data Objeto con la informacion de la operacion
     * @param tipoOperacion Tipo de la operacion en curso
     * @param moneda Moneda que se usa
     * @param tipoMensaje Opcion de pago
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_0020_0100_0210_deferPayment(Integer pinPadActionInt, String message,
                                                          RedCLSOperativeWithCardData data, int tipoOperacion, int moneda, String tipoMensaje) throws RedCLSProcesoErroneoException {
        // Same session guard, checked through this.idSesion before any value is computed.
        if (this.idSesion == null) {
            throw (RedCLSErrorCodes.getExceptionFromCode(
                    RedCLSErrorCodes.unInitializedPinpad,
                    "RedCLSiTPVPC(MSG_iTPVPC_deferPayment): Se intentado generar un mensaje sin " +
                            "haber fijado previamente el idSesion"));
        }
        // Optional action as in the other card builders: null means no PinPad element and no
        // action entry in the signature.
        String strPinPadAction = null;
        if (pinPadActionInt != null)
            strPinPadAction = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pinPadActionInt), 2);
        String hexMessage = RedCLSiTPVPCUtils.bytetoHex(message.getBytes());
        String importe = String.valueOf(data.getAmount());
        String tipoOper = operationTypeName(tipoOperacion);
        String strMoneda = String.valueOf(moneda);
        //Datos para la creacion y firma
        String timeStamp =  RedCLSiTPVPCUtils.formatCetTimestamp();

        String firma = "";
        String[] arrayFirma;
        if (pinPadActionInt != null) {
            // tipoMensaje is signed right after the hex message and before Importe, the same place
            // where OpcionPago is written; with an action the array holds 19 values, without it
            // 18.
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion, strPinPadAction,
                    hexMessage, tipoMensaje, importe, tipoOper, strMoneda, data.getInvoice(),
                    (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion, timeStamp, signatureKey};
        } else {
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion, hexMessage,
                    tipoMensaje, importe, tipoOper, strMoneda, data.getInvoice(),
                    (data.getPropietaryExtraData() != null) ? data.getPropietaryExtraData() : "",
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion, timeStamp, signatureKey};

        }

        //Creacion del objeto si procede con el XML

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\u00F3n al generar el XML del tratamiento de la respuesta.";
        String xml = "";
        try {
            serializer.setOutput(writer);
            //RAIZ DEL DOCUMENTO
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", "" + version);
            //SECCION DE DATOS INICIALES
            serializer.startTag("", "DatIni");
            //Fuc
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            //Numero de terminal
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            //Version del PinPad
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            //Clave+Key / Cifrado3Des
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            //Identificador de sesion
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");

            //Datos PinPad
            if (pinPadActionInt != null) {
                serializer.startTag("", "PinPad");
                //Accion del PinPad
                serializer.startTag("", "Accion");
                serializer.text(strPinPadAction);
                serializer.endTag("", "Accion");
                serializer.endTag("", "PinPad");
            }
            //Datos de entrada
            serializer.startTag("", "DatosEntrada");

            //Mensaje a mostrar
            serializer.startTag("", "MsgPinPad");
            serializer.text(hexMessage);
            serializer.endTag("", "MsgPinPad");
            //Opcion de Pago
            serializer.startTag("", "OpcionPago");
            serializer.text(tipoMensaje);
            serializer.endTag("", "OpcionPago");
            //Importe
            serializer.startTag("", "Importe");
            serializer.text(importe);
            serializer.endTag("", "Importe");
            //Tipo de Operacion
            serializer.startTag("", "TipoOper");
            serializer.text(tipoOper);
            serializer.endTag("", "TipoOper");
            //Moneda
            serializer.startTag("", "Moneda");
            serializer.text(strMoneda);
            serializer.endTag("", "Moneda");
            //Factura
            serializer.startTag("", "Factura");
            serializer.text(data.getInvoice());
            serializer.endTag("", "Factura");
            //BLOQUE DE DATOS PROPRIETARIOS
            if (data.getPropietaryExtraData() != null) {
                serializer.startTag("", "DatosPropietarios");
                serializer.text(data.getPropietaryExtraData());
                serializer.endTag("", "DatosPropietarios");
            }
            serializer.endTag("", "DatosEntrada");

            //INFORMACION ADICIONAL DE LA APLICACION, QUE TAMBIEN ENTRA EN EL CALCULO DE LA FIRMA
            serializer = appendAdditionalOperative(context, serializer);

            //FECHA DE ENVIO
            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");

            //FIRMA
            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);
            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\u00F3n al generar el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\u00F3n al generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
        }
        // An empty string after the try means a caught exception; it is logged and returned as is.
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0020_0100_0210_deferPayment");
        return xml;
    }

    /**
     * Metodo que genera un mensaje para consultar las boletas
     *
     * @param identificadorRTS         Identificador RTS a consultar
     * @param terminalIT               Datos de la terminal
     * @param secretBillKeyId          Identificador de la clave de consultas de boletas
     * @param secretBillKey            Clave de consultas de boletas
     * @return El mensaje generado
     */
    public static String msgConsultaBoleta(String identificadorRTS, RedCLSTerminalData terminalIT, String secretBillKeyId, String secretBillKey) {

        // Pattern "yyyyMMdd HHmmss" gives eight date digits, a space and six time digits,
        // formatted in the device's default time zone.
        SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd HHmmss");
        String date = formato.format(new Date());

        // Signed order is identificadorRTS, merchant, terminal, date and secretBillKey; this
        // static method signs with the bill key passed in, not the instance signatureKey.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{identificadorRTS, terminalIT.getFuc(), terminalIT.getTerminal(), date, secretBillKey});

        // The query is built as plain text inside a CDATA wrapper, with single-quoted attributes
        // and # placeholders that the lines below replace.
        String mensaje = "<![CDATA[" +
                "<Consultas version='1.0'>" +
                "<consultaBoletas>" +
                "<operacion>" +
                "<identificadorRTS>#idRTS</identificadorRTS>" +
                "</operacion>" +
                "<comercio>#comercio</comercio>" +
                "<terminal>#terminal</terminal>" +
                "<timestamp>#timestamp</timestamp>" +
                "<firma>#firma</firma>" +
                "</consultaBoletas>" +
                "</Consultas> ]]>";

        // Each placeholder occurs once in the template, and the date substituted below is the same
        // string that was signed, so timestamp and firma agree.
        mensaje = mensaje.replaceAll("#comercio", terminalIT.getFuc());
        mensaje = mensaje.replaceAll("#terminal", terminalIT.getTerminal());
        mensaje = mensaje.replaceAll("#idRTS", identificadorRTS);
        mensaje = mensaje.replaceAll("#timestamp", date);
        mensaje = mensaje.replaceAll("#firma", firma);

        return mensaje;
    }

    /**
     * Returns a new array with a's elements followed by b's, leaving both inputs unchanged; a of
     * length 4 and b of length 8 give a length-12 result.
     */
    private static String[] concatArrays(String[] a, String[] b) {
        final int alen = a.length;
        final int blen = b.length;
        final String[] result = new String[alen + blen];
        System.arraycopy(a, 0, result, 0, alen);
        System.arraycopy(b, 0, result, alen, blen);
        return result;
    }

    /**
     * Metodo que genera un mensaje con los datos del TaxFree
     *
     * @param data TaxFreeData
     * @return El mensaje generado
     */
    public String MSG_TAXFREE(RedCLSTaxfreeData data) {

        // Stays "" unless serialization completes, which is the same failure signal the Peticion
        // builders use.
        String xml = "";

        XmlSerializer serial = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";

        try {
            serial.setOutput(writer);

            // RAIZ DEL DOCUMENTO
            serial.startTag("", "Operaciones");
            serial.attribute("", "version", "1.0");
            serial.startTag("", "operacion");


            // DETALLE DE COMPRA Y CODIGO DE PAIS: Por cada producto de la lista
            serial.startTag("", "detalleCompra");
            // First pass over the products: each becomes a producto element with descripcion,
            // cantidad and tipoIva attributes and its importe as text.
            Iterator<RedCLSTaxfreeProduct> it = data.getProducts().iterator();
            while (it.hasNext()) {
                RedCLSTaxfreeProduct p = it.next();
                serial.startTag("", "producto");
                serial.attribute("", "descripcion", p.getDescripcion());
                serial.attribute("", "cantidad", p.getCantidad());
                serial.attribute("", "tipoIva", p.getTipoIva());
                serial.text(p.getImporte() + "");
                serial.endTag("", "producto");
            }
            // paisTitular closes detalleCompra after all products; with an empty product list it
            // is the only child.
            serial.startTag("", "paisTitular");
            serial.text(data.getPaisTitular());
            serial.endTag("", "paisTitular");
            serial.endTag("", "detalleCompra");

            // DATOS ASOCIADOS A LA COMPRA
            serial.startTag("", "datosCompra");

            // Identificador RTS
            serial.startTag("", "identificadorRTS");
            serial.text(data.getIdentificadorRTS());
            serial.endTag("", "identificadorRTS");

            serial.startTag("", "comercio");
            serial.text(data.getComercio());
            serial.endTag("", "comercio");

            serial.startTag("", "terminal");
            serial.text(data.getTerminal());
            serial.endTag("", "terminal");

            serial.startTag("", "importe");
            serial.text(data.getImporte());
            serial.endTag("", "importe");

            serial.startTag("", "moneda");
            serial.text(data.getMoneda());
            serial.endTag("", "moneda");

            serial.endTag("", "datosCompra");

            // fecha is captured once and formatted twice, for the timestamp element and the
            // signature array, so both carry the same text.
            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd HHmmss");
            Date fecha = new Date();
            serial.startTag("", "timestamp");
            serial.text(formato.format(fecha));
            serial.endTag("", "timestamp");

            // Hay que calcular la firma
            String[] arrayProductos = new String[0];

            // Second pass builds the product part of the signature in list order, four values per
            // product; two products give 8 entries, and the 8 purchase values added below bring
            // the total to 16.
            for (int i = 0; i < data.getProducts().size(); i++) {
                RedCLSTaxfreeProduct p = data.getProducts().get(i);
                String[] arrayProd = new String[]{p.getDescripcion(), p.getCantidad(), p.getTipoIva(), p.getImporte() + ""};
                arrayProductos = concatArrays(arrayProductos, arrayProd);
            }
            // A null paisTitular is replaced by "" for signing; the purchase values follow the
            // element order above, ending with the timestamp and signatureKey.
            String[] arrayFirma = new String[]{data.getPaisTitular() == null ? "" : data.getPaisTitular(), data.getIdentificadorRTS(),
                    data.getComercio(), data.getTerminal(), data.getImporte(), data.getMoneda(), formato.format(fecha), signatureKey};
            // The order signed is the product fields, then the purchase fields, then the key.
            arrayFirma = concatArrays(arrayProductos, arrayFirma);
            String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);

            // Creamos nodo con la firma para insertarlo
            serial.startTag("", "firma");
            serial.text(firma);
            serial.endTag("", "firma");

            serial.endTag("", "operacion");
            serial.endTag("", "Operaciones");

            serial.endDocument();

            // GENERAMOS EL STRING CON TODA LA INFORMACION
            xml = writer.toString();


        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar " +
                    "el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar " +
                    "el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
        }
        // An empty result is logged; unlike the Peticion builders, no info log follows on success.
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        return xml;
    }

    /**
     * Metodo que genera un mensaje 2010
     * @param pinPadActionInt Accion del PinPad
     * @return El mensaje generado
     */
    public String MSG_iTPVPC_2010(Integer pinPadActionInt) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML " +
                "del tratamiento de la respuesta.";
        String xml = "";

        try {
            String[] arrayFirma;
            // Starts as "" so that with a null action the signature still holds an entry in that
            // slot and always has 11 values.
            String strPinPadAction = "";
            String timeStamp =  RedCLSiTPVPCUtils.formatCetTimestamp();

            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", "" + version);

            // DatIni here has no IdSesion element, and this builder never checks idSesion, so it
            // works before setIdSesion.
            serializer.startTag("", "DatIni");
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            serializer.endTag("", "DatIni");
            //Datos PinPad
            if (pinPadActionInt != null) {
                // The action is padded through completarCerosIzquierda only when present; its
                // PinPad block is then written right after DatIni.
                strPinPadAction = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pinPadActionInt), 2);

                serializer.startTag("", "PinPad");
                serializer.startTag("", "Accion");
                serializer.text(strPinPadAction);
                serializer.endTag("", "Accion");
                serializer.endTag("", "PinPad");
            }

            // No DatosEntrada block is written, so OperativaAdicional directly follows DatIni or
            // PinPad.
            serializer = appendAdditionalOperative(context, serializer);

            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");
            // Signed order is the four DatIni values, the action or "", the four
            // OperativaAdicional values, the timestamp and signatureKey.
            arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, strPinPadAction, "Android",
                    Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion, timeStamp, signatureKey};
            String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);

            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar " +
                    "el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el " +
                    "XML del tratamiento de la respuesta.";
        } catch (IOException e) {
            // This builder's IOException catch sets msg again, to the same text as the default.
            msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del " +
                    "tratamiento de la respuesta.";
        }
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2010");
        return xml;
    }

    /**
     * Metodo que genera un mensaje PinPad con el MSG en HEX.
     * @param pinPadActionInt Accion del PinPad
     * @param message MSG a mostar en el PinPad
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_2012_2013(Integer pinPadActionInt, String message) throws RedCLSProcesoErroneoException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del " +
                "tratamiento de la respuesta.";
        String xml = "";
        // The guard runs after the serializer and writer are created, but before anything is
        // written to them.
        if (idSesion == null) {
            throw (RedCLSErrorCodes.getExceptionFromCode(
                    RedCLSErrorCodes.unInitializedPinpad,
                    "RedCLSiTPVPC(MSG_iTPVPC_2012_2013): Se intentado generar un mensaje sin " +
                            "haber fijado previamente el idSesion"));
        }
        try {
            // The action is always written here; unlike the optional-action builders there is no
            // null branch.
            String strPinPadAction = RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pinPadActionInt), 2);
            // Non-empty text is replaced by its hex; an empty message stays "", so no DatosEntrada
            // block is written and "" is signed in the message slot.
            message = message.length() > 0 ? RedCLSiTPVPCUtils.bytetoHex(message.getBytes()) : message;
            String timeStamp =  RedCLSiTPVPCUtils.formatCetTimestamp();

            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", "" + version);
            serializer.startTag("", "DatIni");
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");
            serializer.startTag("", "PinPad");
            serializer.startTag("", "Accion");
            serializer.text(strPinPadAction);
            serializer.endTag("", "Accion");
            serializer.endTag("", "PinPad");
            // The check uses the possibly hex-encoded message, and that is non-empty exactly when
            // the original text was.
            if (message.length() > 0) {
                serializer.startTag("", "DatosEntrada");
                serializer.startTag("", "MsgPinPad");
                serializer.text(message);
                serializer.endTag("", "MsgPinPad");
                serializer.endTag("", "DatosEntrada");
            }
            serializer = appendAdditionalOperative(context, serializer);

            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");
            // 13 signed values: the five DatIni values, action, message hex or "", the four
            // OperativaAdicional values, timestamp and signatureKey.
            String[] arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion, strPinPadAction,
                    message, "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion,
                    timeStamp, signatureKey};
            String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);

            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar " +
                    "el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al " +
                    "generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
        }
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 2012/2013");
        return xml;
    }

    /**
     * Metodo que genera un mensaje 4011/4012
     * @param message Mensaje del PinPad
     * @return El mensaje generado
     * @throws RedCLSProcesoErroneoException Si se genera un error
     */
    public String MSG_iTPVPC_4011_4012(String message) throws RedCLSProcesoErroneoException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del " +
                "tratamiento de la respuesta.";
        String xml = "";
        // Same session guard, checked before the message is encoded.
        if (idSesion == null) {
            throw (RedCLSErrorCodes.getExceptionFromCode(
                    RedCLSErrorCodes.unInitializedPinpad,
                    "RedCLSiTPVPC(MSG_iTPVPC_4011_4012): Se intentado generar un mensaje de " +
                            "telecarga sin haber fijado previamente el idSesion"));
        }
        try {
            // The message is always hex-encoded, even when empty, and always sent inside
            // DatosEntrada.
            String messageHex = RedCLSiTPVPCUtils.bytetoHex(message.getBytes());

            serializer.setOutput(writer);
            serializer.startTag("", "Peticion");
            serializer.attribute("", "version", "" + version);
            serializer.startTag("", "DatIni");
            serializer.startTag("", "Fuc");
            serializer.text(fuc);
            serializer.endTag("", "Fuc");
            serializer.startTag("", "NumTerm");
            serializer.text(terminalNumber);
            serializer.endTag("", "NumTerm");
            serializer.startTag("", "VerPup");
            serializer.text(verPup);
            serializer.endTag("", "VerPup");
            serializer.startTag("", "" + elementName);
            serializer.text(keyHex);
            serializer.endTag("", "" + elementName);
            serializer.startTag("", "IdSesion");
            serializer.text(idSesion);
            serializer.endTag("", "IdSesion");
            serializer.endTag("", "DatIni");
            // No PinPad block: DatosEntrada follows DatIni directly, and the signature holds no
            // action entry.
            serializer.startTag("", "DatosEntrada");
            serializer.startTag("", "MsgPinPad");
            serializer.text(messageHex);
            serializer.endTag("", "MsgPinPad");
            serializer.endTag("", "DatosEntrada");

            serializer = appendAdditionalOperative(context, serializer);

            // This builder formats its own timestamp with "yyyyMMdd HHmmss" in the device's
            // default time zone instead of calling formatCetTimestamp.
            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd HHmmss");
            Date fecha = new Date();
            String timeStamp = formato.format(fecha);

            serializer.startTag("", "TimeStamp");
            serializer.text(timeStamp);
            serializer.endTag("", "TimeStamp");
            // 12 signed values: the five DatIni values, the hex message, the four
            // OperativaAdicional values, timestamp and signatureKey.
            String[] arrayFirma = new String[]{fuc, terminalNumber, verPup, keyHex, idSesion, messageHex,
                    "Android", Build.VERSION.RELEASE, RedCLSConfigurationLibrary.getVerSdk(), appVersion,
                    timeStamp, signatureKey};
            String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(arrayFirma);
            serializer.startTag("", "Firma");
            serializer.text(firma);
            serializer.endTag("", "Firma");
            serializer.endTag("", "Peticion");
            serializer.endDocument();
            xml = writer.toString();
        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar " +
                    "el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al " +
                    "generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
            msg = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del " +
                    "tratamiento de la respuesta.";
        }
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");
        return xml;
    }

    /**
     * Writes OperativaAdicional with SistemaOperativo "Android", VersSO from
     * Build.VERSION.RELEASE, VersLib from getVerSdk and VerAPPClient as the app version's first
     * hyphen-separated part. These match the four values each Peticion signature array places
     * before the timestamp. It returns the same serializer it received, and IOException reaches
     * the caller's catch.
     */
    private XmlSerializer appendAdditionalOperative(Context context, XmlSerializer serializer) throws IOException {
        //FUNCION PARA AÑADIR LOS PARAMETROS ADICIONALES DE LA OPERATIVA
        serializer.startTag("", "OperativaAdicional");
        serializer.startTag("", "SistemaOperativo");
        serializer.text("Android");
        serializer.endTag("", "SistemaOperativo");
        serializer.startTag("", "VersSO");
        serializer.text(Build.VERSION.RELEASE);
        serializer.endTag("", "VersSO");
        serializer.startTag("", "VersLib");
        serializer.text(RedCLSConfigurationLibrary.getVerSdk());
        serializer.endTag("", "VersLib");
        // This local array shadows the appVersion field; its first element is computed the same
        // way as the field in the constructor.
        String[] appVersion = RedCLSClientServicesSSMUtils.getVerApp(context).split("-");
        serializer.startTag("", "VerAPPClient");
        serializer.text(appVersion[0]);
        serializer.endTag("", "VerAPPClient");
        serializer.endTag("", "OperativaAdicional");

        return serializer;
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    public String getIdSesion() {
        return idSesion;
    }

    /**
     * Sets the session id that the guarded builders send and sign; setting it back to null makes
     * them throw again.
     */
    public void setIdSesion(String idSesion) {
        this.idSesion = idSesion;
    }

    /**
     * Builds an Operaciones version "6.0" token payment for this merchant and terminal, with
     * tipoPago fixed to PAGO; it does not read idSesion.
     */
    public String msgPagoReferencia(String token, String importe, String moneda) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String msg = "Error: (IOException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.";
        String xml = "";
        try {
            String tipoOper = "PAGO";
            serializer.setOutput(writer);
            serializer.startTag("", "Operaciones");
            serializer.attribute("", "version", "6.0");
            serializer.startTag("", "operacion");
            serializer.startTag("", "datosPago");
            serializer.startTag("", "datosPagoToken");
            serializer.startTag("", "token");
            serializer.text(token);
            serializer.endTag("", "token");
            serializer.endTag("", "datosPagoToken");
            serializer.endTag("", "datosPago");
            serializer.startTag("", "datosCompra");
            serializer.startTag("", "moneda");
            serializer.text(moneda);
            serializer.endTag("", "moneda");
            serializer.startTag("", "importe");
            serializer.text(importe);
            serializer.endTag("", "importe");
            serializer.startTag("", "comercio");
            serializer.text(fuc);
            serializer.endTag("", "comercio");
            serializer.startTag("", "terminal");
            serializer.text(terminalNumber);
            serializer.endTag("", "terminal");
            serializer.startTag("", "tipoPago");
            serializer.text(tipoOper);
            serializer.endTag("", "tipoPago");
            serializer.endTag("", "datosCompra");

            // Timestamp in "yyyyMMdd HHmmss" form and the device's default time zone, computed
            // before the signature so that both it and the timestamp element use the same string.
            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd HHmmss");
            String timeStamp = formato.format(new Date());

            // The firma element is written before timestamp. Its signed order is tipoPago, token,
            // importe, moneda, merchant, terminal, timestamp and signatureKey, with importe before
            // moneda even though the XML writes moneda first.
            serializer.startTag("", "firma");
            serializer.text(RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{tipoOper, token, importe, moneda,
                    fuc, terminalNumber, timeStamp, signatureKey}));
            serializer.endTag("", "firma");
            serializer.startTag("", "timestamp");
            serializer.text(timeStamp);
            serializer.endTag("", "timestamp");
            serializer.endTag("", "operacion");
            serializer.endTag("", "Operaciones");
            serializer.endDocument();
            xml = writer.toString();

        } catch (IllegalArgumentException e) {
            msg = "Error: (IllegalArgumentException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            msg = "Error: (IllegalStateException) Se ha procido una excepci\u00f3n al generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
        }
        // Same failure rule: a caught serializer exception leaves xml empty, which is logged and
        // returned.
        if (xml.equalsIgnoreCase("")) {
            // Ha habido un error. Lo anotamos como error.
            Log.e("redCLSiTPVPCGeneration", msg);
        }
        return xml;
    }

}
