/*
 * Turns the SAX events of one <status> element into the fields of a Status, extending the concise
 * fields with favorite, comment, forwarding, featured and text_at data. Each Status builds its own
 * XmlParser, an inner class whose writes go through Status.this into that same instance. The
 * parser is a state machine: at the root level it buffers leaf text and stores it when the end tag
 * arrives. Nested elements (user_concise, poi_concise, from, comments, and each at inside text_at)
 * get a fresh child object, and the events are forwarded to that object's parser until the
 * matching end tag, when the child is attached and the state returns.
 */
package com.quarivio.client.bookstores.comments;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <code>Status</code> extends <code>StatusConcise</code> with whether it is favorited,
 * whether it is a reply, whether forwarding is allowed, its <code>Comments</code>,
 * whether it is featured and the <code>text_at</code> entries of the <code>Status</code>
 * 
 *
 */
public class Status extends StatusConcise {
	
	/**
	 * Set by the parser only when the <favorited> text is exactly "true"; "TRUE" or " true" give
	 * false.
	 */
	private boolean isFavorited;
	private boolean isReply;
	/**
	 * Created once per Status and bound to it, so events fed to this parser fill this object and
	 * no other.
	 */
	private Status.XmlParser statusParser;
	private int commentsCount; //How many comments this Status has
	/**
	 * Stays null until a complete <comments> element has closed.
	 */
	private Comments comments;
	private boolean allow_rt;  //whether to allow forward
	private boolean featured;  //whether it is featured
	private Vector<At> textAt; // text_at
	
	public Status()
	{
		super();
		isFavorited = false;
		isReply = false;
		featured = false;
		statusParser = new Status.XmlParser();
		// Created here so the parser can append each parsed <at> without checking for null.
		textAt = new Vector<At>();
	}
	
	public boolean isFavorited() {
		return isFavorited;
	}

	public void setFavorited(boolean isFavorited) {
		this.isFavorited = isFavorited;
	}

	public boolean isReply() {
		return isReply;
	}

	public void setReply(boolean isReply) {
		this.isReply = isReply;
	}

