/*
 * Drives a ChoiceScriptActivity under Robolectric as a player and the game page would. start sets
 * the activity up and drains the main looper. menu, menuTitles and choose read or tap the toolbar
 * menu. bridge and loaded read the WebView's JavaScript interfaces and its last loaded URL through
 * its shadow. Every menu read idles the looper first, so pending menu changes land before items
 * are counted.
 */
package com.lanrador.choicescript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.lanrador.tallyho.R;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Works a game screen as a user and the page would. */
final class Game {
	private Game() {
	}

	static <T extends ChoiceScriptActivity> T start(ActivityController<T> controller) {
		controller.setup();
		// Setup posts work to the main looper, and idling runs it, so the page and bridges are in
		// place before the caller looks.
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Menu menu(ChoiceScriptActivity activity) {
		idle();
		return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
	}

	static List<String> menuTitles(ChoiceScriptActivity activity) {
		Menu menu = menu(activity);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	static void choose(ChoiceScriptActivity activity, String title) {
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals compares the String with the CharSequence title directly, and the
			// first match wins.
			if (title.contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("No " + title + " in the menu");
	}

	@SuppressWarnings("unchecked")
	static <T> T bridge(ChoiceScriptActivity activity, String name) {
		// The cast is unchecked, so the caller's T must match the interface registered under name,
		// or a ClassCastException surfaces at the assignment.
		return (T) shadowOf(activity.appView).getJavascriptInterface(name);
	}

	/** The last page or JavaScript the WebView loaded. */
	static String loaded(ChoiceScriptActivity activity) {
		return shadowOf(activity.appView).getLastLoadedUrl();
	}
}
