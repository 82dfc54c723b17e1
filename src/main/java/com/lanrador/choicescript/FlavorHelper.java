package com.lanrador.choicescript;

import android.webkit.JavascriptInterface;

/** Tells the game, as the page's "flavor", whether it runs as the Amazon build. */
public class FlavorHelper {
	private final boolean isAmazon;

	FlavorHelper(boolean isAmazon) {
		this.isAmazon = isAmazon;
	}

	@JavascriptInterface
	public boolean isAmazon() {
		return isAmazon;
	}
}
