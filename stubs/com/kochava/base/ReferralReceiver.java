/*
 * Stand-in for the Kochava SDK's ReferralReceiver: takes the install-referrer broadcast and records
 * its "referrer" extra with the Tracker stand-in, which logs it.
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
			Tracker.recordReferrer(referrer);
	}
}
