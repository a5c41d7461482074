// Stand-in for the Smaato interstitial: it loads no ad, so it is never ready and shows nothing.
package com.smaato.soma.interstitial;

import android.content.Context;

public class Interstitial {

	private final Settings m_settings = new Settings();

	public static class Settings {
		public void setPublisherId(long publisherId) {
		}

		public void setAdspaceId(long adspaceId) {
		}
	}

	public Interstitial(Context context) {
	}

	public Settings getAdSettings() {
		return m_settings;
	}

	public void asyncLoadNewBanner() {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
	}

	public boolean isInterstitialReady() {
		return false;
	}

	public void show() {
	}
}
