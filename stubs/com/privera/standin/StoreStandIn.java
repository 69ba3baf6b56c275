/*
 * Stand-in for the Google Play store's in-app billing service (version 3, the service the app binds
 * with action com.android.vending.billing.InAppBillingService.BIND in package com.android.vending).
 * It answers unpaid: billing is supported (unless the system property store.billing is false),
 * nothing is owned, it knows no products, and every purchase screen it hands out comes back
 * cancelled by the user. A test's own calls change that:
 * addProduct(sku, price) makes a product known, addOwnedPurchase(json, signature) makes a purchase
 * owned, approveNextPurchase(signature) lets the next purchase screen end in a purchase signed with
 * that text, setBillingSupported(false) makes the device lack billing. It holds no key, so it
 * can't sign anything the app's signature check would accept. reset() forgets it all.
 *
 * Registering it for the bind (Robolectric):
 *   Intent bind = new Intent(StoreStandIn.BIND_ACTION).setPackage(StoreStandIn.STORE_PACKAGE);
 *   Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
 *       new ComponentName(StoreStandIn.STORE_PACKAGE, StoreStandIn.class.getName()), StoreStandIn.binder(application));
 *
 * Answering a purchase screen: IabHelper starts the BUY_INTENT's IntentSender with
 * startIntentSenderForResult. The intent inside it is already the screen's result data, and
 * resultCodeOf(intent) its result code, so the host answers with:
 *   ShadowActivity.IntentSenderRequest r = Shadows.shadowOf(activity).getLastIntentSenderRequest();
 *   Intent screen = Shadows.shadowOf(((RoboIntentSender) r.intentSender).getPendingIntent()).getSavedIntent();
 *   activity.onActivityResult(r.requestCode, StoreStandIn.resultCodeOf(screen), screen);
 */
package com.privera.standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StoreStandIn
{
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";
	/** The activity result code the purchase screen ends with, kept in the screen's intent. */
	public static final String EXTRA_RESULT_CODE = "com.privera.standin.RESULT_CODE";

	private static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Object lock = new Object();
	private static boolean billingSupported = billingSupportedAtStart();
	// sku -> price
	private static final Map<String, String> products = new LinkedHashMap<>();
	// purchase token -> {sku, purchase data, signature}
	private static final Map<String, String[]> owned = new LinkedHashMap<>();
	private static String nextPurchaseSignature = null;
	private static int screensHandedOut = 0;

	/** A binder to the store, for the bind registration. The context makes its purchase screens. */
	public static IBinder binder(Context context)
	{
		return new Store(context.getApplicationContext());
	}

	private static boolean billingSupportedAtStart()
	{
		return Boolean.parseBoolean(System.getProperty("store.billing", "true"));
	}

	public static void addProduct(String sku, String price)
	{
		synchronized (lock) {
			products.put(sku, price);
		}
	}

	/** purchaseJson is the store's purchase data (productId and purchaseToken are read from it). */
	public static void addOwnedPurchase(String purchaseJson, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(purchaseJson);
		synchronized (lock) {
			owned.put(o.getString("purchaseToken"), new String[] { o.getString("productId"), purchaseJson, signature });
		}
	}

	/** The next purchase screen ends in a purchase (its data signed with this text) instead of a cancel. */
	public static void approveNextPurchase(String signature)
	{
		synchronized (lock) {
			nextPurchaseSignature = signature;
		}
	}

	public static void setBillingSupported(boolean supported)
	{
		synchronized (lock) {
			billingSupported = supported;
		}
	}

	/** The activity result code a purchase screen intent from this store ends with. */
	public static int resultCodeOf(Intent screen)
	{
		return screen.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
	}

	public static void reset()
	{
		synchronized (lock) {
			billingSupported = billingSupportedAtStart();
			products.clear();
			owned.clear();
			nextPurchaseSignature = null;
		}
	}

	private static boolean owns(String sku)
	{
		for (String[] purchase : owned.values()) {
			if (purchase[0].equals(sku)) {
				return true;
			}
		}
		return false;
	}

	private static class Store extends IInAppBillingService.Stub
	{
		private final Context context;

		Store(Context context)
		{
			this.context = context;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			synchronized (lock) {
				return (billingSupported && apiVersion >= 3) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			Bundle answer = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				return answer;
			}
			ArrayList<String> details = new ArrayList<>();
			synchronized (lock) {
				for (String sku : skus) {
					if (products.containsKey(sku)) {
						try {
							// Each detail carries only productId, type and price. The Play store
							// also sends title and description.
							details.add(new JSONObject().put("productId", sku).put("type", type).put("price", products.get(sku)).toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = new Bundle();
			Intent screen = new Intent(PURCHASE_SCREEN_ACTION);
			screen.setPackage(STORE_PACKAGE);
			int requestCode;
			synchronized (lock) {
				if (owns(sku)) {
					answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
					return answer;
				}
				requestCode = ++screensHandedOut;
				if (nextPurchaseSignature == null) {
					// The user leaves the purchase screen without buying.
					screen.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
					screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
				} else {
					String token = UUID.randomUUID().toString();
					String data;
					try {
						data = new JSONObject()
								.put("orderId", "STANDIN." + requestCode)
								.put("packageName", packageName)
								.put("productId", sku)
								.put("purchaseTime", System.currentTimeMillis())
								.put("purchaseState", 0)
								.put("developerPayload", developerPayload)
								.put("purchaseToken", token)
								.toString();
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					// The purchase is owned as soon as the buy intent is handed out, before the
					// screen is answered. The Play store records it only once the user completes
					// the purchase.
					owned.put(token, new String[] { sku, data, nextPurchaseSignature });
					screen.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_OK);
					screen.putExtra("RESPONSE_CODE", RESULT_OK);
					screen.putExtra("INAPP_PURCHASE_DATA", data);
					screen.putExtra("INAPP_DATA_SIGNATURE", nextPurchaseSignature);
					nextPurchaseSignature = null;
				}
			}
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, requestCode, screen, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> skus = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			synchronized (lock) {
				// Unlike the Play store, type and continuationToken are ignored here. Every owned
				// purchase comes back in one page, whatever its type.
				for (String[] purchase : owned.values()) {
					skus.add(purchase[0]);
					data.add(purchase[1]);
					signatures.add(purchase[2]);
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			synchronized (lock) {
				return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
