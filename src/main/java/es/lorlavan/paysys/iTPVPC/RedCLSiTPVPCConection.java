/*
 * Wraps request payloads in SOAP envelopes, posts them over HTTPS to a web service and returns the
 * reply with its envelope removed; it also builds signed cancellation XML messages and sends one
 * JSON request whose outcome is read from a "mensajeError" field. Most peticion* methods wrap the
 * payload in an element and hand it to sendSoapRequest, which opens the connection, sets timeouts
 * and SOAP headers, writes UTF-8 bytes, reads the body line by line, converts it with
 * RedCLSConversionHTML and strips the envelope. peticioniTPVPC follows the same path inline, but
 * it also appends a session id to the URL and scans the reply headers for a JSESSIONID cookie.
 * That cookie goes to the generator set through setiTPVPCGenerator, at most once per instance, as
 * guarded by sessionIdSet. Transport failures in the SOAP paths become
 * RedCLSProcesoErroneoException through RedCLSErrorCodes, while the message builders and
 * peticionTPVPCRecordarDatos log the failure and return an empty string or false.
 */
package es.lorlavan.paysys.iTPVPC;

import android.util.Xml;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSSSLConection;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConversionHTML;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;
import es.lorlavan.paysys.Utils.TpvLibUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class RedCLSiTPVPCConection {

    /**
     * Base endpoint used by peticionAlipay, peticioniTPVPC and peticioniTPVPCTaxfree through
     * getUrl; the other peticion* methods post to the url argument they receive instead.
     */
    private final String url;

    /**
     * Milliseconds allowed to set up the connection; sendSoapRequest and peticioniTPVPC apply it,
     * but peticionTPVPCRecordarDatos keeps the connection defaults.
     */
    private int connectTimeout = 4000;
    /**
     * 60000 ms, that is 60 seconds, allowed while waiting for reply data on each read.
     */
    private int readTimeout = 60000;
    /**
     * Becomes true after the first JSESSIONID cookie is captured in peticioniTPVPC; it is never
     * reset, so later calls on this instance skip cookie handling.
     */
    private boolean sessionIdSet = false;


    /**
     * Receives the captured session id through setIdSesion; it is assigned only through
     * setiTPVPCGenerator.
     */
    private RedCLSiTPVPCGeneration generator;

    /**
     * Both arguments are required: a null for either raises a genericError exception before any
     * field is assigned.
     */
    public RedCLSiTPVPCConection(String url, String namespace) throws RedCLSProcesoErroneoException {
        super();

        // Si los parámetros de entrada son nulos, produciremos un error
        if (url == null) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError,
                    this.getClass().getName() + ": Campo URL no puede ser null en constructor de la clase.");
        }

        if (namespace == null) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError,
                    this.getClass().getName() + ": Campo namespace no puede ser null en constructor de la clase.");
        }
        this.url = url;

    }

    /**
     * Uses operationName both for the web:<operationName> body element and for the Input, Output
     * and SOAPAction headers. xmlPeticion is inserted as-is, so callers pass an already wrapped
     * fragment. The result is the reply text after HTML conversion and envelope removal.
     */
    private String sendSoapRequest(String operationName, String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        // Runs before the connection is opened, so any process-wide SSL setting it makes is
        // already in place for this request.
        RedCLSSSLConection.allowSSLValidatedCertificates();
        HttpsURLConnection conn = null;
        try {
            // The cast needs an https URL; with any other scheme openConnection returns a
            // different class and the cast throws ClassCastException, which is not mapped to an
            // error code.
            conn = (HttpsURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Asegurese de anular la operaci\u00f3n manualmente.");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservices.tpvpc.sermepa.es\">");
        sb.append("<soapenv:Header/>");
        sb.append("<soapenv:Body>");

        // Example: with operationName "trataPeticionPago" the body holds
        // <web:trataPeticionPago>payload</web:trataPeticionPago>, using the web prefix declared on
        // the envelope above.
        sb.append("<web:").append(operationName).append(">");
        sb.append(xmlPeticion);
        sb.append("</web:").append(operationName).append(">");

        sb.append("</soapenv:Body>");
        sb.append("</soapenv:Envelope>");

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);

        Log.d("peticion tpvpc", "" + xmlPeticion);
        // The length is counted in UTF-8 bytes, the same encoding used by the write below, so a
        // character such as "ó" counts as 2 and the header matches the bytes actually sent.
        conn.setRequestProperty("Content-Length", String.valueOf(sb.toString().getBytes(StandardCharsets.UTF_8).length));
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Example: operation "trataPeticionPago" gives Input "trataPeticionPagoRequest" and Output
        // "trataPeticionPagoResponse".
        conn.setRequestProperty("Input", operationName + "Request");
        conn.setRequestProperty("Output", operationName + "Response");
        conn.setRequestProperty("SOAPAction", operationName);

        try {
            // If building the factory throws, the exception is only printed and the request goes
            // on with the factory the connection already has.
            conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
        }

        // Output must be enabled before getOutputStream below, which connects and starts sending
        // the request.
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // try-with-resources closes the stream after the single write; any IOException here,
        // including a connect timeout, becomes communicationWithWebServiceFailed.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
        }

        InputStreamReader isr;
        try {
            // HttpURLConnection throws IOException from getInputStream for status 400 and above,
            // so a SOAP fault answered with such a status ends here as a communication error and
            // its body is not read.
            isr = new InputStreamReader(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
        }

        StringBuilder responseOutput = new StringBuilder();

        try (BufferedReader br = new BufferedReader(isr)) {

            String output;
            // readLine drops line terminators, so the lines of a multi-line reply are joined
            // directly with no separator.
            while ((output = br.readLine()) != null) {
                responseOutput.append(output);
            }
        } catch (IOException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe si la operaci\u00f3n ha sido realizada.");
        }

        // HTML conversion runs before envelope removal, the same order peticioniTPVPC uses.
        String xmlResponse = RedCLSConversionHTML.realizarConversionDeHtml(responseOutput.toString());

        xmlResponse = RedCLSXmlParser.removeSoapEnvelope(xmlResponse);
        Log.d("respuesta tpvpc", xmlResponse);

        return xmlResponse;

    }


    public String getUrl() {
        return url;
    }

    /**
     * Takes the order, amount and invoice from the transaction data and uses getIdentifierRTS as
     * the base request number; the currency is turned into text by concatenation with "".
     */
    public String msgAnulacion(int tipoOperacion, RedCLSTerminalData rTerminalData, RedCLSTransactionData rTransactionData) {
        return msgAnulacion(tipoOperacion, rTransactionData.getIdentifierRTS(), rTransactionData.getOrder(), rTerminalData, rTransactionData.getAmount(), rTransactionData.getCurrency() + "", rTransactionData.getInvoice());
    }

    /**
     * Sends empty amount, currency and invoice; those values reach the XML only for
     * PREAUT_REEMPLAZO, where they become empty elements.
     */
    public String msgAnulacion(int tipoOperacion, String numSolicitudBase, String numPedidoOriginal, RedCLSTerminalData rTerminalData) {
        return msgAnulacion(tipoOperacion, numSolicitudBase, numPedidoOriginal, rTerminalData, "", "", "");
    }

    /**
     * Builds an Operaciones version 6.0 document with a purchase block, a timestamp and a
     * signature. Nothing is sent here; if the serializer throws, the error is logged and "" is
     * returned.
     */
    public String msgAnulacion(int tipoOperacion, String numSolicitudBase, String numPedidoOriginal, RedCLSTerminalData rTerminalData, String importeDevolucion, String monedaDevolucion, String facturaDevolucion) {
        String msgXmlGen = "";
        String error = "";
        XmlSerializer xmls = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        String tipoPago = "";
        String[] vCampos;

        // The pattern gives an 8-digit date, a space and a 6-digit time (15 characters) in the
        // default locale; the same string is used for the timestamp element and for the signature
        // input, so both always match.
        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(new Date());

        // The signature input depends on the operation type: 9 fields for the replacement case
        // (including amount and currency but not the invoice) and 7 for ANULACION. In both cases
        // the merchant key is last and the timestamp comes just before it.
        if (tipoOperacion == RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUT_REEMPLAZO) {
            tipoPago = "PREAUT_REEMPLAZO";

            vCampos = new String[] {
                    tipoPago,
                    importeDevolucion,
                    monedaDevolucion,
                    numPedidoOriginal,
                    numSolicitudBase,
                    rTerminalData.getFuc(),
                    rTerminalData.getTerminal(),
                    timeStamp,
                    rTerminalData.getMerchantKey()
            };

        } else {
            tipoPago = "ANULACION";
            vCampos = new String[] {
                    tipoPago,
                    numPedidoOriginal,
                    numSolicitudBase,
                    rTerminalData.getFuc(),
                    rTerminalData.getTerminal(),
                    timeStamp,
                    rTerminalData.getMerchantKey()
            };
        }

        try {
            xmls.setOutput(sw);
            xmls.startTag("", "Operaciones");
            xmls.attribute("", "version", "6.0");
            xmls.startTag("", "operacion");

            //Inicio de parte de datos de compra
            xmls.startTag("", "datosCompra");

            xmls.startTag("", "tipoPago");
            xmls.text(tipoPago);
            xmls.endTag("", "tipoPago");

            // Amount, currency and invoice elements are written only for the replacement type,
            // matching the wider field list built above.
            if (tipoOperacion == RedCLSiTPVPCGeneration.TIPO_OPERACION_PREAUT_REEMPLAZO) {
                xmls.startTag("", "importe");
                xmls.text(importeDevolucion);
                xmls.endTag("", "importe");
                xmls.startTag("", "moneda");
                xmls.text(monedaDevolucion);
                xmls.endTag("", "moneda");
                xmls.startTag("", "factura");
                xmls.text(facturaDevolucion);
                xmls.endTag("", "factura");
            }

            // pedidoBase carries the original order, and idRTSOriginal carries numSolicitudBase,
            // which is the RTS identifier when the first overload is used.
            xmls.startTag("", "pedidoBase");
            xmls.text(numPedidoOriginal);
            xmls.endTag("", "pedidoBase");

            xmls.startTag("", "idRTSOriginal");
            xmls.text(numSolicitudBase);
            xmls.endTag("", "idRTSOriginal");

            xmls.startTag("", "comercio");
            xmls.text(rTerminalData.getFuc());
            xmls.endTag("", "comercio");

            xmls.startTag("", "terminal");
            xmls.text(rTerminalData.getTerminal());
            xmls.endTag("", "terminal");

            xmls.endTag("", "datosCompra");
            //Fin de parte de datos de compra


            xmls.startTag("", "timestamp");
            xmls.text(timeStamp);
            xmls.endTag("", "timestamp");

            String firma = "";
            // The merchant key is used only as signature input and is never written as an element;
            // the signature element comes after the timestamp element.
            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(vCampos);
            xmls.startTag("", "firma");
            xmls.text(firma);
            xmls.endTag("", "firma");

            xmls.endTag("", "operacion");
            xmls.endTag("", "Operaciones");
            // endDocument closes any open tags and flushes the serializer into sw, so the string
            // read below is complete.
            xmls.endDocument();

            //Asigno el resultado en "msgXmlGen"
            msgXmlGen = sw.toString();

        } catch (IllegalArgumentException e) {
            // On any of these exceptions msgXmlGen stays "", which is what the caller receives.
            error = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            error = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
            error = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";
        }

        if (!"".equals(error)) Log.e("redCLSiTPVPCGeneration", error);
        // This info line is logged even when building the document failed.
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return msgXmlGen;

    }

    /**
     * Builds the same version 6.0 layout for a cancellation identified by datosPropietarios and an
     * optional refECI reference. The signature fields are fixed at seven and include refECI even
     * when its element is left out.
     */
    public String msgAnulacionECI(RedCLSTerminalData rTerminalData, String datosPropietarios, String refECI) {
        String msgXmlGen = "";
        String error = "";
        XmlSerializer xmls = Xml.newSerializer();
        StringWriter sw = new StringWriter();

        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault()).format(new Date());
        String tipoPago = "ANULACION";
        String[] vCampos = new String[] {
                tipoPago,
                datosPropietarios,
                refECI,
                rTerminalData.getFuc(),
                rTerminalData.getTerminal(),
                timeStamp,
                rTerminalData.getMerchantKey()
        };

        try {
            //Asigno un serializador a la cadena
            xmls.setOutput(sw);
            xmls.startTag("", "Operaciones");
            xmls.attribute("", "version", "6.0");
            xmls.startTag("", "operacion");

            //Inicio de parte de datos de compra
            xmls.startTag("", "datosCompra");

            xmls.startTag("", "tipoPago");
            xmls.text(tipoPago);
            xmls.endTag("", "tipoPago");

            xmls.startTag("", "datosPropietarios");
            xmls.text(datosPropietarios);
            xmls.endTag("", "datosPropietarios");

            // A null or empty refECI skips the element; the datosPropietarios element above is
            // always written.
            if (refECI != null && refECI.length() > 0) {
                xmls.startTag("", "referenciaAnulacionECI");
                xmls.text(refECI);
                xmls.endTag("", "referenciaAnulacionECI");
            }

            xmls.startTag("", "comercio");
            xmls.text(rTerminalData.getFuc());
            xmls.endTag("", "comercio");

            xmls.startTag("", "terminal");
            xmls.text(rTerminalData.getTerminal());
            xmls.endTag("", "terminal");

            xmls.endTag("", "datosCompra");
            //Fin de parte de datos de compra

            xmls.startTag("", "timestamp");
            xmls.text(timeStamp);
            xmls.endTag("", "timestamp");

            String firma = "";

            firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                    vCampos
            );

            xmls.startTag("", "firma");
            xmls.text(firma);
            xmls.endTag("", "firma");

            xmls.endTag("", "operacion");
            xmls.endTag("", "Operaciones");
            xmls.endDocument();

            //Asigno el resultado en "msgXmlGen"
            msgXmlGen = sw.toString();

        } catch (IllegalArgumentException e) {
            error = "Error: (IllegalArgumentException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";
        } catch (IllegalStateException e) {
            error = "Error: (IllegalStateException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";
        } catch (IOException e) {
            error = "Error: (IOException) Se ha procido una excepci\ufffdn al generar el XML del tratamiento de la respuesta.";
        }

        if (!"".equalsIgnoreCase(error)) Log.e("redCLSiTPVPCGeneration", error);
        Log.i("redCLSiTPVPCGeneration", "Se ha generado un mensaje xml itpvPC 0101");

        return msgXmlGen;

    }

    /**
     * Posts to the instance URL with operation trataPeticionPago; the CDATA wrapper keeps the
     * payload markup from being parsed as part of the envelope, so a payload containing "]]>"
     * would end the section early.
     */
    public String peticionAlipay(String xmlPeticion) throws RedCLSProcesoErroneoException {
        String invocation = "<xmlPeticion><![CDATA[" + xmlPeticion + "]]></xmlPeticion>";
        return sendSoapRequest("trataPeticionPago", getUrl(), invocation);
    }

    /**
     * Same operation and wrapper as peticionPagoReferencia, with the endpoint given by the caller.
     */
    public String peticionAnulacion(String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        String invocacion = "<xmlPeticion><![CDATA[" + xmlPeticion + "]]></xmlPeticion>";
        return sendSoapRequest("trataPeticionPago", url, invocacion);

    }

    /**
     * Confirmation and refund requests share the trataComunicacionContable operation and differ
     * only in what the caller puts in xmlPeticion.
     */
    public String peticionConfirmacion(String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        String invocacion = "<xmlPeticion><![CDATA[" + xmlPeticion + "]]></xmlPeticion>";
        return sendSoapRequest("trataComunicacionContable", url, invocacion);

    }

    /**
     * Unlike the other wrappers, the payload goes inside entradaXML without CDATA, so it becomes
     * part of the envelope's XML tree and must itself be well-formed.
     */
    public String peticionConsultaBoleta(String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        String invocacion = "<entradaXML>" + xmlPeticion + "</entradaXML>";
        return sendSoapRequest("trataPeticionBoletas", url, invocacion);

    }

    /**
     * The caller picks the SOAP operation name, and the payload is wrapped in xmlEntrada instead
     * of xmlPeticion.
     */
    public String peticionCrediTPV(String url, String xmlPeticion, String operation) throws RedCLSProcesoErroneoException {

        String invocacion = "<xmlEntrada><![CDATA[" + xmlPeticion + "]]></xmlEntrada>";
        return sendSoapRequest(operation, url, invocacion);

    }

    public String peticionDevolucion(String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        String invocacion = "<xmlPeticion><![CDATA[" + xmlPeticion + "]]></xmlPeticion>";
        return sendSoapRequest("trataComunicacionContable", url, invocacion);

    }

    public String peticionPagoReferencia(String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        String invocacion = "<xmlPeticion><![CDATA[" + xmlPeticion + "]]></xmlPeticion>";
        return sendSoapRequest("trataPeticionPago", url, invocacion);

    }

    public String peticionTPVPCConsulta(String url, String xmlPeticion) throws RedCLSProcesoErroneoException {

        String invocacion = "<xmlPeticion><![CDATA[" + xmlPeticion + "]]></xmlPeticion>";
        return sendSoapRequest("trataPeticionConsulta", url, invocacion);

    }

    /**
     * Posts xmlPeticion as a JSON body with no timeouts set. It returns true only when the reply
     * parses as JSON and its mensajeError field equals "0"; every exception along the way yields
     * false.
     */
    public boolean peticionTPVPCRecordarDatos(String url, String xmlPeticion) {
        URL requestUrl;
        HttpsURLConnection conn = null;

        try {
            requestUrl = new URL(url);

            conn = (HttpsURLConnection) requestUrl.openConnection();

            //add request header
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // The socket factory is set inside the same try block, so a failure to build it
            // returns false before anything is sent.
            conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = xmlPeticion.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        StringBuilder response = new StringBuilder();
        try {
            BufferedReader buffer;
            // getResponseCode sends the request if it has not been sent yet; statuses of 400 and
            // above are read from the error stream so that an error body can still be parsed
            // below.
            if (conn.getResponseCode() >= 400)
                buffer = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            else
                buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            while ((line = buffer.readLine()) != null) {
                response.append(line);
                // Newlines are kept between lines; JSON parsing ignores them.
                response.append('\n');
            }
            buffer.close();
            Log.d("respuesta recordar contrase\u00f1a", response.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            JSONObject responseJson = new JSONObject(response.toString());
            // getString throws if the key is missing, and the catch below turns that into false.
            String mensajeError = responseJson.getString("mensajeError");
            if (mensajeError.equals("0")) return true;    //Error "0" indica todo correcto.

        } catch (Exception e) {
            return false;
        }
        return false;

    }

    /**
     * Here endPoint names the body element, while operationName only feeds the headers, unlike
     * sendSoapRequest where one name serves both. The endpoint is always the instance URL, with
     * the session id appended when one is given.
     */
    public String peticioniTPVPC(String operationName, String endPoint, String xmlPeticion, String jSessionId) throws RedCLSProcesoErroneoException {
        // The payload is wrapped only in CDATA, with no xmlPeticion element around it.
        xmlPeticion = "<![CDATA[" + xmlPeticion + "]]>";

        URL requestUrl = null;
        HttpsURLConnection conn = null;

        try {
            // Example: with jSessionId "jsessionid=Ab12", as produced by the cookie handling
            // below, the request goes to the base URL followed by ";jsessionid=Ab12".
            if (jSessionId != null) requestUrl = new URL(getUrl().concat(";" + jSessionId));
            else requestUrl = new URL(getUrl());
        } catch (MalformedURLException e) {
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError,
                    "MalformedURLException");
        }

        try {
            conn = (HttpsURLConnection) requestUrl.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
        }

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservices.tpvpc.sermepa.es\">");
        sb.append("<soapenv:Header/>");
        sb.append("<soapenv:Body>");

        sb.append("<web:").append(endPoint).append(">");
        sb.append(xmlPeticion);
        sb.append("</web:").append(endPoint).append(">");

        sb.append("</soapenv:Body>");
        sb.append("</soapenv:Envelope>");

        conn.setRequestProperty("Content-Length", String.valueOf(sb.toString().getBytes(StandardCharsets.UTF_8).length));
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("Input", operationName + "Request");
        conn.setRequestProperty("Output", operationName + "Response");
        conn.setRequestProperty("SOAPAction", operationName);

        try {
            conn.setSSLSocketFactory(new SSLSocketFactoryValidate(conn));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            // A failure here is reported as genericError, where sendSoapRequest uses
            // communicationWithWebServiceFailed.
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError,
                    "ProtocolException: conn.setRequestMethod");
        }
        conn.setDoOutput(true);
        conn.setDoInput(true);
        Log.d("peticion itpvpc", "" + xmlPeticion);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            // A write failure is not thrown: the error's message text is returned in place of a
            // service reply, so callers get that string through the normal return path.
            return RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.")
                    .getMsgReturn();
        }

        InputStreamReader in;
        try {
            in = new InputStreamReader(conn.getInputStream());

            String headerKey = null;
            int campo = 0;
            // Header fields are indexed from 0; in HttpURLConnection index 0 is usually the status
            // line with a null key, and the loop ends at the first index where both key and value
            // are null.
            while (true) {
                headerKey = conn.getHeaderFieldKey(campo);
                String valor = conn.getHeaderField(campo);
                if (headerKey == null && valor == null) break;
                if (headerKey != null && headerKey.equalsIgnoreCase("Set-Cookie") && !sessionIdSet && valor.contains("JSESSIONID=")) {
                    // Example: "JSESSIONID=Ab12; Path=/" starts at index 0, its first 10
                    // characters "JSESSIONID" are lower-cased to give "jsessionid=Ab12; Path=/",
                    // and cutting at ";" leaves "jsessionid=Ab12".
                    int ini = valor.indexOf("JSESSIONID=");
                    String jsesion = valor.substring(ini);
                    String head = jsesion.substring(0, 10).toLowerCase(Locale.getDefault());
                    String tail = jsesion.substring(10);
                    jsesion = head + tail;
                    int fin = jsesion.indexOf(";");
                    if (fin != -1) jsesion = jsesion.substring(0, fin);

                    try {
                        // A value that does not match the pattern only gets a printed stack trace;
                        // it is still passed to the generator below.
                        TpvLibUtils.validate(jsesion, "jsessionid=[0-9A-Za-z:\\-_]*");
                        Log.w("jsesion fijada", jsesion);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // setiTPVPCGenerator must have been called before a reply carrying a session
                    // cookie arrives, since generator is dereferenced here.
                    generator.setIdSesion(jsesion);

                    // Setting the flag before leaving the loop stops later replies on this
                    // instance from replacing the stored session id.
                    sessionIdSet = true;
                    // Se finaliza el bucle al procesar la cookie
                    break;
                }

                ++campo;
            }

        } catch (SocketTimeoutException ste) {
            Log.e("SocketTimeoutException", "salta error");
            ste.printStackTrace();
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");

        } catch (IOException e) {
            e.printStackTrace();
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.communicationWithWebServiceFailed,
                    "Imposible realizar la conexi\u00f3n con el servidor. Compruebe manualmente si la operaci\u00f3n ha sido realizada.");
        }

        StringBuilder responseOutput = new StringBuilder();

        try (BufferedReader br = new BufferedReader(in)) {

            String output = null;
            while ((output = br.readLine()) != null) {
                responseOutput.append(output);
            }
        } catch (IOException e) {
            // A read failure in the body is reported as genericError, unlike the communication
            // error used for the same step in sendSoapRequest.
            throw RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.genericError,
                    "IOException: Reading input buffer");
        }

        // The same post-processing as sendSoapRequest: HTML conversion first, then envelope
        // removal.
        String xmlResponse = RedCLSConversionHTML.realizarConversionDeHtml(responseOutput.toString());
        xmlResponse = RedCLSXmlParser.removeSoapEnvelope(xmlResponse);
        Log.d("respuesta itpvpc", "" + xmlResponse);
        return xmlResponse;
    }

    /**
     * Sends to the instance URL using the caller's operation name, with the body wrapped in
     * xmlPeticion and CDATA.
     */
    public String peticioniTPVPCTaxfree(String operationName, String taxFreeRequestBody) throws RedCLSProcesoErroneoException {
        String xmlPeticion = "<xmlPeticion><![CDATA[" + taxFreeRequestBody + "]]></xmlPeticion>";
        return sendSoapRequest(operationName, getUrl(), xmlPeticion);
    }

    /**
     * Supplies the object that peticioniTPVPC hands the captured session id to.
     */
    public void setiTPVPCGenerator(RedCLSiTPVPCGeneration iTPVPCGenerator) {
        this.generator = iTPVPCGenerator;
    }

}
