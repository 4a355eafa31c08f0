/*
 * Runs the first audio player screen as a user would, through AppLauncher taps from the dashboard.
 * It checks that the screen and the AudioService instance agree on title, times, Play and Pause
 * visibility, activated rows, shuffle and repeat indicators, and toasts. It also checks the modes
 * saved in SharedPreferences and the track-info dialog. PhonePlayer and PhoneTags are installed
 * before each test, and AppLauncher.endProcess runs after each.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Audio Player 1 (Audioplayer_1585825882_52d5da21d7) as the dashboard opens it, through the start. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1Test {
	/**
	 * One launcher per test instance; top, tap, settle, rotate and toolbarMenu all act on the
	 * activities it launched.
	 */
	private final AppLauncher phone = new AppLauncher();

	@Before
	public void phone() throws Exception {
		PhonePlayer.install();
		PhoneTags.install();
	}

	/**
	 * Puts the dashboard tile label first, so open("Evening Drone") taps the tile and then that
	 * track. Fails unless the top activity is this screen.
	 */
	private Activity open(String... taps) throws Exception {
		String[] all = new String[taps.length + 1];
		all[0] = "Audio Player 1";
		System.arraycopy(taps, 0, all, 1, taps.length);
		phone.launch(all);
		assertTrue(phone.top() instanceof Audioplayer_1585825882_52d5da21d7);
		return phone.top();
	}

	/**
	 * Settles after every tap, so each label is looked up on the screen as updated by the previous
	 * tap.
	 */
	private void tap(String... labels) throws Exception {
		for (String label : labels) {
			phone.tap(label);
			phone.settle();
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
	 * NullPointerException for an off-screen position.
	 */
	private static View row(Activity screen, int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * The running service is reached through ServiceDelivery rather than by binding.
	 */
	private static AudioService service() {
		return ServiceDelivery.instance(AudioService.class);
	}

	@After
	public void endProcess() throws Exception {
		AppLauncher.endProcess();
	}

	@Test
	public void opensFromTheDashboardAndPlaysATappedTrack() throws Exception {
		Activity screen = open("Evening Drone");
		assertTrue(service().isPlaying());
		assertEquals("Evening Drone", service().getCurrentItem().title);
		assertTrue(text(screen, R.id.track_title).contains("Evening Drone"));
		// 0:03 is the 3000 ms track length shown as minutes and seconds.
		assertEquals("0:03", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		// Activation marks the playing row; only position 1 may be lit.
		assertTrue(row(screen, 1).isActivated());
		assertTrue(!row(screen, 0).isActivated());
	}

	@Test
	public void playControlsDriveTheServiceAndFollowItsState() throws Exception {
		Activity screen = open();
		// With no track chosen, Play starts the first one, Morning Bell.
		tap("Play");
		assertEquals("Morning Bell", service().getCurrentItem().title);
		assertTrue(row(screen, 0).isActivated());

		// The time text follows the playing track each second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", text(screen, R.id.time_current));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		// fromUser is true, so the screen treats this as a user drag and seeks the service; 2100
		// ms then shows as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
		phone.settle();
		assertEquals(2100, service().getCurrentPosition());
		assertEquals("0:02", text(screen, R.id.time_current));

		tap("Pause");
		assertTrue(service().isPaused());
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		// Two nexts from index 0 while paused reach index 2, Chirp, and the highlight moves with
		// it.
		tap("Next", "Next");
		assertEquals("Chirp", service().getCurrentItem().title);
		assertTrue(row(screen, 2).isActivated() && !row(screen, 0).isActivated());
		// Two previouses return to Morning Bell, and afterwards playback runs with Pause shown.
		tap("Previous", "Previous");
		assertEquals("Morning Bell", service().getCurrentItem().title);
		assertTrue(text(screen, R.id.track_title).contains("Morning Bell"));
		assertTrue(service().isPlaying());
		assertTrue(shown(screen, R.id.pause));
	}

	@Test
	public void shuffleAndRepeatShowTheirStateAndAreKeptAcrossReopening() throws Exception {
		Activity screen = open();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The play button wears the active colour; the indicators wear it only while on.
		Object active = ((ImageButton) screen.findViewById(R.id.play)).getColorFilter();
		assertNotEquals(active, shuffle.getColorFilter());
		assertNotEquals(active, repeat.getColorFilter());

		// The toolbar button toggles shuffle with a toast. The repeat button cycles through one
		// track, all tracks and off, changing its icon and toast each step.
		tap("Shuffle");
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(active, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		tap("Repeat");
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		tap("Repeat");
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		tap("Repeat");
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(active, repeat.getColorFilter());

		// The menu's submenus set the same modes, silently.
		tap("Shuffle off", "Repeat current song");
		assertNotEquals(active, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		tap("Shuffle on");
		assertEquals(active, shuffle.getColorFilter());
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		// Back to the dashboard and in again: the saved modes come back, on the buttons and menu.
		tap("Navigate up", "Audio Player 1");
		screen = phone.top();
		assertTrue(screen instanceof Audioplayer_1585825882_52d5da21d7);
		shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertEquals(active, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		Menu menu = phone.toolbarMenu();
		// Called directly so the check state of the menu items can be read without opening the
		// menu.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals("SHUFFLE", RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.mivorio.dev513556.app473897.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsAndNoStreamStatus() throws Exception {
		// Morning Bell is a file, so the dialog shows its tags and hides both the stream heading
		// and the stream text.
		open("long:Morning Bell", "Track info");
		View dialog = phone.topWindow();
		assertEquals("Mivorio Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Test Signals", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertTrue(dialog.findViewById(R.id.shoutcast_heading).getVisibility() != View.VISIBLE);
		assertTrue(dialog.findViewById(R.id.shoutcast_text).getVisibility() != View.VISIBLE);
	}

	@Test
	public void trackInfoLoadingThroughARotationShowsTheTags() throws Exception {
		// Rotating after tapping Track info but before settling recreates the activity while the
		// tag load is pending. The dialog on the new top window must still show the artist.
		open("long:Morning Bell");
		phone.tap("Track info");
		phone.rotate();
		phone.settle();
		assertEquals("Mivorio Tones", ((TextView) phone.topWindow().findViewById(R.id.artist_text)).getText().toString());
	}
}
