/*
 * Abstract base for response classes filled by SAX parsing. It keeps the ProtocolError that a
 * response may carry and supplies ProtocolErrorHandler, a DefaultHandler that treats a hash
 * element as an error block. Subclasses return their own handler from getDefaultHandler. Those
 * handlers can extend ProtocolErrorHandler and share its protected state field, so error detection
 * runs alongside their own parsing.
 */
package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//接口所有类的基类
public abstract class Base{

	protected ProtocolError protocolError ;

	public DefaultHandler getProtocolErrorHandler(){
	    return new ProtocolErrorHandler();
	}

	public ProtocolError getError() {
		return protocolError;
	}

	public void setError(ProtocolError error) {
		this.protocolError = error;
	}

	//用于获取错误消息的类，因为每个协议都需要操作它，
	//所以每一个定义的类都会有继承它
	protected class ProtocolErrorHandler extends DefaultHandler{

		private ProtocolError tempError=null;  

		protected static final int START = 0;  
		private static final int ERROR = -1;  
		/**
		 * Protected so subclass handlers can add their own state values. Those values must differ
		 * from START (0) and ERROR (-1), or the switches here would act on them.
		 */
		protected int state = START;  

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			switch (state) {
			case START:
				if("hash".equals(localName)){
					tempError=new ProtocolError();
					// Once inside hash, every nested element goes to the new error's parser until
					// the closing hash tag.
					state = ERROR;
				}
				break;
			case ERROR:
				if(tempError!=null){
					tempError.getErrorParser().StartElement(uri, localName, name, attributes);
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
			case ERROR:
				if(tempError!=null){
					tempError.getErrorParser().characters(ch, start, length);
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
			case ERROR:
				// The closing hash tag is handled here and not forwarded, just as its start tag
				// was not.
				if("hash".equals(localName)){
					Base.this.setError(tempError);
					tempError=null;
					state=START;
					break;
				}
				if(tempError!=null){
					tempError.getErrorParser().endElement(uri, localName, name);
				}
				break;
			default:
				break;
			}
		}
	
	}
	
    public abstract DefaultHandler getDefaultHandler();

}
