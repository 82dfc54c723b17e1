package com.lanrador.tallyho;

import com.lanrador.choicescript.ChoiceScriptActivity;

/** The game at its scene for achievements, sharing the purchases of the screen that opened it. */
public class AchievementsActivity extends ChoiceScriptActivity {
	@Override
	public QueryString getQueryString() {
		QueryString queryString = super.getQueryString();
		queryString.queryString = "?forcedScene=achievements";
		return queryString;
	}
}
