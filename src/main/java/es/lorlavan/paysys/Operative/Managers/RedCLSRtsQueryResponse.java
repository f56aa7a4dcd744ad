/*
 * Parses the XML answer to an RTS transaction query into one transaction record plus paging and
 * signature metadata, and carries the result between Android components as a Parcel. parseResponse
 * makes two independent passes. It first searches the whole tree for operacion elements and, only
 * if exactly one exists, fills a RedCLSTransactionData from its children. It then inspects the
 * root's single child for resultadoConsulta metadata or an Error block. Any other shape, and any
 * exception, sets communicationWithWebServiceFailed with a fixed message. writeToParcel and
 * parseParcel must keep the same field order after the superclass part.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSRtsQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {
	/**
	 * XML element names for the children of operacion, compared without regard to case.
	 */
	protected static final String AMOUNT = "importe";
	protected static final String ARC = "ARC";
	protected static final String AUTORIZATION_NUM = "numAutorizacion";
	protected static final String CARD = "tarjeta";
	protected static final String CURRENCY = "moneda";
	protected static final String EXPIRATION = "caducidad";
	protected static final String IDENTIFIER_RTS = "identificadorRTS";
	protected static final String OPERATION_DATE = "fechaOperacion";
	protected static final String ORDER = "pedido";
	protected static final String RATE_APPLIED = "tipoTasaAplicada";
	protected static final String RESPONSE_CODE = "codigoRespuesta";
	protected static final String RESULT = "resultado";
	protected static final String STATE = "estado";
	protected static final String TERMINAL = "terminal";
	protected static final String TYPE = "tipoOper";
	/**
	 * Android uses this field to rebuild instances from a Parcel; both callbacks only delegate to
	 * the helpers above them.
	 */
	public static final Parcelable.Creator<RedCLSRtsQueryResponse> CREATOR = new
	Parcelable.Creator<RedCLSRtsQueryResponse>() {
		public RedCLSRtsQueryResponse[] createArray (int size) {
			return new RedCLSRtsQueryResponse[size];
		}
		
		public RedCLSRtsQueryResponse createResponse(Parcel parcel) {
			return new RedCLSRtsQueryResponse(parcel);
		}
		
		@Override
		public RedCLSRtsQueryResponse createFromParcel(Parcel parcel) {
			return createResponse(parcel);
		}
		
		@Override
		public RedCLSRtsQueryResponse[] newArray(int size) {
			return createArray(size);
		}
	};
	private final String logTag = getClass().getName();
	/**
	 * Stays null unless the response holds exactly one operacion element.
	 */
	private RedCLSTransactionData transactionData = null;
	/**
	 * -1 means the response did not supply the value. These three keep -1 unless resultadoConsulta
	 * carries numoperaciones, numpagina or totalpaginas.
	 */
	private int numTransactions = -1;
	private int page = -1;
	private int totalPages = -1;
	private String merchant = null;
	private String timeStamp = null;
	private String signature = null;
	
	protected RedCLSRtsQueryResponse() {}
	
	/**
	 * The superclass reads its part first, then parseParcel reads the rest in writeToParcel's
	 * order.
	 */
	protected RedCLSRtsQueryResponse(Parcel parcel) {
		super (parcel);
		parseParcel(parcel);
	}
	
	/**
	 * Error path: only the superclass receives the exception, so transactionData stays null and
	 * the counters stay -1.
	 */
	protected RedCLSRtsQueryResponse(RedCLSProcesoErroneoException e) {
		super (e);
	}

	/**
	 * Parsing runs inside the constructor, so the status and fields are final when the caller gets
	 * the instance.
	 */
	protected RedCLSRtsQueryResponse(String response) {
		super (response);
		parseResponse();
	}
	
	/**
	 * Reads in the same order writeToParcel writes. The transaction is read with its own class's
	 * loader so the Parcelable class can be found.
	 */
	private void parseParcel(Parcel parcel) {
		setTransactionData(parcel.readParcelable(RedCLSTransactionData.class.getClassLoader()));
		setNumTransactions(parcel.readInt());
		setPage(parcel.readInt());
		setTotalPages(parcel.readInt());
		setMerchant(parcel.readString());
		setTimeStamp(parcel.readString());
		setSignature(parcel.readString());
	}
	
	private void parseResponse() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Rejects documents that carry a DOCTYPE declaration; if the parser does not support
			// the feature, the exception is ignored and parsing goes on.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		Document document;
		DocumentBuilder builder;
		InputStream is;
		
		try {
			builder = factory.newDocumentBuilder ();
			is = new ByteArrayInputStream(getResponse().getBytes());
			document = builder.parse (is);
			
			Element docElement = document.getDocumentElement ();
			// getElementsByTagName searches all descendants, not only direct children, so
			// operacion can sit at any depth below the root.
			NodeList nl = docElement.getElementsByTagName ("operacion");
			
			RedCLSTransactionData operationItemData = new RedCLSTransactionData();
			
			// With zero matches or with several, no transaction is stored and transactionData
			// keeps its earlier value.
			if (nl.getLength() == 1) {
				Node operationNode = nl.item(0);
				NodeList operationDataNodes = operationNode.getChildNodes ();
				for (int i = 0; i < operationDataNodes.getLength (); i++) {
					Node node = operationDataNodes.item (i);
					String nodeName = node.getNodeName ();
					if (nodeName.equalsIgnoreCase (TYPE)) {
						operationItemData.setType(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (CARD)) {
						operationItemData.setCard(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (EXPIRATION)) {
						operationItemData.setExpiration(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (AMOUNT)) {
						operationItemData.setAmount(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (CURRENCY)) {
						operationItemData.setCurrency(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (TERMINAL)) {
						operationItemData.setTerminal(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (ORDER)) {
						operationItemData.setOrder(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (IDENTIFIER_RTS)) {
						operationItemData.setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (OPERATION_DATE)) {
						operationItemData.setOperationDate(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (RATE_APPLIED)) {
						operationItemData.setRateApplied(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (STATE)) {
						operationItemData.setState(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (RESULT)) {
						operationItemData.setResult(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (RESPONSE_CODE)) {
						operationItemData.setResponseCode(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (AUTORIZATION_NUM)) {
						operationItemData.setAuthorizationNumber(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase (ARC)) {
						operationItemData.setArc(RedCLSXmlParser.secureGetNodeValue (node));
					} else if (nodeName.equalsIgnoreCase("codeNew")) {
						setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(node)));
					}
				}
				setTransactionData (operationItemData);
			}
			
			// This second pass does not depend on the first. The root must have exactly one child
			// node, and whitespace text counts, named resultadoConsulta or Error. Otherwise the
			// status becomes a failure even when an operacion was parsed.
			nl = docElement.getChildNodes ();
			if (nl.getLength () == 1
				&& nl.item (0).getNodeName ().equalsIgnoreCase ("resultadoConsulta")) {
				nl = nl.item (0).getChildNodes ();
				for (int i = 0; i < nl.getLength (); i++){
					Node item = nl.item (i);
					// The counter setters taking a String run Integer.parseInt, so non-numeric
					// text throws and is handled by the outer catch.
					if (item.getNodeName ().equalsIgnoreCase ("numoperaciones")) {
						setNumTransactions (RedCLSXmlParser.secureGetNodeValue (item));
					} else if (item.getNodeName ().equalsIgnoreCase ("numpagina")) {
						setPage (RedCLSXmlParser.secureGetNodeValue (item));
					} else if (item.getNodeName ().equalsIgnoreCase ("totalpaginas")) {
						setTotalPages (RedCLSXmlParser.secureGetNodeValue (item));
					} else if (item.getNodeName ().equalsIgnoreCase ("comercio")) {
						setMerchant (RedCLSXmlParser.secureGetNodeValue (item));
					} else if (item.getNodeName ().equalsIgnoreCase ("timestamp")) {
						setTimeStamp (RedCLSXmlParser.secureGetNodeValue (item));
					} else if (item.getNodeName ().equalsIgnoreCase ("firma")) {
						setSignature (RedCLSXmlParser.secureGetNodeValue (item));
					}
				}
			} else if (nl.getLength () == 1
					   && nl.item (0).getNodeName ().equalsIgnoreCase ("Error")) {
				nl = nl.item (0).getChildNodes ();
				// Each part defaults to an empty string, so a missing element shows as an empty
				// segment in the message.
				String errorCode = "";
				String errorMsg = "";
				String errorDesc = "";
				for (int i = 0; i < nl.getLength (); i++){
					Node item = nl.item (i);
					if (item.getNodeName ().equalsIgnoreCase ("codigo")) {
						errorCode = RedCLSXmlParser.secureGetNodeValue (item);
					} else if (item.getNodeName ().equalsIgnoreCase ("mensaje")) {
						errorMsg = RedCLSXmlParser.secureGetNodeValue (item);
					} else if (item.getNodeName ().equalsIgnoreCase ("descripcion")) {
						errorDesc = RedCLSXmlParser.secureGetNodeValue (item);
					}
				}
				// PAY022 and SOAP_TPVPC0002 are inherited constants, and the second maps to 33.
				// Every other code, numeric or not, becomes serverResponseWithError; unlike
				// refunds, no code is used as the status value.
				if (PAY022.equals(errorCode)) {
					setStatus(RedCLSErrorCodes.PAY022);
				} else if (SOAP_TPVPC0002.equals(errorCode)) {
					setStatus(33);
				} else {
					setStatus(RedCLSErrorCodes.serverResponseWithError);
				}
				// For example, codigo "X1" with mensaje "m" and no descripcion gives "X1 : m : ".
				setMsgKO (errorCode + " : " + errorMsg + " : " + errorDesc);
			} else {
				// The root's children do not match either expected form, so a communication
				// failure is recorded rather than leaving the status unset.
				Log.e (logTag, "Unexpected structure in XML");
				setStatus(RedCLSErrorCodes.communicationWithWebServiceFailed);
				setMsgKO("Se ha producido un error en la comunicación con el webservice");
			}
		}
		catch (Exception e)
		{
			// Reached on parser setup or parse errors and on any parseInt failure. The status is
			// forced to communicationWithWebServiceFailed whatever earlier nodes set, while fields
			// already stored remain.
			Log.e (logTag, "Exception in parse response");
			setStatus(RedCLSErrorCodes.communicationWithWebServiceFailed);
			setMsgKO("Se ha producido un error en la comunicación con el webservice");
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getMerchant() {
		return merchant;
	}
	
	public int getNumTransactions() {
		return numTransactions;
	}
	
	public int getPage() {
		return page;
	}
	
	protected String getSignature() {
		return signature;
	}
	
	protected String getTimeStamp() {
		return timeStamp;
	}
	
	public int getTotalPages() {
		return totalPages;
	}
	
	public RedCLSTransactionData getTransactionData() {
		return transactionData;
	}
	
	protected void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	protected void setNumTransactions(int numTransactions) {
		this.numTransactions = numTransactions;
	}
	
	/**
	 * Non-numeric or empty text throws NumberFormatException; parseResponse catches it only in its
	 * general catch.
	 */
	protected void setNumTransactions(String numTransactions) {
		this.numTransactions = Integer.parseInt(numTransactions);
	}
	
	protected void setPage(int page) {
		this.page = page;
	}
	
	protected void setPage(String page) {
		this.page = Integer.parseInt(page);
	}
	
	protected void setSignature(String signature) {
		this.signature = signature;
	}
	
	protected void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	protected void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
	
	protected void setTotalPages(String totalPages) {
		this.totalPages = Integer.parseInt(totalPages);
	}
	
	protected void setTransactionData(RedCLSTransactionData transactionData) {
		this.transactionData = transactionData;
	}
	
	/**
	 * The order must match parseParcel: superclass data, then the transaction, three ints and
	 * three strings. Writing a null transaction with writeParcelable reads back as null, and the
	 * -1 defaults are written as they are.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(getTransactionData(), flags);
		dest.writeInt(getNumTransactions());
		dest.writeInt(getPage());
		dest.writeInt(getTotalPages());
		dest.writeString(getMerchant());
		dest.writeString(getTimeStamp());
		dest.writeString(getSignature());
	}
}
