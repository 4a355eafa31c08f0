/*
 * Drives the "Audio Player 4" screen end to end under Robolectric through AppLauncher. Each test
 * launches the screen by its dashboard title, taps items by label, and checks the audio service,
 * the views, dialogs, toasts and the default sounds. setUp installs PhonePlayer, so every source
 * plays for three seconds, and PhoneTags, so the metadata retriever answers ogg tags; it also
 * mounts external storage. tearDown stops the live stream server and ends the launched process.
 * Helpers write the saved playlist file, set the write-settings app op, answer storage permission
 * requests and compare a default sound's bytes with an asset.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.mivorio.dev513556.app473897.stubs.LiveStreamServer;
import com.mivorio.dev513556.app473897.stubs.OggVorbisFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** "Audio Player 4" (Audioplayer_1591104796_6b3736d786) opened from the dashboard, as the start runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audioplayer4Test {
	/**
	 * Label handed to launch to open the screen; the tracks tapped below, such as Evening Drone
	 * and Morning Bell, are that screen's own list.
	 */
	private static final String SCREEN = "Audio Player 4";
	/**
	 * Folder of the screen's bundled tracks; tests read track1.ogg and track2.ogg from it to get
	 * expected tags and expected sound bytes.
	 */
	private static final File ASSETS = new File("src/main/assets/Audioplayer_1591104796_6b3736d786/playlist_4");
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every tap, settle, rotation and window read in these tests goes through this one launcher.
	 */
	private final AppLauncher start = new AppLauncher();

	@Before
	public void setUp() throws Exception {
		// Installed before any launch, so the screen's first player and retriever calls already
		// get three-second media and registered tags.
		PhonePlayer.install();
		PhoneTags.install();
		// The ringtone paths read the storage state; mounted is the normal case, and
		// refusalsSetNoSound switches it to removed for its last check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		// Called after every test, whether or not that test started a server, so a started stream
		// does not outlive its test.
		LiveStreamServer.stop();
		AppLauncher.endProcess();
	}

	/**
	 * The label is the assertion message, so a failing tap names the missing label. Settling after
	 * each tap makes the next label be looked for in whatever window the previous tap led to.
	 */
	private void taps(String... labels) throws Exception {
		for (String label : labels) {
			assertTrue(label, start.tap(label));
			start.settle();
		}
	}

	/**
	 * Joins the top window's visible text one entry per line, so assertions can match exact runs
	 * such as "Evening Drone\n0:00\n0:03".
	 */
	private String screenText() {
		List<String> lines = new ArrayList<>();
		AppLauncher.visibleText(start.topWindow(), lines);
		return String.join("\n", lines);
	}

	@Test
	public void opensFromTheDashboardAndPlaysATrack() throws Exception {
		start.launch(SCREEN);
		taps("Evening Drone");
		AudioService service = ServiceDelivery.instance(AudioService.class);
		assertTrue(service.isPlaying());
		// The current item's uri is the bare asset name from the screen's track list, not a path.
		assertEquals("track2.ogg", service.getCurrentItem().uri);
		Activity screen = start.top();
		assertEquals(Audioplayer_1591104796_6b3736d786.class, screen.getClass());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// 0:03 is PhonePlayer's 3000 ms duration, and 0:00 is the position right after playback
		// starts.
		assertTrue(screenText(), screenText().contains("Evening Drone\n0:00\n0:03"));
	}

	/** The saved playlist holds the bundled asset, a downloaded file and a live stream on a free port. */
	@Test
	public void trackInfoShowsFileTagsAndTheLiveStreamsStatus() throws Exception {
		// track2.ogg is copied into the app's files folder so that one playlist row points to a
		// file path rather than an asset.
		File track2 = new File(ASSETS, "track2.ogg");
		File download = new File(app.getFilesDir(), "download.ogg");
		Files.copy(track2.toPath(), download.toPath());
		// PhoneTags knows assets by their leading bytes but other files only by the string the app
		// hands the retriever, so the copy is registered under its absolute path.
		PhoneTags.tag(download.getAbsolutePath(), download);
		// Port 0 lets the server take any free port; getPort then gives the real one used in the
		// stream address below.
		LiveStreamServer.start(0, new File(ASSETS, "track1.ogg"));
		// Each row is uri, title and stream type; savePlaylist derives each description as the
		// title plus " description".
		savePlaylist(new String[][]{{"track1.ogg", "Bell", "FILE"}, {download.getAbsolutePath(), "Drone", "FILE"},
				{"http://127.0.0.1:" + LiveStreamServer.getPort() + "/stream", "Radio", "LIVE"}});

		start.launch(SCREEN);
		taps("long:Bell", "Track info");
		// Progress dialog 3 ran the lookup and is gone; dialog 2 shows what it found.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
		// Bell is the saved track1.ogg entry, so its expected tags come from that asset, with the
		// description savePlaylist wrote.
		assertTags(new File(ASSETS, "track1.ogg"), "Bell description");
		taps("OK", "long:Drone", "Track info");
		assertTags(track2, "Drone description");
		taps("OK", "long:Radio", "Track info");
		// The live row's title line comes from track1.ogg's TITLE tag because the server streams
		// that file.
		Map<String, String> tags = new OggVorbisFile(Files.readAllBytes(new File(ASSETS, "track1.ogg").toPath())).tags;
		// A fresh server reports zero listeners and a maximum of 32; the check stops at "Bitrate:
		// " and leaves the rest of the screen unchecked.
		assertTrue(screenText(), screenText().startsWith("Track info\nRadio\n\n" + tags.get("TITLE")
				+ "\nStream\nStream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: "));
	}

	@Test
	public void trackInfoLoadingThroughARotationShowsTheTags() throws Exception {
		// launch takes a label to tap after opening, here a long press on Morning Bell.
		start.launch(SCREEN, "long:Morning Bell");
		// No settle between the tap and the rotation, so the tag lookup is still pending when the
		// activity is recreated; the settle afterwards lets it finish.
		start.tap("Track info");
		start.rotate();
		start.settle();
		assertTrue(screenText(), screenText().contains("Artist\nMivorio Tones"));
	}

	/**
	 * The whole screen must equal this text: title, then label and value lines for Artist, Album,
	 * Year (taken from the DATE tag) and Description, then the OK button. Any extra visible line
	 * makes it fail.
	 */
	private void assertTags(File ogg, String description) throws Exception {
		Map<String, String> tags = new OggVorbisFile(Files.readAllBytes(ogg.toPath())).tags;
		assertEquals("Track info\n" + tags.get("TITLE") + "\nArtist\n" + tags.get("ARTIST") + "\nAlbum\n" + tags.get("ALBUM")
				+ "\nYear\n" + tags.get("DATE") + "\nDescription\n" + description + "\nOK", screenText());
	}

	/**
	 * Sets the WRITE_SETTINGS app op for this app's uid; false stores MODE_ERRORED, the state of a
	 * user who has not allowed the app to change system settings.
	 */
	private void writeSettings(boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Answers the storage permission request the screen made, as the phone's dialog would. */
	private void answerStorage(int requestCode, boolean grant) throws Exception {
		// The request must carry the expected code and exactly WRITE_EXTERNAL_STORAGE. On grant,
		// the permission is given to the application before the callback, so any check the screen
		// makes inside onRequestPermissionsResult already sees it.
		ShadowActivity.PermissionsRequest request = shadowOf(start.top()).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		start.top().onRequestPermissionsResult(requestCode, request.requestedPermissions,
				new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		start.settle();
	}

	/**
	 * Reads whatever the default uri of this type points to through the content resolver; the
	 * sound must match the asset byte for byte.
	 */
	private void assertDefaultSound(int type, File expected) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
			assertArrayEquals(Files.readAllBytes(expected.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void setAsRingtoneThroughWriteSettingsAndStoragePermissions() throws Exception {
		// The write-settings op starts denied, so after the explanation dialog's OK the screen
		// sends the user to the system settings page for this package.
		writeSettings(false);
		start.launch(SCREEN);
		taps("long:Evening Drone", "Set as ringtone", "OK");
		ShadowActivity.IntentForResult settings = shadowOf(start.top()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// The op is allowed before the settings screen returns, as if the user flipped the switch
		// there.
		writeSettings(true);
		shadowOf(start.top()).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Once write settings is allowed, the screen asks for storage; the ringtone request uses
		// code 1, and the alarm request below uses code 3.
		answerStorage(1, true);
		assertDefaultSound(RingtoneManager.TYPE_RINGTONE, new File(ASSETS, "track2.ogg"));
		// Both granted now: the notification sound is set at once.
		taps("long:Morning Bell", "Set as notification sound");
		assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, new File(ASSETS, "track1.ogg"));
	}

	@Test
	public void refusalsSetNoSound() throws Exception {
		// The settings page is cancelled here, so the screen must not go on to ask for storage.
		writeSettings(false);
		start.launch(SCREEN);
		taps("long:Morning Bell", "Set as alarm sound", "OK");
		ShadowActivity.IntentForResult settings = shadowOf(start.top()).getNextStartedActivityForResult();
		shadowOf(start.top()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(start.top()).getLastRequestedPermission());
		writeSettings(true);
		// With write settings now allowed there is no explanation dialog; the storage request
		// comes at once and is denied.
		taps("long:Morning Bell", "Set as alarm sound");
		answerStorage(3, false);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// Storage is granted straight to the application, so the next taps meet neither dialog and
		// reach the screen's own checks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		taps("long:Live Radio", "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage removed, the notification sound is refused with a toast even though both
		// permissions are held.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		taps("long:Morning Bell", "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/**
	 * Writes the playlist file the screen reads at launch, in the app's private files folder (mode
	 * 0 is MODE_PRIVATE and replaces any old file). The timestamp is now, so the file is never too
	 * old for a maximum-age check; PlaylistManagerTest shows stale files are rejected.
	 */
	private void savePlaylist(String[][] tracks) throws Exception {
		JSONArray items = new JSONArray();
		for (String[] track : tracks) {
			items.put(new JSONObject().put("uri", track[0]).put("title", track[1]).put("description", track[1] + " description")
					.put("streamType", track[2]));
		}
		JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
				.put("id", "Audioplayer_1591104796_6b3736d786/playlist_4").put("tracks", items);
		try (FileOutputStream out = app.openFileOutput("Audioplayer_1591104796_6b3736d786_playlist.json", 0)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
