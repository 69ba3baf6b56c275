/*
 * Stand-in for the device's media scanner: a Robolectric shadow of MediaScannerConnection.scanFile
 * that finishes each scan at once and reports the scanned file by its media store uri, one id a
 * path (Robolectric's own shadow only notes the paths and never reports a finished scan).
 */
package com.privera.standin;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner
{
	// The scanned paths; a path's media id is its place here, from 1.
	private static final List<String> scanned = new ArrayList<String>();

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
	{
		for (String path : paths)
		{
			long id;
			synchronized (scanned)
			{
				if (!scanned.contains(path))
					scanned.add(path);
				id = scanned.indexOf(path) + 1;
			}
			// Reported at once on the caller's thread; the platform reports later from another
			// thread.
			if (callback != null)
				callback.onScanCompleted(path, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id));
		}
	}

	/** The path that a uri this scanner reported stands for. */
	public static String pathOf(Uri uri)
	{
		synchronized (scanned)
		{
			return scanned.get((int)ContentUris.parseId(uri) - 1);
		}
	}
}
