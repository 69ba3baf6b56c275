/*
 * Stand-in for the Kochava SDK's ConsentStatusChangeListener: told by the Tracker stand-in, on the
 * main thread, whenever the consent status changes.
 */
package com.kochava.base;

public interface ConsentStatusChangeListener
{
	void onConsentStatusChange();
}
