/*
 * Exercises the second player screen, which gets its playlist from its PlaylistManager. The
 * manager announces the result with a LOADED, EXPANDED or NOT_LOADED broadcast, and the test
 * records the last word of each action name. Before every test, external storage is set to mounted
 * and the manager's shared playlist is cleared. The tests cover playing, the first expansion
 * writing a JSON file that a later start reads back, refresh with its spinner, track info, stop,
 * and the share text.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** "Audio Player 2" (Audioplayer_1591028937_bd5afc1205), opened from the dashboard by the start. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer2Test {
	private static final String SCREEN = "Audio Player 2";
	private final AppLauncher start = new AppLauncher();
	/**
	 * Action suffixes in arrival order, for example PLAYLIST_EXPANDED.
	 */
	private final List<String> playlistBroadcasts = new ArrayList<>();

	@Before
	public void phone() {
		PhonePlayer.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: nothing is left in the playlist manager's memory.
		Audioplayer_1591028937_bd5afc1205_PlaylistManager.setSharedPlaylist(null);
		final IntentFilter filter = new IntentFilter(Audioplayer_1591028937_bd5afc1205_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1591028937_bd5afc1205_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1591028937_bd5afc1205_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so the test asserts short names.
				playlistBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void endProcess() throws Exception {
		AppLauncher.endProcess();
	}

	private Audioplayer_1591028937_bd5afc1205 screen() {
		return (Audioplayer_1591028937_bd5afc1205) start.top();
	}

	private AudioService audio() {
		return ServiceDelivery.instance(AudioService.class);
	}

	private boolean shown(int id) {
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	/**
	 * Titles of the rows attached to the list, in child order; rows not laid out are left out.
	 */
	private List<String> rows() {
		final RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Pops the next started activity and fails unless it is a plain-text ACTION_SEND, so each call
	 * takes up exactly one share.
	 */
	private Intent sent() {
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent;
	}

	@Test
	public void opensFromTheDashboardAndPlaysATrack() throws Exception {
		start.launch(SCREEN, "Evening Drone");
		assertTrue(audio().isPlaying());
		assertEquals("Evening Drone", audio().getCurrentItem().title);
		assertEquals("Evening Drone", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void thePlaylistIsExpandedOnceThenLoadedAfterARestart() throws Exception {
		start.launch(SCREEN);
		// First open with nothing saved: the manager reports not loaded, then expanded, and leaves
		// the JSON file in the files directory.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), playlistBroadcasts);
		assertEquals(List.of("Morning Bell", "Evening Drone", "Live Radio"), rows());
		assertTrue(new File(screen().getFilesDir(), "Audioplayer_1591028937_bd5afc1205_playlist.json").exists());
		screen().finish();
		start.settle();

		// The app's process ends; the next start opens the screen again.
		playlistBroadcasts.clear();
		// Clearing the shared playlist again makes the manager read the saved file, which gives a
		// single PLAYLIST_LOADED and the same three rows.
		Audioplayer_1591028937_bd5afc1205_PlaylistManager.setSharedPlaylist(null);
		final AppLauncher again = new AppLauncher();
		again.launch(SCREEN);
		assertEquals(List.of("PLAYLIST_LOADED"), playlistBroadcasts);
		final RecyclerView list = (RecyclerView) again.top().findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerWhileItRuns() throws Exception {
		start.launch(SCREEN);
		playlistBroadcasts.clear();
		// The refresh item's action view is the spinner, expanded only while an expansion runs.
		final MenuItem refresh = start.toolbarMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		// No settle between the tap and the check, so the spinner is seen mid-run. After settling,
		// there is exactly one EXPANDED broadcast and the view has collapsed.
		assertTrue(start.tap("Refresh"));
		assertTrue("the spinner runs", refresh.isActionViewExpanded() && refresh.getActionView().isShown());
		start.settle();
		assertEquals(List.of("PLAYLIST_EXPANDED"), playlistBroadcasts);
		assertFalse("the spinner is gone", refresh.isActionViewExpanded());
		assertEquals(List.of("Morning Bell", "Evening Drone", "Live Radio"), rows());
	}

	/** This screen's own track-info code: a file's result is its tags, not a stream status. */
	@Test
	public void trackInfoOfAFileShowsItsTagsWithoutStreamStatus() throws Exception {
		PhoneTags.install();
		// PhoneTags is installed here only, as just the track-info tests need tag values.
		start.launch(SCREEN, "long:Morning Bell", "Track info");
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Mivorio Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
	}

	@Test
	public void trackInfoLoadingThroughARotationShowsTheTags() throws Exception {
		PhoneTags.install();
		start.launch(SCREEN, "long:Morning Bell");
		start.tap("Track info");
		start.rotate();
		start.settle();
		assertEquals("Mivorio Tones", ((TextView) start.topWindow().findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		// Stop shows Play again, hides Pause and resets the current time to 0:00.
		start.launch(SCREEN, "Morning Bell", "Stop");
		assertTrue(audio().isStopped());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void sharesThePlayingTrackAndALongPressedOne() throws Exception {
		// Nothing plays yet: the playlist's current track, its first.
		start.launch(SCREEN);
		assertTrue(start.tap("Share"));
		// The share text is "Listening to " followed by the title.
		assertEquals("Listening to Morning Bell", sent().getStringExtra(Intent.EXTRA_TEXT));

		// Tapping a row plays it, and the share follows the playing track.
		start.tap("Evening Drone");
		start.settle();
		assertTrue(start.tap("Share"));
		assertEquals("Listening to Evening Drone", sent().getStringExtra(Intent.EXTRA_TEXT));

		// After a long press, the share uses the long-pressed track, Live Radio; for a stream, its
		// address follows the title.
		assertTrue(start.tap("long:Live Radio"));
		start.settle();
		assertTrue(start.tap("Share"));
		assertEquals("Listening to Live Radio http://127.0.0.1:18000/stream", sent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
