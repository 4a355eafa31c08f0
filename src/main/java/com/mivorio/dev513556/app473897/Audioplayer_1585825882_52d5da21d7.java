/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls, and drives
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded and expanded by the playlist manager service, which reports back through local
 * broadcasts to PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver
 * and refreshPlaybackUi, and AudioCacheService entries are reconciled by CacheSyncTask when that
 * service is connected. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so every service-dependent path must allow for a null audioService. Shuffle
 * and repeat modes are kept in shared preferences and copied into both the activity's playlist and
 * the service's playlist, while track-info dialog state is carried across recreation through the
 * saved instance bundle.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the listener for track taps and
 * per-row context menus built by AudioListAdapter, so all user actions on the list and the
 * controls end up in this class.
 */
public class Audioplayer_1585825882_52d5da21d7 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    /**
     * The three request codes have two jobs: they are the permission request codes handed to
     * ActivityCompat.requestPermissions and they are the context-menu group ids added in
     * onCreateTrackMenu, so onContextItemSelected and onRequestPermissionsResult both switch on
     * the same values.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed showDialog/removeDialog calls; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    public static final int TRACK_INFO_DIALOG = 2;
    public static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means the accent color has not been resolved yet; onCreate fills it from AppInfo only
     * while it is still -1, and it is later passed to AppInfo.getAppName for share texts.
     */
    int accentColor = -1;
    private int swatchColor;
    private int displayRotation = -1;
    /**
     * Starting tints for the control icons; applyThemeColor replaces both from the toolbar theme
     * in onCreate and again in onToolbarSwatchReady before the shuffle and repeat icons read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private AudioService audioService;
    /**
     * Item whose track info is being fetched; it is saved under "GettingTrackInfo" so a fetch
     * started before a rotation restarts when the progress dialog is prepared again.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Audioplayer_1585825882_52d5da21d7.CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;

    private AudioCache audioCache;

    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * needRefreshAction decides whether the refresh item survives onCreateOptionsMenu;
     * progressRunning remembers a spinner request made before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressRunning;
    /**
     * When set, a connected service or refreshList starts track 0; it is cleared in onCreate and
     * after each such start.
     */
    private boolean refreshPending;

    private Playlist playlist;
    /**
     * serviceBinding is raised before bindService returns so onStart does not bind twice while the
     * connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean progressVisible = false;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Mirror of the title label's text, written only through setTitleText; it is saved in the
     * instance bundle and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;

    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents, held in fields rather than in the dialog so onSaveInstanceState
     * can store them and a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Url of the last live stream whose status lookup failed with a connection or parse error;
     * volatile makes the latest write visible to whichever thread reads it next.
     */
    volatile String lastBadUrl;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme matches.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    private static boolean enableDefaults = true;

    /**
     * -1 in both fields means no ringtone request is in progress; otherwise they carry the chosen
     * type and track across the permission dialog and the settings screen, since those answers
     * arrive in separate callbacks.
     */
    private int requestedPermissionCode = -1;
    private int requestedTrackIndex = -1;

    /**
     * Created on the thread that constructs the activity, so posted runnables for dialogs run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * either by the service connection or by refreshList, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first reflects
            // whatever the service holds.
            refreshPlaybackUi();
            // A paused track of this playlist starts the blinking time label at once, matching
            // what a Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service already holds this same playlist, and the activity
                // adopts the service's instance so both share one current index; the service holds
                // nothing, and it receives the activity's playlist; or the service holds a
                // different non-empty playlist, which is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resume data is cleared whenever the service's playlist is adopted or
                        // replaced here, so the next play starts from the beginning.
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
                // An auto-play request wins over a pending refresh; both are cleared so the later
                // refreshList call does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    Audioplayer_1585825882_52d5da21d7.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Audioplayer_1585825882_52d5da21d7.this.playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are redrawn after the playlist may have been replaced, because
            // getShuffleMode and getRepeatMode fall back to the playlist and then the service when
            // no preference is available.
            Audioplayer_1585825882_52d5da21d7.this.updateShuffleIcon(Audioplayer_1585825882_52d5da21d7.this.getShuffleMode());
            Audioplayer_1585825882_52d5da21d7.this.updateRepeatIcon(Audioplayer_1585825882_52d5da21d7.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // audioService != null can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service connection; cacheBound tracks whether this
            // connection is live.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file, then hands mergeAndDelete the file name specific to
            // this activity.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1585825882_52d5da21d7_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The lost cache service is dropped together with the binding.
            audioCache = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private TimeBlinker trackTimeBlinker = new TimeBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the current flag and then flips it, so with progressVisible false
            // the first tick hides the label, the next shows it, and so on while the blinker runs.
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Reconciles cache entries for every playlist item with the files on storage and with the
     * service's playback state, in the background; owner must be set before execute because every
     * access goes through it. It returns true when any entry changed, and onPostExecute then
     * redraws the list. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1585825882_52d5da21d7 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                int limit;
                int i;
                AudioItem item;
                String url;
                CacheItem cacheItem;
                // When storage is unavailable, the file check below is always false, so every
                // kept entry loses its keep flag and downloaded entries fall back to NONE.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so the isSameAs
                    // test below fails for every row.
                    AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    limit = owner.playlist.size();
                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // loop at the next item.
                    for (i = 0; i < limit && !isCancelled(); i++) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (owner.audioCacheService.isInCache(url)) {
                                cacheItem = owner.audioCacheService.getCacheItem(url);
                                // Kept entries whose file is gone lose the keep flag; downloaded
                                // entries whose file exists become kept, and those whose file is
                                // gone return to NONE. Example: a DOWNLOADED entry with its file
                                // present is marked keep and counts as a change.
                                if (cacheItem.keep) {
                                    boolean fileExists = storageAvailable && isFileCached(owner, cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.audioCacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && isFileCached(owner, cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setKeep(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries are downloaded only when
                                // the item allows download and is not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        owner.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other state its status is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    limit = owner.playlist.size();
                    for (i = 0; i < limit && !isCancelled(); i++) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (owner.audioCacheService.isInCache(url)) {
                                cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    boolean fileExists = storageAvailable && isFileCached(owner, cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.audioCacheService.setKeep(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && isFileCached(owner, cacheItem.fileName);
                                    if (fileExists) {
                                        owner.audioCacheService.setKeep(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only for a finished, uncancelled pass that changed something
            // and only while the list view still exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and time label, then schedules itself again one second later while
     * the service reports playing, so the updates stop by themselves once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" in the label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted through the seek bar; after onStop sets seekBar to null, the pending
                    // run finds it null and does not post again.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text. With title "Song", artist "A" and year "1999" and no album,
     * the track part is "Song (A, 1999)". A remote item gets its url appended after a space. With
     * no title the url alone is used, and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the parts keep that order. Example: album "B" and year "2001" with
                // no artist give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String trackNameArtistAlbumYear = title + " (";
                    if (hasArtist) {
                        trackNameArtistAlbumYear += artist;
                        if (hasAlbum) {
                            trackNameArtistAlbumYear += ", " + album;
                        }
                        if (hasYear) {
                            trackNameArtistAlbumYear += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackNameArtistAlbumYear += album;
                        if (hasYear) {
                            trackNameArtistAlbumYear += ", " + year;
                        }
                    } else if (hasYear) {
                        trackNameArtistAlbumYear += year;
                    }
                    trackName = trackNameArtistAlbumYear + ")";
                } else {
                    trackName = title;
                }
                // The url is appended only in the branch that has a title; an item without a title
                // already uses its url as the whole text below.
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackName = audioItem.uri;
            }
        }
        // The listening_to wrapper is applied only to non-empty text, so callers can test for an
        // empty result and substitute their own fallback.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Second step of a ringtone request: the storage write permission. The code and track index
     * are stored first because the answer may come later through onRequestPermissionsResult; with
     * the permission already granted, the ringtone is set at once and the stored request is
     * cleared.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        requestedPermissionCode = requestCode;
        requestedTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user confirms;
            // any other answer or a cancel clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585825882_52d5da21d7.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestedPermissionCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // User canceled
                                requestedPermissionCode = -1;
                                requestedTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User canceled
                        requestedPermissionCode = -1;
                        requestedTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestedPermissionCode = -1;
            requestedTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMilliSecs. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1585825882_52d5da21d7_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", "Audioplayer_1585825882_52d5da21d7_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Called by the metadata task listeners, or directly with StreamInfo.empty(). The pending
     * fields are cleared at once so a rotation does not restart the fetch, and the dialog work is
     * posted to handler so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // of it builds a fresh dialog and a fresh fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Stream details are shown only for a live stream's real info; the shared
                    // empty instance is matched by identity.
                    if (streamInfo != null && streamInfo != StreamInfo.empty() && audioItem.streamType.isLive()) {
                        String EOL = System.getProperty("line.separator");
                        // A non-empty now-playing string goes below the station title after a
                        // blank line; otherwise the title alone is shown.
                        if (streamInfo.getNowPlaying().length() > 0) {
                            trackInfoTitle = audioItem.title + EOL + EOL + streamInfo.getNowPlaying();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online and zero as offline, followed by
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + EOL
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + EOL
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + EOL
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; a live stream or a failed
                    // lookup leaves them empty, so the dialog hides those sections.
                    boolean hasTags = streamInfo != null && !audioItem.streamType.isLive();
                    trackInfoArtist = hasTags ? streamInfo.artist : "";
                    trackInfoAlbum = hasTags ? streamInfo.album : "";
                    trackInfoYear = hasTags ? streamInfo.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo lets onPrepareDialog fill the view and is saved so the
                    // dialog reopens after recreation; the dialog's OK and cancel handlers clear
                    // it.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable tinted inactive; SHUFFLE keeps the current
     * drawable and tints it with the active color; any other mode resets the drawable and tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * icon, stores the mode and shows an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when isEqualTo does not match it to the
            // activity's playlist, which has just been shuffled, so a playlist shared by both is
            // not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isEqualTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable tinted
     * active, and ALL_TRACKS the repeat drawable tinted active; any other value is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order as setShuffleMode: service, activity playlist, icon, stored preference under
     * "REPEAT_MODE", then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which must switch on the button id; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * show means the service is playing; the pause button replaces the play button only when the
     * activity's playlist is the service's. Example: show true while the service plays another
     * playlist leaves play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPlay = show && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a url that differs from the last one stored in lastBadUrl; null always
     * returns false.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of a ringtone request when the app may not change system settings: after
     * confirmation the system screen for this package opens, and onActivityResult continues with
     * requestRingtonePermission if the permission was given there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        requestedPermissionCode = requestCode;
        requestedTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app473897"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // User canceled
                        requestedPermissionCode = -1;
                        requestedTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // User canceled
                requestedPermissionCode = -1;
                requestedTrackIndex = -1;
            }
        });
    }

    /**
     * A single Toast instance is created lazily and reused, its text replaced on each call; empty
     * or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int themeColor) {
        // -1 asks for the primary color of the toolbar theme; when no toolbar theme resolves,
        // activeColor keeps its previous value.
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, theme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color when a toolbar theme exists, with the active color passed along for
        // getSecondaryColor to use.
        inactiveColor = activeColor;
        int theme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, theme2), activeColor);
        }

        {
            // Play, pause, previous, next and both time labels and the title get the active color;
            // shuffle and repeat indicators start inactive until updateShuffleIcon and
            // updateRepeatIcon tint them for their mode.
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type; the first failure shows a toast and stops. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the ringtone type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app473897.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's playlist and takes the stored shuffle and repeat modes; a missing saved playlist
     * triggers expansion; an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; it is true when the service has no playlist or the
                // same one, and false without a service.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1585825882_52d5da21d7_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService runs before the service is handed the playlist below, so the
                    // current index matches the track the service is playing.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves; the expand request already passes
                    // SAVE_AFTER_EXPANDING to the manager.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The blink restart mirrors onServiceConnected, so a paused track of the new
                    // playlist shows a blinking time label.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1585825882_52d5da21d7_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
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
     * Applies playback broadcasts from the audio service to the controls. Everything is ignored
     * unless the activity's playlist is the service's, so a second player screen does not show
     * another playlist's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.STATE");
                // valueOf needs the exact constant name; a null or unknown state name throws here.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        restartTimeBlink();
                        break;
                    // Paused keeps the position shown and starts the blinking label; Playing and
                    // Preparing stop the blink and show the label again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        restartTimeBlink();
                        // After a stop, any title other than the no_track text is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Row states change with the playback state, so the whole list is redrawn after
                // every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app473897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows the no_track string. While the service is stopped, new text is
                // replaced by an empty title unless the label already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = nowPlayingText;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            } else if ("com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app473897.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Tracker.track("Audio", "Play", "Audioplayer_1585825882_52d5da21d7");
    }

    /**
     * Builds the row context menu; each item uses the track position as its item id, so
     * onContextItemSelected reads the track back from getItemId, while the group id selects the
     * action. A missing item still gets the ringtone, notification, alarm and share entries but no
     * track-info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the setting and a device with a phone type.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585825882_52d5da21d7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: with the permission now given and a request
     * recorded, the flow continues to the storage permission step; otherwise the stored request is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (requestedPermissionCode != -1 && requestedTrackIndex != -1) {
                    requestRingtonePermission(requestedPermissionCode, requestedTrackIndex);
                }
            } else {
                requestedPermissionCode = -1;
                requestedTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the activity's playlist to the service and asks it
     * to play the playlist's current index, or 0 without a playlist; previous and next go through
     * the service only when this playlist is the one it plays, and otherwise just move the
     * playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Tracker.track("Audio", "Play", "Audioplayer_1585825882_52d5da21d7");
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
            // treated as on and turns shuffle off.
            Playlist.ShuffleMode current = getShuffleMode();
            switch (current) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (vid == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode current = getRepeatMode();
            switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index set when the menu was built; -1 marks an item that does not
     * belong to a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case REQUEST_RINGTONE:
                // Each sound type first needs permission to write system settings and then the
                // storage permission; requestWriteSettingsPermission sends the user to the
                // settings screen when the first is missing.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case REQUEST_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case REQUEST_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // An item with neither title nor address gives empty text: share the app.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and opens the progress dialog; the actual fetch starts in
                // onPrepareDialog, so it also restarts there after recreation.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track and play it when the download is done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Separate request codes from RequestCodes.next keep the play
                        // PendingIntent and the nested playlist-load PendingIntent from matching
                        // each other or earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app473897.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585825882_52d5da21d7_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app473897.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that loads this playlist
                        // file, together with the playlist id and manager prefix.
                        Intent loadIntent = Audioplayer_1585825882_52d5da21d7_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1585825882_52d5da21d7_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service gets the download call directly; otherwise
                            // a DOWNLOAD intent with the autoplay PendingIntent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Tracker.track("Audio", "Play", "Audioplayer_1585825882_52d5da21d7");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Download without playback: the same two routes as above, with AUTOPLAY
                        // false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one the selection does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Tracker.track("Audio", "Play", "Audioplayer_1585825882_52d5da21d7");
                break;
            case 16:
                // Pause and stop apply only to the track the service is playing from this
                // playlist; resume data is cleared first so the track does not resume later from
                // its old position.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the playing track seeks the service to 0 and zeroes its stored cache
                // progress; for any other track only the stored progress is zeroed, which needs
                // the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // connected, otherwise through a direct call.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // If it's out of range or we don't do anything
                // with it here, we let our superclass take care of it.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585825882_52d5da21d7_activity_title);
        // The stub is inflated into the controls layout; NO_ID keeps the inflated layout's own id,
        // which onToolbarSwatchReady later looks up to color the controls.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controls = controlsView.inflate();
            if (controls == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        {
            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
        }
        {
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
        }
        {
            ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setOnClickListener(this);
            }
        }
        {
            ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setOnClickListener(this);
            }
        }
        // Every control lookup tolerates a missing view, but the recycler view is required: the
        // lines after it call it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean haveLastTrackInfo = false;
        // Restores the track-info dialog state, the last failed stream url, the title text and the
        // refresh flags written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveLastTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                haveLastTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // The playlist is only set up when the manager is not already loading or expanding; after
        // a rotation during a load the running request will deliver its broadcast instead.
        if (!Audioplayer_1585825882_52d5da21d7_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585825882_52d5da21d7_track_types,
                    R.array.Audioplayer_1585825882_52d5da21d7_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist loads from the saved file, accepting one up to 86400000
                // ms (24 hours) old, or with a maximum age of 0 when a track-info dialog was
                // showing or being fetched before recreation.
                startPlaylistLoad(!showingTrackInfo && !haveLastTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the file, title, description and type
                // arrays, with the stored shuffle and repeat modes, and shown without waiting for
                // any service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1585825882_52d5da21d7/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audioplayer_1585825882_52d5da21d7_track_files,
                        R.array.Audioplayer_1585825882_52d5da21d7_track_titles,
                        R.array.Audioplayer_1585825882_52d5da21d7_track_descriptions,
                        R.array.Audioplayer_1585825882_52d5da21d7_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // During a running manager request, expandability is recomputed only on a fresh start;
            // after recreation the flags restored from the bundle stay in effect.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585825882_52d5da21d7_track_types,
                        R.array.Audioplayer_1585825882_52d5da21d7_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1585825882_52d5da21d7_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and then reused until removeDialog; onPrepareDialog
     * fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read it outside this method.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // the next request builds a new one; with no task running, only the dialog's own
                // cancel applies.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = pdlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced onto the toolbar as an icon, or removed when sharing from the menu is off.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata task is cancelled so its results do not reach a destroyed activity, and the
     * service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // The share text comes from the service's now-playing text when it has a track, with the
        // url added for remote items; otherwise from the playlist's current item; and with
        // neither, from the app name. Example: a remote item with text "Song" shares the
        // listening_to text for "Song", then a space and the url.
        if (itemId == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = buildNowPlayingText(audioItem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries are consumed only when a playlist exists; without one they fall
            // through to the superclass.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expansion so refreshList can return to it when
            // the expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            Tracker.track("Audio", "Refresh", "Audioplayer_1585825882_52d5da21d7");
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are written whenever the activity
        // leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section shows heading, divider and text only when its value is non-empty, and
            // hides all three otherwise; an empty title is replaced by the track_has_no_title
            // string.
            if (showingTrackInfo && trackInfoView != null) {
                View temp;
                TextView textView;
                View headingView;
                View lineView;
                temp = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (temp != null) {
                    textView = (TextView) temp;
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                temp = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                temp = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                temp = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                temp = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                temp = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable because the
                            // description text has just changed and the view must lay it out
                            // before scrollTo has room to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        textView = (TextView) temp;
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Without a pending item there is nothing to fetch, so the dialog is removed in a
            // posted runnable, after this preparation step has finished.
            if (pendingAudioItem == null) {
                // No track info loading?
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                return;
            }
            final AudioItem request = pendingAudioItem;
            if (request.streamType.isLive()) {
                // Live streams are queried only when the url differs from the stored lastBadUrl;
                // a match shows the dialog without stream details.
                if (isNotLastBad(request.uri)) {
                    pendingAudioItem = request;
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(new StreamInfoListener() {
                        @Override
                        public void onLoaded(StreamInfo streamInfo) {
                            showTrackInfo(request, streamInfo);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // A status page that cannot be reached or read is not asked again.
                            if (code == RemoteMetadataTask.ERROR_CONNECTION || code == RemoteMetadataTask.ERROR_PARSE) {
                                lastBadUrl = url;
                            }
                        }
                    });
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{request.uri});
                } else {
                    showTrackInfo(request, StreamInfo.empty());
                }
            } else {
                pendingAudioItem = request;
                final StreamInfoListener infoListener = new StreamInfoListener() {
                    @Override
                    public void onLoaded(StreamInfo streamInfo) {
                        showTrackInfo(request, streamInfo);
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets; any other
                // non-live track has its metadata read from its url.
                if (request.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(infoListener);
                    pendingTask = task;
                    try {
                        // Asset paths are relative to the playlist folder when it has one. After a
                        // rotation the playlist may still be loading; its folder is its id, given here.
                        String pathName = request.uri;
                        // Example: uri "a.mp3" with folder "music" opens "music/a.mp3"; an empty
                        // or null folder leaves the uri as it is.
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1585825882_52d5da21d7/playlist_0";
                        if (folder != null && !"".equals(folder)) {
                            pathName = folder + "/" + pathName;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                    } catch (IOException ioe) {
                        // An asset that cannot be opened still shows the dialog, with empty stream
                        // info, after clearing the pending fetch.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(request, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamMetadataTask metadataTask = new StreamMetadataTask(infoListener);
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[]{request.uri});
                }
            }
        }
    }

    /**
     * Marks the radio entries matching the stored modes each time the menu opens, since the modes
     * can also change through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId;
                // The checked item follows the stored mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleMenu.findItem(checkedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default, so any repeat mode other than ONE_TRACK and ALL_TRACKS
                // checks the off entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(checkedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from the fields stored before the request, because the callback
     * carries only the request code; the stored request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(requestedTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestedPermissionCode = -1;
        requestedTrackIndex = -1;
    }

    /**
     * When the activity returns to the foreground, an expanded playlist is expanded again and a
     * saved one is reloaded with the 24-hour maximum age; other states start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audioplayer_1585825882_52d5da21d7_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is raised when the activity is kept across a configuration change; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate; the track-info scroll offset is read from the
     * live view at save time, so the dialog reopens where the user left it.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stream type preference is read again on each start.
        playerType = PodcastPreferences.getStreamType(this);
        // The bind uses the START action and an explicit player type; the connection callback
        // takes over once the service is up.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app473897.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app473897.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app473897.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }
        // Refreshed here as well as in the connection callback, so controls reflect the state even
        // before the service connects.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved when the activity stops, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audioplayer_1585825882_52d5da21d7_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also happens while a bind is still pending, so a connection started in onStart
        // or playTrack is never left open.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTitleText and refreshPlaybackUi look them up again after
        // the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 becomes the controls' background; the text color then retints
     * the controls, with -1 meaning the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its background thread; a
     * null or empty file name or a disconnected cache service counts as not cached.
     */
    private static boolean isFileCached(Audioplayer_1585825882_52d5da21d7 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label inserted into the ringtone error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Updates statusText even when the title view cannot be found, so the saved state and later
     * comparisons still see the new text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist with the same id and modes is published first as the loaded
     * playlist, and the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast; the refresh
     * spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1585825882_52d5da21d7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1585825882_52d5da21d7/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // Make sure the receiver knows what playlist object to expect back.
        Audioplayer_1585825882_52d5da21d7_PlaylistManager.setLoadedPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585825882_52d5da21d7_track_files);
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585825882_52d5da21d7_track_titles);
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585825882_52d5da21d7_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585825882_52d5da21d7_track_types);
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", "Audioplayer_1585825882_52d5da21d7_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created only once; later calls give the existing adapter the new playlist
        // so the list keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter
                    = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1585825882_52d5da21d7);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An auto-play track starts only when the service is stopped, or paused on another
            // playlist, so an activity recreated while its own track plays does not restart it;
            // the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to start, refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it is the same playlist.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When isEqualTo matches the service's playlist to the activity's playlist, the
                // index is left alone; when the service plays an unrelated playlist, nothing is
                // handed over at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if that row is the service's current item;
                    // otherwise the item is looked up in the new playlist by identity and then by
                    // url. Example: a reload that moved the playing url from row 3 to row 5 gives
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows draw the right state
                // before the next broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One preferences file holds the shuffle and repeat modes; the scroll position and current
     * track go to this activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app473897.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode is read with OFF as the default, so the playlist and service fallbacks
        // are reached only when getPrefs returns null; a stored name that is not a constant makes
        // valueOf throw.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Before Android M apps need no runtime grant to write system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; otherwise the phone type must not
        // be PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex", row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as row 0 so
            // restoreScrollPosition always gets a valid index.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        // With a playlist, its playback state name and current track index are
                        // stored next to the scroll position.
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Used when playback stops; the seek bar is looked up if it was dropped in onStop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and the activity's playlist exist and isSamePlaylist matches
     * them; most playback UI updates depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startTimeBlink() {
        if (trackTimeBlinker != null) {
            trackTimeBlinker.start();
        }
    }

    /**
     * Without the menu item the request is remembered in progressRunning, and onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void showRefreshAction() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Clears progressRunning even without a menu item, so a stale request does not start the
     * spinner later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Syncs the seek bar, time labels and play/pause buttons with the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference;
        // without one nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is missing or plays another playlist, the controls fall back to a
        // disabled bar, zero times, the no_track title and the play button.
        if (audioService == null || !isCurrentPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            restartTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when no title is shown yet,
            // or when it still reads no_track, so an error message set by a broadcast is not
            // overwritten.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getNowPlayingText());
            }
            int progress = audioService.getCurrentPosition();
            // -1 means the service has no position or duration yet, and the labels show "0:00".
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTimeText(TimeFormatter.format(totalDuration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // The first progress update is scheduled one second out; progressUpdater keeps
                // rescheduling itself while playback continues.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only for this playlist's track; the time label
                // follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE request, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app473897.Audioplayer_1585825882_52d5da21d7.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1585825882_52d5da21d7_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", "Audioplayer_1585825882_52d5da21d7_playlist.json");
        Audioplayer_1585825882_52d5da21d7_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the playlist's cursor, hands the playlist to the service and starts it on that index.
     * Nothing is sent when the adapter has no item at that index or the service is not connected,
     * though the cursor has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setResumePending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // The title view is dropped so the next setTitleText looks it up again.
        titleView = null;
        // If the service is not bound, the play intent is also used to bind it, and the connection
        // callback refreshes the controls; otherwise they are refreshed here.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Stops blinking and makes the label visible; it does nothing until the time label has been
     * looked up once.
     */
    private void restartTimeBlink() {
        if (trackTimeBlinker != null && currentTimeView != null) {
            trackTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
