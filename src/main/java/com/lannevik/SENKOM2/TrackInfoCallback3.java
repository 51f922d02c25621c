package com.lannevik.SENKOM2;

/** Receives the tags read by AssetInfoLoader or UrlInfoLoader; null when none could be read. */
interface TrackInfoCallback3 {
	void onTrackInfo(TrackInfo trackInfo);
}
