// Stand-in for the in-app billing helper. There is no store here: set-up succeeds, the inventory
// holds no purchase unless a test adds one with addPurchase, and every purchase flow fails.
package com.drarebex.tclib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static Inventory store = new Inventory();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;

	/**
	 * The key is ignored, so no purchase's signature is checked here, unlike the real helper.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {}

	/** For tests only: the store now holds this purchase. */
	public static void addPurchase(Purchase p) {
		store.addPurchase(p);
	}

	/** For tests only: the store holds no purchase again. */
	public static void clearPurchases() {
		store = new Inventory();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		setupDone = true;
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up.");
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), store);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		setupDone = false;
	}
}
