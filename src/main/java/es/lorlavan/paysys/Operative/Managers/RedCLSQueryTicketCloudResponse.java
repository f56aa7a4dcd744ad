/*
 * Turns the XML reply of a ticket query into a RedCLSTransactionData plus a merchant code, and
 * carries both through Android parcels. The string constructor hands the raw reply to the base
 * class, then parseResponse reads it back through getResponse() and walks the root element's
 * direct children. A resultadoConsulta block fills the operation and card fields, the Literales
 * under resultadoOperacion fill the receipt literals and DCC texts, and an Error block sets status
 * and message. Parcels are written as base fields, then transaction data, then merchant, and read
 * back in that same order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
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
 * Besides the parsed fields, it keeps the status and message from the base class, which
 * parseResponse sets through setStatus and setMsgKO.
 */
public class RedCLSQueryTicketCloudResponse extends RedCLSGenericOperativeResponse implements Parcelable {
    /**
     * Element names are compared with equalsIgnoreCase in parseResponse. AMOUNT, CURRENCY and
     * TERMINAL are matched among the children of each operacion element.
     */
    protected static final String AMOUNT = "importe";
    protected static final String CURRENCY = "moneda";
    protected static final String DCC_DATA = "datosDCC";
    /**
     * This name is used in two ways: a case-insensitive check on the children of
     * resultadoOperacion, and an exact-name getElementsByTagName lookup over the whole document.
     */
    protected static final String LITERALES = "Literales";
    protected static final String TERMINAL = "terminal";
    /**
     * Android rebuilds instances through this creator. createFromParcel goes through readResponse
     * to the Parcel constructor, and newArray delegates to createArray.
     */
    public static final Parcelable.Creator<RedCLSQueryTicketCloudResponse> CREATOR = new Parcelable.Creator<RedCLSQueryTicketCloudResponse>() {
        public RedCLSQueryTicketCloudResponse[] createArray(int i) {
            return new RedCLSQueryTicketCloudResponse[i];
        }

        @Override
        public RedCLSQueryTicketCloudResponse createFromParcel(Parcel in) {
            return readResponse(in);
        }

        public RedCLSQueryTicketCloudResponse readResponse(Parcel in) {
            return new RedCLSQueryTicketCloudResponse(in);
        }

        @Override
        public RedCLSQueryTicketCloudResponse[] newArray(int size) {
            return createArray(size);
        }
    };
    /**
     * Stays null until a parse or a parcel read sets it, so instances built from an error or with
     * the no-argument constructor return null from getTransactionData.
     */
    private RedCLSTransactionData transactionData = null;
    /**
     * Filled only from the comercio element of an operacion block, or from the parcel.
     */
    private String merchant = null;

    @Override
    public int describeContents() {
        // Returns 0 because nothing written to the parcel is a file descriptor.
        return 0;
    }

    public String getMerchant() {
        return this.merchant;
    }

    public RedCLSTransactionData getTransactionData() {
        return this.transactionData;
    }

    protected RedCLSQueryTicketCloudResponse() {
    }

    /**
     * The order matters here: super stores the reply first, and parseResponse then reads it back
     * through getResponse().
     */
    protected RedCLSQueryTicketCloudResponse(String response) {
        super(response);
        parseResponse();
    }

    /**
     * No parsing happens, so transactionData and merchant stay null and only the base error state
     * is set.
     */
    protected RedCLSQueryTicketCloudResponse(RedCLSProcesoErroneoException error) {
        super(error);
    }

    /**
     * super consumes the base fields, and readParcelData then reads the rest in the order
     * writeToParcel wrote them.
     */
    protected RedCLSQueryTicketCloudResponse(Parcel in) {
        super(in);
        readParcelData(in);
    }

    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    protected void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * Creates the DCC selection data on first use, so the first DCC literal creates it and every
     * later setter writes into that same instance. If the reply has no DatosDCC children, it is
     * left as it was.
     */
    private RedCLSDccSelectionData ensureDccSelectionData(RedCLSTransactionData data) {
        if (data.getDccSelectionData() == null) {
            data.setDccSelectionData(new RedCLSDccSelectionData());
        }
        return data.getDccSelectionData();
    }

