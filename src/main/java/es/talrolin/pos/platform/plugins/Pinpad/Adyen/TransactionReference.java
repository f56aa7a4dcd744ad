/*
 * Reads back the reference, timestamp and amount from XML written by TransactionData.toXml. This
 * lets a reversal reuse the amount and identifiers of the original sale.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TransactionReference {
    private String pspReference;
    private String timeStamp;
    private int amount;

    private TransactionReference(String pspReference, String timeStamp, int amount){
        this.timeStamp = timeStamp;
        this.pspReference = pspReference;
        this.amount = amount;
    }

    public String getTimeStamp(){
        return timeStamp;
    }

    public String getPspReference(){
        return pspReference;
    }

    public int getAmount(){
        return amount;
    }

    public static TransactionReference create(String text) throws ParserConfigurationException, IOException, SAXException{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs so external entities in the input cannot be resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser does not support that feature, entity expansion is turned off instead,
            // so entity references stay as reference nodes.
            factory.setExpandEntityReferences(false);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document xmlDocument = builder.parse(new InputSource(new StringReader(text)));
        // Each field takes the first element with that tag anywhere in the document. If one is
        // missing, item(0) is null and the getTextContent call below throws NullPointerException.
        Element pspReference = (Element)xmlDocument.getElementsByTagName("PspReference").item(0);
        Element timeStamp = (Element)xmlDocument.getElementsByTagName("TimeStamp").item(0);
        Element amount = (Element)xmlDocument.getElementsByTagName("Amount").item(0);
        // The amount must be plain integer text in cents, such as "1050"; a decimal such as
        // "10.50" throws NumberFormatException.
        return new TransactionReference(pspReference.getTextContent(), timeStamp.getTextContent(), Integer.parseInt(amount.getTextContent()));
    }
}
