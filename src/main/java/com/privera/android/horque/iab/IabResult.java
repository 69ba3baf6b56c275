package com.privera.android.horque.iab;

/**
 * The outcome of a billing operation: the store's response code (0 and up) or one of IabHelper's
 * own codes (-1000 and down), with a readable message.
 */
public class IabResult {

	public int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		String desc = IabHelper.getResponseDesc(response);
		// An empty or null message gives the description alone.
		if (message == null || message.length() == 0) {
			this.message = desc;
		} else {
			// Example: new IabResult(7, "Buy failed") reads "Buy failed (response: 7:Item already
			// owned)".
			this.message = message + " (response: " + desc + ")";
		}
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		// Only 0 is success. Every helper code counts as a failure.
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
