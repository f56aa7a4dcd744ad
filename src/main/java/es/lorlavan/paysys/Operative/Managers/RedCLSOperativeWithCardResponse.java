/*
 * Turns the reply of a card operation into a RedCLSTransactionData held on top of the status and
 * message of the generic response, and lets the whole result travel through an Android Parcel. The
 * one-string constructor splits on "||" and reads a raw card capture, unless the first part starts
 * with "<"; in that case it hands the reply to parseResponseXml. parseResponseXml walks the result
 * element and fills the transaction data and a lazily created dccSelectionData object, with
 * parsePremios building the prize list found under Literales. The three-argument constructor
 * builds an authorization from an offline reply read field by field, and for id 100 takes amount,
 * currency and application id from EMV tags located by emvValueIndex. writeToParcel and the Parcel
 * constructor must keep the same order: superclass fields first, then the transaction data.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremiaResponse;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremio;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLinea;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLineaTexto;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adds one transaction data object to the status and message of the generic response. That field
 * stays null when the object is built from an exception, or when the three-argument constructor
 * gets a null reply.
 */
public class RedCLSOperativeWithCardResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * Android reads this static field to rebuild instances from a Parcel. Both methods only
     * delegate, so the reading order is set by the private Parcel constructor.
     */
    public static final Parcelable.Creator<RedCLSOperativeWithCardResponse> CREATOR
            = new Parcelable.Creator<RedCLSOperativeWithCardResponse>() {

        @Override
        public RedCLSOperativeWithCardResponse createFromParcel(Parcel parcel) {
            return new RedCLSOperativeWithCardResponse(parcel);
        }

        @Override
        public RedCLSOperativeWithCardResponse[] newArray(int size) {
            return new RedCLSOperativeWithCardResponse[size];
        }
    };
    /**
     * Null until a constructor or readFromParcel assigns it, so getTransactionData and toString
     * can meet null.
     */
    private RedCLSTransactionData transactionData = null;

    /**
     * Reads the superclass part first and the transaction data second, matching writeToParcel.
     * Swapping the two calls would read bytes written for the other part.
     */
    private RedCLSOperativeWithCardResponse(Parcel in) {
        super(in);
        this.readFromParcel(in);
    }

    /**
     * Keeps only what the superclass takes from the exception. transactionData is left null here,
     * so callers of getTransactionData must allow for null.
     */
    RedCLSOperativeWithCardResponse(RedCLSProcesoErroneoException error) {
        super(error);
    }

    /**
     * The first "||" part chooses the form. For example "1||NUMBER||EXPIRY" gives a private card
     * in capture mode 1, with number and expiry taken from parts 1 and 2. A reply whose first part
     * starts with "<" is parsed as XML instead.
     */
    RedCLSOperativeWithCardResponse(String resultado) {
        super(resultado);
        // The data object must exist before either branch, because both of them write to it
        // through getTransactionData.
        setTransactionData(new RedCLSTransactionData());
        // Pattern.quote is needed because "|" is regex alternation. An unquoted "||" would match
        // the empty string and split the reply between every character.
        String sVal[] = resultado.split(Pattern.quote("||"));

        // split returns at least one element, so the length test passes even for an empty reply.
        // An empty first part then reaches Integer.valueOf, which throws.
        if (sVal.length > 0 && !sVal[0].startsWith("<")) {
            getTransactionData().setTarjetaPrivada(true);
            // A non-numeric first part throws NumberFormatException out of the constructor. Modes
            // other than 0 and 1 set only the private flag and the capture mode.
            int captureMode = Integer.valueOf(sVal[0]);
            getTransactionData().setCaptureMode(captureMode);
            if (captureMode == 0) {
                // Mode 0 fills setPista1 and setPista2 from parts 1 and 2. A reply with fewer than
                // three parts throws ArrayIndexOutOfBoundsException here.
                getTransactionData().setPista1(sVal[1]);
                getTransactionData().setPista2(sVal[2]);
            } else if (captureMode == 1) {
                // Mode 1 takes the card number from part 1 and the expiration date from part 2,
                // with the same three-part requirement.
                getTransactionData().setCardNumber(sVal[1]);
                getTransactionData().setExpirationDate(sVal[2]);
            }
        } else {
            // Status 0 is set before parsing. parseResponseXml overwrites it when an Error
            // element is found or the reply is not XML. "false" is the PIN default that an AutenticadoPorPin element may
            // later replace.
            this.setStatus(OK);
            getTransactionData().setPinAuthenticated("false");
            parseResponseXml();
        }
    }

    /**
     * Builds an authorization from an offline reply, reading each field with
     * RedCLSXmlParser.parserCampoRespuesta. When resultado is non-null and nothing throws, every
     * path ends with state F, response code 000000, the current device time and status OK. The
     * "id" field then selects extra handling for 100, 10 and 200, and any other number keeps only
     * the common fields. A null reply sets nothing here.
     */
    RedCLSOperativeWithCardResponse(String resultado, double importe, String terminal) {
        super();

        if (resultado != null) {
            transactionData = new RedCLSTransactionData();
            transactionData.setType("Autorizacion");
            transactionData.setTerminal(terminal);
            // Only the "bin" field is read, so ten asterisks pad it. The card number and the
            // customer-receipt number get the same masked text.
            transactionData.setCardNumber(RedCLSXmlParser.parserCampoRespuesta(resultado, "bin") + "**********");
            transactionData.setCustomerReceiptCardNumber(RedCLSXmlParser.parserCampoRespuesta(resultado, "bin") + "**********");
            // Set before the id branches. In the id 100 path the value from tag 9F02 takes its
            // place when importe is zero or negative.
            transactionData.setAmount(importe);
            transactionData.setState("F");
            // The result text comes only from TpvLibUtils.isOperationAuthorizedOffline. The
            // response code set below is 000000 in both cases.
            if (TpvLibUtils.isOperationAuthorizedOffline(resultado)) {
                transactionData.setResult("AUTORIZADA");
            } else {
                transactionData.setResult("DENEGADA");
            }
            // Defaults to the customer receipt only. The id 10 and id 200 branches clear it, and
            // mark PIN authentication false, when importe is above 20.
            transactionData.setCustomerReceiptOnly(true);
            transactionData.setResponseCode("000000");

            // "id" is parsed again in each branch. A non-numeric id throws NumberFormatException
            // out of the constructor before the date and status are set.
            if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resultado, "id")) == 100) {
                // Contactless is true only when the field equals "1", ignoring case. Any other
                // value, or null, gives false.
                transactionData.setContactless("1".equalsIgnoreCase(RedCLSXmlParser.parserCampoRespuesta(resultado, "contactless")));
                // No expiry field is read for this id, so a fixed 0000 is stored.
                transactionData.setExpirationDate("0000");

                // Without "peta" only contactless and expiry are set on this path, and arc is left
                // unset.
                String peta = RedCLSXmlParser.parserCampoRespuesta(resultado, "peta");
                if (peta != null) {

                    // emvValueIndex gives the start of a tag's value. For example,
                    // "9F0206000000001500" gives idx 6 and the 12 characters "000000001500", which
                    // is 15.00. An absent tag gives -1, and its field is left as it is.
                    int idx = emvValueIndex(peta, "9F02");
                    int tamano = 12;
                    // A positive importe argument is used in preference to the card's tag. The tag
                    // amount is read only when importe is zero or negative and the tag is present.
                    if (importe > 0) {
                        transactionData.setAmount(importe);
                    } else if (idx >= 0) {
                        String importeStr = peta.substring(idx, idx + tamano);
                        transactionData.setAmount(Double.valueOf(importeStr) / 100);
                    }

                    // Reads the 4 characters of tag "5F2A".
                    idx = emvValueIndex(peta, "5F2A");
                    tamano = 4;
                    if (idx >= 0) {
                        // The currency is stored as the four raw hex characters of the tag value,
                        // with no conversion.
                        transactionData.setCurrency(peta.substring(idx, idx + tamano));
                    }

                    // Tag "4F" takes as many characters as its length byte gives.
                    idx = emvValueIndex(peta, "4F");
                    if (idx >= 0) {
                        // The length byte is the two characters just before the value, read as hex
                        // and doubled. For example, length 07 gives 14 characters.
                        tamano = Integer.parseInt(peta.substring(idx - 2, idx), 16) * 2;
                        transactionData.setAppId(peta.substring(idx, idx + tamano));//idAPP
                    }

                    // Tag 9F34 only reaches the log. Its first byte goes through
                    // RedCLSiTPVPCUtils.hexToBin and, if that gives non-empty text, is logged with
                    // its first two characters replaced by 00. Nothing from this tag is stored in
                    // transactionData.
                    idx = emvValueIndex(peta, "9F34");
                    tamano = 6;

                    if (idx >= 0) {
                        Log.e("resverif", peta.substring(idx, idx + tamano));
                        tamano = 2;
                        String hexVerfificacion = RedCLSiTPVPCUtils.hexToBin(peta.substring(idx, idx + tamano));
                        if (hexVerfificacion.length() > 0) {
                            Log.e("strmetodo", "00" + hexVerfificacion.substring(2));
                        }
                    }
                    // Arc is set to 00 whenever peta is present, whatever tags it holds.
                    transactionData.setArc("00");

                }
            } else {
                // For id 10 the amount is the importe argument itself, zero included, with no tag
                // lookup.
                if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resultado, "id")) == 10) {
                    transactionData.setAmount(importe);
                    transactionData.setContactless("1".equalsIgnoreCase(RedCLSXmlParser.parserCampoRespuesta(resultado, "contactless")));
                    // Only strictly above 20 are the defaults changed. At exactly 20 the
                    // customer-receipt-only flag set above stays true.
                    if (importe > 20) {
                        transactionData.setPinAuthenticated("false");
                        transactionData.setCustomerReceiptOnly(false);
                    }
                } else {
                    if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(resultado, "id")) == 200) {
                        // For id 200 the expiry comes from the "caducidad" field, and the amount
                        // stays the importe set above.
                        transactionData.setExpirationDate(RedCLSXmlParser.parserCampoRespuesta(resultado, "caducidad"));
                        if (importe > 20) {
                            transactionData.setPinAuthenticated("false");
                            transactionData.setCustomerReceiptOnly(false);
                        }
                    }
                }
            }
            // The date uses device time, the 24-hour clock and the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            transactionData.setOperationDate(currentDateandTime);

            Log.e("transactionData", transactionData.toString());

            setTransactionData(transactionData);
            // OK is set last, after every field, so it is reached only if none of the parses above
            // has thrown.
            this.setStatus(OK);
        }
    }

    /**
     * Start of the value of an EMV tag in hex tag-length-value text, or -1 when the tag is absent
     * or its value is cut short. The tags are walked from the start, so the characters of a tag
     * inside an earlier value are not taken for it. A tag whose first byte ends in 1F takes two
     * bytes; each length takes one byte.
     */
    private static int emvValueIndex(String tlv, String tag) {
        int i = 0;
        // The walk needs two characters for a tag byte. A single trailing character ends it with
        // -1.
        while (i + 2 <= tlv.length()) {
            // Masks the low five bits. 9F or 5F has all five set and takes a 4-character tag,
            // while 4F or 9A takes 2.
            int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            if (i + tagLength + 2 > tlv.length()) {
                return -1;
            }
            int start = i + tagLength + 2;
            // The length counts bytes, so it is doubled into characters. For "9F0206000000001500"
            // the tag is 4 characters and the length 06 sits just after it, so start is 6 and end
            // is 18.
            int end = start + Integer.parseInt(tlv.substring(i + tagLength, start), 16) * 2;
            // Only a tag of the same width can match, so a search for 4F never matches the first
            // half of a two-byte tag. Case is ignored.
            if (tag.length() == tagLength && tlv.regionMatches(true, i, tag, 0, tagLength)) {
                return end <= tlv.length() ? start : -1;
            }
            // The index grows by at least the tag and length characters on every pass, so the loop
            // always ends. A non-hex tag or length character throws NumberFormatException to the
            // caller.
            i = end;
        }
        return -1;
    }

    /**
     * Passes RedCLSTransactionData's class loader so that the nested Parcelable class can be
     * found. A null written by writeToParcel reads back as null.
     */
    private void readFromParcel(Parcel in) {
        transactionData = in.readParcelable(RedCLSTransactionData.class.getClassLoader());
    }

    /**
     * Creates the object on first use and returns the same one afterwards, so all the DCC fields
     * set in parseResponseXml land on one instance. It needs transactionData to be non-null
     * already.
     */
    private RedCLSDccSelectionData dccSelectionData() {
        if (getTransactionData().getDccSelectionData() == null) {
            getTransactionData().setDccSelectionData(new RedCLSDccSelectionData());
        }
        return getTransactionData().getDccSelectionData();
    }

    /**
     * Parses getResponse() as XML into the transaction data. Every exception is caught and
     * printed. A reply that is not XML gets status 1008; a later failure leaves the fields set so
     * far, and the status stays 0.
     */
    private void parseResponseXml() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations stops the parser from processing DTDs and entity
            // definitions carried in the reply.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // the platform parser may not support this feature
        }
        DocumentBuilder builder;
        try  {
            builder = factory.newDocumentBuilder();
            // getBytes uses the platform default charset, so how non-ASCII text in the reply is
            // read depends on that charset.
            Document document = builder.parse(new ByteArrayInputStream(getResponse().getBytes()));
            Element elem = document.getDocumentElement();

            // Accepts both capitalisations of the result element. Exactly one match is required;
            // zero matches, or more than one, send the parse to the Error branch below.
            NodeList elementos = elem.getElementsByTagName("ResultadoOperacion");
            if (elementos.getLength() == 0) {
                elementos = elem.getElementsByTagName("resultadoOperacion");
            }
            if (elementos.getLength() == 1) {
                NodeList valorNodo = elementos.item(0).getChildNodes();

                // Children include text and whitespace nodes, whose names match none of the cases,
                // so they are passed over. Names are compared ignoring case, and a repeated
                // element overwrites the value stored earlier.
                for (int j = 0; j < valorNodo.getLength(); j++) {
                    Node subValorNodo = valorNodo.item(j);
                    if (subValorNodo.getNodeName().equalsIgnoreCase("TipoPago")) {
                        String tipoPago = RedCLSXmlParser.secureGetNodeValue(subValorNodo);
                        // PAGO in any case maps to Autorizacion. Any other value, null included,
                        // is stored as it is.
                        if (tipoPago != null && tipoPago.equalsIgnoreCase("PAGO")) {
                            getTransactionData().setType("Autorizacion");
                        } else {
                            getTransactionData().setType(tipoPago);
                        }

                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Importe")) {
                        // Amount and currency are also copied into dccSelectionData as the
                        // originals, which creates that object even for replies with no other DCC
                        // field. ImporteOriginal or MonedaOriginal overwrite them, whichever
                        // element comes later winning.
                        getTransactionData().setAmount(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                        dccSelectionData().setOriginalAmount(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Moneda")) {
                        getTransactionData().setCurrency(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                        dccSelectionData().setOriginalCurrency(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Tarjeta")
                            || subValorNodo.getNodeName().equalsIgnoreCase("TarjetaComercioRecibo")) {
                        // Both element names fill the same card number, so the later one in the
                        // reply wins.
                        getTransactionData().setCardNumber(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("TarjetaClienteRecibo")) {
                        getTransactionData().setCustomerReceiptCardNumber(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("MarcaTarjeta")) {
                        // The same value is stored both as the card brand and as the brand name.
                        getTransactionData().setCardBrand(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                        getTransactionData().setCardBrandName(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Token")) {
                        getTransactionData().setToken(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("PuntosCaixa")) {
                        getTransactionData().setCaixaPoints(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("PaisTarjeta")) {
                        getTransactionData().setCardCountry(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Caducidad")) {
                        getTransactionData().setExpirationDate(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Pedido")) {
                        getTransactionData().setOrder(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("IdentificadorRTS")) {
                        getTransactionData().setRtsId(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("ReciboSoloCliente")) {
                        // Boolean.parseBoolean gives true only for "true", ignoring case. Null or
                        // any other text gives false, and TaxFree below works the same way.
                        getTransactionData().setCustomerReceiptOnly(Boolean.parseBoolean(RedCLSXmlParser.secureGetNodeValue(subValorNodo)));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Factura")) {
                        getTransactionData().setInvoice(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("FechaOperacion")) {
                        getTransactionData().setOperationDate(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("TitularTarjeta")) {
                        getTransactionData().setCardHolder(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Estado")) {
                        getTransactionData().setState(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Resultado")) {
                        getTransactionData().setResult(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("CodigoRespuesta")) {
                        getTransactionData().setResponseCode(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                        // The code is kept twice, as the response code and as the raw response
                        // code.
                        getTransactionData().setRawResponseCode(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("OperacionEMV")) {
                        getTransactionData().setEmvOperation(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("ResVerificacion")) {
                        getTransactionData().setVerificationResult(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("ContTrans")) {
                        getTransactionData().setTransactionCounter(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("SecTarjeta")) {
                        getTransactionData().setCardSequenceNumber(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("IdApp")) {
                        getTransactionData().setAppId(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("TaxFree")) {
                        getTransactionData().setTaxfree(Boolean.parseBoolean(RedCLSXmlParser.secureGetNodeValue(subValorNodo)));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("EtiquetaApp")) {
                        getTransactionData().setAppLabel(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("AutenticadoPorPin")) {
                        // Replaces the "false" default set by the constructor. An
                        // AutenticadoPorPin read later inside Literales replaces it again.
                        getTransactionData().setPinAuthenticated(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("PanToken")) {
                        getTransactionData().setPanToken(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("datosRespuestaECI")) {
                        // The integer fields in this block use Integer.parseInt, so an empty or
                        // non-numeric value throws. That ends the whole parse in the outer catch,
                        // with the outcome the method comment gives.
                        NodeList datos = subValorNodo.getChildNodes();
                        for (int k = 0; k < datos.getLength(); k++) {
                            Node datosNode = datos.item(k);
                            if (datosNode.getNodeName().equalsIgnoreCase("ModoCaptura")) {
                                getTransactionData().setCaptureMode(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(datosNode)));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("FormaResolucion")) {
                                getTransactionData().setResolutionMode(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(datosNode)));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("CodigoActuacion")) {
                                getTransactionData().setActionCode(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("centroAutorizador")) {
                                getTransactionData().setAuthorizationCenter(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("IdFUC")) {
                                getTransactionData().setFucId(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("CodigoCRA")) {
                                getTransactionData().setCraCode(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("Fallback")) {
                                // Fallback is true whenever secureGetNodeValue returns non-null,
                                // even for text such as "0" or "false".
                                getTransactionData().setFallback(RedCLSXmlParser.secureGetNodeValue(datosNode) != null);
                            } else if (datosNode.getNodeName().equalsIgnoreCase("TipoTecnologia")) {
                                getTransactionData().setTechnologyType(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(datosNode)));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("ReferenciaOperacion")) {
                                getTransactionData().setOperationReference(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("DatosSeguridad")) {
                                String datosSeguridad = RedCLSXmlParser.secureGetNodeValue(datosNode);
                                // The hex text is turned into bytes with
                                // CifradoUtil.hexToByteArray before it is stored.
                                getTransactionData().setSecurityData(CifradoUtil.hexToByteArray(datosSeguridad));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("DatosPinpad")) {
                                getTransactionData().setPinpadData(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("TipoAutenticacion")) {
                                getTransactionData().setAuthenticationType(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(datosNode)));
                            } else if (datosNode.getNodeName().equalsIgnoreCase("MarcaTarjetaContactless")) {
                                getTransactionData().setContactlessCardBrand(RedCLSXmlParser.secureGetNodeValue(datosNode));
                            }
                        }
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("operacionAlipay")) {
                        getTransactionData().setAlipayOperation(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("alipayTransId")) {
                        getTransactionData().setAlipayTransId(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("responseCodeAlipay")) {
                        getTransactionData().setAlipayResponseCode(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("responseDescriptionAlipay")) {
                        getTransactionData().setAlipayResponseDescription(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("partnerTransId")) {
                        getTransactionData().setPartnerTransId(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("ARC")) {
                        getTransactionData().setArc(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("ImporteOriginal")) {
                        dccSelectionData().setOriginalAmount(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("MonedaOriginal")) {
                        dccSelectionData().setOriginalCurrency(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("ImporteDivisa")) {
                        // Each currency-change field sets the DCC flag. ImporteOriginal,
                        // MonedaOriginal, Importe and Moneda alone leave it unset.
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setCurrencyChangeAmount(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("CodigoDivisa")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setCurrencyChangeCode(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("NombreDivisa")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setCurrencyChangeName(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("SimboloDivisa")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setCurrencyChangeSymbol(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("PorcentajeComision") ||
                            subValorNodo.getNodeName().equalsIgnoreCase("PocentajeComision")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setPercentageCommission(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("TasaDivisaConComision")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setCurrencyRateWithCommission(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("TasaDivisaSinComision")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setCurrencyRateWithOutCommission(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("NombreEntTermAct")) {
                        dccSelectionData().setIsDCCOperation(true);
                        dccSelectionData().setNameEntTermAct(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("OperContactLess")) {
                        getTransactionData().setContactlessOperation(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("tipoTasaAplicada")) {
                        getTransactionData().setAppliedRateType(RedCLSXmlParser.secureGetNodeValue(subValorNodo));
                    } else if (subValorNodo.getNodeName().equalsIgnoreCase("Literales")) {
                        // Searches the whole document again, so exactly one Literales element
                        // anywhere is needed. Reusing elementos does not disturb the outer loop,
                        // which walks valorNodo.
                        elementos = elem.getElementsByTagName("Literales");
                        if (elementos.getLength() == 1) {
                            NodeList literales = elementos.item(0).getChildNodes();
                            // Both literal lists are emptied first, so a repeated Literales child
                            // does not add duplicate entries.
                            getTransactionData().getLiterals().clear();
                            getTransactionData().getRestLiterals().clear();
                            for (int k = 0; k < literales.getLength(); k++) {
                                Node nodo = literales.item(k);
                                // One element sets the PIN field and the PIN literal, and it is
                                // also appended to the literals list.
                                if (nodo.getNodeName().equalsIgnoreCase("AutenticadoPorPin")) {
                                    getTransactionData().setPinAuthenticated(RedCLSXmlParser.secureGetNodeValue(nodo));
                                    getTransactionData().setPinAuthenticatedLiteral(RedCLSXmlParser.secureGetNodeValue(nodo));
                                    getTransactionData().getLiterals().add(RedCLSXmlParser.secureGetNodeValue(nodo));
                                } else if (nodo.getNodeName().equalsIgnoreCase("DatosDCC")) {
                                    // Reassigning nodo in this loop does not affect the outer
                                    // loop, which reloads nodo from literales on each pass.
                                    NodeList datosDcc = nodo.getChildNodes();

                                    for (int i = 0; i < datosDcc.getLength(); i++) {
                                        nodo = datosDcc.item(i);
                                        if (nodo.getNodeName().equalsIgnoreCase("LinCambio")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            dccSelectionData().setLiteralLinCambio(RedCLSXmlParser.secureGetNodeValue(nodo));
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinLitTrans")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            dccSelectionData().setLiteralLinLitTrans(RedCLSXmlParser.secureGetNodeValue(nodo));
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinLitComision")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            dccSelectionData().setLiteralLinLitComision(RedCLSXmlParser.secureGetNodeValue(nodo));
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinLitEntidad")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            String linLitEntidad = RedCLSXmlParser.secureGetNodeValue(nodo);
                                            // #N# markers become newlines, and a missing value
                                            // becomes empty text rather than null. LinLitInfCambio
                                            // below is handled the same way.
                                            dccSelectionData().setLiteralLinLitEntidad(linLitEntidad != null ? linLitEntidad.replace("#N#", "\n") : "");
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinLitInfCambio")
                                                || nodo.getNodeName().equalsIgnoreCase("LinLitInf")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            String linLitInfCambio = RedCLSXmlParser.secureGetNodeValue(nodo);
                                            dccSelectionData().setLiteralLinLitInfCambio(linLitInfCambio != null ? linLitInfCambio.replace("#N#", "\n") : "");
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinMarca")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            dccSelectionData().setLiteralLinMarca(RedCLSXmlParser.secureGetNodeValue(nodo));
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinMarkUp")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            dccSelectionData().setLiteralLinMarkUp(RedCLSXmlParser.secureGetNodeValue(nodo));
                                        } else if (nodo.getNodeName().equalsIgnoreCase("LinLitDivisa")) {
                                            dccSelectionData().setIsDCCOperation(true);
                                            dccSelectionData().setLiteralLinLitDivisa(RedCLSXmlParser.secureGetNodeValue(nodo));
                                            //Si el código de la divisa a cambiar no vino en otro campo
                                            //lo ponemos por defecto con esta literal
                                            if (dccSelectionData().getCurrencyChangeSymbol() == null) {
                                                dccSelectionData().setCurrencyChangeSymbol(dccSelectionData().getLiteralLinLitDivisa());
                                            }
                                        }
                                    }

                                } else {
                                    // Literal elements go into the rest-literals list in reply
                                    // order, null values included.
                                    if (nodo.getNodeName().equalsIgnoreCase("Literal")) {
                                        String literal = RedCLSXmlParser.secureGetNodeValue(nodo);
                                        getTransactionData().getRestLiterals().add(literal);
                                    }
                                    if (nodo.getNodeName().equalsIgnoreCase("DescuentoImporte")) {
                                        String desc = RedCLSXmlParser.secureGetNodeValue(nodo);
                                        getTransactionData().getPremiaResponse().setDescuentoImporte(desc);
                                    }

                                    if (nodo.getNodeName().equalsIgnoreCase("ImporteOriginal")){
                                        String importeOriginal = RedCLSXmlParser.secureGetNodeValue(nodo);
                                        getTransactionData().getPremiaResponse().setImporteOriginal(importeOriginal);
                                    }

                                    // Hands the prizes to parsePremios together with the object
                                    // from getPremiaResponse, which receives the new list.
                                    if (nodo.getNodeName().equalsIgnoreCase("Premios")) {
                                        parsePremios(nodo.getChildNodes(), getTransactionData().getPremiaResponse());
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Reached when the result element is missing or repeated. Only the first Error
                // element is read, and a reply with no Error at all keeps status 0.
                NodeList errores = elem.getElementsByTagName("Error");
                if (errores.getLength() > 0) {
                    // Starting from empty text means a reply with no codigo child ends with
                    // RedCLSErrorCodes.genericError, because parseInt fails on "".
                    String statusRes = "";
                    String msgKO = "";
                    NodeList valorNodo = errores.item(0).getChildNodes();
                    for (int i = 0; i < valorNodo.getLength(); i++) {
                        Node nodo = valorNodo.item(i);
                        if (nodo.getNodeName().equalsIgnoreCase("codigo")) {
                            // A code element with no value leaves null, which parses as no
                            // number below.
                            statusRes = RedCLSXmlParser.secureGetNodeValue(nodo);
                            // The error code is also stored as the transaction state.
                            getTransactionData().setState(statusRes);
                        } else if (nodo.getNodeName().equalsIgnoreCase("mensaje")) {
                            msgKO = RedCLSXmlParser.secureGetNodeValue(nodo);
                        }
                    }
                    try{
                        // A numeric codigo becomes the status itself. Any other text maps to
                        // RedCLSErrorCodes.genericError.
                        setStatus(Integer.parseInt(statusRes));
                    }catch(NumberFormatException e){
                        setStatus(RedCLSErrorCodes.genericError);
                    }
                        // The message is set even when it is empty or null.
                        setMsgKO(msgKO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that is not XML holds no result
            if (e instanceof SAXException) {
                setStatus(RedCLSErrorCodes.genericError);
                setMsgKO("Error respuesta operaci\u00f3n");
            }
        }
    } 

    /**
     * Builds one RedCLSPremio for each child named exactly Premio; names are case-sensitive here,
     * unlike in the caller, except for texto. Each prize gets its attributes, ids, units and the
     * Linea elements under Comunicacion. The list then replaces the prizes on premiaResponse, even
     * when it is empty, and that response is stored back in transactionData.
     */
    private void parsePremios(NodeList valorNodo, RedCLSPremiaResponse premiaResponse){
        Node nodo;
        List<RedCLSPremio> premios = new ArrayList<>();
        List<RedCLSPremioLineaTexto> textos;
        for (int j = 0; j < valorNodo.getLength(); j++) {
            RedCLSPremioLinea linea;
            RedCLSPremioLineaTexto texto;
            Node subnodo;
            Node subSubnodo;
            nodo = valorNodo.item(j);
            // A fresh prize is made for each child, but only Premio elements add it to the list.
            RedCLSPremio premio = new RedCLSPremio();
            NodeList premioNodoList;
            NodeList comunicacion;
            NodeList lineaNodoList;
            if (nodo.getNodeName().equals("Premio")) {
                NamedNodeMap atributos = nodo.getAttributes();
                for (int i = 0, lenAtributos = atributos.getLength(); i < lenAtributos; i++) {
                    Attr atributo = (Attr) atributos.item(i);
                    String clave = atributo.getNodeName();
                    String valor = atributo.getNodeValue();
                    // Only the tipo, posicionTicket and orden attributes are kept; any other
                    // attribute is ignored.
                    if (clave.equals("tipo"))
                        premio.setTipoPremio(valor);
                    if (clave.equals("posicionTicket"))
                        premio.setPosicionTicketPremio(valor);
                    else if (clave.equals("orden"))
                        premio.setOrdenPremio(valor);
                }
                premioNodoList = nodo.getChildNodes();
                for (int i = 0; i < premioNodoList.getLength(); i++) {
                    subSubnodo = premioNodoList.item(i);
                    if (subSubnodo.getNodeName().equals("IdPremio"))
                        premio.setIdPremio(RedCLSXmlParser.secureGetNodeValue(subSubnodo));
                    if (subSubnodo.getNodeName().equals("IdPromo"))
                        premio.setIdPromo(RedCLSXmlParser.secureGetNodeValue(subSubnodo));
                    if (subSubnodo.getNodeName().equals("Unidades"))
                        premio.setUnidades(RedCLSXmlParser.secureGetNodeValue(subSubnodo));
                    if (subSubnodo.getNodeName().equals("Comunicacion")) {
                        comunicacion = subSubnodo.getChildNodes();
                        for (int k = 0; k < comunicacion.getLength(); k++) {
                            subnodo = comunicacion.item(k);
                            if (subnodo.getNodeName().equals("Linea")) {
                                NamedNodeMap atributosLinea = subnodo.getAttributes();
                                // Each Linea gets its align and tipo attributes and a new list of
                                // the texto children under it.
                                linea = new RedCLSPremioLinea();
                                for (int m = 0, lenAtributos = atributosLinea.getLength(); m < lenAtributos; m++) {
                                    Attr atributo = (Attr) atributosLinea.item(m);
                                    String clave = atributo.getNodeName();
                                    String valor = atributo.getNodeValue();
                                    if (clave.equals("align"))
                                        linea.setAlignLinea(valor);
                                    if (clave.equals("tipo"))
                                        linea.setTipoLinea(valor);
                                }
                                lineaNodoList = subnodo.getChildNodes();
                                textos = new ArrayList<RedCLSPremioLineaTexto>();
                                for (int l = 0; l < lineaNodoList.getLength(); l++) {
                                    Node textoNodo;
                                    textoNodo = lineaNodoList.item(l);
                                    // texto is matched ignoring case. Its fmt and font attributes
                                    // are copied onto the text object.
                                    if (textoNodo.getNodeName().equalsIgnoreCase("texto")) {
                                        texto = new RedCLSPremioLineaTexto(RedCLSXmlParser.secureGetNodeValue(textoNodo));
                                        NamedNodeMap atributosTexto = textoNodo.getAttributes();
                                        for (int n = 0, lenAtributos = atributosTexto.getLength(); n < lenAtributos; n++) {
                                            Attr atributo = (Attr) atributosTexto.item(n);
                                            String valor = atributo.getNodeValue();
                                            if (atributo.getNodeName().equals("fmt"))
                                                texto.setFmt(valor);
                                            if (atributo.getNodeName().equals("font"))
                                                texto.setFont(valor);
                                        }
                                        textos.add(texto);
                                    }
                                    // The same list is set on the line after each child node, so
                                    // the line ends holding every text read. A Linea with no child
                                    // nodes never gets a list set here.
                                    linea.setListaTextos(textos);
                                }
                                // Appends to the list that the prize already holds, taken from
                                // getLineas.
                                premio.getLineas().add(linea);
                            }
                        }
                    }
                }
                premios.add(premio);
            }
        }
        premiaResponse.setPremios(premios);
        // Stores the response in transactionData, which also covers a caller that passed in an
        // object not held there.
        getTransactionData().setPremiaResponse(premiaResponse);
    }

    /**
     * No file descriptors are written, so 0 is returned.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null when the object was built from an exception or from a null offline reply.
     */
    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    protected void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * Starts with the transaction data when present, then always adds the status on a new line,
     * and the message only when it is non-null. For example, null data with status 0 and no
     * message gives "\n Status: 0".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (transactionData != null) {
            sb.append(transactionData.toString());
        }
        sb.append("\n");
        sb.append(" Status: ");
        sb.append(getStatus());

        if (getMsgKO() != null) {
            sb.append("\n");
            sb.append(" msgKO: ");
            sb.append(getMsgKO());
        }
        return sb.toString();
    }

    /**
     * Writes the superclass fields first, then the transaction data, in the order the Parcel
     * constructor reads them (super(in), then readFromParcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.transactionData, flags);
    }
}
