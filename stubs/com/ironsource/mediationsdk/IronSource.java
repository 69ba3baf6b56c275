/*
 * Stand-in for the IronSource mediation SDK's IronSource class (rewarded videos and
 * interstitials). There is no ad network here; the state follows the calls it gets and lives as
 * long as the app process (the current Application). After init a rewarded video for the
 * initialized ad units becomes available; showing one opens, starts, ends, rewards and closes it.
 * A placement is capped once it has been shown as often as the system property
 * horque.ironsource.placementCap says (no cap when unset). loadInterstitial makes an interstitial
 * ready after an init with the interstitial unit and fails otherwise; showing one over the resumed
 * activity opens and closes it, and with no activity resumed the show fails. Every listener event is
 * reported on the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IronSource
{
	public enum AD_UNIT
	{
		REWARDED_VIDEO, INTERSTITIAL
	}

	private static final String TAG = "IronSource";

	// The SDK's state in the current app process.
	private static class State
	{
		final Application application;
		RewardedVideoListener rewardedVideoListener = null;
		InterstitialListener interstitialListener = null;
		String userId = null;
		boolean consent = false;
		boolean adaptersDebug = false;
		Activity activity = null;
		boolean initialized = false;
		List<AD_UNIT> adUnits = null;
		boolean rewardedVideoAvailable = false;
		boolean interstitialReady = false;
		final Map<String, Integer> shows = new HashMap<>();

		State(Application application)
		{
			this.application = application;
		}
	}

	private static State state = null;

	private static synchronized State state()
	{
		Application application = ActivityThread.currentApplication();
		if (state == null || state.application != application)
			state = new State(application);
		return state;
	}

	private static void onMainThread(Runnable event)
	{
		new Handler(Looper.getMainLooper()).post(event);
	}

	private static void debug(String text)
	{
		if (state().adaptersDebug)
			Log.d(TAG, text);
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		state().rewardedVideoListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		state().interstitialListener = listener;
	}

	public static void setUserId(String userId)
	{
		state().userId = userId;
	}

	public static void setConsent(boolean consent)
	{
		state().consent = consent;
	}

	public static void setAdaptersDebug(boolean enabled)
	{
		state().adaptersDebug = enabled;
	}

	public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
	{
		final State s = state();
		if (s.initialized)
		{
			Log.w(TAG, "init: already initialized");
			return;
		}
		s.activity = activity;
		s.initialized = true;
		s.adUnits = Arrays.asList(adUnits);
		Log.i(TAG, "init: appKey " + appKey + ", userId " + s.userId + ", consent " + s.consent + ", ad units " + s.adUnits);

		// A rewarded video is loaded for the rewarded video unit.
		if (s.adUnits.contains(AD_UNIT.REWARDED_VIDEO))
		{
			onMainThread(new Runnable()
			{
				public void run()
				{
					s.rewardedVideoAvailable = true;
					debug("rewarded video available");
					if (s.rewardedVideoListener != null)
						s.rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
				}
			});
		}
	}

	public static void onResume(Activity activity)
	{
		state().activity = activity;
	}

	public static void onPause(Activity activity)
	{
		State s = state();
		if (s.activity == activity)
			s.activity = null;
	}

	public static boolean isRewardedVideoAvailable()
	{
		return state().rewardedVideoAvailable;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName)
	{
		// The cap comes from a system property here; the IronSource SDK takes placement caps from
		// its server-side settings.
		int cap = Integer.getInteger("horque.ironsource.placementCap", 0);
		Integer shown = state().shows.get(placementName);
		return cap > 0 && shown != null && shown >= cap;
	}

	public static void showRewardedVideo(final String placementName)
	{
		final State s = state();
		final RewardedVideoListener listener = s.rewardedVideoListener;

		if (!s.rewardedVideoAvailable || isRewardedVideoPlacementCapped(placementName))
		{
			final IronSourceError error = s.rewardedVideoAvailable
					? new IronSourceError(1, "placement " + placementName + " is capped")
					: new IronSourceError(2, "no rewarded video to show");
			debug("rewarded video show failed: " + error);
			if (listener != null)
			{
				onMainThread(new Runnable()
				{
					public void run()
					{
						listener.onRewardedVideoAdShowFailed(error);
					}
				});
			}
			return;
		}

		Integer shown = s.shows.get(placementName);
		s.shows.put(placementName, shown == null ? 1 : shown + 1);
		debug("showing rewarded video for " + placementName + " over " + s.activity);
		if (listener != null)
		{
			// All five events arrive in one main-thread post; the SDK spreads them over the time
			// the video plays and is closed.
			onMainThread(new Runnable()
			{
				public void run()
				{
					listener.onRewardedVideoAdOpened();
					listener.onRewardedVideoAdStarted();
					listener.onRewardedVideoAdEnded();
					listener.onRewardedVideoAdRewarded(new Placement(placementName));
					listener.onRewardedVideoAdClosed();
				}
			});
		}
	}

	public static boolean isInterstitialReady()
	{
		return state().interstitialReady;
	}

	public static void loadInterstitial()
	{
		final State s = state();
		final InterstitialListener listener = s.interstitialListener;

		if (!s.initialized || !s.adUnits.contains(AD_UNIT.INTERSTITIAL))
		{
			debug("interstitial load failed: interstitial unit not initialized");
			if (listener != null)
			{
				onMainThread(new Runnable()
				{
					public void run()
					{
						listener.onInterstitialAdLoadFailed(new IronSourceError(3, "interstitial unit not initialized"));
					}
				});
			}
			return;
		}

		onMainThread(new Runnable()
		{
			public void run()
			{
				s.interstitialReady = true;
				debug("interstitial ready");
				if (listener != null)
					listener.onInterstitialAdReady();
			}
		});
	}

	public static void showInterstitial(String placementName)
	{
		State s = state();
		final InterstitialListener listener = s.interstitialListener;

		if (!s.interstitialReady || s.activity == null)
		{
			final IronSourceError error = s.interstitialReady
					? new IronSourceError(5, "no resumed activity to show over")
					: new IronSourceError(4, "no interstitial ready");
			debug("interstitial show failed: " + error);
			if (listener != null)
			{
				onMainThread(new Runnable()
				{
					public void run()
					{
						listener.onInterstitialAdShowFailed(error);
					}
				});
			}
			return;
		}

		// Showing uses up the loaded interstitial.
		s.interstitialReady = false;
		debug("showing interstitial for " + placementName + " over " + s.activity);
		if (listener != null)
		{
			onMainThread(new Runnable()
			{
				public void run()
				{
					listener.onInterstitialAdOpened();
					listener.onInterstitialAdShowSucceeded();
					listener.onInterstitialAdClosed();
				}
			});
		}
	}
}
