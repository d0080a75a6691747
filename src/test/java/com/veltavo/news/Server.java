package com.veltavo.news;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import newsserver.NewsServer;

import static org.robolectric.Shadows.shadowOf;

/** The tests' content on the stand-in news server, which the app reaches through the proxy setting. */
class Server {
	static final String DATE = "Tue, 15 Dec 2026 10:30:00 GMT";
	static File root;
	private static HttpServer server;

	/** Serves dir, and points the JVM's http:// requests (the app's named hosts) at it. */
	static void serve(File dir) throws Exception {
		root = dir;
		server = NewsServer.start(root);
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/** Serves root (emptied) from now on: one server a run, since the proxy setting is the JVM's. */
	static void reset() throws Exception {
		if (server == null)
			serve(Files.createTempDirectory("news").toFile());
		for (File f : Files.walk(root.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().length() - a.getPath().length()).toArray(File[]::new))
			if (!f.equals(root))
				f.delete();
	}

	/** Holds the next request for path (on any host) until the latch given back is counted down, then answers 404. */
	static CountDownLatch hold(String path) {
		CountDownLatch latch = new CountDownLatch(1);
		server.createContext(path, exchange -> {
			server.removeContext(path);
			try {
				latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		return latch;
	}

	static void put(String hostAndPath, byte[] body) throws Exception {
		File f = new File(root, hostAndPath);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(body);
		}
	}

	/** The RSS of feed id with the items given. */
	static void feed(String id, String... items) throws Exception {
		put("news.example/rss/" + id + ".xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>" + id + "</title>"
				+ String.join("", items) + "</channel></rss>").getBytes("UTF-8"));
	}

	static String item(String guid, String title, String description) {
		return "<item><guid>" + guid + "</guid><title>" + title + "</title><link>http://news.example/story/" + guid + "</link>"
				+ "<description><![CDATA[" + description + "]]></description><pubDate>" + DATE + "</pubDate><author>Ann Writer</author>"
				+ "<media:thumbnail url=\"http://news.example/img/" + guid + ".png\"/></item>";
	}

	/** A video of the video server, as JSON; its images are at news.example/img/<id>s.png and <id>l.png. */
	static String video(String id, String title, int duration) {
		return "{\"_id\":\"" + id + "\",\"title\":\"" + title + "\",\"desc\":\"<b>About</b> " + title + "\",\"pubDate\":\"" + DATE
				+ "\",\"smallImageURL\":\"http://news.example/img/" + id + "s.png\",\"largeImageURL\":\"http://news.example/img/" + id
				+ "l.png\",\"streamingURL\":\"http://news.example/v/" + id + ".mp4\",\"duration\":" + duration + "}";
	}

	/** Serves a video-server document (playlists.json, playlist/<id>.json) holding the JSON objects given. */
	static void videos(String path, String... objects) throws Exception {
		put("news.example/video/" + path, ("[" + String.join(",", objects) + "]").getBytes("UTF-8"));
	}

	/** A small solid PNG at news.example/img/name. */
	static void image(String name) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		put("news.example/img/" + name, png.toByteArray());
	}

	/** Taps row of the side menu. */
	static void openMenuRow(MainActivity main, int row) {
		android.widget.ListView menu = main.menuListView;
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
	}

	/** Runs the main looper until done holds, for up to ten seconds (loaders work on their own threads). */
	static void until(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
