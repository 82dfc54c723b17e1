package com.lanrador.tallyho;

import com.lanrador.choicescript.ChoiceScriptActivity;

/** The game at its scene for signing in, sharing the purchases of the screen that opened it. */
public class LoginActivity extends ChoiceScriptActivity {
	@Override
	public QueryString getQueryString() {
		QueryString queryString = super.getQueryString();
		queryString.queryString = "?forcedScene=login";
		return queryString;
	}
}
