package com.mivorio.dev513556.app473897.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in for the live radio (Shoutcast) server the live-stream tracks point at: a small HTTP
 * server on 127.0.0.1 (port 18000 unless told otherwise) that plays one ogg file in a loop at
 * /stream, paced at the file's bitrate, and answers /7.html with its own status (listeners
 * connected, peak, unique, max, bitrate, the title of what it plays).
 */
public final class LiveStreamServer {
	public static final int DEFAULT_PORT = 18000;
	private static final int MAX_LISTENERS = 32;

	private static LiveStreamServer running;

	private final ServerSocket serverSocket;
	private final byte[] audio;
	private final int bitrate;
	private final Set<Socket> clients = new HashSet<>();
	private final Set<InetAddress> uniqueListeners = new HashSet<>();
	private volatile String title;
	private int peakListeners;

	private LiveStreamServer(int port, File file) throws IOException {
		audio = Files.readAllBytes(file.toPath());
		OggVorbisFile ogg = new OggVorbisFile(audio);
		bitrate = ogg.seconds() > 0 ? (int) Math.max(1, Math.round(audio.length * 8 / ogg.seconds() / 1000)) : 128;
		String tag = ogg.tags.get("TITLE");
		title = tag != null ? tag : file.getName();
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "LiveStreamServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Starts on the port in the system property livestream.port (default 18000), playing the file
	 * in livestream.file or else the first ogg file under src/main/assets.
	 */
	public static synchronized void start() throws IOException {
		String file = System.getProperty("livestream.file");
		start(Integer.getInteger("livestream.port", DEFAULT_PORT),
				file != null ? new File(file) : firstOgg(new File("src/main/assets")));
	}

	/** Starts on the given port (0: any free one), playing the given ogg file. */
	public static synchronized void start(int port, File file) throws IOException {
		stop();
		running = new LiveStreamServer(port, file);
	}

	public static synchronized void stop() {
		if (running != null) {
			running.close();
			running = null;
		}
	}

	public static synchronized int getPort() {
		return running != null ? running.serverSocket.getLocalPort() : -1;
	}

	/** Changes the title the status page names. */
	public static synchronized void setTitle(String title) {
		if (running != null) {
			running.title = title;
		}
	}

	private static File firstOgg(File folder) throws IOException {
		try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
			return files.filter(p -> p.toString().toLowerCase().endsWith(".ogg")).sorted().findFirst()
					.orElseThrow(() -> new IOException("No ogg file under " + folder)).toFile();
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread handler = new Thread(() -> handle(socket), "LiveStreamServer client");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				// Closed by stop().
			}
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			String path = readRequestPath(s.getInputStream());
			OutputStream out = s.getOutputStream();
			if ("/7.html".equals(path)) {
				byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(page);
			} else if ("/stream".equals(path)) {
				stream(s, out);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
		} catch (IOException e) {
			// The client went away.
		}
	}

	private void stream(Socket socket, OutputStream out) throws IOException {
		synchronized (this) {
			// No listener is ever refused at MAX_LISTENERS, which only shows on the status page;
			// Shoutcast turns listeners away once full.
			clients.add(socket);
			uniqueListeners.add(socket.getInetAddress());
			peakListeners = Math.max(peakListeners, clients.size());
		}
		try {
			// A client's Icy-MetaData request is ignored and no song metadata is mixed into the
			// audio, unlike Shoutcast.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/ogg\r\nicy-br: " + bitrate + "\r\nicy-name: "
					+ title + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// A tenth of a second of audio at a time.
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			int pos = 0;
			while (!serverSocket.isClosed()) {
				int count = Math.min(chunk, audio.length - pos);
				out.write(audio, pos, count);
				out.flush();
				pos = (pos + count) % audio.length;
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				clients.remove(socket);
			}
		}
	}

	private synchronized String statusPage() {
		String song = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The second field, stream status, is always 1 here; a Shoutcast server gives 0 while no
		// source feeds it.
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + clients.size() + ",1,"
				+ peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + song
				+ "</body></html>";
	}

	private static String readRequestPath(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
				break;
			}
		}
		String[] request = head.toString().split(" ", 3);
		return request.length >= 2 ? request[1] : "";
	}

	private void close() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		synchronized (this) {
			for (Socket client : clients) {
				try {
					client.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
