package com.mivorio.dev513556.app473897;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time through MediaPlayer. The screens bind to it to hand
 * it their playlist and read its state, start it with the play, pause, stop, next and previous
 * actions, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.mivorio.dev513556.app473897.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The running service, for the playlist managers' static hooks. */
	private static volatile AudioService instance;

	/**
	 * Position in milliseconds the next prepared track starts at; the screens reset it to 0
	 * whenever they hand over a playlist or start a track.
	 */
	public int resumePosition;

	private boolean resumePending;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	/** A play request waiting for its playlist to be loaded by a playlist manager. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/**
	 * Called by a playlist manager on its worker thread after a load; a play request waiting for
	 * this playlist (a download that finished after its screen was gone) now plays it.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Read once into a local because onDestroy can clear the field in the meantime.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			// Posted to the main thread, where onStartCommand also sets pendingPlaylistId, so both
			// touch it on one thread.
			service.runOnMain(new Runnable() {
				@Override
				public void run() {
					// Any other playlist, or no waiting request, is ignored. The pending id is
					// cleared before playing, so the request plays only once.
					if (playlist.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager after expanding a playlist whose saved file was missing or
	 * stale: a play request waiting for this playlist plays the expanded one, as after a load.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	private void runOnMain(Runnable runnable) {
		new android.os.Handler(getMainLooper()).post(runnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only if the field still names this service.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				handlePlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.previous()) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		// The service is not restarted after its process is killed, so a play request must be sent
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * A play request naming another playlist than the one held (sent from a finished download)
	 * waits while that playlist's load intent runs. Otherwise a paused track at the requested
	 * index resumes, unless a screen cleared the resume, and any other track starts.
	 */
	private void handlePlay(Intent intent) {
		// Kept and sent with every state broadcast, so listeners know which player type the state
		// belongs to.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		// Without an index, the current track is played, or index 0 when there is no playlist.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A request with no load intent is dropped and nothing plays.
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent can never load the playlist, so nothing is left
					// waiting for it.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		// player is non-null here because only pause() sets Paused, and it does so only while a
		// player exists.
		if (state == PlaybackState.Paused && resumePending && playlist != null && playlist.isCurrentIndex(index)) {
			resumePending = false;
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		play(index);
	}

	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			sendError(getString(R.string.audio_service_no_track));
			return;
		}
		// The index is made current before the track is opened, so a track that fails to open
		// still becomes current.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released first. Any late callbacks from it are ignored by the mp !=
		// player checks.
		releasePlayer();
		currentItem = item;
		resumePending = false;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(text);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". An empty
				// folder opens "a.mp3".
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer keeps its own copy of the descriptor, so this one can be closed
					// once setDataSource returns.
					fd.close();
				}
			} else {
				// Absolute paths and http(s) addresses go to MediaPlayer as given.
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			currentItem = null;
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.audio_service_cannot_play, item.title));
			return;
		}
		setState(PlaybackState.Preparing);
		// Prepared asynchronously so a remote stream does not block the main thread. onPrepared
		// then starts playback.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// Seeks once and resets, so only the next prepared track starts partway in.
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist advances by its repeat and shuffle modes; at the end of the
	 * list, or with continuous play off, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.continuousPlay && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String title = currentItem != null ? currentItem.title : "";
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.audio_service_cannot_play, title));
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	private void pause() {
		// A pause request does nothing while Preparing or Stopped.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			// Lets the next play request for this track resume it rather than start it over.
			resumePending = true;
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		resumePending = false;
		setState(PlaybackState.Stopped);
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
		broadcast(text);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist, which the track list reads to draw its state icon.
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes over the given playlist; a track already playing goes on playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The handed-over playlist takes on the service's current state.
			playlist.playbackState = state;
		}
	}

	/**
	 * False makes the next play request start its track anew instead of resuming a paused one.
	 */
	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		// False while Preparing, since MediaPlayer cannot report position or duration yet.
		return currentItem != null && player != null && state != PlaybackState.Preparing;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, with its artist when known; empty with no track.
	 */
	public String getNowPlayingText() {
		// Example: title "Intro" and artist "Band" give "Intro - Band". An empty title gives just
		// "Band".
		if (currentItem == null) {
			return "";
		}
		String text = currentItem.title != null ? currentItem.title : "";
		if (currentItem.artist != null && currentItem.artist.length() > 0) {
			text = text.length() > 0 ? text + " - " + currentItem.artist : currentItem.artist;
		}
		return text;
	}

	/**
	 * -1 when no track is loaded.
	 */
	public int getCurrentPosition() {
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : 0;
	}

	/**
	 * Live streams cannot seek. The new position is broadcast.
	 */
	public void seekTo(int position) {
		if (hasCurrentTrack() && !currentItem.streamType.isLive()) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
