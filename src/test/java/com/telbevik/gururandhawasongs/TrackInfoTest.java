/*
 * Robolectric tests for the track info dialog opened with context-menu group 6. The cases are
 * asset tracks whose tags come from ShadowMediaMetadataRetriever, tracks without tags, a screen
 * recreated while info loads, live streams, and an asset that cannot be opened. Live stream status
 * comes from a local HttpServer on localhost:8765. It answers only /7.html and counts each request
 * in statusRequests, and @After stops it. awaitInfo polls until an AlertDialog shows. It turns the
 * dialog's title and visible sections into strings, so each test compares one list. read drives
 * RemoteInfoTask directly against a page on a free port.
 */
package com.telbevik.gururandhawasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's track info: tags, live stream status and the item's own info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AndroidSystem system = new AndroidSystem();
	/**
	 * Incremented on the server's handler thread and read on the test thread, hence atomic.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	private HttpServer server;

	@After
	public void stopServer() {
		// Null when the test started no server.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the status page at the placeholder live stream's address, or at any free port. */
	private int serveStatusPage(int port, String page) throws IOException {
		// Port 0 asks for any free port. A backlog of 0 lets HttpServer use the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// The stream URI in read ends in /stream, yet requests arrive here. So the status reader
		// asks for /7.html on the stream's host.
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] bytes = page.getBytes("UTF-8");
			// Sending the exact length gives the response a fixed Content-Length.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Returns the bound port, which is the free port chosen when 0 was asked for.
		return server.getAddress().getPort();
	}

	private static void chooseTrackInfo(Activity screen, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		// Unlike SoundAndShareTest.choose, nothing is run here; awaitInfo idles while it waits.
		item.setGroupId(6);
		screen.onContextItemSelected(item);
	}

	/** Waits for the info dialog and gives its title, then each section shown as "id: text". */
	private List<String> awaitInfo() throws InterruptedException {
		// Up to 200 rounds 20 ms apart, about four seconds, since info may arrive from a
		// background thread or the local server.
		for (int i = 0; i < 200; i++) {
			system.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// isShowing skips a dismissed dialog from an earlier choice, which getLatestDialog
			// still returns.
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				List<String> shown = new ArrayList<String>();
				shown.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
				int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
				String[] names = {"artist", "album", "year", "stream", "description"};
				for (int j = 0; j < texts.length; j++) {
					TextView text = (TextView) dialog.findViewById(texts[j]);
					// Hidden sections are left out, so each list holds only what the user would
					// see, in fixed order.
					if (text.getVisibility() == View.VISIBLE) {
						shown.add(names[j] + ": " + text.getText());
					}
				}
				return shown;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	@Test
	public void anAssetTracksTagsShow() throws Exception {
		// Keys the data source only by offset, so the source built below from the same asset
		// matches the one the app's retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		Audio305585 screen = system.launch(Audio305585.class);
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio305585/playlist_788368_702461_305585/tone_a.ogg");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		chooseTrackInfo(screen, 0);
		// Tags fill artist, album and year, and the row's own description still follows.
		assertEquals(List.of("Tone A", "artist: Placeholder Artist", "album: Placeholder Album", "year: 2024",
				"description: A one-second placeholder tone"), awaitInfo());
	}

	@Test
	public void withoutTagsTheTracksOwnTitleAndDescriptionShow() throws Exception {
		Audio305611 screen = system.launch(Audio305611.class);
		chooseTrackInfo(screen, 1);
		// No metadata is registered, so only the row's own title and description remain.
		assertEquals(List.of("Tone G", "description: A one-second placeholder tone"), awaitInfo());
	}

	@Test
	public void turningTheScreenWhileAnAssetsInfoLoadsAndItsPlaylistIsNotBackYetStillShowsIt() throws Exception {
		// setup() takes the screen through create, start and resume, and the controller allows
		// recreate() below.
		ActivityController<Audio305948> controller = Robolectric.buildActivity(Audio305948.class).setup();
		system.run();
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are collected instead of run, so the info load is still pending when the
		// screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		chooseTrackInfo(controller.get(), 0);
		controller.recreate();
		// The platform shows a restored managed dialog again; Robolectric keeps none, so it is
		// shown here, before the playlist the new screen asked for has loaded.
		controller.get().showDialog(3);
		// The held tasks run only after the new screen has shown the dialog.
		held.forEach(Runnable::run);
		system.run();
		assertEquals(List.of("Tone D", "description: A one-second placeholder tone"), awaitInfo());
	}

	@Test
	public void aLiveStreamShowsItsServersStatus() throws Exception {
		// The body is comma-separated: current listeners, online flag, peak, maximum, unique,
		// bitrate, then a title that keeps its own commas. Here that gives 12, 1, 40, 100, 30 and
		// 128, with "Song, Title" as the title.
		serveStatusPage(8765, "<html><body>12,1,40,100,30,128,Song, Title</body></html>");
		Audio305948 screen = system.launch(Audio305948.class);
		chooseTrackInfo(screen, 3);
		// Expected texts are joined with the platform line separator, the same one the dialog text
		// is compared against.
		String line = System.getProperty("line.separator");
		assertEquals(List.of("Live radio" + line + line + "Song, Title",
				"stream: The stream is online" + line + "Listeners: 12 (30 unique)" + line + "Peak listeners: 40" + line
						+ "Maximum listeners: 100" + line + "Bitrate: 128 kbps",
				"description: A placeholder live stream on this machine"), awaitInfo());
	}

	@Test
	public void aServerAnsweringWithAnOrdinaryPageIsNotAskedAgain() throws Exception {
		serveStatusPage(8765, "<html><head><title>Radio</title></head><body><h1>Welcome</h1></body></html>");
		Audio305585 screen = system.launch(Audio305585.class);
		List<String> titleOnly = List.of("Live radio", "description: A placeholder live stream on this machine");
		chooseTrackInfo(screen, 2);
		assertEquals(titleOnly, awaitInfo());
		ShadowDialog.getLatestDialog().dismiss();
		chooseTrackInfo(screen, 2);
		assertEquals(titleOnly, awaitInfo());
		// Two dialogs but one request: after the ordinary page, the server is not asked again.
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
		// A saved playlist points at an asset missing from the app, so the dialog falls back to
		// the item's own title and description.
		try (FileOutputStream out = new FileOutputStream(system.app.getFilesDir() + "/Audio305948_playlist.json")) {
			out.write(("{\"id\":\"Audio305948/playlist_788368_702461_305948\",\"folder\":\"Audio305948/playlist_788368_702461_305948\","
					+ "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"uri\":\"gone.ogg\","
					+ "\"title\":\"Gone\",\"description\":\"Not in the app\",\"source\":\"ASSET\"}]}").getBytes("UTF-8"));
		}
		Audio305948 screen = system.launch(Audio305948.class);
		chooseTrackInfo(screen, 0);
		assertEquals(List.of("Gone", "description: Not in the app"), awaitInfo());
	}

	@Test
	public void theStatusPageReaderTellsGoodShortAndOtherAnswersApart() throws Exception {
		// Seven fields parse in order; for example "5,1,9,50,7,64,A, B" gives listeners 5, online
		// 1, peak 9, max 50, unique 7, bitrate 64, title "A, B".
		assertEquals("A, B 5 1 9 50 7 64", read("<html><body>5,1,9,50,7,64,A, B</body></html>"));
		// Three fields are too few, so the task reports status -3 and adds no track.
		assertEquals("onStatus -3 ", read("<html><body>5,1,9</body></html>"));
		// An answer that is not an HTML page reports status -1.
		assertEquals("onStatus -1 ", read("ICY 404 Resource Not Found"));
	}

	private String read(String page) throws Exception {
		int port = serveStatusPage(0, page);
		String stream = "http://localhost:" + port + "/stream";
		StringBuilder result = new StringBuilder();
		new RemoteInfoTask(new RemoteInfoTask.ProgressListener() {
			@Override
			public void onResult(AudioTrack track) {
				// empty() is compared by identity, so only a parsed track is appended.
				if (track != AudioTrack.empty()) {
					result.append(track.getInfoText() + " " + track.currentListeners + " " + track.online + " "
							+ track.peakListeners + " " + track.maxListeners + " " + track.uniqueListeners + " " + track.bitrate);
				}
			}

			@Override
			public void onStatus(String uri, int status) {
				// Status callbacks must name the stream URI they were given.
				assertEquals(stream, uri);
				result.append("onStatus " + status + " ");
			}
		}).execute(stream).get();
		system.idle();
		// The server field is replaced on each call, while @After stops only the last one, so each
		// call stops its own.
		server.stop(0);
		return result.toString();
	}
}
