package com.lanrador.choicescript;

/** The banner ad under the game. */
public interface BannerManager {
	boolean isBannerEnabled();

	void showBanner();

	void hideBanner();

	void destroy();
}
