/*
 * Represents one bookstore comment built from XML. The inner XmlParser receives events that the
 * Comments parser forwards for a single comment element. In its root state, plain value elements
 * collect their text in a builder, and each end tag copies that text into the matching field. A
 * text_at or user_concise element creates a TextAt or UserConcise and switches state, so that
 * every nested event goes to that object's own parser. The matching end tag stores the finished
 * object and returns to the root state.
 */
package com.quarivio.client.bookstores.comments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// 书店评论
public class Comment {
	private String create_at;
	private String id;
	private String bid;
	private String text;
	private TextAt text_at;
	private UserConcise userConcise;
	private boolean permit_del;
	/**
	 * There is one parser per Comment. Comments obtains it through getCommentParser and forwards
	 * every event between a comment's start and end tags.
	 */
	private XmlParserInterface commentParser=new XmlParser();
	public XmlParserInterface getCommentParser() {
		return commentParser;
	}
	public String getCreate_at() {
		return create_at;
	}
	public void setCreate_at(String createAt) {
		create_at = createAt;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBid() {
		return bid;
	}
	public void setBid(String bid) {
		this.bid = bid;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public TextAt getText_at() {
		return text_at;
	}
	public void setText_at(TextAt textAt) {
		text_at = textAt;
	}
	
	public UserConcise getUserConcise() {
		return userConcise;
	}
	public void setUserConcise(UserConcise userConcise) {
		this.userConcise = userConcise;
	}

	public boolean isPermit_del() {
		return permit_del;
	}
	public void setPermit_del(boolean permitDel) {
		permit_del = permitDel;
	}

	class XmlParser implements XmlParserInterface{
		private int state=STATE_ROOT;
		/**
		 * Parser of the nested TextAt or UserConcise being read. It is non-null only while state
		 * is STATE_TEXT_AT or STATE_USER_CONCISE.
		 */
		private XmlParserInterface parser;
		private StringBuilder tempBuilder;
		private TextAt tempTextAt;
		private UserConcise tempUserConcise;

		private static final int STATE_ROOT=0;
		private static final int STATE_USER_CONCISE=1;
		private static final int STATE_TEXT_AT=2;
		
		private static final String NODE_CREATE_AT="create_at";
		private static final String NODE_ID="id";
		private static final String NODE_BID="bid";
		private static final String NODE_TEXT="text";
		private static final String NODE_TEXT_AT="text_at";
		private static final String NODE_USER_CONCISE="user_concise";
		private static final String NODE_PERMIT_DEL="permit_del";
		@Override
		public void StartElement(String uri, String localName,
				String fullName, Attributes attrs) throws SAXException {
			switch (state) {
			case STATE_ROOT:
				if(NODE_CREATE_AT.equals(localName)){
					tempBuilder=new StringBuilder();
				}else if(NODE_ID.equals(localName)){
					tempBuilder=new StringBuilder();
				}else if(NODE_BID.equals(localName)){
					tempBuilder=new StringBuilder();
				}else if(NODE_TEXT.equals(localName)){
					tempBuilder=new StringBuilder();
				}else if(NODE_TEXT_AT.equals(localName)){
					tempTextAt=new TextAt();
					parser=tempTextAt.getTextAtParser();
					// The text_at start tag itself is not forwarded; only the elements inside it
					// reach the nested parser.
					state=STATE_TEXT_AT;
				}else if(NODE_USER_CONCISE.equals(localName)){
					tempUserConcise=new UserConcise();
					parser=tempUserConcise.getUserConciseParser();
					state=STATE_USER_CONCISE;
				}else if(NODE_PERMIT_DEL.equals(localName)){
					tempBuilder=new StringBuilder();
				}
				break;
			case STATE_USER_CONCISE:
			case STATE_TEXT_AT:
				// While a nested object is open, every start tag goes to its parser. This includes
				// names such as id or text, which would otherwise set this comment's fields.
				parser.StartElement(uri, localName, fullName, attrs);
				break;
			}	
		}

		@Override
		public void characters(char[] fullXml, int start, int length)
				throws SAXException {
			switch (state) {
			case STATE_USER_CONCISE:
			case STATE_TEXT_AT:
				parser.characters(fullXml, start, length);
				break;
			default:
				// In the root state, only text inside one of the plain value elements is kept,
				// since the builder is null elsewhere.
				if(tempBuilder!=null){
					tempBuilder.append(fullXml, start, length);
				}
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String fullName)
				throws SAXException {
			switch (state) {
			case STATE_USER_CONCISE:
				// The end tag is forwarded before the name check, so the nested parser also
				// receives the closing user_concise tag of its own block.
				parser.endElement(uri, localName, fullName);
				if(NODE_USER_CONCISE.equals(localName)){
					Comment.this.setUserConcise(tempUserConcise);
					tempUserConcise=null;
					parser=null;
					state=STATE_ROOT;
				}
				break;
			case STATE_TEXT_AT:
				parser.endElement(uri, localName, fullName);
				if(NODE_TEXT_AT.equals(localName)){
					Comment.this.setText_at(tempTextAt);
					tempTextAt=null;
					parser=null;
					state=STATE_ROOT;
				}
				break;
			default:
				if (NODE_CREATE_AT.equals(localName)) {
					Comment.this.setCreate_at(tempBuilder.toString());
				} else if (NODE_ID.equals(localName)) {
					Comment.this.setId(tempBuilder.toString());
				} else if (NODE_BID.equals(localName)) {
					Comment.this.setBid(tempBuilder.toString());
				} else if (NODE_TEXT.equals(localName)) {
					Comment.this.setText(tempBuilder.toString());
				} else if (NODE_PERMIT_DEL.equals(localName)) {
					String value = tempBuilder.toString();
					// Any value other than true in any letter case, including an empty one, gives
					// false. For example, TRUE sets true and 1 sets false.
					if ("true".equalsIgnoreCase(value)) {
						Comment.this.setPermit_del(true);
					} else {
						Comment.this.setPermit_del(false);
					}
				}
				
				// The builder is cleared on every root-state end tag, including the closing
				// comment tag that Comments forwards, so stray text is not appended later.
				tempBuilder = null;
				break;
			}
		}
	}

}
