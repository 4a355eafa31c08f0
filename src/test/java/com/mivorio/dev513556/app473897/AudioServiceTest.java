/*
 * Drives AudioService directly by handing intents to onStartCommand and draining the main looper,
 * then checks the state names and other broadcasts it sends through LocalBroadcastManager, along
 * with the Playlist index rules. The receiver registered in setUp splits STATE_CHANGED broadcasts
 * into states and everything else into other, so order assertions rely on that split. JUnit builds
 * a new instance for each test, so each test starts with a newly created service holding
 * playlist_0 built from this screen's track resources. The repeat and index tests then change that
 * same playlist object in place.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService through the actions and broadcasts the screens use, and the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix for every extra and broadcast name built in this class; a mistake here would make the
	 * filter match nothing and every state assertion fail.
	 */
	private static final String P = "com.mivorio.dev513556.app473897.";
	private static final String SCREEN = "Audioplayer_1585825882_52d5da21d7";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Only the STATE extra of each STATE_CHANGED broadcast, in arrival order, so a whole sequence
	 * can be compared as one string.
	 */
	private final List<String> states = new ArrayList<>();
	/**
	 * Every other matched broadcast is kept whole, so tests can read its position, text or action.
	 */
	private final List<Intent> other = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		PhonePlayer.install();
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String a : new String[]{"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the service is created, so nothing sent during creation or setPlaylist
		// is missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Split by action suffix; only STATE_CHANGED carries the state extra read here.
				if (intent.getAction().endsWith("STATE_CHANGED")) {
					states.add(intent.getStringExtra(P + "extra.STATE"));
				} else {
					other.add(intent);
				}
			}
		}, filter);
		// create() runs onCreate only; commands arrive through send() rather than startService.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = build(SCREEN + "/playlist_0");
		service.setPlaylist(playlist);
	}

	/**
	 * Builds a playlist with the given id from four parallel string arrays: files, titles,
	 * descriptions and types. The tests expect four tracks, at indices 0 to 3, with index 3 a
	 * stream.
	 */
	private Playlist build(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = id;
		return builder.withTracks(context, R.array.Audioplayer_1585825882_52d5da21d7_track_files,
				R.array.Audioplayer_1585825882_52d5da21d7_track_titles,
				R.array.Audioplayer_1585825882_52d5da21d7_track_descriptions,
				R.array.Audioplayer_1585825882_52d5da21d7_track_types).build();
	}

	/**
	 * Calls onStartCommand directly, as the system would after startService, then drains the main
	 * looper. A negative index leaves out the TRACK_INDEX extra, as pause, next, previous and stop
	 * need.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		// LocalBroadcastManager delivers through a main-looper handler, so without this idle the
		// lists could still be empty when asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws IndexOutOfBoundsException if no state has arrived yet.
	 */
	private String lastState() {
		return states.get(states.size() - 1);
	}

	@Test
	public void playsThePlaylistThroughItsActions() {
		// Playing index 1 yields Preparing then Playing. The now-playing text is expected as the
		// second non-state broadcast.
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("track2.ogg", service.getCurrentItem().uri);
		assertEquals("Evening Drone", other.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		// 3000 ms is the length finishTrack is sized against.
		assertEquals(3000, service.getDuration());

		service.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idle();
		// The newest non-state broadcast is the position change caused by seekTo.
		Intent position = other.get(other.size() - 1);
		assertEquals(1200, position.getIntExtra(P + "extra.SEEK_POSITION", 0));
		assertEquals(1200, service.getCurrentPosition());

		send(service.getPauseAction(), -1);
		assertEquals("Paused", lastState());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
		// Play with the same index after a pause resumes rather than restarts, so the position
		// stays at 1200.
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
		assertEquals(1200, service.getCurrentPosition());

		// Two nexts from index 1 reach index 3, the stream entry, which must report both streaming
		// and playing; previous then returns to 2.
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals("http://127.0.0.1:18000/stream", service.getCurrentItem().uri);
		assertTrue(service.isStreaming() && service.isPlaying());
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());

		// Stop clears the current track, and the position then reads -1, not 0.
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getCurrentPosition());
	}

	/** A finished download's play intent waits for its playlist to be loaded by its manager. */
	@Test
	public void playRequestForAnotherPlaylistWaitsForItsLoad() {
		// With no playlist on the service, the play request naming playlist_0 cannot be served at
		// once.
		service.setPlaylist(null);
		Intent load = new Intent(context, Audioplayer_1585825882_52d5da21d7_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", SCREEN + "/playlist_0")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The service is expected to fire the load PendingIntent at the manager service and to
		// send no state until the playlist arrives.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		assertTrue(states.isEmpty());
		// A static entry point, so the manager can hand over the loaded playlist. The service then
		// installs it, applies the remembered index 2 and plays.
		AudioService.onPlaylistLoaded(build(SCREEN + "/playlist_0"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SCREEN + "/playlist_0", service.getPlaylist().id);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("Playing", lastState());
	}

	/**
	 * 3100 ms of looper time passes the 3000 ms track length, so the end-of-track handling runs.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
	}

	@Test
	public void trackEndFollowsRepeatModeAndStopsAtEndOfList() {
		// ONE_TRACK replays index 0 at its end.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 0);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());

		// ALL_TRACKS on the last index, 3, wraps to 0 and keeps playing.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 3);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// OFF on the last index stops and leaves the index at 3.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		send(service.getPlayAction(), 3);
		finishTrack();
		assertEquals("Stopped", lastState());
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceBeforeTheEnd() {
		// The same array serves as files, titles, descriptions and types; only the count of 12
		// matters.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("s", "");
		String[] files = new String[12];
		for (int i = 0; i < files.length; i++) {
			files[i] = "t" + i + ".ogg";
		}
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist shuffled = builder.addTracks(files, files, files, files).build();
		Set<Integer> seen = new HashSet<>();
		seen.add(shuffled.getCurrentIndex());
		// A MANUAL advance returns false once the shuffle order is used up. Each index it lands on
		// must be new, so the loop ends after 11 advances with all 12 seen.
		while (shuffled.advance(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(seen.add(shuffled.getCurrentIndex()));
		}
		assertEquals(12, seen.size());
		// With ALL_TRACKS, a TRACK_ENDED advance past the end still succeeds and lands on an index
		// already played.
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(shuffled.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(seen.contains(shuffled.getCurrentIndex()));
	}

	@Test
	public void emptyFileNamesAreSkippedAndAMissingFileIsAnError() {
		// Both the empty and the blank-only file name are dropped, leaving "Gone" alone at index
		// 0; null descriptions and types are accepted.
		Playlist broken = new Playlist.PlaylistBuilder(SCREEN + "/playlist_0", "")
				.addTracks(new String[]{"", "gone.ogg", " "}, new String[]{"Empty", "Gone", "Blank"}, null, null).build();
		assertEquals(1, broken.size());
		assertEquals("Gone", broken.getItem(0).title);
		service.setPlaylist(broken);
		// gone.ogg does not exist, so play ends in Stopped with an ERROR broadcast last and no
		// current track.
		send(service.getPlayAction(), 0);
		assertEquals("Stopped", lastState());
		assertEquals(P + "broadcast.ERROR", other.get(other.size() - 1).getAction());
		assertFalse(service.hasCurrentTrack());
	}
}
