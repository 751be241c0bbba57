package com.quarivio.client.bookstores.comments;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds the <at> entries of a <text_at> tag.
 * 
 */
public class TextAt {
	
	// Save the parsed data
	private Vector<At> ats;
	/**
	 * Typed as the interface, so callers only see the SAX-style callbacks.
	 */
	private XmlParserInterface textAtParser;
	
	// Init, new the objects
	public TextAt() {
		ats = new Vector<At>();
		textAtParser = new XmlParser();
	}
	
	public Vector<At> getAts() {
		return ats;
	}

	public void setAts(Vector<At> ats) {
		this.ats = ats;
	}

	public XmlParserInterface getTextAtParser() {
		return textAtParser;
	}

	/**
	 * The internal class provides interfaces methods for sax parser,
	 * and customizes the xml file analysis process to the package.
	 * 
	 *
	 */
	public class XmlParser implements XmlParserInterface
	{
		// The state machine state
		private static final int STATE_ROOT = 0;
		/**
		 * STATE_ROOT waits for <at>. STATE_AT passes everything to the current At parser.
		 */
		private static final int STATE_AT = 1;
	
		private static final String NODE_AT = "at";
		
		private int state; // Save the state machine's current state
		private At tempAt; // The object used to temporary store the deal process
		private XmlParserInterface atParser; // <at></at>s parser
		
		// Constructors, props initialization
		public XmlParser(){
			state = STATE_ROOT;
			tempAt = null;
			atParser = null;
		}
		
		@Override
		public void StartElement(String uri, String localName, String fullName,
				Attributes attrs) throws SAXException {
			
			switch(state)
			{
			case STATE_ROOT:
				// Tags at root level other than <at> are ignored, and so is any text there.
				if (NODE_AT.equals(localName))
				{
					// Start parsing the <at> tag
					tempAt = new At();
					atParser = tempAt.getAtParser();
					state = STATE_AT;
				}
				break;
			case STATE_AT:
				atParser.StartElement(uri, localName, fullName, attrs);
				break;
			}
			
		}

		@Override
		public void characters(char[] fullXml, int begin, int length)
				throws SAXException {
			
			switch(state)
			{
			case STATE_AT:
				atParser.characters(fullXml, begin, length);
				break;
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String fullName)
				throws SAXException {
			
			switch(state)
			{
			case STATE_AT:
				// The At parser gets </at> before the entry is stored, so it can finish its own
				// fields.
				atParser.endElement(uri, localName, fullName);
				if (NODE_AT.equals(localName))
				{
					// Entries are added in document order. The list is never cleared by this
					// parser.
					getAts().add(tempAt);
					tempAt = null;
					atParser = null;
					state = STATE_ROOT;
				}
				break;
			}
			
		}
	}
}
