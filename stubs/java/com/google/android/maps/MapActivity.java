/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), with only the members the app
 * calls: a plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
