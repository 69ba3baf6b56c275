/*
 * Routes Google Play Games commands from native code to the activity and the Games API.
 * handleMessage reads the Bundle's "what" key to sign in or out, report sign-in state, unlock
 * achievements, submit scores, or open the achievements, leaderboard and video-capture screens.
 * init must run before any message so the activity is set and this handler is registered; release
 * unregisters it. Screens opened here use request code 666, and onActivityResult disconnects when
 * one of them returns result code 10001.
 */
package com.privera.android.horque.modules;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.privera.android.horque.HorqueSKUActivity;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.ActivityCallback;

public class GameServicesHandler implements ActivityCallback {

	private HorqueSKUActivity activity = null;
	
	public void init(HorqueSKUActivity act)
	{
		activity = act;
		activity.addListener(this);
	}
	
	public void release()
	{
		activity.removeListener(this);	
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		log("********ONACTIVITYRESULT: "+requestCode+", "+resultCode);
		
		if (requestCode == 666 && resultCode == 10001) {
			log("********DISCONNECTING");
			activity.disconnect();
		}
	}
	
	@Override
	public boolean handleMessage(Bundle params) {
		
		String what = params.getString("what");
		// "what" must be present: a null value throws a NullPointerException here.
		if (what.equals("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN"))
		{
			log("AUTO SIGN IN");
			activity.autoSignIn();
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE"))
		{
			log("REFRESH AUTH CODE");
			NativeBindings.PostNativeResult(activity.refreshAuthCode());
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SIGN_IN"))
		{
			log("SIGN IN");
			activity.signIn();
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SIGN_OUT"))
		{
			log("SIGN OUT");
			activity.signOut();
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_IS_SIGNED_IN"))
		{
			log("IS SIGNED IN");
			boolean signedIn = activity.isSignedIn();
			if (signedIn)
			{
				log("SIGNED IN");
			}
			NativeBindings.PostNativeResult(signedIn);
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT"))
		{
			log("UPDATE ACHIEVEMENT");
			if (activity.isSignedIn())
			{
				log("CONNECTED");
				// Only a value of 1 or more unlocks the achievement; 0.5, for example, does
				// nothing, so partial progress is never sent.
				double percent = params.getFloat("arg1");
				if (percent >= 1)
				{
					String achievementID = params.getString("arg0");
					Games.Achievements.unlock(activity.getApiClient(), achievementID);
					log(achievementID+" UNLOCKED");
				}
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SUBMIT_SCORE"))
		{
			log("UPDATE SCORE");
			if (activity.isSignedIn())
			{
				log("CONNECTED");
				float score = params.getFloat("arg1");
				// Scores below 1 are skipped, and the float is truncated on submit: 12.9 is sent
				// as 12.
				if (score >= 1)
				{
					String leaderboardID = params.getString("arg0");
					Games.Leaderboards.submitScore(activity.getApiClient(), leaderboardID, (int)score);
					log(leaderboardID+": "+score+" SUBMITTED");
				}
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS"))
		{
			log("SHOW ACHIEVEMENTS");
			if (activity.isSignedIn())
			{
				log("CONNECTED");
				activity.startActivityForResult(Games.Achievements.getAchievementsIntent(activity.getApiClient()), 666);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS"))
		{
			log("SHOW LEADERBOARDS");
			if (activity.isSignedIn())
			{
				log("CONNECTED");
				activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(activity.getApiClient()), 666);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD"))
		{
			log("SHOW LEADERBOARD");
			if (activity.isSignedIn())
			{
				log("CONNECTED");
				String leaderboardID = params.getString("arg0");
				activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(activity.getApiClient(), leaderboardID), 666);
			}
		}
		else if (what.equals("GOOGLE_GAME_SERVICES_START_VID_REC"))
		{
			// Needs sign-in and device capture support; otherwise nothing happens, yet true is
			// still returned.
			if(activity.isSignedIn() && Games.Videos.isCaptureSupported(activity.getApiClient()))
			{
				Intent intent = Games.Videos.getCaptureOverlayIntent(activity.getApiClient());
				activity.startActivityForResult(intent,777);
			}
		}
		else
		{
			// Unknown commands return false; every recognised command returns true even when it
			// did nothing.
			return false;
		}
		
		return true;
	}	
	
	void log(String text)
	{
	}
}
