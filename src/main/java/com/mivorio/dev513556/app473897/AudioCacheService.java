/*
 * Keeps an in-memory map of audio items keyed by source URI, starts downloads of those items
 * through a separate downloader service, and saves or restores whole maps by starting saver and
 * loader services named by a cache file name. Results come back as local broadcasts, which four
 * inner receivers handle: they update the current map, the set of pending downloads and the
 * active-download counter, then send this service's own BROADCAST_* intents to listeners. A static
 * registry, keyed by file name and reached through getCache and registerCache, holds every map
 * known to the process. Only one save and one load are tracked at a time, through savingFileName
 * and loadingFileName. Each status change stamps lastChangeTime. When the last tracked download
 * ends, the map is saved if it changed and the service leaves the foreground.
 */
package com.mivorio.dev513556.app473897;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev513556.app473897.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Service
 */
public class AudioCacheService extends Service implements AudioCache  {

	/**
	 * Capacity passed to every AudioCacheMap this service creates; defaultCapacity() supplies the
	 * value 1024.
	 */
	private static final int CACHE_SIZE = defaultCapacity();

	/**
	 * Returns the fixed capacity used to initialise CACHE_SIZE; it is package-private and static,
	 * so other classes in the package can read the same value.
	 */
	static int defaultCapacity() {
		return 1024;
    }

    /**
     * When non-null, receives each status change after the local status broadcast has already been
     * sent.
     */
    private CacheStatusListener statusListener;
    /**
     * Records the change time that hasChangedSinceSave reads, then broadcasts the status and
     * forwards it to the optional external listener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onCacheStatusChanged(String from, CacheState state) {
            // Stamping the time here makes hasChangedSinceSave true after any status change, so
            // the next saveCacheIfChanged call writes the map.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(from, state);

            if (statusListener != null) {
                statusListener.onCacheStatusChanged(from, state);
            }
        }
    };

	/**
	 * Process-local broadcast channel, obtained in onCreate. It is used both to receive
	 * helper-service results and to send this service's BROADCAST_* intents, and it is null until
	 * onCreate runs.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Counts downloads started through startForegroundDownload. The receivers decrement it for
	 * tracked completions, cancels and errors and clamp it at zero. Reaching zero triggers a
	 * conditional save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Compared with lastSaveTime by hasChangedSinceSave. Example: a save confirmed at 1000 ms and
	 * a change at 1500 ms give 1500 > 1000, so a save is due.
	 */
	private long lastChangeTime = 0;
	/**
	 * Set only when the saver reports SAVED for the file in savingFileName, so a cancelled or
	 * failed save leaves the map marked as changed.
	 */
	private long lastSaveTime;

	/**
	 * Attached to every map made current, so that file deletions the map performs are reported:
	 * success becomes BROADCAST_DELETED, and failure becomes BROADCAST_ERROR carrying the
	 * localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		
		@Override
		public void onFileDeleted(String from, String path, boolean success) {
			if (success) {
				broadcastDeleted(from, path);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The current map, which every AudioCache method reads and writes. It is replaced by
	 * setCurrentFile or by a merge and set to null in onDestroy, which is why most accessors test
	 * it for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
	/**
	 * Name of the file the current map belongs to. Empty means no file has been chosen yet, which
	 * setCurrentCache treats as a first selection.
	 */
	private String currentFileName = "";
	/**
	 * A file name whose load starts once the tracked save reports back; empty means nothing is
	 * waiting.
	 */
	private String pendingFileName = "";
	/**
	 * File name of the load started by startLoader. It lets startLoader drop a duplicate start,
	 * and it lets the loader receiver ignore cancel and error reports about other files.
	 */
	private String loadingFileName;
	/**
	 * File name of the save started by startSaver. It blocks a second save of the same name, and
	 * saver reports about other names are ignored. It is reset to empty when the saver reports
	 * saved, cancelled or error, and in onCreate and onDestroy.
	 */
	private String savingFileName;

