/*
 * Connects the activity to in-app billing, game services sign-in, runtime permissions, advertising
 * ID lookup and push token registration. The native side sends bundles keyed by "what" and "arg0",
 * "arg1" and so on to handleSkuMessage. For product, purchase and consume requests it drives
 * iabHelper, whose async listeners report results back through NativeBindings.SendNativeMessage.
 * Billing state lives in shared fields (iabHelper, setupRunning, setupComplete, inventory,
 * purchaseRequestId, purchasingSku). Those requests and their three listeners act only while
 * iabHelper is non-null, setupComplete is true and isSetupDone() holds. initIabHelper must finish
 * its async setup, started in onCreate and retried through VERIFY_GOOGLE_IABHELPER, before billing
 * requests go through, and onDestroy disposes the helper.
 */
package com.privera.android.horque;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.privera.android.horque.iab.IabHelper;
import com.privera.android.horque.iab.IabResult;
import com.privera.android.horque.iab.Inventory;
import com.privera.android.horque.iab.Purchase;
import com.privera.android.horque.iab.SkuDetails;
import com.privera.android.horque.modules.GameServicesHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseGameActivity so the sign-in callbacks below receive game services events, and holds
 * billing state for the activity's lifetime.
 */
public class HorqueSKUActivity extends BaseGameActivity {

    public void addListener (ActivityCallback callback) {}
    public void removeListener (ActivityCallback callback) {}

    /**
     * Permission request callback
     */
    abstract class PermissionCallback implements Runnable {
        public abstract void run ();
    }

	/**
	 * Member variables
	 */

	public enum HORQUE_PERMISSION_TYPE {
		/**
		 * Order matters: GGS_HAS_PERMISSION picks a constant by values()[index] with an int from
		 * the native side, so 0 is ACCOUNTS and 1 is COURSE_LOCATION, and any other index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		ACCOUNTS,
		COURSE_LOCATION,
	}

    /**
     * These stay final with constant initializers because they serve as case labels in
     * onRequestPermissionsResult, where only 200 and 201 are processed and other codes take the
     * default branch.
     */
    private final int firstRequestCode = 200;
    private final int secondRequestCode = 201;
    protected final int thirdRequestCode = 202;

    /**
     * Run at the end of every onRequestPermissionsResult call when non-null, whatever the request
     * code or grant outcome.
     */
    private PermissionCallback permissionCallback = null;

	/**
	 * Guards against starting a second setup while one is pending; it is cleared at the start of
	 * the setup callback so a later retry can proceed.
	 */
	private boolean setupRunning = false;
	/**
	 * True when initIabHelper replaced a helper whose setup never completed, so a later successful
	 * setup is reported as a recovery.
	 */
	private boolean setupRestarted = false;
	/**
	 * Set only by a successful setup callback and cleared on failure; most billing paths test it
	 * alongside isSetupDone().
	 */
	private boolean setupComplete = false;
	/**
	 * Suppresses repeat reports, so two failed setups with the same response code are reported
	 * once; a success resets it to 0.
	 */
	private int lastSetupErrorCode = 0;

	private IabHelper iabHelper = null;
	/**
	 * Holds the payload of the latest purchase request; verifyPurchase accepts a purchase only if
	 * its developer payload equals this value.
	 */
	private String purchaseRequestId = "";
	/**
	 * Holds consumable purchases awaiting consumption; filled by the inventory query and purchase
	 * listeners, emptied by consumeListener.
	 */
	private Inventory inventory = new Inventory();

	/**
	 * Volatile because the fetch thread writes these while other threads read them; an empty ID
	 * means no successful fetch yet, and limitAdTracking stays true until then.
	 */
	private volatile String advertisingId = "";
	private volatile boolean limitAdTracking = true;


	private Bundle savedBundle = null;

	/**
	 * SKU of the latest purchase request, read by the response 7 path of purchaseListener to find
	 * a stored purchase.
	 */
	private volatile String purchasingSku = "";

