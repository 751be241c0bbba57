/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a titled point with its marker.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * The marker set with setMarker, whatever the state; null when none was set.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
