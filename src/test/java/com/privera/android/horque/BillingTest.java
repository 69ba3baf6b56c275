/*
 * Runs the COMMERCE_* purchase flow against StoreStandIn, which each test sets up with billing
 * support, products, owned purchases or an approval for the next purchase. Answers produced on the
 * helper's background thread are polled for with await, while other answers are read from
 * received() right after send. A purchase command posts its payload through result(), and
 * COMMERCE_PURCHASE_CANCELED repeats that payload with two flags, so tests build their expected
 * lines from it. Every purchase the store signs fails verification here, so the approval paths end
 * in cancellations and analytic error events, not completions.
 */
package com.privera.android.horque;

import android.content.Intent;

import com.privera.standin.StoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Play in-app billing: the COMMERCE_* commands through HorqueSKUActivity, the
 * app's IabHelper and the store stand-in. The store holds no key, so a purchase that reaches the
 * signature check fails it. Tests named noBilling* start on a store without billing.
 */
public class BillingTest extends HorqueTestCase
{
	/**
	 * An owned purchase record of the gems product in the store's purchase JSON, with
	 * purchaseState 0 and token t1.
	 */
	private static final String OWNED_GEMS = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.privera.android.horque\",\"productId\":\"gems\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"p\",\"purchaseToken\":\"t1\"}";

	/**
	 * Gives startActivity the running test's method name before the activity starts.
	 */
	@Rule
	public TestName name = new TestName();

	@Before
	@Override
	public void startActivity()
	{
		// Set before super.startActivity, so billing setup done while the activity starts already
		// sees it; a noBilling* test therefore starts without billing.
		StoreStandIn.setBillingSupported(!name.getMethodName().startsWith("noBilling"));
		super.startActivity();
	}

	/** Runs the main thread until the engine received line (answers from the helper's background thread). */
	private void await(String line) throws InterruptedException
	{
		// Up to 500 rounds of about 10 ms, roughly five seconds, before failing with everything
		// received so far.
		for (int i = 0; i < 500; i++)
		{
			// Idles first in each round, so results the background thread posted to the main
			// thread get delivered before the check.
			idle();
			if (received().contains(line))
				return;
			Thread.sleep(10);
		}
		fail("never received " + line + " in " + received());
	}

	/** Answers the purchase screen the store handed out, with the result it carries. */
	private void answerPurchaseScreen()
	{
		// The store started its purchase screen through an IntentSender; the saved intent of its
		// pending intent carries the answer, and StoreStandIn.resultCodeOf gives the matching
		// result code.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent screen = shadowOf(((RoboIntentSender)request.intentSender).getPendingIntent()).getSavedIntent();
		// Passes the original request code back, so the helper can match the result to its pending
		// purchase.
		activity.onActivityResult(request.requestCode, StoreStandIn.resultCodeOf(screen), screen);
		idle();
	}

	@Test
	public void noBillingAtStartIsRepairedByVerify()
	{
		// A start without billing makes the availability check answer false.
		send("COMMERCE_CHECK_AVAILABLE");
		assertTrue(received().contains("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED [false]"));
		StoreStandIn.setBillingSupported(true);
		// Re-verifying the helper once billing is supported turns the next availability answer to
		// true.
		send("VERIFY_GOOGLE_IABHELPER");
		send("COMMERCE_CHECK_AVAILABLE");
		assertTrue(received().contains("SendNativeMessage COMMERCE_CHECK_AVAILABLE_COMPLETED [true]"));
	}

	@Test
	public void noBillingReportsOnceAndCancelsPurchasesAsBadState()
	{
		send("VERIFY_GOOGLE_IABHELPER");
		// Exactly one initialization error event, with code 3, reaches the engine.
		assertEquals(1, Collections.frequency(received(), "SendNativeMessage ANALYTIC_EVENT [iab_error, type, billing_initialization_error, code, 3]"));
		send("COMMERCE_PURCHASE", "coins");
		// Without billing the purchase is cancelled with flags true, false and a
		// purchase_bad_state event.
		String payload = (String)result();
		assertTrue(received().contains("SendNativeMessage ANALYTIC_EVENT [iab_error, type, purchase_bad_state]"));
		assertTrue(received().contains("SendNativeMessage COMMERCE_PURCHASE_CANCELED [" + payload + ", true, false]"));
	}

