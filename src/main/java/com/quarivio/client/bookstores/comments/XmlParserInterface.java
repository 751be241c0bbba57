package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Interface class, used by sax parser to streamline xml file.
 * 
 *
 */
public interface XmlParserInterface {

	/**
	 * The start callback is named StartElement with a capital S, unlike the other two.
	 * Implementations must keep that exact name.
	 */
	public void StartElement(String uri, String localName, String fullName, Attributes attrs) throws SAXException;
	/**
	 * The text of one element may arrive over several calls, so implementations should collect it
	 * until endElement.
	 */
	public void characters(char[] fullXml, int begin, int length) throws SAXException;
	public void endElement(String uri, String localName, String fullName) throws SAXException;

}
