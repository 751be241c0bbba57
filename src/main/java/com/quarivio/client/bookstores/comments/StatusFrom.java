package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// 动态的来源（发布所用的应用）
public class StatusFrom {
	private String name;
	private XmlParserInterface statusFromParser=new XmlParser();
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public XmlParserInterface getStatusFromParser() {
		return statusFromParser;
	}

	/**
	 * Status hands on only the children of from (not from itself, open or closing), so the name
	 * comes from a name child element.
	 */
	class XmlParser implements XmlParserInterface{
		private StringBuilder tempBuilder;

		private static final String NODE_NAME="name";
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Only name starts collecting. Other children are skipped.
			if(NODE_NAME.equals(localName)){
				tempBuilder=new StringBuilder();
			}
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(tempBuilder!=null){
				tempBuilder.append(ch, start, length);
			}
		}
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if(NODE_NAME.equals(localName)){
				StatusFrom.this.setName(tempBuilder.toString());
			}
			// The buffer is cleared after any end tag, so text after name is not appended to it.
			tempBuilder=null;
		}
	}
}
