/*
 * Tests the Google build's billing under Robolectric without a Play Store. Each test starts a
 * fresh activity and plays the store's answers straight into Billing's listener methods, then
 * checks the stored settings, the banner, the page bridges and the menu. One test replaces the
 * client with a mock to check what is asked of the store. The tests cover unavailable billing, an
 * owned ad-free purchase, a pending purchase, a failed purchase, and how often the upgrade nag
 * appears.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.Game.bridge;
import static com.lanrador.choicescript.Game.choose;
import static com.lanrador.choicescript.Game.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.lanrador.tallyho.TallyHoActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** No Play Store is here: the store's answers are played to the billing's listener methods. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final ActivityController<TallyHoActivity> controller = Robolectric.buildActivity(TallyHoActivity.class);
	private final ChoiceScriptActivity activity = Game.start(controller);
	/**
	 * The cast requires the Google build, whose billing is Billing.
	 */
	private final Billing billing = (Billing) activity.billing;

	static BillingResult result(int responseCode) {
		return BillingResult.newBuilder().setResponseCode(responseCode).build();
	}

	/** A purchase as the store reports it; purchaseState 4 is a pending one. */
	static Purchase purchase(String sku, int purchaseState) throws JSONException {
		// Builds the JSON that Purchase parses; acknowledged is true, so record sends no
		// acknowledgement to the client.
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
				+ "\",\"purchaseState\":" + purchaseState + ",\"acknowledged\":true}", "signature");
	}

	private void resume() {
		// A pause and resume runs the activity's resume work, and idle lets the tasks it posts
		// finish.
		controller.pause().resume();
		Game.idle();
	}

	@Test
	public void unavailableBillingHidesUpgradeAndTheNag() {
		resume();
		// With no store to connect to, billingSupported must end up false; the default of true
		// makes a missing key fail too.
		assertFalse(activity.getSharedPreferences("settings", 0).getBoolean("billingSupported", true));
		assertFalse(menuTitles(activity).contains("Upgrade"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ownedAdFreeEndsTheAdsAndReloadsOnce() throws JSONException {
		billing.onBillingSetupFinished(result(BillingResponseCode.OK));
		// A completed adfree purchase must switch off the banner and remove the adBridge interface
		// from the page.
		billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree", 0)));
		assertTrue(Game.<IBilling>bridge(activity, "androidBilling").alreadyPurchased("adfree"));
		assertFalse(activity.bannerManager.isBannerEnabled());
		assertNull(bridge(activity, "adBridge"));

		int reloads = shadowOf(activity.appView).getReloadInvocations();
		resume();
		// The first resume after the change reloads the page once; a second resume with nothing
		// changed must not reload again.
		assertEquals(reloads + 1, shadowOf(activity.appView).getReloadInvocations());
		assertFalse(menuTitles(activity).contains("Upgrade"));
		resume();
		assertEquals(reloads + 1, shadowOf(activity.appView).getReloadInvocations());
	}

	@Test
	public void pendingPurchaseDoesNotCount() throws JSONException {
		// No setup answer is needed here, since record writes owned either way; a pending adfree
		// must leave the banner on.
		billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.singletonList(purchase("adfree", 4)));
		assertFalse(billing.alreadyPurchased("adfree"));
		assertTrue(activity.bannerManager.isBannerEnabled());
	}

	@Test
	public void upgradeAsksTheStoreAndAFailedAnswerBuysNothing() throws JSONException {
		billing.onBillingSetupFinished(result(BillingResponseCode.OK));
		// A mock replaces the client so that the calls made to the store can be checked.
		BillingClient store = mock(BillingClient.class);
		billing.client = store;
		resume();
		choose(activity, "Upgrade");
		ArgumentCaptor<SkuDetailsParams> asked = ArgumentCaptor.forClass(SkuDetailsParams.class);
		verify(store).querySkuDetailsAsync(asked.capture(), eq(billing));
		assertEquals(Collections.singletonList("adfree"), asked.getValue().getSkusList());

		billing.onSkuDetailsResponse(result(BillingResponseCode.OK),
				Collections.singletonList(new SkuDetails("{\"productId\":\"adfree\",\"type\":\"inapp\"}")));
		verify(store).launchBillingFlow(eq(activity), any());
		// An error answer with null purchases only logs, so adfree stays unbought and Upgrade
		// stays in the menu.
		billing.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
		assertFalse(billing.alreadyPurchased("adfree"));
		assertTrue(menuTitles(activity).contains("Upgrade"));
	}

	@Test
	public void nagShowsOnceInFiveMinutesWhileBillingIsSupported() {
		billing.onBillingSetupFinished(result(BillingResponseCode.OK));
		// Supported billing with nothing owned makes the nag due; a second resume within five
		// minutes must show no further dialog.
		billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList());
		resume();
		assertEquals("Upgrade to the unlimited version and remove ads?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		int shown = ShadowDialog.getShownDialogs().size();
		resume();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
