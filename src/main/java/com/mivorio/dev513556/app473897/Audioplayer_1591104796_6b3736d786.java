/*
 * Runs a screen that lists a playlist of audio tracks and controls a bound AudioService through a
 * bar of play, pause, previous, next, shuffle and repeat buttons, a seek bar and time and title
 * text. The playlist is either built directly from resource arrays or, when those arrays make it
 * expandable, loaded, expanded and saved by a PlaylistManager service that answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three local receivers, and onStop unbinds and unregisters them, so the screen follows playback
 * only while it is started. A long press on a track builds a context menu whose group id names the
 * action and whose item id carries the track index; onContextItemSelected turns that pair into
 * track info, sharing, downloads or setting the track as a ringtone, notification or alarm sound
 * behind write-settings and storage permission checks. Shuffle and repeat modes are kept in shared
 * preferences, so they outlive a rebuilt playlist.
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
 * Serves as click listener for the control buttons, as row click listener and as row context-menu
 * builder for the AudioListAdapter that refreshList creates with this activity passed in for all
 * three roles.
 */
public class Audioplayer_1591104796_6b3736d786 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog
	 * refreshes it every time showDialog is called with the id.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_PROGRESS_ID = 3;

	// Request codes, also used as the context menu groups that trigger them
	private static final int WRITE_PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * These three codes are also the context menu group ids for the ringtone, notification and
	 * alarm actions, so one number follows a request from menu to permission result.
	 */
	private static final int WRITE_PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int WRITE_PERMISSIONS_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; its result returns through
	 * onActivityResult, separate from the 1 to 3 used by runtime permission requests.
	 */
	private static final int WRITE_PERMISSIONS_REQUEST_MANAGER = 50;

	private static boolean enabled = true;
	/**
	 * One shared checker for every instance; isParentReachable asks it whether the current theme
	 * matches "material".
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * A value of -1 means the accent color has not been read yet; onCreate fills it from AppInfo
     * and share text passes it to AppInfo.getAppName.
     */
    int accentColor = -1;

	/**
	 * Root view of the track info dialog, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read the scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved across rotation and applied by a posted scrollTo
	 * after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the info dialog shows; they are saved in onSaveInstanceState
	 * and read back in onCreate so a reopened dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set by the track info menu action before the progress
	 * dialog opens, and cleared when a result arrives, the fetch fails to start or the dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; onDestroy and cancelling the progress dialog cancel it with
	 * interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of a live stream whose status lookup failed to connect or parse; later info requests for
	 * that URI skip the lookup. It is volatile so a write from another thread is seen by later
	 * reads.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel clear it, and
	 * onCreate restores it after rotation.
	 */
	boolean showingTrackInfo;

    /**
     * Set when cacheConnection connects; most download, delete and progress actions fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
	private AudioCache audioCache;
    /**
     * Taken from the binder in serviceConnection; null before the bind completes and after
     * onDestroy, so every control path checks it first.
     */
    private AudioService audioService;
	private boolean configChanging;
    /**
     * Permission flow state: the request code (1 to 3) and track index waiting for the user to
     * answer a dialog or the settings screen; -1 in both means nothing waits.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
	/**
	 * When true, track 0 starts once the service connects or the list refreshes; a positive
	 * autoPlayTrack takes priority over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across rotation.
	 */
	private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu consumes it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track arrays describe a list the PlaylistManager must expand; it decides
	 * between the manager path and building the list directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Refresh menu item whose action view shows progress; null while the menu is not built or the
	 * refresh item was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Local broadcast receivers, each registered in onStart only while null and unregistered and
	 * nulled in onStop.
	 */
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the control icons until applyThemeColor replaces it from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Guard pair for the audio service bind: onStart binds only when both are false, and onStop
	 * unbinds when either is true, then clears both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
    /**
     * Last text given to the title view, even when the view is missing; several paths compare it
     * to the no_track string before overwriting it, and it survives rotation.
     */
    private String statusText;

    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * The list this screen shows; it may be the same object the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Toolbar swatch color last applied to the music controls background.
	 */
	private int swatchColor;
	/**
	 * Switches for the context and options menu entries; all start true and no method of this
	 * class assigns them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by onServiceConnected or refreshList, whichever runs with both playlist and service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity, so runnables posted from task listeners run on the main thread
     * that owns the views.
     */
    private final Handler handler = new Handler();

	/**
	 * Mirrors service playback broadcasts on the control bar and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String status;

	        // Broadcasts about another playlist are ignored so this screen's controls stay idle
	        // while a different list plays.
	        if (!isPlayingThisPlaylist())
	        {
		        return;
	        }

            if ("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED".equals(action))
            {
                status = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.STATE");

                // valueOf throws if the STATE extra is missing or not the name of a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(status))
                {
                    // Preparing shows the new track's title and the pause button, and puts the
                    // seek bar and time back to the start.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        // onStop nulls seekBar, so a broadcast arriving later looks the view up
                        // again.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlinker();
                        // A stopped player blanks the title unless it already says no_track, so
                        // that message is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // updateSeekBar reads position and duration and, because the service now
                        // reports playing, starts the one-second progress poll.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        // Paused starts the blinker, which flashes the current time until
                        // resetTimeBlinker stops it.
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    default:

                        break;
                }

	            // Every state change redraws all rows so each row's playing or paused look follows
	            // the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
		            adapter.notifyDataSetChanged();
	            }
            }
            else if ("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service pushes its position here; the seek bar and time text move to it
                // without waiting for the progress poll.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app473897.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                status = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; for a stopped service the text is
                // blanked when the title already shows something else, so a stopped player never
                // shows a stale track name.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    status = "";
                }

                setTrackTitle(status);
            }
	        else if (!"com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED".equals(action)
			        && "com.mivorio.dev513556.app473897.broadcast.ERROR".equals(action))
	        {
		        // TRACK_CHANGED causes no action here; only ERROR reaches this branch and shows
		        // its message in the title.
		        status = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.ERROR_MESSAGE");
		        if (status != null)
		        {
			        setTrackTitle(status);
		        }
	        }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a request
     * started by setAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev513556.app473897.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Receives the PlaylistManager's answers to the LOAD, EXPAND and SAVE intents this screen
	 * sends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean autoplay = false;
				// The service gets the loaded list only when it holds no playlist or the same one,
				// so playback of a different list is left alone; nothing here starts playback.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoplay = true;
				}

				// Modes are read before the field is replaced, so the fallback inside
				// getRepeatMode and getShuffleMode still sees the old playlist, and the loaded
				// list takes on the current mode settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over its result through a static slot, not through the
				// broadcast intent.
				Playlist loadedPlaylist = Audioplayer_1591104796_6b3736d786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Update the playlist with the new tracks
					playlist = loadedPlaylist;

					// Respect the user's mode settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// replacePlaylist runs before refreshList so the service's current index is
					// moved onto the new list before the rows are drawn from it.
					replacePlaylist(playlist);

					// Let the user see the new tracks
					refreshList();

					// Reflect the playlist's mode
					updateModeIndicators();

					// The loaded list, now carrying the current modes, is sent back to the manager
					// to be saved.
					savePlaylistState();

					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBar();

					// Re-attaching to a paused session restarts the time blink that updateSeekBar
					// does not start.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The first time we will need to expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded branch, but no save request is sent here, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean autoplay = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoplay = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// When the manager has no list the tracks stay as they were, yet the spinner is
				// still hidden below.
				Playlist loadedPlaylist = Audioplayer_1591104796_6b3736d786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Update the playlist with the new tracks
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					replacePlaylist(playlist);

					// Let the user see the new tracks
					refreshList();

					updateModeIndicators();

					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The expanding is done
				hideRefreshItem();
			}
			else if (!"com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR reaches this branch; PLAYLIST_SAVED takes no action.
				String status = intent.getStringExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if STATUS is not the name of a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// Only a failed expansion is handled: the spinner stops with no message,
						// and other statuses are ignored.
						case ERROR_EXPANDING:

							// Silently fail
							hideRefreshItem();

							break;

						default:

							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Bind callbacks for AudioService; they reconcile playlists and run any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the null checks below allow for get
            // returning null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            // Track the connection
            serviceConnected = true;

            // Update the UI
            updateSeekBar();

	        if (audioService != null && isPlayingThisPlaylist()
			        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	        {
		        if (blinker != null)
		        {
			        blinker.start();
		        }
	        }

	        // The service's non-empty list wins when it is the same playlist as ours, so its
	        // current index and state carry over; an empty or absent service list is replaced by
	        // ours.
	        if (playlist != null && audioService != null)
	        {
		        Playlist servicePlaylist = audioService.getPlaylist();
		        if (servicePlaylist != null && servicePlaylist.size() != 0)
		        {
			        if (playlist.isSamePlaylist(servicePlaylist))
			        {
				        // Use the service's playlist, which carries its runtime state
				        playlist = servicePlaylist;

				        // Clearing the resume position and flag keeps the service from jumping to
				        // a stored position when it next plays.
				        audioService.resumePosition = 0;
				        audioService.setResumePending(false);

				        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				        if (adapter != null)
				        {
					        adapter.setPlaylist(servicePlaylist);
				        }
			        }
		        }
		        else
		        {
			        // The audio service does not have a playlist - give it this one
			        audioService.setPlaylist(playlist);
			        audioService.resumePosition = 0;
			        audioService.setResumePending(false);
		        }

		        // An explicit track from the launching intent wins over the generic autoplay flag;
		        // both are cleared so they fire once.
		        if (autoPlayTrack >= 0)
		        {
			        playTrack(autoPlayTrack);
			        autoPlayTrack = -1;
			        autoPlayPending = false;
		        }
		        else if (autoPlayPending)
		        {
			        playTrack(0);
			        autoPlayPending = false;
		        }
	        }

			// The mode buttons are redrawn after the service is known, since getRepeatMode and
			// getShuffleMode may now fall back to it.
			updateModeIndicators();
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Now we know the connection is down
            serviceConnected = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // The current cache is set before merging, so this page's cache file is folded into
            // "audio_cache.dat" and then deleted.
            cacheService.setCurrentCache("audio_cache.dat");

            // Merge this page's cache into the current one
            cacheService.mergeAndDelete("Audioplayer_1591104796_6b3736d786_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
			audioCache = null;
        }
    };

    // Blinks the current time while playback is paused
    private TimeBlinker blinker = new TimeBlinker(new Runnable()
    {
        // Each tick flips the time view between visible and invisible; the blinker's own schedule
        // decides the tick rate.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Track position
    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service once a second while it plays: each run shows the position and reposts
        // itself, and the chain stops on the first run that finds the service not playing.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the text falls back to "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // postDelayed on the seek bar ties the next tick to that view's message
                        // queue.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Return point from the system write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_PERMISSIONS_REQUEST_MANAGER)
		{
			if (canWriteSettings())
			{
				// With the permission now granted, the saved ringtone request continues into the
				// storage permission check.
				if (pendingType != -1 && pendingIndex != -1)
				{
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			}
			else
			{
				// Clear the cached request info - it will never be retrieved now
				pendingType = -1;
				// Refused: the saved request is dropped.
				pendingIndex = -1;
			}
		}

		// The superclass gets every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Supplies audio_main as this screen's layout when the superclass asks for it.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Turns clicks on the control bar into service action intents or local playlist moves.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

	    Intent serviceIntent;

        switch (v.getId())
        {
            // Play hands our playlist to the service and starts it at our current index; with no
            // playlist the index is 0.
            case R.id.play: // Play

                if (audioService == null)
                {
                    return;
                }

                audioService.setPlaylist(playlist);
	            audioService.resumePosition = 0;

	            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 matches the value sent with the bind intent in onStart.
                serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
	            startService(serviceIntent);

	            // Log that this event happened
	            getEventName();
	            // Analytics records each play started from the control bar.
	            getActivityTitleForAnalytics();
	            Analytics.track("Audio", "Play", "Audioplayer_1591104796_6b3736d786");

                break;

            case R.id.pause: // Pause

                if (audioService == null)
                {
                    return;
                }

	            // Pause and stop are sent to the service whichever playlist it holds.
	            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(serviceIntent);

                break;

            case R.id.stop: // Stop

                if (audioService == null)
                {
                    return;
                }

	            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(serviceIntent);

                break;

            case R.id.prev: // Previous

                // With this playlist playing, previous goes to the service; otherwise only the
                // local selection moves and the rows redraw, so nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Moves the local current index; the service hears of it only on the next
                    // play.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;

            case R.id.next: // Next

                if (isPlayingThisPlaylist())
                {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // MANUAL tells the playlist the move came from the user, not from a finished
                    // track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;

            case R.id.indicator_shuffle:

	            // Toggle the shuffle mode
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text states the
	            // new mode.
	            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
	            {
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            }
	            else
	            {
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }

	            break;

            case R.id.indicator_repeat:

	            // Cycle through the repeat modes
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value
	            // changes nothing.
	            switch (repeatMode)
	            {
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

	            break;

            default:

                break;
        }
    }

	/**
	 * A row tap plays that row; a negative position, such as RecyclerView.NO_POSITION (-1), is
	 * ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		// Log that this event happened
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.track("Audio", "Play", "Audioplayer_1591104796_6b3736d786");
	}

	/**
	 * Builds the long-press menu for a row: the group id names the action and the item id is the
	 * track index, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		// An index outside the playlist adds nothing, so the menu is left empty.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		int itemGroup = 0;
		// For example a long press on track 3 adds every entry with item id 3, whatever its group.
		int itemID = trackIndex;
		int itemOrder = 0;
		int itemTitle;

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem != null)
		{
			// Track info (group 6) is offered only for a real item; without one the header falls
			// back to a generic title.
			menu.setHeaderTitle(audioItem.title);

			itemGroup = 6;
			itemTitle = R.string.audio_context_menu_track_info;
			menu.add(itemGroup, itemID, itemOrder, itemTitle);
		}
		else
		{
			itemTitle = R.string.audio_context_menu_title;
			menu.setHeaderTitle(itemTitle);
		}

		itemTitle = R.string.audio_context_menu_ringtone;
		// The ringtone entry needs telephony, matching the check setAsSound repeats before acting.
		if (ringtoneEnabled && hasTelephony())
		{
			itemGroup = 1;
			menu.add(itemGroup, itemID, itemOrder, itemTitle);
		}

		itemTitle = R.string.audio_context_menu_notification_sound;
		if (notificationEnabled)
		{
			itemGroup = 2;
			menu.add(itemGroup, itemID, itemOrder, itemTitle);
		}

		itemTitle = R.string.audio_context_menu_alarm_sound;
		if (alarmEnabled)
		{
			itemGroup = 3;
			menu.add(itemGroup, itemID, itemOrder, itemTitle);
		}

		itemTitle = R.string.audio_context_menu_share;
		if (contextShareEnabled)
		{
			itemGroup = 4;
			menu.add(itemGroup, itemID, itemOrder, itemTitle);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1591104796_6b3736d786_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The parent screen is reachable only when the theme checker reports a "material" theme.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.matches(this, "material"); }

	/**
	 * Class names of possible parent screens come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Sets up views, restores saved state and decides how the playlist is obtained before theming
     * the controls.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first, which is where it is expected to set the content view through
        // setContentView.
        super.onCreate(savedInstanceState);

		// Local broadcasts stay in this process; the same manager registers and unregisters the
		// receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591104796_6b3736d786_activity_title);

		// Display the music controls
	    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	    // The control bar is inflated from a stub; with NO_ID as inflated id the inflated root
	    // keeps the id from its own layout.
	    if (viewStub != null)
	    {
		    viewStub.setLayoutResource(R.layout.music_controls);
		    viewStub.setInflatedId(View.NO_ID);
		    View view = viewStub.inflate();
		    if (view == null)
		    {
			    viewStub.setVisibility(View.GONE);
		    }
	    }

	    // Hook up the buttons and lists
	    if (playButton == null)
	    {
		    // Buttons are looked up only when still null and each listener is attached only when
		    // its view exists.
		    playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
		    playButton.setOnClickListener(this);
	    }

	    if (pauseButton == null)
	    {
		    pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
		    pauseButton.setOnClickListener(this);
	    }

	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	    if (prevButton != null)
	    {
		    prevButton.setOnClickListener(this);
	    }

	    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null)
	    {
		    nextButton.setOnClickListener(this);
	    }

	    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null)
	    {
		    shuffleButton.setOnClickListener(this);
	    }

	    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (repeatButton != null)
	    {
		    repeatButton.setOnClickListener(this);
	    }

	    // The recycler view is required: it is used without a null check here and in several later
	    // methods.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);

	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Kept from an earlier read when not -1.
	    if (accentColor == -1)
	    {
		    accentColor = AppInfo.getAccentColor(this);
	    }

	    // Turns true if the info dialog was open or a fetch was pending when state was saved; it
	    // later changes the playlist load age.
	    boolean hasPendingTrackInfo = false;
	    if (savedInstanceState != null)
	    {
		    hasPendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    showingTrackInfo = hasPendingTrackInfo;
		    lastBadUrl = savedInstanceState.getString("LastBad7Html");

		    // A saved item means a fetch was cut off by the restart; the restored progress
		    // dialog's onPrepareDialog starts it again.
		    pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingItem != null)
		    {
			    hasPendingTrackInfo = true;
		    }

		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    // Restore the status text
		    statusText = savedInstanceState.getString("StatusText");
		    // The title text is restored before any playlist or service data arrives, so it does
		    // not flash blank.
		    if (statusText != null)
		    {
			    setTrackTitle(statusText);
		    }

		    // Restored so a spinner requested before rotation is shown once the new menu exists.
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    // Is a particular track to be played in this activity?
	    Intent intent = getIntent();
	    if (intent != null)
	    {
		    // Any AutoPlayTrack extra picks a track for later; -1 means none.
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    }

	    // Generic autoplay starts off for every creation.
	    autoPlayPending = false;

	    // When the manager is idle this screen starts the work itself; when it is busy, its
	    // finishing broadcast delivers the list instead.
	    if (!Audioplayer_1591104796_6b3736d786_PlaylistManager.isLoadingOrExpanding(this))
	    {
		    // Whether the track type and file arrays need expanding decides between the manager
		    // path and building the list directly.
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591104796_6b3736d786_track_types, R.array.Audioplayer_1591104796_6b3736d786_track_files);

		    if (playlistExpandable)
		    {
			    // The max age is 24 x 60 x 60 x 1000 = 86,400,000 ms when no info dialog is
			    // involved, and 0 when one was open or pending.
			    needRefreshAction = true;

			    // Don't refresh the playlist unless a track info request is pending or last loaded more than 1 day ago
			    loadPlaylist((!showingTrackInfo && !hasPendingTrackInfo) ? 24L * 60L * 60L * 1000L : 0L);
		    }
		    else
		    {
			    // The playlist id doubles as its asset folder; the same string is the fallback
			    // folder in onPrepareDialog and the id in expandPlaylist.
			    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    builder.id = "Audioplayer_1591104796_6b3736d786/playlist_4";
			    builder = builder.withTracks(this,
					    R.array.Audioplayer_1591104796_6b3736d786_track_files,
					    R.array.Audioplayer_1591104796_6b3736d786_track_titles,
					    R.array.Audioplayer_1591104796_6b3736d786_track_descriptions,
					    R.array.Audioplayer_1591104796_6b3736d786_track_types);
			    // Modes come from getShuffleMode and getRepeatMode, which read the saved
			    // preferences first.
			    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			    builder.shuffleMode = getShuffleMode();
			    builder.repeatMode = getRepeatMode();
				builder.ownerClass = this.getClass().getName();
			    playlist = builder.build();

			    refreshList();
		    }
	    }
	    else
	    {
		    // On a fresh launch while the manager is busy the flags are computed here; after
		    // rotation the restored values are kept.
		    if (savedInstanceState == null)
		    {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591104796_6b3736d786_track_types, R.array.Audioplayer_1591104796_6b3736d786_track_files);
			    needRefreshAction = playlistExpandable;
		    }

		    // An expansion already running shows the spinner, or queues it if the menu is not
		    // built yet.
		    if (Audioplayer_1591104796_6b3736d786_PlaylistManager.isExpanding(this))
		    {
			    showRefreshItem();
		    }
	    }

	    // Adjust the volume control to affect the play stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // A banner is loaded into the content ad layout, and again on onDelayedAdLoad.
	    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display when the window service provides one.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
    }

	/**
	 * Called with the toolbar's colors; a swatch of -1 leaves the control bar background
	 * unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		// The given accent is passed on, so applyThemeColor uses it as is unless it is -1.
		applyThemeColor(accentColor);
	}

	/**
	 * Tints the control bar: play, pause, previous, next and the texts get activeColor, and the
	 * shuffle and repeat icons get inactiveColor.
	 */
	private void applyThemeColor(int accentColor)
	{
		// Check for a theme using the new style attributes
		int themeId;
		// -1 means no color was supplied; activeColor then comes from the toolbar theme's primary
		// color, or keeps its previous value when no theme is set.
		if (accentColor == -1)
		{
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				// Extract the toolbar item color
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, themeId));
				activeColor = accentColor;
			}
		}
		else
		{
			activeColor = accentColor;
		}

		// Simplest choice - use the toolbar color for all items
		inactiveColor = activeColor;

		// A resolved id of 0 means the theme has no toolbar_theme, leaving inactive equal to
		// active; otherwise the theme's secondary color is used, with activeColor passed as the
		// fallback.
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, themeId), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode icons start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator tint them by mode later.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

    /**
     * Inflates the options menu, keeps or removes share and refresh, and starts a spinner
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	    // When sharing is enabled the share item is always shown on the bar with its share icon.
	    if (optionsShareEnabled)
	    {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null)
		    {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null)
			    {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    }
	    else
	    {
		    menu.removeItem(R.id.share);
	    }

	    // The refresh item is kept only for expandable playlists; its reference lets
	    // showRefreshItem and hideRefreshItem expand and collapse its action view.
	    if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested earlier starts now; showRefreshItem clears the request flag
            // because the item exists.
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            // With no refresh item, later show calls only record a request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

	/**
	 * Each time the menu opens, the submenu items matching the current shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unmatched mode both check the "off" item.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:

						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:

						checkedId = R.id.repeat_mode_all;
						break;

					default:

						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A delayed ad load reloads the banner into the same layout.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running metadata task is cancelled and the pending item dropped before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		// Dropping the service reference makes later callbacks see no service.
		audioService = null;

		super.onDestroy();
	}

    /**
     * Handles options menu items; items not marked handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:

                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.refresh:

                // The list position is saved first so refreshList can scroll back to it after the
                // expanded list arrives.
                saveListState();

                expandPlaylist();

				// Log that this event happened
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.track("Audio", "Refresh", "Audioplayer_1591104796_6b3736d786");

                handled = true;

                break;

	        // Repeat submenu items act only with a playlist, and they show no toast because no
	        // status text is passed.
	        case R.id.repeat_mode_all:

		        if (playlist != null)
		        {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			        handled = true;
		        }

		        break;

	        case R.id.repeat_mode_off:

		        if (playlist != null)
		        {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
			        handled = true;
		        }

		        break;

	        case R.id.repeat_mode_single:

		        if (playlist != null)
		        {
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			        handled = true;
		        }

		        break;

            // Builds share text from the service's current track, else from our current track,
            // else from the app name.
            case R.id.share:

            {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String status = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, status);
                    }
                    // The track URI is appended after a space; for now-playing "Song" and URI
                    // "a.mp3" the text is listening_to("Song") followed by " a.mp3".
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeTrack already wraps its result in the listening_to text.
                    message = describeTrack(playlist.getCurrentItem());
                }

                // Show the appropriate status text
                if (message.length() == 0)
                {
                    // The fallback shares the app name inside the same listening_to text.
                    String appName = AppInfo.getAppName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }

                // Use the standard system share dialog
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text SEND intent lets the system offer its share targets.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;

                break;
            }

	        // The shuffle items leave handled false, so after the mode changes the superclass also
	        // receives the item.
	        case R.id.shuffle_mode_off:

		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		        break;

	        case R.id.shuffle_mode_on:

		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

		        break;

            // Stop is marked handled even when no service is bound.
            case R.id.stop: // Stop

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;

            default:

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

	    // Store scrolling position
	    saveListState();

	    // Ends the window opened by onRetainCustomNonConfigurationInstance.
	    configChanging = false;
	}

    /**
     * On return to a stopped screen, an expandable playlist is checked against the manager's
     * stored status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			// EXPANDED starts another expansion and returns; SAVED reloads the saved list with a
			// one-day age of 86,400,000 ms; other statuses do nothing.
			PlaylistStatus playlistStatus = Audioplayer_1591104796_6b3736d786_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the expanded results
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs; each is built only once unless removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
	        case DIALOG_TRACK_INFO_ID:
	        {
		        LayoutInflater factory = LayoutInflater.from(this);
		        // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
		        // every show.
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

		        return new AlertDialog.Builder(this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        @Override
					        public void onClick(DialogInterface dialog, int whichButton)
					        {
						        // Clearing the flag on OK or cancel keeps the dialog from coming
						        // back after the next rotation.
						        showingTrackInfo = false;
					        }
				        })
				        .setOnCancelListener(new DialogInterface.OnCancelListener()
				        {
					        @Override
					        public void onCancel(DialogInterface dialog)
					        {
						        showingTrackInfo = false;
					        }
				        })
				        .create();
	        }

	        // The progress dialog has no fetch logic of its own; onPrepareDialog starts the fetch
	        // each time it is shown.
	        case DIALOG_PROGRESS_ID:
	        {
		        // Create a progress dialog for tasks that take an undetermined amount of time and can be cancelled
		        ProgressDialog dialog = new ProgressDialog(this);
		        dialog.setMessage(getString(R.string.getting_track_info));
		        dialog.setIndeterminate(true);
		        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
			        @Override
			        public void onCancel(DialogInterface dialog)
			        {
				        // Cancelling stops the task and removes the dialog, so the next showDialog
				        // builds a new one.
				        if (pendingTask != null)
				        {
					        pendingTask.cancel(true);
					        pendingTask = null;
					        pendingItem = null;
					        removeDialog(DIALOG_PROGRESS_ID);
				        }
			        }
		        });

		        return dialog;
	        }

	        default:
	        {
		        return super.onCreateDialog(id);
	        }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch behind the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
	            // The dialog is left as it is when the flag was cleared or the view was never
	            // inflated.
	            if (!showingTrackInfo || trackInfoView == null)
	            {
		            return;
	            }

	            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null)
	            {
		            // An empty or null title falls back to the track_has_no_title text.
		            String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
		            titleText.setText(value);
	            }

	            // Artist, album, year, the trackInfoShoutcast text and description follow one
	            // rule: heading, divider and value show together when the value is non-empty and
	            // hide together otherwise.
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.VISIBLE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.VISIBLE);
		            }

		            if (valueText != null)
		            {
			            valueText.setText(trackInfoArtist);
			            valueText.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.GONE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.GONE);
		            }

		            if (valueText != null)
		            {
			            valueText.setVisibility(View.GONE);
		            }
	            }

	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.VISIBLE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.VISIBLE);
		            }

		            if (valueText != null)
		            {
			            valueText.setText(trackInfoAlbum);
			            valueText.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.GONE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.GONE);
		            }

		            if (valueText != null)
		            {
			            valueText.setVisibility(View.GONE);
		            }
	            }

	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0)
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.VISIBLE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.VISIBLE);
		            }

		            if (valueText != null)
		            {
			            valueText.setText(trackInfoYear);
			            valueText.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.GONE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.GONE);
		            }

		            if (valueText != null)
		            {
			            valueText.setVisibility(View.GONE);
		            }
	            }

	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.VISIBLE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.VISIBLE);
		            }

		            if (valueText != null)
		            {
			            valueText.setText(trackInfoShoutcast);
			            valueText.setVisibility(View.VISIBLE);
		            }
	            }
	            else
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.GONE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.GONE);
		            }

		            if (valueText != null)
		            {
			            valueText.setVisibility(View.GONE);
		            }
	            }

	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.VISIBLE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.VISIBLE);
		            }

		            if (valueText != null)
		            {
			            valueText.setText(trackInfoDescription);
			            valueText.setVisibility(View.VISIBLE);

		            	// The scroll is posted so it runs after the new description has been laid
		            	// out, letting the restored trackInfoScrollY land on the same spot.
		            	final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			            if (scroll != null)
			            {
				            scroll.post(new Runnable()
				            {
					            @Override
					            public void run()
					            {
						            scroll.scrollTo(0, trackInfoScrollY);
					            }
				            });
			            }
		            }
	            }
	            else
	            {
		            if (heading != null)
		            {
			            heading.setVisibility(View.GONE);
		            }

		            if (line != null)
		            {
			            line.setVisibility(View.GONE);
		            }

		            if (valueText != null)
		            {
			            valueText.setVisibility(View.GONE);
		            }
	            }

	            break;
            }

	        // Managed dialogs are shown again after a restart, so with pendingItem restored by
	        // onCreate the fetch begins again here.
	        case DIALOG_PROGRESS_ID:
	        {
		        // Without an item there is nothing to fetch; the toast is posted to run after this
		        // callback.
		        if (pendingItem == null)
		        {
			        if (handler != null)
			        {
				        handler.post(new Runnable()
				        {
					        @Override
					        public void run()
					        {
						        Toast.makeText(Audioplayer_1591104796_6b3736d786.this, R.string.error_unable_to_start_async_task, Toast.LENGTH_LONG).show();
					        }
				        });
			        }

			        break;
		        }

		        final AudioItem item = pendingItem;
		        // Live streams ask a remote status page for listener and bit rate data; other
		        // tracks read tags from the file or stream.
		        if (item.streamType.isLive())
		        {
			        // A live stream whose URI equals lastBadUrl skips the remote lookup and shows
			        // an empty StreamInfo at once.
			        if (!isNotLastBad(item.uri))
			        {
				        showTrackInfo(item, StreamInfo.empty());
				        break;
			        }

			        pendingItem = item;
			        final StreamInfoListener listener = new StreamInfoListener()
			        {
				        @Override
				        public void onLoaded(StreamInfo info)
				        {
					        showTrackInfo(item, info);
				        }

				        @Override
				        public void onError(String url, int code)
				        {
					        // A status page that cannot be reached or read is not asked again.
					        if (code == RemoteMetadataTask.ERROR_CONNECTION || code == RemoteMetadataTask.ERROR_PARSE)
					        {
						        lastBadUrl = url;
					        }
				        }
			        };
			        // The task is recorded before it starts so the progress dialog's cancel can
			        // stop it.
			        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
			        pendingTask = remoteTask;
			        remoteTask.execute(new String[] { item.uri });
		        }
		        else
		        {
			        pendingItem = item;
			        // For file tracks the result is applied on the main thread, where the progress
			        // dialog is removed and the info dialog opened.
			        final StreamInfoListener listener = new StreamInfoListener()
			        {
				        @Override
				        public void onLoaded(final StreamInfo info)
				        {
					        pendingTask = null;
					        pendingItem = null;

					        if (handler != null)
					        {
						        handler.post(new Runnable()
						        {
							        @Override
							        public void run()
							        {
								        removeDialog(DIALOG_PROGRESS_ID);

								        // The tag title wins when present; otherwise the playlist
								        // title. A null info leaves artist, album and year empty.
								        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
								        trackInfoArtist = info != null ? info.artist : "";
								        trackInfoAlbum = info != null ? info.album : "";
								        trackInfoYear = info != null ? info.year : "";
								        // Non-live tracks never have listener data, so that
								        // section is hidden.
								        trackInfoShoutcast = "";
								        trackInfoDescription = item.description;
								        trackInfoScrollY = 0;

								        showingTrackInfo = true;
								        showDialog(DIALOG_TRACK_INFO_ID);
							        }
						        });
					        }
				        }
			        };
			        // Assets are opened by path relative to the playlist's folder. For example,
			        // folder "audio" and uri "a.mp3" give "audio/a.mp3". After a rotation the
			        // playlist may still be loading; its folder is its id, given here.
			        if (item.isAsset())
			        {
				        // The descriptor is opened before the task runs, so a missing asset is
				        // reported right away rather than from the task.
				        AssetMetadataTask task = new AssetMetadataTask(listener);
				        pendingTask = task;
				        try
				        {
					        String fileName = item.uri;
					        String folder = playlist != null ? playlist.folder : "Audioplayer_1591104796_6b3736d786/playlist_4";
					        // An empty folder leaves the URI as the whole asset path.
					        if (folder != null && !"".equals(folder))
					        {
						        fileName = folder + "/" + fileName;
					        }

					        // openFd throws IOException when the asset cannot be opened by
					        // descriptor, for example when the file is missing.
					        AssetFileDescriptor fd = getAssets().openFd(fileName);
					        task.execute(fd);
				        } catch (IOException e)
				        {
					        // On failure the pending state is cleared and the progress dialog
					        // removed on the main thread, with a toast.
					        e.printStackTrace();
					        pendingTask = null;
					        pendingItem = null;
					        if (handler != null)
					        {
						        handler.post(new Runnable()
						        {
							        @Override
							        public void run()
							        {
								        removeDialog(DIALOG_PROGRESS_ID);
								        Toast.makeText(Audioplayer_1591104796_6b3736d786.this, R.string.error_unable_to_start_async_task, Toast.LENGTH_LONG).show();
							        }
						        });
					        }
				        }
			        }
			        else
			        {
				        // Non-asset, non-live tracks pass the URI to the stream tag reader.
				        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
				        pendingTask = streamTask;
				        streamTask.execute(new String[] { item.uri });
			        }
		        }

		        break;
	        }

	        default:
	        {
		        break;
	        }
        }
    }

    /**
     * Called as the activity is recreated for a configuration change, which sets configChanging
     * until the next onPause.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Track config changes
        configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Before Android M (API 23) system settings permission is granted at install, so the check
	 * passes.
	 */
	private boolean canWriteSettings()
	{
		// Check for M and up runtime permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Both buttons share one listener that switches on which button was pressed; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Applies a shuffle mode to our list and the service's, redraws the indicator, saves it and
	 * optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
    {
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Turning shuffle on reorders our list at once; turning it off only changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

	    Playlist audioServicePlaylist;
	    if (audioService != null)
	    {
		    audioServicePlaylist = audioService.getPlaylist();
	    }
	    else
	    {
		    audioServicePlaylist = null;
	    }

	    // The service's list gets the same mode even when it is not this playlist.
	    if (audioServicePlaylist != null)
	    {
		    audioServicePlaylist.shuffleMode = shuffleMode;

		    // Shuffle the service's playlist too unless it holds the same tracks
		    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.isEqualTo(playlist) : true))
		    {
			    audioServicePlaylist.shuffle();
		    }
	    }

	    updateShuffleIndicator(shuffleMode);

	    // Save the new mode in case the playlist is recreated
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // PLAYLIST_MODE is the key readShuffleMode reads back, so the mode survives a
                // rebuilt playlist; commit writes before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

	    // Tell the user what happened
	    if (status != null && status.length() > 0)
	    {
		    showToast(status);
	    }
    }

	/**
	 * Applies a repeat mode to the service and our list, redraws the indicator, saves it under
	 * REPEAT_MODE and optionally toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The indicator follows the requested mode even when neither playlist nor service exists.
		updateRepeatIndicator(repeatMode);

		// Save the new mode in case the playlist is recreated
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Tell the user what happened
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}

	/**
	 * Checks each condition in order and stops with a toast at the first failure; only a stored,
	 * non-live track of a valid index reaches SetRingtoneService.
	 */
	private void setAsSound(int index, int type)
	{
		// getSoundTypeName throws for any type other than ringtone, notification or alarm, and the
		// callers pass only those three.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index gives a null item and the "could not get selected item" toast.
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams cannot become system sounds.
		if (item.streamType.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones can only be set on devices with telephony
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			// A ringtone needs telephony; notification and alarm sounds do not.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		// The service gets the item, the playlist's folder for asset paths, and the
		// RingtoneManager type.
		intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves what onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// lastBadUrl is saved even when null, which restores it as null.
		outState.putString("LastBad7Html", lastBadUrl);

		// Save accumulated detail dialog strings and flag
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it is shown; otherwise no scroll is
		// saved and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Save the state of the refresh action
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// Save whether a refresh action is needed
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save the refreshable list flag
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Restoring statusText lets onCreate put the title back before the service reconnects.
		outState.putString("StatusText", statusText);
	}

    /**
     * Binds the audio service, registers the local receivers and refreshes the seek bar each time
     * the screen becomes visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();

	    // The stream type preference is reread here, so changes made elsewhere apply on return.
	    streamType = PodcastPreferences.getStreamType(this);

	    // Connect to the audio service
	    if (!serviceConnected && !serviceBinding)
	    {
		    // The flag is set before bindService so a second onStart before the connection arrives
		    // does not bind again.
		    serviceBinding = true;
		    Intent serviceIntent = new Intent("com.mivorio.dev513556.app473897.audio.action.START", null, this, AudioService.class);
		    serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
		    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Start listening for event broadcasts from the service
	    if (stateReceiver == null)
	    {
		    // All five service broadcasts are listened for; AudioServiceReceiver acts on
		    // STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
		    IntentFilter stateFilter = new IntentFilter("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED");
		    stateFilter.addAction("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    stateFilter.addAction("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED");
		    stateFilter.addAction("com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED");
		    stateFilter.addAction("com.mivorio.dev513556.app473897.broadcast.ERROR");
		    // The DEFAULT category is added to each filter.
		    stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    stateReceiver = new AudioServiceReceiver();
		    if (stateReceiver != null)
		    {
				broadcastManager.registerReceiver(stateReceiver, stateFilter);
		    }
	    }

	    // Start listening for event broadcasts from the ringtone service
	    if (ringtoneReceiver == null)
	    {
		    IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.mivorio.dev513556.app473897.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		    {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
	    }

	    // Start listening for event broadcasts from the playlist manager
	    if (playlistReceiver == null)
	    {
		    // Manager broadcasts are named with this screen's action prefix, so only its own
		    // playlist results arrive.
		    IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		    {
			    broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
	    }

	    // Before the bind completes this shows the idle state, because the service is still null.
	    updateSeekBar();
	}

    /**
     * Saves the expandable list, cancels background work, unbinds and unregisters, and clears view
     * references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

		// No save is sent while the manager is already saving or expanding the same file.
		if (playlistExpandable && !Audioplayer_1591104796_6b3736d786_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistState();
		}

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

	    // serviceBinding covers a bind still in progress, so a bind requested in onStart is always
	    // undone here.
	    if (serviceConnected || serviceBinding)
	    {
		    unbindService(serviceConnection);
		    serviceConnected = false;
		    serviceBinding = false;
	    }

	    // Nulling each receiver lets the next onStart register a fresh one.
	    if (stateReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(stateReceiver);
		    stateReceiver = null;
	    }

	    if (ringtoneReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null)
	    {
		    broadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
	    }

        // These views are looked up again on next use, and the null trackTitleView makes
        // updateSeekBar replace the title.
        trackTitleView = null;
        seekBar = null;

	    // Any spinner is collapsed; the request flag is cleared as well.
	    hideRefreshItem();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Records the text first, so statusText stays correct even if the view cannot be found.
     */
    private void setTrackTitle(String message)
    {
	    // Track the status text
	    statusText = message;

        // The view is looked up lazily because onStop and playTrack clear the reference.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Time texts use the same lazy lookup; both views may be missing from the layout, in which
     * case nothing is shown.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, or resets them to
     * idle when the service is not playing this playlist.
     */
    private void updateSeekBar()
    {
        // The seek bar is always looked up again since onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Check the player's playing status
        if (audioService != null && isPlayingThisPlaylist())
        {
            // The seek bar range becomes the service's duration, in the same units as the
            // positions it reports.
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack())
            {
                // Limit the seek bar range to the track's duration
                seekBar.setMax(audioService.getDuration());

                // Get the actual track name from the player
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    // The title is replaced only when there is no view reference, no text, or the
                    // no_track text, so error messages stay until the state changes.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                // -1 means no position; time and bar fall back to the start.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows "0:00" as total time.
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Start updating the progress bar
                if (audioService.isPlaying())
                {
                    // Starts the one-second progress chain; it ends on its own when playback
                    // stops.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                // No track
                seekBar.setProgress(0);
            }

            // Listen for the user seeking on the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // A new listener is attached on every call; only user drags act, and they seek the
                // service only while it plays this playlist.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        // The time text follows the drag even when no seek is sent.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The buttons follow the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Idle look: disabled bar at 0, "0:00" times, no_track title, play button shown and
            // blink stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
            resetTimeBlinker();

	        // Let the visible item's enabled state be seen
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        // Rows are redrawn so none of them still shows itself as playing.
	        if (adapter != null)
	        {
		        adapter.notifyDataSetChanged();
	        }
        }
    }

	/**
	 * Draws the shuffle button for a mode: SEQUENTIAL gets the plain shuffle icon in the inactive
	 * color, SHUFFLE keeps the current icon in the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }

		int color;
	    switch (shuffleMode)
	    {
	        // Both known modes end at the shared color filter after the switch; any other value
	        // returns early with the plain icon in the inactive color.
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

	/**
	 * Draws the repeat button for a mode; OFF and ALL_TRACKS share one icon and differ only in
	 * color, while ONE_TRACK uses the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
        {
            return;
        }

        // Set the button image and color according to the repeat mode
        int color;
	    switch (repeatMode)
	    {
	        // OFF is inactive; ONE_TRACK and ALL_TRACKS are active.
	        case OFF:

		        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

	            color = inactiveColor;

	            break;

	        case ONE_TRACK:

		        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

	            color = activeColor;

	            break;

	        case ALL_TRACKS:

		        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

	            color = activeColor;

	            break;

	        default:

		        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		        return;
	    }

	    // This SRC_IN filter is the one left on the button for every known mode.
	    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * Shows exactly one of play and pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
        // Playing counts only for this playlist; while another list plays, the play button is
        // shown here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null)
		{
	        if (isPlaying)
	        {
	        	playButton.setVisibility(View.GONE);
	        }
	        else
	        {
	        	playButton.setVisibility(View.VISIBLE);
	        }
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
	    if (pauseButton != null)
		{
	        if (isPlaying)
	        {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	pauseButton.setVisibility(View.GONE);
	        }
		}
	}

	/**
	 * Redraws both mode buttons from the saved or fallback modes.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track where possible
	private void replacePlaylist(Playlist playlist)
	{
        // Nothing happens without a service or a new list.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a list simply takes the new one below.
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's list is not equal to the field, the service's current track
                // is carried over into the new list.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // A service playing a different playlist keeps it, and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at the item it plays, the item is
                    // searched in the new list, first as an item, then by URI. For example a track
                    // at index 2 that sits at index 4 in the new list moves the current index to
                    // 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = playlist.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A track not found gives -1 and the new list keeps its own current index.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so its rows show the right
                // status.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Resume state is cleared so the service does not jump to a stored position.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

	/**
	 * Asks the PlaylistManager to rebuild this screen's list from the resource arrays and to save
	 * it afterwards, showing the spinner meanwhile.
	 */
	private void expandPlaylist()
	{
		// The intent uses the application context rather than the activity.
		Intent serviceIntent = new Intent("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1591104796_6b3736d786_PlaylistManager.class);

		// Change the active playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// A new, trackless playlist with this screen's id and current modes is placed in the
		// manager's static slot before the request is sent.
		builder.id = "Audioplayer_1591104796_6b3736d786/playlist_4";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		Audioplayer_1591104796_6b3736d786_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager gets resource ids, not the data, plus the file name it saves to.
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591104796_6b3736d786_track_files);
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591104796_6b3736d786_track_titles);
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591104796_6b3736d786_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591104796_6b3736d786_track_types);
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", "Audioplayer_1591104796_6b3736d786_playlist.json");
		// With saving requested here, the PLAYLIST_EXPANDED handler does not send its own save.
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// Shown right away, or queued if the menu is not built yet.
		showRefreshItem();
	}

	/**
	 * Saves our list to this screen's playlist file through the manager.
	 */
	private void savePlaylistState()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.action.SAVE", null, this, Audioplayer_1591104796_6b3736d786_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", "Audioplayer_1591104796_6b3736d786_playlist.json");
		// The list goes through the manager's static slot rather than the intent, so it is stored
		// before the service is started.
		Audioplayer_1591104796_6b3736d786_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Expands the refresh item's action view, or records the request for onCreateOptionsMenu when
	 * the item does not exist yet.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and drops any queued request in either case.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager for the saved list; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long refreshMilliseconds)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev513556.app473897.Audioplayer_1591104796_6b3736d786.PlaylistManager.action.LOAD", null, this, Audioplayer_1591104796_6b3736d786_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", "Audioplayer_1591104796_6b3736d786_playlist.json");
		// The age limit is in milliseconds; onCreate and onRestart pass 86,400,000 for one day, or
		// 0.
		serviceIntent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMilliseconds);
		startService(serviceIntent);
	}

    /**
     * Reuses one Toast, so quick repeated mode taps replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

			if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows the playlist in the list, restores the scroll position and runs any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is made once, with this activity as click, row menu and context owner; later
        // calls only swap its list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591104796_6b3736d786));
        }
        else
        {
        	AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
        	if (audioListAdapter != null)
			{
				audioListAdapter.setPlaylist(playlist);
			}
        }

	    // The list is scrolled to the position saveListState stored.
	    restoreListPosition();

	    // Play any pending track when the service is stopped, or paused on another playlist
	    if (playlist != null && audioService != null)
	    {
		    // Without a service this whole block is skipped and the pending values wait for
		    // onServiceConnected.
		    if (autoPlayTrack >= 0)
		    {
			    // For example autoPlayTrack 5 with the service paused on another playlist plays
			    // track 5, while with it paused on this one nothing plays; the index is cleared
			    // either way.
			    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

			    // A pending track plays only if the service is stopped, or is paused on a different
			    // playlist. A paused session on this same list is left paused.
			    if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
			    {
				    playTrack(autoPlayTrack);
			    }

			    // Clear the autoplay flag
			    autoPlayTrack = -1;
		    }
			else
		    {
				// With nothing pending the method stops here.
				if (!autoPlayPending)
				{
					return;
				}

			    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

			    // The same rule applies to the generic flag, which starts at track 0.
			    if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
			    {
				    playTrack(0);
			    }
		    }

		    // Clear the autoplay flag so it isn't checked on the next result
		    autoPlayPending = false;
	    }
    }

    /**
     * Plays one track of this playlist through the service, binding first if needed.
     */
    private void playTrack(int index)
    {
	    // The local index is set even when playback cannot start below.
	    if (playlist != null)
	    {
		    playlist.setCurrentIndex(index);
	    }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The adapter's item gates playback: a missing adapter or an index with no item sends
        // nothing.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
	        audioService.setPlaylist(playlist);
	        audioService.resumePosition = 0;
	        audioService.setResumePending(false);

            // The service gets our list with resume state cleared and a play action carrying the
            // index.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", index);
            startService(serviceIntent);

	        trackTitleView = null; // To force a name change

            // Without a connection the play intent is also used to bind; onServiceConnected then
            // refreshes the seek bar.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Refreshes the bar right away when already connected.
            updateSeekBar();
        }
    }

    /**
     * Carries out a row's context menu entry: the item id is the track index and the group id is
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An id of -1 means the menu did not come from a track row.
        int trackIndex = item.getItemId();

        // A control/context menu was used but not for a track
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Do the context action requested
        AudioItem audioItem;
        Intent serviceIntent;
        boolean logPlay = false;
        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm share one path: with write-settings allowed, the
            // storage permission check follows; otherwise the user is sent to the write-settings
            // screen first.
            case 1: // Ringtone

                if (!ringtoneEnabled)
                {
                    break;
                }

				if (canWriteSettings())
				{
					setRingtoneWithPermission(WRITE_PERMISSIONS_REQUEST_RINGTONE, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(WRITE_PERMISSIONS_REQUEST_RINGTONE, trackIndex);
				}

                break;

            case 2: // Notification

                if (!notificationEnabled)
                {
                    break;
                }

				if (canWriteSettings())
				{
					setRingtoneWithPermission(WRITE_PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(WRITE_PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
				}

				break;

            case 3: // Alarm

	            if (!alarmEnabled)
	            {
		            break;
	            }

	            if (canWriteSettings())
	            {
		            setRingtoneWithPermission(WRITE_PERMISSIONS_REQUEST_ALARM, trackIndex);
	            }
	            else
	            {
		            requestWriteSettingsPermission(WRITE_PERMISSIONS_REQUEST_ALARM, trackIndex);
	            }

				break;

            // Sharing uses describeTrack's text, or the app name when the track has neither title
            // nor URI.
            case 4: // Share

	            if (!contextShareEnabled)
	            {
		            break;
	            }

	            Intent shareIntent = null;

	            if (playlist != null)
	            {
		            audioItem = playlist.getItem(trackIndex);
		            if (audioItem != null)
		            {
			            String status = describeTrack(audioItem);
			            if (status.length() == 0)
			            {
				            String appName = AppInfo.getAppName(this, accentColor);
				            status = getString(R.string.listening_to, appName);
			            }

			            // Use the standard system share dialog
			            shareIntent = new Intent(Intent.ACTION_SEND);
			            shareIntent.setType("text/plain");
			            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
		            }
		            else
		            {
			            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            }
	            }
	            else
	            {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }

	            if (shareIntent != null)
	            {
		            startActivity(shareIntent);
	            }

	            break;

	        // Track info stores the item and opens the progress dialog, whose preparation starts
	        // the fetch.
	        case 6: // Track info

		        if (playlist == null)
		        {
			        break;
		        }

		        audioItem = playlist.getItem(trackIndex);
		        if (audioItem != null)
		        {
			        pendingItem = audioItem;
			        showDialog(DIALOG_PROGRESS_ID);
		        }

		        break;

	        // Download and play: a service PLAY intent for this track is wrapped in a
	        // PendingIntent and handed to the cache download so it can start playback once the
	        // file is ready.
	        case 11: // Download and play

		        if (playlist != null)
		        {
			        audioItem = playlist.getItem(trackIndex);
			        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
			        {
				        // Fresh request codes keep this PendingIntent and the nested load one from
				        // being matched with earlier ones that have equal intents.
				        int requestCode = RequestCodes.next();
				        Playlist currentPlaylist = playlist;
				        String title = audioItem.title;

				        // Intent to play the item once it has been downloaded
				        serviceIntent = new Intent("com.mivorio.dev513556.app473897.audio.action.PLAY", null, this, AudioService.class);
				        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", trackIndex);
				        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
				        if (currentPlaylist != null)
				        {
					        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_ID", currentPlaylist.id);
						}
				        // The manager prefix and a load intent for this playlist's file let the
				        // service fetch the list when it plays later.
				        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591104796_6b3736d786_PlaylistManager.getActionPrefix());

				        if (title != null && !title.isEmpty())
				        {
					        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.TITLE", title);
				        }

				        Intent playlistLoadIntent = Audioplayer_1591104796_6b3736d786_PlaylistManager.createLoadIntent(this, "Audioplayer_1591104796_6b3736d786_playlist.json");
				        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

				        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

				        if (pendingIntent != null)
				        {
					        // With the cache service bound the download is requested directly;
					        // otherwise a DOWNLOAD intent carries the same URI and the autoplay
					        // intent.
					        if (cacheService != null)
					        {
						        cacheService.download(audioItem.uri, false, true, pendingIntent);
					        }
					        else
					        {
						        Intent downloadIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
						        downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", true);
						        downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT", pendingIntent);
						        startService(downloadIntent);
					        }

					        logPlay = true;
				        }
				        else
				        {
					        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				        }
			        }
		        }

		        break;

            // Plain download: same live and downloadable checks, no autoplay.
            case 12: // Download

	            if (playlist != null)
	            {
		            audioItem = playlist.getItem(trackIndex);
		            if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
		            {
						if (cacheService == null)
			            {
				            serviceIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
				            serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
				            startService(serviceIntent);
			            }
			            else
			            {
				            cacheService.downloadSimple(audioItem.uri);
				        }
		            }
	            }

	            break;

	        // Cancelling needs the bound cache service; without it nothing happens.
	        case 13: // Cancel download

		        if (playlist != null && cacheService != null)
		        {
			        audioItem = playlist.getItem(trackIndex);
			        if (audioItem != null)
			        {
				        cacheService.cancelDownload(audioItem.uri);
			        }
		        }

		        break;

	        // Two group ids both play the track.
	        case 14: // Play
	        case 15:

			    playTrack(trackIndex);

			    logPlay = true;

			    break;

		    // Pause and stop act only when the row is the current track of the list the service
		    // plays.
		    case 16: // Pause

                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
	                audioService.resumePosition = 0;
	                audioService.setResumePending(false);

	                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
                }

                break;

            case 17: // Stop

                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
	                audioService.resumePosition = 0;
	                audioService.setResumePending(false);

	                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
                }

                break;

            // Rewind on the playing track seeks to 0 and resets the cached progress; on any other
            // track only the cached progress is reset, and only when the cache service is bound.
            case 18: // Rewind

	            if (audioService != null && playlist != null)
	            {
		            boolean saveChanges = false;
		            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
		            {
			            audioService.resumePosition = 0;
			            audioService.setResumePending(false);

			            audioService.seekTo(0);

			            if (cacheService != null)
			            {
				            cacheService.setProgress(playlist.getUri(trackIndex), 0);
			            }

			            saveChanges = true;
		            }
		            else if (cacheService != null)
		            {
			            // Reset the cached progress
			            cacheService.setProgress(playlist.getUri(trackIndex), 0);

			            saveChanges = true;
		            }

		            // Rows redraw only when something changed.
		            if (saveChanges)
		            {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
			            {
				            adapter.notifyDataSetChanged();
						}
			        }
                }

                break;

	        // Delete goes to the bound cache service, or to a DELETE intent when unbound.
	        case 19: // Delete

		        if (playlist != null)
		        {
			        audioItem = playlist.getItem(trackIndex);
			        if (audioItem != null)
			        {
				        if (cacheService == null)
				        {
					        serviceIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        serviceIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", audioItem.uri);
					        startService(serviceIntent);
				        }
				        else
				        {
					        cacheService.deleteFromCache(audioItem.uri);
				        }
			        }
		        }

				break;

	        // Unknown groups go to the superclass and skip logging.
	        default:

		        return super.onContextItemSelected(item);
        }

	    // Analytics records plays started from the menu.
	    if (logPlay)
	    {
		    // Log that this event happened
		    getEventName();
		    getActivityTitleForAnalytics();
		    Analytics.track("Audio", "Play", "Audioplayer_1591104796_6b3736d786");
	    }

	    // Indicate this was handled
        return true;
    }

	/**
	 * Runtime permission results for storage: each code from 1 to 3 maps to its RingtoneManager
	 * type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// A cancelled request gives empty arrays, which count as denied.
			case WRITE_PERMISSIONS_REQUEST_RINGTONE:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case WRITE_PERMISSIONS_REQUEST_NOTIFICATION:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case WRITE_PERMISSIONS_REQUEST_ALARM:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			// Other codes go to the superclass.
			default:

				// Pass uncaught results to the superclass
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The saved request is cleared whatever the answer.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Saves the request, makes sure storage writing is allowed, then sets the sound; when
	 * permission must be asked first, the request waits in pendingType and pendingIndex.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingIndex = trackIndex;

		// Storage permission is checked on every call, since it may have been revoked.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system says an explanation is due, a confirm dialog asks before
				// requesting.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:

										// pendingType is the request code, so
										// onRequestPermissionsResult can tell which sound type to
										// set.
										ActivityCompat.requestPermissions(Audioplayer_1591104796_6b3736d786.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:

									default:

										// Clear the cached request info - it will never be retrieved now
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Clear the cached request info - it will never be retrieved now
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			// The result arrives in onRequestPermissionsResult.
			return;
		}

		// With permission held the code maps to a type, for example 2 gives TYPE_NOTIFICATION;
		// other codes do nothing.
		switch (type)
		{
			case WRITE_PERMISSIONS_REQUEST_RINGTONE:

				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case WRITE_PERMISSIONS_REQUEST_NOTIFICATION:

				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case WRITE_PERMISSIONS_REQUEST_ALARM:

				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:

				break;
		}

		// Don't retain the request since we have a response
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Saves the request and asks the user to allow system settings changes in the system's
	 * settings screen.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI tells the settings screen which app to show.
								intent.setData(Uri.parse("package:com.mivorio.dev513556.app473897"));
								// The result returns in onActivityResult, which continues the
								// saved request when permission was granted.
								startActivityForResult(intent, WRITE_PERMISSIONS_REQUEST_MANAGER);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

							default:

								// Clear the cached request info - it will never be retrieved now
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the cached request info - it will never be retrieved now
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Display name for a RingtoneManager type, used in toasts.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:

				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:

				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:

				id = R.string.ringtone;
				break;

			default:

				// Types other than the three sounds throw.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		String eventPrefix = "Audio";
		return eventPrefix.toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted()
	{
		// Only a fully mounted state counts; read-only storage fails the check.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on devices
		// without a phone radio, does not.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private SharedPreferences getPrefs()
	{
		// One private preferences file holds both modes; the list position uses the activity's own
		// preferences instead.
		return getSharedPreferences("com.mivorio.dev513556.app473897.AudioActivity", Context.MODE_PRIVATE);
	}

	// The saved repeat mode, falling back to the playlist's or the service's
	private Playlist.RepeatMode getRepeatMode()
	{
		// A null here happens only when getPrefs returns null, since readRepeatMode otherwise
		// defaults to OFF.
		Playlist.RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// The saved shuffle mode, falling back to the playlist's or the service's
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the fallbacks apply only when no preferences object exists.
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode readRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
		// valueOf throw.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// A missing key reads as SEQUENTIAL.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition()
	{
		// Reads listIndex, 0 when absent, from the activity's own preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The playlist's state and current index are stored next to the position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds share text: title with artist, album and year in brackets, then the URI, all wrapped
	 * in listening_to.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String status = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			// For example title "Song", artist "A", no album, year "1999" and URI "s.mp3" give
			// "Song (A, 1999) s.mp3".
			if (title != null && title.length() > 0)
			{
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The brackets appear only when at least one of artist, album or year is present.
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear)
							{
								title += ", " + year;
							}
						}
						else if (haveYear)
						{
							title += year;
						}
					}
					title += ")";
				}

				status = title;
				// A title with no URI stays alone.
				if (audioItem.hasUri())
				{
					if (status.length() > 0)
					{
						status += " ";
					}
					status += audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					status = audioItem.uri;
				}
			}
		}

		// Show the appropriate status text; with neither title nor address it stays empty.
		status = status.length() > 0 ? getString(R.string.listening_to, status) : status;

		// Returns an empty string when the item is null or has neither title nor URI.
		return status;
	}

	private boolean isPlayingThisPlaylist()
	{
		// False whenever service or playlist is missing; otherwise the playlist decides whether
		// the service's list is the same one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNotLastBad(String uri)
	{
		// A null URI counts as bad, so such a live item shows empty info at once without a lookup.
		return uri != null && !uri.equals(lastBadUrl);
	}

	/**
	 * Applies a live stream's status data to the info fields and swaps the progress dialog for the
	 * info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Cleared at once so a restart does not begin the same fetch again.
		pendingTask = null;
		pendingItem = null;

		// The dialog work runs on the main thread through the handler.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_ID);

					// Display name, listeners and bit rate
					boolean hasInfo = info != null && info != StreamInfo.empty();
					// StreamInfo.empty() is compared by reference, so only that exact object
					// counts as no data.
					if (hasInfo)
					{
						String separator = System.getProperty("line.separator");
						// A now-playing text is placed below the title after a blank line.
						if (info.getNowPlaying().length() > 0)
						{
							trackInfoTitle = item.title + separator +
									separator + info.getNowPlaying();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Status, current and unique listeners, peak, maximum and bit rate are
						// joined with the system line separator; a status other than 0 shows as
						// online.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						// Without data only the title is shown.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream lookups give no tags, so artist, album and year are cleared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Show description if available
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
				}
			});
		}
	}

	private void resetTimeBlinker()
	{
		// The time view is forced visible because the blinker may have left it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Syncs cache entries with reality for every track in the list. A keep flag survives only on
	 * mounted storage and the file on disk. Downloaded files gain keep or fall back to NONE. Queued
	 * downloads restart when auto-download is on. Stale PLAYING and STREAMING marks become STOPPED,
	 * and the service's current item mirrors its playback state. The loop checks isCancelled on
	 * each item.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * The screen whose playlist and services the task reads; every step goes through this
		 * reference.
		 */
		Audioplayer_1591104796_6b3736d786 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.playlist;
			boolean changesMade = false;

			// Nothing is checked without a playlist and a bound cache service, and the result is
			// then false.
			if (playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownload();
				String uri;
				CacheItem cacheItem;

				// With a service, playback marks are reconciled too; without one only keep and
				// DOWNLOADED entries are checked.
				if (activity.audioService != null)
				{
					boolean samePlaylists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list the empty item matches no row, so no row
					// is treated as the service's item.
					AudioItem serviceItem = samePlaylists ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					boolean isServiceItem;
					CacheItem.CacheState cacheState;
					// The loop stops early once the task is cancelled.
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
						{
							continue;
						}

						uri = audioItem.uri;
						isServiceItem = audioItem.isSameAs(serviceItem);

						// Check only cached items
						if (activity.cacheService.isInCache(uri))
						{
							cacheItem = activity.cacheService.getCacheItem(uri);

							// The keep flag takes precedence over the state
							if (cacheItem.keep)
							{
								// A kept entry stays kept only while storage is available and its
								// named file exists at the path the cache service gives.
								boolean isKept = storageAvailable;
								if (isKept)
								{
									isKept = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
								}

								if (!isKept)
								{
									activity.cacheService.setKeep(uri, false);
									changesMade = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry whose file exists becomes kept; one whose
								// file is gone falls back to NONE.
								boolean isKept = storageAvailable;
								if (isKept)
								{
									isKept = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
								}

								if (isKept)
								{
									activity.cacheService.setKeep(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changesMade = true;
							}

							// The state is read from the item fetched before the keep changes
							// above.
							cacheState = cacheItem.state;
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Restart queued downloads when auto-download is on
								if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
								{
									activity.cacheService.downloadSimple(audioItem.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylists || !isServiceItem))
							{
								// Any PLAYING or STREAMING mark not on the service's current item
								// is stale and becomes STOPPED.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changesMade = true;
							}
						}

						// Mirror the service's playback state on its current item
						if (samePlaylists && isServiceItem)
						{
							// The service's item gets STREAMING or PLAYING while it plays and
							// PAUSED while paused; a stopped service leaves the mark as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changesMade = true;
							}
							else if (activity.audioService.isPaused())
							{
								// Every update above sets changesMade, so the list redraws
								// afterwards.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changesMade = true;
							}
						}
					}
				}
				else
				{
					// Without a service the same keep and DOWNLOADED checks run, with no playback
					// marks.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
						{
							continue;
						}

						uri = audioItem.uri;

						// Check only cached items
						if (activity.cacheService.isInCache(uri))
						{
							cacheItem = activity.cacheService.getCacheItem(uri);

							// The keep flag takes precedence over the state
							if (cacheItem.keep)
							{
								boolean isKept = storageAvailable;
								if (isKept)
								{
									isKept = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
								}

								// A kept entry with its file present needs no change and is
								// skipped.
								if (isKept)
								{
									continue;
								}

								activity.cacheService.setKeep(uri, false);
							}
							else
							{
								// Only DOWNLOADED entries are checked when keep is not set.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								boolean isKept = storageAvailable;
								if (isKept)
								{
									isKept = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
								}

								if (isKept)
								{
									activity.cacheService.setKeep(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							// Reached only after a change was written.
							changesMade = true;
						}
					}
				}
			}

			// The boolean is boxed as the task's result and cast back in onPostExecute.
			return changesMade;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the rows redraw only when the task was not cancelled, something
		 * changed and the list view exists.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				// Refresh the list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
