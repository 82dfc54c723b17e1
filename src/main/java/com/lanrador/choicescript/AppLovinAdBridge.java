package com.lanrador.choicescript;

/** The page's "adBridge" to AppLovin, ended when the game turns ad-free and with the activity. */
public class AppLovinAdBridge implements AdBridge {
	private final ChoiceScriptActivity activity;

	AppLovinAdBridge(ChoiceScriptActivity activity) {
		this.activity = activity;
	}

	@Override
	public void destroy() {
		activity.appView.removeJavascriptInterface("adBridge");
	}
}
