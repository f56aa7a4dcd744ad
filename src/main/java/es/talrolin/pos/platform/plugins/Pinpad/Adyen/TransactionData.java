/*
 * Collects the outcome of a payment or a reversal into one flat record and writes it out as an XML
 * string. The two create factories pull the reference, timestamp, amount in cents, type, entry
 * flags, receipt lines and signature from the reply. toXml then builds a DOM tree through the
 * appendChild helpers and serializes it. TransactionReference later reads the PspReference,
 * TimeStamp and Amount elements of that XML by tag name, so renaming those elements breaks
 * reversals of an earlier sale.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.PaymentResponseData;
import es.talrolin.pos.platform.plugins.Pinpad.Adyen.Messages.Common.ReversalResponse;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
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

public class TransactionData {
    private AdyenTransactionType type;
    /**
     * The amount is held in cents. In the payment path, a negative value marks a refund.
     */
    private int amount;
    private String pspReference;
    private String timeStamp;
    private boolean pinHasBeenIntroduced;
    private boolean isContactless;
    private PaymentReceiptLine[] receiptLines;
    private Signature signature;

    /**
     * Builds the record from a payment reply. If any part of a getter chain is null, the chained
     * call throws NullPointerException.
     */
    public static TransactionData create(PaymentResponseData message) throws UnsupportedEncodingException{
        // The amount is stored in cents, rounded to the nearest cent.
        int amount = (int)Math.round(message.getPaymentResult().getAmountsResp().getAuthorizedAmount() * 100.0);
        TransactionData transactionData = new TransactionData();
        transactionData.setAmount(amount);
        // The reference and timestamp come from the acquirer transaction ID, whereas the reversal
        // path uses the POI transaction ID.
        transactionData.setPspReference(message.getPaymentResult().getPaymentAcquirerData().getAcquirerTransactionID().getTransactionID());
        transactionData.setTimeStamp(message.getPaymentResult().getPaymentAcquirerData().getAcquirerTransactionID().getTimeStamp());
        // The sign of the rounded amount picks the type: 10.5 gives 1050 and Sale, -3.2 gives -320
        // and Refund, and zero counts as a Sale.
        transactionData.setType(amount >= 0 ? AdyenTransactionType.Sale : AdyenTransactionType.Refund);
        // The PIN flag needs an exact, case-sensitive OnlinePIN entry among the authentication
        // methods; any other value leaves it false.
        transactionData.setPinHasBeenIntroduced(Arrays.asList(message.getPaymentResult().getAuthenticationMethod()).contains("OnlinePIN"));
        // The contactless flag likewise needs an exact Contactless entry among the card's entry
        // modes.
        transactionData.setContactless(Arrays.asList(message.getPaymentResult().getPaymentInstrumentData().getCardData().getEntryMode()).contains("Contactless"));
        transactionData.setReceiptLines(PaymentReceiptLine.create(message.getPaymentReceipt()));
        // Signature.create returns an empty signature when no points were captured, so the
        // signature field is never null here.
        transactionData.setSignature(Signature.create(message));

        return transactionData;
    }

    /**
     * Builds the record for a reversal of an earlier sale. The amount is copied from the stored
     * reference rather than taken from the reply, and the type is always Refund.
     */
    public static TransactionData create(ReversalResponse response, TransactionReference originalSale) throws UnsupportedEncodingException{
        TransactionData transactionData = new TransactionData();
        transactionData.setAmount(originalSale.getAmount());
        transactionData.setPspReference(response.getPOIData().getPoiTransactionID().getTransactionID());
        transactionData.setTimeStamp(response.getPOIData().getPoiTransactionID().getTimeStamp());
        transactionData.setType(AdyenTransactionType.Refund);
        // These flags are not read from the reversal reply and are fixed to false.
        transactionData.setPinHasBeenIntroduced(false);
        transactionData.setContactless(false);
        transactionData.setReceiptLines(PaymentReceiptLine.create(response.getPaymentReceipt()));
        // The empty signature keeps toXml from failing on a null signature. It writes zero width
        // and height with no points.
        transactionData.setSignature(new Signature(0, 0, new Point[0]));

        return transactionData;
    }

    /**
     * Requires type, receiptLines and signature to be set, as both factories do; a record built
     * through the setters without them throws NullPointerException. Children are written in a
     * fixed order: reference, amount, timestamp, PIN flag, type, contactless flag, receipt items,
     * then signature.
     */
    public String toXml() throws ParserConfigurationException, TransformerException{
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.newDocument();

        Element root = document.createElement("AdyenTransactionData");
        document.appendChild(root);

        Element pspReferenceNode = document.createElement("PspReference");
        appendChild(root, pspReferenceNode, pspReference);

        Element amountNode = document.createElement("Amount");
        appendChild(root, amountNode, Integer.toString(amount));

        Element timeStampNode = document.createElement("TimeStamp");
        appendChild(root, timeStampNode, timeStamp);

        Element pinHasBeenIntroducedNode = document.createElement("PinHasBeenIntroduced");
        appendChild(root, pinHasBeenIntroducedNode, Boolean.toString(pinHasBeenIntroduced));

        Element typeNode = document.createElement("Type");
        appendChild(root, typeNode, type.name());

        Element isContactlessNode = document.createElement("IsContactless");
        appendChild(root, isContactlessNode, Boolean.toString(isContactless));

        appendChild(root, createReceiptItemsElement(document));
        appendChild(root, createSignatureElement(document));

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Dropping the XML declaration leaves only the root element in the returned string.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        DOMSource source = new DOMSource(document);
        transformer.transform(source, result);
        return stringWriter.getBuffer().toString();
    }

    /**
     * Writes one PaymentReceiptItem per line, with Label then Text children. An empty array yields
     * an empty ReceiptItems element.
     */
    private Element createReceiptItemsElement(Document document){
        Element node = document.createElement("ReceiptItems");
        for(int i=0; i<receiptLines.length; i++){
            Element receiptItemNode = document.createElement("PaymentReceiptItem");

            Element labelNode = document.createElement("Label");
            appendChild(receiptItemNode, labelNode, receiptLines[i].getLabel());

            Element textNode = document.createElement("Text");
            appendChild(receiptItemNode, textNode, receiptLines[i].getText());

            node.appendChild(receiptItemNode);
        }
        return node;
    }

    /**
     * Writes Width, Height and a Points list whose X and Y values are the decimal forms of the hex
     * coordinates parsed in Signature.
     */
    private Element createSignatureElement(Document document){
        Element signatureNode = document.createElement("Signature");

        Element widthNode = document.createElement("Width");
        appendChild(signatureNode, widthNode, Integer.toString(signature.getWidth()));

        Element heightNode = document.createElement("Height");
        appendChild(signatureNode, heightNode, Integer.toString(signature.getHeight()));

        Element pointsNode = document.createElement("Points");
        Point[] points = signature.getPoints();
        for(int i=0; i<points.length; i++){
            Element pointNode = document.createElement("Point");
            Element xNode = document.createElement("X");
            appendChild(pointNode, xNode, Integer.toString(points[i].getX()));
            Element yNode = document.createElement("Y");
            appendChild(pointNode, yNode, Integer.toString(points[i].getY()));
            pointsNode.appendChild(pointNode);
        }
        signatureNode.appendChild(pointsNode);

        return signatureNode;
    }

    /**
     * Sets the text before attaching; setTextContent replaces any children the element already
     * has.
     */
    private void appendChild(Element parent, Element current, String value){
        current.setTextContent(value);
        parent.appendChild(current);
    }

    /**
     * This overload is for elements whose content was built beforehand, such as the receipt and
     * signature groups.
     */
    private void appendChild(Element parent, Element current){
        parent.appendChild(current);
    }

    public void setType(AdyenTransactionType type){
        this.type = type;
    }

    public void setAmount(int amount){
        this.amount = amount;
    }

    public void setPspReference(String pspReference){
        this.pspReference = pspReference;
    }

    public void setTimeStamp(String timeStamp){
        this.timeStamp = timeStamp;
    }

    public void setPinHasBeenIntroduced(boolean pinHasBeenIntroduced){
        this.pinHasBeenIntroduced = pinHasBeenIntroduced;
    }

    public void setContactless(boolean isContactless){
        this.isContactless = isContactless;
    }

    public void setReceiptLines(PaymentReceiptLine[] receiptLines){
        this.receiptLines = receiptLines;
    }

    public void setSignature(Signature signature){
        this.signature = signature;
    }
}
