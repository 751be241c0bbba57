/*
 * Holds the tips and to-do status lists read from a POI display response. Its handler, returned by
 * getDefaultHandler, runs the base class's error handling first on every SAX callback and then
 * applies its own states to the shared state field. A poispace element opens the body, and a
 * statuses_tip or statuses_todo element starts a new Statuses that receives all nested events. The
 * matching end tag stores that Statuses as tips or mytodo.
 */
package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//展示POI返回的结果
public class PoiShow extends Base{

	private Statuses tips;
	
	private Statuses mytodo;
	

	@Override
	public DefaultHandler getDefaultHandler() {
		return new MyDefaultHandler();
	}

	public Statuses getTips() {
		return tips;
	}

	public void setTips(Statuses tips) {
		this.tips = tips;
	}

	public Statuses getMytodo() {
		return mytodo;
	}

	public void setMytodo(Statuses mytodo) {
		this.mytodo = mytodo;
	}


	protected class MyDefaultHandler extends ProtocolErrorHandler{
		
		Statuses tempStatuses=null;
		
		private StringBuffer buffer=null;
		
		/**
		 * These values only have to differ from START (0) and ERROR (-1) in the base handler,
		 * because both handlers share one state field.
		 */
		private static final int POISPACE = 10;  
		private static final int STATUSES_TIP = 4;  
		private static final int STATUSES_TODO = 21;  				

		protected MyDefaultHandler()
		{
			super();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// The base handler sees each event first. While state is START it may switch to ERROR
			// on a hash element, and this switch then ignores the event. Once poispace is open,
			// the base handler no longer reacts to hash.
			super.startElement(uri, localName, name, attributes);
			switch (state) {
			case START:
				if("poispace".equals(localName)){
					state = POISPACE;
				}
				break;
			case STATUSES_TIP:
			case STATUSES_TODO:
				if(tempStatuses!=null){
					tempStatuses.getStatusesParser().StartElement(uri, localName, name, attributes);
				}
				break;
			case POISPACE:
				// Statuses blocks are recognised only directly under the poispace state; the same
				// element names elsewhere are ignored.
				if("statuses_tip".equals(localName)){
					tempStatuses=new Statuses();
					state = STATUSES_TIP;
				}else if("statuses_todo".equals(localName)){
					tempStatuses=new Statuses();
					state=STATUSES_TODO;
				}
				break;
			default:
				break;
			}
			
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			switch (state) {
			case STATUSES_TIP:
			case STATUSES_TODO:
				if(tempStatuses!=null){
					tempStatuses.getStatusesParser().characters(ch, start, length);
				}
				break;
			case POISPACE:
				if(this.buffer!=null){
					this.buffer.append(ch, start, length);
				}
				break;
			default:
				break;
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			switch (state) {
			case STATUSES_TIP:
				// The closing wrapper tag stores the list and clears tempStatuses before
				// forwarding, so the Statuses parser receives neither this end tag nor the
				// matching start tag.
				if("statuses_tip".equals(localName)){
					PoiShow.this.setTips(tempStatuses);
					tempStatuses=null;
					state=POISPACE;
				}
				if(tempStatuses!=null){
					tempStatuses.getStatusesParser().endElement(uri, localName, name);
				}
				break;
			case POISPACE:
				// Closing poispace returns to START, so a later poispace or hash element is
				// recognised again.
				if("poispace".equals(localName)){
					state=START;
				}
				break;
			case STATUSES_TODO:
				if("statuses_todo".equals(localName)){
					PoiShow.this.setMytodo(tempStatuses);
					tempStatuses=null;
					state=POISPACE;
				}
				if(tempStatuses!=null){
					tempStatuses.getStatusesParser().endElement(uri, localName, name);
				}
				break;
			default:
				break;
			}
		}

	}
}
