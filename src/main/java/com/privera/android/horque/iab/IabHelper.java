/*
 * Coordinates one billing session through a few shared flags: setupDone gates every operation,
 * asyncInProgress with asyncOperation stops a second operation from starting while one runs, and
 * disposed silences late callbacks. Background work reads the service reference before its thread
 * starts and reports through deliver, which clears the busy flag on the main thread just before
 * the listener runs. The purchase flow instead stores its listener and request code until
 * handleActivityResult matches them. Failures from the store or the helper become IabResult codes;
 * the helper's are negative, apart from the store's codes listed here.
 */
package com.privera.android.horque.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3. startSetup binds the service and
 * checks that billing is supported; afterwards one operation at a time runs: an inventory query
 * or a consume on a background thread, or a purchase flow that ends when the store's purchase
 * screen comes back through handleActivityResult. Listeners are called on the main thread, and
 * never after dispose. Every purchase is checked against the public key given to the constructor.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";

	// The store's response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// The helper's own codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	/**
	 * Passed to every store call and checked by isBillingSupported during setup; only in-app items
	 * are handled, so consume rejects a purchase of any other item type.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * The bind intent gets STORE_PACKAGE as its package, which makes it explicit, so only that
	 * package's service can answer it.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	// Keys of the store's bundles and intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * A non-empty token in a getPurchases answer means more owned items remain; queryPurchases
	 * passes it back to fetch the next page.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	// The store answers at most this many products a getSkuDetails call
	private static final int SKU_DETAILS_BATCH = 20;

	public interface OnSetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface OnInventoryQueryFinishedListener {
		void onInventoryQueryFinished(IabResult result, Inventory inv);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Unlike the other listeners, this one takes the purchase first and the result second.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context context;
	private String signatureBase64;
	/**
	 * Bound to the main looper whatever thread builds the helper, so deliver runs listeners on the
	 * main thread even though the work ran on a background thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private ServiceConnection serviceConnection;
	/**
	 * volatile because onServiceDisconnected and dispose clear it while inventory and consume
	 * threads may run; those operations read it once into a local before their thread starts, so a
	 * later clear does not change a running operation's reference.
	 */
	private volatile IInAppBillingService service;

	/**
	 * setupDone turns true only after a successful isBillingSupported check; asyncOperation only
	 * names the running operation for the busy exception's message.
	 */
	private boolean setupDone = false;
	private boolean disposed = false;
	private boolean asyncInProgress = false;
	private String asyncOperation = "";

	// The purchase flow waiting for its activity result
	private int purchaseRequestCode;
	/**
	 * Set just before the purchase screen starts; handleActivityResult, the launch failure paths
	 * and dispose clear it.
	 */
	private OnPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives any single activity, so the service binding is not tied
		// to the caller's lifecycle.
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service. The listener hears once: success when the service is
	 * connected and supports in-app items of API version 3, the failure otherwise.
	 */
	public void startSetup(final OnSetupFinishedListener listener) {
		// Setup may run once per helper; after dispose it cannot run again, as checkNotDisposed
		// throws first.
		checkNotDisposed();
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}

		// The connection's callbacks come later on the main thread; a failed bind below never
		// reaches them.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A dispose before the connection arrives means this listener is never called.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				// asInterface yields null for a null binder, which is reported as billing
				// unavailable.
				if (service == null) {
					listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on the device."));
					return;
				}
				try {
					// Any non-zero store code is passed to the listener unchanged, e.g. 3 when
					// billing is unavailable for this account or device.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onSetupFinished(new IabResult(response, "In-app billing v3 not supported."));
						return;
					}
				} catch (RemoteException e) {
					listener.onSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing."));
					return;
				}
				// Set before the listener runs, so the listener may start an operation at once
				// without checkSetupDone throwing.
				setupDone = true;
				listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Billing service disconnected.");
				// Only the reference is dropped: setupDone stays true, so later inventory and
				// consume operations pass checkSetupDone and then report service unavailable from
				// their null checks.
				service = null;
			}
		};

		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		boolean bound = false;
		try {
			// A false return or a SecurityException both leave bound false, so the listener hears
			// synchronously, inside startSetup, and the connection callbacks do not come.
			bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "Not allowed to bind the billing service: " + e);
		}
		if (!bound) {
			listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the service. The helper can't be used again, and no listener is called afterwards. */
	public void dispose() {
		setupDone = false;
		// When setup never began there is no connection to unbind.
		if (serviceConnection != null && context != null) {
			context.unbindService(serviceConnection);
		}
		// deliver and the connection callback check this flag, so queued listener calls and a late
		// connection are dropped after dispose.
		disposed = true;
		serviceConnection = null;
		service = null;
		purchaseListener = null;
		asyncInProgress = false;
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public boolean isServiceConnected() {
		return service != null;
	}

	/**
	 * Asks the store for the owned purchases and, if querySkuDetails, for the details of the owned
	 * SKUs and of moreSkus. The listener gets the inventory on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final OnInventoryQueryFinishedListener listener) {
		// The checks throw before anything changes, and flagStartAsync marks the helper busy
		// before the thread exists, so a second call right after this one fails at once.
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Read on the calling thread; queryInventory turns a null reference into
		// SERVICE_UNAVAILABLE.
		final IInAppBillingService store = service;
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					// On failure inv stays null, so the listener gets a null inventory along with
					// the failing result.
					inv = queryInventory(store, querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				// The busy flag is cleared only when the listener is about to run on the main
				// thread, so the helper counts as busy until then.
				deliver(new Runnable() {
					public void run() {
						listener.onInventoryQueryFinished(finalResult, finalInv);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	/**
	 * Starts the store's purchase screen for sku with requestCode. The result comes back through
	 * handleActivityResult, which calls the listener. A store refusal calls the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		try {
			// Unlike inventory and consume, this store call runs on the calling thread.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			// A refusal, e.g. ITEM_ALREADY_OWNED (7), ends the operation before the listener runs,
			// so the listener may start another one.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts, so a result that arrives any time later finds them.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			// The fill-in intent is empty and the flag mask, flag values and extra flags are all
			// 0, so the store's PendingIntent is sent as it came.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow."), null);
		}
	}

	/**
	 * Takes the result of the purchase screen. Returns false for results that are not the pending
	 * purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, results with no purchase pending, and results after
		// dispose are left for the caller's other handlers.
		if (disposed || purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}

		OnPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// The operation ends before any listener call below, so every outcome frees the helper for
		// the next operation.
		flagEndAsync();

		// With no data intent the code counts as OK, so resultCode alone decides the next checks;
		// e.g. RESULT_OK with null data passes both and then fails as a bad response.
		int responseCode = (data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromIntent(data));
		// The activity's own cancel and the store's USER_CANCELED code both become the helper's
		// -1005 code, with no purchase.
		if (resultCode == Activity.RESULT_CANCELED || responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// Any result code other than OK and CANCELED, e.g. a custom user value, is reported with
		// that code in the message.
		if (resultCode != Activity.RESULT_OK) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + "."), null);
			return true;
		}
		if (data == null) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result."), null);
			return true;
		}
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
			return true;
		}

		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || dataSignature == null) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing."), null);
			return true;
		}

		Purchase purchase;
		try {
			// Parsed before verification, so a verification failure can still report the purchase
			// and its SKU.
			purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
		} catch (JSONException e) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}

		// A purchase that fails verification still reaches the listener, next to a failing result,
		// so callers must check the result and not only that the purchase is non-null.
		if (!Security.verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + "."), purchase);
			return true;
		}

		listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/** Consumes purchase at the store, so it can be bought again. The listener hears on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Same sequence as queryInventoryAsync: checks, busy flag, then the service read on this
		// thread.
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		final IInAppBillingService store = service;
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(store, purchase);
				deliver(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper consume").start();
	}

	/** A readable name for a response code, the store's or the helper's. */
	public static String getResponseDesc(int code) {
		// Each code maps to "code:text"; a code not listed still gets one, e.g. 42 gives
		// "42:Unknown response".
		switch (code) {
			case BILLING_RESPONSE_RESULT_OK: return "0:OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User canceled";
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service unavailable";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing unavailable";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer error";
			case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item already owned";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
			case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception";
			case IABHELPER_BAD_RESPONSE: return "-1002:Bad response from the store";
			case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
			case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
			case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
			case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
			case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
			default: return code + ":Unknown response";
		}
	}

	// Runs on a background thread.
	private Inventory queryInventory(IInAppBillingService store, boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// store is the reference read when the operation started; null means the service was gone
		// by then.
		if (store == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service not connected.");
		}
		Inventory inv = new Inventory();
		try {
			// Owned purchases come first, since details are then looked up for every owned SKU as
			// well.
			int response = queryPurchases(store, inv);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails) {
				response = querySkuDetails(store, inv, moreSkus);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying prices of items).");
				}
			}
		} catch (RemoteException e) {
			// Checked exceptions from the service and from JSON parsing become IabException codes,
			// so the async caller has one failure type to catch.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inv;
	}

	// Every owned SKU goes into the inventory; its purchase only when the signature checks out.
	private int queryPurchases(IInAppBillingService store, Inventory inv) throws RemoteException, JSONException {
		// null asks for the first page; each answer's token asks for the next, and an empty or
		// missing token ends the loop.
		String continuationToken = null;
		do {
			Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCodeFromBundle(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// All three lists are read by the same index i, so entry i of each list belongs to one
			// purchase.
			if (skus == null || purchaseData == null || signatures == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < purchaseData.size(); i++) {
				// The SKU counts as owned even when its signature fails, so its details are still
				// queried while getPurchase returns null for it.
				inv.addOwnedSku(skus.get(i));
				if (Security.verifyPurchase(signatureBase64, purchaseData.get(i), signatures.get(i))) {
					// A malformed record throws JSONException out of the whole query, which
					// queryInventory reports as a bad response, discarding purchases already
					// added.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
				} else {
					Log.w(TAG, "Owned purchase of " + skus.get(i) + " failed signature verification.");
				}
			}
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	// Details for the owned SKUs and moreSkus; SKUs the store does not know get none.
	private int querySkuDetails(IInAppBillingService store, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Starts from a copy of the owned SKUs; moreSkus entries already in it are skipped, so no
		// SKU is asked for twice.
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// Sent in slices of SKU_DETAILS_BATCH: for 45 SKUs, start takes 0, 20 and 40, sending 20,
		// 20 and then 5 SKUs.
		for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			// The slice is copied into a new ArrayList because putStringArrayList takes an
			// ArrayList, not a List view.
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size()))));
			Bundle details = store.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCodeFromBundle(details);
			// A failing batch stops the loop; details from earlier batches sit in inv, but
			// queryInventory then throws and the inventory is not delivered.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (detailsList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (String json : detailsList) {
				SkuDetails d = new SkuDetails(json);
				// Keyed by the SKU the store returns, so a later entry with the same SKU replaces
				// an earlier one.
				inv.skuMap.put(d.getSku(), d);
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// Runs on a background thread.
	private IabResult consume(IInAppBillingService store, Purchase purchase) {
		// Checked in order before the store is called: item type, then token, then service; e.g. a
		// purchase parsed without purchaseToken has an empty token and gets MISSING_TOKEN (-1007).
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		String token = purchase.getToken();
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token for sku " + purchase.getSku() + ".");
		}
		if (store == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service not connected.");
		}
		try {
			int response = store.consumePurchase(API_VERSION, context.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku() + ".");
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku() + ".");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed sku " + purchase.getSku() + ".");
	}

	// Ends the running operation and calls its listener on the main thread, unless disposed by then.
	private void deliver(final Runnable callListener) {
		mainHandler.post(new Runnable() {
			public void run() {
				// A dispose in between drops the call; the busy flag it would have cleared was
				// already cleared by dispose.
				if (disposed) {
					return;
				}
				flagEndAsync();
				callListener.run();
			}
		});
	}

	// A missing code means OK; the store sends it as an Integer or a Long.
	private static int getResponseCodeFromBundle(Bundle b) {
		Object o = (b == null ? null : b.get(RESPONSE_CODE));
		// A null bundle is a bad response, while a bundle without RESPONSE_CODE counts as OK; a
		// value of any other type, e.g. a String, is also a bad response.
		if (b == null) {
			return IABHELPER_BAD_RESPONSE;
		} else if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	private static int getResponseCodeFromIntent(Intent i) {
		// An intent with no extras gets an empty bundle, which reads as OK rather than as a bad
		// response.
		return getResponseCodeFromBundle(i.getExtras() == null ? new Bundle() : i.getExtras());
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Throws instead of queueing: a caller must wait for the running operation's listener before
	 * starting another, and the message names both operations.
	 */
	private void flagStartAsync(String operation) {
		if (asyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		asyncInProgress = true;
	}

	/**
	 * Reached through deliver on the main thread, or directly from the purchase flow's paths.
	 */
	private void flagEndAsync() {
		asyncOperation = "";
		asyncInProgress = false;
	}
}
