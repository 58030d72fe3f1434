package com.telbevik.gururandhawasongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its status page (/7.html) and reads the listener counts,
 * bitrate and song title from it.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	/** The answer was not an html page. */
	static final int NOT_A_STATUS_PAGE = -1;
	/** The server could not be asked. */
	static final int UNREACHABLE = -2;
	/** The page did not hold the seven status fields. */
	static final int SHORT_STATUS = -3;

	public interface ProgressListener {
		void onResult(AudioTrack track);

		void onStatus(String uri, int status);
	}

	private final ProgressListener listener;
	private String uri;
	/**
	 * 0 means no problem; only a nonzero code is reported to the listener.
	 */
	private int status;

	public RemoteInfoTask(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris) {
		uri = uris[0];
		try {
			URL stream = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// The status page is only served to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				return parse(Playlist.readText(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			status = UNREACHABLE;
			return AudioTrack.empty();
		}
	}

	/**
	 * Reads "current,online,peak,max,unique,bitrate,song title" from the page's body; sets status
	 * and answers AudioTrack.empty() when the page is not a status page.
	 */
	AudioTrack parse(String html) {
		String lower = html.toLowerCase(Locale.US);
		int body = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (body == -1 || end < body) {
			status = NOT_A_STATUS_PAGE;
			return AudioTrack.empty();
		}
		// 6 is the length of "<body>". The limit of 7 keeps commas in the song title, e.g.
		// "3,1,9,50,7,128,A, B" gives the title "A, B".
		String[] fields = html.substring(body + 6, end).split(",", 7);
		try {
			if (fields.length < 7) {
				// Too few fields are treated like a field that is not a number.
				throw new NumberFormatException();
			}
			AudioTrack track = new AudioTrack(fields[6].trim());
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.online = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.uniqueListeners = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
			return track;
		} catch (NumberFormatException e) {
			status = SHORT_STATUS;
			return AudioTrack.empty();
		}
	}

	@Override
	protected void onPostExecute(Object track) {
		if (status != 0) {
			listener.onStatus(uri, status);
		}
		// onResult() is always called, with an empty track when asking failed.
		listener.onResult((AudioTrack) track);
	}
}
