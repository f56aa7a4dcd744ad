/*
 * Sends a SOAP request over HTTPS and returns the response body as text. doPetition fixes the
 * protocol to SOAPTPVPC and delegates to sendSoapRequest. sendSoapRequest builds the envelope with
 * buildSoapEnvelope, posts it, reads the reply and strips the envelope. Failures surface as
 * RedCLSProcesoErroneoException, carrying a message and a code from RedCLSErrorCodes.
 */
package es.lorlavan.paysys.Operative;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSConversionHTML;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.SSLSocketFactoryValidate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

public class RedCLSGenericSoapPetition {
	/**
	 * Protocol selector: the value 1 picks the peticionSOAPTPVPC namespace, and any other value
	 * picks the CIBERPAC namespace with an xsi:type attribute.
	 */
	private static final int SOAPTPVPC = 1;

	/**
	 * opera names the SOAP operation element and the SOAPAction suffix, nombreEtiqueta names the
	 * parameter element, parametroEnviado is its raw XML content, and UrlPeticion is the endpoint.
	 */
	public static String doPetition(String opera, String nombreEtiqueta,
			String parametroEnviado, String UrlPeticion) {
		return sendSoapRequest(opera, nombreEtiqueta, parametroEnviado,
				UrlPeticion, SOAPTPVPC);
	}

	/**
	 * Wraps xmlFormat inside <opera><soapParameterName>...</soapParameterName></opera> in a SOAP
	 * body. xmlFormat is appended as is, not escaped, so it must already be valid XML text.
	 */
	private static String buildSoapEnvelope(String opera, String soapParameterName,
			String xmlFormat, int protocoloTransaccion) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
						+ "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
				.append(protocoloTransaccion == SOAPTPVPC ? "xmlns:pet=\"peticionSOAPTPVPC\">"
						: "xmlns:urn=\"urn:mensajeriaCIBERPAC\" >")
				.append("<soapenv:Header/>").append("<soapenv:Body>").append("<").append(opera).append(">")
						.append("<").append(soapParameterName);

		// For SOAPTPVPC the parameter tag closes bare, giving <op><param>. Otherwise it gets the
		// attribute, giving <op><param xsi:type="xsd:string">.
		if (protocoloTransaccion == SOAPTPVPC) {
			stringBuilder.append(">");
		} else {
			stringBuilder.append(" xsi:type=\"xsd:string\">");
		}

		stringBuilder.append(xmlFormat).append("</").append(soapParameterName).append(">");


		stringBuilder.append("</").append(opera).append(">").append("</soapenv:Body>").append("</soapenv:Envelope>");

		return stringBuilder.toString();
	}


	@SneakyThrows
	private static String sendSoapRequest(String soapMethodName, String soapParameterName, String soapParameterValue,
			String urlForTransaction, int protocoloTransaccion) {

		String wsResult = "";
		URL wsUrl = null;
		HttpsURLConnection wsConnection = null;

		int connTimeOut = 5000;


		String envelope = buildSoapEnvelope(soapMethodName, soapParameterName, soapParameterValue,
				protocoloTransaccion);

		try {
			// A malformed URL fails before any connection exists, so there is nothing to
			// disconnect.
			wsUrl = new URL(urlForTransaction);
		} catch (MalformedURLException e) {
			throw new RedCLSProcesoErroneoException(e, "MalformedURLException", RedCLSErrorCodes.genericError);
		}

		try {
			// The cast requires an https URL. openConnection does not connect yet, so the later
			// steps can still set headers and timeouts.
			wsConnection = (HttpsURLConnection) wsUrl.openConnection();
		} catch (IOException e) {
			throw new RedCLSProcesoErroneoException(e, "Imposible realizar la conexión con el servidor.", RedCLSErrorCodes.communicationWithWebServiceFailed);
		}

		wsConnection.setConnectTimeout(connTimeOut);

		// The length counts the UTF-8 bytes written below, the charset the type declares.
		wsConnection.setRequestProperty("Content-Length", String.valueOf(envelope.getBytes(StandardCharsets.UTF_8).length));
		wsConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		wsConnection.setRequestProperty("SOAPAction", "http://tempuri.org/" + soapMethodName);

		try{
			wsConnection.setSSLSocketFactory(new SSLSocketFactoryValidate(wsConnection));
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			e.printStackTrace();
		}

		try {
			// Setting POST can still fail here. Each failure path from this point disconnects
			// before throwing, so the connection is released.
			wsConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			RedCLSProcesoErroneoException errorException;
			errorException = new RedCLSProcesoErroneoException(e, "ProtocolException: conn.setRequestMethod", RedCLSErrorCodes.genericError);

			wsConnection.disconnect();

			throw errorException;
		}

		// Both flags must be set before getOutputStream, which opens the connection and starts the
		// request.
		wsConnection.setDoOutput(true);
		wsConnection.setDoInput(true);

		try (OutputStream os = wsConnection.getOutputStream();) {
			os.write(envelope.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			RedCLSProcesoErroneoException errorException;
			errorException = new RedCLSProcesoErroneoException(e, "Imposible realizar la conexión con el servidor.", RedCLSErrorCodes.communicationWithWebServiceFailed);

			wsConnection.disconnect();

			throw errorException;
		}

		InputStreamReader inputStreamReader;
		try {
			// getInputStream waits for the response, and an HTTP error status throws IOException
			// here, which is reported as a communication failure.
			inputStreamReader = new InputStreamReader(wsConnection.getInputStream());
		} catch (IOException e) {
			RedCLSProcesoErroneoException errorException;
			errorException = new RedCLSProcesoErroneoException(e, "Imposible realizar la conexión con el servidor.", RedCLSErrorCodes.communicationWithWebServiceFailed);

			wsConnection.disconnect();

			throw errorException;
		}

		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(inputStreamReader);) {
			String output;
			// readLine drops line terminators, so the lines are joined with no separator between
			// them.
			while ((output = in.readLine()) != null) {
				sb.append(output);
			}
		} catch (IOException e) {
			RedCLSProcesoErroneoException errorException;
			errorException = new RedCLSProcesoErroneoException(e, "IOException: Reading input buffer", RedCLSErrorCodes.genericError);

			wsConnection.disconnect();

			throw errorException;
		}

		wsResult = sb.toString();
		
		// The joined text passes through the HTML conversion first, and the envelope removal then
		// works on that converted text.
		wsResult = RedCLSConversionHTML.realizarConversionDeHtml(wsResult);

		wsResult = RedCLSXmlParser.removeSoapEnvelope(wsResult);

		// The connection is disconnected only after the whole response has been read and
		// processed.
		wsConnection.disconnect();

		return wsResult;
	}
}
