package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.mivorio.dev513556.app473897.stubs.LiveStreamServer;
import com.mivorio.dev513556.app473897.stubs.OggVorbisFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<String> errors = new ArrayList<>();
	private boolean loaded;
	private StreamInfo result;
	private final StreamInfoListener listener = new StreamInfoListener() {
		@Override
		public void onLoaded(StreamInfo info) {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			loaded = true;
			result = info;
		}

		@Override
		public void onError(String url, int code) {
			assertEquals(false, loaded);
			errors.add(url + " " + code);
		}
	};
	private Path asset;
	private Map<String, String> tags;

	@Before
	public void setUp() throws Exception {
		PhoneTags.install();
		try (Stream<Path> files = Files.walk(new File("src/main/assets").toPath())) {
			asset = files.filter(p -> p.toString().endsWith(".ogg")).sorted().findFirst().orElse(null);
		}
		assumeTrue("no bundled ogg asset yet", asset != null);
		tags = new OggVorbisFile(Files.readAllBytes(asset)).tags;
	}

	@After
	public void tearDown() {
		LiveStreamServer.stop();
	}

	/** Runs the task as a screen does and waits for what reaches its listener on the main thread. */
	@SafeVarargs
	private final <P> StreamInfo run(TrackInfoTask<P> task, P... params) throws Exception {
		task.execute(params);
		for (int i = 0; i < 1000 && !loaded; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, loaded);
		return result;
	}

	private void assertTags(StreamInfo info) {
		assertEquals(tags.get("TITLE"), info.title);
		assertEquals(tags.get("ARTIST"), info.artist);
		assertEquals(tags.get("ALBUM"), info.album);
		assertEquals(tags.get("DATE"), info.year);
	}

	@Test
	public void assetTaskReadsTheBundledFilesTags() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = new File("src/main/assets").toPath().relativize(asset).toString();
		assertTags(run(new AssetMetadataTask(listener), context.getAssets().openFd(path)));
	}

	@Test
	public void streamTaskReadsADownloadedFilesTags() throws Exception {
		File file = File.createTempFile("download", ".ogg");
		Files.copy(asset, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PhoneTags.tag(file.getAbsolutePath(), file);
		assertTags(run(new StreamMetadataTask(listener), file.getAbsolutePath()));
	}

	@Test
	public void aFileWithoutTagsGivesTheEmptyInfo() throws Exception {
		assertSame(StreamInfo.empty(), run(new StreamMetadataTask(listener), "/nowhere/untagged.ogg"));
	}

	@Test
	public void remoteTaskReadsTheLiveServersStatus() throws Exception {
		LiveStreamServer.start(0, asset.toFile());
		String url = "http://127.0.0.1:" + LiveStreamServer.getPort() + "/stream";
		try (Socket listenerSocket = new Socket("127.0.0.1", LiveStreamServer.getPort())) {
			listenerSocket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
			// Once the stream's header arrives, the server counts this listener.
			assertEquals(true, listenerSocket.getInputStream().read(new byte[256]) > 0);
			StreamInfo info = run(new RemoteMetadataTask(listener), url);
			assertEquals(1, info.status);
			assertEquals(1, info.currentListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(1, info.peakListeners);
			assertEquals(32, info.maxListeners);
			assertEquals(true, info.bitrate > 0);
			assertEquals(tags.get("TITLE"), info.getNowPlaying());
		}
	}

	@Test
	public void statusPageParse() {
		StreamInfo info = RemoteMetadataTask.parseStatus("<html><meta http-equiv=\"Pragma\" content=\"no-cache\">"
				+ "</head><body>7,1,12,100,5,128,Tom &amp; Jerry, live</body></html>");
		assertEquals(7, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(12, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Tom & Jerry, live", info.getNowPlaying());
		assertNull(RemoteMetadataTask.parseStatus("<html><body>Not found</body></html>"));
		assertNull(RemoteMetadataTask.parseStatus("<html><body>a,b,c,d,e,f,g</body></html>"));
	}

	@Test
	public void unreachableServerReportsTheStreamThenNull() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/stream";
		assertNull(run(new RemoteMetadataTask(listener), url));
		assertEquals(url + " " + RemoteMetadataTask.ERROR_CONNECTION, errors.get(0));
	}
}
