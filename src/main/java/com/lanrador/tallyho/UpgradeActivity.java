package com.lanrador.tallyho;

import com.lanrador.choicescript.ChoiceScriptActivity;

/** The game at its scene for the upgrades, sharing the purchases of the screen that opened it. */
public class UpgradeActivity extends ChoiceScriptActivity {
	@Override
	public QueryString getQueryString() {
		QueryString queryString = super.getQueryString();
		queryString.queryString = "?forcedScene=upgrade";
		return queryString;
	}
}
