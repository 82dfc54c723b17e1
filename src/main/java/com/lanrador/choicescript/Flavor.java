package com.lanrador.choicescript;

import com.lanrador.tallyho.BuildConfig;

/** The store a build is made for, set by the build's flavor property. */
public enum Flavor {
	GOOGLE, AMAZON, SCREENSHOTS;

	/** Returns the flavour this app was built as. */
	public static Flavor currentFlavor() {
		return valueOf(BuildConfig.FLAVOR);
	}
}
