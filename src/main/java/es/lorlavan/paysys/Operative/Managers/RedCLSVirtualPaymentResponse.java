package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de una operación de TPV virtual (pago o devolución). El XML de la respuesta queda en
 * getResponse(); un bloque Error pasa al status y al mensaje.
 */
public class RedCLSVirtualPaymentResponse extends RedCLSGenericOperativeResponse {

	public static final Parcelable.Creator<RedCLSVirtualPaymentResponse> CREATOR = new Parcelable.Creator<RedCLSVirtualPaymentResponse>() {
		@Override
		public RedCLSVirtualPaymentResponse createFromParcel(Parcel source) {
			return new RedCLSVirtualPaymentResponse(source);
		}

		@Override
		public RedCLSVirtualPaymentResponse[] newArray(int size) {
			return new RedCLSVirtualPaymentResponse[size];
		}
	};

	/**
	 * @throws RedCLSProcesoErroneoException si la respuesta no es un XML válido
	 */
	RedCLSVirtualPaymentResponse(String response) throws RedCLSProcesoErroneoException {
		super(response);
		// A malformed reply throws out of the constructor, so no response object is created.
		readReply(this);
	}

	RedCLSVirtualPaymentResponse(RedCLSProcesoErroneoException e) {
		super(e);
	}

	private RedCLSVirtualPaymentResponse(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Reads the XML reply of a virtual-POS service into the response status. An Error element (the
	 * root or any descendant) sets the status from its codigo, a number or a server label such as
	 * "SIS0057" (RedCLSErrorCodes.getErrorCodeFromName), and the message from its mensaje. Without
	 * an Error element the status set by the constructor (OK) is kept.
	 *
	 * @throws RedCLSProcesoErroneoException with code 24 when the reply is not well-formed XML
	 */
	static void readReply(RedCLSGenericOperativeResponse response) throws RedCLSProcesoErroneoException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Refusing DOCTYPE declarations keeps the reply from pulling in external entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		Element docElement;
		try {
			docElement = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(response.getResponse().getBytes())).getDocumentElement();
		} catch (Exception e) {
			throw new RedCLSProcesoErroneoException(e, RedCLSErrorCodes.STATUS_KO_FORMATO_RESP_XML_INCORRECTO_NAME,
					RedCLSErrorCodes.STATUS_KO_FORMATO_RESP_XML_INCORRECTO);
		}

		// Only the root Error or the first Error in document order is read. Later Error elements
		// are ignored.
		Node error = docElement.getNodeName().equalsIgnoreCase("Error") ? docElement
				: docElement.getElementsByTagName("Error").item(0);
		if (error != null) {
			String errorCode = "";
			String errorMsg = "";
			NodeList nl = error.getChildNodes();
			// Direct children only, matched by name without case. A repeated codigo or mensaje
			// keeps the last value.
			for (int i = 0; i < nl.getLength(); i++) {
				Node item = nl.item(i);
				if (item.getNodeName().equalsIgnoreCase("codigo")) {
					errorCode = RedCLSXmlParser.secureGetNodeValue(item);
				} else if (item.getNodeName().equalsIgnoreCase("mensaje")) {
					errorMsg = RedCLSXmlParser.secureGetNodeValue(item);
				}
			}
			try {
				// parseInt accepts a sign but no spaces, so "-5" becomes status -5 while " 5"
				// falls through to the name lookup.
				response.setStatus(Integer.parseInt(errorCode));
			} catch (NumberFormatException e) {
				// Etiqueta del servidor; una desconocida (o vacía) da 1008
				response.setStatus(RedCLSErrorCodes.getErrorCodeFromName(errorCode));
			}
			// The message is set even when empty, replacing any earlier msgKO.
			response.setMsgKO(errorMsg);
		}
	}
}
