/*
 * Sells and restores the game's products through Google Play Billing. maybeCheckBillingSupported
 * builds the client and connects, and a successful setup stores billingSupported and at once
 * queries owned purchases. Completed purchases are recorded into the owned set inherited from
 * FakeBilling and acknowledged when needed. Their tokens are kept so a test purchase can be
 * consumed. Buying takes two steps: purchase asks for the product's details, and
 * onSkuDetailsResponse launches the store's purchase screen.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The Google build's billing, on Google Play Billing: connected from the activity's onStart to its onStop. */
public class Billing extends FakeBilling implements BillingClientStateListener, PurchasesUpdatedListener,
		PurchasesResponseListener, SkuDetailsResponseListener {
	/**
	 * Null before the first connection and again after onStop.
	 */
	BillingClient client;
	/** The purchase token of each owned product. */
	private final Map<String, String> tokens = new HashMap<>();

	public Billing(ChoiceScriptActivity activity, String choiceScriptParent) {
		super(activity, choiceScriptParent);
	}

	private static boolean isOk(BillingResult result) {
		return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	/** Connects to the store unless connected; the store answers in onBillingSetupFinished. */
	@Override
	public void maybeCheckBillingSupported() {
		if (client == null) {
			client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
			client.startConnection(this);
		}
	}

	@Override
	public void onStart() {
		maybeCheckBillingSupported();
	}

	@Override
	public void onStop() {
		if (client != null) {
			client.endConnection();
			// Clearing client lets the next onStart build and connect a fresh one.
			client = null;
		}
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		Log.v(activity.LOG_TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
		setBillingSupported(isOk(billingResult));
		if (isOk(billingResult)) {
			// As soon as the store is reachable, what the user owns is read.
			forceRestoreTransactions();
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.v(activity.LOG_TAG, "onBillingServiceDisconnected");
	}

	@Override
	public void forceRestoreTransactions() {
		// Before setup completes, or after onStop, no query is made and restored stays as it was.
		if (client != null && client.isReady()) {
			client.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
		}
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
		if (isOk(billingResult)) {
			restored = true;
			// Starting from an empty set makes the store's list replace owned, so a product the
			// store no longer lists is dropped.
			record(purchases, new HashSet<>());
		} else {
			Log.e(activity.LOG_TAG, "Couldn't read purchases: " + billingResult.getDebugMessage());
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (isOk(billingResult) && purchases != null) {
			// A purchase made now is added to the owned set instead of replacing it.
			record(purchases, owned());
		} else {
			Log.e(activity.LOG_TAG, "Purchase failed: " + billingResult.getResponseCode());
		}
	}

	/** Adds the completed purchases to owned, acknowledges them, and records owned. */
	private void record(List<Purchase> purchases, Set<String> owned) {
		for (Purchase purchase : purchases) {
			// Pending purchases are skipped here, so they neither count as owned nor get
			// acknowledged.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}
			for (String sku : purchase.getSkus()) {
				owned.add(sku);
				// Only record fills tokens, so consumePurchaseForTesting can consume just products
				// seen by this object.
				tokens.put(sku, purchase.getPurchaseToken());
			}
			if (!purchase.isAcknowledged()) {
				client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken()).build(),
						result -> Log.v(activity.LOG_TAG, "acknowledged " + result.getResponseCode()));
			}
		}
		setOwned(owned);
	}

	@JavascriptInterface
	@Override
	public void purchase(String product) {
		// The details answer arrives in onSkuDetailsResponse, which opens the purchase screen; no
		// purchase happens here.
		client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(product))
				.setType(BillingClient.SkuType.INAPP)
				.build(), this);
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
		if (isOk(billingResult) && skuDetails != null && !skuDetails.isEmpty()) {
			// One SKU was asked for, so the first detail is the product to buy.
			client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
		} else {
			Log.e(activity.LOG_TAG, "Product not found: " + billingResult.getResponseCode());
		}
	}

	@Override
	public void consumePurchaseForTesting(final String product) {
		String token = tokens.get(product);
		// With no token from this store, the fallback only logs.
		if (token == null) {
			super.consumePurchaseForTesting(product);
			return;
		}
		client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, consumed) -> {
			if (isOk(result)) {
				// Only a successful consume drops the product from tokens and owned; setOwned then
				// updates the ads when owned changed.
				tokens.remove(product);
				Set<String> owned = owned();
				owned.remove(product);
				setOwned(owned);
			}
		});
	}
}
