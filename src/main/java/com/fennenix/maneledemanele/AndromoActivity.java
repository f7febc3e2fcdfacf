/*
 * Gives every screen the same lifecycle. onCreate lets the subclass set its layout and then
 * installs the toolbar. onPostCreate resolves the theme's primary colour, tints the status bar
 * when asked, reports the colour to the subclass and schedules the one delayed ad call, which
 * onDestroy cancels. Up in the toolbar either just closes a detail screen or first brings the
 * nearest declared parent forward. ParentChecker does the parent lookup and remembers whether it
 * succeeded.
 */
package com.fennenix.maneledemanele;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's layout, owns the toolbar and Up navigation to the
 * parent named by {@link #getParentClassNamesArray()}, hands the toolbar colour to
 * {@link #onToolbarSwatchReady(int, int)} once the subclass has built its views, and calls
 * {@link #onDelayedAdLoad()} once, a moment after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Delay in milliseconds between onPostCreate and the call to onDelayedAdLoad.
	 */
	private static final long DELAYED_AD_LOAD_MS = 1000;

	/**
	 * Bound to the main looper, so the delayed ad call runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * A single Runnable instance, so onDestroy can remove exactly what onPostCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called right after {@code super.onCreate}. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when Up may lead to the parent screen. */
	protected boolean isParentReachable() {
		return false;
	}

	/** Class names of the parent screen, the first one declared in the manifest wins. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** A detail screen's Up only closes it. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** True when the status bar takes the toolbar colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called after the subclass's onCreate with the toolbar colour, or -1 for none, and -1 for the text colour. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** No base items exist: the inflater and the flag are accepted for the subclasses' calls. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar lookup below, which searches it for
		// R.id.toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			final Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without a toolbar view gets no support action bar and no Up arrow from
			// here.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// setSupportActionBar has just installed the toolbar, so the action bar is not
				// null; Up shows for detail screens and for screens whose parent is reachable.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int backgroundColor = -1;
		final TypedValue value = new TypedValue();
		// The value counts only when the attribute resolves to a plain colour int; anything else,
		// such as a colour-state list, leaves -1.
		if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			backgroundColor = value.data;
		}
		// setStatusBarColor exists only from Lollipop on, so older devices keep their default
		// status bar.
		if (getHandleCustomWindowColor() && backgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(backgroundColor);
		}
		// Runs after the subclass's onCreate has built its views; the text colour is never
		// resolved, so it is always -1.
		onToolbarSwatchReady(backgroundColor, -1);
		// Posted on every onPostCreate; a screen destroyed within the delay never gets the call,
		// because onDestroy removes it.
		handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar's Up item is handled here; every other item goes to the default
		// handling.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		// A detail screen skips the parent lookup and is just finished below.
		if (!isDetailActivity()) {
			final Class<?> parent = ParentChecker.findParent(this);
			if (parent != null) {
				final Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings an existing parent in the task to the front and
				// drops the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
		// Finishes on every Up press, also when no parent was found, and reports the item as
		// handled.
		finish();
		return true;
	}

	/**
	 * Tells whether a screen's parent can be reached: only in the app's navigation style, and only
	 * when one of the parent classes exists and is declared. The answer is kept, so a screen that
	 * holds one checker in a static field asks once.
	 */
	public static class ParentChecker {
		private static final String NAVIGATION_STYLE = "material";

		/**
		 * null until the first isReachable call, then the cached answer.
		 */
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			if (reachable == null) {
				// Later calls return this stored result and ignore their arguments, even for
				// another activity or style.
				reachable = NAVIGATION_STYLE.equals(navigationStyle) && findParent(activity) != null;
			}
			return reachable;
		}

		private static Class<?> findParent(AndromoActivity activity) {
			// Names are tried in array order, so the first one that loads and is declared becomes
			// the parent.
			for (final String name : activity.getParentClassNamesArray()) {
				try {
					final Class<?> parent = Class.forName(name);
					// Only the lookup's success matters: getActivityInfo throws
					// NameNotFoundException for a class not declared in the manifest.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
					return parent;
				} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
					// Try the next name.
				}
			}
			return null;
		}
	}
}
