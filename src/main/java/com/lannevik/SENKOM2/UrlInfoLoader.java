package com.lannevik.SENKOM2;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a track at a URL and hands them (or null) to its callback. */
final class UrlInfoLoader extends LoadTask<String, TrackInfo> {
	private final TrackInfoCallback3 callback;

	UrlInfoLoader(TrackInfoCallback3 callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetInfoLoader.readTrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
