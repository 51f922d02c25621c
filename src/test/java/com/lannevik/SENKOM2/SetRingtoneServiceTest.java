/*
 * Runs SetRingtoneService synchronously with an audio item, its folder and a ringtone type in the
 * extras. It then checks which action the service broadcast last and what the default ringtone URI
 * now is.
 */
package com.lannevik.SENKOM2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started with the extras the players put in. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Calling handleIntent directly does the service's work on the test thread, so it is finished
	 * on return. The item is of type ASSET, so the file name is looked up in the assets folder.
	 */
	private String setRingtone(String file) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM",
				new AudioItem(file, "Tone", "", SourceType.ASSET));
		intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER", AudioServiceTest.FOLDER);
		intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast counts; an empty list would throw here.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		assertEquals("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET",
				setRingtone(AudioServiceTest.ASSET));

		Application app = RuntimeEnvironment.getApplication();
		// Reading the system setting back shows whether the service stored a URI.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		InputStream copy = app.getContentResolver().openInputStream(ringtone);
		InputStream asset = app.getAssets().open(AudioServiceTest.FOLDER + "/" + AudioServiceTest.ASSET);
		// Equal bytes at that URI and in the asset show the service copied the asset's full
		// content.
		assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
	}

	@Test
	public void missingFileBroadcastsError() {
		// A name absent from the folder yields the ERROR action and leaves no default ringtone
		// set.
		assertEquals("com.lannevik.SENKOM2.SetRingtoneService.ERROR", setRingtone("missing.ogg"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
				RingtoneManager.TYPE_RINGTONE));
	}
}
