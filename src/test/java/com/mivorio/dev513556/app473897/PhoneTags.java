package com.mivorio.dev513556.app473897;

import android.media.MediaMetadataRetriever;

import com.mivorio.dev513556.app473897.stubs.OggVorbisFile;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The phone's media framework for MediaMetadataRetriever under Robolectric: reads the vorbis tags
 * of every bundled ogg asset and of files handed to it, and answers them for the data source the
 * app sets (an asset's file descriptor, a path or an address). Called by the start and the tests.
 */
public final class PhoneTags {
	/** Bytes that tell the files apart: the ogg header pages, with serial number and tags. */
	private static final int KEY_BYTES = 512;

	private PhoneTags() {
	}

	/** Registers the tags of every ogg file under src/main/assets. */
	public static void install() throws IOException {
		// A descriptor is known by the bytes it starts with, as the phone would read them.
		DataSource.setFileDescriptorTransform(PhoneTags::contentKey);
		try (Stream<Path> files = Files.walk(new File("src/main/assets").toPath())) {
			// Only .ogg files are read; every other asset is skipped.
			for (Path path : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".ogg"))::iterator) {
				byte[] data = Files.readAllBytes(path);
				// Same key contentKey(fd, offset) gives for an asset opened by descriptor, since
				// both hash the first 512 bytes.
				register(contentKey(data), data);
			}
		}
	}

	/** Registers the tags of an ogg file for a path or address the app hands the retriever. */
	public static void tag(String dataSource, File ogg) throws IOException {
		// The key has to be exactly the string the app passes to setDataSource.
		register(dataSource, Files.readAllBytes(ogg.toPath()));
	}

	private static void register(String key, byte[] data) throws IOException {
		Map<String, String> tags = new OggVorbisFile(data).tags;
		put(key, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TITLE"));
		put(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
		put(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("ALBUM"));
		put(key, MediaMetadataRetriever.METADATA_KEY_DATE, tags.get("DATE"));
		put(key, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("YEAR"));
	}

	private static void put(String key, int metadataKey, String value) {
		// Tags a file lacks are not added, so the retriever returns nothing for them.
		if (value != null) {
			ShadowMediaMetadataRetriever.addMetadata(key, metadataKey, value);
		}
	}

	private static String contentKey(java.io.FileDescriptor fd, long offset) {
		ByteBuffer buffer = ByteBuffer.allocate(KEY_BYTES);
		try {
			// Positional reads leave the descriptor's own position alone.
			new FileInputStream(fd).getChannel().read(buffer, offset);
		} catch (IOException e) {
			// An unreadable descriptor gets a key nothing was registered under, so it has no tags.
			return fd + "@" + offset;
		}
		// position() is the number of bytes read: a 300-byte file hashes 300 bytes here, as it
		// does in contentKey(byte[]).
		return contentKey(Arrays.copyOf(buffer.array(), buffer.position()));
	}

	private static String contentKey(byte[] data) {
		return "ogg:" + Arrays.hashCode(Arrays.copyOf(data, Math.min(KEY_BYTES, data.length)));
	}
}