	public Status.XmlParser getStatusParser() {
		return statusParser;
	}
	
	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}
	
	public Comments getComments() {
		return comments;
	}

	public void setComments(Comments comments) {
		this.comments = comments;
	}

	public boolean isAllow_rt() {
		return allow_rt;
	}

	public void setAllow_rt(boolean allow_rt) {
		this.allow_rt = allow_rt;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public Vector<At> getTextAt() {
		return textAt;
	}

	/**
	 * Replacing the vector also changes where the parser appends later <at> entries, because it
	 * calls getTextAt() each time.
	 */
	public void setTextAt(Vector<At> textAt) {
		this.textAt = textAt;
	}

	// Resolution <status> tag
	public class XmlParser implements XmlParserInterface{

		/**
		 * Each state names which nested element, if any, is receiving the forwarded events;
		 * STATE_ROOT means direct children of <status> are handled here.
		 */
		private static final int STATE_ROOT = 1;
		private static final int USER_CONCISE = 2;
		private static final int POI_CONCISE = 3;
		private static final int STATE_COMMENTS = 5;
		private static final int STATE_AT = 6;
		private static final int STATE_TEXT_AT = 7;
		private static final int STATE_FROM = 8;
		
		private static final String NODE_COMMENTS = "comments";
		private static final String NODE_COMMENTS_COUNT = "comments_count"; 
		private static final String NODE_AT = "at";
		private static final String NODE_TEXT_AT = "text_at";
		private static final String NODE_FEATURED = "featured";
		private static final String NODE_ALLOW_RT = "allow_rt";
		
		private int state;
		private XmlParserInterface tempParser; // nesting-parser used to internal parsing at tag
		/**
		 * Non-null only between the start and end of a root-level leaf tag; characters outside
		 * that window are dropped.
		 */
		private StringBuffer buffer;
		private UserConcise tempUserConcise;
		private PoiConcise tempPoiConcise;
		private Comments tempComments;
		private At tempAt;
		private StatusFrom tempStatusFrom;
		
		// Constructor
		public XmlParser()
		{
			// Parsing starts outside any nested tag.
			state = STATE_ROOT;
			buffer = null;
			tempUserConcise = null;
			tempPoiConcise = null;
			tempComments = null;
			tempAt = null;
			tempStatusFrom = null;
		}
		
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			// Root-level start tags choose the next state; in any nested state the event is
			// forwarded to the active child parser.
			switch(state)
			{
			case STATE_ROOT:
				// The <user_concise> start tag itself is consumed here, so the child parser only
				// sees the tags inside it.
				if ("user_concise".equals(localName))
				{
					// Start parsing <user_concise> sub-tag
					tempUserConcise = new UserConcise();
					// In the inside of <user_concise> tag, call its own defined class
					state = USER_CONCISE;
				} else if ("poi_concise".equals(localName))
				{
					tempPoiConcise = new PoiConcise();
					state = POI_CONCISE;
				} else if ("from".equals(localName))
				{
					// Same pattern for <from>: a fresh StatusFrom receives the inner events until
					// </from>.
					tempStatusFrom = new StatusFrom();
					state = STATE_FROM;
				} else if (NODE_COMMENTS.equals(localName))
				{
					// Parse <comments> sub-tags
					tempComments = new Comments();
					// tempParser is shared by STATE_COMMENTS and STATE_AT; only one of them can be
					// active, so a single field is enough.
					tempParser = tempComments.getCommentsParser();
					state = STATE_COMMENTS;
				} else if (NODE_TEXT_AT.equals(localName))
				{
					// Parse <text_at> tag
					state = STATE_TEXT_AT;					
				}else
				{
					// At this point starts resolving the internal container tags
					buffer = new StringBuffer();
				}
				// Any other tag opens a new buffer, which drops text gathered for an earlier tag
				// that has not been closed.
				break;
			case USER_CONCISE:
				if (tempUserConcise != null)
					tempUserConcise.getUserConciseParser().StartElement(uri, localName, name, attributes);
				break;
			case POI_CONCISE:
				if (tempPoiConcise != null)
					tempPoiConcise.getPoiConciseParser().StartElement(uri, localName, name, attributes);
				break;
			case STATE_COMMENTS:				 
				tempParser.StartElement(uri, localName, name, attributes);				
				break;
			case STATE_AT:
				tempParser.StartElement(uri, localName, name, attributes);
				break;
			case STATE_TEXT_AT:
				// Inside <text_at> only <at> starts are recognised; any other tag at that level is
				// ignored.
				if ("at".equals(localName))
				{
					// Start one <at> entry
					tempAt = new At();
					tempParser = tempAt.getAtParser();
					state = STATE_AT;
				}
				break;
			case STATE_FROM:
				if (tempStatusFrom != null)
					tempStatusFrom.getStatusFromParser().StartElement(uri, localName, name, attributes);
				break;
			}		
		}
	
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			
			// STATE_TEXT_AT has no case here, so text lying directly inside <text_at> but outside
			// an <at> is discarded.
			switch(state)
			{
			case STATE_ROOT:
				// No buffer is open between leaf tags, so the whitespace there is dropped.
				if (buffer != null)
					buffer.append(ch, start, length);
				break;
			case USER_CONCISE:
				if (tempUserConcise != null)
					tempUserConcise.getUserConciseParser().characters(ch, start, length);
				break;
			case POI_CONCISE:
				if (tempPoiConcise != null)
					tempPoiConcise.getPoiConciseParser().characters(ch, start, length);
				break;
			case STATE_COMMENTS:				 
				tempParser.characters(ch, start, length);				
				break;
			case STATE_AT:
				tempParser.characters(ch, start, length);
				break;
			case STATE_FROM:
				if (tempStatusFrom != null)
					tempStatusFrom.getStatusFromParser().characters(ch, start, length);
				break;
			}		
		}
	
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			
			// The end tag decides where the buffered text goes at the root level, or whether a
			// nested element has finished.
			switch(state)
			{
			case STATE_ROOT:
				if ("create_at".equals(localName))
				{
					Status.this.setCreate_at(buffer.toString());										
				} else if ("id".equals(localName))
				{
					Status.this.setId(buffer.toString());
				} else if ("category".equals(localName))
				{
					// Known words map to codes, for example "checkin" gives CATEGORY_CHECKIN (2);
					// an unknown word leaves the category unchanged, which is CATEGORY_NONE (-1)
					// from the constructor.
					if ("normal".equals(buffer.toString()))
					{
						Status.this.setCategory(CATEGORY_NORMAL);
					}else if ("tip".equals(buffer.toString()))
					{
						Status.this.setCategory(CATEGORY_TIP);
					}else if("checkin".equals(buffer.toString()))
					{
						Status.this.setCategory(CATEGORY_CHECKIN);
					} else if ("comment".equals(buffer.toString()))
					{
						Status.this.setCategory(CATEGORY_COMMENT);
					}
				} else if ("badge_id".equals(localName))
				{
					// Non-numeric text such as "abc" throws, and the catch keeps the earlier badge
					// id, which is 0 if none was parsed.
					try {
						Status.this.setBadge_id(Integer.parseInt(buffer.toString()));
					}catch(NumberFormatException e)
					{
						// keep the previous value
					}
				} else if ("text".equals(localName))
				{
					Status.this.setText(buffer.toString());
				} else if ("source".equals(localName))
				{
					Status.this.setSource(buffer.toString());
				} else if ("favorited".equals(localName))
				{
					Status.this.setFavorited("true".equals(buffer.toString()));
				} else if ("photo_url".equals(localName))
				{
					Status.this.setPhoto_url(buffer.toString());
				} else if ("photo_thumb_url".equals(localName))
				{
					Status.this.setPhoto_thumb_url(buffer.toString());
				} else if ("photo_square_url".equals(localName))
				{
					Status.this.setPhoto_square_url(buffer.toString());
				} else if ("up".equals(localName))
				{
					Status.this.setTipUp(buffer.toString());
				} else if ("down".equals(localName))
				{
					Status.this.setTipDown(buffer.toString());
				} else if ("allow_comment".equals(localName))
				{
					Status.this.setAllowComment(buffer.toString());
				} else if (NODE_COMMENTS_COUNT.equals(localName))
				{
					// The fallback here differs from badge_id: unparsable text such as "abc"
					// stores 0 rather than keeping the previous count.
					int ct = 0;
					try{
						ct = Integer.parseInt(buffer.toString());
					}catch(NumberFormatException e)
					{
						// fall back to 0
					}
					Status.this.setCommentsCount(ct);
				} else if (NODE_ALLOW_RT.equals(localName))
				{
					// Boolean.parseBoolean ignores case, so "TRUE" gives true, unlike the exact
					// match used for favorited.
					Status.this.setAllow_rt(Boolean.parseBoolean(buffer.toString()));
				} else if (NODE_FEATURED.equals(localName))
				{
					Status.this.setFeatured(Boolean.parseBoolean(buffer.toString()));
				} else if ("photo_origin_url".equals(localName))
				{
					Status.this.setPhoto_origin_url(buffer.toString());				
				} 
				// Cleared after every root-level end tag, including tags with no branch above, so
				// their text is simply discarded.
				buffer = null;
				break;
			case USER_CONCISE:
				// The child is cleared before the forwarding check below, so the closing
				// </user_concise> is never passed to the child parser.
				if ("user_concise".equals(localName))
				{
					Status.this.setUser_concise(tempUserConcise);
					tempUserConcise = null;
					state = STATE_ROOT;
				}
				if (tempUserConcise != null)
					tempUserConcise.getUserConciseParser().endElement(uri, localName, name);
				break;
			case POI_CONCISE:
				if ("poi_concise".equals(localName))
				{
					Status.this.setPoi_concise(tempPoiConcise);
					tempPoiConcise = null;
					state = STATE_ROOT;
				}
				if (tempPoiConcise != null)
					tempPoiConcise.getPoiConciseParser().endElement(uri, localName, name);
				break;
			case STATE_COMMENTS:
				// Unlike user_concise, the end tag is forwarded first, so the Comments parser also
				// sees its own </comments>.
				tempParser.endElement(uri, localName, name);
				if (NODE_COMMENTS.equals(localName))
				{
					Status.this.setComments(tempComments);
					tempComments = null;
					tempParser = null;
					state = STATE_ROOT;
				}
				break;
			case STATE_AT:
				// The </at> end tag reaches the At parser before the entry is stored.
				tempParser.endElement(uri, localName, name);
				if (NODE_AT.equals(localName))
				{
					Status.this.getTextAt().add(tempAt);
					tempAt = null;
					tempParser = null;
					// Returns to STATE_TEXT_AT rather than root so that sibling <at> entries can
					// follow.
					state = STATE_TEXT_AT;
				}
				break;
			case STATE_TEXT_AT:
				if ("text_at".equals(localName))
				{
					// Only </text_at> leaves this state; other end tags at this level are ignored.
					state = STATE_ROOT;
				}
				break;
			case STATE_FROM:
				if ("from".equals(localName))
				{
					// As with user_concise, the closing </from> is not forwarded because
					// tempStatusFrom is cleared first.
					Status.this.setStatusFrom(tempStatusFrom);
					tempStatusFrom = null;
					state = STATE_ROOT;
				}
				if (tempStatusFrom != null)
					tempStatusFrom.getStatusFromParser().endElement(uri, localName, name);
				break;
			}		
		}	
	}
}
