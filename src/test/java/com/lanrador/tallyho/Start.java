/*
 * Runs the app in Robolectric through JUnit from a main method, then prints the URL the WebView
 * loaded, which known bridge names are registered, and the toolbar's menu titles. main exits with
 * 0 only when the run succeeded.
 */
package com.lanrador.tallyho;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, its host here, and prints what came up: mvn -q test-compile exec:exec.
 * Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String[] BRIDGES = {"androidStorage", "adBridge", "flavor", "androidQueryString",
			"androidSound", "androidBilling", "urlSupport", "notificationBridge", "statsMode", "closer"};

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		// The lifecycle is driven by hand up to visible, and the looper is idled so posted work
		// such as the page load runs before anything is read.
		TallyHoActivity activity = Robolectric.buildActivity(TallyHoActivity.class).create().start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.appView));
		System.out.println("Loaded: " + webView.getLastLoadedUrl());
		StringBuilder bridges = new StringBuilder("Bridges:");
		for (String bridge : BRIDGES) {
			if (webView.getJavascriptInterface(bridge) != null) {
				bridges.append(' ').append(bridge);
			}
		}
		System.out.println(bridges);
		Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
		StringBuilder items = new StringBuilder("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			// The first title follows a single space and later ones a comma and space, giving for
			// example "Menu: Show Stats, Restart".
			items.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle());
		}
		System.out.println(items);
	}
}
