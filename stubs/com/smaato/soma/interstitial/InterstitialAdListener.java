// Stand-in for the Smaato interstitial listener: the stand-in interstitial never calls it.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {

	void onWillOpenLandingPage();

	void onWillShow();

	void onWillClose();

	void onReadyToShow();

	void onFailedToLoadAd();
}
