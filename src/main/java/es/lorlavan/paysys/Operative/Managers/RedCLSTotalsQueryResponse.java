package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de la consulta de totales del día. El XML de totales queda en getResponse(); aquí sólo
 * se comprueba que la respuesta se puede leer y se traslada un bloque Error al status y al
 * mensaje, con los mismos códigos que la consulta RTS.
 */
public class RedCLSTotalsQueryResponse extends RedCLSGenericOperativeResponse {

	public static final Parcelable.Creator<RedCLSTotalsQueryResponse> CREATOR = new Parcelable.Creator<RedCLSTotalsQueryResponse>() {
		@Override
		public RedCLSTotalsQueryResponse createFromParcel(Parcel source) {
			return new RedCLSTotalsQueryResponse(source);
		}

		@Override
		public RedCLSTotalsQueryResponse[] newArray(int size) {
			return new RedCLSTotalsQueryResponse[size];
		}
	};

	RedCLSTotalsQueryResponse() {
		super();
	}

	/**
	 * @param response respuesta del servicio sin el sobre SOAP
	 */
	RedCLSTotalsQueryResponse(String response) {
		super(response);
		// Runs after super(response), so getResponse() already holds the text being parsed.
		parseResponse();
	}

	private RedCLSTotalsQueryResponse(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Unlike RedCLSVirtualPaymentResponse.readReply, a reply that cannot be parsed never throws
	 * here. It becomes communicationWithWebServiceFailed with a fixed message.
	 */
	private void parseResponse() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Refusing DOCTYPE declarations keeps the reply from pulling in external entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		try {
			Element docElement = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(getResponse().getBytes())).getDocumentElement();
			// Bloque Error como raíz o dentro de la respuesta (item devuelve null si no hay)
			Node error = docElement.getNodeName().equalsIgnoreCase("Error") ? docElement
					: docElement.getElementsByTagName("Error").item(0);
			if (error != null) {
				// Missing children stay empty, so codigo "X1" with only mensaje "Fallo" gives the
				// message "X1 : Fallo : ".
				String errorCode = "";
				String errorMsg = "";
				String errorDesc = "";
				NodeList nl = error.getChildNodes();
				// Only direct children of Error are read, matched by name without case. If a child
				// name repeats, the last one wins.
				for (int i = 0; i < nl.getLength(); i++) {
					Node item = nl.item(i);
					if (item.getNodeName().equalsIgnoreCase("codigo")) {
						errorCode = RedCLSXmlParser.secureGetNodeValue(item);
					} else if (item.getNodeName().equalsIgnoreCase("mensaje")) {
						errorMsg = RedCLSXmlParser.secureGetNodeValue(item);
					} else if (item.getNodeName().equalsIgnoreCase("descripcion")) {
						errorDesc = RedCLSXmlParser.secureGetNodeValue(item);
					}
				}
				if (PAY022.equals(errorCode)) {
					setStatus(RedCLSErrorCodes.PAY022);
				} else if (SOAP_TPVPC0002.equals(errorCode)) {
					setStatus(33);
				} else {
					// Any other code, including an empty one, maps to serverResponseWithError.
					setStatus(RedCLSErrorCodes.serverResponseWithError);
				}
				setMsgKO(errorCode + " : " + errorMsg + " : " + errorDesc);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception in parse response");
			setStatus(RedCLSErrorCodes.communicationWithWebServiceFailed);
			setMsgKO("Se ha producido un error en la comunicación con el webservice");
		}
	}
}
