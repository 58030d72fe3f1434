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
 * An IntentService that loads a playlist from a file, expands it with track metadata
 * taken from string array resources, and optionally saves it to a file again.
 *
 * <p>
 *     The manager is controlled by the actions:</p>
 * <ul>
 *     <li>ACTION_LOAD</li>
 *     <li>ACTION_EXPAND</li>
 *     <li>ACTION_SAVE</li>
 *     <li>ACTION_CANCEL</li>
 * </ul>
 *
 * <p>
 *     Progress is published through broadcasts, and the current status is stored in
 *     SharedPreferences so that it can be read with {@link #readStatus(ContextWrapper)}.
 * </p>
 */
public class Audio305948_PlaylistManager extends IntentService {

    private static final String CLASS_NAME = "Audio305948_PlaylistManager";

    /**
     * Loads a playlist from the file given by {@link #EXTRA_FILENAME}, if it is not older
     * than {@link #EXTRA_MAX_AGE_MILLISECS} (24 hours by default).
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     */
    private static final String ACTION_LOAD = "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.LOAD";

    /**
     * Expands the current playlist with the string arrays referenced by
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID},
     * and optionally saves it afterwards.
     *
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_ERROR
     */
    private static final String ACTION_EXPAND = "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.EXPAND";

    /**
     * Saves the current playlist to the file given by {@link #EXTRA_FILENAME}.
     *
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    private static final String ACTION_SAVE = "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.SAVE";

    /**
     * Cancels the loading or expanding of a playlist and stops the service.
     */
    private static final String ACTION_CANCEL = "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of a loaded playlist in milliseconds. Zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telbevik.gururandhawasongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * If true, the expanded playlist is saved to the file given by {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telbevik.gururandhawasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The array resource of track file paths for the {@link #ACTION_EXPAND} Intent action.
     */
    private static final String EXTRA_FILES_RES_ID = "com.telbevik.gururandhawasongs.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The array resource of track titles for the {@link #ACTION_EXPAND} Intent action.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.telbevik.gururandhawasongs.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The array resource of track descriptions for the {@link #ACTION_EXPAND} Intent action.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telbevik.gururandhawasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The array resource of track types for the {@link #ACTION_EXPAND} Intent action.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telbevik.gururandhawasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.telbevik.gururandhawasongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Indicates that the current playlist was expanded. Carries the playlist ID.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Indicates that the playlist was saved. Carries the file name.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Indicates that the playlist was not loaded. Carries the status and the file name.
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Indicates that the playlist was loaded. Carries the file name.
     *
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Indicates that an operation failed or was cancelled. Carries the status.
     */
    private static final String BROADCAST_ERROR =
            "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.ERROR";

    /**
     * An extra containing the current PlaylistStatus of the playlist manager.
     */
    private static final String BROADCAST_EXTRA_STATUS = "com.telbevik.gururandhawasongs.PlaylistManager.extra.STATUS";

    private static final String SETTINGS_FILE_NAME = "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager";

    // Keys for the SharedPreferences holding settings
    private static final String SETTINGS_KEY_STATUS = "STATUS";

    /**
     * A playlist both loaded AND expanded (or about to be expanded)
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Returns the currently cached (loaded and expanded) playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;

    }

    /**
     * Sets the currently cached (loaded and/or expanded) playlist
     * @param p the new, now current playlist
     */
    static void setCurrentPlaylist( Playlist p) {
        currentPlaylist = p;
    }

    /**
     *
     * Loads the playlist from the file, unless it is older than the maximum age.
     *
     *
     * @param filename the file to load the playlist from
     * @param maxAgeMillicecs the maximum age in milliseconds; zero or less accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillicecs) {
        // Null is the result for every path except a fresh, successful load.
        Playlist playlist = null; //Starting from scatch

        playlistLoader = new Playlist.PlaylistFile();
        if( playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();

                playlistLoader.open(Audio305948_PlaylistManager.this, filename);

                // A cancelled or failed load leaves the playlist null, and a failed one sets
                // ERROR_LOADING, so the caller decides between the cancel and not-loaded
                // broadcasts.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    // For example, with the default limit of 86400000 ms, a file saved 90000000 ms
                    // ago is STALE and the method returns null.
                    long ageMillisecs = now - playlistLoader.lastModified;
                    // Age is taken against the time read before loading, so slow file reads do not
                    // count toward it. A negative age means the saved time lies in the future and
                    // is treated as stale, like one past the limit. With a limit of zero or less
                    // neither test applies and any age is accepted.
                    if (maxAgeMillicecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillicecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(Audio305948_PlaylistManager.this);
                        setStatus(playlistLoader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, which outlives the service instance; UNKNOWN is returned when
     * nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        PlaylistStatus
                status;

        status = PlaylistStatus.UNKNOWN;

        final SharedPreferences p = c.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        if(p != null) {
            if(p.contains(SETTINGS_KEY_STATUS)) {
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(p.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);

        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);

        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING ;
    }

    /**
     * Crates an instance of this IntentService
     *      with the thread name passed to
     *      its superclass
     */
    public Audio305948_PlaylistManager() {
        super(CLASS_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        //Cancel anything that might still be happening, unless it is being saved
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL;  //ensure it quits early...
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {

            playlistExpander.cancel(); //ensures it will end early...
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread,
     * one request at a time.
     *
     * @param intent The Intent naming the requested action, along with its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours: 1000 ms * 60 * 60 * 24 = 86400000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L /*ms/s*/ * 60 /*s/min*/ * 60 /*min/h*/ * 24 /*h/d*/);

                // A null or empty name fails before any file access; the error broadcast then
                // carries no file name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // load still wins over a playlist that was read. The expander is checked too
                    // because the field may remain from an earlier expand request.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null ) {
                        if (playlist != null) {
                            //Successful loading
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is cached before the broadcast is sent, so receivers
                            // reading getCurrentPlaylist() see it.
                            currentPlaylist = playlist;
                            broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastLoaded);
                        }
                    } else {
                        //Failed loading
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is the one left by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastNotLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding always starts from the cached playlist; without an earlier successful
                // load this request fails with ERROR_EXPANDING.
                Playlist source = currentPlaylist;

                if(source != null) {

                    // The id is kept separately because source is cleared on cancellation but the
                    // id is still needed for the error broadcasts.
                    String id = source.id;

                    // A missing resource id defaults to 0, which is not a valid resource, so
                    // getStringArray would throw.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still enables saving here; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding =  !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Once set, the cancelled flag is never reset in this class, so every later
                    // expand request on this instance is also cancelled.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, source.id);

                        // Clearing source skips the expansion below, leaving expanded null.
                        source = null;
                    }

                    Playlist expanded = null;

                    if (source != null) {
                        Resources res = getResources();
                        if(res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(filesId),
                                         titles = res.getStringArray(titlesId),
                                         descs = res.getStringArray(descsId),
                                         types = res.getStringArray(typesId);

                                playlistExpander.author = source.author;
                                playlistExpander.url = source.url;
                                playlistExpander.description = source.description;
                                playlistExpander.updated = source.updated;
                                expanded = playlistExpander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    else {
                        expanded = null;
                    }


                    if (source == null) {
                        // The cancel branch above has already reported this request.
                    }
                    else if((playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            //Successful expansion
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cached playlist is replaced only after a successful expansion;
                            // on failure the loaded one stays current.
                            currentPlaylist = expanded;
                            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastExpanded);
                        }

                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // before SAVING and SAVED.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, id);
                    }
                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null cached playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the cancel action immediately, before the Intent is queued for the worker thread.
     *
     * @param intent The Intent used to start this service.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // This runs on the main thread as soon as the Intent arrives. The work queue runs one
        // Intent at a time, so handling cancel here is what lets it reach a load or expand already
        // in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if(playlistLoader != null) {
                playlistLoader.action = Playlist.PlaylistFile.PlaylistFileAction.CANCEL; //Ensure it quits early...
            }

            if(playlistExpander != null) {
                playlistExpander.cancel(); //ensures it will end early...
            }

            // stopSelf() triggers onDestroy, which cancels the running loader and expander a
            // second time.
            stopSelf();

        }

        // The cancel Intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    private void savePlaylist(Playlist source, String targetFileName)
    {

        // Bad input is reported through the error broadcast with whatever file name was given,
        // possibly null.
        if(source == null || targetFileName == null || "".equals(targetFileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( targetFileName, null);
        }
        else {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving, so onDestroy and a cancel request can still
            // reach it.
            playlistLoader = new Playlist.PlaylistFile(source);
            if( playlistLoader != null) {

                try {
                    playlistLoader.write(this, targetFileName);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra(EXTRA_FILENAME, targetFileName);
                    sendBroadcast(broadcastSaved);
                }
                catch(IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError( targetFileName, null);
                }
            }

        }
    }


    private void setStatus( PlaylistStatus newStatus) {
        SharedPreferences p;

        // The field is set before persisting, so broadcasts sent right after read the new status
        // even if the commit fails.
        status = newStatus;

        p = getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        if(p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString(SETTINGS_KEY_STATUS, status.name());
                // commit() writes synchronously, so readStatus() from another component sees the
                // new status as soon as this returns.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
            Intent youtubePlaylistDownloadedIntent = new Intent();
            youtubePlaylistDownloadedIntent.setAction(BROADCAST_ERROR);
            youtubePlaylistDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is read from the field, so callers must call setStatus before
            // broadcasting an error.
            youtubePlaylistDownloadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

            if(filename != null)
            {
                youtubePlaylistDownloadedIntent.putExtra(EXTRA_FILENAME, filename);
            }

            if(playlistId != null)
            {
                youtubePlaylistDownloadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

            sendBroadcast(youtubePlaylistDownloadedIntent);

    }
}
