package com.mivorio.dev513556.app473897;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html) and parses it. A failure
 * goes to the listener's onError with the stream's url, then onLoaded(null).
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
	/** The server could not be reached or the address is wrong. */
	public static final int ERROR_CONNECTION = -1;
	/** The server answered with an HTTP error. */
	public static final int ERROR_HTTP = -2;
	/** The status page does not hold the seven Shoutcast fields. */
	public static final int ERROR_PARSE = -3;

	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_PAGE_BYTES = 16384;

	private String url;
	private int error;

	public RemoteMetadataTask(StreamInfoListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Keeps the stream's scheme, host and port, and replaces the path with /7.html. A port
			// of -1 means the scheme's default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Shoutcast serves the stream itself to anything that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_HTTP;
				return null;
			}
			StreamInfo info = parseStatus(read(connection.getInputStream()));
			if (info == null) {
				error = ERROR_PARSE;
			}
			return info;
		} catch (IOException e) {
			error = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(url, error);
		}
		super.onPostExecute(info);
	}

	/**
	 * Parses the body of a Shoutcast 7.html page: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
	 * MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE (which may hold commas). Null when the
	 * page does not hold them.
	 */
	static StreamInfo parseStatus(String page) {
		String body = page;
		// The match is case-insensitive, and the text between <body> and </body> is taken; a page
		// without <body> is parsed whole.
		int start = page.toLowerCase().indexOf("<body>");
		if (start >= 0) {
			body = page.substring(start + "<body>".length());
			int end = body.toLowerCase().indexOf("</body>");
			if (end >= 0) {
				body = body.substring(0, end);
			}
		}
		// The limit of 7 keeps commas inside the song title. Example: "5,1,9,100,7,128,Artist,
		// Song" gives the title "Artist, Song".
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			// The page order differs from the constructor's, which takes status, current, unique,
			// peak, max, bitrate, then title.
			return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
					Html.fromHtml(fields[6]).toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Reading stops once 16384 bytes are held; the last read can overshoot by less than
			// one 4096-byte buffer.
			while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