    /**
     * Builds a fresh transaction data object, stores it, and fills it in place while walking the
     * DOM. It changes status and message only where an operacion or Error block appears. Any
     * exception is logged and not passed on.
     */
    private void parseResponse() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it, to block external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        // If setFeature threw, parsing goes ahead with the factory defaults. getBytes() encodes
        // the reply in the platform default charset.
        try {
            // When parsing fails here, control jumps to the catch before setTransactionData runs,
            // so transactionData keeps its previous value, which is null for a freshly built
            // instance.
            Element document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(getResponse().getBytes())).getDocumentElement();
            // Only direct children of the root are examined. Whitespace text nodes are among them,
            // but their names match none of the branches, so they are skipped.
            NodeList bloques = document.getChildNodes();
            RedCLSTransactionData parsedData = new RedCLSTransactionData();
            // The object is stored before the loop, so getTransactionData() and the
            // transactionData field both refer to this object while the Literales and DCC values
            // are added.
            setTransactionData(parsedData);
            for (int i = 0; i < bloques.getLength(); i++) {
                String name = "" + bloques.item(i).getNodeName();
                if (name.equalsIgnoreCase("resultadoConsulta")) {
                    NodeList operacion = bloques.item(i).getChildNodes();
                    for (int j = 0; j < operacion.getLength(); j++) {
                        // Each recognised child of operacion calls exactly one setter, and unknown
                        // names are ignored. tipoOperacion and tipoPago both feed setType, and
                        // both receipt card elements feed setReceiptCardNumber. When both of a
                        // pair are present, the one later in document order is kept.
                        if (operacion.item(j).getNodeName().equalsIgnoreCase("operacion")) {
                            NodeList campos = operacion.item(j).getChildNodes();
                            for (int k = 0; k < campos.getLength(); k++) {
                                Node tempNode = campos.item(k);
                                String fieldName = tempNode.getNodeName();
                                if (fieldName.equalsIgnoreCase("tipoOperacion")) {
                                    parsedData.setType(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("tipoPago")) {
                                    parsedData.setType(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("tarjetaClienteRecibo")) {
                                    parsedData.setReceiptCardNumber(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("tarjetaComercioRecibo")) {
                                    parsedData.setReceiptCardNumber(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("caducidad")) {
                                    parsedData.setExpiryDate(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase(CURRENCY)) {
                                    parsedData.setCurrency(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase(AMOUNT)) {
                                    parsedData.setAmount(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("comercio")) {
                                    // The "" prefix turns a null node value into the text "null",
                                    // so merchant is never null once a comercio element has been
                                    // read.
                                    setMerchant("" + RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase(TERMINAL)) {
                                    parsedData.setTerminal(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("pedido")) {
                                    parsedData.setOrder(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("identificadorRTS")) {
                                    parsedData.setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("factura")) {
                                    parsedData.setInvoice(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("fechaOperacion")) {
                                    parsedData.setOperationDate(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("estado")) {
                                    parsedData.setState(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("datosEMV")) {
                                    parsedData.setEmvData(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("resultado")) {
                                    parsedData.setResult(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                } else if (fieldName.equalsIgnoreCase("codigoRespuesta")) {
                                    parsedData.setResponseCode(RedCLSXmlParser.secureGetNodeValue(tempNode));
                                }
                            }
                            // Set once each operacion block has been read, whatever
                            // codigoRespuesta holds. An Error block later in document order
                            // overwrites this, while an earlier one is overwritten by it.
                            setStatus(OK);
                            setMsgKO("Operación realizada correctamente");
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("idapp")) {
                            parsedData.setAppId(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("OperContactLess")) {
                            parsedData.setContactlessOperation(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("codrespauto")) {
                            parsedData.setAuthorizationResponseCode(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("conttrans")) {
                            parsedData.setTransactionCounter(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("etiquetaApp")) {
                            parsedData.setAppLabel(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("sectarjeta")) {
                            parsedData.setCardSequenceNumber(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        } else if (operacion.item(j).getNodeName().equalsIgnoreCase("resverificacion")) {
                            parsedData.setVerificationResult(RedCLSXmlParser.secureGetNodeValue(operacion.item(j)));
                        }
                    }
                } else if (name.equalsIgnoreCase("resultadoOperacion")) {
                    NodeList resultadoOperacion = bloques.item(i).getChildNodes();
                    for (int j = 0; j < resultadoOperacion.getLength(); j++) {
                        if (resultadoOperacion.item(j).getNodeName().equalsIgnoreCase(LITERALES)) {
                            // The literals are read only when the whole document holds exactly one
                            // element named exactly Literales. With zero or two such elements,
                            // nothing is read.
                            NodeList lLiterales = document.getElementsByTagName(LITERALES);
                            if (lLiterales.getLength() == 1) {
                                lLiterales = lLiterales.item(0).getChildNodes();
                                // The stored transaction data is parsedData, set before the loop.
                                getTransactionData().getLiterals().clear();
                                for (int k = 0; k < lLiterales.getLength(); k++) {
                                    Node nodoLiteral = lLiterales.item(k);
                                    // This check is separate from the DatosDCC check below.
                                    // Because of that, autenticadoPorPin also reaches the else
                                    // branch and its value is appended to the literal list as
                                    // well.
                                    if (nodoLiteral.getNodeName().equalsIgnoreCase("autenticadoPorPin")) {
                                        getTransactionData().setPinAuthenticated(RedCLSXmlParser.secureGetNodeValue(nodoLiteral));
                                    }
                                    if (nodoLiteral.getNodeName().equalsIgnoreCase("DatosDCC")) {
                                        NodeList hijosDcc = nodoLiteral.getChildNodes();
                                        for (int n = 0; n < hijosDcc.getLength(); n++) {
                                            Node hijo = hijosDcc.item(n);
                                            if (hijo.getNodeName().equalsIgnoreCase("LinCambio")) {
                                                // The transactionData field is parsedData, so
                                                // DCC values and plain literals land together.
                                                ensureDccSelectionData(transactionData).setLiteralLinCambio(RedCLSXmlParser.secureGetNodeValue(hijo));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinLitTrans")) {
                                                ensureDccSelectionData(transactionData).setLiteralLinLitTrans(RedCLSXmlParser.secureGetNodeValue(hijo));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinLitComision")) {
                                                ensureDccSelectionData(transactionData).setLiteralLinLitComision(RedCLSXmlParser.secureGetNodeValue(hijo));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinLitEntidad")) {
                                                // The #N# marker becomes a line break. For example,
                                                // "BANCO#N#MADRID" is stored as two lines. Only
                                                // LinLitEntidad and LinLitInfCambio get this
                                                // replacement.
                                                ensureDccSelectionData(transactionData).setLiteralLinLitEntidad(RedCLSXmlParser.secureGetNodeValue(hijo).replace("#N#", "\n"));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinLitInfCambio")) {
                                                ensureDccSelectionData(transactionData).setLiteralLinLitInfCambio(RedCLSXmlParser.secureGetNodeValue(hijo).replace("#N#", "\n"));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinMarca")) {
                                                ensureDccSelectionData(transactionData).setLiteralLinMarca(RedCLSXmlParser.secureGetNodeValue(hijo));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinMarkUp")) {
                                                ensureDccSelectionData(transactionData).setLiteralLinMarkUp(RedCLSXmlParser.secureGetNodeValue(hijo));
                                            } else if (hijo.getNodeName().equalsIgnoreCase("LinLitDivisa")) {
                                                ensureDccSelectionData(transactionData).setLiteralLinLitDivisa(RedCLSXmlParser.secureGetNodeValue(hijo));
                                            }
                                        }
                                    } else {
                                        // Every other child of Literales, text nodes included, is
                                        // appended in document order.
                                        String literal = RedCLSXmlParser.secureGetNodeValue(nodoLiteral);
                                        parsedData.getLiterals().add(literal);
                                    }
                                }
                            }
                        }
                    }
                } else if (name.equalsIgnoreCase("Error")) {
                    // codigo is mapped to a numeric status by name through RedCLSErrorCodes, and
                    // mensaje becomes the KO message. Both overwrite whatever an operacion block
                    // set earlier.
                    NodeList cabeceras = bloques.item(i).getChildNodes();
                    for (int l = 0; l < cabeceras.getLength(); l++) {
                        Node nodocabe = cabeceras.item(l);
                        if (nodocabe.getNodeName().equalsIgnoreCase("codigo")) {
                            setStatus(RedCLSErrorCodes.getErrorCodeFromName(RedCLSXmlParser.secureGetNodeValue(nodocabe)));
                        } else if (nodocabe.getNodeName().equalsIgnoreCase("mensaje")) {
                            setMsgKO(RedCLSXmlParser.secureGetNodeValue(nodocabe));
                        }
                    }
                }
                // The stored transaction data is already parsedData, so this sets the same
                // instance again.
                setTransactionData(parsedData);
            }
        } catch (Exception e) {
            // The failure stays inside this method. Status, message and fields keep whatever had
            // been set before the exception.
            Log.e("" + RedCLSQueryTicketCloudResponse.class.getName(), "Exception in parse response");
        }
    }

    /**
     * Reads the transaction data and the merchant in the order writeToParcel wrote them.
     */
    private void readParcelData(Parcel in) {
        // The class loader of RedCLSTransactionData is passed so the parcel can create that type
        // while reading.
        setTransactionData(in.readParcelable(RedCLSTransactionData.class.getClassLoader()));
        setMerchant(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing the base fields first matches the Parcel constructor, where super(in) reads them
        // before readParcelData.
        super.writeToParcel(out, flags);
        // This must stay in the same order as readParcelData: the base fields first, then the
        // transaction data and the merchant.
        out.writeParcelable(getTransactionData(), flags);
        out.writeString(getMerchant());
    }
}
