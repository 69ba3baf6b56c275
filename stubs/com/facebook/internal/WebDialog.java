/*
 * Stand-in for the Facebook SDK's WebDialog: instead of Facebook's web page it shows an
 * AlertDialog titled with the dialog's action ("apprequests", ...) that lists the application id
 * and the parameters. "Send" completes the listener with the answer Facebook gives (a new
 * "request" id and the recipients as "to[0]", "to[1]"... from "to", or else from "suggestions");
 * "Cancel" or backing out completes it with a FacebookOperationCanceledException.
 */
package com.facebook.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LocalGraph;

import java.util.TreeSet;

public class WebDialog extends AlertDialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	private final OnCompleteListener listener;
	private boolean completed = false;

	private WebDialog(Context context, String applicationId, String action, final Bundle parameters, OnCompleteListener listener)
	{
		super(context);
		this.listener = listener;

		StringBuilder message = new StringBuilder("app_id: " + applicationId);
		for (String key : new TreeSet<String>(parameters.keySet()))
			message.append("\n").append(key).append(": ").append(parameters.get(key));
		setTitle("Facebook " + action);
		setMessage(message);

		setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Bundle values = new Bundle();
				values.putString("request", LocalGraph.newObjectId());
				String recipients = parameters.getString("to", parameters.getString("suggestions"));
				if (recipients != null)
				{
					String[] to = recipients.split(",");
					for (int i = 0; i < to.length; ++i)
						values.putString("to[" + i + "]", to[i]);
				}
				complete(values, null);
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	private void complete(Bundle values, FacebookException error)
	{
		if (completed)
			return;
		completed = true;
		if (listener != null)
			listener.onComplete(values, error);
	}

	public static class Builder
	{
		private final Context context;
		private final String applicationId;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener = null;

		public Builder(Context context, String applicationId, String action, Bundle parameters)
		{
			this.context = context;
			this.applicationId = applicationId;
			this.action = action;
			this.parameters = (parameters != null ? parameters : new Bundle());
		}

		public Builder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(context, applicationId, action, parameters, listener);
		}
	}
}
