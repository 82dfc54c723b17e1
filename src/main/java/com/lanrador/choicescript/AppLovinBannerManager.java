/*
 * Keeps one AppLovin MAX banner, built once and added hidden to the main layout. showBanner makes
 * it visible and loads an ad, hideBanner stops its refreshing and hides it, and enabled records
 * which of the two was called last.
 */
package com.lanrador.choicescript;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.lanrador.tallyho.R;

/** An AppLovin MAX banner (ad unit R.string.mopub_banner) at the foot of the main layout. */
public class AppLovinBannerManager implements BannerManager {
	private final MaxAdView adView;
	private boolean enabled = false;

	AppLovinBannerManager(ChoiceScriptActivity activity) {
		adView = new MaxAdView(activity.getResources().getString(R.string.mopub_banner), activity);
		// The banner fills the width and is 50 dp tall, converted to pixels for the device's
		// density.
		adView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(activity, 50)));
		adView.setVisibility(View.GONE);
		((ViewGroup) activity.findViewById(R.id.mainLayout)).addView(adView);
	}

	@Override
	public boolean isBannerEnabled() {
		return enabled;
	}

	@Override
	public void showBanner() {
		enabled = true;
		adView.setVisibility(View.VISIBLE);
		adView.loadAd();
	}

	@Override
	public void hideBanner() {
		enabled = false;
		adView.stopAutoRefresh();
		adView.setVisibility(View.GONE);
	}

	@Override
	public void destroy() {
		adView.destroy();
	}
}
