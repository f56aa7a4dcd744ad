/*
 * Holds the details of one card transaction as text and moves them between three forms: a pinpad
 * reply already split into fields, an XML string, and back again. fromPinpad fills the sale fields
 * from one reply, and fromPinpadDCC fills only the nested DCCData from another, so each result
 * holds one half. toXml writes every field, empty ones included, under a ClearOneTransactionData
 * root with DCCData nested last. build reads that exact shape back. The setters return this so the
 * factories can chain them.
 */
package es.talrolin.pos.platform.plugins.Pinpad.ClearOne;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every field starts as an empty string rather than null, so an instance filled by only one
 * factory still serialises its unset fields as empty elements.
 */
public class TransactionData {
    private String ticket = "";
    private String numOpCO = "";
    private String fechaContable = "";
    private String tipoOp = "";
    private String importe = "";
    private String moneda = "";
    private String aid = "";
    private String lbl = "";
    private String bin = "";
    private String tarjeta = "";
    private String txtMarca = "";
    private String titular = "";
    private String pais = "";
    private String emisor = "";
    private String red = "";
    private String tipoTarjeta = "";
    private String taxFree = "";
    private String comercio = "";
    private String terminal = "";
    private String idSesion = "";
    private String txtBanco = "";
    private String arc = "";
    private String numOpBco = "";
    private String codAut = "";
    private String numRefTp = "";
    private String tipoLectura = "";
    private String cvm = "";
    /**
     * Starts as an empty DCCData rather than null because toXml calls its getters with no null
     * check, so setDccData must not be given null.
     */
    private DCCData dccData = new DCCData();

    /**
     * Builds an instance whose only content is a DCCData taken from fields 2 to 7, each trimmed.
     * Fields 0 and 1 are not copied, and every sale field keeps its empty default. The array needs
     * at least eight elements or indexing throws ArrayIndexOutOfBoundsException.
     */
    public static TransactionData fromPinpadDCC(String[] fields) {
        if (fields[0].trim() == "198") {
            throw new IllegalArgumentException("La trama es de DCC");
        }

        return new TransactionData()
                .setDccData(new DCCData()
                        .setImporte(fields[2].trim())
                        .setImporteDCC(fields[3].trim())
                        .setRatioConversion(fields[4].trim())
                        .setMarkup(fields[5].trim())
                        .setComision(fields[6].trim())
                        .setTxtBanco(fields[7].trim())
                );
    }

    /**
     * Maps a split reply onto the sale details. Index 0 is rejected when it trims to "0", index 1
     * is skipped, and indexes 2 to 28 go to the setters in declaration order, each trimmed. At
     * least 29 elements are needed, otherwise ArrayIndexOutOfBoundsException is thrown, and the
     * nested DCCData stays empty.
     */
    public static TransactionData fromPinpad(String[] fields) {
        if (fields[0].trim().equals("0")) {
            throw new IllegalArgumentException("La trama no es válida");
        }

        // importe arrives in hundredths and is stored as text. "123456" becomes 1234.56, formatted
        // as "1,234.56"; Locale.ROOT keeps the comma grouping and dot decimal whatever the default
        // locale is, and refund drops the commas before parsing it back. A non-numeric value throws
        // NumberFormatException.
        return new TransactionData()
                .setTicket(fields[2].trim())
                .setNumOpCO(fields[3].trim())
                .setFechaContable(fields[4].trim())
                .setTipoOp(fields[5].trim())
                .setImporte(String.format(Locale.ROOT, "%1$,.2f", Double.parseDouble(fields[6].trim()) / 100))
                .setMoneda(fields[7].trim())
                .setAid(fields[8].trim())
                .setLbl(fields[9].trim())
                .setBin(fields[10].trim())
                .setTarjeta(fields[11].trim())
                .setTxtMarca(fields[12].trim())
                .setTitular(fields[13].trim())
                .setPais(fields[14].trim())
                .setEmisor(fields[15].trim())
                .setRed(fields[16].trim())
                .setTipoTarjeta(fields[17].trim())
                .setTaxFree(fields[18].trim())
                .setComercio(fields[19].trim())
                .setTerminal(fields[20].trim())
                .setIdSesion(fields[21].trim())
                .setTxtBanco(fields[22].trim())
                .setArc(fields[23].trim())
                .setNumOpBco(fields[24].trim())
                .setCodAut(fields[25].trim())
                .setNumRefTp(fields[26].trim())
                .setTipoLectura(fields[27].trim())
                .setCvm(fields[28].trim());
    }

