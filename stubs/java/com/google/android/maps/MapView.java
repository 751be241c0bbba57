/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): a view that keeps its centre, zoom
 * and overlays and draws the overlays' markers on a blank ground (no map tiles).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * No zoom controls in this stand-in.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Shows nothing; the add-on pops up its zoom controls.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	void setZoomLevel(int zoom) {
		zoomLevel = zoom;
		invalidate();
	}

	/**
	 * Mercator projection on a world of 256 * 2^zoom pixels, the centre in the middle of the view:
	 * at zoom 14, 0.01 degree of longitude is about 117 pixels.
	 */
	Point toPixels(GeoPoint p) {
		double world = 256.0 * (1 << zoomLevel);
		double dx = (p.getLongitudeE6() - center.getLongitudeE6()) / 1E6 / 360 * world;
		double dy = (mercator(center) - mercator(p)) / (2 * Math.PI) * world;
		return new Point((int) Math.round(getWidth() / 2 + dx), (int) Math.round(getHeight() / 2 + dy));
	}

	private static double mercator(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
