/*
 * Serves one page from a local HttpServer and runs TrackInfoFetcher on a URL at the same host and
 * port. Each callback is recorded in order, which checks that a page that is not a status page
 * gives onError followed by the empty result.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

/** A stream's status page read from a stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoFetcherTest {
	/**
	 * Set by serve and stopped after each test, which frees the port.
	 */
	private HttpServer server;
	/**
	 * Holds ResultCallback objects from onResult and "url code" strings from onError, in the order
	 * they arrive.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	private String serve(final String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html answers with the page, while the URL handed to the fetcher names /stream.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void fetch(String url) throws Exception {
		TrackInfoFetcher fetcher = new TrackInfoFetcher(new CacheCallback() {
			@Override
			public void onResult(ResultCallback result) {
				calls.add(result);
			}

			@Override
			public void onError(String failedUrl, int code) {
				calls.add(failedUrl + " " + code);
			}
		});
		fetcher.execute(url);
		// get waits up to ten seconds for the background work, and idling the main looper then
		// delivers the callbacks.
		fetcher.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPageThatIsNoStatusPageIsReportedAndGivesTheEmptyResult() throws Exception {
		String url = serve("<html><body>Not found</body></html>");
		fetch(url);

		// onError comes first with code -3. onResult then receives the shared empty result, which
		// is checked by identity.
		assertEquals(url + " -3", calls.get(0));
		assertSame(ResultCallback.empty(), calls.get(1));
	}
}
