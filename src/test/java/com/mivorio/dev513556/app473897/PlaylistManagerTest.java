/*
 * Exercises the screens' PlaylistManager IntentService classes, found by name as the screen plus
 * "_PlaylistManager". Each manager is created and its onHandleIntent is called directly with LOAD,
 * SAVE, EXPAND or CANCEL intents, so the work runs on the test thread. A receiver records every
 * local broadcast of the manager's five actions in received. Results are read from the last
 * broadcasts, from readStatus and from the manager's static playlist accessor. Playlists are saved
 * to and loaded from JSON files in the app's files folder. One test also checks that an
 * AudioService play request waiting on a playlist id plays once the expand finishes.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The six playlist managers, driven through the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager's class name, action, extra and broadcast name is built from this package
	 * prefix.
	 */
	private static final String PKG = "com.mivorio.dev513556.app473897.";
	/**
	 * All managers share the same extra names, with the PlaylistManager prefix and without the
	 * screen name.
	 */
	private static final String X = PKG + "PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every receiver listen registers; entries pile up across loop iterations, so tests
	 * read only from the end or from a saved size.
	 */
	private final List<Intent> received = new ArrayList<>();

	private static Class<?> manager(String screen) throws Exception {
		return Class.forName(PKG + screen + "_PlaylistManager");
	}

	/**
	 * For example, LOAD becomes the package prefix plus screen + ".PlaylistManager.action.LOAD".
	 */
	private String action(String screen, String name) {
		return PKG + screen + ".PlaylistManager.action." + name;
	}

	/**
	 * The filter also needs CATEGORY_DEFAULT, because intent filters match an intent only if every
	 * category the intent carries is in the filter.
	 */
	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private IntentService start(String screen) throws Exception {
		// Only create is run; no intent goes through the service's own queue, so handle below
		// decides exactly when each intent runs.
		return (IntentService) Robolectric.buildService((Class<IntentService>) manager(screen)).create().get();
	}

	private void handle(IntentService service, Intent intent) throws Exception {
		// onHandleIntent is protected, so reflection calls it.
		Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling
		// here fills received before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The manager's static playlist setter or getter (each manager names its own). */
	private static Object staticPlaylist(String screen, Playlist set) throws Exception {
		for (Method m : manager(screen).getDeclaredMethods()) {
			boolean setter = m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class;
			boolean getter = m.getParameterCount() == 0 && m.getReturnType() == Playlist.class;
			if ((set != null ? setter : getter) && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
				m.setAccessible(true);
				return set != null ? m.invoke(null, set) : m.invoke(null);
			}
		}
		throw new AssertionError("no playlist accessor in " + screen);
	}

	/**
	 * maxAge is in milliseconds.
	 */
	private Intent load(String screen, String file, long maxAge) throws Exception {
		return new Intent(action(screen, "LOAD")).putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private PlaylistStatus status(String screen) throws Exception {
		// readStatus is a static method taking a ContextWrapper, so it is invoked with a null
		// receiver and the application as its argument.
		Method m = manager(screen).getDeclaredMethod("readStatus", ContextWrapper.class);
		m.setAccessible(true);
		return (PlaylistStatus) m.invoke(null, (ContextWrapper) context);
	}

	/**
	 * back counts from the end: 0 is the last broadcast and 1 the one before it. The result is the
	 * action's last dot-separated part, such as "PLAYLIST_SAVED".
	 */
	private String last(int back) {
		String a = received.get(received.size() - 1 - back).getAction();
		return a.substring(a.lastIndexOf('.') + 1);
	}

	/** Each manager with the screen whose track arrays it expands from. */
	private static final String[][] MANAGERS = {
			{"Audioplayer_1585825882_52d5da21d7", "Audioplayer_1585825882_52d5da21d7"},
			{"Audioplayer_1591028937_bd5afc1205", "Audioplayer_1591028937_bd5afc1205"},
			{"Audioplayer_1591030454_ad1546f471", "Audioplayer_1591104796_6b3736d786"},
			{"Audioplayer_1591031662_725690de49", "Audioplayer_1591031662_725690de49"},
			{"Audioplayer_1591104796_6b3736d786", "Audioplayer_1591104796_6b3736d786"},
			{"Audioplayer_1594341823_b31fb7a054", "Audioplayer_1591104796_6b3736d786"}};

	@Test
	public void eachManagerExpandsFromArraysSavesAndLoads() throws Exception {
		// AudioService needs PhonePlayer's players so it can prepare the expanded playlist's
		// tracks.
		PhonePlayer.install();
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		for (String[] m : MANAGERS) {
			String screen = m[0];
			String arrays = m[1];
			listen(screen);
			String[] files = context.getResources().getStringArray(id(arrays + "_track_files"));
			// An empty playlist under the id the play request names, so the request has a playlist
			// to wait for until the expand fills it.
			staticPlaylist(screen, new Playlist.PlaylistBuilder(screen + "/list", "Title").build());
			// A finished download's play request waits for this playlist.
			audio.onStartCommand(new Intent(audio.getPlayAction(), null, context, AudioService.class)
					.putExtra(PKG + "extra.TRACK_INDEX", files.length - 1)
					.putExtra(PKG + "extra.PLAYLIST_ID", screen + "/list")
					.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(context, 0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			// The four array ids come from the screen in the second column, and the expanded
			// playlist is saved straight to screen + ".json".
			Intent expand = new Intent(action(screen, "EXPAND"))
					.putExtra(X + "FILES_RES_ID", id(arrays + "_track_files"))
					.putExtra(X + "TITLES_RES_ID", id(arrays + "_track_titles"))
					.putExtra(X + "DESCRIPTIONS_RES_ID", id(arrays + "_track_descriptions"))
					.putExtra(X + "TRACK_TYPES_RES_ID", id(arrays + "_track_types"))
					.putExtra(X + "FILENAME", screen + ".json")
					.putExtra(X + "SAVE_AFTER_EXPANDING", true);
			handle(start(screen), expand);
			// The expand is broadcast first and the save right after it, as the last two entries.
			assertEquals(screen, "PLAYLIST_EXPANDED", last(1));
			assertEquals(screen, "PLAYLIST_SAVED", last(0));
			assertEquals(PlaylistStatus.SAVED, status(screen));
			// The waiting request plays the expanded playlist.
			assertEquals(screen, files.length, audio.getPlaylist().size());
			// The play request asked for the last track, and that index survives the wait.
			assertEquals(files.length - 1, audio.getPlaylist().getCurrentIndex());

			// The static playlist is replaced by a different one, so the checks below can only
			// pass if LOAD read the file back.
			staticPlaylist(screen, new Playlist.PlaylistBuilder("other", "").build());
			// The file was written moments ago, well inside the 60000 ms (one minute) maximum age.
			handle(start(screen), load(screen, screen + ".json", 60000L));
			assertEquals(screen, "PLAYLIST_LOADED", last(0));
			assertEquals(screen + "/list", received.get(received.size() - 1).getStringExtra(X + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.FRESH, status(screen));
			Playlist loaded = (Playlist) staticPlaylist(screen, null);
			assertEquals(files.length, loaded.size());
			assertEquals("track1.ogg", loaded.getItem(0).uri);
			assertEquals(StreamType.LIVE, loaded.getItem(files.length - 1).streamType);
			// The loaded playlist's folder equals the id it was saved under.
			assertEquals(screen + "/list", loaded.folder);
		}
	}

	@Test
	public void unreadableFileAndEarlyCancelEndInTheirOwnStatus() throws Exception {
		// The file is not JSON at all, so every manager fails to parse it.
		Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		for (String[] m : MANAGERS) {
			String screen = m[0];
			listen(screen);
			// A maximum age of 0 rules out staleness, so the failure can only come from reading
			// the file.
			handle(start(screen), load(screen, "bad.json", 0L));
			assertEquals(screen, "PLAYLIST_NOT_LOADED", last(0));
			assertEquals(screen, "ERROR_LOADING", received.get(received.size() - 1).getStringExtra(X + "STATUS"));
			assertEquals(screen, PlaylistStatus.ERROR_LOADING, status(screen));

			// A cancel that comes before an expand is reported once, as a cancel.
			staticPlaylist(screen, new Playlist.PlaylistBuilder("p", "t").build());
			IntentService service = start(screen);
			// The CANCEL goes through onStartCommand while the EXPAND is later handled directly,
			// so the cancel is already seen when the expand starts.
			service.onStartCommand(new Intent(action(screen, "CANCEL")), 0, 1);
			int before = received.size();
			handle(service, new Intent(action(screen, "EXPAND")));
			// Exactly one broadcast follows the expand, carrying the cancel status rather than an
			// expand result.
			assertEquals(screen, before + 1, received.size());
			assertEquals(screen, "CANCELLED_EXPANDING", received.get(before).getStringExtra(X + "STATUS"));
			assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status(screen));
		}
	}

	private int id(String name) {
		// getIdentifier gives 0 when no array has that name.
		return context.getResources().getIdentifier(name, "array", context.getPackageName());
	}

	@Test
	public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception {
		String screen = "Audioplayer_1591031662_725690de49";
		listen(screen);
		// A one-track playlist is saved, so old.json holds real content for the load checks.
		staticPlaylist(screen, new Playlist.PlaylistBuilder("p", "t")
				.addTracks(new String[]{"a.ogg"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).build());
		handle(start(screen), new Intent(action(screen, "SAVE")).putExtra(X + "FILENAME", "old.json"));
		assertEquals("PLAYLIST_SAVED", last(0));

		File file = new File(context.getFilesDir(), "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is set two days back: 2 × 86400000 = 172800000 ms. That is more than the
		// one-day maximum of 86400000 ms used below, so the load reports STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		handle(start(screen), load(screen, "old.json", 86400000L));
		assertEquals("PLAYLIST_NOT_LOADED", last(0));
		assertEquals("STALE", received.get(received.size() - 1).getStringExtra(X + "STATUS"));
		// A max age of 0 (createLoadIntent) takes a file of any age.
		handle(start(screen), load(screen, "old.json", 0L));
		assertEquals("PLAYLIST_LOADED", last(0));

		// A name with no file behind it gives NOT_FOUND.
		handle(start(screen), load(screen, "missing.json", 0L));
		assertEquals("NOT_FOUND", received.get(received.size() - 1).getStringExtra(X + "STATUS"));
		// An empty file name ends in the ERROR broadcast while the stored status is ERROR_LOADING.
		handle(start(screen), load(screen, "", 0L));
		assertEquals("ERROR", last(0));
		assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
	}

	@Test
	public void cancelWinsOverARunningLoad() throws Exception {
		String screen = "Audioplayer_1585825882_52d5da21d7";
		listen(screen);
		staticPlaylist(screen, new Playlist.PlaylistBuilder("p", "t").build());
		handle(start(screen), new Intent(action(screen, "SAVE")).putExtra(X + "FILENAME", "c.json"));
		IntentService service = start(screen);
		// The cancel reaches the service before the load is handled, so the load ends with the
		// ERROR broadcast and the CANCELLED_LOADING status.
		service.onStartCommand(new Intent(action(screen, "CANCEL")), 0, 1);
		handle(service, load(screen, "c.json", 0L));
		assertEquals("ERROR", last(0));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status(screen));
		// A cancelled load still leaves a static playlist in place.
		assertNotNull(staticPlaylist(screen, null));
	}
}
