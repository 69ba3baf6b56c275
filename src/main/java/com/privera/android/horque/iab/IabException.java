package com.privera.android.horque.iab;

/**
 * Carries a failed IabResult out of the helper's blocking steps, so the async operation can hand
 * it to its listener.
 */
public class IabException extends Exception {

	private IabResult result;

	public IabException(int response, String message) {
		super(message);
		// The message is kept twice: as the exception's message, and in the result, which appends
		// the code's description.
		result = new IabResult(response, message);
	}

	public IabResult getResult() {
		return result;
	}
}
