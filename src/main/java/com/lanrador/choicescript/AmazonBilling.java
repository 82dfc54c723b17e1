/*
 * Connects the game's purchases to the Amazon Appstore. Requests go out through PurchasingService,
 * and answers come back to the listener methods registered in the constructor. The user-data
 * answer decides whether billing is supported. Purchase updates are read page by page until
 * hasMore is false, and only then is restored set. A successful purchase is recorded and reported
 * as fulfilled. Receipts are folded into the owned set inherited from FakeBilling, which
 * alreadyPurchased reads.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The Amazon build's billing, on the Amazon Appstore SDK; loaded by name. A product is sold as the SKU
 * "package name.product", and a receipt that is not cancelled counts as owned under its SKU's last part.
 */
public class AmazonBilling extends FakeBilling implements PurchasingListener {
	public AmazonBilling(ChoiceScriptActivity activity, String choiceScriptParent) {
		super(activity, choiceScriptParent);
		PurchasingService.registerListener(activity.getApplicationContext(), this);
	}

	@Override
	public void maybeCheckBillingSupported() {
		PurchasingService.getUserData();
	}

	@Override
	public void forceRestoreTransactions() {
		PurchasingService.getPurchaseUpdates(true);
	}

	@JavascriptInterface
	@Override
	public void purchase(String product) {
		// The store knows a product by its SKU, so "adfree" is asked for as the package name
		// followed by ".adfree".
		PurchasingService.purchase(activity.getPackageName() + "." + product);
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		Log.v(activity.LOG_TAG, "onUserDataResponse " + userDataResponse.getRequestStatus());
		setBillingSupported(userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.v(activity.LOG_TAG, "onPurchaseUpdatesResponse " + response.getRequestStatus());
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			record(response.getReceipts());
			// Further pages are fetched with reset false, so the store carries on from where it
			// stopped. restored becomes true only after the last page, and a failed response
			// leaves it unchanged.
			if (response.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			} else {
				restored = true;
			}
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.v(activity.LOG_TAG, "onPurchaseResponse " + response.getRequestStatus());
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			record(Collections.singletonList(response.getReceipt()));
			// The receipt is recorded before fulfillment is reported, so the product already
			// counts as owned when the store is told it was delivered.
			PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
		}
	}

	private void record(List<Receipt> receipts) {
		Set<String> owned = owned();
		for (Receipt receipt : receipts) {
			// Splitting on dots and taking the last part maps "com.lanrador.tallyho.adfree" back
			// to "adfree"; a SKU with no dot is kept whole.
			String[] sku = receipt.getSku().split("\\.");
			if (receipt.isCanceled()) {
				owned.remove(sku[sku.length - 1]);
			} else {
				owned.add(sku[sku.length - 1]);
			}
		}
		setOwned(owned);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		// product data is not asked for
	}
}
