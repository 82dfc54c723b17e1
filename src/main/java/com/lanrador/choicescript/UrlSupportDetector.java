package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/** Tells the game, as the page's "urlSupport", whether some app on the device can open a URL. */
public class UrlSupportDetector {
	private final Context context;

	UrlSupportDetector(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	public boolean isSupported(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
