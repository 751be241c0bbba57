/*
 * Holds a commenter's screen name and profile picture URL, read from XML, plus a Bitmap set later.
 * The inner XmlParser gets SAX events forwarded by the owner through getUserConciseParser(). A
 * start tag of screen_name or profile_image_url opens a builder, characters append to it, and the
 * matching end tag stores the text in this object. The builder is then dropped.
 */
package com.quarivio.client.bookstores.comments;

import android.graphics.Bitmap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// 评论用户的简要信息
public class UserConcise {
	private String screen_name;
	private String profile_image_url;
	/**
	 * Not parsed; the screens set it once the picture of profile_image_url is loaded.
	 */
	private Bitmap profile_image;
	/**
	 * Each UserConcise has its own parser, which writes into this instance through
	 * UserConcise.this.
	 */
	private XmlParserInterface userConciseParser=new XmlParser();
	public String getScreen_name() {
		return screen_name;
	}
	public void setScreen_name(String screenName) {
		screen_name = screenName;
	}
	public String getProfile_image_url() {
		return profile_image_url;
	}
	public void setProfile_image_url(String profileImageUrl) {
		profile_image_url = profileImageUrl;
	}
	public Bitmap getProfile_image() {
		return profile_image;
	}
	public void setProfile_image(Bitmap profileImage) {
		profile_image = profileImage;
	}
	public XmlParserInterface getUserConciseParser() {
		return userConciseParser;
	}

	/**
	 * Gets the children of user_concise; the owners keep the closing user_concise to themselves.
	 */
	class XmlParser implements XmlParserInterface{
		private StringBuilder tempBuilder;

		private static final String NODE_SCREEN_NAME="screen_name";
		private static final String NODE_PROFILE_IMAGE_URL="profile_image_url";
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// A new builder at each field start keeps text from an earlier field out of the next
			// one.
			if(NODE_SCREEN_NAME.equals(localName)){
				tempBuilder=new StringBuilder();
			}else if(NODE_PROFILE_IMAGE_URL.equals(localName)){
				tempBuilder=new StringBuilder();
			}
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text outside the two fields is ignored because the builder is null then.
			if(tempBuilder!=null){
				tempBuilder.append(ch, start, length);
			}
		}
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// SAX may split a field's text over several characters calls, so the value is stored
			// only at the end tag.
			if(NODE_SCREEN_NAME.equals(localName)){
				UserConcise.this.setScreen_name(tempBuilder.toString());
			}else if(NODE_PROFILE_IMAGE_URL.equals(localName)){
				UserConcise.this.setProfile_image_url(tempBuilder.toString());
			}
			// The builder is cleared on every end tag, including unrelated ones.
			tempBuilder=null;
		}
	}
}
