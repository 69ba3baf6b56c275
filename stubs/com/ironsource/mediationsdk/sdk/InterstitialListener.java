/*
 * Stand-in for the IronSource SDK's InterstitialListener: the events of interstitials that the
 * IronSource stand-in reports on the main thread.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InterstitialListener
{
	void onInterstitialAdReady();

	void onInterstitialAdLoadFailed(IronSourceError error);

	void onInterstitialAdOpened();

	void onInterstitialAdClosed();

	void onInterstitialAdShowSucceeded();

	void onInterstitialAdShowFailed(IronSourceError error);

	void onInterstitialAdClicked();
}
