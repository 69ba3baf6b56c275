/*
 * Stand-in for Firebase's instance id (the push registration). Firebase's servers are not here:
 * this install gets one random token, kept for the process, delivered through a Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	/**
	 * New on each process start; Firebase keeps an install's token across restarts.
	 */
	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId()
	{
		return new Task<>(new Callable<InstanceIdResult>() {
			@Override
			public InstanceIdResult call() {
				return new InstanceIdResult(token);
			}
		});
	}
}
