/*
 * Tests the service a companion app messages for this game's purchases and licence. An unknown
 * package gets a null reply. A known one first gets a reply without ready while one store
 * connection opens, then gets its purchases once billing answers. With a pre-purchased product
 * configured, the reply carries the licence response code, and a failed check is tried again.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.vending.licensing.RefusingLicensingService;
import com.lanrador.tallyho.R;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
	/** The app built with a pre-purchased product: the companion app gets the licence answer. */
	public static class LicensedApp extends Application {
		/**
		 * Wraps the resources so that only R.array.prePurchasedProducts reads as {"adfree"}, while
		 * every other lookup goes to the real resources.
		 */
		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return id == R.array.prePurchasedProducts ? new String[] {"adfree"} : super.getStringArray(id);
				}
			};
		}
	}

	/**
	 * Counts the service's onBillingSetupFinished log lines, so a test can tell whether an ask
	 * started one more store connection.
	 */
	private static long storeConnections() {
		return ShadowLog.getLogsForTag("TransferService").stream()
				.filter(log -> log.msg.equals("onBillingSetupFinished")).count();
	}

	@Test
	public void companionGetsItsPurchasesOnceTheStoreAnswers() throws Exception {
		TransferService service = Robolectric.buildService(TransferService.class).create().get();
		Transfer transfer = new Transfer(service);
		assertNull(transfer.ask("com.example.other", 0));

		long connections = storeConnections();
		// Before purchases are known the reply lacks ready, and asking opens exactly one more
		// store connection.
		assertFalse(transfer.ask("com.lanrador.omnibus", 0).containsKey("ready"));
		assertEquals(connections + 1, storeConnections());

		// Only adfree ends up in iaps, mapped to its token, while chapters, built with a different
		// second argument, is left out.
		service.onQueryPurchasesResponse(BillingTest.result(BillingResponseCode.OK),
				Arrays.asList(BillingTest.purchase("adfree", 0), BillingTest.purchase("chapters", 4)));
		Bundle reply = transfer.ask("org.hostedgames.omnibus", 0);
		assertTrue(reply.getBoolean("ready"));
		assertEquals("com.lanrador.tallyho", reply.getString("packageName"));
		// The default app has no pre-purchased products, so the array is empty.
		assertArrayEquals(new String[0], reply.getStringArray("prePurchased"));
		assertEquals(Collections.singletonMap("adfree", "token-adfree"), reply.getSerializable("iaps"));
	}

	@Test
	@Config(application = LicensedApp.class)
	public void licenceAnswerReachesTheCompanionAndAnErrorIsCheckedAfresh() throws Exception {
		Intent licensing = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
		ComponentName store = new ComponentName("com.android.vending", "LicensingService");
		// Every call on this binder throws DeadObjectException, so the licence check fails.
		Binder deadService = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
				throw new DeadObjectException();
			}
		};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(licensing, store, deadService);
		Transfer transfer = new Transfer(Robolectric.buildService(TransferService.class).create().get());
		// Idling runs the work the new service posted to the main looper before the first ask.
		Game.idle();
		// With the failing binder, the reply carries 257 as its response code.
		assertEquals(257, transfer.ask("com.lanrador.omnibus", 0).getInt("responseCode"));

		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				licensing, store, new RefusingLicensingService());
		// After the refusing service is registered, the first ask starts a fresh check and is not
		// ready, and the next reply holds its answer.
		assertFalse(transfer.ask("com.lanrador.omnibus", 0).getBoolean("ready"));
		Bundle reply = transfer.ask("com.lanrador.omnibus", 0);
		assertTrue(reply.getBoolean("ready"));
		assertEquals(RefusingLicensingService.NOT_LICENSED, reply.getInt("responseCode"));
		assertArrayEquals(new String[] {"adfree"}, reply.getStringArray("prePurchased"));
	}
}
