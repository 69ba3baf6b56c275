package com.privera.android.horque;

import android.os.Bundle;

/**
 * A module that takes the engine's messages that the activity does not handle itself.
 */
public interface ActivityCallback
{
	/**
	 * Returns true when the message was consumed.
	 */
	boolean handleMessage(Bundle data);
}
