package com.lanrador.choicescript;

import android.content.Intent;

/** The purchases of the game, from its store; the page's "androidBilling". */
public interface IBilling {
	/** The time of the last change to what is bought, in milliseconds. */
	long getLastPurchaseChange();

	/** Asks the store whether it can sell; its answer is kept in settings "billingSupported". */
	void maybeCheckBillingSupported();

	/** Reads again what the user owns. */
	void forceRestoreTransactions();

	/** Reads what the user owns, unless that has been read already. */
	void maybeRestoreTransactions();

	boolean alreadyRestoredTransactions();

	void onStart();

	void onStop();

	void purchase(String product);

	boolean alreadyPurchased(String product);

	void consumePurchaseForTesting(String product);

	/** Grants "adfree", or takes the grant back, apart from the store. */
	void updateAdfree(boolean adfree);

	/** Returns whether the billing has handled an activity result. */
	boolean handleActivityResult(int requestCode, int resultCode, Intent intent);
}
