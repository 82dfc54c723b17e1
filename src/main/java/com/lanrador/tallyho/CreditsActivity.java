/*
 * Shows the game's name and credits in one padded TextView built in code, with no layout file.
 */
package com.lanrador.tallyho;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The About screen: the game's name and its credits. */
public class CreditsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView credits = new TextView(this);
		// 16 dp of padding in pixels; at density 2 this is 32.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		credits.setPadding(padding, padding, padding, padding);
		credits.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.credits));
		setContentView(credits);
	}
}
