/*
 * Stand-in for Google Play's in-app billing service interface, version 3 (the interface that
 * IInAppBillingService.aidl generates). Only the calls the app's IabHelper makes are declared.
 * Stub and asInterface have the generated shape; there is no cross-process Proxy, because in this
 * host the store runs in the app's own process (see com.privera.standin.StoreStandIn), so
 * asInterface only hands out a local binder's interface and answers null for anything else.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	/**
	 * Has no onTransact, unlike the generated Stub, so calls that arrive through transact reach
	 * none of the methods.
	 */
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}

	/** Answers 0 (OK) when the store serves this API version and item type for the package. */
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle holds "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and "DETAILS_LIST" (JSON strings). */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** The answer holds "RESPONSE_CODE" and, when it is 0, the purchase screen as "BUY_INTENT" (a PendingIntent). */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
	 * "INAPP_DATA_SIGNATURE_LIST" and, when there are more, "INAPP_CONTINUATION_TOKEN". */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** Answers 0 (OK) when the purchase with this token was owned and is consumed now. */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
