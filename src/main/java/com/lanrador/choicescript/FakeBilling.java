package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Billing without a store, for the Amazon build where every known product is pre-purchased: those
 * products count as bought, and "adfree" while the game grants it; there is nothing to buy. The
 * stores' billings extend it with what the store says is owned, kept under choiceScriptParent so that
 * the screens it opens share its purchases.
 */
public class FakeBilling implements IBilling {
	final ChoiceScriptActivity activity;
	private final SharedPreferences purchases;
	private final Set<String> prePurchased;
	boolean restored = false;

	public FakeBilling(ChoiceScriptActivity activity) {
		this(activity, activity.getLocalClassName());
	}

	FakeBilling(ChoiceScriptActivity activity, String choiceScriptParent) {
		this.activity = activity;
		this.purchases = activity.getSharedPreferences("purchases." + choiceScriptParent, Context.MODE_PRIVATE);
		this.prePurchased = new HashSet<>(Arrays.asList(activity.prePurchasedProductList));
	}

	/** The products the store says are owned. */
	Set<String> owned() {
		return new HashSet<>(purchases.getStringSet("owned", Collections.emptySet()));
	}

	/** Records the products the store says are owned and, when that changed, the time of the change. */
	void setOwned(Set<String> owned) {
		if (!owned.equals(owned())) {
			purchases.edit()
					.putStringSet("owned", owned)
					.putLong("lastPurchaseChange", System.currentTimeMillis())
					.commit();
			activity.runOnUiThread(activity::manageAdPurchase);
		}
	}

	void setBillingSupported(boolean supported) {
		activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("billingSupported", supported).commit();
	}

	@Override
	public long getLastPurchaseChange() {
		return purchases.getLong("lastPurchaseChange", 0);
	}

	@Override
	public void maybeCheckBillingSupported() {
		setBillingSupported(false);
	}

	@Override
	public void forceRestoreTransactions() {
		restored = true;
	}

	@Override
	public void maybeRestoreTransactions() {
		if (!restored) {
			forceRestoreTransactions();
		}
	}

	@Override
	public boolean alreadyRestoredTransactions() {
		return restored;
	}

	@Override
	public void onStart() {
		// no store to connect to
	}

	@Override
	public void onStop() {
		// no store to connect to
	}

	@JavascriptInterface
	@Override
	public void purchase(String product) {
		Log.e(activity.LOG_TAG, "Nothing to buy: " + product);
	}

	@JavascriptInterface
	@Override
	public boolean alreadyPurchased(String product) {
		return prePurchased.contains(product) || owned().contains(product)
				|| ("adfree".equals(product) && purchases.getBoolean("adfreeGranted", false));
	}

	@Override
	public void consumePurchaseForTesting(String product) {
		Log.e(activity.LOG_TAG, "Nothing to consume: " + product);
	}

	@JavascriptInterface
	@Override
	public void updateAdfree(boolean adfree) {
		purchases.edit().putBoolean("adfreeGranted", adfree).commit();
		activity.runOnUiThread(activity::manageAdPurchase);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		return false;
	}
}
