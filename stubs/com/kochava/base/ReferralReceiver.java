/*
 * Stand-in for the Kochava SDK's ReferralReceiver: takes the install-referrer broadcast and records
 * its "referrer" extra into the Tracker stand-in.
 */
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
			Tracker.recordReferrer(context, referrer);
	}
}
