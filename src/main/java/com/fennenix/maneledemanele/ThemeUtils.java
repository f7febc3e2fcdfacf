/*
 * Static helpers for theme lookups. A resource id comes through resolveAttribute, a themed context
 * through a ContextThemeWrapper, and colours through obtainStyledAttributes, each with a fallback
 * when the attribute is missing.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from a theme, such as the one the toolbar_theme attribute names. */
public final class ThemeUtils {
	private static final int DEFAULT_TEXT_COLOR = 0xdfffffff;

	private ThemeUtils() {
	}

	/** The resource id an attribute of the context's theme points to, or 0. */
	public static int resolveAttr(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// The true argument makes resolveAttribute follow references to the final value. A failed
		// lookup, or a value that is not a resource, gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
	}

	/** The theme's accent colour, or the fallback when the theme has none. */
	public static int getAccentColor(Context themed, int fallback) {
		return getColor(themed, R.attr.colorAccent, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		final TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			// The TypedArray is recycled even when getColor throws, for example on a value that is
			// not a colour.
			values.recycle();
		}
	}
}
