/*
 * Static ad hooks for the screens: a content-ad request only collapses the given container with
 * GONE, so it takes no layout space, and a null container is skipped.
 */
package com.fennenix.maneledemanele;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are not rebuilt in this build. Loading an ad hides the ad container, and
 * refreshing does nothing.
 */
public final class AdHelper {
	/**
	 * No instances; only the static methods are called.
	 */
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
