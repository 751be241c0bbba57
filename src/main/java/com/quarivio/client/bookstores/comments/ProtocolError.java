package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// 接口返回的错误，或者请求时出现的错误
public class ProtocolError {
	private String request;
	/**
	 * Set only by the client when a request fails; the hash answer has no code.
	 */
	private String errorCode;
	private String errorMessage;
	/**
	 * Each ProtocolError has its own parser, which writes into this instance.
	 */
	private XmlParserInterface errorParser=new XmlParser();
	public void setRequest(String request) {
		this.request = request;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public XmlParserInterface getErrorParser() {
		return errorParser;
	}

	/**
	 * Gets the children of hash: request and error, the latter being the message shown to the
	 * user. The closing hash is kept by Base.ProtocolErrorHandler.
	 */
	class XmlParser implements XmlParserInterface{
		private StringBuilder tempBuilder;

		private static final String NODE_REQUEST="request";
		private static final String NODE_ERROR="error";
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Either field starts a fresh buffer, dropping text collected before it.
			if(NODE_REQUEST.equals(localName)){
				tempBuilder=new StringBuilder();
			}else if(NODE_ERROR.equals(localName)){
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
			if(NODE_REQUEST.equals(localName)){
				// Only these two end tags store text. Any other end tag just clears the buffer.
				ProtocolError.this.setRequest(tempBuilder.toString());
			}else if(NODE_ERROR.equals(localName)){
				ProtocolError.this.setErrorMessage(tempBuilder.toString());
			}
			// The buffer is cleared after every end tag, so text between fields is never
			// collected.
			tempBuilder=null;
		}
	}
}
