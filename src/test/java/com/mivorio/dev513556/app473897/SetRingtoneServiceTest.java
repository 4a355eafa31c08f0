package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private Path asset;

	@Before
	public void setUp() throws Exception {
		try (Stream<Path> files = Files.walk(new File("src/main/assets").toPath())) {
			asset = files.filter(p -> p.toString().endsWith(".ogg")).sorted().findFirst().orElse(null);
		}
		assumeTrue("no bundled ogg asset yet", asset != null);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service with the extras a screen puts in. */
	private void start(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypeGetsTheTrackAsDefaultSound() throws Exception {
		Path assets = new File("src/main/assets").toPath();
		String folder = assets.relativize(asset.getParent()).toString();
		AudioItem item = new AudioItem(asset.getFileName().toString(), "Track", "", StreamType.FILE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < types.length; i++) {
			start(item, folder, types[i]);
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				assertArrayEquals(Files.readAllBytes(asset), readAll(in));
			}
			try (Cursor row = context.getContentResolver().query(uri,
					new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
				assertEquals(true, row.moveToFirst());
				assertEquals(folders[i], row.getString(0).replace("/", ""));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	@Test
	public void missingAssetOrNoItemIsAnError() {
		start(new AudioItem("nothing.ogg", "Gone", "", StreamType.FILE), "nowhere", RingtoneManager.TYPE_RINGTONE);
		start(null, "nowhere", RingtoneManager.TYPE_ALARM);
		assertEquals(2, broadcasts.size());
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(1));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
