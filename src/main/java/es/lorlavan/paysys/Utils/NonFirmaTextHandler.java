/*
 * SAX handler that joins the character data of an XML document and drops the text that follows any
 * opening element named Firma, matched without case. The caller reads the joined text through
 * getText once parsing ends.
 */
package es.lorlavan.paysys.Utils;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class NonFirmaTextHandler extends DefaultHandler {

    /**
     * Starts empty, so a document with no collected characters yields an empty string rather than
     * null.
     */
    String text = "";
    boolean insideValue;

    public NonFirmaTextHandler() {
    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    public void endElement(String namespace, String localName,
                           String qname) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void startElement(String namespace, String localName,
                             String qname, Attributes attrs) {
        // Set again on every opening tag and never on closing ones, so text after a closing Firma
        // stays excluded until the next element opens.
        insideValue = !qname.equalsIgnoreCase("Firma");
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (insideValue) {
            String tagValue = new String(ch, start, length);
            text = text.concat(tagValue);
        }
    }

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
