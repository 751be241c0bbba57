/*
 * Collects a list of Comment objects from XML. Its inner XmlParser waits in the root state for a
 * comment start tag, then creates a Comment and forwards every event to that comment's parser
 * until the matching end tag. At that point the finished comment is appended to the vector and the
 * parser returns to the root state. Text and tags outside comment elements are ignored.
 */
package com.quarivio.client.bookstores.comments;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Comments {
	private Vector<Comment> comments;
	private XmlParserInterface commentsParser=new XmlParser();
	public Comments() {
		super();
		// The vector starts empty, so getComments never returns null unless setComments replaces
		// it with null.
		comments=new Vector<Comment>();
	}
	public Vector<Comment> getComments() {
		return comments;
	}
	public void setComments(Vector<Comment> comments) {
		this.comments = comments;
	}
	public class XmlParser implements XmlParserInterface {
		private int state=STATE_ROOT;
		private XmlParserInterface commentParser;
		private Comment tempComment;
		
		private static final int STATE_COMMENT=1;
		private static final int STATE_ROOT=0;
		private static final String NODE_COMMENT="comment";
		@Override
		public void StartElement(String uri, String localName, String fullName,
				Attributes atts) throws SAXException {
			switch (state) {
			case STATE_ROOT:
				if(NODE_COMMENT.equals(localName)){
					tempComment=new Comment();
					commentParser=tempComment.getCommentParser();
					state=STATE_COMMENT;
				}
				break;
			case STATE_COMMENT:
				// Nested tags are forwarded unchanged. A nested element also named comment does
				// not start a new Comment here.
				commentParser.StartElement(uri, localName, fullName, atts);
				break;
			default:
				break;
			}
			
		}

		@Override
		public void characters(char[] fullXml, int start, int length)
				throws SAXException {
			switch (state) {
			case STATE_COMMENT:
				commentParser.characters(fullXml, start, length);
				break;

			default:
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String fullName)
				throws SAXException {
			switch (state) {
			case STATE_COMMENT:
				// The end tag is forwarded before the check, so the Comment parser also receives
				// the closing comment tag and clears its builder.
				commentParser.endElement(uri, localName, fullName);
				if(NODE_COMMENT.equals(localName)){
					// Comments are appended in document order; an empty response leaves the vector
					// empty.
					Comments.this.getComments().add(tempComment);
					tempComment=null;
					commentParser=null;
					state=STATE_ROOT;
				}
				break;

			default:
				break;
			}			
			
		}

	}
	public XmlParserInterface getCommentsParser() {
		return commentsParser;
	}
	
	
}
