/*
 * Holds the concise form of a status (id, category, text, source, photo links, badge, user and
 * place) and fills it from SAX events through an inner XmlParser. The parser is owned by one
 * StatusConcise and writes into it through StatusConcise.this. At the top level it opens a buffer
 * on each leaf start tag, appends text chunks to it and stores the text by tag name at the end
 * tag. <user_concise> and <poi_concise> get a fresh child object whose own parser receives every
 * inner event until the matching end tag. Status extends this class and reuses its fields and
 * setters with a parser of its own.
 */
package com.quarivio.client.bookstores.comments;

import android.graphics.Bitmap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The parsing and holding of the concise form of a status.
 * It contains one <code>PoiConcise</code>, one <code>UserConcise</code>
 * and one <code>StatusFrom</code>
 * 
 *
 */
public class StatusConcise {

	/**
	 * CATEGORY_NONE is the constructor default and remains when the category text matches none of
	 * the known words.
	 */
	public static final int CATEGORY_NONE = -1;
	public static final int CATEGORY_NORMAL = 0;
	public static final int CATEGORY_TIP = 1;
	public static final int CATEGORY_CHECKIN = 2;
	public static final int CATEGORY_COMMENT = 3;
	
	/**
	 * The parser stores the source as its raw text through setSource; it does not map it to these
	 * codes.
	 */
	public static final int SOURCE_WIN = 0;
	public static final int SOURCE_S60 = 1;
	public static final int SOURCE_UIQ = 2;
	public static final int SOURCE_PPC = 3;
	public static final int SOURCE_SPN = 4;
	public static final int SOURCE_BRW = 5;
	public static final int SOURCE_PLM = 6;
	public static final int SOURCE_J2M = 7;
	public static final int SOURCE_IFN = 8;
	public static final int SOURCE_AND = 9;
	public static final int SOURCE_WEB = 10;
	public static final int SOURCE_WAP = 11;
	public static final int SOURCE_SMS = 12;
	public static final int SOURCE_MMS = 13;
	
	private String id;
	private int category;
	private String create_at;
	private String text;
	private String source;
	private String photo_url;
	private String photo_thumb_url; // Thumbnail links
	private String photo_origin_url; // Original pictures
	/**
	 * As an int field it is 0 until a numeric <badge_id> is parsed.
	 */
	private int badge_id;
	private String photo_square_url;
	private String tipUp; // the "up" value of a tip
	private String tipDown; // the "down" value of a tip
	/**
	 * Kept as the raw tag text; only the Status parser fills it.
	 */
	private String allowComment;
	private UserConcise user_concise;
	private PoiConcise poi_concise;
	/**
	 * The three bitmaps are never filled by the parser; they stay null until a caller sets them.
	 */
	private Bitmap photo;
	private Bitmap photo_thumb;
	private Bitmap photo_square;
	/**
	 * One parser per object; its state persists between calls, so it expects events for a single
	 * element in order.
	 */
	private StatusConcise.XmlParser statusConciseParser;
	private StatusFrom statusFrom;
	
	public StatusConcise(){
		category = CATEGORY_NONE;
		photo = null;
		photo_thumb = null;
		photo_square = null;
		// Built last, after category is set, and bound to this instance.
		statusConciseParser = new StatusConcise.XmlParser();
	}
	
	public Bitmap getPhoto_square() {
		return photo_square;
	}

