/*
 * Shows each alert() from the page as a dialog that cannot be dismissed, and confirms the
 * JavaScript result only when OK is tapped.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Shows the page's alert() as a dialog with OK. */
public class AlertWebChromeClient extends WebChromeClient {
	private final Context context;
	private final ChoiceScriptActivity activity;

	AlertWebChromeClient(Context context, ChoiceScriptActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		Log.v(activity.LOG_TAG, "alert: " + message);
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK", (dialog, which) -> result.confirm())
				.setCancelable(false)
				.show();
		// Returning true tells the WebView that this code handles the alert, so it shows no dialog
		// of its own; result must then be confirmed, which the OK button does.
		return true;
	}
}