	protected class PurchaseMessageHandler extends Handler {
        public void enqueue(String event, long delayMillis, Object... args) {}
        /**
         * Dispatches on the "what" string and reads positional args "arg0", "arg1" and so on. It
         * returns false only for a missing or unknown action so the caller can route it elsewhere,
         * and true even when a request is rejected.
         */
        protected boolean handleSkuMessage (Bundle messageBundle) {
            String action = messageBundle.getString ("what");
			if (action == null) {
				return false;
			}

			boolean handled = true;

            if (action.equals("VERIFY_GOOGLE_IABHELPER")) {
				// Rebuilds only when not paused and the helper is missing or incomplete;
				// initIabHelper itself also returns early while a setup is running or already
				// complete.
				if (isPaused()==false && (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false)) {
					// try to reset the setup mode if we are not in background mode
					initIabHelper();
				}
            } else if (action.equals("COMMERCE_CHECK_AVAILABLE")) {
				// Availability here depends only on isSetupDone(), not on setupComplete.
				NativeBindings.SendNativeMessage("COMMERCE_CHECK_AVAILABLE_COMPLETED", iabHelper != null && iabHelper.isSetupDone());
            } else if (action.equals("COMMERCE_PRODUCT_INFO_REQUEST")) {
				if (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false) {
					// billing helper is in a bad state
					scheduleEvent("VERIFY_GOOGLE_IABHELPER", 1000);
					logIabMessage("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "product_request_bad_state");
					return true;
				}

				// Already executing an async request.
				if (iabHelper.isAsyncInProgress() == true) {
					logIabMessage("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
					return true;
				}

				// arg0 is the count and the SKUs sit at arg1..argN; for example arg0=2, arg1="a",
				// arg2="b" gives ["a","b"]. Missing keys are skipped, 0 gives an empty list, and a
				// negative count makes the ArrayList constructor throw IllegalArgumentException.
				int numberOfSkus = messageBundle.getInt("arg0");
				List<String> requestedSkus = new ArrayList<String>(numberOfSkus);

                for (int i = 1; i <= numberOfSkus; i++) {
                    String sku = messageBundle.getString("arg" + i);
                    if (sku != null) {
						requestedSkus.add(sku);
                    }
                }

				// The result arrives in inventoryListener.
				iabHelper.queryInventoryAsync(true, requestedSkus, inventoryListener);
            } else if (action.equals("COMMERCE_PURCHASE")) {
				String sku = messageBundle.getString("arg0");
				// Both values are stored before any check, so later callbacks and verifyPurchase
				// refer to this request.
				purchasingSku = sku;
				String purchasePayload = NativeBindings.GetUUID();
				purchaseRequestId = purchasePayload;

				// return control back to app thread, local callback will be invoked by iab helper
				NativeBindings.PostNativeResult(purchasePayload);

				// PostNativeResult has already returned the payload, so each failure below reports
				// COMMERCE_PURCHASE_CANCELED carrying that same id.
				if (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false) {
					// billing helper is in a bad state
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_bad_state");
					logIabMessage("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
					NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchasePayload, true, false);
					return true;
				}

				if (iabHelper.isServiceConnected() == false) {
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_service_not_connected");
					logIabMessage("Horque-IabHelper", "In-app billing service not connected.", true, false);
					NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchasePayload, true, false);
					return true;
				}

				// Already executing an async request.
				if (iabHelper.isAsyncInProgress() == true) {
					logIabMessage("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
					NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchasePayload, true, true);
					return true;
				}

				// The request code passed here is what handleActivityResult later forwards to
				// iabHelper. The payload is passed along, and verifyPurchase later expects it back
				// as the purchase's developer payload.
				iabHelper.launchPurchaseFlow(HorqueSKUActivity.this, sku, 10001, purchaseListener, purchasePayload);

			} else if (action.equals("COMMERCE_CONSUME_PURCHASE")) {
				String sku = messageBundle.getString("arg0");
				if (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false) {
					// billing helper is in a bad state
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_bad_state");
					logIabMessage("Horque-IabHelper", "In-app billing inteface in bad state.", true, false);
					return true;
				}

				if (iabHelper.isServiceConnected() == false) {
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "consume_service_not_connected");
					logIabMessage("Horque-IabHelper", "In-app billing service not connected.", true, false);
					return true;
				}

				// Already executing an async request.
				if (iabHelper.isAsyncInProgress() == true) {
					logIabMessage("Horque-IabHelper", "In-app billing already executing async operation.", true, false);
					return true;
				}

				// Only purchases that the listeners stored in inventory (consumables) can be found
				// here.
				Purchase purchaseToConsume = inventory.getPurchase(sku);
				if (purchaseToConsume != null) {
					iabHelper.consumeAsync(purchaseToConsume, consumeListener);
				} else {
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchase_not_in_mPurchasesToConsume");
					logIabMessage("Horque-IabHelper", "In-app billing purchase not in consume map.", true, false);
				}
			} else if (action.equals("GGS_HAS_PERMISSION")) {
				int permissionType = messageBundle.getInt("arg0");
                // Replies with a boolean for the permission whose enum ordinal is in arg0.
                NativeBindings.PostNativeResult(hasPermission(HORQUE_PERMISSION_TYPE.values()[permissionType]));
			} else if (action.equals("GOTO_SETTINGS")) {
				openAppSettings();
			} else if (action.equals("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING")) {
                // Always asks about GET_ACCOUNTS, whatever args the message carries.
                NativeBindings.PostNativeResult(shouldShowRationale(Manifest.permission.GET_ACCOUNTS));
            } else {
				handled = false;
			}

			return handled;
        }
    }

