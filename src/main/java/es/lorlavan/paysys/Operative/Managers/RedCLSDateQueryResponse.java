package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resultado de las consultas de operaciones por fecha y por rango de importes. La respuesta tiene
 * la forma de la consulta RTS (resultadoConsulta con la paginación, o Error), que lee la clase
 * padre, pero con una lista de operaciones: cada elemento operacion pasa a un
 * RedCLSTransactionData.
 */
public class RedCLSDateQueryResponse extends RedCLSRtsQueryResponse {

	/**
	 * Tags only this reply uses. The other tag names compared below come from the parent.
	 */
	protected static final String INVOICE = "factura";
	protected static final String OPERATION_TYPE = "tipoOperacion";

	public static final Parcelable.Creator<RedCLSDateQueryResponse> CREATOR = new Parcelable.Creator<RedCLSDateQueryResponse>() {
		@Override
		public RedCLSDateQueryResponse createFromParcel(Parcel source) {
			return new RedCLSDateQueryResponse(source);
		}

		@Override
		public RedCLSDateQueryResponse[] newArray(int size) {
			return new RedCLSDateQueryResponse[size];
		}
	};

	/**
	 * null mientras no se ha leído una respuesta.
	 */
	private List<RedCLSTransactionData> transactionDataList = null;

	/**
	 * Without a reply the list stays null.
	 */
	RedCLSDateQueryResponse() {
		super();
	}

	/**
	 * The parent reads the status and pagination first; the operations are then read from the same
	 * text.
	 */
	RedCLSDateQueryResponse(String response) {
		super(response);
		parseOperations();
	}

	/**
	 * The parent reads its fields first; the list is written last by writeToParcel.
	 */
	RedCLSDateQueryResponse(Parcel parcel) {
		super(parcel);
		// Must follow the order of writeToParcel: parent fields first, then the list. A list
		// written as null reads back as null.
		transactionDataList = parcel.createTypedArrayList(RedCLSTransactionData.CREATOR);
	}

	/**
	 * Reads every operacion element of the reply, in document order. Tags are compared without
	 * regard to case and unknown tags are ignored; a reply that cannot be parsed leaves the list
	 * null (the parent has already set status 1010).
	 */
	private void parseOperations() {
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
			// Matches operacion at any depth, in document order. This tag is compared with its
			// exact case, unlike the fields.
			NodeList operations = docElement.getElementsByTagName("operacion");
			List<RedCLSTransactionData> list = new ArrayList<>();
			for (int k = 0; k < operations.getLength(); k++) {
				RedCLSTransactionData data = new RedCLSTransactionData();
				// Only direct children are read. Text and whitespace nodes match no tag and are
				// ignored.
				NodeList fields = operations.item(k).getChildNodes();
				for (int i = 0; i < fields.getLength(); i++) {
					Node node = fields.item(i);
					String nodeName = node.getNodeName();
					String value = RedCLSXmlParser.secureGetNodeValue(node);
					// Both tag names set the type. When a field appears twice, the later value
					// wins.
					if (nodeName.equalsIgnoreCase(TYPE) || nodeName.equalsIgnoreCase(OPERATION_TYPE)) {
						data.setType(value);
					} else if (nodeName.equalsIgnoreCase(CARD)) {
						data.setCard(value);
					} else if (nodeName.equalsIgnoreCase(EXPIRATION)) {
						data.setExpiration(value);
					} else if (nodeName.equalsIgnoreCase(AMOUNT)) {
						data.setAmount(value);
					} else if (nodeName.equalsIgnoreCase(CURRENCY)) {
						data.setCurrency(value);
					} else if (nodeName.equalsIgnoreCase(TERMINAL)) {
						data.setTerminal(value);
					} else if (nodeName.equalsIgnoreCase(ORDER)) {
						data.setOrder(value);
					} else if (nodeName.equalsIgnoreCase(IDENTIFIER_RTS)) {
						data.setIdentifierRTS(value);
					} else if (nodeName.equalsIgnoreCase(INVOICE)) {
						data.setInvoice(value);
					} else if (nodeName.equalsIgnoreCase(OPERATION_DATE)) {
						data.setOperationDate(value);
					} else if (nodeName.equalsIgnoreCase(RATE_APPLIED)) {
						data.setRateApplied(value);
					} else if (nodeName.equalsIgnoreCase(STATE)) {
						data.setState(value);
					} else if (nodeName.equalsIgnoreCase(RESULT)) {
						data.setResult(value);
					} else if (nodeName.equalsIgnoreCase(RESPONSE_CODE)) {
						data.setResponseCode(value);
					} else if (nodeName.equalsIgnoreCase(AUTORIZATION_NUM)) {
						data.setAuthorizationNumber(value);
					} else if (nodeName.equalsIgnoreCase(ARC)) {
						data.setArc(value);
					}
				}
				// An operacion with no known fields is still added, as empty data.
				list.add(data);
			}
			// Assigned only once the whole reply has been read, so a failure partway leaves null
			// rather than a partial list.
			transactionDataList = list;
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception in parse operations");
		}
	}

	/**
	 * Operaciones de la respuesta; null si no se ha recibido respuesta o no se ha podido leer.
	 */
	public List<RedCLSTransactionData> getTransactionDataList() {
		return transactionDataList;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the parent's fields, matching the parcel constructor.
		dest.writeTypedList(transactionDataList);
	}
}
