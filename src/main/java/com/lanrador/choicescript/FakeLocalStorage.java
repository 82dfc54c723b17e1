package com.lanrador.choicescript;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game's localStorage, as the page's "androidStorage": kept in the "settings" preferences so that
 * saves outlast the app. The login the game keeps for a store ("PS" + store + "PSlogin") also sets
 * "login" and "storeName", which the menu reads.
 */
public class FakeLocalStorage {
	private static final Pattern LOGIN_KEY = Pattern.compile("^PS(.*)PSlogin$");

	private final ChoiceScriptActivity activity;
	private final SharedPreferences settings;
	private final int textZoom;

	FakeLocalStorage(ChoiceScriptActivity activity, SharedPreferences settings, int textZoom) {
		this.activity = activity;
		this.settings = settings;
		this.textZoom = textZoom;
	}

	@JavascriptInterface
	public String getItem(String key) {
		return settings.getString(key, null);
	}

	@JavascriptInterface
	public void setItem(String key, String value) {
		SharedPreferences.Editor editor = settings.edit().putString(key, value);
		Matcher login = LOGIN_KEY.matcher(key);
		if (login.matches()) {
			Log.v(activity.LOG_TAG, "Signed in to " + login.group(1));
			editor.putBoolean("login", true).putString("storeName", login.group(1));
		}
		editor.commit();
	}

	@JavascriptInterface
	public void removeItem(String key) {
		SharedPreferences.Editor editor = settings.edit().remove(key);
		if (LOGIN_KEY.matcher(key).matches() && settings.contains(key)) {
			Log.v(activity.LOG_TAG, "Signed out");
			editor.remove("login");
		}
		editor.commit();
	}

	/** The device's text zoom, in percent; the WebView's own is set to 100. */
	@JavascriptInterface
	public int getTextZoom() {
		return textZoom;
	}
}
