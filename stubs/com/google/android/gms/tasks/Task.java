/*
 * Stand-in for Google Play services' Task: a result computed off the main thread and delivered
 * to the success listeners on the main thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<TResult>
{
	private final Handler main = new Handler(Looper.getMainLooper());
	private TResult result = null;
	private OnSuccessListener<? super TResult> listener = null;

	public Task(final Callable<TResult> work)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					complete(work.call());
				} catch (Exception e) {
					// A failed task never calls its success listener.
				}
			}
		}).start();
	}

	private void complete(final TResult value)
	{
		main.post(new Runnable() {
			@Override
			public void run() {
				result = value;
				if (listener != null)
					listener.onSuccess(value);
			}
		});
	}

	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> successListener)
	{
		main.post(new Runnable() {
			@Override
			public void run() {
				// A second listener replaces the first and the activity is ignored; Play services'
				// Task calls every added listener.
				listener = successListener;
				if (result != null)
					listener.onSuccess(result);
			}
		});
		return this;
	}
}
