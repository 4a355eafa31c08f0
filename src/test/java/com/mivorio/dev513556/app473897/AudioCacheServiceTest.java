/*
 * Tests the audio cache service, its downloader and its updater against a local HttpServer. One
 * instance of each service class is built and fed every intent the app starts, IntentService work
 * runs to its end on its own looper, and every local broadcast of these services is recorded.
 * AsyncTasks run inline. The tests check stored files and the saved index, state changes, the
 * refusal of an HTML answer, the matching of cancels by URL and timestamp, and the folding of a
 * screen's cache file into the current one.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev513556.app473897.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PKG = "com.mivorio.dev513556.app473897.";
	/**
	 * Body that /track.mp3 serves, filled with 7 in setUp, so the stored file can be compared byte
	 * for byte.
	 */
	private static final byte[] AUDIO = new byte[70000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Opens once /slow.mp3 has sent its first megabyte, so cancels are sent while the download is
	 * mid-transfer.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * Holds back the rest of /slow.mp3; tearDown opens it, so the server thread never waits out
	 * its 10 seconds.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private String acceptHeader;
	/**
	 * Each onStartCommand call gets the next start id, counting up as the system does.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run on the thread that starts them, so their work finishes inside deliver().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port; base is built from the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			// The Accept header is kept, so the download test can check which media type the
			// service asked for.
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// HTML served under an .mp3 name, so only the Content-Type can tell it is not audio; 6
			// is the length of '<html>'.
			exchange.sendResponseHeaders(200, 6);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<html>".getBytes());
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 3 MB but sends 1 MB first, then blocks until slowRelease opens.
			exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1024 * 1024]);
				out.flush();
				slowRequested.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(new byte[2 * 1024 * 1024]);
			} catch (Exception e) {
				// the client may hang up after a cancel
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
				"AudioCache.broadcast.LOADED", "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED",
				"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR",
				"AudioCacheUpdater.broadcast.ERROR"}) {
			filter.addAction(PKG + action);
		}
		// The category lets broadcasts that carry CATEGORY_DEFAULT, like the one the updater test
		// sends, match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// onDestroy is called directly because the services were only created through their
		// controllers.
		for (Service service : services.values()) {
			service.onDestroy();
		}
		// The registry of cache maps is static and outlives a test, so each file name used here is
		// set back to null.
		for (String name : new String[] {"audio_cache.dat", "rt.dat", "other.dat", "screen_cache.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
		server.stop(0);
	}

	/**
	 * One instance per class, created on first use, so later intents reach the same service and
	 * its in-memory state, as on a phone.
	 */
	private <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/** Does the phone's part: delivers each started service intent, runs IntentService work to its end. */
	private void deliver() throws Exception {
		// Loops until no service is pending, because handling one intent can start others; the
		// main looper is idled first so that posted work can start them.
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			Service service = service((Class<? extends Service>) Class.forName(next.getComponent().getClassName()));
			service.onStartCommand(next, 0, ++startId);
			if (service instanceof IntentService) {
				idleWorker(service);
			}
		}
	}

	/** Runs an IntentService's queued work to its end. */
	private void idleWorker(Service service) throws Exception {
		// An IntentService handles intents on a private looper. Reading that looper through
		// reflection lets the test idle it, and then the main looper for what the work posted.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		shadowOf((Looper) field.get(service)).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// Actions are kept without the package prefix, for example
			// 'AudioCache.broadcast.SAVED'.
			actions.add(intent.getAction().substring(PKG.length()));
		}
		return actions;
	}

	private Intent cacheIntent(String action, String extraName, String extra) {
		Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(extraName, extra);
		return intent;
	}

	private PendingIntent playIntent() {
		// A broadcast with a test action, so played() can see whether autoplay sent it.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean played() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("test.PLAY".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Downloads the track as the screens ask for it, with autoplay, into the current cache file. */
	private String download() throws Exception {
		// The current cache is set, and its work delivered, before the download intent is started.
		service(AudioCacheService.class).setCurrentCache("audio_cache.dat");
		deliver();
		String url = base + "/track.mp3";
		Intent intent = cacheIntent("DOWNLOAD", PKG + "extra.FROM_URI", url);
		intent.putExtra(PKG + "extra.AUTOPLAY", true);
		intent.putExtra(PKG + "extra.AUTOPLAY_INTENT", playIntent());
		shadowOf(app).clearStartedServices();
		app.startService(intent);
		deliver();
		return url;
	}

	@Test
	public void downloadStoresTrackSavesEntryAndAutoplays() throws Exception {
		String url = download();
		AudioCacheService cache = service(AudioCacheService.class);

		File file = new File(cache.getFilePath(url));
		assertEquals(new File(CacheSettings.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", acceptHeader);
		assertTrue(cache.isDownloaded(url));
		assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertTrue(actions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
				"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED")));
		assertTrue(played());

		// A fresh map loaded from audio_cache.dat shows the entry reached the disk, not just
		// memory.
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "audio_cache.dat", null);
		assertTrue(saved.isDownloaded(url));
		assertEquals(file.getName(), saved.getCacheFileName(url));

		// Asking again for a cached track starts no download, so nothing holds the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
		app.startService(cacheIntent("DOWNLOAD", PKG + "extra.FROM_URI", url));
		deliver();
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesDownloadedFile() throws Exception {
		String url = download();
		AudioCacheService cache = service(AudioCacheService.class);
		File file = new File(cache.getFilePath(url));

		app.startService(cacheIntent("DELETE", PKG + "extra.FROM_URI", url));
		deliver();

		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
		assertEquals(CacheState.READY, cache.getCacheItem(url).state);
		assertTrue(actions().contains("AudioCache.broadcast.DELETED"));
	}

	@Test
	public void saveCacheThenLoadCacheRoundTrip() throws Exception {
		AudioCacheService cache = service(AudioCacheService.class);
		// A queued entry, plus a kept entry with progress 42, show that state, keep and progress
		// all survive a save and a load.
		cache.setStatus("http://host/a.mp3", CacheState.QUEUED);
		cache.setKeep("http://host/b.mp3", true);
		cache.setProgress("http://host/b.mp3", 42);

		app.startService(cacheIntent("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "rt.dat"));
		deliver();
		assertTrue(actions().contains("AudioCache.broadcast.SAVED"));

		// rt.dat's registered map is cleared first, so the map found afterwards is the one
		// LOAD_CACHE read from the file.
		AudioCacheService.registerCache("rt.dat", null);
		app.startService(cacheIntent("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "rt.dat"));
		deliver();

		assertTrue(actions().contains("AudioCacheLoader.broadcast.LOADED"));
		AudioCacheMap loaded = AudioCacheService.getCache("rt.dat");
		assertEquals(CacheState.QUEUED, loaded.getStatus("http://host/a.mp3"));
		assertTrue(loaded.isDownloaded("http://host/b.mp3"));
		assertEquals(42, loaded.getItem("http://host/b.mp3").progress);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		// The finished download names other.dat rather than the current audio_cache.dat, so it is
		// recorded in that file and the service's own map stays without it.
		service(AudioCacheService.class).setCurrentCache("audio_cache.dat");
		deliver();
		String url = "http://host/other.mp3";
		String path = new File(CacheSettings.getCacheDirectory(), "x_other.mp3").getPath();
		Intent done = new Intent(PKG + "FileDownloader.broadcast.DOWNLOADED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", "other.dat");
		done.putExtra(PKG + "extra.FROM_URI", url);
		done.putExtra(PKG + "extra.TO_PATH", path);
		done.putExtra(PKG + "extra.AUTOPLAY", true);
		done.putExtra(PKG + "extra.AUTOPLAY_INTENT", playIntent());
		// Only the completion broadcast is sent and no file is fetched, so this checks what gets
		// recorded and that autoplay still fires.
		LocalBroadcastManager.getInstance(app).sendBroadcast(done);
		deliver();

		AudioCacheMap other = new AudioCacheMap();
		other.load(app, "other.dat", null);
		assertTrue(other.isDownloaded(url));
		assertEquals(CacheState.DOWNLOADED, other.getStatus(url));
		assertEquals(path, other.getFilePath(url));
		assertFalse(service(AudioCacheService.class).isInCache(url));
		assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(played());

		// A request with no extras at all is answered with an error.
		app.startService(new Intent(PKG + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class));
		deliver();
		assertTrue(actions().contains("AudioCacheUpdater.broadcast.ERROR"));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String url = base + "/page.mp3";
		app.startService(cacheIntent("DOWNLOAD", PKG + "extra.FROM_URI", url));
		deliver();

		AudioCacheService cache = service(AudioCacheService.class);
		// The HTML Content-Type fails the download: ERROR state, no file at the track's path, and
		// an ERROR broadcast.
		assertEquals(CacheState.ERROR, cache.getCacheItem(url).state);
		assertFalse(cache.isDownloaded(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertTrue(actions().contains("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void cancelMatchesUrlAndIsNotOlderThanTheRequest() throws Exception {
		FileDownloader downloader = service(FileDownloader.class);
		String url = base + "/slow.mp3";
		File to = new File(CacheSettings.getCacheDirectory(), "slow.mp3");
		Intent request = new Intent(app, FileDownloader.class);
		request.putExtra(PKG + "extra.FROM_URI", url);
		request.putExtra(PKG + "extra.TO_PATH", to.getPath());
		// The request's timestamp is 1000. Going by the asserts below, a cancel needs the same URL
		// and a timestamp of at least 1000 to stop it.
		request.putExtra(PKG + "extra.TIMESTAMP", 1000L);
		downloader.onStartCommand(request, 0, ++startId);
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

		// A wrong URL with a later timestamp, then the right URL with an earlier one: neither
		// gives a CANCELLED broadcast once the main looper has run.
		downloader.onStartCommand(cancel(base + "/other.mp3", 2000L), 0, ++startId);
		downloader.onStartCommand(cancel(url, 999L), 0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(actions().contains("FileDownloader.broadcast.CANCELLED"));

		// The same URL and timestamp 1000 match; the server is then released, so the blocked
		// transfer goes on into the cancelled download.
		downloader.onStartCommand(cancel(url, 1000L), 0, ++startId);
		slowRelease.countDown();
		// Polls up to 500 times at 20 ms, about 10 seconds, until two broadcasts have arrived.
		for (int i = 0; i < 500 && actions().size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The cancels that did not match end there; none is taken for a download.
		idleWorker(downloader);
		assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.CANCELLED"), actions());
		assertFalse(to.exists());
		// Neither the target file nor its .part file is left behind.
		assertFalse(new File(to.getPath() + ".part").exists());

		// A cancel with no extras at all cancels whatever runs.
		downloader.onStartCommand(new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, ++startId);
		idleWorker(downloader);
		assertEquals("FileDownloader.broadcast.CANCELLED", actions().get(2));
		assertEquals(3, actions().size());
	}

	private Intent cancel(String url, long timestamp) {
		Intent intent = new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		intent.putExtra(PKG + "extra.FROM_URI", url);
		intent.putExtra(PKG + "extra.TIMESTAMP", timestamp);
		return intent;
	}

	@Test
	public void missingIndexFileIsAnErrorOnlyForAPlainLoad() throws Exception {
		AudioCacheService cache = service(AudioCacheService.class);
		// Merging a missing file sends no ERROR and records notfound_ plus the file name in the
		// AudioCacheService preferences.
		cache.mergeAndDelete("screen_cache.dat");
		deliver();
		assertFalse(actions().contains("AudioCache.broadcast.ERROR"));
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_screen_cache.dat", false));

		// A plain LOAD_CACHE of a missing rt.dat does broadcast ERROR, and leaves no map
		// registered for it.
		app.startService(cacheIntent("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "rt.dat"));
		deliver();
		assertTrue(actions().contains("AudioCache.broadcast.ERROR"));
		assertNull(AudioCacheService.getCache("rt.dat"));
	}

	@Test
	public void mergeAndDeleteFoldsScreenCacheIntoCurrentOnce() throws Exception {
		// The screen file has a as cached and c as queued, and the current cache has b as queued
		// and c as kept. After the merge, a and c read as downloaded and b stays in the cache.
		AudioCacheMap screen = new AudioCacheMap();
		screen.setCached("http://host/a.mp3", true);
		screen.setStatus("http://host/c.mp3", CacheState.QUEUED);
		screen.save(app, "screen_cache.dat", null);
		AudioCacheService cache = service(AudioCacheService.class);
		cache.setCurrentCache("audio_cache.dat");
		deliver();
		cache.setStatus("http://host/b.mp3", CacheState.QUEUED);
		cache.setKeep("http://host/c.mp3", true);

		cache.mergeAndDelete("screen_cache.dat");
		deliver();

		assertTrue(cache.isDownloaded("http://host/a.mp3"));
		assertTrue(cache.isInCache("http://host/b.mp3"));
		assertTrue(cache.isDownloaded("http://host/c.mp3"));
		assertTrue(AudioCacheService.getCache("audio_cache.dat").contains("http://host/b.mp3"));
		assertFalse(app.getFileStreamPath("screen_cache.dat").exists());
		assertTrue(actions().contains("AudioCache.broadcast.LOADED"));

		// The screen file was deleted by the first merge, so a second merge starts no service at
		// all.
		cache.mergeAndDelete("screen_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}
}
