/*
 * Run only in the screenshots build, checks that the game then opens at the screenshots scene,
 * which is handed to the page through the query string bridge.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;

import com.lanrador.tallyho.TallyHoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screenshots build's test: mvn test -Dflavor=SCREENSHOTS -Dtest='Screenshots*'. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotsFlavorTest {
	@Test
	public void gameOpensAtTheScreenshotsScene() {
		ChoiceScriptActivity activity = Game.start(Robolectric.buildActivity(TallyHoActivity.class));
		// The default build gives "?" here instead.
		assertEquals("?forcedScene=screenshots",
				Game.<ChoiceScriptActivity.QueryString>bridge(activity, "androidQueryString").get());
	}
}
