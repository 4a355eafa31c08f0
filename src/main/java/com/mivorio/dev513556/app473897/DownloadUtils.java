package com.mivorio.dev513556.app473897;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file.
 */
public final class DownloadUtils {

	/** Sizes the reads, learns the total size and is polled after each read. */
	public interface ProgressListener {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		/** Polled with the bytes downloaded so far; true stops the download. */
		boolean isCancelled(long bytesDownloaded);
	}

	private static final int TIMEOUT_MILLIS = 30000;

	private DownloadUtils() {
	}

	/**
	 * Downloads into a temporary file beside the destination, which replaces the destination only
	 * when complete. An HTTP error status or a response of an unacceptable MIME type (compared
	 * without its parameters) throws an IOException before anything is written. A cancelled
	 * download leaves no file.
	 *
	 * @param acceptHeader          the Accept: header to send, or null
	 * @param unacceptableMimeTypes MIME types that are refused, or null
	 */
	public static void download(String from, File destination, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		URLConnection connection = new URL(from).openConnection();
		// Each timeout limits a single connect or a single wait for data, not the whole download.
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		if (acceptHeader != null  &&  acceptHeader.length() > 0) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			if (connection instanceof HttpURLConnection) {
				// getResponseCode() makes the request, so a status of 400 or more fails before any
				// file is created.
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status >= 400) {
					throw new IOException("HTTP " + status + " for " + from);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null  &&  unacceptableMimeTypes != null) {
				// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + from);
					}
				}
			}

			// This is -1 when the server sends no length, and the listener gets that value
			// unchanged.
			long totalBytes = connection.getContentLengthLong();
			if (listener != null) {
				listener.setTotalBytes(totalBytes);
			}
			int bufferSize = listener != null ? listener.getBufferSize() : 64 * 1024;
			File parent = destination.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			// Writing to "<destination>.part" keeps an existing destination intact until a
			// complete download replaces it.
			File temp = new File(destination.getPath() + ".part");
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[bufferSize];
				long bytesDownloaded = 0;
				int filled;
				do {
					// A read may return less than asked; fill the buffer before the next poll
					filled = 0;
					int read;
					while (filled < buffer.length  &&  (read = in.read(buffer, filled, buffer.length - filled)) > 0) {
						filled += read;
					}
					out.write(buffer, 0, filled);
					bytesDownloaded += filled;
					if (listener != null  &&  listener.isCancelled(bytesDownloaded)) {
						// Returning here skips the rename. complete stays false, so the finally
						// block deletes the part file.
						return;
					}
				} while (filled == buffer.length);
				complete = true;
			} finally {
				in.close();
				out.close();
				if (!complete) {
					temp.delete();
				}
			}
			// This reads as (exists && !delete) || !rename: the old file must be gone before the
			// rename, and a failed rename leaves no part file.
			if (destination.exists()  &&  !destination.delete()  ||  !temp.renameTo(destination)) {
				temp.delete();
				throw new IOException("Unable to write " + destination);
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
