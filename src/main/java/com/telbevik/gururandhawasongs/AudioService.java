/*
 * A started and bound service that owns one MediaPlayer at a time for the current track of a
 * Playlist. Actions arrive through onStartCommand, move the playlist's index and call playCurrent,
 * which replaces the player and prepares it asynchronously; onPrepared starts playback, and
 * onCompletion either advances or stops. Each state change is copied into the playlist's
 * playbackState and broadcast with the state, player type and current item, alongside track,
 * position, now-playing text and error broadcasts. The prepared flag guards the position,
 * duration, seek and resume calls.
 */
package com.telbevik.gururandhawasongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, bound locally through ServiceBinder and
 * driven by the play, pause, stop, prev and next actions. Every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_BASE = "com.telbevik.gururandhawasongs.audio.action.";
	private static final String BROADCAST_BASE = "com.telbevik.gururandhawasongs.broadcast.";
	private static final String EXTRA_BASE = "com.telbevik.gururandhawasongs.extra.";

	/** The track a play action without a TRACK_INDEX extra starts from. */
	public int startIndex;
	private boolean playOnLoad;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private String nowPlaying;
	private int playerType;
	private PlaybackState playbackState = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// A player type extra replaces the remembered one; without it the last value is kept and
		// goes out with later state broadcasts.
		playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			play(intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", startIndex));
		} else if (action.equals(getPauseAction())) {
			// Pause acts only while playing, so a pause during preparing or after a stop does
			// nothing.
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setPlaybackState(PlaybackState.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getPrevAction())) {
			// The current item is played when previous() returns true or a current index is still
			// set; with neither, nothing happens.
			if (playlist != null && (playlist.previous() || playlist.getCurrentIndex() != -1)) {
				playCurrent();
			}
		} else if (action.equals(getNextAction())) {
			// When the playlist cannot advance, a next action stops playback.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			} else {
				stop();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_BASE + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_BASE + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_BASE + "STOP";
	}

	public String getPrevAction() {
		return ACTION_BASE + "PREV";
	}

	public String getNextAction() {
		return ACTION_BASE + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		// Handing over the same playlist again is ignored, so playback is not restarted.
		if (newPlaylist == playlist) {
			return;
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// The new playlist takes the service's state at once, and with playOnLoad set playback
			// starts at startIndex.
			playlist.playbackState = playbackState;
			if (playOnLoad) {
				play(startIndex);
			}
		}
	}

	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean hasTrack() {
		return prepared && currentItem != null;
	}

	/** The current track plays from the network rather than from the app or the device. */
	public boolean isStreaming() {
		return currentItem != null && (currentItem.source == AudioItem.Source.URL || currentItem.source == AudioItem.Source.STREAM);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlaying() {
		return nowPlaying != null ? nowPlaying : getString(R.string.no_track);
	}

	public int getPosition() {
		// -1 stands for no prepared player, as while preparing or after a stop.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_BASE + "SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Resumes the paused track when it is the one asked for, otherwise starts the track at index. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: index 9 in a five-track list falls back to the current index when that is
			// valid, otherwise to 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Resuming needs a paused, prepared player whose track matches the requested one; paused
		// on index 2 and asked for 2 resumes, asked for 3 starts track 3 anew.
		if (playbackState == PlaybackState.Paused && prepared && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			player.start();
			setPlaybackState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
		playCurrent();
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		// The old player is released and prepared reset before the new player is built, so at most
		// one player is held.
		releasePlayer();
		currentItem = item;
		// The title falls back to the uri when it is null or empty.
		nowPlaying = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The track change, the Preparing state and the new now-playing text go out before the
		// data source is set, so listeners hear of the track even when it fails to open.
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);
		sendNowPlaying();
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist's folder when one is set: folder "songs"
				// and uri "a.mp3" open "songs/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later on the player's
			// callbacks.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w("AudioService", "Unable to play " + item.uri, e);
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		mediaPlayer.start();
		setPlaybackState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}

	/** Stops with the error text in place of the title. */
	private void fail() {
		// The error broadcast follows the Stopped state and the cleared now-playing text that
		// stop() sends.
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		// Stopped is broadcast only on a change, but the now-playing text is sent on every stop.
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
		}
		nowPlaying = null;
		sendNowPlaying();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_BASE + "STATE", state.name());
		intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA_BASE + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	private void sendNowPlaying() {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", getNowPlaying());
		sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST_BASE + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
