package com.lannevik.SENKOM2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track URI. It is Parcelable so that it can travel to AudioCacheSaver and
 * back from AudioCacheLoader; write and read give the cache file's form. Setters add a missing
 * entry.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	private CacheItem item(String uri) {

		CacheItem item = items.get(uri);

		if (null == item) {
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;

	}

	@Override
	public CacheItem getCacheItem(String uri) {

		final CacheItem item = items.get(uri);

		return null == item ? CacheItem.empty() : item;

	}

	/**
	 * A folder in the app's cache on external storage, or in its internal cache while no external
	 * storage is mounted.
	 */
	@Override
	public String getCacheDirPath() {

		final Context app = NetworkUtils.application();
		final File external = app.getExternalCacheDir();

		return new File(null == external ? app.getCacheDir() : external, "audio").getPath();

	}

	@Override
	public void setListener(CacheListener listener) {

		this.listener = listener;

	}

	@Override
	public void setProgress(String uri, int progress) {

		item(uri).progress = progress;

	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState state) {

		setProgress(uri, progress);

		setStatus(uri, state);

	}

	@Override
	public void setStatus(String uri, CacheState state) {

		item(uri).state = state;

		if (null != listener) {
			listener.onStatusChanged(uri, state);
		}

	}

	@Override
	public void setFilePath(String uri, String path) {

		item(uri).filePath = path;

	}

	@Override
	public void setCached(String uri, boolean isCached) {

		item(uri).cached = isCached;

	}

	@Override
	public boolean hasItem(String uri) {

		return items.containsKey(uri);

	}

	@Override
	public boolean isCached(String uri) {

		return getCacheItem(uri).cached;

	}

	@Override
	public CacheState getStatus(String uri) {

		return getCacheItem(uri).state;

	}

	@Override
	public String getFilePath(String uri) {

		return getCacheItem(uri).filePath;

	}

	/**
	 * A file name of the URI's hash and its last path segment, so that two URIs ending in the
	 * same name do not share a file.
	 */
	@Override
	public String getFileName(String uri) {

		final String name = Uri.parse(uri).getLastPathSegment();

		return Integer.toHexString(uri.hashCode())
				+ (null == name ? "" : "_" + name.replaceAll("[^\\w.-]", "_"));

	}

	/**
	 * Where a download of the URI is written; the entry keeps this path once the file is
	 * complete.
	 */
	@Override
	public String getTempPath(String uri) {

		return new File(getCacheDirPath(), getFileName(uri)).getPath();

	}

	/**
	 * The cache file's form: the entry count, then each entry's URI, path, progress, state name
	 * and cached flag.
	 */
	final void write(DataOutputStream out) throws IOException {

		out.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
		}

	}

	static AudioCacheMap read(DataInputStream in) throws IOException {

		final AudioCacheMap map = new AudioCacheMap();

		for (int i = in.readInt(); i > 0; i--) {
			final CacheItem item = map.item(in.readUTF());
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			item.state = CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
		}

		return map;

	}

	@Override
	public int describeContents() {

		return 0;

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
			dest.writeString(item.state.name());
			dest.writeInt(item.cached ? 1 : 0);
		}

	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {

			final AudioCacheMap map = new AudioCacheMap();

			for (int i = in.readInt(); i > 0; i--) {
				final CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
			}

			return map;

		}

		@Override
		public AudioCacheMap[] newArray(int size) {

			return new AudioCacheMap[size];

		}

	};

}
