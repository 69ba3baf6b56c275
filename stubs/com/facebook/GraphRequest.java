/*
 * Stand-in for the Facebook SDK's GraphRequest: a Graph API request (path, parameters, token) that
 * executeAsync has answered by the stand-in's LocalGraph, with the callback run on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONArrayCallback
	{
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is ignored here, so every method is answered alike; the SDK's GraphRequest sends
	 * the request with that method.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = (parameters != null ? parameters : new Bundle());
		this.callback = callback;
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback)
	{
		return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response)
			{
				JSONArray objects = (response.getJSONObject() != null ? response.getJSONObject().optJSONArray("data") : null);
				callback.onCompleted(objects, response);
			}
		});
	}

	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				GraphResponse response = LocalGraph.answer(accessToken, graphPath, parameters);
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}
}
