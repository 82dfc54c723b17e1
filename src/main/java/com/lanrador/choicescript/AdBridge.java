package com.lanrador.choicescript;

/** The page's "adBridge" to the ad network. */
public interface AdBridge {
	/** Ends the bridge: the page reaches the ad network no more. */
	void destroy();
}
