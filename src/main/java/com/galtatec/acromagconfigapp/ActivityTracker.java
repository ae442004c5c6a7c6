package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities, registered by ConnectionManager: whether the app was started
 * through its splash screen, and whether one of its activities is in the foreground.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

	private static boolean initialized = false;
	private static int resumedCount = 0;

	public static boolean isInitialized() {
		return initialized;
	}

	public static void initialize() {
		initialized = true;
	}

	/**
	 * Back on the connect screen leaves the app, so the next start shows the splash screen again.
	 */
	public static void onBackKey() {
		initialized = false;
	}

	public static boolean isInForeground() {
		return resumedCount > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof ActivitySplash) {
			initialize();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		resumedCount--;
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
