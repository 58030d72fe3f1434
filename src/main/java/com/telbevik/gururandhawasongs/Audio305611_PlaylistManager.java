package com.telbevik.gururandhawasongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages the (long) running tasks related to playlist.
 */
public class Audio305611_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; LOAD and EXPAND replace it, SAVE and EXPAND
     * read it.
     */
    private static Playlist currentPlaylist;
    
    // regular volatile usage, ensures multithreaded visibility
    private volatile boolean cancelled;

    // regular volatile usage, ensures multithreaded visibility
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in a field so onStartCommand and onDestroy can stop an expansion still running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Kept in a field so a CANCEL arriving on the main thread can flag the load or save in
     * progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
        
    public Audio305611_PlaylistManager() {
        super("Audio305611_PlaylistManager");
    }

    /**
     * Reads the static field directly, so it returns null until a LOAD or EXPAND has succeeded in
     * this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the entire playlist from a file.
     * Callers do not need to do anything beyond checking the result to determine
     * if the playlist has been loaded.
     * <p>
     * This method returns null when:
     * <ol>
     *   <li>Loading was cancelled or failed.</li>
     *   <li>The file identified by the {@code fullyQualifiedFileName} does not exist (or some other IO issue arose).</li>
     *   <li>{@code minValidTime} is positive and the age of the loaded file is greater than it
     *       (or the file's time lies in the future).</li>
     * </ol>
     * @param fullyQualifiedFileName the name of the file from which to load the entire playlist
     * @param minValidTime the maximum age of the file in milliseconds, zero or less for no limit
     * @return the playlist loaded or {@code null}
     */
    private Playlist loadPlaylist(final String fullyQualifiedFileName, long minValidTime) {
        
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                // Taken before loading so the age is measured from when the request began, not
                // from when reading finished.
                final long lastModified = System.currentTimeMillis();

                playlistFile.open(this, fullyQualifiedFileName);
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                // Example: now 1,000,000 ms, file stamped 400,000 ms gives an age of 600,000 ms; a
                // stamp in the future gives a negative age.
                final long age = lastModified - playlistFile.lastModified;

                // A negative age fails the check, so a file dated in the future counts as stale
                // unless there is no limit.
                if (minValidTime <= 0L || (age >= 0L && age <= minValidTime)) {
                    playlist = playlistFile.read(this);
                    setStatus(playlistFile.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                } else {
                    // A stale file still returns null, so callers cannot tell staleness from
                    // failure without reading the status.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) { 
                // Must come before the IOException clause because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted value, not the field, so callers outside the service thread see the last
     * status written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string is not a constant name, for example after a
            // constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a file.
     * If the playlist or the file name are null or empty, or the file cannot be written, the status
     * is set to {@link PlaylistStatus#ERROR_SAVING} and an error is broadcast.
     * While the file is saving, the {@link PlaylistStatus} is set via
     * {@link Audio305611_PlaylistManager#setStatus(PlaylistStatus)} to reflect that the file is saving.
     *
     * @param playlist
     *          the playlist to persist
     * @param fullyQualifiedFileName
     *          the fully qualified path of the file to which the playlist is persisted
     */
    private void savePlaylist(final Playlist playlist, final String fullyQualifiedFileName) {
        // An empty file name is rejected here as well as a null one, so the SAVE action needs no
        // check of its own.
        if (playlist == null || fullyQualifiedFileName == null || "".equals(fullyQualifiedFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fullyQualifiedFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, fullyQualifiedFileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", fullyQualifiedFileName);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fullyQualifiedFileName, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // The preference file name must match the one in getStatus, or the static queries stop
        // seeing updates.
        final SharedPreferences prefs = getSharedPreferences("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a status set here is visible to getStatus as
                // soon as this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is taken from the field, so setStatus must be called before this to report
     * the right state.
     */
    private void broadcastError(final String fullyQualifiedFileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.STATUS", status.name());
        if (fullyQualifiedFileName != null) {
            intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", fullyQualifiedFileName);
        }
        
        if (playlistId != null) {
            intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Verifies whether the status of the {@code PlaylistManager} is currently expanding a playlist.
     * @param contextWrapper the context
     * @return a flag identifying whether the playlist manager is expanding ({@code true}) or not.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Verifies whether the status of the {@code PlaylistManager} is currently loading or expanding a playlist.
     * @param contextWrapper the context
     * @return a flag identifying whether the playlist manager is loading/expanding ({@code true}) or not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Verifies whether the status of the {@code PlaylistManager} is currently saving or expanding a playlist.
     * @param contextWrapper the context
     * @return a flag identifying whether the playlist manager is saving/expanding ({@code true}) or not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not left half written.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
            }
        } 
        
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        } 
        
        super.onDestroy();
    }

    /**
     * branch the logic depending on the action specified in the
     * options of the request.  Supported actions are load, expand,
     * save and cancel.
     *   
     * Some action codes perform additional tasks such as broadcasting
     * the status of the service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;

        // IntentService can pass a null intent when the process is restarted; it is then ignored.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                
                final String fullyQualifiedFileName = intent.getStringExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME");
                // The default limit is 86,400,000 ms, which is 24 hours; pass zero or less to
                // accept any age.
                final long minValidTime = intent.getLongExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fullyQualifiedFileName == null || "".equals(fullyQualifiedFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fullyQualifiedFileName, null);
                    return;
                }

                playlist = loadPlaylist(fullyQualifiedFileName, minValidTime);
                // The cancelled flag is checked first so a cancelled load is reported as cancelled
                // even if it returned a playlist.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(fullyQualifiedFileName, null);
                } else if(playlist != null) {
                    if (playlist != null) {
                        // keep the loaded playlist and announce it
                        final Intent response = new Intent();
                        response.setAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so receivers that call
                        // getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
                        response.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", fullyQualifiedFileName);
                        sendBroadcast(response);
                    }
                } else {
                    final Intent response = new Intent();
                    response.setAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, letting receivers tell NOT_FOUND,
                    // STALE and ERROR_LOADING apart.
                    response.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.STATUS", status.name());
                    response.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", fullyQualifiedFileName);
                    sendBroadcast(response);
                }
            } else if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String id = playlist.id;                
                final Playlist target = playlist;
                // A zero resource id makes getStringArray throw Resources.NotFoundException, which
                // is not caught here.
                final int idsResId = intent.getIntExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int artistsResId = intent.getIntExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fullyQualifiedFileName = intent.getStringExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME");
                // A missing file name passes this check; savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean save = !"".equals(fullyQualifiedFileName) && 
                                      intent.getBooleanExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                // A CANCEL can arrive before this request is handled, so the flag is checked
                // before any work starts.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, target.id);
                    return;
                }
                
                Playlist expandedPlaylist = null;
                final Resources r = getResources();
                if(r != null) {
                    playlistExpander = new Playlist.PlaylistBuilder(target.id, target.title);
                    if (playlistExpander != null) { // always true after the construction above
                        final String[] files = r.getStringArray(idsResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descsResId);
                        final String[] artists = r.getStringArray(artistsResId);
                    
                        playlistExpander.author = target.author;
                        playlistExpander.url = target.url;
                        playlistExpander.description = target.description;
                        playlistExpander.updated = target.updated;
                        
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, artists).build();
                    }
                }

                // The cancelled check comes before the null check so a stopped expansion is not
                // reported as an error.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if(expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        final Intent response = new Intent();
                        response.setAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast and
                        // before any save.
                        setCurrentPlaylist(expandedPlaylist);
                        response.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(response);
                    }
                    
                    if (expandedPlaylist != null && save) {
                        // savePlaylist sets SAVING then SAVED or ERROR_SAVING, replacing EXPANDED
                        // as the persisted status.
                        savePlaylist(expandedPlaylist, fullyQualifiedFileName);
                    }
                }
            } else if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                playlist = getCurrentPlaylist();
                final String fullyQualifiedFileName = intent.getStringExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, fullyQualifiedFileName);
            } else if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand(), which runs before the
                // request reaches this method
            }
        }
    }

    /**
     * Invoked when the service is started with a request to cancel a long running action.
     * There should be no need to call this method directly.
     * A cancel request flags the service as cancelled and asks any running load, save or
     * expansion to stop, whatever the current status.
     *
     * Note: this method calls stopSelf().
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued requests
        // one at a time and would reach it only after the running task ends.
        if(intent != null && "com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Once set, the flag is never cleared on this instance, so later requests it handles
            // also see it.
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;
            }
            
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued, and it reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
