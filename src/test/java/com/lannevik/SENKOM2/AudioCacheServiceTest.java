/*
 * Tests AudioCacheService's download, error, cancel, delete, save, load and switch behaviour,
 * using intents and direct calls against a local HttpServer that serves a 20000-byte track and an
 * HTML page under .mp3 names. Robolectric only records startService, so startRequestedServices
 * takes each recorded intent, copies it through a Parcel and starts the named service. It keeps
 * one controller per class name in running, so later intents reach the same instance. await
 * repeats that and idles the main looper until a condition holds or 10 seconds pass. Results are
 * read from the service's getters and from the last broadcast of each name, and startId counts up
 * across every start in a test.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started with the intents the players send and bound as they bind it; the
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are started here in its
 * place, since Robolectric only records startService. Tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final String ACTION = "com.lannevik.SENKOM2.AudioCache.action.";
	static final String BROADCAST = "com.lannevik.SENKOM2.AudioCache.broadcast.";
	static final String EXTRA = "com.lannevik.SENKOM2.extra.";
	/**
	 * The array is shared by all tests. startServer refills it with (byte) i before each one, so
	 * the values wrap every 256 bytes and any truncation or reordering fails the byte comparison.
	 */
	static final byte[] TRACK = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;
	private HttpServer server;
	private String base;
	/**
	 * requests and accept are written on the server's handler thread and read on the test thread,
	 * hence AtomicInteger and volatile.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private volatile String accept;

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Every request to the track is counted, which lets tests show that a cached or
			// pre-existing file causes no fetch.
			requests.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			// An HTML content type behind an .mp3 path. The test expects this answer to end in
			// ERROR with no file written.
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// 5 is the exact byte length of "<p/>\n".
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("<p/>\n".getBytes());
			exchange.close();
		});
		server.start();
		// The base URL carries the port the system actually assigned.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Intent intent(String action, String extra, String value) {
		// The action name is built from the prefix. The extra's value may be null, as the START
		// intents here pass.
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}

	/** Starts a new AudioCacheService with the intent and binds it as a player does. */
	private AudioCacheService start(Intent intent) {
		// Each call builds a new service instance, created and started with the next startId.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent)
				.create().startCommand(0, ++startId);
		// onBind's result is cast to ServiceBinder to reach the service as a bound player would.
		return (AudioCacheService) ((ServiceBinder) controller.get().onBind(intent)).getService();
	}

	/** Starts each service the app asked for, with its intent carried across a Parcel as Android does. */
	@SuppressWarnings("unchecked")
	private void startRequestedServices() throws Exception {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// Writing the intent to a Parcel and reading it back keeps only the extras that
			// survive parceling. The parcel is recycled once the copy exists.
			Parcel parcel = Parcel.obtain();
			next.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			// Without the test's class loader, Parcelable extras of app classes could not be
			// unmarshalled from the copy.
			copy.setExtrasClassLoader(getClass().getClassLoader());
			String name = next.getComponent().getClassName();
			// A controller is created once per class name. Later intents for that class go to the
			// same instance, as they would for a running service.
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			}
			// The parcelled copy is delivered, not the recorded original.
			running.get(name).withIntent(copy).startCommand(0, ++startId);
		}
	}

	private void await(BooleanSupplier done) throws Exception {
		// The deadline is wall-clock time because downloads run on real threads. The assert fails
		// with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round starts any newly requested services and runs posted main-thread work,
			// then sleeps 5 ms to give background threads time.
			startRequestedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The last AudioCacheService broadcast of that name, or null. */
	private Intent broadcast(String name) {
		Intent last = null;
		// Every recorded broadcast is scanned and later matches replace earlier ones, so the last
		// one wins. The result is null when none matches.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private boolean loaded(String filename) {
		// The filename of the latest LOADED broadcast is compared, so an earlier load of another
		// file does not end the wait.
		return broadcast("LOADED") != null && filename.equals(broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void downloadStoresTheTrackInTheCacheDirectory() throws Exception {
		String uri = base + "/track.mp3";
		// AUTOPLAY set on the request must come back on the DOWNLOADED broadcast.
		AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));

		await(() -> broadcast("DOWNLOADED") != null);

		assertTrue(service.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		File file = new File(service.getFilePath(uri));
		// The file sits directly in the cache directory and matches the served bytes exactly.
		assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
		assertArrayEquals(TRACK, java.nio.file.Files.readAllBytes(file.toPath()));
		assertTrue(broadcast("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals("audio/*", accept);
	}

	@Test
	public void anHtmlAnswerOrAFailedRequestEndsInErrorWithoutAFile() throws Exception {
		// The service is started with a null FILENAME, and downloads are then asked for directly.
		AudioCacheService service = start(intent("START", "FILENAME", null));
		for (String uri : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
			// startDownload returns true on acceptance. The failure only shows later as ERROR.
			assertTrue(service.startDownload(uri, false, false));

			await(() -> service.getStatus(uri) == CacheState.ERROR);

			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			// A failed download leaves neither the final file nor its ".part" file behind.
			assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		}
		// The missing URI is tried last, so the last ERROR broadcast is its own, carrying the 404
		// and the URI.
		assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(base + "/missing.mp3", broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void aDownloadCancelledWhileItRunsLeavesNoFile() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		// Length 0 sends the body chunked. The first 20000 bytes are flushed, then the handler
		// blocks until the latch opens or 10 s pass, so the download stays in progress.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(TRACK);
			body.flush();
			try {
				cancelled.await(10, TimeUnit.SECONDS);
				body.write(TRACK);
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		String uri = base + "/slow.mp3";
		AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri));
		// The test waits for DOWNLOADING so that the cancel reaches a download that is running.
		await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

		service.cancelDownload(uri);
		// Any service the cancel started is run before the server is released.
		startRequestedServices();
		// Opening the latch lets the handler finish and close the exchange.
		cancelled.countDown();
		await(() -> service.getStatus(uri) == CacheState.CANCELLED);

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = base + "/track.mp3";
		AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri));
		await(() -> service.isCached(uri));
		File file = new File(service.getFilePath(uri));

		// DELETE goes to the same instance, which afterwards reports the URI as READY and not
		// cached.
		service.onStartCommand(intent("DELETE", "FROM_URI", uri), 0, ++startId);
		await(() -> broadcast("DELETED") != null);

		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheState.READY, service.getStatus(uri));
	}

	@Test
	public void aSavedCacheLoadsIntoANewService() throws Exception {
		String uri = base + "/track.mp3";
		AudioCacheService first = start(intent("DOWNLOAD", "FROM_URI", uri));
		await(() -> first.isCached(uri));
		// SAVE_CACHE writes the entries to test_cache.dat, and SAVED marks it done.
		first.onStartCommand(intent("SAVE_CACHE", "FILENAME", "test_cache.dat"), 0, ++startId);
		await(() -> broadcast("SAVED") != null);

		AudioCacheService second = start(intent("LOAD_CACHE", "FILENAME", "test_cache.dat"));
		// Loading runs in the background, so the new service has no entry until LOADED. Afterwards
		// it points at the same file path.
		assertFalse(second.hasItem(uri));
		await(() -> broadcast("LOADED") != null);

		assertTrue(second.isCached(uri));
		assertEquals(first.getFilePath(uri), second.getFilePath(uri));
		assertEquals(CacheState.DOWNLOADED, second.getStatus(uri));
	}

	@Test
	public void withoutNetworkNothingIsDownloaded() throws Exception {
		// With no active network, a DOWNLOAD starts no service and records no entry.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String uri = base + "/track.mp3";
		AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri));

		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.hasItem(uri));
	}

	@Test
	public void aTrackInTheCacheIsNotFetchedAgain() throws Exception {
		String uri = base + "/track.mp3";
		AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri));
		await(() -> service.isCached(uri));

		// A second DOWNLOAD for a cached URI starts nothing and broadcasts ALREADY_IN_CACHE with
		// the path. The status becomes READY and the request count stays at 1.
		service.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, ++startId);

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(service.getFilePath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheState.READY, service.getStatus(uri));
		assertEquals(1, requests.get());
	}

	@Test
	public void aFileAlreadyAtItsPathIsKeptNotOverwritten() throws Exception {
		String uri = base + "/track.mp3";
		AudioCacheService service = start(intent("START", "FILENAME", null));
		// A 3-byte file is written at the temp path beforehand.
		File file = new File(service.getTempPath(uri));
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});

		service.startDownload(uri, true, false);
		await(() -> service.isCached(uri));

		// The existing file counts as cached without any request, and its 3 bytes are untouched.
		assertEquals(0, requests.get());
		assertEquals(3, file.length());
	}

	@Test
	public void switchCacheSavesTheLoadedFileAndLoadsTheOther() throws Exception {
		String uri = base + "/track.mp3";
		AudioCacheService service = start(intent("LOAD_CACHE", "FILENAME", "a_cache.dat"));
		await(() -> loaded("a_cache.dat"));
		// The entry is set directly, with no download, so the switch alone decides where it ends
		// up.
		service.setFilePath(uri, "/x.mp3");
		service.setCached(uri, true);

		// Switching to b saves a first, so b starts without the entry. Switching back loads a and
		// restores both the flag and the path.
		service.switchCache("b_cache.dat");
		await(() -> loaded("b_cache.dat"));
		assertFalse(service.hasItem(uri));

		service.switchCache("a_cache.dat");
		await(() -> loaded("a_cache.dat"));
		assertTrue(service.isCached(uri));
		assertEquals("/x.mp3", service.getFilePath(uri));
	}

	@Test
	public void aDamagedCacheFileIsAnErrorAndKeepsTheCache() throws Exception {
		try (OutputStream out = app.openFileOutput("bad_cache.dat", Context.MODE_PRIVATE)) {
			// These bytes are written as a cache file that the test expects to fail to load.
			out.write(new byte[] {0, 0, 0, 1, 0, 1, 'x'});
		}
		AudioCacheService service = start(intent("START", "FILENAME", null));
		// An entry set before the load shows whether the failed load kept the current cache.
		service.setCached("a", true);

		service.onStartCommand(intent("LOAD_CACHE", "FILENAME", "bad_cache.dat"), 0, ++startId);
		await(() -> broadcast("ERROR") != null);

		assertTrue(service.isCached("a"));
		assertEquals("", service.loadingFileName);
	}
}
