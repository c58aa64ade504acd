package com.belrofen.bankmill.helper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses the server's XML replies and reads the text of their tags.
 */
public class XMLHelper {

	public XMLHelper() {
	}

	/*
	 * parses the xml string; null when it is not well-formed xml
	 */
	public static Document getDomElement(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * text of the first <tag> below item; "" when item is null or the tag is missing or empty
	 */
	public static String getValue(Element item, String tag) {
		if (item == null) {
			return "";
		}
		NodeList nodes = item.getElementsByTagName(tag);
		Node node = nodes.item(0);
		if (node == null) {
			return "";
		}
		return node.getTextContent();
	}
}
