/*
 * Stand-in for the Facebook SDK's ShareDialog: it can show link content, and shows it as an
 * AlertDialog ("Share on Facebook" with the title, description and link) that "Post" or "Cancel"
 * closes.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	private final Activity activity;

	public ShareDialog(Activity activity)
	{
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType)
	{
		return ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void show(ShareLinkContent content)
	{
		new AlertDialog.Builder(activity)
			.setTitle("Share on Facebook")
			.setMessage(content.getContentTitle() + "\n" + content.getContentDescription() + "\n" + content.getContentUrl())
			.setPositiveButton("Post", null)
			.setNegativeButton("Cancel", null)
			.show();
	}
}
