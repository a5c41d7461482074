// Stand-in for the AppBrain SDK: init does nothing and the interstitial shows no ad.
package com.appbrain;

import android.content.Context;

public class AppBrain {

	private static final Ads s_ads = new Ads();

	public static class Ads {
		public boolean showInterstitial(Context context) {
			return false;
		}
	}

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return s_ads;
	}
}
