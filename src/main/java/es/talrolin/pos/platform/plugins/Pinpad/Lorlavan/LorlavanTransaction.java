package es.talrolin.pos.platform.plugins.Pinpad.Lorlavan;

import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSRefundResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSTransactionData;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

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
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XmlDetails of a Lorlavan payment or refund: what the web app keeps of the operation and hands back
 * to refund it (order, RTS id, amount, invoice, merchant and terminal, environment) or to register
 * an undo failure.
 */
public class LorlavanTransaction {
    /**
     * checkPayment compares Tipo with PAYMENT. Changing these texts would stop XmlDetails written
     * before the change from being refunded.
     */
    static final String PAYMENT = "Pago";
    static final String REFUND = "Devolucion";

    // Element names, in the order they are written.
    private static final String[] ELEMENTS = {"OperationId", "Tipo", "Entorno", "Comercio", "Terminal", "Pedido",
            "IdentificadorRTS", "Importe", "Moneda", "Factura", "Estado", "Resultado", "CodigoRespuesta"};

    // Same order as ELEMENTS; a missing value is kept as "".
    private final String[] values;

    private LorlavanTransaction(String... values) {
        this.values = new String[ELEMENTS.length];
        // Missing or null values become "" and extra values are ignored, so every element is
        // always written, possibly empty.
        for (int i = 0; i < ELEMENTS.length; i++)
            this.values[i] = (i < values.length && values[i] != null) ? values[i] : "";
    }

    /**
     * XmlDetails of an authorised payment. Absent values become empty elements instead of failing,
     * because the charge has already been made when this runs; a refund checks what it needs.
     */
    public static String buildXml(LorlavanSettings settings, RedCLSOperativeWithCardResponse response, String operationId) throws ParserConfigurationException, TransformerException {
        RedCLSTransactionData data = response.getTransactionData();
        // The operation id is sent as the invoice, so it stands in when the server returns none.
        String invoice = (data.getInvoice() == null || data.getInvoice().isEmpty()) ? operationId : data.getInvoice();
        // Environment, merchant and terminal come from the settings, not the server. RefundCommand
        // later checks them against its own settings.
        return new LorlavanTransaction(operationId, PAYMENT, Integer.toString(settings.getEnvironment()),
                settings.getFuc(), settings.getTerminal(), data.getOrder(), data.getIdentifierRTS(), data.getAmount(),
                data.getCurrency(), invoice, data.getState(), data.getResult(), data.getResponseCode()).toXml();
    }

    /**
     * XmlDetails of a refund of payment; values the server leaves out are taken from the payment.
     */
    static String buildRefundXml(LorlavanTransaction payment, RedCLSRefundResponse response, String refundId) throws ParserConfigurationException, TransformerException {
        // The refund's order, RTS id, state and result come only from the server. CodigoRespuesta
        // is always written empty.
        return new LorlavanTransaction(refundId, REFUND, payment.getEnvironment(), payment.getMerchant(), payment.getTerminal(),
                response.getOrder(), response.getIdentifierRTS(), or(response.getAmount(), payment.getAmount()),
                or(response.getCurrency(), payment.getCurrency()), or(response.getInvoice(), payment.getInvoice()),
                response.getState(), response.getResult(), "").toXml();
    }

    /**
     * An empty string counts as missing, the same as null.
     */
    private static String or(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    /**
     * Reverses toXml; a missing element reads as "".
     */
    static LorlavanTransaction parse(String xml) throws ParserConfigurationException, IOException, SAXException {
        // The root element's name is not checked. The first element of each name anywhere in the
        // document is read.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The data never carries a DOCTYPE; refusing it blocks external entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        String[] values = new String[ELEMENTS.length];
        for (int i = 0; i < ELEMENTS.length; i++) {
            Node node = document.getElementsByTagName(ELEMENTS[i]).item(0);
            // Text is taken untrimmed, so it is compared exactly as it was written.
            values[i] = node == null ? "" : node.getTextContent();
        }
        return new LorlavanTransaction(values);
    }

    /**
     * The original operation as the library's refund needs it.
     */
    RedCLSTransactionData toTransactionData() {
        // Only these five values are passed on; the other fields of the library object are left
        // unset.
        RedCLSTransactionData data = new RedCLSTransactionData();
        data.setOrder(getOrder());
        data.setIdentifierRTS(getIdentifierRTS());
        data.setAmount(getAmount());
        data.setCurrency(getCurrency());
        data.setInvoice(getInvoice());
        return data;
    }

    private String get(String element) {
        for (int i = 0; i < ELEMENTS.length; i++)
            if (ELEMENTS[i].equals(element))
                return values[i];
        throw new IllegalArgumentException(element);
    }

    String getOperationId() { return get("OperationId"); }
    String getType() { return get("Tipo"); }
    String getEnvironment() { return get("Entorno"); }
    String getMerchant() { return get("Comercio"); }
    String getTerminal() { return get("Terminal"); }
    String getOrder() { return get("Pedido"); }
    String getIdentifierRTS() { return get("IdentificadorRTS"); }
    String getAmount() { return get("Importe"); }
    String getCurrency() { return get("Moneda"); }
    String getInvoice() { return get("Factura"); }

    /**
     * No XML declaration is written, as in the other pinpads' XmlDetails.
     */
    private String toXml() throws ParserConfigurationException, TransformerException {
        // The serializer escapes characters such as '<' and '&' in values, so they come back
        // unchanged through parse.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("LorlavanTransactionData");
        document.appendChild(root);
        for (int i = 0; i < ELEMENTS.length; i++) {
            Element element = document.createElement(ELEMENTS[i]);
            element.setTextContent(values[i]);
            root.appendChild(element);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.getBuffer().toString();
    }
}
