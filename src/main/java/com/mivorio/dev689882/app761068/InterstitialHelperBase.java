/*
 * Base class for interstitial ads. Subclasses load, check and show the ad and choose a continue
 * mode; show() stores the caller's action and runs it before showing, just after showing, on
 * dismissal or on failure, as the mode decides. The subclass reports the outcome through
 * onDismissed and onFailed, and each path that runs the action also calls
 * AdManager.onInterstitialFinished. A static receiver listens for playback state broadcasts and
 * records the playing item on pause when one is awaited.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	public static class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
					// Enum.valueOf throws when the STATE extra is missing or names no
					// PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
					case Paused:
						// Remember the item that was playing when playback paused
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev689882.app761068.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Cleared by the receiver after it captures an item on pause.
	 */
	static boolean awaitingItem = false;

	static Context appContext;

	static AudioItem currentItem;

	static boolean showing;

	private static AudioServiceReceiver audioReceiver;

	static void registerAudioReceiver(Context context) {
		// The receiver is static, so this guard keeps it to one registration at a time whatever
		// context is passed.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Here we register the AudioServiceReceiver with an IntentFilter
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, intentFilter);
		}
	}

	/**
	 * An IllegalArgumentException, for example when the receiver was not registered with this
	 * context, is printed and ignored. The field is cleared either way, so a later register call
	 * registers again.
	 */
	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException ex) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
				ex.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	boolean enabled = true;

	private Runnable pendingAction;

	protected abstract boolean canShow(Activity activity);

	protected abstract int getContinueMode();

	protected abstract boolean isLoaded();

	protected void onHidden() {
	}

	protected final void onDismissed() {
		if (getContinueMode() == ContinueMode.ON_DISMISS) {
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	protected final void onFailed() {
		// ON_DISMISS also continues on failure, because no dismissal will follow a failed ad.
		if (getContinueMode() == ContinueMode.ON_FAILURE || getContinueMode() == ContinueMode.ON_DISMISS) {
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	protected abstract void load();

	/**
	 * The action is cleared after it runs, so a later callback for the same show does not run it
	 * again.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Each call replaces any action still pending from an earlier show.
	 */
	public final boolean show(Activity activity, Runnable onAdAction) {
		pendingAction = onAdAction;

		// Continue with the action right away in this mode, before trying to show
		if (getContinueMode() == ContinueMode.IMMEDIATELY) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}

		boolean shown = tryShow(activity);
		// Continue with the action if nothing was shown or this mode continues after showing
		if (!shown || getContinueMode() == ContinueMode.AFTER_SHOW) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}

		return shown;
	}

	protected abstract boolean tryShow(Activity activity);
}
