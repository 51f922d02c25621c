package com.lannevik.SENKOM2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (SHOUTcast v1 "/7.html" on the stream's host and port) and
 * hands the parsed result to its callback.
 * On failure the callback gets onError and then the empty result, so the info dialog still opens.
 */
final class TrackInfoFetcher extends LoadTask<String, ResultCallback> {
	private static final int TIMEOUT_MS = 10000;

	private final CacheCallback callback;
	private String url;
	private int errorCode;

	TrackInfoFetcher(CacheCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ResultCallback doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			URL streamUrl = new URL(url);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			// The server sends the stream itself instead of the page to clients that are no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line);
				}
				page = text.toString();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}

		ResultCallback result = ResultCallback.parse(page);
		if (result == null) {
			errorCode = -3;
		}
		return result;
	}

	@Override
	protected void onPostExecute(ResultCallback result) {
		if (result == null) {
			callback.onError(url, errorCode);
			result = ResultCallback.empty();
		}
		callback.onResult(result);
	}
}
