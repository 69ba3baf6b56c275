/*
 * Stand-in for the Facebook SDK's GameRequestDialog: shows the game request as an AlertDialog
 * (its title, its message and who it goes to) that "Send" or "Cancel" closes.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog
{
	private final Activity activity;

	public GameRequestDialog(Activity activity)
	{
		this.activity = activity;
	}

	public static void show(Activity activity, GameRequestContent content)
	{
		new GameRequestDialog(activity).show(content);
	}

	public void show(GameRequestContent content)
	{
		new AlertDialog.Builder(activity)
			.setTitle(content.getTitle())
			.setMessage(content.getMessage() + "\nFilter: " + content.getFilters())
			.setPositiveButton("Send", null)
			.setNegativeButton("Cancel", null)
			.show();
	}
}
