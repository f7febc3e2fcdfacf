/*
 * Connects a StreamInfoTask to one Radio247907 and the AudioItem the lookup was started for. A
 * resolved TrackResult is passed with that item to radio.showTrackInfo, and this class does
 * nothing else with it. A failure at most writes radio.lastBadHtml. Neither path removes a dialog
 * or shows a message here.
 */
package com.fennenix.maneledemanele;

/**
 * Listener for the result of resolving track info.
 */
final class Radio247907_StreamInfoListener implements StreamInfoTask.ResolveListener {
	/**
	 * This keeps the radio and the item so the resolved info is shown for the item that was asked
	 * about.
	 */
	final Radio247907 radio;
	final AudioItem item;

	/**
	 * constructor
	 * 
	 * @param radio
	 *            radio for which the dialog is being shown
	 * @param item
	 *            audio item for which track info is being retrieved.
	 */
	Radio247907_StreamInfoListener(Radio247907 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Show the resolved track info.
	 * 
	 * @param result
	 *            track info
	 */
	@Override
	public final void onResolved(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	/**
	 * Handle error resolving track info.
	 * 
	 * @param html
	 *            response text
	 * @param reason
	 *            error code
	 */
	@Override
	public final void onError(String html, int reason) {
		// Only codes -3 and -1 store the response. Any other code leaves lastBadHtml as it was.
		switch (reason) {
		case -3:
		case -1:
			// keep the response for later inspection
			radio.lastBadHtml = html;
			break;
		}
	}
}
