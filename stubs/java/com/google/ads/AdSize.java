/*
 * Stand-in for the ad service's banner sizes (com.google.ads), with only the member the app uses.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
