package com.mivorio.dev513556.app473897.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in helper, not app code: reads an ogg vorbis file's comment tags, sample rate and length,
 * as a phone's media framework and a radio server do. Used by the live-stream stand-in
 * (LiveStreamServer) and by the tests' phone set-up.
 */
public final class OggVorbisFile {
	/** Comment tags by upper-case name (TITLE, ARTIST, ALBUM, DATE...). */
	public final Map<String, String> tags = new LinkedHashMap<>();
	public final int sampleRate;
	/** Granule position of the last page: the number of samples. */
	public final long samples;

	public OggVorbisFile(byte[] data) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[][] headers = new byte[2][];
		int found = 0;
		long lastGranule = 0;
		int pos = 0;
		while (pos + 27 <= data.length) {
			if (data[pos] != 'O' || data[pos + 1] != 'g' || data[pos + 2] != 'g' || data[pos + 3] != 'S') {
				throw new IOException("Not an ogg page at " + pos);
			}
			lastGranule = le(data, pos + 6, 8);
			int segments = data[pos + 26] & 0xff;
			int body = pos + 27 + segments;
			for (int i = 0; i < segments; i++) {
				int lacing = data[pos + 27 + i] & 0xff;
				if (found < 2) {
					packet.write(data, body, Math.min(lacing, data.length - body));
					if (lacing < 255) {
						headers[found++] = packet.toByteArray();
						packet.reset();
					}
				}
				body += lacing;
			}
			pos = body;
		}
		if (found < 2 || headers[0].length < 16 || headers[0][0] != 1 || headers[1][0] != 3) {
			throw new IOException("No vorbis headers");
		}
		sampleRate = (int) le(headers[0], 12, 4);
		samples = lastGranule;
		byte[] comments = headers[1];
		int at = 7;
		at += 4 + (int) le(comments, at, 4);
		long count = le(comments, at, 4);
		at += 4;
		for (long i = 0; i < count && at + 4 <= comments.length; i++) {
			int length = (int) le(comments, at, 4);
			String comment = new String(comments, at + 4, length, StandardCharsets.UTF_8);
			at += 4 + length;
			int equals = comment.indexOf('=');
			if (equals > 0) {
				tags.put(comment.substring(0, equals).toUpperCase(Locale.ROOT), comment.substring(equals + 1));
			}
		}
	}

	/** Play time in seconds. */
	public double seconds() {
		return sampleRate > 0 ? (double) samples / sampleRate : 0;
	}

	private static long le(byte[] data, int offset, int size) {
		long value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}
}
