/*
 * Tests the screens the game opens from its menu. A field initialiser starts one TallyHoActivity,
 * so every test method gets a freshly started game. Each test chooses a menu item and follows the
 * started intent into the secondary activity, checking the scene it forces and the purchases it
 * inherits. The sign-in test checks how the menu, the stored login and the ad-free state change.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.Game.bridge;
import static com.lanrador.choicescript.Game.choose;
import static com.lanrador.choicescript.Game.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.lanrador.tallyho.AchievementsActivity;
import com.lanrador.tallyho.CreditsActivity;
import com.lanrador.tallyho.LoginActivity;
import com.lanrador.tallyho.TallyHoActivity;
import com.lanrador.tallyho.UpgradeActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final ActivityController<TallyHoActivity> controller = Robolectric.buildActivity(TallyHoActivity.class);
	/**
	 * Field initialisers run in order, so controller exists before game is started with it.
	 */
	private final ChoiceScriptActivity game = Game.start(controller);

	/**
	 * The intent must name screenClass and its parent, and the screen built from it must load the
	 * same game URL, force the given scene, and already know adfree as purchased.
	 */
	private <T extends ChoiceScriptActivity> void assertShowsScene(Intent intent, Class<T> screenClass, String scene) {
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		assertEquals("TallyHoActivity", intent.getStringExtra("choiceScriptParent"));
		ChoiceScriptActivity screen = Game.start(Robolectric.buildActivity(screenClass, intent));
		assertEquals("https://www.studio.example/assets/mygame/index.html", Game.loaded(screen));
		assertEquals("?forcedScene=" + scene, Game.<ChoiceScriptActivity.QueryString>bridge(screen, "androidQueryString").get());
		assertTrue(screen.billing.alreadyPurchased("adfree"));
	}

	/**
	 * The parent's billing is told adfree is bought before any screen opens, so each screen can be
	 * checked for inheriting it.
	 */
	@Test
	public void secondaryScreensShowTheirSceneWithTheParentsPurchases() throws JSONException {
		((Billing) game.billing).onQueryPurchasesResponse(BillingTest.result(BillingResponseCode.OK),
				Collections.singletonList(BillingTest.purchase("adfree", 0)));
		choose(game, "Achievements");
		assertShowsScene(shadowOf(game).getNextStartedActivity(), AchievementsActivity.class, "achievements");
		choose(game, "Sign In");
		assertShowsScene(shadowOf(game).getNextStartedActivity(), LoginActivity.class, "login");
		// Upgrade has no menu item here, so its intent is built by hand with the same parent
		// extra.
		Intent upgrade = new Intent(game, UpgradeActivity.class).putExtra("choiceScriptParent", "TallyHoActivity");
		assertShowsScene(upgrade, UpgradeActivity.class, "upgrade");
	}

	@Test
	public void aboutShowsTheCredits() {
		choose(game, "About");
		Intent about = shadowOf(game).getNextStartedActivity();
		assertEquals(CreditsActivity.class.getName(), about.getComponent().getClassName());
		Activity credits = Robolectric.buildActivity(CreditsActivity.class, about).setup().get();
		// The credits text is expected as the first child of the content view.
		TextView text = (TextView) ((android.view.ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("Tally Ho\n\n"));
		assertTrue(text.getText().toString().contains("Thank you for playing."));
	}

	@Test
	public void signingInAndOut() {
		SharedPreferences settings = game.getSharedPreferences("settings", 0);
		FakeLocalStorage storage = bridge(game, "androidStorage");
		// Storing a login key makes the next pause and resume reload the page once and swap Sign
		// In for Sign Out.
		storage.setItem("PSmystorePSlogin", "player");
		int reloads = shadowOf(game.appView).getReloadInvocations();
		controller.pause().resume();
		assertEquals(reloads + 1, shadowOf(game.appView).getReloadInvocations());
		assertTrue(menuTitles(game).contains("Sign Out"));
		assertFalse(menuTitles(game).contains("Sign In"));

		// Removing another store's login key must leave the login setting on.
		storage.removeItem("PSotherstorePSlogin");
		assertTrue(settings.getBoolean("login", false));

		// Signing out must remove the stored login, drop ad-free, reload once more and bring Sign
		// In back.
		game.billing.updateAdfree(true);
		assertTrue(game.purchasedAdFree());
		choose(game, "Sign Out");
		assertFalse(settings.contains("PSmystorePSlogin"));
		assertFalse(game.purchasedAdFree());
		assertEquals(reloads + 2, shadowOf(game.appView).getReloadInvocations());
		assertTrue(menuTitles(game).contains("Sign In"));
		assertFalse(menuTitles(game).contains("Sign Out"));
	}
}
