/*
 * Stand-in for Firebase's messaging service. A delivered message arrives as a start command whose
 * extras are the message's data (and its sender under "from"); the service hands it to
 * onMessageReceived the way Firebase does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle extras = (intent != null ? intent.getExtras() : null);
		// Any start counts as a message; Firebase checks the intent's action first.
		onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
