package com.mivorio.dev689882.app761068;

/**
 * When a screen carries on with the action that asked for an interstitial
 * (InterstitialHelperBase.getContinueMode).
 */
final class ContinueMode {
	/** Before the ad is shown. */
	static final int IMMEDIATELY = 0;
	/** Right after the ad is shown. */
	static final int AFTER_SHOW = 1;
	/** When the ad is dismissed, or when it fails. */
	static final int ON_DISMISS = 2;
	/** Only when the ad fails. */
	static final int ON_FAILURE = 3;
}
