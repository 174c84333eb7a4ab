package us.dorvobex.core;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PurpleWebServiceHandler extends DefaultHandler{
		
	// =========================================================== 
	// Parser state variables
	// This is used to accumulate the data from multiple calls
	private String myParsedExampleDataSet;
	
	// These are state variables; used by corresponding methods to 
	// coordinate the parsing as it passes from the 
	// outer and inner tags and finally through the mytag contents.
	private boolean in_outertag=false;
	private boolean in_innertag=false;
	private boolean in_mytag=false;
	// ===========================================================
	// Getter
	public String getParsedData(){
		return this.myParsedExampleDataSet;
	}
	 
	// =========================================================== 
	// Event Handlers
	public void startDocument() throws SAXException{
		// Create the data structure to hold parsed data
		this.myParsedExampleDataSet = new String(); 
	}
	
	public void endDocument() throws SAXException{
		// Nothing to do
	}
	
	/** Gets called on opening tags like:
	* <tag>
	* Can provide attribute(s), when xml is like:
	* <tag attribute="attributeValue">*/
	public void startElement(String namespaceURI, String localName, 
	String qName, Attributes atts) throws SAXException{ 
		if (localName.equals("loginResponse")){
			this.in_outertag = true;
		}
		else if (localName.equals("return")){
			this.in_mytag = true;
		}
	}
	 
	public void endElement(String namespaceURI, String localName, 
	String qName) throws SAXException{
		if (localName.equals("loginResponse")){
			this.in_outertag = false;
		}
		else if (localName.equals("return")){
			this.in_mytag = false;
		} 
	}
	
	/** Gets called on the following structure:
	* <tag>characters</tag> */
	public void characters(char[] ch, int start, int length){
		if(this.in_mytag){
			if(myParsedExampleDataSet.length() == 0)
				this.myParsedExampleDataSet = new String(ch, start, length);
			else
				myParsedExampleDataSet = myParsedExampleDataSet + new String(ch, start, length);
		}
	} 
}
