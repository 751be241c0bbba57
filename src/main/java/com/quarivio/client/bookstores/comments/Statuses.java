package com.quarivio.client.bookstores.comments;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Statuses class is used to hold Status objects. It uses a Vector to store
 * all Status object.
 * 
 *
 */
public class Statuses {
	
	/**
	 * Store the parsed data
	 */
	private Vector<Status> statuses;
	private XmlParser statusesParser;
	
	// Init, new the objects
	public Statuses() {
		statuses = new Vector<Status>();
		statusesParser = new XmlParser();
	}
	
	public Vector<Status> getStatuses() {
		return statuses;
	}

	public XmlParser getStatusesParser() {
		return statusesParser;
	}

	/**
	 * The inner class provides interfaces methods for sax parser,
	 * and customizes the xml file analysis process to the package.
	 * 
	 *
	 */
	public class XmlParser implements XmlParserInterface
	{
		// The state machine state
		private static final int LIST = 1; // Outside of any <status>, waiting for the next one
		/**
		 * Everything inside <status> goes to that Status's own parser.
		 */
		private static final int ITEM = 2; // Began to deal with the contents inside <status></status>
		
		/**
		 * Only this tag starts a new item. Other tags at list level are ignored.
		 */
		private static final String ITEM_TAG_NAME = "status";
		
		private int state; // Save the state machine's current state
		private Status tempStatus; // The object used to temporary store the deal process
		
		// Constructors, props initialization
		public XmlParser(){
			state = LIST;
			tempStatus = null;
		}
		
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			switch(state)
			{
			case LIST:
				// A new Status for each item, so items never share state.
				if (ITEM_TAG_NAME.equals(localName))
				{
					// Create a new object
					tempStatus = new Status();
					state = ITEM;
				}
				break;
			case ITEM:
				if (tempStatus != null)
				{
					tempStatus.getStatusParser().StartElement(uri, localName, name, attributes);
				}
				break;
			}
			
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text outside any <status> is dropped, because tempStatus is null there.
			if (tempStatus != null)
				tempStatus.getStatusParser().characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			
			switch(state)
			{
			case ITEM:
				// The list keeps document order. The closing </status> is not passed to the Status
				// parser, because tempStatus is null by then.
				if (ITEM_TAG_NAME.equals(localName))
				{
					// Add the parsed object to the vector array structure
					Statuses.this.getStatuses().add(tempStatus);
					tempStatus = null;
					state = LIST;
				}
				if (tempStatus != null)
				{
					tempStatus.getStatusParser().endElement(uri, localName, name);
				}
				break;
			}
		}
		
	}
}
