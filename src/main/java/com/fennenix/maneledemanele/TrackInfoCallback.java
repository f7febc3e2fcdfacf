package com.fennenix.maneledemanele;

/**
 * Gets the tags a RemoteInfoTask or AssetInfoTask read, on the main thread.
 */
interface TrackInfoCallback {
	/** info is null when no tag could be read. */
	void onTrackInfo(TrackInfo info);
}
