/*
 * Holds one shop's display data: a name and five other text fields, all kept as strings, plus an
 * avatar. It has no logic, and each getter returns what its setter last stored.
 */
package com.quarivio.client.bookstores.bean;

import android.graphics.Bitmap;

public class ShopsPic {
	private String name;
    private String detilclass;
    private String content;
    private String likeall;
    private String remind;
    private String meter;
    /**
     * The avatar keeps both its URL, visible to subclasses and the package, and the decoded
     * Bitmap, which stays null until setProfile_image is called.
     */
    protected String profile_image_url;
    private Bitmap profile_image=null; //头像
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDetilclass() {
		return detilclass;
	}
	public void setDetilclass(String detilclass) {
		this.detilclass = detilclass;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getLikeall() {
		return likeall;
	}
	public void setLikeall(String likeall) {
		this.likeall = likeall;
	}
	public String getRemind() {
		return remind;
	}
	public void setRemind(String remind) {
		this.remind = remind;
	}
	public String getMeter() {
		return meter;
	}
	public void setMeter(String meter) {
		this.meter = meter;
	}
	public String getProfile_image_url() {
		return profile_image_url;
	}
	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}
	public Bitmap getProfile_image() {
		return profile_image;
	}
	public void setProfile_image(Bitmap profile_image) {
		this.profile_image = profile_image;
	}
}