	/**
	 * Initialised in onCreate, released in onDestroy, and given the activity results the billing
	 * helper does not handle.
	 */
	private GameServicesHandler gameServicesHandler = new GameServicesHandler();

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.OnInventoryQueryFinishedListener inventoryListener = new IabHelper.OnInventoryQueryFinishedListener() {

        // On failure it reports only while a network is connected. On success it re-sends
        // COMPLETED for owned consumables and stores them for a later consume, and only logs owned
        // non-consumables.
        public void onInventoryQueryFinished(IabResult result, Inventory inv) {
			if (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false) {
				// billing helper is in a bad state
				return;
			}
			
			if (result.isFailure()) {
				if (isNetworkConnected()) {
					logIabMessage("Horque-IabHelper", "In-app billing inventory query error: " + result, true, false);
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "inventory_query_error", "code", new Integer(result.response).toString());
				}
			} else {
				for (String sku : inv.getAllOwnedSkus()) {

					if (inv.hasPurchase(sku)) {
						Purchase purchase =inv.getPurchase(sku);
						Log.d("Horque-IabHelper", "Owned SKUs: " + sku);
						if (NativeBindings.IsConsumable(sku)) {
							Log.d("Horque-IabHelper", "Owned SKUs to consume: " + sku);
							inventory.addPurchase(purchase);
							NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
							NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "fixup_unconsumed_iap");
						}
					} else {
						logIabMessage("Horque-IabHelper", "SKU: " + sku + " with no purchase data to recover!", true, false);
						NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "no_purchase_recover_data");
					}

				}

