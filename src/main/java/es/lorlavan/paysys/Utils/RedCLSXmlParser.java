/*
 * Static helpers for reading XML replies. Two methods run a SAX parse of a string through one of
 * the package's handlers and return the handler's text, or null when parsing fails.
 * removeSoapEnvelope cuts the body out of the first known return element it finds.
 * secureGetNodeValue reads the text of a DOM node.
 */
package es.lorlavan.paysys.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The Class RedCLSXmlParser.
 */

public class RedCLSXmlParser {

    /**
     * Parser all characters until firma.
     *
     * @param xml the body xml to parser
     * @return the string with all body xml removing the firma tag
     */
    public static String parserAllCharactersXMLExceptFirma(String xml) {
        // Stays null when any parse step throws, so callers must tell null (failure) from an empty
        // string (nothing collected).
        String rtn;
        NonFirmaTextHandler handler = new NonFirmaTextHandler();
        // getBytes and InputStreamReader both use the platform default charset, so the characters
        // come back as they went in.
        InputStream xmlByteArrayInputStream = new ByteArrayInputStream(xml.getBytes());
        InputStreamReader reader = new InputStreamReader(xmlByteArrayInputStream);
        InputSource inputSource = new InputSource(reader);
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

        SAXParser ourSaxParser;
        try {
            ourSaxParser = saxParserFactory.newSAXParser();
            ourSaxParser.parse(inputSource, handler);
            // Holds every text chunk outside Firma elements, joined in document order with no
            // separator.
            rtn = handler.getText();
        } catch (ParserConfigurationException exception) {
            rtn = null;
        } catch (SAXException exception) {
            rtn = null;
        } catch (IOException exception) {
            rtn = null;
        }

        return rtn;
    }

    /**
     * Parser the xml with contains the field to search in the xml response.
     *
     * @param xmlResponse  the xml response
     * @param tagNameField send by parameters
     * @return the result of the field
     */
    public static String parserCampoRespuesta(String xmlResponse, String tagNameField) {
        String result = null;
        // A plain substring test, so the name found in text or in a longer tag still leads to a
        // parse. When it is absent the parse is skipped and null is returned.
        if (xmlResponse.contains(tagNameField)) {
            // The handler matches element names without case, so "id" also collects text from an
            // ID element.
            TagValueHandler handler = new TagValueHandler(tagNameField);
            InputStream xmlByteArrayInputStream = new ByteArrayInputStream(xmlResponse.getBytes());
            InputStreamReader reader = new InputStreamReader(xmlByteArrayInputStream);
            InputSource inputSource = new InputSource(reader);
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

            SAXParser ourSaxParser;
            try {
                ourSaxParser = saxParserFactory.newSAXParser();
                ourSaxParser.parse(inputSource, handler);
                // If the name occurs only outside element names, the handler never collects and
                // the result is an empty string, not null.
                result = handler.getText();
            } catch (ParserConfigurationException exception) {
                // For each of the three failures the exception is passed to Log.e, and result
                // stays null.
                Log.e("redCLSMSGParser", "Error: ParserConfigurationException", exception);
            } catch (SAXException exception) {
                Log.e("redCLSMSGParser", "Error: SAXException", exception);
            } catch (IOException exception) {
                Log.e("redCLSMSGParser", "Error: IOException", exception);
            }
        }
        return result;
    }

