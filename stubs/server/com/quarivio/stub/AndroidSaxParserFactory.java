package com.quarivio.stub;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the phone's platform SAX parser: Android's default parser is namespace aware and
 * fills in localName, which the app's handlers match on; the JDK's default parser is not. The
 * build names this class in -Djavax.xml.parsers.SAXParserFactory.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// setNamespaceAware and setValidating calls are ignored, unlike a JAXP factory.
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
