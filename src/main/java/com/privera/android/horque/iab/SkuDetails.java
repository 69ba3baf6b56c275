package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it in its getSkuDetails answer (one JSON object a product).
 */
public class SkuDetails {

	private String sku;
	private String price;

	/**
	 * optString turns a missing "productId" or "price" into an empty string; malformed JSON throws
	 * instead.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		sku = o.optString("productId");
		price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
