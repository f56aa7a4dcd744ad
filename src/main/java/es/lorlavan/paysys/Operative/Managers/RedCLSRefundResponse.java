/*
 * Turns the XML answer to a refund request into separate string fields, a status and a KO message,
 * and lets the result travel between Android components as a Parcel. The String constructor hands
 * the raw text to the superclass and then runs parseResponse. That method walks
 * comunicacionContable/resultadoComunicacion and stores each known child through the setters, or
 * reads an Error block and maps its code to a status. Parse failures are only logged. The Parcel
 * constructor and writeToParcel must stay in step: the superclass part comes first, then the same
 * thirteen strings in the same order.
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

public class RedCLSRefundResponse extends RedCLSGenericOperativeResponse implements Parcelable {
	/**
	 * Android finds this static field by name to rebuild instances; createFromParcel and newArray
	 * only delegate to the two helpers defined above them.
	 */
	public static final Parcelable.Creator<RedCLSRefundResponse> CREATOR = new
	Parcelable.Creator<RedCLSRefundResponse>() {
		public RedCLSRefundResponse[] createArray (int size) {
			return new RedCLSRefundResponse[size];
		}
		
		public RedCLSRefundResponse createResponse(Parcel parcel) {
			return new RedCLSRefundResponse(parcel);
		}
		
		@Override
		public RedCLSRefundResponse createFromParcel(Parcel parcel) {
			return createResponse(parcel);
		}
		
		@Override
		public RedCLSRefundResponse[] newArray(int size) {
			return createArray(size);
		}
	};
	/**
	 * Holds the runtime class name, so log lines from a subclass carry the subclass name. Field
	 * initialisers run after super(...) returns, so it is already set when the constructor body
	 * calls parseResponse.
	 */
	protected String TAG = getClass().getName();
	/**
	 * Every response value is kept as the raw string from the XML. Each stays null when its
	 * element is absent or when the instance comes from the exception constructor.
	 */
	protected String amount = null;
	protected String currency = null;
	protected String merchant = null;
	protected String terminal = null;
	protected String order = null;
	protected String invoice = null;
	protected String identifierRTS = null;
	protected String card = null;
	protected String cardType = null;
	protected String baseOrder = null;
	protected String operationDate = null;
	protected String state = null;
	protected String result = null;
	protected String operacionAlipay;
	protected String alipayTransId = null;
	protected String partnerTransId = null;
	
	/**
	 * Empty instance with every field null; callable only from this package or a subclass.
	 */
	protected RedCLSRefundResponse() {}
	
	/**
	 * The superclass reads its own part of the parcel first; readFromParcel then reads this
	 * class's strings in the order writeToParcel wrote them.
	 */
	protected RedCLSRefundResponse(Parcel parcel) {
		super (parcel);
		readFromParcel(parcel);
	}

	/**
	 * Error path: only the superclass receives the exception, so every refund field stays null.
	 */
	protected RedCLSRefundResponse(RedCLSProcesoErroneoException e) {
		super (e);
	}
	
	/**
	 * Parsing runs inside the constructor, so the fields are filled before the caller gets the
	 * instance; parseResponse reads its input back through getResponse().
	 */
	protected RedCLSRefundResponse(String response) {
		super (response);
		parseResponse();
	}

	private void parseResponse() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Makes the parser reject any document that contains a DOCTYPE declaration. A parser
			// that does not know the feature throws ParserConfigurationException, which is
			// ignored, so parsing continues with the factory defaults.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		Document document;
		DocumentBuilder builder;
		InputStream is;
		
		
		try {
			builder = factory.newDocumentBuilder();
			is = new ByteArrayInputStream(getResponse().getBytes());
			document = builder.parse(is);
			
			Element docElement = document.getDocumentElement();
			NodeList nl = docElement.getChildNodes();
			// The root must have exactly one child node, and DOM counts whitespace text between
			// tags as a node. Whitespace around comunicacionContable therefore makes the count
			// larger than 1 and sends the response on to the Error test. The same one-child rule
			// applies a level down for resultadoComunicacion.
			if (nl.getLength() == 1
				&& nl.item(0).getNodeName().equalsIgnoreCase("comunicacionContable")) {
				nl = nl.item(0).getChildNodes();
				if (nl.getLength() == 1
					&& nl.item(0).getNodeName().equalsIgnoreCase("resultadoComunicacion")) {
					nl = nl.item(0).getChildNodes();
					// Children are matched by name, ignoring case. Text nodes and unknown names
					// are skipped, and a repeated element overwrites the earlier value.
					for (int i = 0; i < nl.getLength(); i++){
						Node node = nl.item(i);
						if (node.getNodeName().equalsIgnoreCase("importe")) {
							setAmount(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("moneda")) {
							setCurrency(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("comercio")) {
							setMerchant(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("terminal")) {
							setTerminal(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("pedido")) {
							setOrder(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("factura")) {
							setInvoice(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("identificadorRTS")) {
							setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("tarjeta")) {
							setCard(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("marcaTarjeta")) {
							setCardType(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("pedidoBase")) {
							setBaseOrder(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("fechaOperacion")) {
							setOperationDate(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("codeNew")) {
							// A non-numeric codeNew makes parseInt throw; the outer catch logs it,
							// and the children after it are not read.
							setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(node)));
						} else if (node.getNodeName().equalsIgnoreCase("estado")) {
							// The raw code is stored first and then replaced at the end of this
							// branch by its Spanish label, so getState returns "Finalizada" for
							// "F". A code not listed below stays as received.
							setState(RedCLSXmlParser.secureGetNodeValue(node));
                            String estado = RedCLSXmlParser.secureGetNodeValue(node);
                            if (estado.equals("S")) {
                                estado = "Solicitada";
                            } else if (estado.equals("P")) {
                                estado = "En proceso";
                            } else if (estado.equals("F")) {
                                estado = "Finalizada";						
                            } else if (estado.equals("E")) {
                                estado = "Operaciones con error de formato";
                                setStatus(RedCLSErrorCodes.unrealizedOperation);
                                setMsgKO(estado);
                            } else if (estado.equals("I")) {
                                estado = "Incidencia especial";
                                setStatus(RedCLSErrorCodes.unrealizedOperation);
                                setMsgKO(estado);
                            } else if (estado.equals("W")) {
                                estado = "Estado temporal";
                            } else if (estado.equals("T")) {
                                estado = "Sin respuesta";
                                setStatus(RedCLSErrorCodes.unrealizedOperation);
                                setMsgKO("Imposible realizar la devolución, el servicio está inoperativo en este momento, inténtelo de nuevo más tarde");
                            }
                            state = estado;
						} else if (node.getNodeName().equalsIgnoreCase("resultado")) {
							setResult(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("operacionAlipay")) {
							setAlipayOperation(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("partnerTransId")) {
							setAlipayPartnerTransId(RedCLSXmlParser.secureGetNodeValue(node));
						} else if (node.getNodeName().equalsIgnoreCase("alipayTransId")) {
							setAlipayTransId(RedCLSXmlParser.secureGetNodeValue(node));
						}
					}
				} else {
					Log.e(TAG, "Unexpected structure in XML - No encountered:resultadoComunicacion");
				}
			} else if (nl.getLength() == 1
					   && nl.item(0).getNodeName().equalsIgnoreCase("Error")) {
				// Error answer: the code comes from codeNew or codigo, with the last one seen
				// winning, and the text comes from mensaje. Both default to empty strings when
				// absent.
				nl = nl.item(0).getChildNodes();
				String errorCode = "";
				String errorMsg = "";
				for (int i = 0; i < nl.getLength(); i++){
					Node node = nl.item(i);
					if (node.getNodeName().equalsIgnoreCase("codeNew") || node.getNodeName().equalsIgnoreCase("codigo")) {
						errorCode = RedCLSXmlParser.secureGetNodeValue(node);
					} else if (node.getNodeName().equalsIgnoreCase("mensaje")) {
						errorMsg = RedCLSXmlParser.secureGetNodeValue(node);
					}
				}
				// PAY022 and SOAP_TPVPC0002 are inherited constants, and the second maps to 33.
				// Any other numeric code becomes the status itself, so "190" gives 190. A
				// non-numeric or empty code throws in parseInt and gives serverResponseWithError.
				if (PAY022.equals(errorCode)) {
					setStatus(RedCLSErrorCodes.PAY022);
				} else if (SOAP_TPVPC0002.equals(errorCode)) {
					setStatus(33);
				} else if (errorCode.equals("SIS0057")) {
					setStatus(RedCLSErrorCodes.SIS0057);
					setMsgKO("El importe a devolver supera el permitido");
				} else {
					try {
						setStatus(Integer.parseInt(errorCode));
					} catch (NumberFormatException e) {
						//el codigo no es numerico, es un valor desconocido
						setStatus(RedCLSErrorCodes.serverResponseWithError);
					}
				}
				// Runs after every branch above, including SIS0057, so the stored KO message is
				// the code and the server text joined by " : ", e.g. "190 : msg".
				setMsgKO(errorCode + " : " + errorMsg);
			} else {
				// Neither expected root child was found; the event is only logged and no status is
				// set here.
				Log.e (TAG, "Unexpected structure in XML - No encountered:comunicacionContable");
			}
		} catch (Exception e) {
			//Llega cuando la respuesta no retorna una estructura valida
			Log.e(TAG, "Exception in parse response: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes. card travels last even though it is
	 * declared before cardType, and the three Alipay fields are not part of the parcel.
	 */
	private void readFromParcel(Parcel parcel) {
		amount = parcel.readString();
		currency = parcel.readString();
		merchant = parcel.readString();
		terminal = parcel.readString();
		order = parcel.readString();
		invoice = parcel.readString();
		identifierRTS = parcel.readString();
		cardType = parcel.readString();
		baseOrder = parcel.readString();
		operationDate = parcel.readString();
		state = parcel.readString();
		result = parcel.readString();
		card = parcel.readString();
	}

	/**
	 * No file descriptors are written, so no special content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getAmount() {
		return amount;
	}
	
	public String getBaseOrder() {
		return baseOrder;
	}
	
	public String getCard() {
		return card;
	}
	
	public String getCardType() {
		return cardType;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getIdentifierRTS() {
		return identifierRTS;
	}
	
	public String getInvoice() {
		return invoice;
	}
	
	public String getMerchant() {
		return merchant;
	}
	
	public String getOperationDate() {
		return operationDate;
	}
	
	public String getOrder() {
		return order;
	}
	
	public String getResult() {
		return result;
	}
	
	public String getState() {
		return state;
	}
	
	public String getTerminal() {
		return terminal;
	}
	
	protected void setAlipayOperation(String operacionAlipay) {
		this.operacionAlipay = operacionAlipay;
	}
	
	protected void setAlipayTransId(String alipayTransId) {
		this.alipayTransId = alipayTransId;
	}
	
	protected void setAlipayPartnerTransId(String partnerTransId) {
		this.partnerTransId = partnerTransId;
	}
	
	protected void setAmount(String amount) {
		this.amount = amount;
	}
	
	protected void setBaseOrder(String baseOrder) {
		this.baseOrder = baseOrder;
	}
	
	protected void setCard(String card) {
		this.card = card;
	}
	
	protected void setCardType(String cardType) {
		this.cardType = cardType;
	}
	
	protected void setCurrency(String currency) {
		this.currency = currency;
	}
	
	protected void setIdentifierRTS(String identifierRTS) {
		this.identifierRTS = identifierRTS;
	}
	
	protected void setInvoice(String invoice) {
		this.invoice = invoice;
	}
	
	protected void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	protected void setOperationDate(String operationDate) {
		this.operationDate = operationDate;
	}
	
	protected void setOrder(String order) {
		this.order = order;
	}
	
	protected void setResult(String result) {
		this.result = result;
	}
	
	protected void setState(String state) {
		this.state = state;
	}
	
	protected void setTerminal(String terminal) {
		this.terminal = terminal;
	}
	
	/**
	 * Includes TAG and the three Alipay values; card is not included.
	 */
	@Override
	public String toString() {
		return "RedCLSRefundResponse{"
						  + "TAG='" + TAG + '\''
						  + ", amount='" + amount + '\''
						  + ", currency='" + currency + '\''
						  + ", merchant='" + merchant + '\''
						  + ", terminal='" + terminal + '\''
						  + ", order='" + order + '\''
						  + ", invoice='" + invoice + '\''
						  + ", identifierRTS='" + identifierRTS + '\''
						  + ", cardType='" + cardType + '\''
						  + ", baseOrder='" + baseOrder + '\''
						  + ", operationDate='" + operationDate + '\''
						  + ", state='" + state + '\''
						  + ", result='" + result + '\''
						  + ", operacionAlipay='" + operacionAlipay + '\''
						  + ", alipayTransId='" + alipayTransId + '\''
						  + ", partnerTransId='" + partnerTransId + '\''
						  + '}';
	}
	
	/**
	 * Superclass data goes first, then the thirteen strings in the order readFromParcel expects.
	 * Moving one write or read shifts every later field on the other side.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(amount);
		dest.writeString(currency);
		dest.writeString(merchant);
		dest.writeString(terminal);
		dest.writeString(order);
		dest.writeString(invoice);
		dest.writeString(identifierRTS);
		dest.writeString(cardType);
		dest.writeString(baseOrder);
		dest.writeString(operationDate);
		dest.writeString(state);
		dest.writeString(result);
		dest.writeString(card);
	}
	
}
