/*
 * Keeps one static reference to the running activity, set and read under the class lock, and
 * forwards each received broadcast to it; a broadcast that arrives while none is set is dropped.
 */
package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast it receives (install referrers) to the current activity.
 */
public class HorqueReceiver extends BroadcastReceiver
{
	private static HorqueActivity activity = null;

	public static synchronized void setActivity(HorqueActivity horqueActivity)
	{
		activity = horqueActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		HorqueActivity current;
		synchronized (HorqueReceiver.class)
		{
			current = activity;
		}
		if (current != null)
			current.onBroadcastReceived(context, intent);
	}
}
