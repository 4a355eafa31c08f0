/*
 * Marks one entry of an audio cache file as downloaded, in the background. A SET_DOWNLOADED intent
 * carries a filename, key and path, and the IntentService worker thread handles it: it loads the
 * cache map from the file, sets that entry's path, cached flag and state, and saves the map back.
 * The result goes out as a local broadcast (saved, cancelled or error) carrying the request's
 * extras. onStartCommand runs on the main thread; on O and later it puts the service in the
 * foreground, and a CANCEL intent signals the running load or save through the shared volatile
 * downloadTask; onDestroy also cancels that task.
 */
package com.mivorio.dev513556.app473897;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Channel id registered by createChannels on O and later and used by the saving notification
	 * built in onStartCommand.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	/**
	 * Set in onCreate; every result broadcast goes through it, so only receivers inside this app
	 * see them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread in onHandleIntent writes it while the main thread reads
	 * and cancels it in onStartCommand and onDestroy; null while no load or save is running.
	 */
	private volatile DownloadTask downloadTask;
	/**
	 * True only between startForeground and the next stopForeground, so each stop site can clear
	 * the notification once.
	 */
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Copies the request's extras onto the broadcast so receivers can tell which filename and key
	 * the cancel applied to.
	 */
	private void broadcastCancelled(Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on every onCreate; createNotificationChannel with an id that already exists does not
	 * add a second channel.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createChannels()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelName = getString(R.string.audio_manager_notification_channel);
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		// Hidden on the lock screen, with no badge, lights or vibration, so the saving
		// notification stays quiet.
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false);
		channel.enableLights(false);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createChannels();
	}

	@Override
	public void onDestroy()
	{
		if (downloadTask != null)
		{
			downloadTask.cancel();
			downloadTask = null;
		}
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action))
			{
				final String filename = intent.getStringExtra(AudioCacheUpdater.EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					final String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
					if (key != null && key.length() > 0)
					{
						final String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
						if (path != null && path.length() > 0)
						{
							AudioCacheMap cache = new AudioCacheMap();

							// A missing cache file is not an error: start from an empty map
							try
							{
								// The worker keeps its own reference, since onDestroy on the main
								// thread clears the field.
								DownloadTask task = downloadTask = new CancelSignal();
								// load receives the signal so a CANCEL handled on the main thread
								// can interrupt it; isCancelled then chooses between the cancelled
								// broadcast and carrying on.
								cache.load(this, filename, task);
								if (task.isCancelled())
								{
									broadcastCancelled(intent);
									downloadTask = null;
									return;
								}
								else
								{
									downloadTask = null;
								}
							}
							catch (FileNotFoundException e)
							{
							}
							catch (IOException e)
							{
								e.printStackTrace();
								broadcastError(intent);
								downloadTask = null;
								return;
							}

							// Only the entry for key is modified before the whole map is written
							// back.
							cache.setPath(key, path);
							cache.setCached(key, true);
							cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

							if (filename != null && filename.length() > 0)
							{
								try
								{
									// A new signal for the save step; cancellation is checked only
									// after save returns.
									DownloadTask task = downloadTask = new CancelSignal();
									cache.save(this, filename,  task);
									if (task.isCancelled())
									{
										broadcastCancelled(intent);
										return;
									}
									else
									{
										downloadTask = null;
									}

									// On success, the SAVED broadcast carries all of the request's
									// extras, and the return skips the error broadcast.
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_SAVED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null)
										broadcastIntent.putExtras(intent.getExtras());
									broadcastManager.sendBroadcast(broadcastIntent);
									return;
								}
								catch(IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}

				// Reached when an extra is missing or empty, or when save threw an IOException.
				broadcastError(intent);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
		// Also runs after an error or an ignored action, dropping the foreground notification once
		// the intent is done.
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// On O and later every non-null intent, CANCEL included, first puts the service in the
			// foreground with the saving notification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				final String title = this.getString(R.string.audio_notification_saving);
				final Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
					.setContentTitle(title)
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
				foreground = true;
				startForeground(notificationId, notification);
			}
			final String action = intent.getAction();
			// The cancel takes effect while onHandleIntent is blocked in load or save on the
			// worker thread.
			if (action != null && action.equals(ACTION_CANCEL))
			{
				if (downloadTask != null)
				{
					downloadTask.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// CANCEL is still queued like any other intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keys that callers put on the SET_DOWNLOADED intent; they come back on the result broadcasts
	 * through the copied extras.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev513556.app473897.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev513556.app473897.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev513556.app473897.extra.PATH";
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev513556.app473897.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_CANCEL = "com.mivorio.dev513556.app473897.AudioCacheUpdater.action.CANCEL";

	private static final String BROADCAST_CANCELLED = "com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.SAVED";
}
