/*
 * Stand-in for the ad service's banner view (com.google.ads), with only the members the app calls.
 * No ad service is reached from here: the banner stays empty.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	/**
	 * adSize and adUnitId are ignored.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/**
	 * Would ask the ad service for an ad; there is none, so nothing is shown.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
