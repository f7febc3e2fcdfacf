/*
 * Static helpers that name a screen, falling back to the app label.
 */
package com.fennenix.maneledemanele;

import android.content.Context;

/** The name a screen shares when no track title is known: the app's label by default. */
public final class StationNames {
	private StationNames() {
	}

	/** The string id of the default name: the app's label. */
	public static int getDefaultNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Ids of zero or less fall back to the label loaded through the package manager; labelRes is 0
	 * when the label is not a resource.
	 */
	public static String getName(Context context, int nameId) {
		if (nameId > 0) {
			return context.getString(nameId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
