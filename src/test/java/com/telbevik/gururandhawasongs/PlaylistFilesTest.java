/*
 * Exercises Playlist.PlaylistBuilder as it expands M3U and PLS files fetched from a local HTTP
 * server, how cancellation stops both expanding and writing, and how PlaylistFile writes a
 * playlist and reads it back. The server starts on the first serve() call and gets one context per
 * path. It is stopped after each test only if it was started.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Expanding playlist files, and the saved playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * The builder is a field so that the handler for slow.m3u can cancel it while it is fetching.
	 */
	private Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);

	/**
	 * Starts the server on a free port at the first call, registers path to answer with body in
	 * UTF-8, and returns the full URL. A path ending in slow.m3u cancels builder before it
	 * answers.
	 */
	private String serve(String path, String body) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			if (path.endsWith("slow.m3u")) {
				builder.cancel();
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static String[] strings(String... values) {
		return values;
	}

	@Test
	public void playlistFilesOnThisMachineExpandIntoTheirTracks() throws IOException {
		// Comment lines and the blank line yield no tracks, and EXTINF supplies titles. A relative
		// file resolves against the list's URL, so ../other/second.ogg becomes base +
		// /other/second.ogg. A line with no EXTINF takes its file name as title, and the -1 length
		// is expected to give STREAM.
		String m3u = serve("/lists/radio.m3u", "#EXTM3U\n# a comment\n#EXTINF:123,First Song\nfirst.ogg\n\n"
				+ "#EXTINF:-1,Live Radio\nhttp://localhost:9/stream\n../other/second.ogg\n");
		// The PLS entries come out of order and must be placed by number, File1 before File2.
		// Length1=-1 is expected to make One a STREAM while Two stays URL.
		String pls = serve("/lists/radio.pls", "[playlist]\n; a comment\nFile2=two.ogg\nTitle2=Two\n"
				+ "File1=one.ogg\nTitle1=One\nLength1=-1\nNumberOfEntries=2\n");
		// The four arrays run in parallel, giving each playlist file's location, title,
		// description and type; the description "p" must pass on to the PLS file's tracks.
		Playlist playlist = builder.addTracks(strings(m3u, pls), strings("M3U", "PLS"), strings("m", "p"),
				strings("PLAYLIST", "PLAYLIST")).build();
		// base is the server URL up to /lists/, that is, scheme, host and port.
		String base = m3u.substring(0, m3u.indexOf("/lists/"));

		// Three tracks from the M3U plus two from the PLS make 5.
		assertEquals(5, playlist.size());
		assertItem(playlist.getItem(0), base + "/lists/first.ogg", "First Song", AudioItem.Source.URL);
		assertItem(playlist.getItem(1), "http://localhost:9/stream", "Live Radio", AudioItem.Source.STREAM);
		assertItem(playlist.getItem(2), base + "/other/second.ogg", "second.ogg", AudioItem.Source.URL);
		assertItem(playlist.getItem(3), base + "/lists/one.ogg", "One", AudioItem.Source.STREAM);
		assertItem(playlist.getItem(4), base + "/lists/two.ogg", "Two", AudioItem.Source.URL);
		assertEquals("p", playlist.getItem(4).description);
	}

	private static void assertItem(AudioItem item, String uri, String title, AudioItem.Source source) {
		assertEquals(uri, item.uri);
		assertEquals(title, item.title);
		assertEquals(source, item.source);
	}

	@Test
	public void cancellingStopsExpandingAndWriting() throws IOException {
		String slow = serve("/slow.m3u", "one.ogg\n");
		// Once the server handler has cancelled the builder, build returns null.
		assertNull(builder.addTracks(strings(slow), strings("Slow"), strings(""), strings("PLAYLIST")).build());
		assertTrue(builder.isCancelled());

		// The kept file holds the 2 bytes "{}". A write whose action is CANCEL must throw
		// IOException and leave those 2 bytes as they were.
		File saved = new File(app.getFilesDir(), "kept.json");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write("{}".getBytes("UTF-8"));
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("a", "A").build());
		file.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
		try {
			file.write(app, "kept.json");
			// This line is reached only if the cancelled write returned normally.
			throw new AssertionError("a cancelled write went on");
		} catch (IOException expected) {
			assertEquals(2, saved.length());
		}
	}

	@Test
	public void aSavedPlaylistReadsBackTheSame() throws IOException {
		// The builder takes the folder first and the title second, as the read-back assertions
		// below confirm.
		Playlist.PlaylistBuilder tracks = new Playlist.PlaylistBuilder("Audio1/list", "Songs");
		tracks.author = "Author";
		tracks.updated = "2026-12-01";
		tracks.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		tracks.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist playlist = tracks.addTracks(strings("a.ogg", "http://localhost:9/live"), strings("A", "Live"),
				strings("first", "second"), strings("ASSET", "STREAM")).build();
		playlist.getItem(0).artist = "Artist";
		new Playlist.PlaylistFile(playlist).write(app, "round.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(app, "round.json");
		Playlist read = file.read(app);
		assertTrue(read.matches(playlist));
		assertEquals("Songs", read.title);
		assertEquals("Author", read.author);
		assertEquals("2026-12-01", read.updated);
		assertEquals("Audio1/list", read.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals("Artist", read.getItem(0).artist);
		assertEquals(AudioItem.Source.STREAM, read.getItem(1).source);

		// A truncated JSON file must be reported through hasError after open.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"))) {
			out.write("{\"tracks\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
		broken.open(app, "broken.json");
		assertTrue(broken.hasError());
	}
}
