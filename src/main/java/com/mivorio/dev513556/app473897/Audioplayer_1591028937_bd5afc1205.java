/*
 * Shows a list of audio tracks defined by resource arrays and drives playback through a bound
 * AudioService, keeping the controls in step with it through local broadcasts. The playlist is
 * either built directly from the resources in onCreate or loaded and expanded by the playlist
 * manager service. Its result comes back as a broadcast, is read from the manager's shared static
 * slot, and is handed to the audio service by syncServicePlaylist. The playlist, audioService and
 * the pending permission fields are shared across callbacks. onStart binds and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Track context menu actions cover
 * ringtones (behind a write-settings step and a storage permission step), sharing, a metadata
 * dialog filled by background tasks, and cache operations.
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

// Activity showing an audio track list with player controls.
public class Audioplayer_1591028937_bd5afc1205 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	// Dialog identifiers for use with showDialog()
	final static int DLG_TRACK_INFO = 2;
	/**
	 * The progress dialog shown while track metadata is fetched. Its onPrepareDialog branch starts
	 * the fetch, and prepareTrackInfo removes it and shows DLG_TRACK_INFO with the result.
	 */
	final static int DLG_GETTING_TRACK_INFO = 3;

	// Request code for call to startActivityForResult()
	private final static int REQ_WRITE_SETTINGS = 50;

	/**
	 * The cache service makes CACHE_DATA its current cache on connection, then merges CACHE_TEMP
	 * into it and deletes the temporary file.
	 */
	private final static String Audioplayer_1591028937_bd5afc1205_CACHE_DATA = "audio_cache.dat";
	private final static String Audioplayer_1591028937_bd5afc1205_CACHE_TEMP = "Audioplayer_1591028937_bd5afc1205_cache.dat";
	/**
	 * Intent actions sent to the playlist manager service. Load and expand replies come back as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED broadcasts.
	 */
	private final static String Audioplayer_1591028937_bd5afc1205_PLAYLIST_LOAD_INTENT = "com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.action.LOAD";
	private final static String Audioplayer_1591028937_bd5afc1205_PLAYLIST_SAVE_INTENT = "com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.action.SAVE";
	private final static String Audioplayer_1591028937_bd5afc1205_PLAYLIST_EXPAND_INTENT = "com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.action.EXPAND";
	/**
	 * The four track arrays are used as a set. onCreate reads them directly to build a fixed
	 * playlist, and expandPlaylist passes their ids to the manager so it can build the expandable
	 * one.
	 */
	private final static int Audioplayer_1591028937_bd5afc1205_TRACK_FILES = R.array.Audioplayer_1591028937_bd5afc1205_track_files;
	private final static int Audioplayer_1591028937_bd5afc1205_TRACK_TITLES = R.array.Audioplayer_1591028937_bd5afc1205_track_titles;
	private final static int Audioplayer_1591028937_bd5afc1205_TRACK_DESCRIPTIONS = R.array.Audioplayer_1591028937_bd5afc1205_track_descriptions;
	private final static int Audioplayer_1591028937_bd5afc1205_TRACK_TYPES = R.array.Audioplayer_1591028937_bd5afc1205_track_types;
	/**
	 * The same file name is given to load, save and expand requests, so all three act on one
	 * stored playlist.
	 */
	private final static String Audioplayer_1591028937_bd5afc1205_PLAYLIST_CACHE_FILENAME = "Audioplayer_1591028937_bd5afc1205_playlist.json";

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Its AudioListAdapter is created lazily in refreshPlaylistView, which is why every other use
	 * fetches getAdapter() and checks for null.
	 */
	protected RecyclerView recyclerView;		// Displays the audio track list
	protected LinearLayoutManager layoutManager;	// Layout manager for the audio list

	// General UI
	private Toast toast = null;						// Used for short status messages

	// Fields for playlist data
	private Playlist playlist;

	// Fields for audio service
	private AudioServiceReceiver audioServiceReceiver;	// receives broadcasts from AudioService
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. Nearly every path
	 * null-checks it because controls can be used before the connection completes.
	 */
	private AudioService audioService; 				// AudioService class instance

	// Fields for broadcast manager
	private LocalBroadcastManager broadcastManager; 	// For receiving all local broadcasts

	// Fields for the playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cleared in onCreate and again after it is acted on in onServiceConnected or
	 * refreshPlaylistView, so the first track is started at most once per request.
	 */
	private boolean refreshPending;					// if true we should start playing the first track after loading a new playlist

	// Fields for setting ringtone/notification sound/alarm
	private SetRingtoneReceiver ringtoneReceiver;		// Receives broadcasts from SetRingtoneService

	// Fields for the audio cache
	private StreamType streamType = StreamType.STREAM; 	// Stream type from the podcast preferences
	private AudioCacheService cacheService;    		// class instance
	/**
	 * Set and cleared by cacheConnection. The shown code decides on cacheService itself rather
	 * than on this flag.
	 */
	private boolean cacheBound;						// True if the AudioCacheService is bound
	private CacheStatusListener cacheListener;
	private CacheSyncTask cacheSyncTask;			// Synchronizes cache UI state

	/**
	 * -1 means nothing is pending. Values 1 to 3 follow the ringtone, notification and alarm codes
	 * used by setRingtoneWithPermission. Every grant, denial or cancel puts both fields back to
	 * -1.
	 */
	private int pendingPermissionType = -1;     // Method to use to set ringtone pending permission result
	private int pendingTrackIndex = -1; 		// index of track being processed after permission result
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
	 * restored across recreation.
	 */
	private boolean needRefreshAction;			// true if refresh action item is visible
	private MenuItem refreshItem;				// The refresh action item, if any
	/**
	 * Lets startRefreshSpinner be called before the menu exists. onCreateOptionsMenu replays the
	 * spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;		// true if we should start progress when ready
	private boolean timeBlinkOn = false;		// current state of time blinker
	private int lastRotation = -1;				// screen rotation at creation time
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;			// true while the instance is retained for a configuration change
	/**
	 * serviceBound and serviceStarting together keep onStart from binding twice. onStop unbinds
	 * when either is set and then clears both.
	 */
	private boolean serviceBound = false;		// true if service is bound to this activity
	private boolean serviceStarting = false;	// true if service is starting up
	/**
	 * Read from the launching intent's "AutoPlayTrack" extra. It is consumed once, by whichever of
	 * onServiceConnected or refreshPlaylistView sees it first with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;				// if >= 0 means start play on this track after launch
	/**
	 * Computed by Playlist.isExpandable from the track types and files. It gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;			// true if playlist can be expanded
	/**
	 * onPrepareDialog fills the info dialog only while this is true. Both ways of closing the
	 * dialog clear it, and it is persisted as "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;					// true if showing track metadata dialog
	/**
	 * Kept even when the title view is missing. Other code compares it with the no_track string to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;					// same text as displayed in track title text view
	private boolean ringtoneAllowed = true;		// true = allow set as ringtone
	private boolean notificationAllowed = true;	// true = allow set as notification sound
	private boolean alarmAllowed = true;		// true = allow set as alarm sound
	private boolean shareAllowed = true;		// true = allow sharing currently playing
	private boolean shareMenuVisible = true;	// true => share is displayed in menu, false => hidden
	private int activeColor = 0xDFFFFFFF;		// color to use for the on state
	private int inactiveColor = 0xDFFFFFFF;		// color to use for off state
	private View trackInfoView;					// Used to display track metadata
	/**
	 * -1 means not yet set; onCreate replaces it from AppInfo only while it is still -1.
	 */
	int accentColor = -1;						// set in onCreate()
	private int toolbarColor;					// background color of the toolbar

	// Fields for the player controls
	private TextView titleView;         // Used for track title
	private ImageButton playButton, pauseButton; 		// used for play and pause buttons
	private TextView currentTimeView;   	// used to display current play time
	private TextView totalTimeView;			// used to display total time
	/**
	 * refreshPlaybackUi looks this up again on each call and onStop nulls it. progressUpdater and
	 * the receivers skip seek work while it is null.
	 */
	private SeekBar seekBar;				// audio seek bar

	// Used to show metadata information for a track
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, if any. Cancelling the progress dialog or destroying the activity
	 * cancels it, and prepareTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last live-stream URL whose status fetch failed with a connection or parse error.
	 * onPrepareDialog does not fetch that URL again, and the value survives recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadUrl;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The description scroll offset. onSaveInstanceState reads it from the live scroll view, and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;

	// Handler used to post work to the UI thread
	private final Handler handler = new Handler();

	// Handles audio service binding events
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs each time the bind in onStart or playTrackAt connects. It takes the service
		// instance from the binder, then reconciles the service's playlist with the activity's
		// before any pending auto-play starts.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The instance is reached through the binder's serviceReference. The steps below still
			// check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// If the service is paused on this same playlist, the time display resumes blinking as
			// it would after a Paused broadcast.
			if (null != audioService && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// There are three cases. If the service holds a non-empty playlist with the same
			// identity, the activity adopts that object along with its current index and state. If
			// it holds a non-empty different playlist, it is left alone. Otherwise the activity's
			// playlist is pushed to the service.
			if (null != playlist && null != audioService) {
				Playlist aPlaylist = audioService.getPlaylist();
				if (null != aPlaylist && 0 != aPlaylist.size()) {
					// The service's object replaces the activity's, so both share one playlist and
					// later index or mode changes are seen by both.
					if (playlist.isSamePlaylist(aPlaylist)) {
						// Transfer the existing service playlist to this activity
						playlist = aPlaylist;
						// Zeroing resumePosition and clearing the pending resume keeps the service
						// from jumping back to an old position on its next play.
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(aPlaylist);
						}
					}
				} else {
					// Send playlist to the audio service
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
				}
				// An explicit auto-play track takes priority over refreshPending. Both are cleared
				// afterwards so refreshPlaylistView does not start a second play.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The audioService reference is left as it is here; only onDestroy clears it.
			serviceBound = false;
		}
	};

	// Handles audio cache service binding events
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The order matters: the current cache file is set before the temporary file is merged
			// into it and deleted.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentCache(Audioplayer_1591028937_bd5afc1205_CACHE_DATA);
			cacheService.mergeAndDelete(Audioplayer_1591028937_bd5afc1205_CACHE_TEMP);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the listener on disconnect means no cache callbacks are routed through a
			// service that is gone.
			cacheListener = null;
		}
	};

	// Blinks the current time display while playback is paused
	private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
		@Override
		public final void run() {
			// Each run shows the view when timeBlinkOn is set and hides it otherwise, then flips
			// the flag, so successive runs alternate. stopTimeBlink forces the view visible
			// afterwards so it never stays hidden.
			if (null != currentTimeView) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	// Updates the seek bar to show playback progress.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself one second later only while the service reports playing, so the chain
			// ends by itself on pause or stop. refreshPlaybackUi starts it again, and a null
			// seekBar after onStop ends it as well.
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows 0:00 rather than
					// a formatted negative time.
					if (-1 == position) {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					} else {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					// Posting on the seek bar ties the update to that view's handler, so each run
					// reads the freshest position from the service.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Receives broadcasts from playlist manager service. Takes appropriate action in response
	// based on the status code from the broadcast.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's result broadcasts: loaded, not loaded, expanded and
		 * error. The saved broadcast matches none of the branches and changes nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced. It compares the service's
				// playlist with the old activity playlist and is true when the service has none or
				// has the same one.
				boolean autoPlayReloadedPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
						);
				// The user's current modes are captured first and reapplied after loading, so the
				// loaded playlist does not bring back the modes stored in its file.
				Playlist.RepeatMode repeatModeBeforeLoading = getRepeatMode();
				Playlist.ShuffleMode shuffleModeBeforeLoading = getShuffleMode();
				// The manager passes its result through a static shared slot rather than the
				// broadcast. A null slot leaves the current playlist untouched.
				Playlist aPlaylist = Audioplayer_1591028937_bd5afc1205_PlaylistManager.getSharedPlaylist();
				if (null != aPlaylist) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatModeBeforeLoading;
					playlist.shuffleMode = shuffleModeBeforeLoading;
					// The service is synced before the list is refreshed, so rows reflect the
					// service's current index. The loaded playlist is then written back to file.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistFile();
					// Handing the playlist over again, with the resume position zeroed, keeps the
					// service on the freshly loaded object when it had no playlist or the same
					// one.
					if (autoPlayReloadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (null != audioService && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Cannot proceed without a playlist, force expand
				expandPlaylist();
			} else if ("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the loaded branch, but does not save, since expandPlaylist asked the
				// manager to save after expanding, and does not refresh the playback UI. The
				// spinner stops even when no playlist came back.
				boolean autoPlayReloadedPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
						);
				Playlist.RepeatMode repeatModeBeforeLoading = getRepeatMode();
				Playlist.ShuffleMode shuffleModeBeforeLoading = getShuffleMode();
				Playlist aPlaylist = Audioplayer_1591028937_bd5afc1205_PlaylistManager.getSharedPlaylist();
				if (null != aPlaylist) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatModeBeforeLoading;
					playlist.shuffleMode = shuffleModeBeforeLoading;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (autoPlayReloadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Called on every expanded broadcast, so a spinner started by expandPlaylist or
				// onCreate always has a matching stop.
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name. A name PlaylistStatus does not define makes
				// valueOf throw IllegalArgumentException.
				String statusCode = intent.getStringExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.STATUS");
				if (null != statusCode) {
					// Only ERROR_EXPANDING has an effect, ending the refresh spinner; any other
					// status is ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Receives broadcasts from audio service. Takes appropriate action in response
	// based on the command from the broadcast.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles state, position, now-playing text, track and error broadcasts from the audio
			// service, each branch updating only the controls it concerns.
			final String action = intent.getAction();
			// Broadcasts are dropped unless the service holds this activity's playlist, so another
			// player's events never change these controls.
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED".equals(action)) {
				// Update the UI to reflect changed audio service state
				String stateStr = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.STATE");
				// A missing state extra makes valueOf fail, because Enum.valueOf rejects null; an
				// unknown name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// While a track prepares, the title comes from the service, the pause button
					// is shown, blinking stops, and progress restarts from 0:00.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the seek bar and shows the play button. The title is blanked
					// unless it already shows the no_track text, which is left in place.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// For example, a title "Song A" becomes empty on stop, while the no_track
						// text stays as it is.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Every state change refreshes the list so the rows can show which track is
				// playing or paused.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The new position falls back to 0 when the broadcast has no seek extra.
					int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app473897.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				return;
			} else if ("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. After a stop, late text such as "Song B"
				// is turned into an empty title unless no_track is already shown.
				if (null == nowPlayingText || 0 == nowPlayingText.length()) {
					nowPlayingText = getString(R.string.no_track);
				} else if (null != audioService) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// Ignore now-playing text that arrives after playback has stopped
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change needs no UI work here; the state broadcasts that follow update
				// the controls.
				return;
			} else if ("com.mivorio.dev513556.app473897.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.ERROR_MESSAGE");
				if (null != errorText) {
					setTrackTitle(errorText);
				}
				return;
			}
		}
	}

	// Receives broadcasts from AudioCacheService.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receives broadcasts from SetRingtoneService.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.mivorio.dev513556.app473897.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Lowercases the fixed name and appends the suffix, so the result is "audio_event".
	 */
	private static String buildEventName() {
		StringBuilder sb = new StringBuilder();
		String podcastName = "Audio";
		sb.append(podcastName.toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	/**
	 * Maps a RingtoneManager type to its label string for use in toasts.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int msgId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				msgId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msgId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				msgId = R.string.ringtone;
				break;
			default:
				// Types other than alarm, notification and ringtone throw, so callers pass only
				// those three.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(msgId);
	}

	// Called when one of the player control buttons has been clicked
	@Override
	public void onClick(View theView) {
		if (null == theView)
			return;
		// Play, pause and stop send intents to the audio service and do nothing until it is bound.
		// Previous and next also work offline on the local playlist. The two indicators cycle the
		// modes.
		switch (theView.getId()) {
			// The activity's playlist is handed to the service before play starts, so the service
			// begins at this playlist's current index, or at 0 when there is no playlist.
			case R.id.play:
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					// The action string comes from the service instance, and its class is the
					// target, so the running service handles the command.
					Intent i = new Intent(audioService.getPlayAction(), null,
							Audioplayer_1591028937_bd5afc1205.this, audioService.getClass());
					int trackIndex;
					if (null != playlist) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					i.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
					startService(i);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audioplayer_1591028937_bd5afc1205");
				}
				break;

			case R.id.pause:
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, Audioplayer_1591028937_bd5afc1205.this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, Audioplayer_1591028937_bd5afc1205.this, audioService.getClass()));
				}
				break;

			// When the service holds this playlist it moves the track. Otherwise only the
			// playlist's own index moves and the list is redrawn, without starting playback.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audioplayer_1591028937_bd5afc1205.this, audioService.getClass()));
				} else {
					// With no playlist the toast is shown and the break skips the list refresh.
					if (null != playlist) {
						playlist.previous();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audioplayer_1591028937_bd5afc1205.this, audioService.getClass()));
				} else {
					if (null != playlist) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example,
			// two taps from OFF end on ALL_TRACKS.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591028937_bd5afc1205_activity_title);
	}

	/**
	 * Parent activity class names come from a resource array, so the navigation parent is set by
	 * configuration.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Attempts to create a ringtone from the given audio track.
	//
	// @param trackIndex Index of track to actuate.
	// @param ringtoneType Type of ringtone to create
	private void setRingtone(int trackIndex, int ringtoneType) {
		// The checks run in order: external storage, playlist, a valid index, not a live stream,
		// and a cellular radio for ringtones. The first one that fails shows its own toast.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (null != playlist) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (null != item) {
				// Live streams have no fixed file to copy, so they are refused for every sound
				// type.
				if (item.streamType.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!(hasCellularRadio() || RingtoneManager.TYPE_RINGTONE != ringtoneType)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The actual copy runs in SetRingtoneService, which receives the item, the
					// playlist folder and the type. Its result comes back as RINGTONE_SET or ERROR
					// broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Permission type 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		// The pair is stored before any request so that the dialog buttons and
		// onRequestPermissionsResult can act on it later.
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// The sound type 1 to 3 doubles as the permission request code, which
		// onRequestPermissionsResult switches on.
		if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			// Request the external storage access if it hasn't already been granted
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				// When a rationale is due, the request is made only after the user agrees in the
				// dialog. Declining or cancelling clears the pending pair.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User has indicated they do not want to grant permission
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// User has indicated they do want to grant permission
								ActivityCompat.requestPermissions(Audioplayer_1591028937_bd5afc1205.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// Without a rationale the system prompt is shown at once, and the result arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// With the permission already held, codes 1, 2 and 3 map to ringtone, notification and
			// alarm; any other code does nothing.
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared here because no asynchronous result will follow on this path.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending pair, then asks the user to open the system write-settings screen.
	 * onActivityResult resumes with setRingtoneWithPermission when access was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// User has indicated they do not want to grant permission
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							// User has indicated they do want to grant permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this application's package URI.
							intent.setData(Uri.parse("package:com.mivorio.dev513556.app473897"));
							// The request code lets onActivityResult recognise the return from the
							// settings screen.
							startActivityForResult(intent, REQ_WRITE_SETTINGS);
						}
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value. Back or an outside
	 * tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Handles results for the codes 1 to 3 sent by setRingtoneWithPermission and passes other
	 * codes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as happens when the request is interrupted, counts as
		// denied.
		switch (requestCode) {
			case 1:
				// Received permission result for ringtone save
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Received permission result for notification sound save
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Received permission result for alarm sound save
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Runs after every branch, including the superclass one, so no pending request outlives a
		// permission result.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reports whether this app may change system settings, which the ringtone path needs.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M write-settings is not a runtime grant, so the method reports true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	// Loads the playlist through the playlist manager.
	//
	// @param maxAgeMillis Maximum age in milliseconds of an expandable
	// 		playlist before an attempt is made to expand it again.
	private void requestPlaylistLoad(long maxAgeMillis) {
		// Asynchronous: the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, and the not-loaded case leads to expandPlaylist.
		Intent i = new Intent(Audioplayer_1591028937_bd5afc1205_PLAYLIST_LOAD_INTENT, null, this, Audioplayer_1591028937_bd5afc1205_PlaylistManager.class);
		i.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", Audioplayer_1591028937_bd5afc1205_PLAYLIST_CACHE_FILENAME);
		// Callers pass 0 or one day. For example, 1000 × 60 × 60 × 24 = 86,400,000 ms lets a
		// stored expansion up to a day old be reused.
		i.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	// Saves the current playlist to file through the playlist manager.
	private void savePlaylistFile() {
		// The intent carries only the file name; the playlist itself goes through the manager's
		// shared slot.
		Intent i = new Intent( Audioplayer_1591028937_bd5afc1205_PLAYLIST_SAVE_INTENT, null, this, Audioplayer_1591028937_bd5afc1205_PlaylistManager.class);
		i.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", Audioplayer_1591028937_bd5afc1205_PLAYLIST_CACHE_FILENAME);

		// The slot must be filled before the service starts, or the save would not see this
		// playlist.
		Audioplayer_1591028937_bd5afc1205_PlaylistManager.setSharedPlaylist(playlist);
		startService(i);
	}

	// Start playing audio from the given track, or if the player is already playing,
	// skip to the given track.
	private void playTrackAt(int index) {
		// The index is set first so the playlist handed to the service already points at the
		// chosen track.
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}

		// The item is checked through the adapter. With no adapter, or no item at that index,
		// nothing is sent to the service.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			item = adapter.getItem(index);
		}

		// Nothing plays until the service is bound, because the play intent needs the service's
		// action and class.
		if (null != item) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setResumePending(false);

				Intent i = new Intent(audioService.getPlayAction(), null,
						Audioplayer_1591028937_bd5afc1205.this, audioService.getClass());

				i.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", index);
				startService(i);
				// Dropping the cached title view makes refreshPlaybackUi treat the title as unset
				// and take the new track's now-playing text.
				titleView = null;

				// When not yet bound, the same play intent is used to bind; onServiceConnected
				// then refreshes the UI.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The parent can be reached only when the theme checker matches "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.matches(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Click handler for when the user has selected a track in the list to play.
	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indexes such as -1 are ignored, so a click without a valid position starts
		// nothing.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audioplayer_1591028937_bd5afc1205");
	}

	// Builds the context menu shown when the user long-clicks a track in the list.
	// Menu groups: 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share, 6 = track info
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// Each added item carries the track index as its item id and the action as its group id,
		// which onContextItemSelected reads back.
		if (null == playlist || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem trackItem = playlist.getItem(trackIndex);
		if (null != trackItem) {
			menu.setHeaderTitle(trackItem.title);
			// Track info is offered only when the playlist returns an item for the index.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Each sound or share action appears only when its allowed flag is set. The ringtone
		// action also needs a cellular radio, matching the check in setRingtone.
		if (ringtoneAllowed && hasCellularRadio())
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	// Handles menu item selections for the context menu
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set by onCreateTrackMenu, and the group id selects the
		// action.
		final int trackIndex = menuItem.getItemId();
		// An id of -1 is not a track, so the item goes to the superclass.
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// Groups 1 to 4 and 6 come from onCreateTrackMenu; groups 11 to 19 cover cache and
		// transport actions on a track.
		switch (menuItem.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneAllowed) {
					// Sound setting is a two-step chain: write-settings access first, then storage
					// permission in setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2: // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3: // Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4: // Share
				if (shareAllowed) {
					// Stays null on the error paths, so startActivity runs only when share text
					// was built.
					Intent i = null;
					int msgId;
					if (null != playlist) {
						AudioItem item = playlist.getItem(trackIndex);
						if (null != item) {
							String text = buildNowPlayingText(item);
							// An empty text falls back to "listening to" with the app name, so the
							// share sheet never gets empty text.
							if (0 == text.length()) {
								// Set some default text
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							msgId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					} else {
						msgId = R.string.error_no_playlist;
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;

			case 6: // Track info
				// Storing the item before showDialog matters: onPrepareDialog for
				// DLG_GETTING_TRACK_INFO reads it to choose and start the metadata task.
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (null != trackItem) {
						trackInfoItem = trackItem;
						// Showing the progress dialog is what starts the fetch, through
						// onPrepareDialog.
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11: // Download into the cache and play when ready
				// Downloads a track and plays it once ready. Only downloadable, non-live items
				// qualify.
				if (null != playlist) {
					AudioItem item = playlist.getItem(trackIndex);
					if (null != item && item.isDownloadable() && !item.streamType.isLive()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// Pending intents that differ only in extras and share a code would match
						// one another and be reused.
						int requestCode = RequestCodes.next();
						Playlist thePlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev513556.app473897.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev513556.app473897.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
						if (null != thePlaylist) {
							playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_ID", thePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1591028937_bd5afc1205_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev513556.app473897.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1591028937_bd5afc1205_PlaylistManager.createLoadIntent(this,
								Audioplayer_1591028937_bd5afc1205_PLAYLIST_CACHE_FILENAME);
						// A second PendingIntent reloads the playlist from its file, and it
						// travels inside the play intent.
						playIntent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// The play intent is wrapped so the cache service can fire it after the
						// download completes.
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != pendingPlay) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with autoplay set carries the same PendingIntent to a newly
							// started service.
							if (null != cacheService) {
								cacheService.download(item.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audioplayer_1591028937_bd5afc1205");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Download into the cache
				if (null != playlist) {
					AudioItem item = playlist.getItem(trackIndex);
					if (null != item && item.isDownloadable() && !item.streamType.isLive()) {
						// Without a bound cache service the download is requested by intent with
						// autoplay off; otherwise downloadSimple is called directly.
						if (null == cacheService) {
							Intent downloadIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadSimple(item.uri);
						}
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it this action does nothing.
				if (null != playlist && null != cacheService) {
					AudioItem item = playlist.getItem(trackIndex);
					if (null != item) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15: // Play
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audioplayer_1591028937_bd5afc1205");
				break;

			case 16: // Pause the current track
				// Pause and stop act only when the service holds this playlist and the item is its
				// current track. Other tracks are left untouched.
				if (null != audioService && null != playlist) {
					// The resume state is cleared before pausing so a later play does not resume
					// from a stale position.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null,
								Audioplayer_1591028937_bd5afc1205.this, audioService.getClass()));
					}
				}
				break;

			case 17: // Stop the current track
				if (null != audioService && null != playlist) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(), null,
								Audioplayer_1591028937_bd5afc1205.this, audioService.getClass()));
					}
				}
				break;

			case 18: // Rewind to the start of the track
				if (null != audioService && null != playlist) {
					// changed records whether any progress was reset, so the list is redrawn only
					// then.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (null != cacheService) {
						// For a track that is not current, only its saved progress in the cache is
						// zeroed; playback is not touched.
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete from the cache
				if (null != playlist) {
					AudioItem item = playlist.getItem(trackIndex);
					if (null != item) {
						// Deletion follows the same split as downloading: a direct call when
						// bound, a DELETE intent otherwise.
						if (null == cacheService) {
							Intent deleteIntent = new Intent("com.mivorio.dev513556.app473897.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteFromCache(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group returns true, even when a check inside it skipped the action.
		return true;
	}

	private void restoreListPosition() {
		// Reads the activity's own preference file; listIndex defaults to 0, the top of the list.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			// Scroll to the last saved position in the playlist
			int listIndex = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (null == layoutManager) {
			return;
		}

		// Only the first fully visible row is kept, so the restored list starts at a whole row.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example with an empty list, is stored as 0.
		if (RecyclerView.NO_POSITION == listIndex) {
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putInt("listIndex", listIndex);
				// The playback state name and current index are stored alongside the scroll
				// position.
				if (null != playlist) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity moves
				// on.
				editor.commit();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file separate from getPreferences; it holds REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences("com.mivorio.dev513556.app473897.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			// Because a default name is supplied, the result is OFF when nothing is stored. That
			// makes the stored or default mode take precedence in getRepeatMode.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that RepeatMode does not define makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The lookup order is the saved preference, then the playlist, then the service, and
		// finally SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode, ending with OFF.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void expandPlaylist() {
		// Asks the manager to build the playlist from the resource arrays and save the result. The
		// reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(Audioplayer_1591028937_bd5afc1205_PLAYLIST_EXPAND_INTENT, null, getApplicationContext(), Audioplayer_1591028937_bd5afc1205_PlaylistManager.class);
		// The seed playlist has the same id as the one onCreate builds, with the current modes,
		// and is placed in the shared slot for the manager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1591028937_bd5afc1205.this);
		builder.id = "Audioplayer_1591028937_bd5afc1205/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The seed must be in the slot before startService, which is why the slot is set before
		// the extras are added.
		Audioplayer_1591028937_bd5afc1205_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILES_RES_ID", Audioplayer_1591028937_bd5afc1205_TRACK_FILES);
		intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TITLES_RES_ID", Audioplayer_1591028937_bd5afc1205_TRACK_TITLES);
		intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Audioplayer_1591028937_bd5afc1205_TRACK_DESCRIPTIONS);
		intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.TRACK_TYPES_RES_ID", Audioplayer_1591028937_bd5afc1205_TRACK_TYPES);
		intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.FILENAME", Audioplayer_1591028937_bd5afc1205_PLAYLIST_CACHE_FILENAME);
		// Asks the manager to write the expanded playlist itself, which is why the expanded branch
		// of the receiver does not save.
		intent.putExtra("com.mivorio.dev513556.app473897.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
		startRefreshSpinner();
	}

	// Updates the recycler view from the current playlist and handles a pending auto-play request.
	private void refreshPlaylistView() {
		// Binds the current playlist to the list, then honours a pending auto-play.
		if (null == recyclerView) {
			return;
		}

		// The adapter is created once, with this activity as its click and menu listener; later
		// calls only swap its playlist.
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591028937_bd5afc1205));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the saved scroll position after the adapter changes.
		restoreListPosition();

		if (null != playlist && null != audioService) {
			// Starts a track only when the service is stopped, or paused on another playlist. For
			// example, a service paused on this same playlist is not restarted.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// autoPlayTrack is cleared whether or not play started, so it acts once.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With neither request pending, refreshPending is left as it is.
				return;
			}
			// Reached only with a playlist and a service after one of the two requests was
			// handled.
			refreshPending = false;
		}
	}

	private void startRefreshSpinner() {
		// The flag is cleared first, then set again only if the menu item does not exist yet.
		startProgressWhenReady = false;
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			// onCreateOptionsMenu sees this flag and starts the spinner once the item exists.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True when the URL is set and differs from the last URL recorded in lastBadUrl.
	 */
	private boolean isNotLastBad(final String url) {
		return (null != url && !(url.equals(lastBadUrl)));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service holds this playlist, so another player's state
		// never swaps these buttons.
		boolean isNowPlaying = playing && isPlayingPlaylist();

		// Update the play button state
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Exactly one of play and pause is visible, and the views are looked up lazily when first
		// needed.
		if (null != playButton) {
			if (isNowPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button state
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isNowPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True whenever the service holds this playlist, whatever its playback state.
		return (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Hands the given playlist to the audio service, keeping the current track position
	// when the service is already playing a matching playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a new playlist to the service while keeping the track position and playback state
		// where the service already plays the same playlist.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.ensureInitialized();
				// Callers have already assigned newPlaylist to the playlist field, so this asks
				// whether the service's copy still matches it. If so, the index is kept.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist with another identity is left in place and nothing is
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own current index is tried first. If it is -1, or its item is
					// not the service's current item, the item is searched for in the new list.
					int index = servicePlaylist.getCurrentIndex();
					// The search matches the item first and falls back to its URI. For example, a
					// track at index 4 of the old list that sits at index 6 after expanding makes
					// 6 current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found in the new list leaves that list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so the list shows the same
				// playing or paused track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or had a matching one; the resume position
			// is zeroed alongside.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	void prepareTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Called from the metadata callbacks. The task and item are cleared at once, so a cancel
		// on the progress dialog no longer finds them.
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler) {
			// The dialog work is posted to the handler, which belongs to the thread that
			// constructed the activity, so dialogs change on the UI thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					// Must be set before showDialog, because onPrepareDialog fills the view only
					// while it is true.
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
				}
			});
		}
	}

	// Fills the track info fields from the item and the loaded stream metadata
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// StreamInfo.empty() stands for no stream metadata; the title alone is shown then. Only a
		// live track's result is a stream status; another track's holds its file tags.
		if (null != streamInfo && streamInfo != StreamInfo.empty() && item.streamType.isLive()) {
			// For example, a title "Radio" with now-playing "Song" gives "Radio", a blank line,
			// then "Song".
			String linebreak = System.getProperty("line.separator");
			if (streamInfo.getNowPlaying().length() > 0) {
				trackInfoTitle = item.title + linebreak + linebreak + streamInfo.getNowPlaying();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			// A non-zero status is shown as online, and zero as offline; listener counts and the
			// bitrate follow on separate lines.
			sb.append(getString(((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(linebreak);
			sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(linebreak);
			sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(linebreak);
			sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(linebreak);
			sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
			shoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year come from the metadata whenever it is present, for live and file
		// tracks alike. A missing value becomes an empty string, which hides that row.
		trackInfoArtist = (null != streamInfo && null != streamInfo.artist) ? streamInfo.artist : "";
		trackInfoAlbum = (null != streamInfo && null != streamInfo.album) ? streamInfo.album : "";
		trackInfoYear = (null != streamInfo && null != streamInfo.year) ? streamInfo.year : "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach it later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a later recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DLG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next showDialog creates
				// it afresh and prepares a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removal happens only when a task was running; otherwise the cancel
							// just closes the dialog.
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO) {
			// Each section's heading, divider and text are shown together when the value is
			// non-empty and all hidden otherwise.
			if (showingTrackInfo && null != trackInfoView) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != textView) {
					if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The same pattern repeats below for album, year, trackInfoShoutcast and the
				// description.
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != artistHeadingView)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (null != artistLineView)
						artistLineView.setVisibility(View.VISIBLE);
					if (null != textView) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeadingView)
						artistHeadingView.setVisibility(View.GONE);
					if (null != artistLineView)
						artistLineView.setVisibility(View.GONE);
					if (null != textView)
						textView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != albumHeadingView)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (null != albumLineView)
						albumLineView.setVisibility(View.VISIBLE);
					if (null != textView) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeadingView)
						albumHeadingView.setVisibility(View.GONE);
					if (null != albumLineView)
						albumLineView.setVisibility(View.GONE);
					if (null != textView)
						textView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != yearHeadingView)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (null != yearLineView)
						yearLineView.setVisibility(View.VISIBLE);
					if (null != textView) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeadingView)
						yearHeadingView.setVisibility(View.GONE);
					if (null != yearLineView)
						yearLineView.setVisibility(View.GONE);
					if (null != textView)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != shoutcastHeadingView)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (null != shoutcastLineView)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (null != textView) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeadingView)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (null != shoutcastLineView)
						shoutcastLineView.setVisibility(View.GONE);
					if (null != textView)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != descriptionHeadingView)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (null != descriptionLineView)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (null != textView) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != descriptionHeadingView)
						descriptionHeadingView.setVisibility(View.GONE);
					if (null != descriptionLineView)
						descriptionLineView.setVisibility(View.GONE);
					if (null != textView)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DLG_GETTING_TRACK_INFO) {
			// The source of the metadata depends on the track: remote status for live streams, the
			// asset descriptor for bundled files, and the stream itself otherwise.
			final AudioItem item = trackInfoItem;
			if (null != item) {
				// Live tracks go through RemoteMetadataTask. A URL recorded as bad skips the
				// fetch, and the dialog opens with the title alone.
				if (item.streamType.isLive()) {
					// Remote metadata is fetched for a live stream only when its URL differs from
					// lastBadUrl; otherwise the dialog shows the title alone.
					if (isNotLastBad(item.uri)) {
						trackInfoItem = item;
						StreamInfoListener callback = new StreamInfoListener() {
							@Override
							public void onLoaded(StreamInfo streamInfo) {
								prepareTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String url, int code) {
								// A status page that cannot be reached or read is not asked again.
								if (RemoteMetadataTask.ERROR_CONNECTION == code || RemoteMetadataTask.ERROR_PARSE == code) {
									// Only connection and parse errors mark the URL; other error
									// codes allow a later retry.
									lastBadUrl = url;
								}
							}
						};
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
						trackInfoTask = remoteMetadataTask;
						remoteMetadataTask.execute(new String[]{item.uri});
						return;
					}
					// StreamInfo.empty() tells fillTrackInfo there is no stream metadata.
					prepareTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				StreamInfoListener callback = new StreamInfoListener() {
					@Override
					public void onLoaded(StreamInfo streamInfo) {
						prepareTrackInfo(item, streamInfo);
					}
				};
				// Asset tracks are read through an AssetFileDescriptor opened from the app's
				// assets.
				if (item.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
					trackInfoTask = assetMetadataTask;
					try {
						final String filename = item.uri;
						// Assets live under the playlist folder when one is set; an empty folder
						// means the file name is the full asset path. After a rotation the playlist
						// may still be loading; its folder is its id, given here.
						String filepath = null != playlist ? playlist.folder : "Audioplayer_1591028937_bd5afc1205/playlist_1";
						// For example, folder "music" and file "a.mp3" give "music/a.mp3"; an
						// empty or null folder uses "a.mp3" alone.
						if (null != filepath && !(("").equals(filepath))) {
							filepath += "/" + filename;
						} else {
							filepath = filename;
						}
						// openFd throws IOException for a missing asset, for example a compressed
						// one, which ends in the catch below.
						assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						// The removal is posted so it runs after the dialog that is being prepared
						// has been shown.
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DLG_GETTING_TRACK_INFO);
								}
							});
						}
					}
					return;
				}
				// Other tracks are read from their URI by StreamMetadataTask.
				StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
				trackInfoTask = streamMetadataTask;
				streamMetadataTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to describe, the progress dialog is removed straight away.
			if (null != handler) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	// Toast message support
	private void showToast(final String str) {
		if (null != str && str.length() > 0) {
			// A single Toast is reused, so quick successive messages replace its text instead of
			// queuing.
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(str);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action with its icon, or removed when share is hidden.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep a reference to the refresh item only when the refresh action is needed
		if (needRefreshAction) {
			// The reference lets the spinner methods expand or collapse the item. A deferred
			// spinner request is replayed now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);
			// Manage refresh icon animation state
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument superclass overload does the rest of the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Set the checkbox for shuffle mode
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (null != mi) {
			SubMenu sm = mi.getSubMenu();
			if (null != sm) {
				// Checks the shuffle submenu entry that matches the current mode.
				mi = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != mi) {
					mi.setChecked(true);
				}
			}
		}

		// Set the checkbox for repeat mode
		mi = menu.findItem(R.id.repeat_mode);
		if (null != mi) {
			SubMenu sm = mi.getSubMenu();
			if (null != sm) {
				Playlist.RepeatMode rm = getRepeatMode();
				int itemId;
				// Any other repeat mode checks the off entry.
				switch (rm) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				mi = sm.findItem(itemId);
				if (null != mi) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handles share, stop, refresh, repeat, shuffle and current track items.
	// Default handling is done by the parent class.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				// Repeat items are handled only when a playlist exists; otherwise the superclass
				// gets the item.
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Shuffle items leave handled false, so the result comes from
			// super.onOptionsItemSelected after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Goto-current-track only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
			{
				// The scroll position is saved before the playlist is rebuilt, so
				// restoreListPosition can return to it.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audioplayer_1591028937_bd5afc1205");
				handled = true;
				break;
			}

			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text comes from the service when it has a track, then from the playlist's
				// current item, and finally from the app name.
				if (null != audioService && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (null != trackTitle && trackTitle.length() > 0) {
						if (!(trackTitle.equals(getString(R.string.no_track)))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem trackItem = audioService.getCurrentItem();
					// Remote tracks add their URI after a space, so the shared text contains the
					// link.
					if (null != trackItem && trackItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += trackItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText returns an empty string for a null item, which the
					// default below replaces.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// The default keeps the share sheet from getting empty text.
				if (0 == nowPlayingText.length()) {
					// Set some default text
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (null != audioService) {
					Intent i = new Intent(audioService.getStopAction(), null,
							Audioplayer_1591028937_bd5afc1205.this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private String buildNowPlayingText(AudioItem trackItem) {
		// Builds the title with its album, artist and year details and the remote URI. The result
		// is empty only when the item has neither a title nor a URI.
		String nowPlayingText = "";
		String trackTitle = "";
		if (null != trackItem) {
			if (null != trackItem.title && trackItem.title.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasYear = (null != year && year.length() > 0);
				trackTitle = trackItem.title;
				// Extra fields go in parentheses in the order album, artist, year, joined
				// by commas; for example "Song (Album, Artist, 2020)".
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// For example, title "Song", artist "X" and a remote URI give "Song (X) " followed
				// by the URI, wrapped in listening_to.
				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackItem.uri;
				}
			} else if (null != trackItem.uri && trackItem.uri.length() > 0) {
				// An item without a title falls back to its URI alone.
				trackTitle = trackItem.uri;
			}
		}
		// The listening_to wrapper is applied only to non-empty text, so an empty result stays
		// empty.
		nowPlayingText = 0 < trackTitle.length() ? getString(R.string.listening_to, trackTitle) : trackTitle;
		return nowPlayingText;
	}

	// Sets the repeat mode
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
		// Applies the mode to the service and the playlist, updates the icon and saves the mode. A
		// null message, as from the menu path, skips the toast.
		if (null != audioService) {
			audioService.setRepeatMode(newMode);
		}
		if (null != playlist) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		// Saved so that getRepeatMode, which reads this preference first, returns the new mode.
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// Only non-empty messages are shown.
		if (null != toastMsg && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	// Sets the shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
		// Switching to SHUFFLE reshuffles the activity's playlist; SEQUENTIAL only changes the
		// mode.
		if (null != playlist) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's playlist gets the same mode. It is shuffled only when it does not already
		// equal the activity's playlist, which avoids a second shuffle when both are the same
		// object.
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Stays false when there is no activity playlist, so the service copy is shuffled
				// in that case.
				boolean alreadyShuffled = false;
				if (null != playlist) {
					alreadyShuffled = servicePlaylist.isEqualTo(playlist);
				}
				if (!alreadyShuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The icon and the saved preference follow, mirroring setRepeatMode.
		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (null != toastMsg && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	// Initializes state when the activity is created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1591028937_bd5afc1205_activity_title);

		// The controls layout is inflated into the stub. If inflation gives no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);

			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}
		// This activity is the click listener for all six player controls, and onClick tells them
		// apart by view id.
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		// Set the click listener on the other buttons
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		// The list has fixed size, a vertical linear layout manager, and its adapter comes later
		// in refreshPlaylistView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent is resolved once and also used for the share default text.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Read retained state to initialize certain fields
		boolean showingTrackInfoNow;
		// Restores the dialog, title and refresh state saved by onSaveInstanceState; the keys must
		// match the ones written there.
		if (null != savedInstanceState) {
			showingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoNow;

			// The key spelling must match onSaveInstanceState exactly.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a metadata fetch was under way, which counts as showing track
			// info and sets the load max age below to 0.
			if (null != trackInfoItem) {
				showingTrackInfoNow = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown again right away, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfoNow = false;
		}

		// Process auto-play request if provided
		Intent i = getIntent();
		if (null != i) {
			// -1 means no auto-play.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		// Cleared at every creation, so only this instance's events can set it.
		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded through it and a fixed
		// playlist is built here. When it is busy, only the flags and the spinner are set up.
		if (!Audioplayer_1591028937_bd5afc1205_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, Audioplayer_1591028937_bd5afc1205_TRACK_TYPES, Audioplayer_1591028937_bd5afc1205_TRACK_FILES);
			if (playlistExpandable) {
				// The playlist contains at least one entry that needs to be expanded
				needRefreshAction = true;
				// 0 forces a fresh expansion while the info dialog is pending; otherwise 1000 × 60
				// × 60 × 24 = 86,400,000 ms, one day.
				long maxAgeMillis = ((showingTrackInfoNow) ? 0 : 1000L * 60L * 60L * 24L);
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// A fully resolved playlist can be built directly from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1591028937_bd5afc1205.this);
				// The same id as expandPlaylist uses, so both paths produce the same playlist
				// identity.
				builder.id = "Audioplayer_1591028937_bd5afc1205/playlist_1";

				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(Audioplayer_1591028937_bd5afc1205.this, Audioplayer_1591028937_bd5afc1205_TRACK_FILES, Audioplayer_1591028937_bd5afc1205_TRACK_TITLES,	Audioplayer_1591028937_bd5afc1205_TRACK_DESCRIPTIONS, Audioplayer_1591028937_bd5afc1205_TRACK_TYPES);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Saved state already restored these flags, so they are recomputed only on a fresh
			// start.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, Audioplayer_1591028937_bd5afc1205_TRACK_TYPES, Audioplayer_1591028937_bd5afc1205_TRACK_FILES);
				needRefreshAction = playlistExpandable;
			}

			// Start the spinner if the playlist manager service is running
			if (Audioplayer_1591028937_bd5afc1205_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set volume behavior so that the hardware keys modify the music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the rotation at creation time.
		if (null != display) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, the manager's saved status decides the next step: EXPANDED
		// expands again, SAVED reloads with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			// The status is read from the manager through this context.
			PlaylistStatus status = Audioplayer_1591028937_bd5afc1205_PlaylistManager.readStatus(Audioplayer_1591028937_bd5afc1205.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000L * 60L * 60L * 24L;
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so restoreListPosition has a recent value.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Overridden to detect a config change and set flag retainingConfig.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called only when the activity is being recreated for a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Populate the save instance state bundle
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the item lets onCreate know that a metadata fetch was in progress.
		if (null != trackInfoItem) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (null != scrollView) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Initiates binding and registers the broadcast receivers
	@Override
	public void onStart() {
		super.onStart();

		// Reads the stream type preference on each start.
		streamType = PodcastPreferences.getStreamType(this);
		// Binds only when neither bound nor already binding. onStop clears both flags, so every
		// start after a stop binds again.
		if (!(serviceBound || serviceStarting)) {
			serviceStarting = true;
			Intent intent = new Intent( "com.mivorio.dev513556.app473897.audio.action.START", null, this, AudioService.class );
			intent.putExtra("com.mivorio.dev513556.app473897.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app473897.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev513556.app473897.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev513556.app473897.Audioplayer_1591028937_bd5afc1205.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Until the service connects, this shows the no-track state with the seek bar disabled.
		refreshPlaybackUi();
	}

	// Saves the playlist, unbinds from the audio service and unregisters the receivers.
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless an expansion is running, since that
		// expansion saves its own result.
		if (playlistExpandable) {
			boolean isExpanding = Audioplayer_1591028937_bd5afc1205_PlaylistManager.isExpanding(this);
			if (!isExpanding) {
				savePlaylistFile();
			}
		}

		// Cancelling lets the sync loop exit through its isCancelled() check, and onPostExecute
		// then skips the list refresh.
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while the bind is still starting, then resets both flags so the next
		// onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the view references makes later lookups find fresh views, and the null seekBar
		// ends the progress update chain.
		titleView = null;
		seekBar = null;

		// Collapses the refresh item so no spinner is left running while stopped.
		stopRefreshSpinner();
	}

	// Release resources managed/used by the instance.
	@Override
	public void onDestroy() {
		// Cancels any metadata fetch so its callback does not show dialogs on a destroyed
		// activity.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		// The service reference is dropped only here, after the unbind in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Set up ads
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The return from the write-settings screen retries the stored request, which then moves
		// on to the storage permission step.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Retries only when both pending values were set; a denial clears them.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					// Retry with the saved values
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasCellularRadio() {
		// Returns whether the device has telephony hardware, which the ringtone checks need.
		TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
		return null == telephoneManager || TelephonyManager.PHONE_TYPE_NONE != telephoneManager.getPhoneType();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; read-only or absent storage fails the ringtone
		// check.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void setCurrentTime(String timeStr) {
		// These setters find their view on first use and ignore a layout without it.
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeStr);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored before the view is looked up, so it is saved and compared even when
		// the view is missing.
		statusText = text;
		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(text);
		}
	}

	private void resetSeekBar() {
		// Resets progress to zero and the label to 0:00.
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (null != timeBlinker) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Stops only when the time view exists and then forces it visible, so a paused blink never
		// leaves it hidden.
		if (null != timeBlinker && null != currentTimeView) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		// Both icons take their modes from getShuffleMode and getRepeatMode.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private boolean isCachedFileAvailable(String path) {
		// True only for a non-empty path whose file, resolved by the cache service, exists on
		// disk.
		return null != cacheService && null != path && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	// Updates the seek bar, times, title and play/pause buttons from the audio service state
	private void refreshPlaybackUi() {
		// Looked up fresh on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			// Controls are enabled only while the service holds this playlist; otherwise the UI
			// shows the no-track state.
			if (null != audioService && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when it is unset, missing its view, or showing
					// no_track, so a status message such as an error is kept.
					if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					// A position of -1 shows as 0; a duration of -1 shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the one-second progress chain only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on every refresh and acts only on user drags.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Seeking goes to the service only while it holds this playlist, but the
						// time label follows the drag either way.
						if (fromUser && null != audioService) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Without a matching service the bar is disabled and everything resets, and the list
			// is redrawn so no row shows as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void applyColorTheme(int color) {
		// -1 means the color comes from the toolbar theme's primary color. Without a toolbar
		// theme, activeColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// Starts equal to the active color and is replaced by the theme's secondary color when a
		// toolbar theme exists.
		inactiveColor = activeColor;

		// Derive the inactive color from the toolbar theme if present
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// The secondary color is derived with activeColor as its input.
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainThemeAttributes(this, toolbarThemeResId), activeColor);
		}

		// Update all the colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start tinted inactive; updateShuffleIcon and
		// updateRepeatIcon retint them for the active modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int textColor) {
		// -1 means there is no bar color, so the controls keep their background.
		if (barColor != -1) {
			this.toolbarColor = barColor;
			// Match the player controls background to the toolbar
			LinearLayout bottomArea = (LinearLayout) findViewById(R.id.music_controls);
			// The controls area takes the toolbar's background color.
			if (null != bottomArea) {
				bottomArea.setBackgroundColor(toolbarColor);
			}
		}

		// Set the view widget colors
		applyColorTheme(textColor);
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		// Called by updateModeIcons and setShuffleMode; it returns quietly when the button is
		// absent.
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null == btn) {
			return;
		}

		int resourceId;
		switch (mode) {
			case SEQUENTIAL:
				resourceId = R.drawable.ic_shuffle_black_24dp;
				btn.setImageDrawable(getResources().getDrawable(resourceId));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only tints it active.
			case SHUFFLE:
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				resourceId = R.drawable.ic_shuffle_black_24dp;
				btn.setImageDrawable(getResources().getDrawable(resourceId));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
		// drawable in inactive and active tints.
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (null == iv) {
			return;
		}

		int resourceId;
		switch (mode) {
			case OFF:
				resourceId = R.drawable.ic_repeat_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resourceId));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// For example, one tap from OFF lands here and shows the repeat-one icon in the active
			// color.
			case ONE_TRACK:
				resourceId = R.drawable.ic_repeat_one_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resourceId));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				resourceId = R.drawable.ic_repeat_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resourceId));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// The later SRC_IN filter is the one in effect, so ALL_TRACKS shows in the active
				// color.
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				resourceId = R.drawable.ic_repeat_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resourceId));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	// Synchronizes the cache state of each playlist item with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services from it
		 * without a null check.
		 */
		Audioplayer_1591028937_bd5afc1205 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Works on the playlist and services read from the activity and returns whether any
			// cache entry changed, which onPostExecute uses to redraw the list.
			Playlist thePlaylist = activity.playlist;
			boolean changed = false;
			// Nothing is checked without a playlist and a cache service, and the result is false.
			if (null != thePlaylist && null != activity.cacheService) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (null != activity.audioService) {
					// With a service, both file state and playback state are reconciled.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item serves as the
					// current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop also stops once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A kept entry whose file is gone, or whose storage is
								// unavailable, loses its keep flag.
								if (cacheItem.keep) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setKeep(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unkept DOWNLOADED entry becomes kept if its file exists;
									// otherwise it goes back to NONE.
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKeep(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED entries for downloadable non-live
								// items are fetched.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.streamType.isLive()) {
										activity.cacheService.downloadSimple(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is marked STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current entry's status
									// unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the keep and DOWNLOADED rules are applied.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A kept entry with its file present needs no change; otherwise
								// the keep flag is cleared.
								if (cacheItem.keep) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setKeep(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKeep(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed into the Object result that onPostExecute casts back to Boolean.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws the list only when not cancelled and some entry changed.
			if (!isCancelled() && changed && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
