/*
 * Stand-in for the ad service's request (com.google.ads), with only the member the app uses.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
