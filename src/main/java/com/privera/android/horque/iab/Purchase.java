/*
 * Parses one store purchase record from its JSON text and keeps that text and its signature
 * unchanged, so the signature can later be checked against exactly the text the store signed.
 */
package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase data JSON and the store's signature of
 * exactly that text.
 */
public class Purchase {

	private String itemType;
	private String orderId;
	private String packageName;
	private String sku;
	private long purchaseTime;
	private int purchaseState;
	private String developerPayload;
	private String token;
	private boolean autoRenewing;
	private String originalJson;
	private String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// The constructor throws JSONException on malformed text, which IabHelper turns into a
		// bad-response result; each opt read gives an empty string, 0 or false for an absent field
		// instead of throwing, so a record without purchaseToken yields an empty token that
		// consume rejects.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
		autoRenewing = o.optBoolean("autoRenewing");
	}

	public String getItemType() { return itemType; }
	public String getOrderId() { return orderId; }
	public String getPackageName() { return packageName; }
	public String getSku() { return sku; }
	public long getPurchaseTime() { return purchaseTime; }
	public int getPurchaseState() { return purchaseState; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
	public boolean isAutoRenewing() { return autoRenewing; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
}
