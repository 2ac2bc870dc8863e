// Stand-in for the Google Mobile Ads SDK's AdListener (ad services are not rebuilt): the
// callback that MainActivity overrides; the stand-in never calls it, as no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