	/**
	 * Process-wide registry from cache file name to map, created lazily by registerCache as a
	 * ConcurrentHashMap; being static, its entries outlive a single service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Obtained in onCreate; posts progress updates under the same id that startForeground uses.
	 */
	private NotificationManager notificationManager;
    /**
     * Channel id shared by the channel created in onCreate on API 26 and later and by the
     * notification builder.
     */
    private static String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Built once by getNotificationBuilder and then reused, so each update changes text and
     * progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR broadcasts. Each one is acted on only when
     * its filename extra equals savingFileName. After any of the three, the saving slot is cleared
     * and a non-empty pendingFileName is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		  
      @Override
      public void onReceive(Context context, Intent intent) {
    	  String action = intent.getAction();
    	  if ("com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    		  String filename = intent.getStringExtra(EXTRA_FILENAME);
    		  if (filename != null && filename.equals(savingFileName)) {
    			  lastSaveTime = System.currentTimeMillis();
    			  broadcastCacheSaved(filename);
                  // Clearing the slot lets a later startSaver call for the same name pass its
                  // equality check.
                  savingFileName = "";
    			  // If there's a pending file, start the loading
    			  if (pendingFileName != null && pendingFileName.length() > 0) {
        			  startLoader(pendingFileName);
    				  pendingFileName = "";
    			  }
    		  }
    	  } else if ("com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
    		  String filename = intent.getStringExtra(EXTRA_FILENAME);
    		  if (filename != null && filename.equals(savingFileName)) {
    			  broadcastCacheCancelled(filename);
                  savingFileName = "";
    			  // If there's a pending file, start the loading
    			  if (pendingFileName != null && pendingFileName.length() > 0) {
        			  startLoader(pendingFileName);
    				  pendingFileName = "";
    			  }
    		  }
    	  } else if ("com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.ERROR".equals(action)) {
    		  String filename = intent.getStringExtra(EXTRA_FILENAME);
    		  if (filename != null && filename.equals(savingFileName)) {
    			  // A failed save is reported to listeners as a generic error with an empty
    			  // EXTRA_FILE, not with the file name.
    			  broadcastError();
                  savingFileName = "";
    			  // If there's a pending file, start the loading
    			  if (pendingFileName != null && pendingFileName.length() > 0) {
        			  startLoader(pendingFileName);
    				  pendingFileName = "";
    			  }
    		  }
    	  }
      }
    } ;

   	/**
   	 * Registered in onCreate and unregistered in onDestroy; null means it is not registered.
   	 */
   	private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the loader's results. Each broadcast carries a MERGE_AND_DELETE flag. Without the
     * flag, the result belongs to a load startLoader began. With the flag, the load came from
     * mergeAndDelete: the loaded map is combined with the current one and its file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null  &&  filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.MERGE_AND_DELETE", false);
                    if (! merge) {
                        // A non-merge LOADED only takes effect if it is still for the current
                        // file; a result for a file the user has since switched away from changes
                        // nothing here.
                        if (filename.equals(currentFileName)) {
                            // With merge true, setCurrentFile picks up the map registered under
                            // this name, if there is one. If that map differs from the map held so
                            // far, the held map is passed to its merge before it becomes current.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // A completed load changes the current map, so it is stamped as
                            // needing a save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastCacheLoaded(filename);
                            loadingFileName = "";
                        }

                    } else {
                        // Merging the current file into itself is skipped. The steps below run
                        // only when the other file's map is present in the registry; otherwise the
                        // broadcast has no effect.
                        if (filename.length() > 0  &&  ! filename.equals(currentFileName)) {
                            AudioCacheMap mergeMap = getCache(filename);
                            if (mergeMap != null) {
                                if (mergeMap != null) {
                                    // The loaded map takes over this service's listeners. Unless
                                    // it is already the current map, it receives the current map
                                    // through merge. It then becomes current and is registered
                                    // under currentFileName, not under the merged file's name.
                                    mergeMap.deleteListener = deleteListener;
                                    mergeMap.statusListener = cacheStatusListener;

                                    if (mergeMap != cache  &&  cache != null) {
                                        mergeMap.merge(cache);
                                    }
                                    cache = mergeMap;

                                    registerCache(currentFileName, cache);
                                }

                                // Delete the cache file if it exists
                                File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0  &&  cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // A merge changes the current map, so it is stamped for saving,
                                // and BROADCAST_LOADED reports the merged file's name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastCacheLoaded(filename);

                            }
                        }
                    }

                }

            } else if ("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel only matters for the active load; cancels for other names are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCacheCancelled(filename);
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // For a merge request, a missing file is recorded in preferences so that
                // mergeAndDelete skips it later. For a normal load, it is reported as a generic
                // error when it matches the active load.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge load send no broadcast; only a failed normal load of the
                // active file is reported.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.MERGE_AND_DELETE", false);
                if (! merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
        }
      } ;

    /**
     * Makes the map for filename current. If the registry has none, a new empty map is registered
     * under the name and a load is started to fill it. Otherwise the registered map gets this
     * service's listeners and, when merge is true and it differs from the held map, receives the
     * held map through merge. Example: switching to b.cache with no registry entry for b gives an
     * empty map for b and starts a loader for b. currentFileName is updated in both cases.
     */
    private void setCurrentFile(String filename, boolean merge) {
    	AudioCacheMap fileCache = getCache(filename);
    	if (fileCache == null) {
			cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			startLoader(filename);
    	} else {
    		fileCache.deleteListener = deleteListener;
    		fileCache.statusListener = cacheStatusListener;
    		if (merge) {
    			if (cache != null  &&  fileCache != cache) {
    				fileCache.merge(cache);
    			}
    		}
    		cache = fileCache;
    	}
    	currentFileName = filename;
    }

    /**
     * Starts a save of the current map under currentFileName only when a change is newer than the
     * last confirmed save; startSaver ignores an empty name or one that is already being saved.
     */
    private void saveCacheIfChanged() {
            if (hasChangedSinceSave()) {
                startSaver(currentFileName, cache);
            }
    }

	/**
	 * Tracks downloader events. Each broadcast carries the cache file name the download was
	 * started for. usesCurrentCache is true while that is still the current file; otherwise an
	 * event is applied to the current map only if the map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		  
        @Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.AUDIO_CACHE_FILENAME");
            boolean usesCurrentCache = filename != null  &&  filename.equals(currentFileName);

			if ("com.mivorio.dev513556.app473897.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
                // The URI is added to pendingDownloads here as well. Because the set ignores
                // duplicates, a URI already added by download() is unaffected. The event is then
                // re-sent as BROADCAST_DOWNLOADING with the same source and target.
                if (from != null  &&  from.length() > 0  &&  (usesCurrentCache  ||  cache.contains(from))) {

					String to = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(from, CacheState.DOWNLOADING);
					addPendingDownload(from);

					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_DOWNLOADING);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FROM_URI, from);
					bintent.putExtra(EXTRA_TO_PATH, to);
					broadcastManager.sendBroadcast(bintent);
				}

			}

			if ("com.mivorio.dev513556.app473897.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null  &&  from.length() > 0) {
                    if (usesCurrentCache  ||  cache.contains(from)) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						// Marks the item as kept and as DOWNLOADED in the current map before
						// listeners are told.
						cache.setCached(from, true);
						cache.setStatus(from, CacheState.DOWNLOADED);

						// Handle autoplay, using intent
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
						// If the caller asked for autoplay, the PendingIntent passed along from
						// download() is fired; a PendingIntent that has been cancelled is ignored.
						if (autoplay) {
							PendingIntent autoplayintent = intent.getParcelableExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT");
							if (autoplayintent != null) {
								try {
									autoplayintent.send();
								} catch (android.app.PendingIntent.CanceledException e) {
								}
							}
						}

                        // tracked must be computed before the URI leaves pendingDownloads, because
                        // isDownloadPending reads that set. The set is set to null once empty,
                        // which isDownloadPending treats as "nothing pending".
                        boolean tracked = usesCurrentCache  ||  isDownloadPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // Only tracked downloads lower the counter. Example: two downloads started
                        // make it 2. The first completion leaves 1 and nothing else happens. The
                        // second leaves 0, which saves a changed map and removes the foreground
                        // notification.
                        if (tracked) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                leaveForeground();
                            }
                        }
					}

                    // If for a different cache, update the other cache
                    if (! usesCurrentCache) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
	                    if (filename != null  &&  filename.length() > 0  &&  from.length() > 0
	                            &&  toPath != null  &&  toPath.length() > 0) {
		                    	Intent updater = new Intent("com.mivorio.dev513556.app473897.AudioCacheUpdater.action.SET_DOWNLOADED",
		                    						null, getApplicationContext(), AudioCacheUpdater.class);
		                    	if (intent != null) {
				                	updater.putExtras(intent.getExtras());
		                    	}
                                updater.putExtra("com.mivorio.dev513556.app473897.extra.AUDIO_CACHE_FILENAME", filename);
                                updater.putExtra("com.mivorio.dev513556.app473897.extra.KEY", from);
		                    	updater.putExtra("com.mivorio.dev513556.app473897.extra.PATH", toPath);
                                AudioCacheService.this.startServiceInForeground(updater);
	                    }
                    }
				}

			} else if ("com.mivorio.dev513556.app473897.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only updates the shared notification. Its text is the part of the
				// target path after the last '/', or after the last '\\' if there is no '/'.
				// Example: a/b/c.mp3 shows c.mp3, and a path with neither separator is shown
				// whole.
				String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null  &&  from.length() > 0  &&  (usesCurrentCache  ||  cache.contains(from))) {
					long bytesRead = intent.getLongExtra("com.mivorio.dev513556.app473897.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev513556.app473897.extra.TOTAL_BYTES", 0);
		            String path = intent.getStringExtra(EXTRA_TO_PATH);
		            String text = "";
		    		if (path != null) {
		    			int index = path.lastIndexOf('/');
		    			if (index < 0) {
		    				index = path.lastIndexOf('\\');
		    			}
		    			if (index >= 0) {
		    				text = path.substring(index+1);
		    			} else {
		    				text = path;
		    			}
		    		}

					// Posting under the same id that startForeground used replaces the foreground
					// notification instead of adding a second one.
					Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();

		            notificationManager.notify(R.id.audio_download_notification, notification);

				}

			} else if ("com.mivorio.dev513556.app473897.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null  &&  from.length() > 0  &&  (usesCurrentCache  ||  cache.contains(from))) {
					// The status changes for any URI the map knows, but the pending set and the
					// counter change only for a tracked download, as in the DOWNLOADED branch.
					cache.setStatus(from, CacheState.CANCELLED);
					if (usesCurrentCache  ||  isDownloadPending(from)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
                            saveCacheIfChanged();

                            leaveForeground();
						}
					}
				}

			} else if ("com.mivorio.dev513556.app473897.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null  &&  from.length() > 0  &&  (usesCurrentCache  ||  cache.contains(from))) {
					// A non-empty message from the downloader is forwarded with the URI; otherwise
					// a generic error without a file is broadcast.
					cache.setStatus(from, CacheState.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null  &&  message.length() > 0) {
						broadcastErrorMessage(from, message);
					} else {
						broadcastError();
					}
					if (usesCurrentCache  ||  isDownloadPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
                            saveCacheIfChanged();

							leaveForeground();
						}
					}
				}
			}
		}
      } ;

        /**
         * Receives results from AudioCacheUpdater for downloads that were started for another
         * cache file. Entries are matched against pendingDownloads by the KEY extra, which holds
         * the source URI.
         */
        public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String key = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.PATH");

                        // Same autoplay handling as the downloader receiver, applied to the extras
                        // the updater reports.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayintent = intent.getParcelableExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT");
                            if (autoplayintent != null) {
                                try {
                                    autoplayintent.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // An untracked key still produces BROADCAST_DOWNLOADED, but only a tracked
                        // one lowers the counter and can end the foreground state.
                        if (isDownloadPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            broadcastDownloaded(key, path);

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                leaveForeground();
                            }

                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }

                } else if ("com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    // Cancel and error only release the tracking; no listener broadcast is sent
                    // for them.
                    String key = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.KEY");
                    if (key != null && key.length() > 0) {
                        if (isDownloadPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                leaveForeground();
                            }
                        }
                    }

                } else if ("com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.KEY");
                    if (key != null && key.length() > 0) {
                        if (isDownloadPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                leaveForeground();
                            }
                        }
                    }

                }

            }
        }  ;

    /**
     * ContextCompat.startForegroundService calls startForegroundService on API 26 and later, which
     * requires the started service to call startForeground soon after. On older versions it calls
     * plain startService.
     */
    private void startServiceInForeground(Intent intent) {
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Starts the saver service for one file. The intent carries only the name, so the map is first
     * registered under that name. Setting savingFileName rejects a second save of the same name
     * until the saver reports back.
     */
    private void startSaver(String filename, AudioCacheMap fileCache) {
    	if (filename != null  &&  filename.length() > 0  &&  fileCache != null  &&  ! filename.equals(savingFileName)) {
			Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        	registerCache(filename, fileCache);
            saver.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;

            startServiceInForeground(saver);
    	}
    }

    /**
     * Starts the loader for filename unless that same file is already loading; unlike startSaver,
     * it uses plain startService. A matching pendingFileName is cleared because the load it was
     * waiting for has now begun.
     */
    final void startLoader(String filename) {
		if (filename != null  &&  filename.length() > 0  &&  ! filename.equals(loadingFileName)) {
			Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;

			startService(loader);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

    /**
     * Start caching an item 
     * 
     * @param from Original URI of an audio file
     * @return true if successful
     */
    @Override
    public final boolean downloadSimple(String from) {
        return download(from, false, false, null);
    }

    /**
     * Null-safe membership test: returns false when no downloads are tracked (the set is null) or
     * when from is null.
     */
    final boolean isDownloadPending(String from) {
        return pendingDownloads != null  &&  from != null  &&  pendingDownloads.contains(from);
    }

    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(from)) {
            return true;
        }

    	boolean started = false;
    	if (cache != null  &&  from != null  &&  from.length() > 0) {
            boolean performDownload = overwrite;
            if (! performDownload) {
                if (cache.isDownloaded(from)) {
                    // If file found but does not exist, set up to download it again
                    String foundAtPath = cache.getFilePath(from);
                    if (new File(foundAtPath).exists()) {
                        cache.setStatus(from, CacheState.READY);
                        broadcastAlreadyInCache(from, foundAtPath);
                        started = true;
                    } else {
                        performDownload = true;
                    }
	        	} else {
	        		performDownload = true;
	        	}
            }

    		if (performDownload) {
				if (CacheSettings.isStorageAvailable()) {
		        	// The cache directory is created if missing. Storing the generated name first
		        	// makes cache.getFilePath(from) return the target path that goes into the
		        	// downloader intent.
		        	cache.setStatus(from, CacheState.QUEUED);
		        	
					File cacheDir = new File(cache.getCacheDirectory());
					cacheDir.mkdirs();
					String filename = cache.createFileName(from);

		        	cache.setFileName(from, filename);

		    		Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
		    		downloader.putExtra(EXTRA_FROM_URI, from);
		    		downloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
		    		downloader.putExtra("com.mivorio.dev513556.app473897.extra.ACCEPT_HEADER", "audio/*");
		    		downloader.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", autoplay);
                    // currentFileName travels with the download, so the receivers can later tell
                    // whether the result still belongs to the current cache.
                    downloader.putExtra("com.mivorio.dev513556.app473897.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloader.putExtra("com.mivorio.dev513556.app473897.extra.TIMESTAMP", System.currentTimeMillis());
		    		if (autoplayIntent != null) {
		    			downloader.putExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT", autoplayIntent);
		    		}
		    		// The downloader is always given OVERWRITE false, and text/html is listed as
		    		// an unacceptable response type.
		    		downloader.putExtra("com.mivorio.dev513556.app473897.extra.OVERWRITE", false);
		    		ArrayList<String> types = new ArrayList<String>();
		    		types.add("text/html");
		    		downloader.putStringArrayListExtra("com.mivorio.dev513556.app473897.extra.UNACCEPTABLE_MIME_TYPES", types);
		            // Only a started download raises activeDownloads, through
		            // startForegroundDownload; its completion, cancel or error broadcast
		            // lowers the counter again.
		            Notification notification = getNotificationBuilder()
		                    .setContentText("")
		                    .build();
		            // Each started download calls startForeground again with the same id, which
		            // replaces the notification rather than adding one per download.
		            startForegroundDownload(notification);
		            startService(downloader);
		            addPendingDownload(from);
		        	started = true;
				}
			}
    	}
        return started;
    }

    /**
     * Creates the builder on first use: ongoing, alerting only once, with the download icon, no
     * timestamp, and the service's channel. Callers set content text and progress on this shared
     * builder before calling build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Incrementing before startForeground pairs each started download with one later decrement in
     * a receiver.
     */
    private void startForegroundDownload(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passing true removes the notification along with the foreground state.
     */
    private void leaveForeground() {
        stopForeground(true);
    }

	/**
	 * Cancels a queued or running download
	 * 
	 * @param from Original URI of an audio file
	 */
	public final void cancelDownload(String from) {
		// Only QUEUED or DOWNLOADING items produce a CANCEL request to the downloader. The result
		// arrives later as a CANCELLED broadcast, which updates status and counters. Other states,
		// a null map or an empty URI do nothing.
		if (cache != null  &&  from != null  &&  from.length() > 0) {
			CacheState state = cache.getStatus(from);
			if (state == CacheState.QUEUED  ||  state == CacheState.DOWNLOADING) {
		        Intent downloader = new Intent("com.mivorio.dev513556.app473897.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		        downloader.putExtra(EXTRA_FROM_URI, from);
                downloader.putExtra("com.mivorio.dev513556.app473897.extra.TIMESTAMP", System.currentTimeMillis());
                downloader.putExtra("com.mivorio.dev513556.app473897.extra.AUDIO_CACHE_FILENAME", currentFileName);
		        startService(downloader);
			}
		}
	}

	/**
     * Delete an item from cache
     * 
	 * @param from Original URI of an audio file
     * @return true if successful
     */
    @Override
    public final boolean deleteFromCache(final String from) {
    	// Returns true as soon as a downloaded item is found, before the asynchronous delete
    	// finishes; the outcome is reported by broadcast. If the file is already missing from
    	// disk, the item is reset without any broadcast. Returns false when no map is current, the
    	// URI is empty, storage is unavailable, or the item is not downloaded.
    	boolean started = false;
    	if (cache != null  &&  from != null  &&  from.length() > 0  &&  CacheSettings.isStorageAvailable()) {
			if (cache.isDownloaded(from)) {
				final String path = cache.getFilePath(from);
				if (path != null  &&  path.length() > 0) {
            		File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                    	
        		        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            				@Override
            				public void onFileDeleted(boolean success) {
            					if (success) {
            						// Runs in the delete callback, so the item is reset only after
            						// the file is gone; on failure the item keeps its cached
            						// state.
            						cache.setCached(from, false);
            						cache.setStatus(from, CacheState.READY); 

            						broadcastDeleted(from, path);
            					} else {
            						broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            					}
            				}
            			}).execute(path);
                        
                    } else {
						cache.setCached(from, false);
						cache.setStatus(from, CacheState.READY); 
                    }
				}
				
				started = true;
			}
    	}

    	return started;
    }

    /**
     * These delegating setters do nothing when no map is current, for example after onDestroy.
     */
    @Override
    public final void setProgress(String key, int count) {
        if (cache != null) {
            cache.setProgress(key, count);
        }
    }

    @Override
    public final void setProgressStatus(String key, int count, CacheState state) {
        if (cache != null) {
            cache.setProgressStatus(key, count, state);
        }
    }

    @Override
    public final void setStatus(String key, CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    @Override
    public final void setKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setCached(key, keep);
        }
    }

    /**
     * The getters return an empty string, CacheItem.empty() or false when no map is current,
     * instead of failing.
     */
    @Override
    public final String getFilePath(String filename) {
    	if (cache != null) {
    		return cache.getFilePath(filename);
    	}
    	return "";
    }

    @Override
    public final String getCacheFileName(String key) {
    	if (cache != null) {
    		return cache.getCacheFileName(key);
    	}
    	return "";
    }

	@Override
    public final String getCacheDirectory() {
    	if (cache != null) {
    		return cache.getCacheDirectory();
    	}
    	return "";
    }

    @Override
    public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isInCache(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}

    /**
     * Writes true under the key "notfound_" plus the file name in the private preferences file
     * that mergeAndDelete reads; apply writes asynchronously. Null or empty names are ignored. It
     * is static and takes a Context, so the inner receivers pass AudioCacheService.this.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null  &&  filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * Switches the current map to filename, and ignores an empty name. Repeating the current name
	 * does nothing. If no file has been chosen yet, the map held so far is passed to the named
	 * file's map through merge. Otherwise the outgoing map is registered and a save is started for
	 * it, and the new file becomes current without merging. With no current map, the new file
	 * becomes current without merging.
	 */
	@Override
	public final void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null)  {
				if (filename.equals(currentFileName)) {
					return;
				}

				if (currentFileName == null  ||  currentFileName.length() <= 0) {
	    			setCurrentFile(filename, true);
	    			return;

				} else {
					// Save current cache
					registerCache(currentFileName, cache);
					// Because the outgoing map was just registered, switching back later finds it
					// through getCache instead of creating an empty map and reloading.
					saveCache(currentFileName);
				}	
			}

			setCurrentFile(filename, false);

		}
	}

	/**
	 * Starts a merge-mode load of another file, unless preferences mark it not found or it is the
	 * current file; the loader receiver then merges it and deletes it. This load never touches
	 * loadingFileName, so it neither blocks a normal load nor is blocked by one.
	 */
	@Override
	public final void mergeAndDelete(String filename) {
    	if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notfound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            // If not marked notfound
			if (! notfound  &&  ! filename.equals(currentFileName)) {
				Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loader.putExtra(EXTRA_FILENAME, filename);
				loader.putExtra("com.mivorio.dev513556.app473897.extra.MERGE_AND_DELETE", true);

				startService(loader);

			}
		}
	}

	/**
	 * The map saved is always the current one; filename only chooses the name it is stored under.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
		AudioCacheMap fileCache = null;
    	if (filename != null  &&  filename.length() > 0  &&  cacheMaps != null) {
    		fileCache = cacheMaps.get(filename);
    	}
    	return fileCache;
    }

	/**
	 * A null map removes the name's entry, and null or empty names are ignored. The registry is
	 * created on the first registration with a valid name.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
    	if (filename != null  &&  filename.length() > 0) {
	    	if (cacheMaps == null) {
	    		cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	    	}

	    	if (cacheMaps != null) {
		    	if (cacheMap != null) {
		    		cacheMaps.put(filename, cacheMap);
		    	} else {
		    		cacheMaps.remove(filename);
		    	}
	    	}
    	}
	}

	/**
	 * Actions this service sends through the local broadcast manager to its listeners; each is
	 * sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR            = "com.mivorio.dev513556.app473897.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev513556.app473897.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED          = "com.mivorio.dev513556.app473897.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADING      = "com.mivorio.dev513556.app473897.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED       = "com.mivorio.dev513556.app473897.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_SAVED            = "com.mivorio.dev513556.app473897.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED           = "com.mivorio.dev513556.app473897.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED        = "com.mivorio.dev513556.app473897.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE    = "com.mivorio.dev513556.app473897.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys shared with the helper services and with listeners. In status and error
	 * broadcasts, EXTRA_FILE holds the URI or path concerned; it is empty for generic errors.
	 */
	public static final String EXTRA_FILENAME             = "com.mivorio.dev513556.app473897.extra.FILENAME";
	public static final String EXTRA_FROM_URI             = "com.mivorio.dev513556.app473897.extra.FROM_URI";
	public static final String EXTRA_TO_PATH              = "com.mivorio.dev513556.app473897.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE        = "com.mivorio.dev513556.app473897.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS               = "com.mivorio.dev513556.app473897.extra.STATUS";
	public static final String EXTRA_FILE                 = "com.mivorio.dev513556.app473897.extra.FILE";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Source URIs of the downloads this service is tracking. The set is created by
     * addPendingDownload and set back to null whenever it becomes empty, so each reader checks for
     * null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Binding returns a ServiceBinder constructed with this instance.
     */
    @Override
	public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the broadcast manager and the notification channel, makes sure a map is current with
	 * this service's listeners, and registers the four receivers. Each registration is guarded by
	 * a null check, and registering the saver and loader receivers also clears their tracking
	 * slot.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);

        }

		// A map already set by field initialisation is kept; only a missing map or
		// AudioCacheMap.EMPTY is replaced. The status listener is attached in both cases.
		if (cache == null  ||  cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
		}
    	cache.statusListener = cacheStatusListener;
		
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app473897.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
		}

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
            	savingFileName = "";
            }
		}

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
            	loadingFileName = "";
            }
		}

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app473897.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
		}

    }

	/**
	 * Unregisters the receivers, saves a changed map, detaches the listeners from the map and
	 * drops it. After this the accessors return their empty defaults.
	 */
	@Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
	        broadcastManager.unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
        }
        if (saverReceiver != null) {
	        broadcastManager.unregisterReceiver(saverReceiver);
	        saverReceiver = null;
        	savingFileName = "";
        }
        if (loaderReceiver != null) {
	        broadcastManager.unregisterReceiver(loaderReceiver);
	        loaderReceiver = null;
        	loadingFileName = "";
        }
        if (updaterReceiver != null) {
	        broadcastManager.unregisterReceiver(updaterReceiver);
	        updaterReceiver = null;
        }
	        
		// The saver started here reports to a receiver that has just been unregistered, so this
		// instance never updates lastSaveTime from that report.
		saveCacheIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}
	
	/**
	 * The comparison is strictly greater, so a change stamped in the same millisecond as the last
	 * confirmed save counts as saved.
	 */
	private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches the LOCAL_ACTION_* commands. SAVE_CACHE and LOAD_CACHE fall back to the current
	 * file when no name is given, and START and SET_ITEM do nothing here. START_NOT_STICKY means
	 * the system does not restart the service after killing it unless new commands are pending.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(AudioCacheService.LOCAL_ACTION_START)) {
        	// done in onCreate()
		} else if (action.equals(AudioCacheService.LOCAL_ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null  ||  filename.length() == 0) && currentFileName != null &&  currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with EXTRA_ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800,
            // the save is skipped. Without the flag the save always starts, subject to
            // startSaver's checks.
            if (! onlyIfChanged  ||  hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals(AudioCacheService.LOCAL_ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null  ||  filename.length() == 0) {
				if (currentFileName != null  &&  currentFileName.length() > 0) {
					filename = currentFileName;
				}
            }
            startLoader(filename);

        } else if (action.equals(AudioCacheService.LOCAL_ACTION_SET_ITEM)) {
		} else if (action.equals(AudioCacheService.LOCAL_ACTION_DOWNLOAD)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.OVERWRITE", false); 
						
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev513556.app473897.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(AudioCacheService.LOCAL_ACTION_DELETE)) {
        	deleteFromCache(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        return Service.START_NOT_STICKY;
	}
	
    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

    /**
     * Command actions accepted by onStartCommand.
     */
    public static final String LOCAL_ACTION_START = "com.mivorio.dev513556.app473897.AudioCache.action.START";
    public static final String LOCAL_ACTION_SET_ITEM = "com.mivorio.dev513556.app473897.AudioCache.action.SET_ITEM";
    public static final String LOCAL_ACTION_SAVE_CACHE = "com.mivorio.dev513556.app473897.AudioCache.action.SAVE_CACHE";
    public static final String LOCAL_ACTION_LOAD_CACHE = "com.mivorio.dev513556.app473897.AudioCache.action.LOAD_CACHE";
    public static final String LOCAL_ACTION_DOWNLOAD = "com.mivorio.dev513556.app473897.AudioCache.action.DOWNLOAD";
    public static final String LOCAL_ACTION_DELETE = "com.mivorio.dev513556.app473897.AudioCache.action.DELETE";
    
    public static final String EXTRA_ONLY_IF_CHANGED	  = "com.mivorio.dev513556.app473897.extra.ONLY_IF_CHANGED";

    /**
     * Creates the set lazily; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }

        pendingDownloads.add(from);
    }

    /**
     * Sends BROADCAST_ERROR with the text in EXTRA_ERROR_MESSAGE and the URI or path it concerns
     * in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the enum constant's name, which CacheState.valueOf turns back into the
     * state.
     */
    private void broadcastStatusChange(String from, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, from);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the source URI and local path of a finished download; it is also sent for results
     * that arrive through the updater.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed file by source URI and path; both deleteFromCache and the map's delete
     * listener use it.
     */
    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastAlreadyInCache(String from, String foundAtPath) {
          // Already cached; nothing to do but notify listeners
          Intent intent = new Intent();
          intent.setAction(BROADCAST_ALREADY_IN_CACHE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FROM_URI, from);
          intent.putExtra(EXTRA_TO_PATH, foundAtPath);
          broadcastManager.sendBroadcast(intent);
    }

}