    /**
     * Each setter stores the value exactly as given, with no trimming or null check, and returns
     * this for chaining.
     */
    public TransactionData setTicket(String ticket) {
        this.ticket = ticket;
        return this;
    }

    public TransactionData setNumOpCO(String numOpCO) {
        this.numOpCO = numOpCO;
        return this;
    }

    public TransactionData setFechaContable(String fechaContable) {
        this.fechaContable = fechaContable;
        return this;
    }

    public TransactionData setTipoOp(String tipoOp) {
        this.tipoOp = tipoOp;
        return this;
    }

    public TransactionData setImporte(String importe) {
        this.importe = importe;
        return this;
    }

    public TransactionData setMoneda(String moneda) {
        this.moneda = moneda;
        return this;
    }

    public TransactionData setAid(String aid) {
        this.aid = aid;
        return this;
    }

    public TransactionData setLbl(String lbl) {
        this.lbl = lbl;
        return this;
    }

    public TransactionData setBin(String bin) {
        this.bin = bin;
        return this;
    }

    public TransactionData setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
        return this;
    }

    public TransactionData setTxtMarca(String txtMarca) {
        this.txtMarca = txtMarca;
        return this;
    }

    public TransactionData setTitular(String titular) {
        this.titular = titular;
        return this;
    }

    public TransactionData setPais(String pais) {
        this.pais = pais;
        return this;
    }

    public TransactionData setEmisor(String emisor) {
        this.emisor = emisor;
        return this;
    }

    public TransactionData setRed(String red) {
        this.red = red;
        return this;
    }

    public TransactionData setTipoTarjeta(String tipoTarjeta) {
        this.tipoTarjeta = tipoTarjeta;
        return this;
    }

    public TransactionData setTaxFree(String taxFree) {
        this.taxFree = taxFree;
        return this;
    }

    public TransactionData setComercio(String comercio) {
        this.comercio = comercio;
        return this;
    }

    public TransactionData setTerminal(String terminal) {
        this.terminal = terminal;
        return this;
    }

    public TransactionData setIdSesion(String idSesion) {
        this.idSesion = idSesion;
        return this;
    }

    public TransactionData setTxtBanco(String txtBanco) {
        this.txtBanco = txtBanco;
        return this;
    }

    public TransactionData setArc(String arc) {
        this.arc = arc;
        return this;
    }

    public TransactionData setNumOpBco(String numOpBco) {
        this.numOpBco = numOpBco;
        return this;
    }

    public TransactionData setCodAut(String codAut) {
        this.codAut = codAut;
        return this;
    }

    public TransactionData setNumRefTp(String numRefTp) {
        this.numRefTp = numRefTp;
        return this;
    }

    public TransactionData setTipoLectura(String tipoLectura) {
        this.tipoLectura = tipoLectura;
        return this;
    }

    public TransactionData setCvm(String cvm) {
        this.cvm = cvm;
        return this;
    }

    /**
     * Replaces the whole nested object. getDccData returns that same reference, so changes made
     * through it show up in a later toXml.
     */
    public TransactionData setDccData(DCCData dccData) {
        this.dccData = dccData;
        return this;
    }

    public DCCData getDccData() {
        return dccData;
    }

    public String getTicket() {
        return ticket;
    }

    /**
     * Returns the stored text, which after fromPinpad is already formatted, for example
     * "1,234.56", not a number.
     */
    public String getImporte() {
        return importe;
    }

    /**
     * Serialises the instance as one XML string with no declaration: a ClearOneTransactionData
     * root holding 27 elements in a fixed order, then a DCCData element with six children. Unset
     * fields appear as empty elements, so build finds every tag it expects. It throws the JAXP
     * exceptions if no builder or transformer can be configured.
     */
    public String toXml() throws ParserConfigurationException, TransformerException {
        var document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // build never checks this root name; only the tag names of the children matter when
        // reading back.
        var iClearOneData = document.createElement("ClearOneTransactionData");
        document.appendChild(iClearOneData);

        appendChild(iClearOneData, document.createElement("Ticket"), this.ticket);
        appendChild(iClearOneData, document.createElement("NumOpCO"), this.numOpCO);
        appendChild(iClearOneData, document.createElement("FechaContable"), this.fechaContable);
        appendChild(iClearOneData, document.createElement("TipoOp"), this.tipoOp);
        // Importe and TxtBanco also appear inside DCCData. build looks these two up across the
        // whole document with item(0), which picks the outer ones only because they come before
        // the DCCData element in document order.
        appendChild(iClearOneData, document.createElement("Importe"), this.importe);
        appendChild(iClearOneData, document.createElement("Moneda"), this.moneda);
        appendChild(iClearOneData, document.createElement("Aid"), this.aid);
        appendChild(iClearOneData, document.createElement("Lbl"), this.lbl);
        appendChild(iClearOneData, document.createElement("Bin"), this.bin);
        appendChild(iClearOneData, document.createElement("Tarjeta"), this.tarjeta);
        appendChild(iClearOneData, document.createElement("TxtMarca"), this.txtMarca);
        appendChild(iClearOneData, document.createElement("Titular"), this.titular);
        appendChild(iClearOneData, document.createElement("Pais"), this.pais);
        appendChild(iClearOneData, document.createElement("Emisor"), this.emisor);
        appendChild(iClearOneData, document.createElement("Red"), this.red);
        appendChild(iClearOneData, document.createElement("TipoTarjeta"), this.tipoTarjeta);
        appendChild(iClearOneData, document.createElement("TaxFree"), this.taxFree);
        appendChild(iClearOneData, document.createElement("Comercio"), this.comercio);
        appendChild(iClearOneData, document.createElement("Terminal"), this.terminal);
        appendChild(iClearOneData, document.createElement("IdSesion"), this.idSesion);
        appendChild(iClearOneData, document.createElement("TxtBanco"), this.txtBanco);
        appendChild(iClearOneData, document.createElement("Arc"), this.arc);
        appendChild(iClearOneData, document.createElement("NumOpBco"), this.numOpBco);
        appendChild(iClearOneData, document.createElement("CodAut"), this.codAut);
        appendChild(iClearOneData, document.createElement("NumRefTp"), this.numRefTp);
        appendChild(iClearOneData, document.createElement("TipoLectura"), this.tipoLectura);
        appendChild(iClearOneData, document.createElement("Cvm"), this.cvm);

        // Created detached and attached only after all root fields, so it stays the last child and
        // the document-order lookups in build reach the outer Importe and TxtBanco first.
        var iDCCData = document.createElement("DCCData");
        appendChild(iDCCData, document.createElement("Importe"), this.dccData.getImporte());
        appendChild(iDCCData, document.createElement("ImporteDCC"), this.dccData.getImporteDCC());
        appendChild(iDCCData, document.createElement("RatioConversion"), this.dccData.getRatioConversion());
        appendChild(iDCCData, document.createElement("Markup"), this.dccData.getMarkup());
        appendChild(iDCCData, document.createElement("Comision"), this.dccData.getComision());
        appendChild(iDCCData, document.createElement("TxtBanco"), this.dccData.getTxtBanco());

        iClearOneData.appendChild(iDCCData);

        // An identity transformer copies the DOM as it stands and escapes characters such as < and
        // & in text, so such values survive a trip through build. No indentation is requested, so
        // no whitespace is added between elements.
        var transformer = TransformerFactory.newInstance().newTransformer();

        // Without this the returned string would begin with an XML declaration line.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        var stringWriter = new StringWriter();
        var streamResult = new StreamResult(stringWriter);

        transformer.transform(new DOMSource(document), streamResult);

        return stringWriter.getBuffer().toString();
    }

    /**
     * Text is set before attaching. setTextContent replaces any existing children, and a freshly
     * created element has none.
     */
    private void appendChild(Element iParent, Element iElement, String value) {
        iElement.setTextContent(value);
        iParent.appendChild(iElement);
    }

    /**
     * Parses XML in the shape toXml writes and rebuilds an instance from it. Every tag except
     * TipoOp must be present: a missing one makes item(0) return null and getTextContent throw
     * NullPointerException. Malformed input throws SAXException, as does any DOCTYPE because of
     * the feature set below.
     */
    public static TransactionData build(String sData) throws ParserConfigurationException, IOException, SAXException {
        var factory = DocumentBuilderFactory.newInstance();
        // The data never carries a DOCTYPE; refusing it blocks external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The string is read as characters through a StringReader, so byte encoding detection
        // plays no part.
        var document = factory.newDocumentBuilder().parse(
                new InputSource(new StringReader(sData)));

        // If no DCCData element exists, item(0) is null and the first lookup inside it throws
        // NullPointerException. The lookups below search only its subtree, which keeps its Importe
        // and TxtBanco apart from the outer ones.
        var iDCCData = (Element) document.getElementsByTagName("DCCData").item(0);

        // Text content is taken as stored, with no trimming, so values round-trip unchanged
        // through toXml and build.
        return new TransactionData()
                .setTicket(document.getElementsByTagName("Ticket").item(0).getTextContent())
                .setNumOpCO(document.getElementsByTagName("NumOpCO").item(0).getTextContent())
                .setFechaContable(document.getElementsByTagName("FechaContable").item(0).getTextContent())
                // Details saved before TipoOp was written keep its default
                .setTipoOp(document.getElementsByTagName("TipoOp").getLength() > 0
                        ? document.getElementsByTagName("TipoOp").item(0).getTextContent() : "")
                .setImporte(document.getElementsByTagName("Importe").item(0).getTextContent())
                .setMoneda(document.getElementsByTagName("Moneda").item(0).getTextContent())
                .setAid(document.getElementsByTagName("Aid").item(0).getTextContent())
                .setLbl(document.getElementsByTagName("Lbl").item(0).getTextContent())
                .setBin(document.getElementsByTagName("Bin").item(0).getTextContent())
                .setTarjeta(document.getElementsByTagName("Tarjeta").item(0).getTextContent())
                .setTxtMarca(document.getElementsByTagName("TxtMarca").item(0).getTextContent())
                .setTitular(document.getElementsByTagName("Titular").item(0).getTextContent())
                .setPais(document.getElementsByTagName("Pais").item(0).getTextContent())
                .setEmisor(document.getElementsByTagName("Emisor").item(0).getTextContent())
                .setRed(document.getElementsByTagName("Red").item(0).getTextContent())
                .setTipoTarjeta(document.getElementsByTagName("TipoTarjeta").item(0).getTextContent())
                .setTaxFree(document.getElementsByTagName("TaxFree").item(0).getTextContent())
                .setComercio(document.getElementsByTagName("Comercio").item(0).getTextContent())
                .setTerminal(document.getElementsByTagName("Terminal").item(0).getTextContent())
                .setIdSesion(document.getElementsByTagName("IdSesion").item(0).getTextContent())
                .setTxtBanco(document.getElementsByTagName("TxtBanco").item(0).getTextContent())
                .setArc(document.getElementsByTagName("Arc").item(0).getTextContent())
                .setNumOpBco(document.getElementsByTagName("NumOpBco").item(0).getTextContent())
                .setCodAut(document.getElementsByTagName("CodAut").item(0).getTextContent())
                .setNumRefTp(document.getElementsByTagName("NumRefTp").item(0).getTextContent())
                .setTipoLectura(document.getElementsByTagName("TipoLectura").item(0).getTextContent())
                .setCvm(document.getElementsByTagName("Cvm").item(0).getTextContent())
                .setDccData(
                        new DCCData()
                                .setImporte(iDCCData.getElementsByTagName("Importe").item(0).getTextContent())
                                .setImporteDCC(iDCCData.getElementsByTagName("ImporteDCC").item(0).getTextContent())
                                .setRatioConversion(iDCCData.getElementsByTagName("RatioConversion").item(0).getTextContent())
                                .setMarkup(iDCCData.getElementsByTagName("Markup").item(0).getTextContent())
                                .setComision(iDCCData.getElementsByTagName("Comision").item(0).getTextContent())
                                .setTxtBanco(iDCCData.getElementsByTagName("TxtBanco").item(0).getTextContent())
                );
    }
}
