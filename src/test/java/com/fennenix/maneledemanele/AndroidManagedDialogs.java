/*
 * Routes dialog calls on every Activity to the framework's own code. Dialog creation, preparation
 * and state saving therefore follow Activity's managed-dialog logic.
 */
package com.fennenix.maneledemanele;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Gives the tests Android's own managed dialogs (Activity.showDialog, dismissDialog, removeDialog);
 * set for every test in src/test/resources/robolectric.properties. Robolectric's ShadowActivity
 * keeps its own and prepares a dialog only when it creates it, so a station's dialog shown again
 * would not be filled again, and none would be saved and restored across a recreation.
 */
@Implements(Activity.class)
public class AndroidManagedDialogs extends ShadowActivity {
	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		// Passes null arguments, as Activity's own single-argument form does.
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// realActivity is the Activity instance this shadow is attached to.
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}
}
