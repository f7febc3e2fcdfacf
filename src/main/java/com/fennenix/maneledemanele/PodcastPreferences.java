/*
 * Reads the player type from the default shared preferences and turns the stored string back into
 * a PlayerType with valueOf.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	/**
	 * Preference key. The value under it must be an exact PlayerType constant name for valueOf to
	 * accept it.
	 */
	private static final String PLAYER_TYPE = "PlayerType";

	/**
	 * Private constructor: the class only offers static access.
	 */
	private PodcastPreferences() {
	}

	/**
	 * The stored player type, or STREAM when none is stored or the stored name is unknown.
	 */
	public static PlayerType getPlayerType(final Context context) {
		final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		if (name != null) {
			try {
				// valueOf is case-sensitive, so a name that differs only in case also falls back
				// to STREAM.
				return PlayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// Unknown name: fall through to the default.
			}
		}
		return PlayerType.STREAM;
	}
}