	public void setPhoto_square(Bitmap photo_square) {
		this.photo_square = photo_square;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSource() {
		return source;
	}
	
	public String getCreate_at() {
		return create_at;
	}

	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public UserConcise getUser_concise() {
		return user_concise;
	}

	public void setUser_concise(UserConcise user_concise) {
		this.user_concise = user_concise;
	}

	public PoiConcise getPoi_concise() {
		return poi_concise;
	}

	public void setPoi_concise(PoiConcise poi_concise) {
		this.poi_concise = poi_concise;
	}

	public StatusConcise.XmlParser getStatusConciseParser() {
		return statusConciseParser;
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	public String getPhoto_thumb_url() {
		return photo_thumb_url;
	}

	public void setPhoto_thumb_url(String photo_thumb_url) {
		this.photo_thumb_url = photo_thumb_url;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public Bitmap getPhoto_thumb() {
		return photo_thumb;
	}

	public void setPhoto_thumb(Bitmap photo_thumb) {
		this.photo_thumb = photo_thumb;
	}

	public String getTipUp() {
		return tipUp;
	}

	public void setTipUp(String up) {
		this.tipUp = up;
	}

	public String getTipDown() {
		return tipDown;
	}

	public void setTipDown(String down) {
		this.tipDown = down;
	}

	public String getPhoto_origin_url() {
		return photo_origin_url;
	}

	public void setPhoto_origin_url(String photoOriginUrl) {
		photo_origin_url = photoOriginUrl;
	}

	public int getBadge_id() {
		return badge_id;
	}

	public void setBadge_id(int badgeId) {
		badge_id = badgeId;
	}

	public String getPhoto_square_url() {
		return photo_square_url;
	}

	public void setPhoto_square_url(String photo_square_url) {
		this.photo_square_url = photo_square_url;
	}
	
	public StatusFrom getStatusFrom() {
		return statusFrom;
	}

	public void setStatusFrom(StatusFrom statusFrom) {
		this.statusFrom = statusFrom;
	}

	public String getAllowComment() {
		return allowComment;
	}

	public void setAllowComment(String allowComment) {
		this.allowComment = allowComment;
	}

	// Parse the parent <status>... </status> tag
	public class XmlParser implements XmlParserInterface{

		/**
		 * STATUS_CONCISE handles direct children; the other two states forward events to the child
		 * being built.
		 */
		private static final int STATUS_CONCISE = 1;
		private static final int USER_CONCISE = 2;
		private static final int POI_CONCISE = 3;
		
		private int state;
		/**
		 * Non-null only while a leaf tag is open; text between leaf tags finds no buffer and is
		 * dropped.
		 */
		private StringBuffer buffer;
		private UserConcise tempUserConcise;
		private PoiConcise tempPoiConcise;
		
		// Constructor
		public XmlParser()
		{
			// Parsing starts at the top level.
			state = STATUS_CONCISE;
			buffer = null;
			tempUserConcise = null;
			tempPoiConcise = null;
		}
		
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			// At the top level the start tag picks the next state; otherwise it goes to the active
			// child parser.
			switch(state)
			{
			case STATUS_CONCISE:
				// The <user_concise> start tag itself is consumed here and is not forwarded to the
				// child parser.
				if ("user_concise".equals(localName)){
					// Start resolution <user_concise> sub-
					tempUserConcise = new UserConcise();
					// In the inside of <user_concise> tag, call its own defined class
					state = USER_CONCISE;
				} else if ("poi_concise".equals(localName)) {
					tempPoiConcise = new PoiConcise();
					state = POI_CONCISE;
				}else
				{
					// At this point, is in the part of solving the internal container label
					buffer = new StringBuffer();
				}
				// Every other tag opens a fresh buffer, even tags with no matching branch in
				// endElement.
				break;
			case USER_CONCISE:
				if (tempUserConcise != null)
					tempUserConcise.getUserConciseParser().StartElement(uri, localName, name, attributes);
				break;
				
			case POI_CONCISE:
				if (tempPoiConcise != null)
					tempPoiConcise.getPoiConciseParser().StartElement(uri, localName, name, attributes);
				break;
			}
				
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			switch(state)
			{
			case STATUS_CONCISE:
				// Text can arrive in several chunks, so it is appended and read only at the end
				// tag. No buffer is open between leaf tags, so the whitespace there is dropped.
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
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Only id, category, badge_id, create_at, text, source and four photo links are
			// stored; text from any other top-level tag is discarded.
			switch(state)
			{
			case STATUS_CONCISE:
				if ("id".equals(localName)) {
					StatusConcise.this.setId(buffer.toString());
				} else if ("category".equals(localName))
				{
					// For example "tip" gives CATEGORY_TIP (1); an unrecognised word leaves the
					// current category as it was.
					if ("normal".equals(buffer.toString()))
					{
						StatusConcise.this.setCategory(CATEGORY_NORMAL);
					}else if ("tip".equals(buffer.toString()))
					{
						StatusConcise.this.setCategory(CATEGORY_TIP);
					}else if("checkin".equals(buffer.toString()))
					{
						StatusConcise.this.setCategory(CATEGORY_CHECKIN);
					} else if ("comment".equals(buffer.toString()))
					{
						StatusConcise.this.setCategory(CATEGORY_COMMENT);
					}
				} else if ("badge_id".equals(localName))
				{
					// On unparsable text the catch keeps the previous badge id instead of
					// resetting it.
					try {
						StatusConcise.this.setBadge_id(Integer.parseInt(buffer.toString()));
					}catch(NumberFormatException e)
					{
						// keep the previous value
					}
				} else if ("create_at".equals(localName)) {
					StatusConcise.this.setCreate_at(buffer.toString());
				} else if ("text".equals(localName)) {
					StatusConcise.this.setText(buffer.toString());
				} else if ("source".equals(localName)) {
					StatusConcise.this.setSource(buffer.toString());
				} else if ("photo_url".equals(localName)) {
					StatusConcise.this.setPhoto_url(buffer.toString());
				} else if ("photo_thumb_url".equals(localName)) {
					StatusConcise.this.setPhoto_thumb_url(buffer.toString());
				} else if ("photo_origin_url".equals(localName)) {
					StatusConcise.this.setPhoto_origin_url(buffer.toString());				
				} else if ("photo_square_url".equals(localName)) {
					StatusConcise.this.setPhoto_square_url(buffer.toString());
				}
				// Cleared after every top-level end tag, so later text cannot append to text from
				// a closed tag.
				buffer = null;
				break;
			case USER_CONCISE:
				// The child is detached before the forwarding check, so </user_concise> itself
				// never reaches the child parser.
				if ("user_concise".equals(localName))
				{
					StatusConcise.this.setUser_concise(tempUserConcise);
					tempUserConcise = null;
					state = STATUS_CONCISE;
				}
				if (tempUserConcise != null)
					tempUserConcise.getUserConciseParser().endElement(uri, localName, name);
				break;
			case POI_CONCISE:
				if ("poi_concise".equals(localName))
				{
					StatusConcise.this.setPoi_concise(tempPoiConcise);
					tempPoiConcise = null;
					state = STATUS_CONCISE;
				}
				// Same order as above: the closing </poi_concise> is not forwarded to the
				// PoiConcise parser.
				if (tempPoiConcise != null)
					tempPoiConcise.getPoiConciseParser().endElement(uri, localName, name);
				break;
			}
			
		}
		
	}	
}