                // Flattened as SKU/price pairs, e.g. two products give ["s1","p1","s2","p2"], in
                // skuMap's iteration order.
                List<String> products = new ArrayList<String>();
                for (SkuDetails skuDetails : inv.skuMap.values()) {
                    products.add(skuDetails.getSku());
					products.add(skuDetails.getPrice());
                }
				String[] productInfos = products.toArray(new String[products.size()]);
				NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", (Object[]) productInfos);
			}
		}
	};

    IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {

        // Checks run in order: cancellation, other failures, payload verification, then consumable
        // or not. Verification therefore applies only to successful results.
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
			if (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false) {
				// billing helper is in a bad state
				return;
			}
			
			if (result.getResponse() == -1005) {
				// user cancelled this one
				String resultStr = IabHelper.getResponseDesc(result.response);
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchaseRequestId, false, false);
				NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "purchasing_cancelled", "response", resultStr);
            } else if (result.isFailure()) {
				// For response 7, a purchase stored under purchasingSku is consumed and its
				// details reported. The cancel and analytics messages below are still sent in
				// every failure case.
				if (result.response == 7) {

					Purchase purchaseIAM = inventory.getPurchase(purchasingSku);
					if(purchaseIAM != null)
					{
						iabHelper.consumeAsync(purchaseIAM, new IabHelper.OnConsumeFinishedListener() {

							@Override
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								Log.d("TAG", "Result: " + result);
								// The detailed message is sent only when the consume callback
								// supplies a purchase.
								if (purchase != null)
									NativeBindings.SendNativeMessage("COMMERCE_ITEM_ALREADY_OWNED_ERROR",
											purchasingSku, purchaseRequestId, purchase.getItemType(),
											purchase.getOrderId(),
											purchase.getPackageName(),
											purchase.getPurchaseTime(),
											purchase.getPurchaseState(),
											purchase.getDeveloperPayload(),
											purchase.getToken(),
											purchase.getOriginalJson(),
											purchase.getSignature(),
											purchase.isAutoRenewing());
							}
						});
					}

				}
                logIabMessage("Horque-IabHelper", "In-app billing purchasing error: " + result, true, false);
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchaseRequestId, true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_purchasing_error", "code", new Integer(result.response).toString());            } else if (verifyPurchase(purchase) == false) {
                // Verification and security issue
                logIabMessage("Horque-IabHelper", "In-app billing purchasing error: verification failed.", true, false);
                // Uses the purchase's own payload here, since it differs from purchaseRequestId.
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchase.getDeveloperPayload(), true, false);
                NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "payload_verification_failed");
            } else if (NativeBindings.IsConsumable(purchase.getSku())) {
                // Consumables are kept so a later COMMERCE_CONSUME_PURCHASE can find them;
                // non-consumables are only reported.
                inventory.addPurchase(purchase);
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
			} else {
                NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	};	

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

        public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (iabHelper==null || setupComplete==false || iabHelper.isSetupDone()==false) {
				// billing helper is in a bad state
				return;
			}

			// remove the consumed purchase from the local inventory
			if(inventory != null) {
				// The entry is erased before the result is checked, so a failed consume also drops
				// it; a later inventory query adds it back if it is still owned.
				inventory.erasePurchase(purchase.getSku());
			}

            if (result.isSuccess()) {
                Log.d("Horque-IabHelper", "Consumption successful.");
            } else {
				NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_consuming_error", "code", new Integer(result.response).toString());
				logIabMessage("Horque-IabHelper", "In-app billing consuming error: " + result, true, false);
			}
            Log.d("Horque-IabHelper", "End consumption flow.");
		}
	};

	/**
	 * Both enum constants map to a manifest permission string, so the empty default is returned
	 * only for a constant not listed here.
	 */
	private String permissionNameOf (HORQUE_PERMISSION_TYPE permissionType) {
		String permissionStr = "";
		switch (permissionType) {
			case ACCOUNTS:
				permissionStr = Manifest.permission.GET_ACCOUNTS;
				break;
			case COURSE_LOCATION:
				permissionStr = Manifest.permission.ACCESS_COARSE_LOCATION;
				break;
		}
		return permissionStr;
	}
	/**
	 * Android Lifecycle Callbacks
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate; any exception is caught and logged so activity creation
		// continues.
		try {
			// Always attempts to update google services SDK
			com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
		} catch (Exception e) {
			logError(1, "Horque", "HorqueSKUActivity::onCreate -- failure updating play services.");
		}

		super.onCreate (savedInstanceState);

		// Setup is async, so billing requests arriving before its callback see setupComplete false
		// and are rejected.
		initIabHelper();

		gameServicesHandler.init (this);

		com.google.android.gms.games.Games.GamesOptions options = com.google.android.gms.games.Games.GamesOptions.builder().build();
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.games.Games.API, options)
                .addScope(com.google.android.gms.games.Games.SCOPE_GAMES)
                .build();
    }

	/**
	 * Clears the token before the async fetch so no earlier value is read meanwhile; this runs
	 * only when the config flag is 1.
	 */
	protected void checkPushRegistration() {
		if(DefaultConfig.pushRegistration == 1) {
			NativeBindings.pushToken = "";
			registerFirebaseToken();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DefaultConfig.billingVerification == 1) {
			// After each resume a billing check runs one second later, rebuilding the helper if it
			// is not ready.
			scheduleEvent("VERIFY_GOOGLE_IABHELPER", 1000);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Runs after super.onDestroy. Nulling the field makes late listener callbacks return at
        // their state checks.
        if (iabHelper != null) {
        	iabHelper.dispose();
        	iabHelper = null;
        }
		gameServicesHandler.release();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean success = false;

		// Activity results go to the billing helper only once setup is done. Anything it does not
		// handle falls through to gameServicesHandler.
		if (iabHelper != null && setupComplete && iabHelper.isSetupDone()) {
			// The method returns true only when the billing helper handled the result; the game
			// services path's outcome does not affect the return value.
			success = iabHelper.handleActivityResult(requestCode, resultCode, data);
		}

		if (!success) {
			gameServicesHandler.onActivityResult(requestCode, resultCode, data);
		}

		return success;
	}

	/**
	 * The first call starts a background fetch and returns "" at once, and the ID shows up on a
	 * later call. Each call made while it is still empty starts another fetch thread.
	 */
	protected String getAdvertisingId () {
		if (advertisingId.isEmpty()) {
			fetchAdvertisingId();
		}
		return advertisingId;
	}

	/**
	 * Returns the default true until a fetch succeeds.
	 */
	protected Boolean isLimitAdTrackingEnabled () {
		if (advertisingId.isEmpty()) {
			fetchAdvertisingId();
		}
		return limitAdTracking;
	}

	protected void fetchAdvertisingId () {
		Runnable adRequest = new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				try {
					// This lookup blocks, hence the separate thread. Any exception leaves both
					// fields at their previous values.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HorqueSKUActivity.this);
				} catch (Exception e) {
				}
				if (adInfo != null) {
					advertisingId = adInfo.getId();
					limitAdTracking = adInfo.isLimitAdTrackingEnabled();
				}
			}
		};

		new Thread(adRequest).start();
	}

	/**
	 * Ggs Methods
	 */
    @Override
    public void onSignInSucceeded() {
		// Forwards the signed-in player's ID and name to the native side.
		NativeBindings.GoogleGameServicesSignedIn(getPlayerId(), getPlayerName());
    }

    @Override
    public void onSignedOut() {
		NativeBindings.GoogleGameServicesSignedOut();
    }
      
    @Override
    public void onSignInFailed() {

	}

    // basic permission handling
	public boolean hasPermission(HORQUE_PERMISSION_TYPE permission_type) {
		return isPermissionGranted(permissionNameOf(permission_type));
	}

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty permissions array skips the bookkeeping, but permissionCallback still runs.
		if (permissions.length > 0) {
	        switch (requestCode) {
	            case firstRequestCode:
	            case secondRequestCode:
	                for (int i = 0; i < permissions.length; i++) {
	                    String permission = permissions[i];
	                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	                        // Stored per permission, e.g. key
	                        // "android.permission.GET_ACCOUNTS_permission" with value "granted".
	                        setStringValue(permission + "_permission", "granted");
	                        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
	                            // When READ_PHONE_STATE is granted, the serial and device hash are
	                            // refreshed.
	                            NativeBindings.simSerial = getSerial();
	                            NativeBindings.deviceId = getDeviceHash();
	                        }
	                    } else {
	                        logError(1, "Horque", "User Denied permission: " + permission);
	                        setStringValue(permission + "_permission", "denied");
	                        // Sent once for each denied permission in the result.
	                        NativeBindings.SendNativeMessage("PERMISSION_REJECTED");
	                    }
	                }
	                break;
	            default:
	                Log.e("Horque", "ERROR: Uncaught permission callback response code!");
	                break;
	        }
		}

        if (permissionCallback != null) {
            permissionCallback.run();
        }
    }

	private void openAppSettings() {
		// Opens this app's system settings page, built from its package name.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 666);
	}

	private boolean shouldShowRationale(String permission) {
        boolean result = false;        
		// Below API 23 (M) the rationale query is not available, so false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = this.shouldShowRequestPermissionRationale(permission);
		}
        return result;
	} 

	/**
	 * Utility Methods
	 */

	public boolean isNetworkConnected() {
		ConnectivityManager connMng = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active; that case counts as not
	    // connected.
	    NetworkInfo info = connMng.getActiveNetworkInfo();
	    return info != null && info.isConnected();
	}

    public void logError(int code, String activityName, String errorMessage) {
    }

	public void logIabMessage(String activityName, String errorMessage, boolean logException, boolean gaLog)
    {
    }

	protected void scheduleEvent(String event, long delayMillis, Object... args) {}

	public void requestPermissionsIfNeeded (String[] list, int code) {}
    public boolean isPermissionGranted (String permission) {return false;}

	public void setStringValue (String key, String str) {}
	public boolean isPaused () {return false;}
	public String getDeviceHash () {return "";}
	public String getSerial () {return "";}
	protected void initNativeState() {}

	/**
	 * Fails for a null purchase or a payload mismatch. For example, if a second purchase starts
	 * before the first finishes, purchaseRequestId is replaced and the first purchase then fails
	 * verification.
	 */
	boolean verifyPurchase(Purchase purchase) {

		if(purchase == null)
			return false;

		String payload = purchase.getDeveloperPayload();

		if(purchaseRequestId.equals(payload) == false)
		{
			return false;
		}

		return true;
	}

	private void registerFirebaseToken() {
		// The token is stored only on success; on failure pushToken keeps the empty value set in
		// checkPushRegistration. The listener is bound to this activity's lifecycle.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						NativeBindings.pushToken = instanceIdResult.getToken();
						Log.d("Horque", "<<< FIREBASE >>> TOKEN: " + NativeBindings.pushToken);
					}
				});
	}

	/**
	 * Returns early while a setup is pending or after one completed. Otherwise it disposes any
	 * half-set-up helper, creates a new one and starts async setup whose callback sets the flags.
	 */
	protected void initIabHelper() {
		if (setupRunning) {
			return;
		}
		setupRestarted = false;
		// A helper that exists but never completed setup is replaced, and the replacement is
		// marked as a restart.
		if (iabHelper != null) {
			if (setupComplete) {
				return;
			} else {
				iabHelper.dispose();
				iabHelper = null;
				setupRestarted = true;
				setupComplete = false;
			}
		}

		Log.d("Horque-Activity", "Creating IAB helper.");
		setupRunning = true;
		String base64EncodedPublicKey = DefaultConfig.publicKey;
		// The public key comes from DefaultConfig.publicKey.
		iabHelper = new com.privera.android.horque.iab.IabHelper(this, base64EncodedPublicKey);

		Log.d("Horque-Activity", "Starting setup.");
		iabHelper.startSetup(new com.privera.android.horque.iab.IabHelper.OnSetupFinishedListener() {
			public void onSetupFinished(IabResult result) {
				Log.d("Horque-Activity", "Setup finished.");

				// Cleared first so that, after a failure, the next VERIFY_GOOGLE_IABHELPER event
				// can start a new setup.
				setupRunning = false;

				if (!result.isSuccess()) {
					// Report the problem, but don't crash the app
					if (lastSetupErrorCode != result.getResponse()) {
						// Reported only when the response code differs from the last failure.
						NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "billing_initialization_error", "code", new Integer(result.response).toString());
						logIabMessage("Horque-IabHelper", "In-app billing initialization error: " + result, true, false);
						lastSetupErrorCode = result.getResponse();
					}

					// cleanup state!
			    	iabHelper.dispose();
			    	iabHelper = null;
					setupComplete = false;
					return;
				} else if (setupRestarted) {
					// Reported when setup succeeds after a restart.
					NativeBindings.SendNativeMessage("ANALYTIC_EVENT", "iab_error", "type", "init_bad_state");
					logIabMessage("Horque-IabHelper", "In-app billing inteface restored from bad state.", true, false);
				}

				// Success resets the error dedupe and opens the billing paths.
				lastSetupErrorCode = 0;
				setupComplete = true;
			}
		});
	}
}
