/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): moves its MapView at once (no
 * animation) and sets its zoom; the MapView keeps both.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	public void setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
	}
}
