package com.telbevik.gururandhawasongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>The <code>PlaylistManager</code> is a service in charge of
 * the long running operations (mostly asynchronous loads and writes to / from 
 * the playlist file).</p>
 * 
 * <p>The intent should be started with one of the supported actions constants.</p>
 * <ul>
 * <li><code>com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.LOAD</code> - load the playlist</li>
 * <li><code>com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.EXPAND</code> - expand the playlist</li>
 * <li><code>com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.SAVE</code> - save the playlist</li>
 * </ul>
 *
 */
public class Audio305585_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.";
	
	protected static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	protected static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	protected static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	protected static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	private static final String EXTRA_BASE = "com.telbevik.gururandhawasongs.PlaylistManager.extra.";
	
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	private static final String BROADCAST_BASE = "com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	private static final String PREFS_NAME = "com.telbevik.gururandhawasongs.Audio305585.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the result survives between service instances and is read by activities through
	 * getCurrentPlaylist. It is set before EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Convenience method that checks the current status of the <code>PlaylistManager</code>
	 * at any point of time.
	 * 
	 * @param cw		<code>ContextWrapper</code> for the reading the shared preferences
	 * @return			the last saved <code>PlaylistStatus</code>
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			// The stored name must match a PlaylistStatus constant, otherwise valueOf throws.
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Convenience method that checks if the service is expanding
	 * 
	 * @param cw		ContextWrapper for the reading the shared preferences
	 * @return			true if service is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method that checks if the service is loading or expanding
	 * 
	 * @param cw		ContextWrapper for the reading the shared preferences
	 * @return			true if service is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currStatus = getStatus(cw);
		return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method that checks if the service is saving or expanding
	 * 
	 * @param cw		ContextWrapper for the reading the shared preferences
	 * @return			true if service is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currStatus = getStatus(cw);
		return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	public Audio305585_PlaylistManager() {
		super("Audio305585_PlaylistManager");
	}

	/**
	 * Convenience method that returns the current or last result of the load / expand / save action.
	 * 
	 * @return		the last saved <code>Playlist</code> (or null)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience method that sets the <code>Playlist</code> prior to an expand / save action. 
	 * 
	 * @param playlist		the <code>Playlist</code> to save to the dedicated <code>PlaylistFile</code> 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Opens the playlist file and loads its contents, unless the file is older
	 * than the given maximum age.
	 * 
	 * @param filenamePlaylist			the filename of the saved playlist.
	 * @param maxAgeMillis				the maximum age of the file, no limit if not positive
	 */
	private Playlist loadPlaylist(final String filenamePlaylist, long maxAgeMillis) {
		Playlist playlist = null;
		
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {
            try {
                long nowMillis = System.currentTimeMillis();

                // open the file
                playlistFile.open(this, filenamePlaylist);
                // A cancelled file returns null without setting a status; the caller then reports
                // the cancel. A file that cannot be read sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    // can't load it, playlist will be null (as initialized)
                    if (playlistFile.hasError()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long delta = (nowMillis - playlistFile.lastModified);
                // A negative delta means a modification time in the future and is treated as
                // stale. With no positive maximum age, any file is loaded.
                if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                	// stale data, don't load it
                	this.setStatus(PlaylistStatus.STALE);
                } else {
                    // load it now
                    playlist = playlistFile.read(this);
                    // A file whose contents cannot be read gives ERROR_LOADING, and the caller
                    // broadcasts NOT_LOADED.
                    this.setStatus(playlistFile.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves the playlist and broadcasts the result.
	 * 
	 * @param playlist			the playlist to save
	 * @param filenamePlaylist	the filename of the playlist to save
	 */
	private void savePlaylist(final Playlist playlist, final String filenamePlaylist) {
		boolean success = false;
		if (null != playlist && null != filenamePlaylist 
				&& !"".equals(filenamePlaylist)) {
			// SAVING is set only when the inputs are valid; bad inputs go straight to
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			
	        playlistFile = new Playlist.PlaylistFile(playlist);
	        
	        if (null == playlistFile) {
	        	return;
	        }
	        try {
	            playlistFile.write(this, filenamePlaylist);
	            success = true;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
		}
		
		if (success) {
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filenamePlaylist);
			sendBroadcast(i);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filenamePlaylist, null);
		}
	}
	
	/**
	 * Sets the current status. This method will always internally store the status and also updates 
	 * the shared preferences with the new status.
	 * 
	 * @param newStatus			the status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// update shared preferences of change in status
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value right away.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the error with the specified information.
	 * 
	 * @param filenamePlaylist			the playlist file name (may be null)
	 * @param playlistId				the playlist id (may be null)
	 */
	private void broadcastError(final String filenamePlaylist, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by name, so receivers can parse it with PlaylistStatus.valueOf.
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filenamePlaylist) {
			i.putExtra(EXTRA_FILENAME, filenamePlaylist);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is deliberately allowed to finish; only reads and other writes are
		// cancelled.
		if (PlaylistStatus.SAVING != status
				&& null != playlistFile 
				&& (playlistFile.isReading() || playlistFile.isWriting())) {
			// if onDestroy() call in the middle of operation (except save), 
			// cancel the pending operation
			playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
		}

		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Processes an intent. Three intent actions are supported: ACTION_LOAD, ACTION_EXPAND,
	 * and ACTION_SAVE.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				// Get the target data / file information from the intent
				final String filenamePlaylist = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (null != filenamePlaylist && !"".equals(filenamePlaylist)) {
					playlist = this.loadPlaylist(filenamePlaylist, maxSecs);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filenamePlaylist, null);
					return;
				}
				
				// if we are already cancelled, do nothing else
				if (cancelled
						|| (null != this.playlistFile && this.playlistFile.isCancelled())
						|| (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					this.broadcastError(filenamePlaylist, null);
				} else if (null != playlist) {
					if (null != playlist) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success, so a failed load keeps
						// the previous playlist.
						Audio305585_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filenamePlaylist);
						sendBroadcast(i);
					}
				} else {
					// nothing loaded, report the current status
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, this.status.name());
					i.putExtra(EXTRA_FILENAME, filenamePlaylist);
					sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Resources resources = this.getResources();
				Playlist playlist = null;
				Playlist oldPlaylist = null;
				String playlistId = null;
				int playlistFilesResId = -1;
				int playlistTitlesResId = -1;
				int playlistDescriptionsResId = -1;
				int playlistTrackTypesResId = -1;
				
				// EXPAND works from the playlist stored beforehand with setCurrentPlaylist;
				// without one, it fails immediately.
				oldPlaylist = Audio305585_PlaylistManager.currentPlaylist;
				
				if (null == oldPlaylist) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

					// return now, nothing can be done
					return;
				}
				
				playlistId = oldPlaylist.id;
				// A missing resource-id extra defaults to 0, which getStringArray rejects by
				// throwing.
				playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filenamePlaylist = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpansion = (!"".equals(filenamePlaylist) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (this.cancelled) {
					// cancelled before expanding, quit right away
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylist.id);
					return;
				} else if (null != oldPlaylist && null != resources) {
					this.playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

					if (null != this.playlistExpander) {						
						String[] files = resources.getStringArray(playlistFilesResId);
						String[] titles = resources.getStringArray(playlistTitlesResId);
						String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
						String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
						
						// copy the settings of the old playlist, then build from the resource arrays
						this.playlistExpander.author = oldPlaylist.author;
						this.playlistExpander.url = oldPlaylist.url;
						this.playlistExpander.description = oldPlaylist.description;
						this.playlistExpander.updated = oldPlaylist.updated;
						playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				if (null != this.playlistExpander && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					this.broadcastError(null, playlistId);
				} else if (null != playlist) {
					this.setStatus(PlaylistStatus.EXPANDED);
					
					if (null != playlist) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio305585_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(i);
					}
					// The save runs after the EXPANDED broadcast, so receivers can get an expanded
					// broadcast followed by a save result or error.
					if (saveAfterExpansion) {
						savePlaylist(playlist, filenamePlaylist);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Get the target data / file information from the intent
				final String filenamePlaylist = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filenamePlaylist);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation runs on the main thread before queuing, because onHandleIntent is busy with
        // the current job.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {        	
        	this.cancelled = true;

            // cancel the running file operation
            if (null != this.playlistFile) {
                this.playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
            }
            
            // cancel the running expansion
            if (null != this.playlistExpander) {
                this.playlistExpander.cancel();
            }
        	
            // stop the service
        	this.stopSelf();
        }
		// The intent is still passed to super, so even CANCEL is queued to onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
