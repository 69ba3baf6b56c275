package com.privera.android.horque;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image over HTTP into a file on a background thread and tells the native side with
 * DOWNLOAD_IMAGE_FINISHED(success, path, eventId) when it is done.
 */
public class ImageDownloader
{
	public void download(final String url, final File file, final String eventId)
	{
		// One new thread per call. The native message is sent from that thread, not the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				boolean success = fetch(url, file);
				// Sent on failure too, with the same path. The varargs box success, so it arrives
				// as a Boolean object.
				NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", success, file.getPath(), eventId);
			}
		}, "ImageDownloader").start();
	}

	private static boolean fetch(String url, File file)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Only a complete 200 answer is written; anything else leaves no file behind.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				// Copies in 8 KB chunks. read returns -1 at the end of the stream.
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			}
			finally
			{
				out.close();
				in.close();
			}
			return true;
		}
		catch (Exception e)
		{
			// Removes any partial file left by a failed read or write.
			file.delete();
			return false;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
