/*
 * Drives AudioCacheService against a local HTTP server that starts on a free port before each test
 * and stops after it. Each test sends action intents straight to the service's onStartCommand,
 * lets AndroidSystem deliver the services those start and run the main thread, and then checks the
 * cache status, the files on disk and the order of the cache broadcasts. The server answers every
 * path with the same 100000-byte body: as text/html when the path ends in .html, and as audio/ogg
 * otherwise. When the cancelling field is set, the server cancels the download partway through the
 * body.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService downloads, deletes, saves and loads its cache. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String BASE = "com.telbevik.gururandhawasongs.";
	private final AndroidSystem system = new AndroidSystem();
	/**
	 * Every request is answered with these 100000 zero bytes, so a finished download is exactly
	 * this long.
	 */
	private final byte[] song = new byte[100000];
	private HttpServer server;
	/**
	 * Only aCancelledDownloadLeavesNoFile sets this; while it is null the server writes the whole
	 * body without pausing.
	 */
	private FileDownloader cancelling;

	@Before
	public void serve() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port; url() reads the chosen port back from the
		// bound address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/ogg");
			// The full length is announced up front, so the client expects 100000 bytes even while
			// the body pauses after its first block.
			exchange.sendResponseHeaders(200, song.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 8192 bytes are written and flushed before any cancel is sent, so the
				// download is under way when CANCEL arrives.
				out.write(song, 0, 8192);
				out.flush();
				if (cancelling != null) {
					// CANCEL for the /cancelled.ogg URL goes straight to the downloader instance
					// from the server's thread. The server then waits 200 ms before writing the
					// remaining 100000 - 8192 = 91808 bytes.
					cancelling.onStartCommand(new Intent(BASE + "FileDownloader.action.CANCEL")
							.putExtra(BASE + "extra.FROM_URI", url("/cancelled.ogg")), 0, 2);
					Thread.sleep(200);
				}
				out.write(song, 8192, song.length - 8192);
			} catch (InterruptedException e) {
				// The handler may throw only IOException, so an interrupted sleep is wrapped in
				// one.
				throw new IOException(e);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Sends one action with one string extra to the given service, then lets system.run() deliver
	 * the intents that this starts. For example, ("DOWNLOAD", "FROM_URI", uri) becomes action BASE
	 * + "AudioCache.action.DOWNLOAD" with the extra BASE + "extra.FROM_URI".
	 */
	private void command(AudioCacheService service, String action, String extra, String value) {
		service.onStartCommand(new Intent(BASE + "AudioCache.action." + action).putExtra(BASE + "extra." + extra, value), 0, 1);
		system.run();
	}

	/**
	 * Keeps the last dotted segment of each AudioCache broadcast in send order and drops
	 * STATUS_CHANGE; for example, "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
	 */
	private List<String> cacheBroadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent sent : shadowOf(system.app).getBroadcastIntents()) {
			if (sent.getAction().startsWith(BASE + "AudioCache.broadcast.") && !sent.getAction().endsWith("STATUS_CHANGE")) {
				names.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	/**
	 * Polls at most 200 times, 10 ms apart, for about 2 seconds, idling the main thread each time.
	 * On timeout it returns without failing and leaves the assertions that follow to fail.
	 */
	private void awaitDeleted(String uri) throws InterruptedException {
		for (int i = 0; i < 200 && system.cacheService.isCached(uri); i++) {
			Thread.sleep(10);
			system.idle();
		}
	}

	@Test
	public void aDownloadIsCachedOnceAndDeletedOnRequest() throws InterruptedException {
		String uri = url("/song.ogg");
		// The download itself runs in the FileDownloader service that command's system.run()
		// delivers.
		command(system.cacheService, "DOWNLOAD", "FROM_URI", uri);
		File file = new File(system.cacheService.getFilePath(uri));
		assertEquals(song.length, file.length());
		assertEquals(new File(system.cacheService.getCachePath()), file.getParentFile());
		assertEquals(CacheItem.CacheState.DOWNLOADED, system.cacheService.getStatus(uri));

		// A second DOWNLOAD of a uri already cached must leave it READY and add ALREADY_IN_CACHE,
		// not a second DOWNLOADING.
		command(system.cacheService, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(CacheItem.CacheState.READY, system.cacheService.getStatus(uri));

		command(system.cacheService, "DELETE", "FROM_URI", uri);
		// command returning does not count as the delete having finished; isCached is polled until
		// it turns false.
		awaitDeleted(uri);
		assertFalse(file.exists());
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), cacheBroadcasts());
	}

	@Test
	public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() throws InterruptedException {
		String uri = url("/song.ogg");
		command(system.cacheService, "DOWNLOAD", "FROM_URI", uri);
		File file = new File(system.cacheService.getFilePath(uri));
		// The DELETE goes in without system.run and onDestroy follows at once, so the delete may
		// end after the service is gone. The loop then waits up to about 2 s for DELETED to be
		// broadcast.
		system.cacheService.onStartCommand(new Intent(BASE + "AudioCache.action.DELETE").putExtra(BASE + "extra.FROM_URI", uri), 0, 1);
		system.cacheService.onDestroy();
		for (int i = 0; i < 200 && !cacheBroadcasts().contains("DELETED"); i++) {
			Thread.sleep(10);
			system.idle();
		}
		assertFalse(file.exists());
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "DELETED"), cacheBroadcasts());
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		// The .html path makes the server answer text/html, which must end in ERROR with no file
		// left behind.
		String uri = url("/error.html");
		command(system.cacheService, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(CacheItem.CacheState.ERROR, system.cacheService.getStatus(uri));
		assertFalse(new File(system.cacheService.getFilePath(uri)).exists());
		assertEquals(List.of("ERROR"), cacheBroadcasts());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() {
		String uri = url("/cancelled.ogg");
		// The started download intent is handled here by hand rather than by system.run, so that
		// cancelling is set before onHandleIntent makes the request.
		system.cacheService.startDownload(uri, false, false);
		Intent download = shadowOf(system.app).getNextStartedService();
		cancelling = Robolectric.buildService(FileDownloader.class, download).create().get();
		cancelling.onHandleIntent(download);
		system.idle();
		assertEquals(CacheItem.CacheState.CANCELLED, system.cacheService.getStatus(uri));
		assertFalse(new File(system.cacheService.getFilePath(uri)).exists());
		// Neither the finished file nor its ".part" file may remain.
		assertFalse(new File(system.cacheService.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void aSavedCacheLoadsInANewServiceAndAFileNeverSavedLoadsEmpty() {
		String uri = url("/song.ogg");
		command(system.cacheService, "DOWNLOAD", "FROM_URI", uri);
		command(system.cacheService, "SAVE_CACHE", "FILENAME", "test_cache.dat");

		// A separate service instance that loads the saved file must know the uri and give the
		// same file path.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		command(next, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		assertTrue(next.isCached(uri));
		assertEquals(system.cacheService.getFilePath(uri), next.getFilePath(uri));

		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// Loading a file that was never saved still broadcasts LOADED and leaves the cache empty,
		// which is why the list ends with two LOADED.
		command(fresh, "LOAD_CACHE", "FILENAME", "never_saved.dat");
		assertFalse(fresh.containsItem(uri));
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED", "LOADED"), cacheBroadcasts());
	}
}
