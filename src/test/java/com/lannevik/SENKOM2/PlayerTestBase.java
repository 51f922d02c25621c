package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

/**
 * A player opened from the dashboard's cell and used as a person would. The AudioService and
 * AudioCacheService it binds are real ones, their binders handed to Robolectric; the intents the
 * player starts AudioService with are handed to it here, since Robolectric only records
 * startService. The MediaPlayer is simulated.
 */
abstract class PlayerTestBase<P extends SherlockListActivity> {
	final Application app = RuntimeEnvironment.getApplication();
	private final Class<P> playerClass;
	private final int trackMillis;
	final Intent bindAudio = new Intent("com.lannevik.SENKOM2.audio.action.START", null, app, AudioService.class);
	final Intent bindCache = new Intent(app, AudioCacheService.class);
	AudioService service;
	AudioCacheService cacheService;
	ActivityController<P> controller;
	P player;
	ListView list;
	/** Services other than AudioService the player started. */
	final List<Intent> otherServices = new ArrayList<Intent>();
	private HttpServer radio;

	PlayerTestBase(Class<P> playerClass, int trackMillis) {
		this.playerClass = playerClass;
		this.trackMillis = trackMillis;
	}

	@Before
	public void bindServices() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
				cacheService.onBind(bindCache));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(bindAudio));
	}

	@After
	public void stopRadio() {
		if (radio != null) {
			radio.stop(0);
		}
	}

	/** Taps the player's cell on the dashboard and opens what the tap starts. */
	void openFromDashboard() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
		int cell = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(playerClass.getName());
		((GridView) dashboard.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
		controller = Robolectric.buildActivity(playerClass, shadowOf(dashboard).getNextStartedActivity());
		player = controller.setup().get();
		list = player.getListView();
		runServices();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Hands each started intent to its service, as Android would, until none is left. */
	void runServices() {
		idle(0);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			start(intent);
		}
	}

	/** AudioService's intents reach the bound service; the others are kept. */
	void start(Intent intent) {
		if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
			service.onStartCommand(intent, 0, 1);
		} else {
			otherServices.add(intent);
		}
	}

	void tapRow(int row) {
		list.performItemClick(list.getChildAt(row), row, row);
		runServices();
	}

	void click(int id) {
		player.findViewById(id).performClick();
		runServices();
	}

	/** The list shows one row per entry of the titles array, each with that title. */
	void assertRowsShow(int titlesArray) {
		String[] titles = app.getResources().getStringArray(titlesArray);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	int drawableOf(int id) {
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	Menu optionsMenu() {
		Menu menu = new PopupMenu(player, list).getMenu();
		player.onCreateOptionsMenu(menu);
		player.onPrepareOptionsMenu(menu);
		return menu;
	}

	void chooseOption(int id) {
		player.onOptionsItemSelected(optionsMenu().findItem(id));
		runServices();
	}

	/** About from the options menu shows the about dialog, titled with the app's name. */
	void assertAboutOpens() {
		chooseOption(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.about_dialog_title, app.getString(R.string.app_name)),
				shadowOf(about).getTitle().toString());
	}

	/** A long press on a row, then the context menu item of the given group, as onCreateContextMenu adds it. */
	void chooseFromRow(int row, int group) {
		MenuItem item = new PopupMenu(player, list).getMenu().add(group, row, 0, "");
		player.onContextItemSelected(item);
	}

	/** ActionBarSherlock keeps the share intent in its (package-private) chooser model for the history file. */
	Intent sharedByTheShareButton() throws Exception {
		optionsMenu();
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", Context.class, String.class);
		Method getIntent = model.getDeclaredMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		return (Intent) getIntent.invoke(get.invoke(null, player, "share_history.xml"));
	}

	/** The stand-in station's status page, on the port the track list names. */
	void serveRadioStatusPage(String page) throws Exception {
		for (int attempt = 0; radio == null; attempt++) {
			try {
				radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 8047), 0);
			} catch (BindException e) {
				// other tests may hold the port for a moment
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		radio.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		radio.start();
	}
}
