/*
 * Runs an Android screen that lists a playlist of audio tracks and drives a bound AudioService by
 * sending it start intents for play, pause, stop, previous and next, while a seek bar, time labels
 * and shuffle and repeat indicators mirror the service's state. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by the playlist manager
 * service, which answers through local broadcasts handled by PlaylistManagerReceiver. Binding and
 * all receivers are set up in onStart and torn down in onStop, and onServiceConnected reconciles
 * the service's playlist with this one and starts any pending auto-play. A per-track context menu
 * offers ringtone, notification and alarm sounds behind a two-step permission flow, sharing, cache
 * downloads and a track info dialog whose data is fetched by background tasks.
 */
package com.mivorio.dev513556.app473897;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Mivorio audio player activity.
 */
public class Audioplayer_1591031662_725690de49 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean playerEnabled = true;

    /*
     * Private fields and data.
     */
    // Theme checker.
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    // The toolbar color.
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", and comparisons with the no_track string decide whether later updates
     * may overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every use checks
     * it for null, because it is null until the first connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors the cache service connection: set true on connect and false on disconnect by
     * cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null; when null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference so no
     * result arrives after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; reset to 0 whenever fresh info is shown and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below feed the rows of dialog 2; they are saved and restored across
     * recreation so the dialog can be refilled, and a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; it is saved as "GettingTrackInfo" so
     * a recreated screen restarts the fetch, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for dialog 3; cancelling the progress dialog or destroying the screen
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info came back null; isNotLastBad uses it to skip a second
     * remote fetch for that stream. Being volatile, a write made on one thread is seen by reads on
     * others.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable accepts the track arrays; such a playlist comes from the
     * manager service instead of being built inline, is saved in onStop and may be reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshList plays track 0 once and then clears the flag;
     * autoPlayPosition takes precedence over it.
     */
    private boolean startFromFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action kept from the options menu only while refreshNeeded holds; while it is null a
     * spinner request is parked in progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner once the refresh item is found, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and it is
     * saved so the dialog can be refilled after recreation.
     */
    boolean trackInfoShowing;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so other
     * references to the old object can go stale.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it with the app accent color, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int appColor = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission; -1
     * means nothing pending. The group also serves as the runtime permission request code, and
     * both are cleared on every outcome.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * Reused by showToast so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * ARGB colors for active controls (textColor) and inactive shuffle and repeat indicators
     * (indicatorColor); both start as white with 0xdf alpha and are replaced by applyThemeColors.
     */
    private int textColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound is set only by onServiceConnected; bindRequested marks a bindService call
     * awaiting connection, so onStart and playTrack do not bind twice and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: each gates both the context menu entry and the matching branch of
     * onContextItemSelected; shareMenuEnabled governs the options menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the clock blink; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; used to change
     * dialogs after background callbacks or from inside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    // Display rotation at creation time.
    private int startRotation = -1;
    /**
     * Track to play as soon as both playlist and service are ready, taken from the "AutoPlayTrack"
     * intent extra; -1 means none, and it is cleared after one use.
     */
    private int autoPlayPosition = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service with this screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refresh the seek bar, time labels and play or pause buttons now that the service
            // state can be read.
            updateSeekBar();
            // If this service is paused on the current playlist, make sure it blinks the clock.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Reconcile playlists: if the service already holds the same playlist, adopt its
            // instance so the current index and state are shared; if it holds none or an empty
            // one, give it ours; a different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                // Synchronize the service with our playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Reset the service's resume position and pending flag, as playTrack does
                        // before starting playback.
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                }
                // If user wants playback to start right away...
                if (autoPlayPosition >= 0) {
                    // ..then start it.
                    playTrack(autoPlayPosition);
                    autoPlayPosition = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    // ..then start from the first track.
                    playTrack(0);
                    startFromFirst = false;
                }
            }
            // Indicators read preferences first, so they show stored modes even when the service's
            // list differs.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding; on connect it selects the shared cache file and
     * folds this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Select the shared cache file first so the merge below lands in it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1591031662_725690de49_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping audioCache on disconnect means nothing keeps using the lost cache service.
            audioCache = null;
        }
    };

    /*
     * Event handlers.
     */
    /**
     * On toolbar swatch ready.
     * @param color
     * The color that is currently being considered.
     * @param titleTextColor
     * The computed title text color to use.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // If we have a valid color to use...
        if (color != -1) {
            // ..then save it.
            toolbarColor = color;
            // Find music control panel.
            LinearLayout controlPanel = ((LinearLayout) findViewById(com.mivorio.dev513556.app473897.R.id.music_controls));
            // If we found control panel...
            if (controlPanel != null) {
                // ..then set background color to match swatch.
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        // Apply text colors.
        applyThemeColors(titleTextColor);
    }


    /**
     * Ignores negative positions such as RecyclerView.NO_POSITION (-1); otherwise plays the track
     * through playTrack and records a play event.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1591031662_725690de49");
    }


    /**
     * Builds the per-track menu; the group id names the action and the item id carries the track
     * position, which onContextItemSelected decodes. Group 6 (track info) appears only when the
     * item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        // If there is a valid playlist...
        if (playlist != null) {
            // If position points to a valid item...
            if (playlist.isValidIndex(position)) {
                // Get selected item and set title accordingly.
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    contextMenu.setHeaderTitle(selectedItem.title);
                    contextMenu.add(6, position, 0, com.mivorio.dev513556.app473897.R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(com.mivorio.dev513556.app473897.R.string.audio_context_menu_title);
                }
                // Add "Set as ringtone" menu item?
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, 0, com.mivorio.dev513556.app473897.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, com.mivorio.dev513556.app473897.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, com.mivorio.dev513556.app473897.R.string.audio_context_menu_alarm_sound);
                }
                // Add "Share" menu item?
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, com.mivorio.dev513556.app473897.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On back pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, restores saved dialog and menu state, then gets the playlist: built
     * inline from resource arrays, or requested from the manager service when expandable. Binding
     * to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set here because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev513556.app473897.R.string.Audioplayer_1591031662_725690de49_activity_title);
        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub) findViewById(com.mivorio.dev513556.app473897.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev513556.app473897.R.layout.music_controls);
            // NO_ID keeps the id declared inside the inflated layout instead of overriding it; a
            // failed inflate hides the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields when found, and every control click goes to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; no null check is made before it is configured.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev513556.app473897.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolve the accent color once; it is only used later, for the app name in share text.
        if (appColor == -1) {
            appColor = AppInfo.getAccentColor(this);
        }
        // Whether a track info dialog is being restored.
        boolean restoringTrackInfo;
        // Restore state saved in onSaveInstanceState under the same keys; restoringTrackInfo
        // becomes true if dialog 2 was showing or a dialog 3 fetch was in progress.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Reapply the saved title so the control panel shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayPosition = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startFromFirst = false;
        // Only start work when the manager is not already loading or expanding this playlist, such
        // as after a rotation during a load.
        if (!Audioplayer_1591031662_725690de49_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_types,
                    com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, the maximum age of the saved playlist file; while a
                // track info dialog is being restored, 0 is passed instead.
                startPlaylistLoad(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlist: build it at once from the four resource arrays, with
                // the stored shuffle and repeat modes, and show it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1591031662_725690de49/playlist_3";
                Playlist.PlaylistBuilder loadedBuilder = builder.withTracks(this,
                        com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_files,
                        com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_titles,
                        com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_descriptions,
                        com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClass = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            // Manager busy: on a fresh start recompute the expandable and refresh flags, which a
            // restored bundle otherwise supplies.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_types,
                        com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_files);
            }
            if (Audioplayer_1591031662_725690de49_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, the request is parked in progressWhenReady.
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev513556.app473897.R.id.contentAdLayout));
        // The window manager's default display supplies the rotation at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            startRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to resolve the text color from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dispatches the control panel buttons. Play, pause and stop go to the service as start
     * intents; previous and next go to the service only when it holds this playlist, otherwise
     * they just move the local selection.
     */
    @Override
    public void onClick(View view) {
        // If we do not have a valid view...
        if (view == null) {
            // ..then do nothing.
            return;
        }
        // Get view's ID and take action according to it.
        int id = view.getId();
        // If we got the "Play" button...
        if (id == com.mivorio.dev513556.app473897.R.id.play) {
            // If we have an audio service...
            if (audioService != null) {
                // ..then set the service to use the current playlist.
                audioService.setPlaylist(playlist);
                // Play always hands over this playlist; with no playlist the track index sent is
                // 0.
                audioService.resumePosition = 0;

                // Try to play current track.
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                // Track play analytic.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1591031662_725690de49");
            }
            // Else if we got the "Pause" button...
        } else if (id == com.mivorio.dev513556.app473897.R.id.pause) {
            // If we have an audio service...
            if (audioService != null) {
                // ..then pause it.
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                // Pause and stop do nothing before the service is bound.
                startService(pauseIntent);
            }
            // Else if we got the "Stop" button...
        } else if (id == com.mivorio.dev513556.app473897.R.id.stop) {
            // If we have an audio service...
            if (audioService != null) {
                // ..then stop it.
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            // Else if we got the "Previous" button...
        } else if (id == com.mivorio.dev513556.app473897.R.id.prev) {
            // If we are playing current playlist...
            if (isCurrentPlaylistPlaying()) {
                // ..then move to the previous track.
                Intent backIntent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                // Local fallback only changes the selected row; nothing starts playing.
                startService(backIntent);
                // Else...
            } else {
                // ..if we have a valid list...
                if (playlist != null) {
                    // ..then choose the previous track.
                    playlist.previous();
                    // Notify change in list selection.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Else...
                } else {
                    // ..tell user we have no playlist.
                    Toast.makeText(this, com.mivorio.dev513556.app473897.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Else if we got the "Next" button...
        } else if (id == com.mivorio.dev513556.app473897.R.id.next) {
            // If we are playing current playlist...
            if (isCurrentPlaylistPlaying()) {
                // ..then move to the next track.
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
                // Else...
            } else {
                // ..if we have a valid list...
                if (playlist != null) {
                    // ..then advance manually to next track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Notify change in list selection.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Else...
                } else {
                    // ..tell user we have no playlist.
                    Toast.makeText(this, com.mivorio.dev513556.app473897.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Else if the shuffle indicator got clicked...
        } else if (id == com.mivorio.dev513556.app473897.R.id.indicator_shuffle) {
            // Cycle to the next shuffle mode.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            // Toggle between two modes: any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev513556.app473897.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev513556.app473897.R.string.audio_shuffle_is_off));
            }
            // Else if the repeat indicator got clicked...
        } else if (id == com.mivorio.dev513556.app473897.R.id.indicator_repeat) {
            // Cycle to the next repeat mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // new mode.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev513556.app473897.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev513556.app473897.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev513556.app473897.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles per-track menu actions: the group id selects the action and the item id is the track
     * position set in onCreateTrackMenu. Groups 1 to 3 are sound settings, 4 share, 6 info, 11 to
     * 19 playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected item's ID.
        int itemId = item.getItemId();
        // If we have an invalid ID...
        if (itemId == -1) {
            // ..then the event was not handled.
            return super.onContextItemSelected(item);
        }
        // Prepare values for later.
        AudioItem selectedItem;
        // Do something according to the specific item.
        switch (item.getGroupId()) {
            // When settings cannot be written yet, the write settings screen comes first;
            // onActivityResult with request 50 then continues into the storage permission step
            // using pendingRequest and pendingTrack.
            case 1:
                // If ringtone menu item is disabled...
                if (!ringtoneEnabled) {
                    // ..then just exit.
                    break;
                }
                // If we can write settings...
                if (canWriteSettings()) {
                    // ..then apply ringtone with permission (if needed).
                    applyRingtoneWithPermission(1, itemId);
                    // Else...
                } else {
                    // ..then apply ringtone with "write settings" permission.
                    applyWriteSettingsWithPermission(1, itemId);
                }
                break;
            case 2:
                // If notification sound menu item is disabled...
                if (!notificationEnabled) {
                    // ..then just exit.
                    break;
                }
                // If we can write settings...
                if (canWriteSettings()) {
                    // ..then apply ringtone with permission (if needed).
                    applyRingtoneWithPermission(2, itemId);
                    // Else...
                } else {
                    // ..then apply ringtone with "write settings" permission.
                    applyWriteSettingsWithPermission(2, itemId);
                }
                break;
            case 3:
                // If alarm sound menu item is disabled...
                if (!alarmEnabled) {
                    // ..then just exit.
                    break;
                }
                // If we can write settings...
                if (canWriteSettings()) {
                    // ..then apply ringtone with permission (if needed).
                    applyRingtoneWithPermission(3, itemId);
                    // Else...
                } else {
                    // ..then apply ringtone with "write settings" permission.
                    applyWriteSettingsWithPermission(3, itemId);
                }
                break;
            // Share builds text from the item's metadata and falls back to the app name when the
            // item gives none.
            case 4:
                // If share menu item is disabled...
                if (!shareEnabled) {
                    // ..then just exit.
                    break;
                }
                // Currently, no item is defined.
                Intent shareIntent = null;

                // If we have a current playlist...
                if (playlist != null) {
                    // Get selected item from playlist.
                    selectedItem = playlist.getItem(itemId);
                    // If we got an item...
                    if (selectedItem != null) {
                        // ..then create a sharing intent from this item.
                        String text = buildNowPlayingText(selectedItem);
                        // buildNowPlayingText returns "" only for an item with neither title nor
                        // uri.
                        if (text.length() == 0) {
                            // Otherwise, share the app name instead.
                            String appName = AppInfo.getAppName(this, appColor);
                            text = getString(com.mivorio.dev513556.app473897.R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        // Else...
                    } else {
                        // If we failed to get selected item...
                        Toast.makeText(this, com.mivorio.dev513556.app473897.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                    // Else...
                } else {
                    // If we have no valid playlist...
                    Toast.makeText(this, com.mivorio.dev513556.app473897.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // If we got an intent to share...
                if (shareIntent != null) {
                    // ..then send it to someone else's app.
                    startActivity(shareIntent);
                }
                break;
            // If we got a track info request...
            case 6:
                // If there is a valid playlist...
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    // If we got a valid item...
                    if (selectedItem != null) {
                        // ..then get its track info.
                        pendingItem = selectedItem;
                        // onPrepareDialog for dialog 3 picks up pendingItem and starts the
                        // matching fetch task.
                        showDialog(3);
                    }
                }
                break;
            // Download, then play: the cache service gets a PendingIntent that, when fired, sends
            // AudioService a PLAY intent for this track with playlist id, manager prefix, title
            // and a nested PendingIntent that reloads the saved playlist. Live or non-downloadable
            // items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.streamType.isLive()) {
                        // Two separate codes from RequestCodes.next keep the load and play
                        // PendingIntents distinct instead of one matching the other.
                        int queueRequestId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev513556.app473897.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591031662_725690de49_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app473897.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1591031662_725690de49_PlaylistManager
                                .createLoadIntent(this, "Audioplayer_1591031662_725690de49_playlist.json");
                        PendingIntent loadIntentPending = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_LOAD_INTENT",
                                loadIntentPending);
                        PendingIntent completionIntent = PendingIntent.getService(this,
                                queueRequestId, intent, 0);
                        if (completionIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with an intent carrying the same uri and completion
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, completionIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT",
                                        completionIntent);
                                startService(downloadIntent);
                            }
                            // Track play analytic.
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audioplayer_1591031662_725690de49");
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev513556.app473897.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: same checks as group 11, but no completion intent and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);

                // Track play analytic.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1591031662_725690de49");
                break;

            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    // Tell service to pause current track.
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    // Tell service to stop current track.
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind: the current track is sought to 0 and its saved progress zeroed; another
            // track only has its saved progress zeroed, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changeMade = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changeMade = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changeMade = true;
                    }
                    if (changeMade) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the item's cached copy, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Indicate we handled the event.
        return true;
    }


    /**
     * Runs on every showDialog. Dialog 2 fills its rows from the trackInfo fields; dialog 3 starts
     * a fetch for pendingItem whose callback swaps the progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // What kind of dialog is this?
        switch (id) {
            // Fills the rows only while trackInfoShowing is set and the view was inflated;
            // otherwise the dialog shows whatever it held.
            case 2:
                // If we have a track info to show...
                if (trackInfoShowing && trackInfoView != null) {
                    // ..then get and assign values.
                    // Title.
                    TextView textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(com.mivorio.dev513556.app473897.R.string.track_has_no_title));
                    }
                    // Artist.
                    View headingT = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.artist_heading);
                    View lineT = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.artist_text);
                    // Each optional row (heading, divider and text) is shown only when its value
                    // is non-empty and hidden with GONE otherwise, so empty rows take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingT != null) headingT.setVisibility(View.VISIBLE);
                        if (lineT != null) lineT.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingT != null) headingT.setVisibility(View.GONE);
                        if (lineT != null) lineT.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Album.
                    View headingA = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.album_heading);
                    View lineA = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingA != null) headingA.setVisibility(View.VISIBLE);
                        if (lineA != null) lineA.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingA != null) headingA.setVisibility(View.GONE);
                        if (lineA != null) lineA.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Year.
                    View headingY = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.year_heading);
                    View lineY = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingY != null) headingY.setVisibility(View.VISIBLE);
                        if (lineY != null) lineY.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingY != null) headingY.setVisibility(View.GONE);
                        if (lineY != null) lineY.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Shoutcast stream information.
                    View headingS = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.shoutcast_heading);
                    View lineS = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingS != null) headingS.setVisibility(View.VISIBLE);
                        if (lineS != null) lineS.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingS != null) headingS.setVisibility(View.GONE);
                        if (lineS != null) lineS.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Description.
                    View headingD = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.description_heading);
                    View lineD = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingD != null) headingD.setVisibility(View.VISIBLE);
                        if (lineD != null) lineD.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the description's
                                // height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingD != null) headingD.setVisibility(View.GONE);
                        if (lineD != null) lineD.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams fetch remote stream info unless that uri failed last time; other items
            // read tags from a bundled asset or from the remote file, chosen by isAsset.
            case 3:
                // Save the current item and get track info.
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.streamType.isLive()) {
                        // If this stream's status page has not failed before...
                        if (isNotLastBad(currentItem.uri)) {
                            // ..then get stream info remotely.
                            pendingItem = currentItem;
                            StreamInfoListener callback = new StreamInfoListener() {
                                @Override
                                public void onLoaded(StreamInfo info) {
                                    // Remember a stream whose status could not be read.
                                    if (info == null) {
                                        // Remember the failure so the next request for this stream
                                        // shows empty info without another network fetch.
                                        lastBadUrl = currentItem.uri;
                                    }
                                    showTrackInfo(currentItem, info);
                                }
                            };
                            RemoteMetadataTask remoteTask =
                                    new RemoteMetadataTask(callback);
                            pendingTask = remoteTask;
                            // Start the task.
                            remoteTask.execute(currentItem.uri);
                        } else {
                            // Show default (empty) info.
                            showTrackInfo(currentItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = currentItem;
                        StreamInfoListener callback = new StreamInfoListener() {
                            @Override
                            public void onLoaded(StreamInfo tags) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                fillTrackInfo(currentItem, null);
                                if (tags != null) {
                                    if (tags.title != null && tags.title.length() > 0) {
                                        trackInfoTitle = tags.title;
                                    }
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                }
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(2);
                            }
                        };
                        // Let's see if we have a local file or a URL.
                        if (currentItem.isAsset()) {
                            // We have a local file, let's see where it comes from.
                            AssetMetadataTask assetTask =
                                    new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                String fileName = currentItem.uri;
                                // Asset paths are relative to the playlist folder when one is set. After a
                                // rotation the playlist may still be loading; its folder is its id, given here.
                                String directory = playlist != null ? playlist.folder : "Audioplayer_1591031662_725690de49/playlist_3";
                                // The fallback id is used when the playlist has not been set yet.
                                if (directory != null && !"".equals(directory)) {
                                    // Prefix the asset folder.
                                    fileName = directory + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // Something went wrong when trying to open the file.
                                e.printStackTrace();
                                // On a failed open, show the item's own info without tags; posting
                                // defers removing dialog 3 until this prepare call has returned.
                                pendingTask = null;
                                pendingItem = null;
                                // Show what we know about the item.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            fillTrackInfo(currentItem, null);
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // We have a URL, so let's do remote files.
                            StreamMetadataTask streamTask =
                                    new StreamMetadataTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (progress while info is fetched). Both are
     * removed after use, so each show goes through onCreateDialog and onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // What kind of dialog is this?
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up rows
                // inside it.
                trackInfoView = inflater.inflate(com.mivorio.dev513556.app473897.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev513556.app473897.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3:
                // Get a dialog with generic progress UI.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.mivorio.dev513556.app473897.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog; without a
                // running task the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Configures the inflated menu: share is pinned to the action bar or removed, and the refresh
     * item is kept only when refreshNeeded; a spinner requested earlier is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev513556.app473897.R.menu.audio_list_options_menu, menu);

        // Configure the menu for our needs.
        // If we show share item...
        if (shareMenuEnabled) {
            // If we have a share item...
            MenuItem shareItem = menu.findItem(com.mivorio.dev513556.app473897.R.id.share);
            if (shareItem != null) {
                // Set menu behavior.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Set menu behavior and icon.
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev513556.app473897.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // This app is set to "no share".
            menu.removeItem(com.mivorio.dev513556.app473897.R.id.share);
        }

        // If we have the refresh action...
        if (refreshNeeded) {
            // ..then store item.
            refreshItem = menu.findItem(com.mivorio.dev513556.app473897.R.id.refresh);

            // If we are starting progress spinner when ready...
            if (progressWhenReady) {
                // ..then do so now.
                startRefreshSpinner();
            }
        } else {
            // ..then remove it.
            refreshItem = null;
            menu.removeItem(com.mivorio.dev513556.app473897.R.id.refresh);
        }

        // Don't forget to call this after configuring the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev513556.app473897.R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference so callbacks arriving after
     * destruction see null.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for actions handled here; a false result lets the base class handle the item
     * too, which is the case for both shuffle entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whether the event was handled here.
        boolean result;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case com.mivorio.dev513556.app473897.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev513556.app473897.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case com.mivorio.dev513556.app473897.R.id.refresh:
                // The list position is saved before expanding so restoreListScroll can return to
                // it.
                saveListScroll();
                expandPlaylist();

                // Track refresh analytic.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1591031662_725690de49");
                result = true;
                break;

            case com.mivorio.dev513556.app473897.R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case com.mivorio.dev513556.app473897.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case com.mivorio.dev513556.app473897.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case com.mivorio.dev513556.app473897.R.id.share:
                // Start off with no sharable text.
                String nowPlaying = "";
                // If we have an audio service with a track...
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get track title.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(com.mivorio.dev513556.app473897.R.string.no_track))) {
                        nowPlaying = getString(com.mivorio.dev513556.app473897.R.string.listening_to, trackTitle);
                    }
                    // Add the item's address, if it is shareable.
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we have nothing to share...
                if (nowPlaying.length() == 0) {
                    // ..then share the app name instead.
                    String appName = AppInfo.getAppName(this, appColor);
                    nowPlaying = getString(com.mivorio.dev513556.app473897.R.string.listening_to, appName);
                }

                // Send an intent to the system with the name of the now-playing track or audio stream.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                result = true;
                break;

            // Shuffle entries set the mode but return false, so the base class sees the item as
            // well.
            case com.mivorio.dev513556.app473897.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case com.mivorio.dev513556.app473897.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case com.mivorio.dev513556.app473897.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and ends any configuration retention.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If we have a shuffle menu item...
        MenuItem mi = menu.findItem(com.mivorio.dev513556.app473897.R.id.shuffle_mode);
        if (mi != null) {
            // ..then try to get the submenu.
            SubMenu sm = mi.getSubMenu();
            // If submenu is valid...
            if (sm != null) {
                // ..then get the correct submenu item to check.
                MenuItem smi = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        sm.findItem(com.mivorio.dev513556.app473897.R.id.shuffle_mode_off) :
                        sm.findItem(com.mivorio.dev513556.app473897.R.id.shuffle_mode_on);
                // If submenu item is valid...
                if (smi != null) {
                    // ..then check it.
                    smi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(com.mivorio.dev513556.app473897.R.id.repeat_mode);
        if (mi != null) {
            // If we have a repeat mode submenu...
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // ..then get the correct submenu item to check.
                int repeatId = com.mivorio.dev513556.app473897.R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // Any unrecognised repeat mode checks the off entry.
                    default:
                    case OFF:
                        repeatId = com.mivorio.dev513556.app473897.R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = com.mivorio.dev513556.app473897.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = com.mivorio.dev513556.app473897.R.id.repeat_mode_single;
                        break;
                }
                MenuItem smi = sm.findItem(repeatId);
                // If submenu item is valid...
                if (smi != null) {
                    // ..then check it.
                    smi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1, 2 and 3 come from applyRingtoneWithPermission and map to ringtone,
     * notification and alarm; a grant applies the sound to pendingTrack. Pending state is cleared
     * whatever the result, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Do the task you need to do.
                    setSoundForTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Do the task you need to do.
                    setSoundForTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Do the task you need to do.
                    setSoundForTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Coming back to the screen with an expandable playlist: an EXPANDED status triggers another
     * expansion, while a SAVED one reloads the saved file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If this playlist can expand...
        if (playlistExpandable) {
            // ..then see if it should do an update.
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1591031662_725690de49_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the screen is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If we need to store the pending item...
        if (pendingItem != null) {
            // ..then do so now.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        // If we store track info dialog...
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // Scroll is saved only while dialog 2 is showing with its view; otherwise onCreate reads
        // the default 0.
        if (trackInfoShowing && trackInfoView != null) {
            // ..then remember its scroll position.
            View scrollView = trackInfoView.findViewById(com.mivorio.dev513556.app473897.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Remember progress state.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // Remember refresh requirement.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        // Remember expandability.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Remember status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once to AudioService and registers the three local receivers, each guarded by null
     * because onStop clears them, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);

        // If we are not bound to audio service yet...
        if (!serviceBound && !bindRequested) {
            // ..then bind to the audio service.
            bindRequested = true;
            // The START intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev513556.app473897.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // If audio service receiver was not started...
        if (audioServiceReceiver == null) {
            // ..then get ready to register audio service receiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app473897.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // ..then register audio service receiver to get events from service.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        // If ringtone receiver was not started...
        if (setRingtoneReceiver == null) {
            // ..then get ready to register ringtone receiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app473897.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // ..then register ringtone receiver to get events from service.
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // If playlist receiver was not started...
        if (playlistManagerReceiver == null) {
            // ..then get ready to register playlist receiver.
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // ..then register playlist receiver to get events from manager.
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Update seek bar and button states.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops widget references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If the expandable playlist has not been saved...
        if (playlistExpandable && !Audioplayer_1591031662_725690de49_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If we are bound to the audio service, or have asked to be...
        if (serviceBound || bindRequested) {
            // ..then unbind from it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // If audio service receiver was started...
        if (audioServiceReceiver != null) {
            // ..then unregister audio service receiver.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // If ringtone receiver was started...
        if (setRingtoneReceiver != null) {
            // ..then unregister ringtone receiver.
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // If playlist manager receiver was started...
        if (playlistManagerReceiver != null) {
            // ..then unregister playlist receiver.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Reset widgets.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev513556.app473897.R.string.Audioplayer_1591031662_725690de49_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Check for Material theme.
        return themeChecker.matches(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a string resource array.
        return getResources().getStringArray(com.mivorio.dev513556.app473897.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev513556.app473897.R.layout.audio_main);
    }

    /**
     * Request 50 is the write settings screen opened by applyWriteSettingsWithPermission; if
     * writing is now allowed, the pending action continues into the storage permission step,
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // If user has allowed writing settings to this app...
                if (canWriteSettings()) {
                    // ..then retry the previous operation.
                    if (pendingRequest != -1 && pendingTrack != -1) {
                        applyRingtoneWithPermission(pendingRequest, pendingTrack);
                    }
                } else {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Private methods.
     */
    /**
     * Builds the analytics event name for this activity type.
     * @return
     * The event name.
     */
    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Apply ringtone with write settings permission.
     * @param type
     * The ringtone/notification/alarm type to apply.
     * @param index
     * The track index.
     */
    private void applyWriteSettingsWithPermission(int type, int index) {
        // Remember this state, so we can continue when user comes back (if she comes back).
        pendingRequest = type;
        // Remember the action so onActivityResult can resume it; declining or cancelling the
        // confirm dialog clears it.
        pendingTrack = index;
        // Show confirm dialog asking user to proceed.
        showConfirmDialog(getString(com.mivorio.dev513556.app473897.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write settings page for this package; the result comes
                                // back to onActivityResult with request code 50.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev513556.app473897"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            // No.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Apply ringtone with file access permission.
     * @param type
     * The ringtone/notification/alarm type to apply.
     * @param index
     * The track index.
     */
    private void applyRingtoneWithPermission(int type, int index) {
        // Remember this state, so we can continue when user comes back (if she comes back).
        pendingRequest = type;
        // Stored before any dialog or request, because the rationale path uses pendingRequest as
        // the request code and onRequestPermissionsResult reads pendingTrack.
        pendingTrack = index;

        // If we lack the relevant permission...
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show confirm dialog asking user to proceed.
                showConfirmDialog(getString(com.mivorio.dev513556.app473897.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Yes.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu group, 1 to 3,
                                        // which onRequestPermissionsResult maps back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audioplayer_1591031662_725690de49.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    // No.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed. Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permissions have already been granted.
            switch (type) {
                // Permission already held: map group 1, 2 or 3 to the RingtoneManager type and
                // apply it at once.
                case 1:
                    setSoundForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Get the repeat mode from preferences, the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatPref gives null only when no preferences object exists, so normally the stored
        // value (OFF when unset) wins over the playlist and service.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode from preferences, the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat: the stored value, SEQUENTIAL when unset, normally wins; the playlist,
        // service and SEQUENTIAL are fallbacks used when no preferences object exists.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets up the shuffle mode icon. No side effects.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Find indicator.
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.indicator_shuffle);

        // If the indicator is valid...
        if (shuffleIndicator != null) {
            // Choose its image and color.
            switch (shuffleMode) {
                // SEQUENTIAL resets the icon and dims it with indicatorColor; SHUFFLE keeps the
                // drawable and tints it with textColor.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev513556.app473897.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev513556.app473897.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Sets the shuffle mode for the entire app.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the mode to this playlist and the service's, reshuffling on SHUFFLE, then
        // updates the icon, stores the mode under "PLAYLIST_MODE" and shows msg if given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when isEqualTo says it differs from ours, so
                // a list already shuffled above is not shuffled again.
                if (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows a short toast, reusing the same toast each time.
     */
    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Indicate if service is playing the current playlist.
     * @return
     * Returns true if the current playlist is playing, otherwise false.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist, whatever its playback state; false before
        // the service is bound or when there is no playlist.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only a read-write mount counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Indicate if this app can write system settings (Marshmallow and later
     * require the user to grant this).
     * @return
     * Returns true if settings can be written, otherwise false.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 no special grant is needed, so this returns true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * Indicate if this device has telephony.
     * @return
     * Returns true if telephony exists, otherwise false.
     */
    private boolean hasTelephony() {
        // Defaults to true when no telephony manager is available; a phone type of NONE, as on
        // Wi-Fi-only devices, gives false.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Determine if a stream differs from the last one whose status page failed.
     * @param url
     * Contains the link to check.
     * @return
     * Returns true if the link is new, otherwise false.
     */
    private boolean isNotLastBad(String url) {
        // A null uri returns false, so its info dialog shows empty info without a fetch.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Start the refresh spinner, or remember to start it once the action is ready.
     */
    private void startRefreshSpinner() {
        // Expands the refresh item's action view as a spinner; with no item yet the request is
        // parked in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            progressWhenReady = true;
            return;
        }
        progressWhenReady = false;
    }

    /**
     * Stop the refresh spinner.
     */
    private void stopRefreshSpinner() {
        // Also clears a parked request, so a later menu build does not start the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Preferences.
     */
    private SharedPreferences getPrefs() {
        // Named file for the shuffle and repeat modes, separate from the per-activity preferences
        // that hold the list position.
        return getSharedPreferences(
                "com.mivorio.dev513556.app473897.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Read saved repeat mode.
     * @return
     * The repeat mode the player is in, or null.
     */
    private Playlist.RepeatMode readRepeatPref() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Read saved shuffle mode.
     * @return
     * The shuffle mode the player is in, or null.
     */
    private Playlist.ShuffleMode readShufflePref() {
        // Same rule as readRepeatPref, for the "PLAYLIST_MODE" key.
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scroll to the last remembered position.
     */
    private void restoreListScroll() {
        // Scrolls to the row saved by saveListScroll, or to row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save playlist to file.
     */
    private void savePlaylist() {
        // The playlist is handed to the manager's static holder before the SAVE intent starts it,
        // so the manager can read it when the intent runs.
        Intent intent = new Intent(
                "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591031662_725690de49_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591031662_725690de49_playlist.json");
        // Hand the playlist to the manager.
        Audioplayer_1591031662_725690de49_PlaylistManager.setCurrentPlaylist(playlist);
        // Send it to the manager.
        startService(intent);
    }

    /**
     * Applies the mode to the service and playlist, updates the icon, stores it under
     * "REPEAT_MODE" and shows msg if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets up the repeat mode icon. No side effects.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Find indicator.
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.indicator_repeat);

        // If the indicator is valid...
        if (repeatIndicator != null) {
            // Choose its image.
            switch (repeatMode) {
                // OFF dims the plain repeat icon; ONE_TRACK shows the repeat-one icon and
                // ALL_TRACKS the plain icon, both tinted with textColor.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev513556.app473897.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev513556.app473897.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev513556.app473897.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev513556.app473897.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev513556.app473897.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Refresh both mode indicators.
     */
    private void updateModeIcons() {
        // Reads the modes through the preference-first getters, so icons follow stored settings.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands p to the service while keeping the service's current track. If the service holds a
     * different playlist it returns without touching the service; otherwise p's current index
     * follows the service's track and p copies its playback state.
     */
    private void syncPlaylistWith(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    // The service list's index is used when its item matches the service's current
                    // item; otherwise p is searched by item, then by uri. Example: index 3 whose
                    // item matches gives 3; if not, a match found at 5 in p gives 5, and no match
                    // gives -1, leaving p unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = p.indexOf(serviceItem);
                            if (index == -1) {
                                index = p.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                p.playbackState = audioService.getPlaybackState();
            }
            // Reached only when the service playlist was null or matched, so the service then
            // plays from p.
            audioService.setPlaylist(p);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Remember the list position and the playlist state.
     */
    private void saveListScroll() {
        // Stores the first fully visible row, or 0 when no row is fully visible, plus the
        // playlist's playback state and current track.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fill the track info fields from an item and its stream status.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // With real stream info, the title gets two line breaks and the stream's now-playing text,
        // and a five-line status block is built; otherwise only the item's title is used. Artist,
        // album and year are always cleared here.
        String shoutcastStatus;
        if (info != null && info != StreamInfo.empty()) {
            // Line breaks on this platform.
            String EOL = System.getProperty("line.separator");
            // Title, followed by the stream's song title, if any.
            trackInfoTitle = info.getNowPlaying().length() > 0 ? item.title + EOL + EOL + info.getNowPlaying() : item.title;
            // Shoutcast server status.
            boolean isOnline = info.status != 0;
            // status 0 counts as offline and any other value as online.
            shoutcastStatus = getString(isOnline ?
                    com.mivorio.dev513556.app473897.R.string.metadata_status_online :
                    com.mivorio.dev513556.app473897.R.string.metadata_status_offline) + EOL +
                    getString(com.mivorio.dev513556.app473897.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + EOL +
                    getString(com.mivorio.dev513556.app473897.R.string.metadata_peak_listeners,
                            info.peakListeners) + EOL +
                    getString(com.mivorio.dev513556.app473897.R.string.metadata_max_listeners,
                            info.maxListeners) + EOL +
                    getString(com.mivorio.dev513556.app473897.R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            // No stream info available.
            trackInfoTitle = item.title;
            shoutcastStatus = "";
        }
        trackInfoShoutcast = shoutcastStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a task callback; the dialog swap is posted to the main thread handler,
     * while the pending fields are cleared at once.
     */
    void showTrackInfo(final AudioItem currentItem, final StreamInfo info) {
        // We are done, remove the progress dialog.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(currentItem, info);
                    // Show everything in dialog.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Builds an empty playlist skeleton for the manager, sends it the resource ids and file name,
     * and asks it to save after expanding; the result arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Get a new intent.
        Intent intent = new Intent(
                "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591031662_725690de49_PlaylistManager.class);
        // Create a new playlist skeleton.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1591031662_725690de49/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audioplayer_1591031662_725690de49_PlaylistManager.setCurrentPlaylist(builder.build());
        // Send references to the information the manager needs to expand the playlist.
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_files);
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_titles);
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev513556.app473897.R.array.Audioplayer_1591031662_725690de49_track_types);
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591031662_725690de49_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Tell the manager to start the expansion operation and get the playlist.
        startService(intent);

        // Show activity to user by turning on the spinner.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file if no older than maxAge ms; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        // Create a load intent for the manager.
        Intent intent = new Intent(
                "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591031662_725690de49_PlaylistManager.class);
        // Add playlist filename and desired maximum age to the intent.
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591031662_725690de49_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Send the intent to the manager.
        startService(intent);
    }

    /**
     * Show the current playlist in the list and start pending playback.
     */
    private void refreshList() {
        // Creates the adapter on first use and later swaps its playlist, restores the scroll
        // position, then starts pending playback once.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    com.mivorio.dev513556.app473897.R.layout.audio_list_row_audioplayer_1591031662_725690de49));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayPosition >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on another playlist
                // (&& binds tighter than ||); a service that is playing is not interrupted. The
                // request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayPosition);
                }
                autoPlayPosition = -1;
            } else {
                // Without a service the pending flags survive, and onServiceConnected handles them
                // later.
                if (!startFromFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startFromFirst = false;
        }
    }

    /**
     * Selects the track, then, if the adapter has an item there and the service exists, hands it
     * this playlist and starts the track with a PLAY intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get selected item (we are about to play).
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        // If we have an item and a service...
        if (selectedItem != null && audioService != null) {
            // ..then play it.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updateSeekBar rewrite the title for the new track.
            trackTitleView = null;
            // If we are not bound yet, bind now; otherwise update the controls.
            if (!serviceBound) {
                // When not yet connected, bind with the same play intent; onServiceConnected
                // refreshes the controls.
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Syncs controls with the service when it holds this playlist: maximum, position, times and
     * title, plus a one-second progress poll while playing. Otherwise it disables and resets them
     * and redraws the list.
     */
    private void updateSeekBar() {
        // Initialize seek bar.
        seekBar = (SeekBar) findViewById(com.mivorio.dev513556.app473897.R.id.seekbar);
        // If we have a seek bar...
        if (seekBar != null) {
            // If audio service is playing current playlist..
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is unknown, no text was set, or
                    // the placeholder no_track is shown, so text from broadcasts is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.mivorio.dev513556.app473897.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 means the position is unknown and shows as 0 with "0:00"; the duration
                    // uses the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Keep the position updated while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // When user changes the progress bar...
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If this is what user changed, not us...
                        if (fromUser) {
                            if (audioService != null) {
                                // If service is playing current playlist...
                                if (isCurrentPlaylistPlaying()) {
                                    // ..then update AudioService's position so it doesn't change back.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause shows only when the service is playing this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                // Else if no service or service is not playing current playlist...
            } else {
                // ..then disable seek bar.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Disable player control buttons.
                updatePlayPauseButtons(false);
                // Reset time text.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev513556.app473897.R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reset the seek bar and the current time.
     */
    private void resetSeekBar() {
        // Finds the seek bar again if onStop cleared it; the total time label is left unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev513556.app473897.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The same listener serves OK and Cancel; it tells them apart through the button argument, and
     * cancelListener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A swatch color wins; -1 resolves the toolbar theme's primary color, and when the theme
     * attribute is missing the previous textColor is kept. Indicators get the theme's secondary
     * color with textColor as fallback.
     */
    private void applyThemeColors(int titleColor) {
        // Choose a decent text color.
        if (titleColor != -1) {
            textColor = titleColor;
        } else {
            int resId = ThemeUtils.resolveResourceId(this, com.mivorio.dev513556.app473897.R.attr.toolbar_theme);
            // If we have a valid resource...
            if (resId != 0) {
                // ..try computed title text color.
                textColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.obtainThemeAttributes(this, resId));
            }
        }
        indicatorColor = textColor;
        int resId = ThemeUtils.resolveResourceId(this, com.mivorio.dev513556.app473897.R.attr.toolbar_theme);
        if (resId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainThemeAttributes(this, resId), textColor);
        }

        // Apply the colors to the controls.
        ImageView playIcon = ((ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.play));
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = ((ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.pause));
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTv = ((TextView) findViewById(com.mivorio.dev513556.app473897.R.id.track_title));
        if (trackTitleTv != null) {
            trackTitleTv.setTextColor(textColor);
        }
        TextView currentTimeTv = ((TextView) findViewById(com.mivorio.dev513556.app473897.R.id.time_current));
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(textColor);
        }
        ImageView prevIcon = ((ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.prev));
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = ((ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.next));
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = ((ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.indicator_shuffle));
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = ((ImageView) findViewById(com.mivorio.dev513556.app473897.R.id.indicator_repeat));
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTv = ((TextView) findViewById(com.mivorio.dev513556.app473897.R.id.time_total));
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(textColor);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state keeps the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev513556.app473897.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time views are looked up once and cached in fields.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev513556.app473897.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev513556.app473897.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause needs both playing and the service holding
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean choosePause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(choosePause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app473897.R.id.pause);
        }
        if (pauseButton != null) {
            if (choosePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = com.mivorio.dev513556.app473897.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = com.mivorio.dev513556.app473897.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = com.mivorio.dev513556.app473897.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setSoundForTrack(int position, int type) {
        // If we have external storage...
        if (isExternalStorageMounted()) {
            // ..then get selected item from list.
            AudioItem selected = null;
            // Checks in order: external storage mounted, a playlist, a valid index, a non-live
            // item, and telephony when the type is ringtone; the first failure shows a toast.
            // Otherwise SetRingtoneService gets the item, folder and type.
            if (playlist != null) {
                selected = (playlist.isValidIndex(position))
                        ? playlist.getItem(position) : null;
                if (selected != null) {
                    // If this is a live stream...
                    if (selected.streamType.isLive()) {
                        // ..then tell user she can't do that.
                        Toast.makeText(this,
                                getString(com.mivorio.dev513556.app473897.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        // If this device has no telephony and this is a ringtone...
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // ..then tell user she can't do that.
                        Toast.makeText(this,
                                com.mivorio.dev513556.app473897.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        // Else...
                    } else {
                        // ..start the set ringtone service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev513556.app473897.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev513556.app473897.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            // Else...
        } else {
            // ..tell user she can't do that.
            Toast.makeText(this,
                    getString(com.mivorio.dev513556.app473897.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year) uri" from the parts present, wrapped in the listening_to
     * string. Example: title "Song", year "2001", no artist or album, not shareable gives
     * listening_to of "Song (2001)". With neither title nor address the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Begin with a blank text.
        String nowPlaying = "";
        // If we have an item...
        if (item != null) {
            // ..then build a string with the track title and its sub-metadata.
            String track = item.title;
            // Example: title "Song", artist "A", album "B", no year, remote uri "u" gives
            // listening_to of "Song (A, B) u". Without a title, the uri alone is used, even for
            // non-remote items.
            if (track != null && track.length() > 0) {
                // Start with the track title.
                nowPlaying = track;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Gather up what sub-metadata we have, if any.
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Find out if we need to add parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    // Add parenthesis to track descriptor.
                    nowPlaying = nowPlaying + " (";
                    // If we have artist...
                    if (haveArtist) {
                        // ..then add artist to track descriptor.
                        nowPlaying = nowPlaying + artist;
                        // ..add album, if we have it.
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        // ..and add year, if we have it.
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                        // Otherwise, if we have album...
                    } else if (haveAlbum) {
                        // ..then add album to track descriptor.
                        nowPlaying = nowPlaying + album;
                        // ..and add year, if we have it.
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                        // Otherwise, if we have year...
                    } else if (haveYear) {
                        // ..then add year to track descriptor.
                        nowPlaying += year;
                    }
                    // Add parentheses (right) to the track descriptor.
                    nowPlaying += ")";
                }

                // Add the item's address, if it is shareable.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
                // Otherwise, if we have an URL...
            } else {
                // ..then use it instead.
                String nowPlayingText = item.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Return now-playing message to caller.
        return nowPlaying.length() > 0 ? getString(com.mivorio.dev513556.app473897.R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Indicate if the cached file for a cache entry exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty file name; existence is checked at the path
        // the cache service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Updates the seek bar and current time from the service, then reschedules itself every 1000
     * ms while the service is playing; it stops once playback stops or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // If there is a valid service...
            if (audioService != null) {
                // If there is a valid seek bar...
                if (seekBar != null) {
                    // Use audio service values.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule another update if we are playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Started when the service pauses this playlist, so the current time flashes.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view as well, and leaves the time visible after stopping.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app473897.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing playlist starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or the one this
                // screen showed until now.
                boolean oldPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Current modes are captured so the new list keeps the user's shuffle and repeat
                // settings.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // Grab the newly-loaded playlist.
                final Playlist newList = Audioplayer_1591031662_725690de49_PlaylistManager.getCurrentPlaylist();
                // If we have a list...
                if (newList != null) {
                    // ..then update our list.
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylistWith(playlist);
                    // Rebuild entire list.
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is written back so the manager's saved file stays current.
                    savePlaylist();
                    // If service was playing...
                    if (oldPlaying) {
                        // ..then update it.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Prepare time data.
                    updateSeekBar();
                    // If this service is paused on the current playlist, make sure it blinks the clock.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not found or it is too old to use.
                // Kick off the process of creating and saving a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as a load, without saving here because the expansion was asked
                // to save afterwards.
                boolean oldPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist newList = Audioplayer_1591031662_725690de49_PlaylistManager.getCurrentPlaylist();
                // If we have a new list...
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylistWith(playlist);
                    // Rebuild entire list.
                    refreshList();
                    updateModeIcons();
                    // If service was playing...
                    if (oldPlaying) {
                        // ..then update it.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Remove the spinner.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app473897.Audioplayer_1591031662_725690de49.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle any error that occurred in playlist manager.
                String statusStr = intent.getStringExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Got an expanding error, stop the spinner.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.STATE");
                // The state extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position;
                    // Stopped clears the title unless it is the placeholder; Playing restarts
                    // updates; Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(com.mivorio.dev513556.app473897.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so rows can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED".equals(action)) {
                // If we have a seek bar...
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app473897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The currently streaming audio clip announced new text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; non-empty text arriving while stopped blanks
                // the title instead, unless the placeholder is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev513556.app473897.R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(com.mivorio.dev513556.app473897.R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app473897.broadcast.ERROR".equals(action)) {
                // An error occurred in the service, show it.
                String errorMsg = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; TRACK_CHANGED has no effect here.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist and the service in the background and returns
     * whether anything changed; onPostExecute redraws the list on change. activity must be set
     * before execute, and the loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591031662_725690de49 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changeMade = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row counts
                    // as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changeMade = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept entry loses keep when storage is unavailable or its file
                                // is gone; a downloaded entry gains keep if its file exists,
                                // otherwise it resets to NONE.
                                if (cacheItem.keep) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changeMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changeMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // entries marked playing or streaming that are not the service's
                                // current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changeMade = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it as is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, playerState);
                                changeMade = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded reconciliation runs.
                    int count = activity.playlist.size();
                    changeMade = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changeMade = true;
                            }
                        }
                    }
                }
            }
            return changeMade;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the redraw is skipped when cancelled
            // or nothing changed.
            Boolean ok = (Boolean) result;
            if (!isCancelled() && ok && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current time between visible and INVISIBLE, which keeps its layout space
     * so the panel does not shift.
     */
    private TimeBlinker blinkTimer = new TimeBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

}
