package us.dorvobex.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps the text of elements whose local name is "return".
 */
public class ResponseHandler extends DefaultHandler {
	public String response;
	private String element;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		this.element = localName;
		if (element.equals("return"))
			response = "";
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		this.element = "";
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Throws NullPointerException if characters arrive before any startElement. Text split
		// across several callbacks is joined.
		if (element.equals("return"))
			response += new String(ch, start, length);
	}
}
