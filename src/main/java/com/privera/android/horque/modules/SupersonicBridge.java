/*
 * Connects the activity's native message channel to the IronSource ad SDK for rewarded video and
 * interstitial ads. onCreate stores the activity and registers for messages. SUPERSONIC_INIT then
 * registers this object as both ad listeners and starts the SDK. Native commands check
 * availability, which comes back as posted results, or start loads and shows. SDK callbacks come
 * back as SUPERSONIC_* native messages. onResume and onPause pass the activity lifecycle on to
 * IronSource.
 */
package com.privera.android.horque.modules;

import android.os.Bundle;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.privera.android.horque.ActivityCallback;
import com.privera.android.horque.DefaultConfig;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class SupersonicBridge implements ActivityCallback, InterstitialListener, RewardedVideoListener
{
    private HorqueActivity activity = null;

    /**
     * Debug and warning output depend on loggingEnabled, while logError always writes.
     */
    private final String logTag = "HHSUPERSONIC";
    private final boolean loggingEnabled = true;

    private boolean initialized = false;

    private void logDebug(String text)
    {
        if (loggingEnabled)
            Log.d(logTag, text);
    }

    private void logWarning(String text)
    {
        if (loggingEnabled)
            Log.w(logTag, text);
    }

    private void logError(String text)
    {
        Log.e(logTag, text);
    }

    /**
     * Must run after onCreate, since it needs the stored activity. The listeners are registered
     * before init, so callbacks fired during startup reach this object.
     */
    public void initSupersonic(String userId)
    {
        logDebug("AndroidSupersonic.Init()");

        // Enable limited data use
        AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);

		// The dev server gets its own app key, chosen before init uses it.
		String appKey = DefaultConfig.ironSourceAppKey;

        if (NativeBindings.IsDevServer())
        {
			appKey = DefaultConfig.ironSourceDevAppKey;
        }

        // Returning here leaves the listeners unset and initialized false, so no ad callbacks will
        // reach native code.
        if (activity == null)
        {
            logDebug("AndroidSupersonic.Init() - FAILED mActivity == null");
            return;
        }

        // init video delegate
        IronSource.setRewardedVideoListener(this);

        // init interstitial delegate
        IronSource.setInterstitialListener(this);

        // set user id
        if (userId != null && !userId.isEmpty())
        {
            // A null or empty userId is skipped, so no user id is set.
            IronSource.setUserId(userId);
            logDebug("IronSource.setUserId: " + userId);
        }

        IronSource.setConsent(true);

        // Starts both the rewarded video and interstitial ad units with the chosen key.
        IronSource.init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);

        initialized = true;

        // On the dev server only, integration checking and adapter debug logging are turned on
        // after init.
        if (NativeBindings.IsDevServer())
        {
            IntegrationHelper.validateIntegration(activity);
            IronSource.setAdaptersDebug(true);
        }
    }

    /**
     * Module lifecycle implementations
     */
    public void onCreate(HorqueActivity activity, Bundle savedInstanceState)
    {
        logDebug("AndroidSupersonic.OnCreate()");

        this.activity = activity;

		this.activity.addListener(this);
    }

    /**
     * Passes the activity's resume on to IronSource.
     */
    public void onResume()
    {
		IronSource.onResume(activity);
    }

    /**
     * Passes the activity's pause on to IronSource.
     */
    public void onPause()
    {
		IronSource.onPause(activity);
    }

    public void onDestroy()
    {
		activity.removeListener(this);
    }

    /**
     * Handle Native Bindings calls
     */
    @Override
    public boolean handleMessage(Bundle data)
    {
        // Placement names come in "arg0". The method returns true for each recognised command, and
        // false when "what" is missing or unknown.
        String what = data.getString("what");

        if (what == null)
        {
            return false;
        }

        boolean result = true;

        switch (what)
        {
            case "SUPERSONIC_INIT":
			{
                logDebug("Init");

				String userId = data.getString("arg0");

                initSupersonic(userId);

                break;
            }
            case "SUPERSONIC_CACHE_VIDEO":
			{
                String placementName = data.getString("arg0");

                logDebug("Cache Video: " + placementName);

                // Nothing is loaded here. The reply is a message based on the current state: a
                // capped placement fails first, then a video that is available counts as cached,
                // and anything else fails.
                if (IronSource.isRewardedVideoPlacementCapped(placementName))
				{
                    logWarning("Cache FAILED - CAPPED");

                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHE_FAILED");
                }
	            else if (IronSource.isRewardedVideoAvailable())
				{
                    logDebug("Video Cached");

                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHED");
                }
				else
				{
                    logWarning("Cache FAILED - No Video");

                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHE_FAILED");
                }

                break;
            }
            case "SUPERSONIC_IS_CACHING_VIDEO":
			{
                // The answer is always false, whatever the SDK state.
                logDebug("Is Caching Video : always false");

                NativeBindings.PostNativeResult(false);

                break;
            }
            case "SUPERSONIC_IS_VIDEO_AVAILABLE":
			{
                logDebug("Is Video Available");

                boolean available = IronSource.isRewardedVideoAvailable();

                logDebug("Available: " + available);

                NativeBindings.PostNativeResult(available);

                break;
            }
            case "SUPERSONIC_SHOW_VIDEO":
			{
                String placementName = data.getString("arg0");

                logDebug("Show Video: " + placementName);

                // Availability is not checked here. The outcome arrives through the opened,
                // closed, rewarded and show-failed callbacks.
                IronSource.showRewardedVideo(placementName);

                break;
			}
            case "SUPERSONIC_IS_INTERSTITIAL_AVAILABLE":
			{
                logDebug("Is Interstitial Available");

                boolean available = IronSource.isInterstitialReady();

                logDebug("Available: " + available);

                NativeBindings.PostNativeResult(available);

                break;
            }
            case "SUPERSONIC_SHOW_INTERSTITIAL":
			{
                String placementName = data.getString("arg0");

                logDebug("Show Interstitial: " + placementName);

                // When no interstitial is ready, CLOSED is sent right away, so native code sees
                // the same ending as after a real show.
                if (IronSource.isInterstitialReady())
				{
                    IronSource.showInterstitial(placementName);
                }
				else
				{
                    logError("Tried to show Interstitial when not available!");
                    NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
                }

                break;
            }
            case "SUPERSONIC_LOAD_INTERSTITIAL":
			{
                logDebug("Load Interstitial");
                // The result arrives later through onInterstitialAdReady or
                // onInterstitialAdLoadFailed.
                IronSource.loadInterstitial();
                break;
            }
            default:
			{
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Supersonic RewardedVideo Callbacks
     */

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available)
	{
        // Availability changes are only logged. Native code learns of them by polling
        // IS_VIDEO_AVAILABLE or CACHE_VIDEO.
        logDebug("onVideoAvailabilityChanged: " + available);
    }

    @Override
    public void onRewardedVideoAdOpened()
	{
        logDebug("onRewardedVideoAdOpened");
        // The video ad opening becomes SUPERSONIC_VIDEO_BEGIN.
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_BEGIN");
    }

    @Override
    public void onRewardedVideoAdClosed()
	{
        logDebug("onRewardedVideoAdClosed");
        // Closing sends VIDEO_ENDED whether or not a reward was given. The reward comes separately
        // as VIDEO_WATCHED.
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ENDED");
    }

    @Override
    public void onRewardedVideoAdStarted()
	{
        logDebug("onVideoStart");
    }

    @Override
    public void onRewardedVideoAdEnded()
	{
        logDebug("onVideoEnd");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement ironSourcePlacement)
	{
        logDebug("onRewardedVideoAdRewarded: " + ironSourcePlacement);
        // This is the only callback that tells native code the reward was earned.
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_WATCHED");
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error)
	{
        logError("onRewardedVideoShowFail: " + error);
        // A failed show reports VIDEO_ERROR to native code.
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ERROR");
    }

    @Override
    public void onRewardedVideoAdClicked(Placement ironSourcePlacement)
	{
        logDebug("onRewardedVideoAdClicked: " + ironSourcePlacement);
        // A click on the video becomes SUPERSONIC_VIDEO_CLICKTHROUGH.
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CLICKTHROUGH");
    }

    /**
     * Supersonic InterstitialListener Callbacks
     */

    @Override
    public void onInterstitialAdReady()
	{
        logDebug("onInterstitialReady");
        // A finished interstitial load becomes SUPERSONIC_INTERSTITIAL_LOADED.
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_LOADED");
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error)
	{
        logError("onInterstitialLoadFailed: " + error);
        // A failed load is reported as INTERSTITIAL_LOAD_FAILED, separate from the CLOSED message.
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_LOAD_FAILED");
    }

    @Override
    public void onInterstitialAdOpened()
	{
        logDebug("onInterstitialAdOpened");
    }

    @Override
    public void onInterstitialAdClosed()
	{
        logDebug("onInterstitialAdClosed");
        // CLOSED is also sent for a show failure and for a show request with no interstitial
        // ready. Native code therefore gets the same ending message for each of these outcomes.
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
    }

    @Override
    public void onInterstitialAdShowSucceeded()
	{
        logDebug("onInterstitialAdShowSucceeded");
    }

    /**
     * A failed show also sends the closed message, so native code waiting for the interstitial
     * to finish is not left hanging.
     */
    @Override
    public void onInterstitialAdShowFailed(IronSourceError error)
	{
        logError("onInterstitialAdShowFailed: " + error);
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
    }

    @Override
    public void onInterstitialAdClicked()
	{
        logDebug("onInterstitialAdClicked");
    }
}
