/*
 * Parses an XML response into a list of RedCLSDeferPaymentOption, choosing the parsing routine
 * from a numeric mode passed to the constructor. Each routine builds a DOM with a factory that
 * turns off external entity and DTD loading, finds the single PagoAplazado element, and appends
 * one option per matching child through getPaymentOptions, which creates the list lazily. Any
 * exception during parsing is logged and swallowed, so the object keeps whatever options were
 * added before the failure. hasDeferPaymentCode then checks a chosen code against the parsed
 * options.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSDeferPaymentData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<RedCLSDeferPaymentOption> paymentOptions = null;


	/**
	 * Mode 1 reads the typed layout, and modes 2 and 3 read CodigoFraccionamiento children through
	 * routines that run the same steps. Any other mode parses nothing and leaves the list empty.
	 */
	RedCLSDeferPaymentData (String response, int mode) {
		super ();
		
		switch (mode) {
			case 1:
				parseTypedInstallments (response);
				break;
			case 2:
				parseInstallmentCodesMode2 (response);
				break;
			case 3:
				parseInstallmentCodes (response);
				break;
		}
	}
	
	/**
	 * Each feature is switched off on its own, so a parser that rejects one name still gets the
	 * others. A rejection is logged at info level and not rethrown, and entity references are also
	 * left unexpanded.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory () {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature (feature, false);
			} catch (ParserConfigurationException e) {
				Log.i ("RedCLSDeferPaymentData", "Feature not supported: " + feature);
			}
		}
		factory.setExpandEntityReferences (false);
		return factory;
	}

	/**
	 * Needs exactly one PagoAplazado element anywhere in the document; zero or several give no
	 * options. Only direct children named CodigoFraccionamiento (any case) become options, and
	 * whitespace text and other elements are skipped.
	 */
	private void parseInstallmentCodes (String xml) {

		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory ();
		try {
			DocumentBuilder dBuilder;
			InputStream is;
			dBuilder = dbFactory.newDocumentBuilder ();
			is = new ByteArrayInputStream (xml.getBytes ());
			Document document = dBuilder.parse (is);

			NodeList nodes = document.getElementsByTagName ("PagoAplazado");
			if (nodes.getLength () == 1) {
				if (nodes.item (0).getNodeName ().equalsIgnoreCase ("PagoAplazado")) {
					// Recorremos los hijos
					NodeList planesChildren = nodes.item (0).getChildNodes ();

					for (int i = 0; i < planesChildren.getLength (); i++) {
						Node currentNode = planesChildren.item (i);
						if (currentNode.getNodeName ().equalsIgnoreCase (RedCLSDeferPaymentOption.XML_TAG)) {
							// An id of -1 marks a missing or valueless id attribute.
							int id = -1;
							String optionText = null;
							Node idNode = currentNode.getAttributes ()
									.getNamedItem (RedCLSDeferPaymentOption.ID_XML);
							if (idNode != null) {
								// Integer.parseInt throws NumberFormatException on a non-numeric
								// id such as "x3". The catch then ends the whole loop and keeps
								// the options already added.
								if (idNode.getNodeValue () != null)
									id = Integer.parseInt (idNode.getNodeValue ());
								else
									Log.i ("RedCLSDeferPaymentData",
											"El atributo idno tiene valor o es null");
							} else
								Log.i ("RedCLSDeferPaymentData",
										"No se ha encontrado el atributo id");
							Node opTextNode = currentNode.getAttributes ().getNamedItem (
									RedCLSDeferPaymentOption.OPTION_TEXT_XML);
							if (opTextNode != null) {
								if (opTextNode.getNodeValue () != null)
									optionText = opTextNode.getNodeValue ();
								else
									Log.i ("RedCLSDeferPaymentData",
											"El atributo "
													+ RedCLSDeferPaymentOption.OPTION_TEXT_XML
													+ "no tiene valor o es null");
							} else
								Log.i ("RedCLSDeferPaymentData",
										"No se ha encontrado el atributo "
												+ RedCLSDeferPaymentOption.OPTION_TEXT_XML);

							String deferPaymentCode = RedCLSXmlParser
									.secureGetNodeValue (currentNode);

							// For example, <CodigoFraccionamiento id="3" textoCodigoPlazos="T">
							// adds an option with id 3, option text T and the code that
							// RedCLSXmlParser reads from the element.
							getPaymentOptions ().add (
									new RedCLSDeferPaymentOption (id, optionText, deferPaymentCode));
						}
					}
				}
			}

		} catch (Exception e) {
			// Catches every Exception (parser, I/O and runtime alike), so the constructor never
			// throws on bad input.
			Log.e ("RedCLSDeferPaymentData",
					"Exception in parse response: " + e.getLocalizedMessage ());

		}
	}
	
	/**
	 * Same steps and result as parseInstallmentCodes but a separate copy, so a change to one does
	 * not reach the other mode.
	 */
	private void parseInstallmentCodesMode2 (String xml) {

		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory ();
		try {
			DocumentBuilder dBuilder;
			InputStream is;
			dBuilder = dbFactory.newDocumentBuilder ();
			is = new ByteArrayInputStream (xml.getBytes ());
			Document document = dBuilder.parse (is);

			NodeList nodes = document.getElementsByTagName ("PagoAplazado");
			if (nodes.getLength () == 1) {
				if (nodes.item (0).getNodeName ().equalsIgnoreCase ("PagoAplazado")) {
					// Recorremos los hijos
					NodeList planesChildren = nodes.item (0).getChildNodes ();					

					for (int i = 0; i < planesChildren.getLength (); i++) {
						Node currentNode = planesChildren.item (i);
						if (currentNode.getNodeName ().equalsIgnoreCase (RedCLSDeferPaymentOption.XML_TAG)) {
							int id = -1;
							String optionText = null;
							Node idNode = currentNode.getAttributes ()
									.getNamedItem (RedCLSDeferPaymentOption.ID_XML);
							if (idNode != null) {
								if (idNode.getNodeValue () != null)
									id = Integer.parseInt (idNode.getNodeValue ());
								else
									Log.i ("RedCLSDeferPaymentData",
											"El atributo idno tiene valor o es null");
							} else
								Log.i ("RedCLSDeferPaymentData",
										"No se ha encontrado el atributo id");
							Node opTextNode = currentNode.getAttributes ().getNamedItem (
									RedCLSDeferPaymentOption.OPTION_TEXT_XML);
							if (opTextNode != null) {
								if (opTextNode.getNodeValue () != null)
									optionText = opTextNode.getNodeValue ();
								else
									Log.i ("RedCLSDeferPaymentData",
											"El atributo "
													+ RedCLSDeferPaymentOption.OPTION_TEXT_XML
													+ "no tiene valor o es null");
							} else
								Log.i ("RedCLSDeferPaymentData",
										"No se ha encontrado el atributo "
												+ RedCLSDeferPaymentOption.OPTION_TEXT_XML);

							String deferPaymentCode = RedCLSXmlParser
									.secureGetNodeValue (currentNode);

							getPaymentOptions ().add (
									new RedCLSDeferPaymentOption (id, optionText, deferPaymentCode));
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e ("RedCLSDeferPaymentData",
					"Exception in parse response: " + e.getLocalizedMessage ());

		}
	}
	
	/**
	 * Looks at the attributes of the first child of PagoAplazado; a missing first child throws and
	 * is caught below, and a first child without attributes (text) reads as untyped.
	 */
	private void parseTypedInstallments (String xml) {

		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory ();
		try {
			DocumentBuilder dBuilder;
			InputStream is;
			dBuilder = dbFactory.newDocumentBuilder ();
			is = new ByteArrayInputStream (xml.getBytes ());
			Document document = dBuilder.parse (is);

			NodeList nodes = document.getElementsByTagName ("PagoAplazado");
			if (nodes.getLength () == 1) {
				if (nodes.item (0).getNodeName ().equalsIgnoreCase ("PagoAplazado")) {
					// Recorremos los hijos
					NodeList planesChildren = nodes.item (0).getChildNodes ();
					NamedNodeMap nameNode = planesChildren.item (0).getAttributes ();
					
					// The typed layout is recognised only by a tipo attribute on the first child,
					// and the attribute lookup is exact-case.
					Node typeValue = nameNode != null ? nameNode.getNamedItem("tipo") : null;
					
					if (typeValue != null)
					{
						// Each child named Plazo (any case) yields one option, whatever its
						// position.
						for (int i = 0; i < planesChildren.getLength(); i++){
							if (planesChildren.item(i).getNodeName().equalsIgnoreCase("Plazo")){
								NodeList childrenItems = planesChildren.item(i).getChildNodes();
								
								String optionText = "";
								String deferPaymentCode = "";
								int id = -1;
								
								// Walks every child node of the Plazo, including text nodes.
								for (int j=0; j < childrenItems.getLength(); j++){
									Node item = childrenItems.item(j);
									if (item.getNodeName().equalsIgnoreCase("MesesPlazo")){
										deferPaymentCode = RedCLSXmlParser.secureGetNodeValue(item);
										// The id is the index of MesesPlazo among the Plazo's
										// child nodes, not a value from the XML. For children
										// Importe then MesesPlazo with no whitespace between them,
										// id is 1. If several MesesPlazo children exist, the last
										// one sets both id and code.
										id = j;
									}
									else{
										// Every other child, including whitespace text nodes
										// (named #text in DOM), adds a line "name: value". For
										// example, Importe read as 10 adds "Importe: 10\n".
										String auxText = item.getNodeName() + ": " + RedCLSXmlParser.secureGetNodeValue(item) + "\n";
										optionText = optionText + auxText;
									}
								}
								
								// One option per Plazo, with the text of all its children.
								getPaymentOptions ().add (new RedCLSDeferPaymentOption (id, optionText, deferPaymentCode));
								
								
								
							}
						}
					}

					// Logs each attribute of the first child, name then value, at error level,
					// whether or not the typed branch ran.
					for (int k = 0; nameNode != null && k < nameNode.getLength (); k++)
					{
						Log.e("node name", nameNode.item (k).getNodeName ());
						Log.e("node value", nameNode.item (k).getNodeValue ());
					}
				

					// Runs after the typed branch as well. A lone Tipo1 child is parsed by
					// processPlazoType; otherwise the first child's node value becomes an intro
					// option. DOM gives null as the node value of an element, so for a typed
					// response the appended intro option has null text, while a text-only body
					// gives its text.
					if (planesChildren.getLength () == 1 && planesChildren.item (0).getNodeName ()
							.equalsIgnoreCase ("Tipo1")) {
						processPlazoType (planesChildren.item (0).getChildNodes ());
					} else {
						Node currentNode = planesChildren.item (0);

						if (currentNode != null) {
							getPaymentOptions ().add (
									new RedCLSDeferPaymentOption (currentNode.getNodeValue ()));
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e ("RedCLSDeferPaymentData",
					"Exception in parse response: " + e.getLocalizedMessage ());

		}

	}

	/**
	 * Same per-child logic as parseInstallmentCodes, applied to the children of Tipo1. It has no
	 * catch of its own, so a bad id escapes to the catch in parseTypedInstallments.
	 */
	private void processPlazoType (NodeList nodeList) {

		for (int i = 0; i < nodeList.getLength (); i++) {
			Node currentNode = nodeList.item (i);

			if (currentNode.getNodeName ().equalsIgnoreCase (RedCLSDeferPaymentOption.XML_TAG)) {
				int id = -1;
				String optionText = null;
				Node idNode = currentNode.getAttributes ()
						.getNamedItem (RedCLSDeferPaymentOption.ID_XML);
				if (idNode != null) {
					if (idNode.getNodeValue () != null)
						id = Integer.parseInt (idNode.getNodeValue ());
					else
						Log.i ("RedCLSDeferPaymentData",
								"El atributo idno tiene valor o es null");
				} else
					Log.i ("RedCLSDeferPaymentData",
							"No se ha encontrado el atributo id");
				Node opTextNode = currentNode.getAttributes ().getNamedItem (
						RedCLSDeferPaymentOption.OPTION_TEXT_XML);
				if (opTextNode != null) {
					if (opTextNode.getNodeValue () != null)
						optionText = opTextNode.getNodeValue ();
					else
						Log.i ("RedCLSDeferPaymentData",
								"El atributo "
										+ RedCLSDeferPaymentOption.OPTION_TEXT_XML
										+ "no tiene valor o es null");
				} else
					Log.i ("RedCLSDeferPaymentData",
							"No se ha encontrado el atributo "
									+ RedCLSDeferPaymentOption.OPTION_TEXT_XML);

				String deferPaymentCode = RedCLSXmlParser
						.secureGetNodeValue (currentNode);

				getPaymentOptions ().add (
						new RedCLSDeferPaymentOption (id, optionText, deferPaymentCode));
			}
		}

	}

	/**
	 * Linear search by code; options without a code (intro text) never match, nor does a null
	 * code.
	 */
	boolean hasDeferPaymentCode (String data) {
		int i = 0;

		// Stops at the first option whose code equals data. Calling equals on data keeps options
		// with a null code from throwing. For example, with codes 03 and 06 and data "06" the loop
		// stops at i = 1, so the result is true.
		while (i < getPaymentOptions ().size ()
				&& (data == null || !data.equals (getPaymentOptions ().get (i).getDeferPaymentCode ())))
			i++;

		return (i < getPaymentOptions ().size ());
	}


	/**
	 * Creates the list on first call, so callers never get null. It returns the live list, and the
	 * parsers add through it, so changes a caller makes show in this object.
	 */
	public List<RedCLSDeferPaymentOption> getPaymentOptions () {

		if (paymentOptions == null)
			paymentOptions = new ArrayList<RedCLSDeferPaymentOption> ();

		return paymentOptions;

	}

}
