/*
 * Exercises the main game screen in Robolectric. Each test starts a fresh TallyHoActivity with
 * Game.start and then acts as the player (menu choices, Back, Up) or as the page (bridge objects,
 * WebViewClient and WebChromeClient callbacks). It checks what the activity loads into the
 * WebView, which activities it starts, and how its action bar and menu change. A call from the
 * activity into the game shows up as the JavaScript in the WebView's last loaded URL, so tests
 * match on strings such as window.showStats().
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.Game.bridge;
import static com.lanrador.choicescript.Game.choose;
import static com.lanrador.choicescript.Game.loaded;
import static com.lanrador.choicescript.Game.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.tallyho.R;
import com.lanrador.tallyho.TallyHoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * The URL the activity loads the game from, and also the address under which asset pages are
	 * served.
	 */
	private static final String GAME = "https://www.studio.example/assets/mygame/index.html";
	/**
	 * A field, so each test method gets its own controller, because JUnit makes a new instance per
	 * test; tests that recreate use it again to reach the new activity.
	 */
	private final ActivityController<TallyHoActivity> controller = Robolectric.buildActivity(TallyHoActivity.class);

	@Test
	public void startsTheGameWithItsBridgesAndMenu() {
		ChoiceScriptActivity activity = Game.start(controller);
		assertEquals("Tally Ho", activity.getSupportActionBar().getTitle());
		assertEquals(GAME, loaded(activity));
		// The ten names the page expects, and each must be registered on the WebView.
		for (String name : new String[] {"androidStorage", "adBridge", "flavor", "androidQueryString", "androidSound",
				"androidBilling", "urlSupport", "notificationBridge", "statsMode", "closer"}) {
			assertNotNull(name, bridge(activity, name));
		}
		assertFalse(Game.<FlavorHelper>bridge(activity, "flavor").isAmazon());
		// With no forced scene, the query string is just "?".
		assertEquals("?", Game.<ChoiceScriptActivity.QueryString>bridge(activity, "androidQueryString").get());
		// Order matters: the toolbar must list these titles in exactly this sequence.
		assertEquals(Arrays.asList("Show Stats", "Restart", "Achievements", "About", "More Games", "Subscribe", "Blog",
				"Contact Us", "Settings", "Sign In"), menuTitles(activity));

		View splash = activity.findViewById(R.id.splashScreen);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// The splash stays up until the client reports the page finished, and only then is the
		// WebView shown.
		shadowOf(activity.appView).getWebViewClient().onPageFinished(activity.appView, GAME);
		assertEquals(View.GONE, splash.getVisibility());
		assertEquals(View.VISIBLE, activity.appView.getVisibility());
	}

	@Test
	public void storageKeepsSavesFromOldPreferencesAndAcrossRecreation() {
		// commit writes at once, so a save left in the activity's old preferences file is there
		// before start and must still be readable through the storage bridge.
		RuntimeEnvironment.getApplication().getSharedPreferences("TallyHoActivity", 0).edit()
				.putString("old save", "chapter 1").commit();
		ChoiceScriptActivity activity = Game.start(controller);
		FakeLocalStorage storage = bridge(activity, "androidStorage");
		assertEquals("chapter 1", storage.getItem("old save"));
		storage.setItem("save", "chapter 2");

		// recreate destroys and rebuilds the activity, so the bridge is fetched again from
		// controller.get() rather than reused from the destroyed one.
		controller.recreate();
		storage = bridge(controller.get(), "androidStorage");
		assertEquals("chapter 2", storage.getItem("save"));
		storage.removeItem("save");
		assertNull(storage.getItem("save"));
	}

	@Test
	public void statsModeIsLeftByUpBackAndTheGame() {
		ChoiceScriptActivity activity = Game.start(controller);
		ActionBar actionBar = activity.getSupportActionBar();
		// Stats mode retitles the bar, shows Up, empties the menu and tells the page to show
		// stats.
		choose(activity, "Show Stats");
		assertEquals("Stats", actionBar.getTitle());
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(menuTitles(activity).isEmpty());
		assertTrue(loaded(activity).contains("window.showStats()"));

		// A RoboMenuItem carrying android.R.id.home is how the test taps Up.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("Tally Ho", actionBar.getTitle());
		assertTrue(menuTitles(activity).contains("Restart"));

		choose(activity, "Show Stats");
		// Back in stats mode leaves stats rather than finishing the activity.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertEquals("Tally Ho", actionBar.getTitle());
		assertFalse(activity.isFinishing());

		choose(activity, "Show Stats");
		// The test calls the bridge as the page would, then idles so any work the call posts to
		// the main looper runs before the title is read.
		Game.<ChoiceScriptActivity.StatsMode>bridge(activity, "statsMode").returnToGame();
		Game.idle();
		assertEquals("Tally Ho", actionBar.getTitle());
	}

	@Test
	public void statsModeOutlivesRecreationAndSendsTheGameOn() {
		// Stats mode is chosen before recreation, so the new activity has to restore it.
		choose(Game.start(controller), "Show Stats");
		controller.recreate();
		ChoiceScriptActivity activity = controller.get();
		ChoiceScriptActivity.StatsMode stats = bridge(activity, "statsMode");
		assertTrue(stats.get());
		assertEquals("Stats", activity.getSupportActionBar().getTitle());

		// Leaving stats this way must clear the mode and pass all three arguments to the page as
		// quoted JavaScript strings, so "12" stays a string.
		stats.redirectFromStats("chapter2", "duel", "12");
		Game.idle();
		assertFalse(stats.get());
		assertTrue(loaded(activity).contains("window.redirectScene(\"chapter2\",\"duel\",\"12\")"));

		choose(activity, "Show Stats");
		stats.restoreCheckpointFromStats("slot1");
		Game.idle();
		assertFalse(stats.get());
		assertTrue(loaded(activity).contains("window.restoreCheckpoint(\"slot1\")"));
	}

	@Test
	public void restartAsksFirst() {
		ChoiceScriptActivity activity = Game.start(controller);
		// Choosing Restart alone must not reach the page, which is told to restart only after the
		// dialog's positive button is clicked.
		choose(activity, "Restart");
		assertFalse(loaded(activity).contains("restartGame"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertTrue(loaded(activity).contains("window.restartGame()"));
	}

	@Test
	public void menuItemsCallTheGameOrOpenLinks() {
		ChoiceScriptActivity activity = Game.start(controller);
		// Each pair is a menu title and the window function the page must be asked to run for it.
		String[][] callbacks = {{"More Games", "moreGames"}, {"Subscribe", "subscribeLink"}, {"Settings", "textOptionsMenu"}};
		for (String[] callback : callbacks) {
			choose(activity, callback[0]);
			assertTrue(loaded(activity).contains("window." + callback[1] + "()"));
		}
		choose(activity, "Blog");
		assertEquals("http://www.studio.example/blog/", shadowOf(activity).getNextStartedActivity().getDataString());
		choose(activity, "Contact Us");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:support-tallyho-gps@studio.example", mail.getDataString());
		// checkActivities(true) makes Robolectric throw when no app resolves a started intent, so
		// the two choices after it pass only if the activity copes with there being nothing to
		// open them.
		shadowOf(activity.getApplication()).checkActivities(true);
		choose(activity, "Blog");
		choose(activity, "Contact Us");
	}

	@Test
	public void closerGoesBack() {
		ChoiceScriptActivity activity = Game.start(controller);
		Game.<ChoiceScriptActivity.Closer>bridge(activity, "closer").close();
		Game.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksAreRewrittenOrOpenedAndPagesServedFromAssets() throws Exception {
		ChoiceScriptActivity activity = Game.start(controller);
		WebViewClient client = shadowOf(activity.appView).getWebViewClient();
		// A link to the game's own page is claimed (true) without starting any activity.
		assertTrue(client.shouldOverrideUrlLoading(activity.appView, GAME + "#top"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A studio link named after the game is rewritten to its page under /games/.
		assertTrue(client.shouldOverrideUrlLoading(activity.appView, "https://www.studio.example/tallyho"));
		assertEquals("https://www.studio.example/games/tallyho/", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(activity.appView, "https://example.org/"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/", browser.getDataString());
		// The choiceofgamesnook scheme becomes a store shop intent whose extra carries the number
		// after the scheme.
		assertTrue(client.shouldOverrideUrlLoading(activity.appView, "choiceofgamesnook://2940000000001"));
		Intent nook = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", nook.getAction());
		assertEquals("2940000000001", nook.getStringExtra("product_details_ean"));
		// With no app able to open them, these links must still be claimed without throwing.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(activity.appView, "choiceofgamesnook://2940000000001"));
		assertTrue(client.shouldOverrideUrlLoading(activity.appView, "market://details?id=com.example"));

		// Intercepting the game URL returns the page from assets, and the \A delimiter makes
		// Scanner read the whole stream as one token.
		try (InputStream page = client.shouldInterceptRequest(activity.appView, GAME).getData()) {
			assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<h1>Tally Ho</h1>"));
		}
	}

	@Test
	public void alertShowsADialog() {
		ChoiceScriptActivity activity = Game.start(controller);
		// The JsResult is passed as null, and the alert text must still appear as a dialog
		// message.
		shadowOf(activity.appView).getWebChromeClient().onJsAlert(activity.appView, GAME, "No such scene", null);
		assertEquals("No such scene", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void urlSupportAsksTheDevice() {
		ChoiceScriptActivity activity = Game.start(controller);
		String blog = "http://www.studio.example/blog/";
		// Registering a resolver for the blog intent gives isSupported an app to find, while the
		// unknown scheme has none.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(blog)), new ResolveInfo());
		UrlSupportDetector urlSupport = bridge(activity, "urlSupport");
		assertTrue(urlSupport.isSupported(blog));
		assertFalse(urlSupport.isSupported("nosuchscheme://game"));
	}

	@Test
	public void soundPlaysUntilPause() {
		// Every data source reports a 200 ms duration and a zero preparation delay, so play can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ChoiceScriptActivity activity = Game.start(controller);
		SoundPlayer sound = bridge(activity, "androidSound");
		sound.play("chime.wav");
		// The player is kept here because pausing clears sound.player.
		MediaPlayer player = sound.player;
		assertTrue(shadowOf(player).isReallyPlaying());
		// Pausing must release the player: the field becomes null and the player reaches END.
		controller.pause();
		assertNull(sound.player);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void bannerShowsWhileNotAdFree() {
		ChoiceScriptActivity activity = Game.start(controller);
		ViewGroup layout = activity.findViewById(R.id.mainLayout);
		// The banner is expected as the last child of the main layout.
		View banner = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(banner instanceof MaxAdView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(activity.bannerManager.isBannerEnabled());
	}
}