    /**
     * Removes the soap envelope.
     *
     * @param xmlResponse the xml response
     * @return the string body xml response
     */
    public static String removeSoapEnvelope(String xmlResponse) {
        // Each branch adds the exact length of the opening tag it found, so the substring starts
        // right after that tag. For example
        // "<a><trataPeticionPagoReturn>X</trataPeticionPagoReturn></a>" finds the tag at 3, moves
        // to 3 + 25 = 28, finds the closing tag at 29 and returns "X".
        int indexIni = xmlResponse.indexOf("<trataComunicacionContableReturn>");
        int indexFin;
        if (indexIni != -1) {
            indexFin = xmlResponse.indexOf("</trataComunicacionContableReturn>");
            // The tags are tried in a fixed order, and the first one present decides the cut even
            // if a later one also occurs.
            indexIni = indexIni + 33;
        } else {
            indexIni = xmlResponse.indexOf("<trataPeticionConsultaReturn>");
            if (indexIni != -1) {
                indexFin = xmlResponse.indexOf("</trataPeticionConsultaReturn>");
                indexIni = indexIni + 29;
            } else {
                indexIni = xmlResponse.indexOf("<p231:trataPeticionReturn>");
                if (indexIni == -1) {
                    // This tag and the two p118/p711 tags below match only with this exact
                    // namespace attribute text, so another prefix or quoting falls through to the
                    // next tag.
                    indexIni = xmlResponse.indexOf("<p118:validaConfiguracionPinPadReturn xmlns:p118=\"http://webservices.tpvpc.sermepa.es\">");
                    if (indexIni != -1) {
                        indexFin = xmlResponse.indexOf("</p118:validaConfiguracionPinPadReturn>");
                        indexIni = indexIni + 87;
                    } else {
                        indexIni = xmlResponse.indexOf("<p118:trataOperacionPinPadReturn xmlns:p118=\"http://webservices.tpvpc.sermepa.es\">");
                        if (indexIni != -1) {
                            indexFin = xmlResponse.indexOf("</p118:trataOperacionPinPadReturn>");
                            indexIni = indexIni + 82;
                        } else {
                            indexIni = xmlResponse.indexOf("<p711:enviarFirmaResponse xmlns:p711=\"http://firma.webservices.firma.sermepa.es\">");
                            if (indexIni != -1) {
                                indexFin = xmlResponse.indexOf("</p711:enviarFirmaResponse>");
                                indexIni = indexIni + 81;
                            } else {
                                indexIni = xmlResponse.indexOf("<trataPeticionBoletasReturn>");
                                if (indexIni != -1) {
                                    indexFin = xmlResponse.indexOf("</trataPeticionBoletasReturn>");
                                    indexIni = indexIni + 28;
                                } else {
                                    indexIni = xmlResponse.indexOf("<consultaPrestamoReturn>");
                                    if (indexIni != -1) {
                                        indexFin = xmlResponse.indexOf("</consultaPrestamoReturn>");
                                        indexIni = indexIni + 24;
                                    } else {
                                        indexIni = xmlResponse.indexOf("<simulacionPrestamoReturn>");
                                        if (indexIni != -1) {
                                            indexFin = xmlResponse.indexOf("</simulacionPrestamoReturn>");
                                            indexIni = indexIni + 26;
                                        } else {
                                            indexIni = xmlResponse.indexOf("<contratacionPrestamoReturn>");
                                            if (indexIni != -1) {
                                                indexFin = xmlResponse.indexOf("</contratacionPrestamoReturn>");
                                                indexIni = indexIni + 28;
                                            } else {
                                                indexIni = xmlResponse.indexOf("<trataOperacionMultiIVAReturn>");
                                                if (indexIni != -1) {
                                                    indexFin = xmlResponse.indexOf("</trataOperacionMultiIVAReturn>");
                                                    // Only this branch checks that the closing tag comes
                                                    // after the opening one. If it does not, the input
                                                    // is returned unchanged.
                                                    if(indexFin > indexIni) {
                                                        indexIni = indexIni + 30;
                                                    } else {
                                                        return xmlResponse;
                                                    }
                                                } else {
                                                    indexIni = xmlResponse.indexOf("<trataPeticionPagoReturn>");
                                                    if(indexIni != -1)
                                                    {
                                                        indexFin = xmlResponse.indexOf("</trataPeticionPagoReturn>");
                                                        indexIni = indexIni + 25;
                                                    } else {
                                                        // When none of the tags is present, the response is
                                                        // returned unchanged.
                                                        return xmlResponse;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    indexFin = xmlResponse.indexOf("</p231:trataPeticionReturn>");
                    indexIni = indexIni + 26;
                }
            }
        }
        // If the closing tag is absent, indexFin is -1 and substring throws
        // StringIndexOutOfBoundsException.
        return xmlResponse.substring(indexIni, indexFin);
    }

    /**
     * Secure get value node the pattern xml.
     *
     * @param node send by parameter tu get the value
     * @return string with all safe value
     */
    public static String secureGetNodeValue(Node node) {
        String rtn;
        // For an element with text content, the first child is normally its text node. An element
        // with no child, or whose first child has a null value, gives null instead of throwing.
        if (node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {
            rtn = node.getFirstChild().getNodeValue();
        } else {
            rtn = null;
        }
        return rtn;
    }

}
