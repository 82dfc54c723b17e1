/*
 * Runs the Amazon build under Robolectric with no Appstore present, so the store either stays
 * silent or its answers are played by hand to the listener methods. The first test checks that a
 * failed Appstore leaves billingSupported false and keeps the activity alive. It also checks that
 * Upgrade is hidden, that a hand-fed purchase ends the ads, and that links to the store are
 * rewritten. The second checks that pre-purchasing every product needs no store. The third checks
 * that TransferService hands each recorded receipt to another app.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.Game.bridge;
import static com.lanrador.choicescript.Game.choose;
import static com.lanrador.choicescript.Game.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.lanrador.tallyho.TallyHoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.Map;

/** The Amazon build's tests: mvn test -Dflavor=AMAZON -Dtest='Amazon*'. No Appstore is here. */
@RunWith(RobolectricTestRunner.class)
public class AmazonFlavorTest {
	/** The Amazon build of a game whose every product is pre-purchased. */
	public static class AllPrePurchasedActivity extends TallyHoActivity {
		@Override
		public String[] prePurchasedProducts() {
			// Every known product counts as pre-purchased, so this activity is expected to get
			// FakeBilling instead of AmazonBilling.
			return knownProducts();
		}
	}

	/**
	 * One user for all receipts; the transfer test reads its ID back from a transferred receipt.
	 */
	private static final UserData USER = new UserDataBuilder().setUserId("amazon-user").setMarketplace("US").build();

	/**
	 * Builds a successful purchase of the full SKU given, with a receipt ID derived from it.
	 */
	private static PurchaseResponse purchased(String sku) {
		return new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
				.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
				.setReceipt(new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku)
						.setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
				.build();
	}

	@Test
	public void amazonBuildKeepsRunningWhenTheAppstoreFails() throws Exception {
		ActivityController<TallyHoActivity> controller = Robolectric.buildActivity(TallyHoActivity.class);
		ChoiceScriptActivity activity = Game.start(controller);
		assertTrue(activity.billing instanceof AmazonBilling);
		assertTrue(Game.<FlavorHelper>bridge(activity, "flavor").isAmazon());
		SharedPreferences settings = activity.getSharedPreferences("settings", 0);
		// Polls up to 60 times, 250 ms apart (15 seconds at most), until the failed Appstore
		// answer is stored; the default of true below makes a missing key fail the test.
		for (int wait = 0; wait < 60 && !settings.contains("billingSupported"); wait++) {
			Thread.sleep(250);
			Game.idle();
		}
		assertFalse(settings.getBoolean("billingSupported", true));
		assertFalse(activity.isFinishing());
		// The menu is read after a pause and resume; Upgrade must be absent while billing is
		// unsupported.
		controller.pause().resume();
		assertFalse(menuTitles(activity).contains("Upgrade"));

		((AmazonBilling) activity.billing).onPurchaseResponse(purchased("com.lanrador.tallyho.adfree"));
		assertTrue(activity.billing.alreadyPurchased("adfree"));
		assertFalse(activity.bannerManager.isBannerEnabled());

		choose(activity, "Contact Us");
		assertEquals("mailto:support-tallyho-aaa@studio.example", shadowOf(activity).getNextStartedActivity().getDataString());
		// A link to another app's store page must open the Amazon store page for that app instead.
		shadowOf(activity.appView).getWebViewClient().shouldOverrideUrlLoading(activity.appView,
				"market://details?id=com.lanrador.other&referrer=utm_medium%3Dgame%26utm_source%3Dtallyho");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.lanrador.other&t=YOUR_ASSOCIATE_TAG&ref=tallyho",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void everyProductPrePurchasedNeedsNoStore() {
		ChoiceScriptActivity activity = Game.start(Robolectric.buildActivity(AllPrePurchasedActivity.class));
		assertTrue(activity.billing instanceof FakeBilling);
		assertTrue(Game.<IBilling>bridge(activity, "androidBilling").alreadyPurchased("adfree"));
		assertFalse(activity.bannerManager.isBannerEnabled());
		assertFalse(menuTitles(activity).contains("Upgrade"));
	}

	@Test
	public void transferServiceHandsOnEveryReceipt() throws Exception {
		TransferService service = Robolectric.buildService(TransferService.class).create().get();
		// The user-data request fails first, so the user ID must come from the purchase responses.
		service.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(UserDataResponse.RequestStatus.FAILED).build());
		service.onPurchaseResponse(purchased("com.lanrador.tallyho.adfree"));
		service.onPurchaseResponse(purchased("com.lanrador.tallyho.chapters"));
		Transfer transfer = new Transfer(service);
		Bundle reply = transfer.ask("com.lanrador.omnibus", 0);
		assertTrue(reply.getBoolean("ready"));
		Map<?, ?> iaps = (Map<?, ?>) reply.getSerializable("iaps");
		// Two receipts, keyed by their SKU's last part.
		assertEquals(2, iaps.size());
		JSONObject adfree = new JSONObject((String) iaps.get("adfree"));
		assertEquals("com.lanrador.tallyho.adfree", adfree.getString("sku"));
		assertEquals("amazon-user", adfree.getString("userId"));
		assertTrue(adfree.has("sandbox"));
		assertTrue(iaps.containsKey("chapters"));

		// The same asking app, asking with 1 instead of 0, must be told a purchase is awaited.
		assertTrue(transfer.ask("com.lanrador.omnibus", 1).getBoolean("awaitingPurchase"));
	}
}
