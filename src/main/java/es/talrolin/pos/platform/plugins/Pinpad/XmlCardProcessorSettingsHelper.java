/*
 * Parses a settings XML string into a DOM tree once in the constructor, then answers lookups over
 * every "add" element anywhere under the root. Keys are matched case-insensitively against each
 * element's name attribute and the first match wins. getSettingsValue throws when no element
 * matches, so hasSettingsValue lets callers test for optional keys first.
 */
package es.talrolin.pos.platform.plugins.Pinpad;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlCardProcessorSettingsHelper {

    private Document document;

    public XmlCardProcessorSettingsHelper(String xmlContent) throws IOException, ParserConfigurationException, SAXException {

        // The string is encoded as UTF-8 bytes, so the parser reads it as UTF-8 unless the XML
        // declares another encoding.
        InputStream is = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        this.document = builder.parse(is);
    }

    public String getSettingsValue(String key) {

        Element root = this.document.getDocumentElement();
        // getElementsByTagName searches all descendants in document order, not only direct
        // children of the root.
        NodeList nodeList = root.getElementsByTagName("add");
        for(int i = 0; i< nodeList.getLength();i++)
        {
            Node node = nodeList.item(i);
            NamedNodeMap attributes = node.getAttributes();

            Node nameAttribute = attributes.getNamedItem("name");
            String nameAttributeValue = nameAttribute.getTextContent();

            if(nameAttributeValue.equalsIgnoreCase(key)) {

                // Element text takes precedence over the value attribute: <add
                // name="type">Adyen</add> returns "Adyen", while <add name="Type"
                // value="clearone"/> has no text and returns "clearone" for key "type".
                if(node.getTextContent() != null && node.getTextContent().length() > 0)
                    return node.getTextContent().trim();
                else {

                    Node valueAttribute = attributes.getNamedItem("value");
                    return valueAttribute.getTextContent();
                }
            }
        }

        // An absent key is an error, not a null result.
        throw new IllegalArgumentException("No existe el elemento con atributo " + key);
    }

    public boolean hasSettingsValue(String key) {

        Element root = this.document.getDocumentElement();
        NodeList nodeList = root.getElementsByTagName("add");
        for (int i = 0; i < nodeList.getLength(); i++) {

            Node node = nodeList.item(i);
            NamedNodeMap attributes = node.getAttributes();

            Node nameAttribute = attributes.getNamedItem("name");
            String nameAttributeValue = nameAttribute.getTextContent();
            if (nameAttributeValue.equalsIgnoreCase(key)) {

                return true;
            }
        }

        return false;
    }

}
