/*
 * Turns the version XML into a map from each element directly under the root to its text content;
 * text and comment nodes between elements are skipped.
 */
package org.syvirex.lib;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParseXmlService {

	// The elements under the version XML's root, as tag name to text.
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(inStream).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// A repeated tag keeps only its last text.
				hashMap.put(node.getNodeName(), node.getTextContent());
			}
		}
		return hashMap;
	}
}
