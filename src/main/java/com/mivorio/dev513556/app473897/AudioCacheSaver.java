/*
 * Runs each save request on the IntentService worker thread. It looks up the map that
 * AudioCacheService registered under the request's file name, writes it with AudioCacheMap.save
 * and broadcasts the outcome. onDestroy can cancel a running save through the shared saveTask. On
 * Android O and later, onStartCommand puts the service in the foreground on a silent,
 * low-importance channel. The foreground flag lets either the end of onHandleIntent or onDestroy
 * remove that notification, whichever runs first.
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

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered with AudioCacheService under a file name to that file in the
 * app's files, and reports SAVED, ERROR or CANCELLED with the request's extras. It is started in
 * the foreground, so it shows the saving notification while it works.
 */
public class AudioCacheSaver extends IntentService {

	private static final String CHANNEL_ID = "audio_cache";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only while a save runs. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent runs on the worker.
	 */
	private volatile DownloadTask saveTask;
	/**
	 * True from startForeground until the notification is removed, so stopForeground runs once per
	 * foreground start.
	 */
	private boolean foreground;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android O, and the channel must be created before
		// onStartCommand posts a notification on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false);
		channel.enableLights(false);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started in the foreground must show its notification soon after it starts
		if (intent != null  &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			foreground = true;
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save stops at its next check, keeps the old file and reports CANCELLED
		DownloadTask task = saveTask;
		if (task != null) {
			task.cancel();
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// getCache gave no map for this name, so nothing is written and ERROR goes out.
			if (cache == null) {
				broadcast(BROADCAST_ERROR, intent);
			} else {
				DownloadTask task = new CancelSignal();
				saveTask = task;
				try {
					cache.save(this, filename, task);
					// save returns normally when cancelled and leaves the old file, so only the
					// task's flag tells CANCELLED from SAVED.
					broadcast(task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, intent);
				} catch (IOException e) {
					e.printStackTrace();
					broadcast(BROADCAST_ERROR, intent);
				} finally {
					saveTask = null;
				}
			}
		}
		// Removes the notification after every request, including a null intent or a failed
		// lookup.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	private void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The copied extras carry the file name back, so a receiver can tell which cache's save
		// finished.
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		broadcastManager.sendBroadcast(intent);
	}

	static final String BROADCAST_SAVED = "com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.ERROR";
	static final String BROADCAST_CANCELLED = "com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.CANCELLED";
}
