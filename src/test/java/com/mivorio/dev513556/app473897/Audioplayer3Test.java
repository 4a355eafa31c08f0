/*
 * Tests the third player screen by clicking its tile on a real Dashboard_000 activity. The
 * activity it started is then built by hand, with extra intent extras merged in. Some tests first
 * write a playlist file through PlaylistStore to check an empty list and indices outside the list.
 * Another walks the storage permission flow for setting a notification sound through
 * SetRingtoneService. ServiceDelivery.runUntilIdle follows each action so started services have
 * run before assertions.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** "Audio Player 3" (Audioplayer_1591031662_725690de49), opened from the dashboard as a new user. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer3Test {
    /**
     * Must be the file the screen reads, or the list written by savePlaylist is not shown.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1591031662_725690de49_playlist.json";
    private static final String PLAYLIST_ID = "Audioplayer_1591031662_725690de49/playlist_3";
    private Audioplayer_1591031662_725690de49 screen;

    @Before
    public void phone() {
        PhonePlayer.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Taps "Audio Player 3" on the dashboard, starts what it starts (with extras) and delivers the services. */
    private void open(Intent extras) throws Exception {
        // setup() takes the dashboard to resumed, and the idle lets the grid lay out so the tile's
        // view holder exists.
        final Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        final List<String> titles = new ArrayList<>();
        // The tile's position is found by its title in the dashboard's title array. If the title
        // is missing, indexOf gives -1 and the holder lookup fails.
        Collections.addAll(titles, dashboard.getResources().getStringArray(R.array.activity_000_titles));
        grid.findViewHolderForAdapterPosition(titles.indexOf("Audio Player 3")).itemView.performClick();
        // The intent the dashboard started is reused with the test's extras added, so the screen
        // sees them as launch extras.
        final Intent started = shadowOf(dashboard).getNextStartedActivity().putExtras(extras);
        screen = (Audioplayer_1591031662_725690de49) Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        ServiceDelivery.runUntilIdle();
    }

    /**
     * Files double as titles, with null descriptions and types. trackIndex is set after build, so
     * the saved current index can be anything, including 7 in a two-track list.
     */
    private static void savePlaylist(String[] files, int trackIndex) throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, null);
        builder.addTracks(files, files, null, null);
        final Playlist playlist = builder.build();
        playlist.trackIndex = trackIndex;
        new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), PLAYLIST_FILE);
    }

    private View row(int position) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and taps an item of the context menu it opens. */
    private void trackMenu(int position, String item) {
        // The long click opens a dialog menu, and the item is found by its text in the dialog's
        // view tree.
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppLauncher.click(AppLauncher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AudioService service() {
        return ServiceDelivery.instance(AudioService.class);
    }

    @After
    public void endProcess() throws Exception {
        AppLauncher.endProcess();
    }

    @Test
    public void opensFromTheDashboardAndPlaysATappedTrack() throws Exception {
        open(new Intent());
        // With no saved file, the screen lists four tracks.
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        row(1).performClick();
        ServiceDelivery.runUntilIdle();
        assertTrue(service().isPlaying());
        assertEquals("Evening Drone", service().getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(service().getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // The state marker shows only on the playing row; other rows are INVISIBLE, keeping their
        // space.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.track_row_state).getVisibility());
    }

    /** A saved playlist with no tracks is shown as it is (no expansion); play gets the service's "no track". */
    @Test
    public void emptySavedPlaylistShowsNoRowsAndPlayFindsNoTrack() throws Exception {
        // Zero tracks and a current index of -1.
        savePlaylist(new String[0], -1);
        open(new Intent());
        assertEquals(0, screen.recyclerView.getAdapter().getItemCount());
        screen.findViewById(R.id.play).performClick();
        ServiceDelivery.runUntilIdle();
        assertTrue(service().isStopped());
        // This is the service's own no-track string, different from the screen's no_track text
        // checked in the next test.
        assertEquals(screen.getString(R.string.audio_service_no_track), text(R.id.track_title));
    }

    /** An autoplay request past the list plays nothing; a saved current track past the list falls back to the first. */
    @Test
    public void indexOutsideTheListPlaysNothingOrTheFirstTrack() throws Exception {
        savePlaylist(new String[] {"track1.ogg", "track2.ogg"}, 7);
        // AutoPlayTrack 9 lies past the two saved tracks, so nothing plays and the screen shows
        // its no_track text.
        open(new Intent().putExtra("AutoPlayTrack", 9));
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertTrue(service().isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Play then falls back from the saved index 7 to the first track, track1.ogg.
        screen.findViewById(R.id.play).performClick();
        ServiceDelivery.runUntilIdle();
        assertTrue(service().isPlaying());
        assertEquals("track1.ogg", service().getCurrentItem().uri);
    }

    @Test
    public void trackInfoLoadingThroughARotationShowsTheTags() throws Exception {
        PhoneTags.install();
        final AppLauncher phone = new AppLauncher();
        phone.launch("Audio Player 3", "long:Morning Bell");
        phone.tap("Track info");
        phone.rotate();
        phone.settle();
        assertEquals("Mivorio Tones", ((TextView) phone.topWindow().findViewById(R.id.artist_text)).getText().toString());
    }

    /** The system's answer to the screen's permission request, as the permission screen returns it. */
    private void answerPermission(int result) {
        // Robolectric sends the permission request as an activity started for result. The reply
        // carries the names and results under the platform's permission extra keys, with RESULT_OK
        // even when denied.
        final Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        ServiceDelivery.runUntilIdle();
    }

    /** Storage refused: nothing is set and the request is forgotten; granted, SetRingtoneService gets the track. */
    @Test
    public void refusedStoragePermissionSetsNoSound() throws Exception {
        open(new Intent());
        trackMenu(2, "Set as notification sound");
        // Setting a notification sound first requests WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // Denied: no SetRingtoneService instance exists and no toast was shown.
        assertNull(ServiceDelivery.instance(SetRingtoneService.class));
        assertNull(ShadowToast.getLatestToast());
        // Asking again must start a new permission request for answerPermission to answer.
        trackMenu(2, "Set as notification sound");
        // A one-element array, because the anonymous receiver can only write through an
        // effectively final reference.
        final Intent[] sent = new Intent[1];
        // Registered before the grant, so the RINGTONE_SET broadcast sent once the service runs is
        // caught.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = intent;
            }
        }, new IntentFilter("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET"));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // The latest toast text is the failure message, so a failed run shows what the screen
        // reported instead.
        assertNotNull(ShadowToast.getTextOfLatestToast(), sent[0]);
    }
}