	@Test
	public void productInfoAnswersKnownProductsAndOwnedOnesFailTheSignatureCheck() throws Exception
	{
		// Marks gems as consumable for this test only; the finally block clears it even when an
		// assertion fails.
		System.setProperty("horque.consumables", "gems");
		try
		{
			StoreStandIn.addProduct("coins", "$0.99");
			StoreStandIn.addOwnedPurchase(OWNED_GEMS, "c2lnbmF0dXJl");
			// 2 is the count of product ids that follow; only coins is known, so the completion
			// lists just coins with its price.
			send("COMMERCE_PRODUCT_INFO_REQUEST", 2, "coins", "unknown");
			await("SendNativeMessage COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED [coins, $0.99]");
			// The owned consumable failed the check, so it is not re-sent for recovery.
			assertTrue(received().contains("SendNativeMessage ANALYTIC_EVENT [iab_error, type, no_purchase_recover_data]"));
			assertFalse(received().toString().contains("COMMERCE_PURCHASE_COMPLETED"));
		}
		finally
		{
			System.clearProperty("horque.consumables");
		}
	}

	@Test
	public void purchaseIsCancelledByTheUser()
	{
		StoreStandIn.addProduct("coins", "$0.99");
		send("COMMERCE_PURCHASE", "coins");
		String payload = (String)result();
		// No approval was set, so the screen's result is a user cancel: response -1005 and flags
		// false, false.
		answerPurchaseScreen();
		assertTrue(received().contains("SendNativeMessage COMMERCE_PURCHASE_CANCELED [" + payload + ", false, false]"));
		assertTrue(received().contains("SendNativeMessage ANALYTIC_EVENT [iab_error, type, purchasing_cancelled, response, -1005:User cancelled]"));
	}

	@Test
	public void purchaseWhileAnotherIsOpenIsBusy()
	{
		// The second purchase starts while the first screen is still open; it is cancelled with
		// flags true, true, and its payload is the result read afterwards.
		send("COMMERCE_PURCHASE", "coins");
		send("COMMERCE_PURCHASE", "coins");
		assertTrue(received().contains("SendNativeMessage COMMERCE_PURCHASE_CANCELED [" + result() + ", true, true]"));
	}

	@Test
	public void approvedPurchaseFailsTheSignatureCheck()
	{
		StoreStandIn.addProduct("coins", "$0.99");
		// Approves the next purchase with a signature that fails verification, giving error -1003
		// and flags true, false.
		StoreStandIn.approveNextPurchase("c2lnbmF0dXJl");
		send("COMMERCE_PURCHASE", "coins");
		String payload = (String)result();
		answerPurchaseScreen();
		assertTrue(received().contains("SendNativeMessage COMMERCE_PURCHASE_CANCELED [" + payload + ", true, false]"));
		assertTrue(received().contains("SendNativeMessage ANALYTIC_EVENT [iab_error, type, billing_purchasing_error, code, -1003]"));
	}

	@Test
	public void purchaseOfOwnedItemIsAlreadyOwned() throws Exception
	{
		StoreStandIn.addOwnedPurchase(OWNED_GEMS, "c2lnbmF0dXJl");
		// The store refuses to sell an owned product, reporting code 7.
		send("COMMERCE_PURCHASE", "gems");
		String payload = (String)result();
		assertTrue(received().contains("SendNativeMessage COMMERCE_PURCHASE_CANCELED [" + payload + ", true, false]"));
		assertTrue(received().contains("SendNativeMessage ANALYTIC_EVENT [iab_error, type, billing_purchasing_error, code, 7]"));
		// No purchase of it is held (none passes the signature check), so none is consumed.
		assertFalse(received().toString().contains("COMMERCE_ITEM_ALREADY_OWNED_ERROR"));
	}

	@Test
	public void consumeOfPurchaseNotHeldIsReported()
	{
		// Consuming a purchase that was never held only sends the
		// purchase_not_in_mPurchasesToConsume event.
		send("COMMERCE_CONSUME_PURCHASE", "coins");
		assertTrue(received().contains("SendNativeMessage ANALYTIC_EVENT [iab_error, type, purchase_not_in_mPurchasesToConsume]"));
	}
}
