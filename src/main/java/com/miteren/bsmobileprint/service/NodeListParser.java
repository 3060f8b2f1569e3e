/*
 * Parses an XML reply that may carry a text prefix and keeps one ';'-joined string per node tag.
 * parse strips the prefix, builds a DOM and rebuilds all four entries of the shared map; getNodes
 * hands that same map out, so it reflects the most recent successful parse.
 */
package com.miteren.bsmobileprint.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the console's "OK:<xml>" answer on a printer's nodes: each of node_name, node_ip,
 * printer_port and cluster_mode maps to the texts of its elements joined by ';'.
 */
public class NodeListParser {
	/**
	 * Lookup order for parse; every parse that gets past the XML step writes exactly these four
	 * keys, even when a tag does not occur.
	 */
	private static final String[] TAGS = { "node_name", "node_ip", "printer_port", "cluster_mode" };
	/**
	 * Written by parse and returned by getNodes; a second parse replaces all four entries instead
	 * of merging with the first.
	 */
	private Map<String, String> nodes = new HashMap<String, String>();

	public void parse(String result) throws SAXException, ParserConfigurationException, IOException {
		// Drops everything before the first '<', e.g. "OK:<nodes>…" becomes "<nodes>…"; when there
		// is no '<' indexOf gives -1, Math.max turns it into 0, and the whole text goes to the
		// parser, which then throws. A null result fails here with NullPointerException.
		String xml = result.substring(Math.max(0, result.indexOf("<")));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		for (String tag : TAGS) {
			// Matches descendants of the root at any depth, in document order, so nesting of the
			// node elements does not matter.
			NodeList list = root.getElementsByTagName(tag);
			StringBuilder joined = new StringBuilder();
			for (int i = 0; i < list.getLength(); i++) {
				// The separator goes only before the second and later items, and each text is
				// trimmed: elements " A " and "B" give "A;B", an empty element leaves an empty
				// slot as in "A;;C", and no elements give "".
				joined.append(i == 0 ? "" : ";").append(list.item(i).getTextContent().trim());
			}
			nodes.put(tag, joined.toString());
		}
	}

	public Map<String, String> getNodes() {
		// Returns the parser's own map, not a copy: later parse calls show through it and changes
		// made by callers reach the parser.
		return nodes;
	}
}
