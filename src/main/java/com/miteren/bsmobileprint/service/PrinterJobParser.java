/*
 * Parses an XML job list with SAX into one string map per job element. Each map's keys are the
 * local names of the job's child elements, and its values are their trimmed text. The caller calls
 * parse and then reads getResult. Maps from repeated parse calls accumulate in the same list,
 * because nothing clears result.
 */
package com.miteren.bsmobileprint.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrinterJobParser {
	private List<Map<String,String>> result = new LinkedList<Map<String,String>>();
	
	public void parse(String xml)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setNamespaceAware(true);
		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		try {
			// A parser that rejects these features still parses the document, with its default
			// entity handling.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
		xmlReader.setContentHandler(new MySAXHandler());
		// getBytes uses the platform default charset, so the bytes may differ from the string if
		// that charset cannot encode every character.
		InputStream in = new ByteArrayInputStream(xml.getBytes());
		xmlReader.parse(new InputSource(in));
	}

	public List<Map<String,String>> getResult() {
		return result;
	}
	
	private class MySAXHandler extends DefaultHandler{
			
		
		/**
		 * localName is used; the factory is namespace aware, so every parser reports local names.
		 */
		private String currentElement;
		private Map<String,String> job;
		
		private String ELEMENT_JOB 					= "job";
		private String ELEMENT_NAME 				= "job_name";	
		private String ELEMENT_ID 					= "job_id";	
		private String ELEMENT_PRINT_TIME 			= "print_time";	
		private String ELEMENT_TOTAL_PAGE 			= "total_page";	
		private String ELEMENT_TOTAL_SURFACE 		= "total_surface";	
		private String ELEMENT_COLOR_SURFACE 		= "color_surface";	
		private String ELEMENT_PAY_PRICE 			= "pay_price";	
		private String ELEMENT_DUPLEX 				= "duplex";	
		
		
		
		/**
		 * Collects one element's text; it is emptied at each start tag, so text never carries over
		 * from a previous element.
		 */
		StringBuffer sb=new StringBuffer();
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			sb.delete(0, sb.length());
			super.startElement(uri, localName, qName, attributes);
			currentElement = localName;
			
			if(ELEMENT_JOB.equals(currentElement)){
				// A new map per job, so each result entry is a separate object.
				job = new HashMap<String,String>();
			}
			
		}
		
		
		/**
		 * SAX may deliver one text node in several chunks, so the buffer grows and the map entry
		 * is overwritten each time; chunks "Re" and "port.pdf" store "Re", then "Report.pdf".
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			sb.append(ch,start,length);
			// The trim also removes whitespace that arrives after a child's end tag while
			// currentElement still names that child.
			String str = sb.toString().trim();
			super.characters(ch, start, length);
			
			if(ELEMENT_NAME.equals(currentElement)){
				job.put(ELEMENT_NAME, str);
			}else if(ELEMENT_ID.equals(currentElement)){
				job.put(ELEMENT_ID, str);
			}else if(ELEMENT_PRINT_TIME.equals(currentElement)){
				job.put(ELEMENT_PRINT_TIME, str);
			}else if(ELEMENT_TOTAL_PAGE.equals(currentElement)){
				job.put(ELEMENT_TOTAL_PAGE, str);
			}else if(ELEMENT_TOTAL_SURFACE.equals(currentElement)){
				job.put(ELEMENT_TOTAL_SURFACE, str);
			}else if(ELEMENT_COLOR_SURFACE.equals(currentElement)){
				job.put(ELEMENT_COLOR_SURFACE, str);
			}else if(ELEMENT_PAY_PRICE.equals(currentElement)){
				job.put(ELEMENT_PAY_PRICE, str);
			}else if(ELEMENT_DUPLEX.equals(currentElement)){
				job.put(ELEMENT_DUPLEX, str);
			}
		}
		
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);	
			
			// The job map is added only when its closing tag arrives.
			if(ELEMENT_JOB.equals(localName)){
				result.add(job);
				
			}
		}
		
	}
	

}
