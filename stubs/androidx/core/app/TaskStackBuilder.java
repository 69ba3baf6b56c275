/*
 * Stand-in for androidx.core.app.TaskStackBuilder, under the shortened member names that the app
 * calls. It builds real framework back stacks.
 */
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder
{
	private final android.app.TaskStackBuilder stack;

	private TaskStackBuilder(Context context)
	{
		stack = android.app.TaskStackBuilder.create(context);
	}

	public static TaskStackBuilder create(Context context)
	{
		return new TaskStackBuilder(context);
	}

	public TaskStackBuilder addParentStack(Class<?> activityClass)
	{
		stack.addParentStack(activityClass);
		return this;
	}

	/** Add next intent. */
	public TaskStackBuilder a(Intent intent)
	{
		stack.addNextIntent(intent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags)
	{
		return stack.getPendingIntent(requestCode, flags);
	}
}
