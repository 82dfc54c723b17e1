/*
 * Hosts a ChoiceScript game in a WebView that serves bundled assets, and connects the page to
 * Android features. onCreate reads product lists and link intercepts from resources, picks a
 * billing implementation by flavor, registers the Java objects the page calls by name (storage,
 * billing, sound, ads, stats mode and others), and then loads getUrl(). Native actions reach the
 * page through callback, which runs a named window function only if the page defines it. The
 * statsMode flag is shared by the menu, back handling, the StatsMode bridge and saved instance
 * state. onResume reloads the page when billing's purchase-change stamp or the stored login flag
 * differs from the last value seen.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.lanrador.tallyho.AchievementsActivity;
import com.lanrador.tallyho.CreditsActivity;
import com.lanrador.tallyho.LoginActivity;
import com.lanrador.tallyho.R;
import com.lanrador.tallyho.UpgradeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ChoiceScriptActivity extends AppCompatActivity {
	/**
	 * Each id also serves as the item's order in addMenu, so menu items sort by these values;
	 * NO_GROUP_ID is a group id, not an item.
	 */
	private static final int NO_GROUP_ID = 0;
	private static final int STATS = 0;
	private static final int UPGRADE = 1;
	private static final int RESTART = 2;
	private static final int ACHIEVEMENTS = 3;
	private static final int ABOUT = 4;
	private static final int MORE_GAMES = 5;
	private static final int SUBSCRIBE = 6;
	private static final int BLOG = 7;
	private static final int CONTACT_US = 8;
	private static final int TEST_CONSUME = 9;
	private static final int OPTIONS = 11;
	private static final int LOGOUT = 12;
	private static final int LOGIN = 13;

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	final String LOG_TAG = getClass().getName();
	/**
	 * Found by reflection in onCreate; while it is null, forceSync does nothing.
	 */
	private Method syncFromRamToFlash = null;
	IBilling billing = null;
	/**
	 * Taken from the launching intent's extra, or from this activity's local class name; passed on
	 * to Billing and to the child activities started from the menu.
	 */
	private String choiceScriptParent = null;
	/**
	 * Written to the instance state bundle and read back in onCreate, so stats mode survives
	 * recreation.
	 */
	private boolean statsMode = false;
	/**
	 * Billing's purchase-change stamp as last seen; onResume reloads the page only when billing
	 * reports a larger value.
	 */
	long lastPurchaseChange = 0;
	boolean lastRegistered = false;
	/**
	 * Time of the last upgrade prompt in milliseconds; starting at 0 lets the first eligible check
	 * show the prompt.
	 */
	private long nagTimer = 0;
	private AdBridge adBridge = null;

	/** Product ids known to the game; "skiponce" entries are not counted as upgrades. */
	private String[] knownProductList;
	String actualProductList;
    String[] prePurchasedProductList;

	Flavor flavor = Flavor.currentFlavor();
    boolean isAmazon = flavor == Flavor.AMAZON;

	public String[] knownProducts() {
		return getResources().getStringArray(R.array.knownProducts);
	}

	public String[] prePurchasedProducts() {
		return getResources().getStringArray(R.array.prePurchasedProducts);
	}

	/**
	 * Walks the XML events and maps each intercept element's src attribute to its dest; if a src
	 * repeats, the later dest wins. On a parse error it logs and returns the entries collected so
	 * far.
	 */
	public Map<String, String> linkIntercepts() {
		Map<String, String> result = new HashMap<>();
		XmlResourceParser xrp = getResources().getXml(R.xml.intercepts);
		try {
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG && "intercept".equals(xrp.getName())) {
					String src = xrp.getAttributeValue(null, "src");
					String dest = xrp.getAttributeValue(null, "dest");
					result.put(src, dest);
				}
				xrp.next();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing intercepts.xml", e);
		}
		return result;
	}

	/** Returns the url to load. */
	public String getUrl() {
		// Its host and /assets/ path match the assetLoader domain and path handler, so the page is
		// served from the app's assets instead of the network.
		return "https://www.studio.example/assets/mygame/index.html";
	}

	/**
	 * Exposed to the page as androidQueryString; the SCREENSHOTS flavor forces the screenshots
	 * scene, and every other flavor gets a bare "?".
	 */
	public QueryString getQueryString() {
		QueryString queryString = new QueryString();
		if (this.flavor == Flavor.SCREENSHOTS) {
			queryString.queryString = "?forcedScene=screenshots";
		} else {
			queryString.queryString = "?";
		}
		return queryString;
	}

	public boolean hasAchievements() {
		return getResources().getBoolean(R.bool.hasAchievements);
	}

	WebViewAssetLoader assetLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);

		// The lists are cached here before billing, the menu and upgrade() read them.
		knownProductList = knownProducts();
		prePurchasedProductList = prePurchasedProducts();
        linkIntercepts = linkIntercepts();

		setContentView(R.layout.main);
		// From API 30 on, content is drawn behind the system bars; the listener below pads
		// mainLayout by the bar insets and returns CONSUMED so child views do not apply the same
		// insets again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
		setSupportActionBar(findViewById(R.id.my_toolbar));
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

			findViewById(R.id.mainLayout).setPadding(
					insets.left,
					insets.top,
					insets.right,
					insets.bottom
			);

			return WindowInsetsCompat.CONSUMED;
		});

		// statsMode must be restored before the action bar is configured, so a recreated activity
		// reopens with the Stats title.
		if (savedInstanceState != null) {
			statsMode = savedInstanceState.getBoolean("statsMode");
		}

		if (statsMode) {
			enableStatsMode();
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
			}
		}

		this.splashScreen = findViewById(R.id.splashScreen);
		appView = findViewById(R.id.appView);
		// Requests to this domain under /assets/ are answered from the app's assets;
		// OverridingWebViewClient passes every request through it.
		assetLoader = new WebViewAssetLoader.Builder()
				.setDomain("www.studio.example")
				.addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();
		WebSettings settings = appView.getSettings();
		appView.setWebChromeClient(new AlertWebChromeClient(this, this));
		appView.setWebViewClient(new OverridingWebViewClient());

		// upgradeAndroidStorage must run before FakeLocalStorage is built on these preferences, so
		// migrated values are already in place.
		this.settings = getSharedPreferences("settings", MODE_PRIVATE);
		upgradeAndroidStorage();

		appView.addJavascriptInterface(new FakeLocalStorage(this, this.settings, settings.getTextZoom()), "androidStorage");
		CookieManager.getInstance().setAcceptThirdPartyCookies(appView,true);

		choiceScriptParent = this.getIntent().getStringExtra("choiceScriptParent");
		if (choiceScriptParent == null) {
			choiceScriptParent = this.getLocalClassName();
		}

		getResources().getString(R.string.mopub_banner);

		AppLovinSdk.getInstance(this).setMediationProvider("max");

		AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
				Log.v(LOG_TAG, "appLovin onSdkInitialized");
			}
		});

		adBridge = new AppLovinAdBridge(this);
		bannerManager = new AppLovinBannerManager(this);

		// Startup fails fast with an exception if any intercept target contains a literal "&amp;".
		for (String target : linkIntercepts.values()) {
			if (target.contains("&amp;")) {
				throw new RuntimeException("Invalid link, &amp; is forbidden: " + target);
			}
		}

		appView.addJavascriptInterface(adBridge, "adBridge");

		// The reflective billing class is loaded only when at least one known product is not
		// pre-purchased. For example, known {adfree} with pre-purchased {adfree} gives
		// FakeBilling.
		if (isAmazon) {
			try {
				Set<String> prePurchasedProducts = new HashSet<>(Arrays.asList(prePurchasedProducts()));
				boolean containsPurchases = false;
				for (String product : knownProducts()) {
					if (!prePurchasedProducts.contains(product)) {
						containsPurchases = true;
						break;
					}
				}
				if (containsPurchases) {
					Class<?> iapClass = Class.forName("com.lanrador.choicescript.AmazonBilling");
					Constructor<?> constructor = iapClass.getConstructor(ChoiceScriptActivity.class, String.class);
					billing = (IBilling) constructor.newInstance(this, choiceScriptParent);
				} else {
					billing = new FakeBilling(this);
				}
			} catch (Exception e) {
				Log.wtf(LOG_TAG, "Couldn't load AmazonBilling", e);
			}
		} else {
			billing = new Billing(this, choiceScriptParent);
		}

		// This snapshot means onResume reloads only for purchase changes made after creation.
		lastPurchaseChange = billing.getLastPurchaseChange();
		billing.maybeCheckBillingSupported();
		manageAdPurchase();
		lastRegistered = this.settings.getBoolean("login", false);

		// Each name given here becomes the global object through which the page's JavaScript calls
		// into that Java object.
		appView.addJavascriptInterface(new FlavorHelper(isAmazon), "flavor");
		appView.addJavascriptInterface(getQueryString(), "androidQueryString");
		soundPlayer = new SoundPlayer(this);
		appView.addJavascriptInterface(soundPlayer, "androidSound");
		appView.addJavascriptInterface(billing, "androidBilling");
		appView.addJavascriptInterface(new UrlSupportDetector(this), "urlSupport");
		appView.addJavascriptInterface(new NotificationBridge(this), "notificationBridge");
		appView.addJavascriptInterface(new StatsMode(), "statsMode");
		appView.addJavascriptInterface(new Closer(), "closer");
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setTextZoom(100);
		appView.setBackgroundColor(Color.TRANSPARENT);
		appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Remote debugging of web contents is turned on only for debuggable builds.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		appView.loadUrl(getUrl());

		// Looks for a declared no-argument method named syncFromRamToFlash and makes it
		// accessible; when none is found, the field stays null and forceSync is a no-op.
		try {
			for (Method method : CookieSyncManager.class.getDeclaredMethods()) {
				if ("syncFromRamToFlash".equals(method.getName()) && method.getParameterTypes().length == 0) {
					syncFromRamToFlash = method;
					break;
				}
			}
			syncFromRamToFlash.setAccessible(true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't get syncFromRamToFlashMethod", e);
		}

		// getInstance throws IllegalStateException before any instance has been created, and in
		// that case one is created for this context.
		try {
			csm = CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			csm = CookieSyncManager.createInstance(this);
		}
		forceSync();

		billing.forceRestoreTransactions();

		setupBackPressedCallback();
	}

	private ImageView splashScreen;
	WebView appView;
	private CookieSyncManager csm;
	private SharedPreferences settings;
	private SoundPlayer soundPlayer;
	private OnBackPressedCallback backPressedCallback;

	/**
	 * One-time migration, guarded by the firstRun flag, that copies the activity's own preferences
	 * into the shared "settings" file. Only String, Integer, Long, Boolean and Float values are
	 * copied; any other type, such as a string set, is logged and skipped. commit writes
	 * synchronously, so the reads that follow see the copied values.
	 */
	private void upgradeAndroidStorage() {
		if (settings.getBoolean("firstRun", true)) {
			Map<String, ?> oldSettings = getPreferences(MODE_PRIVATE).getAll();
			SharedPreferences.Editor editor = settings.edit();
			for (Map.Entry<String, ?> entry : oldSettings.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				} else {
					Log.e(LOG_TAG, "Couldn't upgrade " + key + " of type " + value.getClass() + ": " + value);
				}
			}
			editor.putBoolean("firstRun", false);
			editor.commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}
	
	/* Called to retrieve per-instance state from an activity before being killed
	 * so that the state can be restored in onCreate or onRestoreInstanceState 
	 * (the Bundle populated by this method will be passed to both)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state and the statsMode flag go into the same bundle; forceSync persists
		// cookies before the process may be killed.
		appView.saveState(outState);
		outState.putBoolean("statsMode", statsMode);
		forceSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(LOG_TAG, "onStart");
		if (billing != null) {
            billing.onStart();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(LOG_TAG, "onResume");
		if (billing != null) {
			// A purchase change takes priority: the login flag is compared only when no purchase
			// reload happened, so a single resume never reloads twice.
			billing.maybeRestoreTransactions();

			manageAdPurchase();
			maybeNag();
			
			if (lastPurchaseChange < billing.getLastPurchaseChange()) {
				lastPurchaseChange = billing.getLastPurchaseChange();
				appView.reload();
			} else {
				boolean newlyLoggedIn = settings.getBoolean("login", false);
				if (lastRegistered != newlyLoggedIn) {
					lastRegistered = newlyLoggedIn;
					appView.reload();
				}	
			}
		}

		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// clear any earlier choicescript notifications
			nm.cancelAll();
		}		
		
		// Makes onPrepareOptionsMenu run again, so the Upgrade and sign-in items reflect the
		// latest purchases and login.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Prompts only when the upgradeNag resource is on, billing has already restored transactions,
	 * adfree is not owned and billing is supported, and more than 300000 ms have passed since the
	 * last prompt. For example, a prompt at time t is followed by none on a resume at t+4 min, and
	 * by another at t+6 min.
	 */
	protected void maybeNag() {
		if (!getResources().getBoolean(R.bool.upgradeNag)) {
			return;
		}
		if (billing == null || !billing.alreadyRestoredTransactions()) {
			return;
		}
		boolean billingSupported = settings.getBoolean("billingSupported", true);
		if (!(purchasedAdFree() || !billingSupported)) {
			long now = System.currentTimeMillis();
			if (now - nagTimer > 300000) { // 5 minutes
				nagTimer = now;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Upgrade to the unlimited version and remove ads?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						upgrade();
					}
				});
				// null listener to dismiss
				builder.setNegativeButton("No, Thanks", null);
				builder.show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(LOG_TAG, "onStop");
		if (billing != null) {
			billing.onStop();
		}
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.bannerManager != null) {
			this.bannerManager.destroy();
		}
		if (adBridge != null) {
			adBridge.destroy();
		}
	}

	/**
	 * Stop any audio when it's stopped/paused
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.v(LOG_TAG, "onPause");
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In stats mode the menu is left empty; only the home arrow, handled in
		// onOptionsItemSelected, remains.
		if (statsMode) {
			return true;
		}

		if (getResources().getBoolean(R.bool.showStats)) {
			addMenu(menu, STATS, "Show Stats")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// Upgrade appears only while some product other than skiponce is still unpurchased.
		if (!purchasedEverything()) {
			addMenu(menu, UPGRADE, "Upgrade").setIcon(R.drawable.upgrade); 
		}
		
		addMenu(menu, RESTART, "Restart").setIcon(android.R.drawable.ic_menu_revert);
		if (hasAchievements()) {
			addMenu(menu, ACHIEVEMENTS, "Achievements");
		}
		addMenu(menu, ABOUT, "About");
		addMenu(menu, MORE_GAMES, "More Games");
		addMenu(menu, SUBSCRIBE, "Subscribe");
		addMenu(menu, BLOG, "Blog");
		addMenu(menu, CONTACT_US, "Contact Us");

		addMenu(menu, OPTIONS, "Settings");

		// The Test Consume item appears only when the consumeForTesting string resource is
		// non-empty.
		if (!getResources().getString(R.string.consumeForTesting).isEmpty()) {
			addMenu(menu, TEST_CONSUME, "Test Consume");
		}
		
		return true;
	}

	private MenuItem addMenu(Menu menu, int id, String label) {
		// The id is passed as both the item id and its order.
		return menu.add(NO_GROUP_ID, id, id, label);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (statsMode) {
			return true;
		}

		// Runs each time the menu is shown. It adds or removes Upgrade and switches between Sign
		// In and Sign Out; billingSupported defaults to true when the key has never been stored.
		boolean billingSupported = settings.getBoolean("billingSupported", true);

		boolean loggedIn = settings.getBoolean("login", false);

		if (purchasedEverything() || !billingSupported) {
			menu.removeItem(UPGRADE);
		} else {
			if (menu.findItem(UPGRADE) == null) {
				menu.add(NO_GROUP_ID, UPGRADE, UPGRADE, "Upgrade");
			}
		}
		
		if (loggedIn) {
			menu.removeItem(LOGIN);
			if (menu.findItem(LOGOUT) == null) {
				addMenu(menu, LOGOUT, "Sign Out");
			}
		} else {
			menu.removeItem(LOGOUT);
			if (menu.findItem(LOGIN) == null) {
				addMenu(menu, LOGIN, "Sign In");
			}
		}		

		return true;
	}
	
	/**
	 * Counts products other than skiponce and opens UpgradeActivity as soon as a second one is
	 * found; otherwise it buys the first known product directly. For example, {skiponce, adfree,
	 * bonus} reaches a count of 2 at bonus and opens the screen, while {adfree} purchases adfree.
	 */
	private void upgrade() {
		manageAdPurchase();
		int upgradesPossible = 0;
		for (String product : knownProducts()) {
			if (!"skiponce".equals(product)) {
				upgradesPossible++;
				if (upgradesPossible > 1) {
					Intent intent = new Intent(this, UpgradeActivity.class);
					intent.putExtra("choiceScriptParent", choiceScriptParent);
					startActivity(intent);
					return;
				}
			}
		}
		billing.purchase(knownProductList[0]);
	}


	/** Opens a link or address in another app; with none on the device to take it, nothing opens. */
	private void startOtherApp(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No app for " + intent, e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case STATS:
				enableStatsMode();
				callback("showStats");
				return true;
			case RESTART:
				AlertDialog.Builder restart = new AlertDialog.Builder(this);
				restart.setMessage("Restart the game from the beginning? Are you sure?");
				restart.setTitle("Start over?");
				restart.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback("restartGame");
					}
				});
				restart.setNegativeButton("Cancel", null);  // null listener to dismiss
				restart.show();
				return true;
			case CONTACT_US:
				// Builds a mailto address from the last segment of the runtime class's package and
				// a suffix that depends on the flavor.
				String[] split = this.getClass().getPackage().getName().split("\\.");
				StringBuilder emailAddress = new StringBuilder("mailto:support-");
				emailAddress.append(split[split.length - 1]);
				emailAddress.append('-');
				emailAddress.append(isAmazon ? "aaa" : "gps");
				emailAddress.append("@studio.example");
				startOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse(emailAddress.toString())));
				return true;
			case MORE_GAMES:
				callback("moreGames");
				return true;
			case SUBSCRIBE:
				callback("subscribeLink");
				return true;
			case ACHIEVEMENTS:
				Intent intent = new Intent(this, AchievementsActivity.class);
				intent.putExtra("choiceScriptParent", choiceScriptParent);
				startActivity(intent);
				return true;
			case ABOUT:
				startActivity(new Intent(this, CreditsActivity.class));
				return true;
			case BLOG:
				startOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/blog/")));
				return true;
			case UPGRADE:
				upgrade();
				return true;
			case TEST_CONSUME:
				billing.consumePurchaseForTesting(getResources().getString(R.string.consumeForTesting));
				return true;
			case OPTIONS:
				callback("textOptionsMenu");
				return true;
			case LOGIN:
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.putExtra("choiceScriptParent", choiceScriptParent);
				startActivity(loginIntent);
				return true;
			case LOGOUT: {
				// Sign-out needs the stored store account name, because the login value is also
				// kept under a key built from that name; without a name, nothing changes.
				String accountName = settings.getString("storeName", null);
				if (accountName != null) {
					settings.edit()
							// login value stored for this store
							.remove("PS" + accountName + "PSlogin")
							.remove("login")
							.commit();
					// Clears ad-free status, reloads the page so the game sees the signed-out
					// state, and rebuilds the menu so Sign In returns.
					billing.updateAdfree(false);
					lastRegistered = false;
					appView.reload();
					supportInvalidateOptionsMenu();
				}
				return true;
			}
			default:
				break;
		}
		// The action bar's home arrow is shown only in stats mode, where it leaves stats.
		if (item.getItemId() == android.R.id.home && statsMode) {
			disableStatsMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In stats mode, back leaves stats. Otherwise the callback disables itself for one dispatch so
	 * the default back handling runs, then re-enables itself for the next press.
	 */
	private void  setupBackPressedCallback() {
		backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (statsMode) {
					disableStatsMode();
				} else {
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
					setEnabled(true);
				}

			}
		};
		getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
	}

	private void disableStatsMode() {
		disableStatsMode(true);
	}

	/**
	 * The page toggles its stats view on showStats, so it is notified only when the native side
	 * leaves stats; bridge calls that already navigate pass false. statsMode is cleared even when
	 * there is no action bar.
	 */
	private void disableStatsMode(boolean notifyGame) {
		statsMode = false;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle(getResources().getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
		if (notifyGame) {
			callback("showStats"); // toggle
		}
		supportInvalidateOptionsMenu();
	}

	public boolean shouldShowTitle() {
		return true;
	}

	private void enableStatsMode() {
		statsMode = true;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle("Stats");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Invokes the reflectively found method on the cookie sync manager; failures are only logged.
	 */
	private void forceSync() {
		if (this.syncFromRamToFlash != null) {
			Log.v(LOG_TAG, "Forcing cookie synchronization");
			try {
				this.syncFromRamToFlash.invoke(csm);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to syncFromRamToFlashMethod", e);
			}
		}
	}

	boolean purchasedAdFree() {
		return this.billing.alreadyPurchased("adfree");
	}

	/**
	 * skiponce is ignored, and an empty product list counts as everything purchased.
	 */
	private boolean purchasedEverything() {
		for (String product : knownProductList) {
			if (!"skiponce".equals(product) && !billing.alreadyPurchased(product)) {
				return false;
			}
		}
		return true;
	}

	BannerManager bannerManager;

	/**
	 * Called from onCreate, onResume and upgrade(). With adfree owned it hides the banner and
	 * destroys the ad bridge; otherwise it shows the banner if it is not already showing.
	 */
	void manageAdPurchase() {
		Log.v(LOG_TAG, "QZX manage ad purchase " + bannerManager.isBannerEnabled());
		if (purchasedAdFree()) {
			if (bannerManager.isBannerEnabled()) {
				Log.v(LOG_TAG, "QZX hiding banner");
				bannerManager.hideBanner();
			}
			if (adBridge != null) {
				adBridge.destroy();
			}
		} else {
			if (!bannerManager.isBannerEnabled()) {
				bannerManager.showBanner();
			}
		}
	}

	/**
	 * Arguments are joined with commas and inserted as raw JavaScript, so callers must pass
	 * literals. For example, callback("restoreCheckpoint", "\"2\"") runs
	 * window.restoreCheckpoint("2"). The script runs on the UI thread because bridge methods
	 * arrive on another thread, and page errors surface as an alert.
	 */
	void callback(String name, String... args) {
		StringBuilder argString = new StringBuilder();
		boolean first = true;
		for (String arg : args) {
			if (first) {
				first = false;
			} else {
				argString.append(',');
			}
			argString.append(arg);
		}
		final String js = "if (window." + name + ") try {window." + name + "(" + argString.toString() + ");} catch (e) { alert(e);}";
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(LOG_TAG, "JsCallback: " + js);
				appView.loadUrl("javascript:" + js);
			}
		});
	}

	/**
	 * Gives {@link IBilling} the first chance to handle an activity result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		if (billing != null) {
			if (billing.handleActivityResult(requestCode, resultCode, intent)) {
				Log.d(LOG_TAG, "onActivityResult handled by billing.");
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public boolean isSecondaryActivity() {
		return false;
	}
	
	public class QueryString {
		public String queryString;

		@JavascriptInterface
		public String get() {
			return queryString;
		}
	}

	private class OverridingWebViewClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The loader returns null for URLs outside its domain and path, which lets the WebView
			// load them normally.
			return assetLoader.shouldInterceptRequest(Uri.parse(url));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(LOG_TAG, "Who should handle: " + url);
			if (url == null) {
				return true;
			}
			if ("about:blank".equals(url)) {
				return true;
			}
			if (url.startsWith(getUrl()) && view.getUrl().startsWith(getUrl())) {
				return true;
			} else if (url.startsWith("file:///")) {
				return false;
			} else {
				if (linkIntercepts.containsKey(url)) {
					url = linkIntercepts.get(url);
					Log.v(LOG_TAG, "Intercepted: " + url);
				}
				if (isAmazon) {
					Log.v(LOG_TAG, "Amazon");
					// Group 1 is the id value and group 2 is whatever follows the encoded
					// utm_source marker; for example, an id of com.x with a referrer ending in
					// %26utm_source%3Dmenu yields com.x and menu.
					Matcher matcher = marketUrlPattern.matcher(url);
					if (matcher.find()) {
						url = "http://www.amazon.com/gp/mas/dl/android?p=" + matcher.group(1) + "&t=YOUR_ASSOCIATE_TAG&ref=" + matcher.group(2);
						Log.v(LOG_TAG, "Amazon reintercepted");
					} else {
						Log.v(LOG_TAG, "No match");
					}
				}

				// For this scheme, the text after the scheme prefix is sent as an extra on a
				// custom action rather than opened as a web link.
				if (url.startsWith("choiceofgamesnook://")) {
					final String PRODUCT_DETAILS_ACTION = "com.bn.sdk.shop.details";

					final String EXTRA_PARAMETER_EAN = "product_details_ean";
					String ean = url.substring("choiceofgamesnook://".length());
					Intent intent = new Intent();
					intent.setAction(PRODUCT_DETAILS_ACTION);
					intent.putExtra(EXTRA_PARAMETER_EAN, ean);
					startOtherApp(intent);
					return true;
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The flag is needed so the viewer can be started as a new task from this
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startOtherApp(intent);
					return true;
				}
			}
		}
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.v(LOG_TAG, "onPageFinished " + url);
			// The splash image covers the WebView until the first page finishes loading.
			appView.setVisibility(View.VISIBLE);
			splashScreen.setVisibility(View.GONE);
		}
	}

	Map<String, String> linkIntercepts;

	/**
	 * Bridge for the stats page. Its navigation methods switch to the UI thread and leave stats
	 * mode without notifying the page, because the page then navigates by itself through callback.
	 */
	class StatsMode {

		@JavascriptInterface
		public boolean get() {
			return statsMode;
		}

		@JavascriptInterface
		public void redirectFromStats(final String scene, final String label, final String originLine) {
			runOnUiThread(new Runnable() {
				private String quote(String string) {
					// Wraps the value in double quotes so it reaches callback as a JavaScript
					// string literal.
					return '"' + string + '"';
				}

				@Override
				public void run() {
					disableStatsMode(false);
					Log.v(LOG_TAG, "QZX scene " + scene);
					Log.v(LOG_TAG, "QZX label " + label);
					Log.v(LOG_TAG, "QZX originLine " + originLine);
					callback("redirectScene", quote(scene), quote(label), quote(originLine));
				}
			});
		}

		@JavascriptInterface
		public void restoreCheckpointFromStats(final String slot) {
			runOnUiThread(new Runnable() {
				private String quote(String string) {
					return '"' + string + '"';
				}

				@Override
				public void run() {
					disableStatsMode(false);
					Log.v(LOG_TAG, "QZX slot " + slot);
					callback("restoreCheckpoint", quote(slot));
				}
			});
		}

		@JavascriptInterface
		public void returnToGame() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses the notifying variant, so the page receives the showStats toggle and
					// closes its stats view.
					disableStatsMode();
				}
			});
		}
	}
	/**
	 * Matches market details links with a referrer containing an encoded utm_source parameter;
	 * used only by the AMAZON flavor rewrite.
	 */
	private static final Pattern marketUrlPattern = Pattern.compile("^market://details\\?id=([^&]*)&referrer=.*?%26utm_source%3D(.*)$");

	class Closer {
		@JavascriptInterface
		public void close() {
			// Runs the same back dispatch as the back key, so in stats mode this leaves stats
			// instead of closing the activity.
			ChoiceScriptActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						getOnBackPressedDispatcher().onBackPressed();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error pressing back button", e);
					}
				}
			});
		}
	}
}
