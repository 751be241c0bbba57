/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): base of what a MapView draws over
 * the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Called by the MapView after its children are drawn; the base draws nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
