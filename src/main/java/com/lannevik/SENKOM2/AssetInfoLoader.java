/*
 * Only the first descriptor passed is read. In the finally block the retriever is released and
 * that descriptor is closed whether the read succeeds or not, so the caller hands over ownership
 * of the descriptor and must not reuse it.
 */
package com.lannevik.SENKOM2;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track and hands them (or null) to its callback. */
final class AssetInfoLoader extends LoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback3 callback;

	AssetInfoLoader(TrackInfoCallback3 callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length limit reading to this track's bytes within the file
			// behind the descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// A source the retriever rejects yields null instead of throwing, so the callback
			// still runs.
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Any tag the file lacks comes back from extractMetadata as null and is passed on to TrackInfo
	 * unchanged.
	 */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
