/*
 * Stand-in for androidx.core.app.NotificationCompat, under the shortened member names that the
 * app calls. It builds real framework notifications.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder builder;

		public Builder(Context context, String channelId)
		{
			builder = new Notification.Builder(context, channelId);
		}

		/** Small icon. */
		public Builder a(int icon)
		{
			builder.setSmallIcon(icon);
			return this;
		}

		/** Title. */
		public Builder a(CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}

		/** Text. */
		public Builder b(CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}

		/** Auto-cancel. */
		public Builder b(boolean autoCancel)
		{
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** Content intent. */
		public Builder a(PendingIntent intent)
		{
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon)
		{
			builder.setLargeIcon(icon);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound)
		{
			builder.setSound(sound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] pattern)
		{
			builder.setVibrate(pattern);
			return this;
		}

		public Builder setStyle(BigTextStyle style)
		{
			builder.setStyle(style.style);
			return this;
		}

		/** Build. */
		public Notification b()
		{
			return builder.build();
		}
	}

	public static class BigTextStyle
	{
		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		/** Big text. */
		public BigTextStyle a(CharSequence text)
		{
			style.bigText(text);
			return this;
		}
	}
}
