/*
 * Extends PoiSimple with location, category, address and coupon details for a short
 * point-of-interest listing, plus two Bitmap fields that only their setters fill. The inner
 * XmlParser takes forwarded SAX events. Every start tag opens a fresh text buffer, and every end
 * tag copies the buffer into the field of the same name and then drops it. A two-value state
 * tracks whether the parser is inside a coupon element, where a content or image_url child marks
 * the POI as having a coupon.
 */
package com.quarivio.client.bookstores.comments;

import android.graphics.Bitmap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// 简要展示POI
public class PoiConcise extends PoiSimple{

	private String category_id;
	private String category_image_url;
	/**
	 * Lon and lat stay 0.0 unless a non-empty lon or lat element is parsed.
	 */
	private double lon;
	private double lat;
	private String address;
	private String city;
	private String province;
	private String country;
	private String extend_icon;
	/**
	 * The parser sets this true when a coupon element contains a content or image_url child; the
	 * child's text is not examined.
	 */
	private boolean ifCoupon=false;//是否有优惠卡
	/**
	 * There is no public setter. Only the parser's is_top handling assigns it, and it is true only
	 * for the text true in any letter case.
	 */
	private boolean is_put_top=false;//是否置顶
	private Bitmap category_image;
	private Bitmap coupon_list_image;
	
	private XmlParser poiConciseParser=new XmlParser();
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public XmlParser getPoiConciseParser() {
		return poiConciseParser;
	}
	public String getCategory_id() {
		return category_id;
	}
	public void setCategory_id(String categoryId) {
		category_id = categoryId;
	}
	public String getCategory_image_url() {
		return category_image_url;
	}
	
	public Bitmap getCategory_image() {
		return category_image;
	}
	public void setCategory_image(Bitmap categoryImage) {
		category_image = categoryImage;
	}
	public void setCategory_image_url(String categoryImageUrl) {
		category_image_url = categoryImageUrl;
	}
	public boolean haveCoupon() {
		return ifCoupon;
	}
	public void setHaveCoupon(boolean haveCoupon) {
		this.ifCoupon = haveCoupon;
	}
	
	public Bitmap getCoupon_list_image() {
		return coupon_list_image;
	}
	public void setCoupon_list_image(Bitmap coupon_list_image) {
		this.coupon_list_image = coupon_list_image;
	}
	
	public boolean isTop() {
		return is_put_top;
	}
	
	
	public String getPoiConciseExtend_icon() {
		return extend_icon;
	}
	public void setPoiConciseExtend_icon(String extend_icon) {
		this.extend_icon = extend_icon;
	}
	public class XmlParser implements XmlParserInterface {
		private int state=POI_CONCISE;
		private StringBuffer buffer=null;
		
		private static final int POI_CONCISE=1;
		private static final int POI_COUPON=2;
		@Override
		public void StartElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Replacing the buffer on each start tag means a leaf element keeps only its own text.
			// For a parent with children, text before the last child is discarded, and text after
			// it is lost because the child's end tag sets the buffer to null.
			buffer=new StringBuffer();
			switch (state) {
			case POI_CONCISE:
				if("coupon".equals(localName)){
					state=POI_COUPON;
				}
				break;
			case POI_COUPON:
				if("content".equals(localName)){
					// The mere presence of either child inside coupon counts as a coupon, even
					// when the child is empty.
					setHaveCoupon(true);
				}else if("image_url".equals(localName))
				{
					setHaveCoupon(true);
				}
				break;
			default:
				break;
			}
			
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(buffer!=null){
				buffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Names are matched whatever the state, so an id or name element inside coupon would
			// also overwrite the POI's own field.
			if("id".equals(localName)){
				setId(buffer.toString());
			}else if("name".equals(localName)){
				setName(buffer.toString());
			}else if("category_id".equals(localName)){
				setCategory_id(buffer.toString());
			}else if("category_image_url".equals(localName)){
				setCategory_image_url(buffer.toString());
			}else if("lon".equals(localName)){
				// An empty element leaves the coordinate unchanged. Otherwise the text must parse
				// as a double: 116.4 gives 116.4, and anything else makes Double.parseDouble throw
				// NumberFormatException out of the callback.
				if(!"".equals(buffer.toString()))
				     setLon(Double.parseDouble(buffer.toString()));
			}else if("lat".equals(localName)){
				if(!"".equals(buffer.toString()))
				    setLat(Double.parseDouble(buffer.toString()));
			}else if("address".equals(localName)){
				setAddress(buffer.toString());
			}else if("city".equals(localName)){
				setCity(buffer.toString());
			}else if("province".equals(localName)){
				setProvince(buffer.toString());
			}else if("country".equals(localName)){
				setCountry(buffer.toString());
			}else if("coupon".equals(localName)){
				// Leaving coupon returns to the outer state, so later content or image_url
				// elements no longer count as a coupon.
				state=POI_CONCISE;
			}else if("is_top".equals(localName)){
				// The flag is assigned on every is_top end tag, so a later is_top element
				// overrides an earlier one.
				is_put_top = "true".equalsIgnoreCase(buffer.toString())  ;
			} else if ("extend_icon".equals(localName)) {
				setPoiConciseExtend_icon(buffer.toString());
			}
			buffer=null;
		}

	}

}
