/*
 * SAX handler that collects the text directly inside elements whose name equals a given tag,
 * compared without case. The parser calls startElement, characters and endElement in document
 * order, and getText is read after parsing.
 */
package es.lorlavan.paysys.Utils;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class TagValueHandler extends DefaultHandler {

    /**
     * Starts empty, so a parse that never meets the tag yields an empty string.
     */
    String text = "";
    String tagName;
    boolean insideTag;

    public TagValueHandler(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (insideTag) {
            String tagValue = new String(ch, start, length);
            // Text from every matching element is appended, so two occurrences give their values
            // joined.
            text = text.concat(tagValue);
        }

    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    @Override
    public void endElement(String namespace, String localName,
                           String qname) {
        if (qname.equalsIgnoreCase(tagName))
            insideTag = false;
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void startElement(String namespace, String localName,
                             String qname, Attributes attrs) {
        // Any other opening element turns collection off, so in <tag>a<x>b</x>c</tag> only "a" is
        // kept.
        insideTag = qname.equalsIgnoreCase(tagName);
    }

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

}
