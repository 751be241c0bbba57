/*
 * Holds a uid and an at_string value read from XML. The inner XmlParser receives SAX-style start,
 * character and end callbacks that an enclosing parser forwards to it. It gathers the text between
 * a uid or at_string start tag and its end tag in a StringBuilder, then writes that text into the
 * owning At through At.this. Its state never leaves the root value, so it reacts only to those two
 * element names.
 */
package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class At {
	private String uid;
	private String atString;
	/**
	 * Each At owns one parser bound to it: callers feed events to getAtParser() and read the
	 * fields after the closing tags.
	 */
	private XmlParserInterface atParser=new XmlParser();
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getAtString() {
		return atString;
	}
	public void setAtString(String atString) {
		this.atString = atString;
	}
	public XmlParserInterface getAtParser() {
		return atParser;
	}
	public class XmlParser implements XmlParserInterface{
		private int state=STATE_ROOT;
		private StringBuilder tempBuilder;
		
		static final int STATE_ROOT=0;
		static final String NODE_UID="uid";
		static final String NODE_AT_STRING="at_string";
		
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			switch (state) {
			case STATE_ROOT:
				if(NODE_UID.equals(localName)){
					// A fresh builder starts capturing text. Start tags with other names leave the
					// current builder open, so their text still lands in any capture already
					// running.
					tempBuilder=new StringBuilder();
				}else if(NODE_AT_STRING.equals(localName)){
					tempBuilder=new StringBuilder();
				}
				break;

			default:
				break;
			}
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			switch (state) {
			case STATE_ROOT:
				// Text outside a uid or at_string element is dropped, because the builder is null
				// then.
				if(tempBuilder!=null){
					tempBuilder.append(ch, start, length);
				}
				break;

			default:
				break;
			}
		}
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			switch (state) {
			case STATE_ROOT:
				if(NODE_UID.equals(localName)){
					At.this.setUid(tempBuilder.toString());
					// Nulling the builder stops text that comes between elements from being
					// appended to the finished value.
					tempBuilder=null;
					state=STATE_ROOT;
				}else if(NODE_AT_STRING.equals(localName)){
					At.this.setAtString(tempBuilder.toString());
					tempBuilder=null;
					state=STATE_ROOT;
				}
				break;

			default:
				break;
			}	
		}
		
	}
}
