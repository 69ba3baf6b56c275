/*
 * Publishes version strings as public constants and passes the Android context and agent straight
 * to the superclass constructor.
 */
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackFacebook extends l {
	public static final String CONNECTOR_VERSION = "4.1.8";
	public static final String SDK_MAX_SUPPORTED_VERSION = "5.4.0";
	/**
	 * Lower bound of the supported SDK range, whose upper bound is the constant above.
	 */
	public static final String SDK_MIN_SUPPORTED_VERSION = "4.22.0";
	public static final String MIN_AGENT_VERSION = "4.0.0";

	public TracebackFacebook(Context context, IAgent agent) {
		super(context, agent);
	}
	
}
