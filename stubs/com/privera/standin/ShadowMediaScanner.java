/*
 * Stand-in for the device's media scanner: a Robolectric shadow of MediaScannerConnection.scanFile
 * that finishes each scan at once and reports the scanned file by its file uri (Robolectric's own
 * shadow only notes the paths and never reports a finished scan).
 */
package com.privera.standin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner
{
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
	{
		for (String path : paths)
		{
			if (callback != null)
				callback.onScanCompleted(path, Uri.fromFile(new File(path)));
		}
	}
}
