/*
 * Runs a music player screen: a RecyclerView of one playlist's tracks, transport buttons, a seek
 * bar with elapsed and total time, shuffle and repeat indicators, and a long-press menu for each
 * track. Audio305948_PlaylistManager loads, expands and saves the playlist when asked, and answers
 * with broadcasts that PlaylistManagerReceiver turns into a new screen playlist, which is then
 * handed to the bound AudioService. Playback commands go to AudioService as intents, and its
 * state, position and title broadcasts drive the controls through AudioServiceReceiver. onStart
 * binds the service and registers the receivers and onStop undoes both, so live updates arrive
 * only between those two calls.
 */
package com.telbevik.gururandhawasongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as both PlaylistAdapter listeners, so
 * the adapter that refreshAdapter builds sends row taps to onTrackClick and long presses to
 * onRowContextMenu. Shuffle and repeat choices live in the shared preferences file named in
 * getShuffleMode and getRepeatMode, and the screen's playlist and the service's playlist are both
 * kept in step with them.
 */
public class Audio305948 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();
    /**
     * Background colour of the controls bar. It is taken from onToolbarSwatchReady when that
     * reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" across recreation and compared with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;
    /**
     * Assigned only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so
     * the methods that use it check for null first; onServiceDisconnected clears serviceBound but
     * leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * The receiver fields are non-null exactly while registered: onStart creates and registers
     * them, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the cache service connection: set when cacheServiceConnection connects and cleared
     * when it disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a running check cannot report into a stopped screen.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and kept so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog shows, onCreate restores it, and onPrepareDialog scrolls back to it once
     * the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The six texts below are filled by fillTrackInfo and shown by onPrepareDialog for dialog 2; a
     * null or empty one hides its heading, divider line and text together. All six survive
     * recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), cleared when the
     * result is shown or the fetch is cancelled, and saved across recreation so that
     * onPrepareDialog starts the fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live item with this uri skips the remote fetch and goes
     * straight to empty track info. It is saved under "LastBad7Html". Being volatile, a write made
     * on any thread is visible to the next read on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads the saved JSON, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call or service connection starts track 0 and clears the
     * flag. onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose expanded action view serves as the spinner. It is null before
     * the options menu exists and when needRefresh caused the item to be removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it and hideRefreshSpinner clears it. It is saved across recreation.
     */
    private boolean spinnerPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be up. Its OK button and cancel clear it, and
     * it is saved so the dialog content can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when the two match, after which screen and service share one object and one current
     * index.
     */
    private Playlist playlist;
    private AudioCacheStore playlistLoader;
    /**
     * The view fields below are looked up lazily by the methods that use them; onStop clears
     * seekBar and trackTitleText so they are found again after the screen restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppTheme for it; both share actions pass it to AppTheme.getAppName
     * for their fallback text.
     */
    int iconId = -1;
    /**
     * Sound request waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It is paired with pendingTrackIndex, cleared together with it on every outcome, and saved
     * across recreation as "PendingRequestCode".
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending sound request applies to, -1 when none; saved as
     * "PendingRequestArg".
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another one.
     */
    private Toast toast = null;
    /**
     * Colours for the controls and active and inactive indicators. applyThemeColors replaces both
     * during onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xDFffffff;
    private int inactiveColor = 0xDFffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is pending. onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the long-press entries and the share action. All start true, and
     * onRowContextMenu, onContextItemSelected and onCreateOptionsMenu consult them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies: true shows the time label, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables that showTrackInfo and
     * onPrepareDialog post to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection used by onStart and playTrackAt to bind AudioService. On connect it reconciles
     * the screen's playlist with the service's and refreshes the seek bar and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder fails the cast.
            Audio305948.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio305948.this.serviceBound = true;
            // Runs before the playlist reconciliation, so here the seek bar is enabled only if the
            // service already holds a playlist matching this screen's.
            Audio305948.this.updateSeekBar();
            // A service that is already paused on this screen's playlist when we connect must show
            // the blinking time, because no STATE_CHANGED broadcast will arrive to start it.
            if (Audio305948.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio305948.this.isPlayingCurrentPlaylist()) {
                Audio305948.this.startBlink();
            }
            // Three cases: the service has a non-empty playlist matching ours, so the screen
            // adopts the service's instance with its current index; the service has no playlist or
            // an empty one, so it receives ours; or the service holds some other playlist, which
            // is left alone.
            if (Audio305948.this.playlist != null && Audio305948.this.audioService != null) {
                Playlist servicePlaylist = Audio305948.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio305948.this.playlist.matches(servicePlaylist)) {
                        Audio305948.this.playlist = servicePlaylist;
                        // Each hand-over in this class resets startIndex to 0 and turns
                        // play-on-load off before anything else is sent to the service.
                        Audio305948.this.audioService.startIndex = 0;
                        Audio305948.this.audioService.setPlayOnLoad(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio305948.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio305948.this.audioService.setPlaylist(Audio305948.this.playlist);
                    Audio305948.this.audioService.startIndex = 0;
                    Audio305948.this.audioService.setPlayOnLoad(false);
                }
                // A refresh that finished before the service connected starts track 0 now.
                if (Audio305948.this.refreshPending) {
                    Audio305948.this.playTrackAt(0);
                    Audio305948.this.refreshPending = false;
                }
            }
            // The indicators follow the saved preferences rather than the playlist, so they match
            // what onClick toggles.
            Audio305948.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio305948.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it keeps the service and passes it this screen's
     * cache file name; on disconnect it also drops playlistLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio305948.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio305948.this.cacheBound = true;
            Audio305948.this.audioCacheService.onItemSelected("Audio305948_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio305948.this.cacheBound = false;
            Audio305948.this.playlistLoader = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio305948.this.currentTimeText != null) {
                // Each tick flips the label between VISIBLE and INVISIBLE. INVISIBLE keeps the
                // label's space, so the layout does not jump while blinking.
                if (Audio305948.this.blinkVisible) {
                    Audio305948.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio305948.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio305948.this.blinkVisible = !Audio305948.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once and re-posts itself on the seek bar every 1000 ms
     * while the service reports playing, so the loop ends by itself on pause or stop.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305948.this.audioService != null) {
                if (Audio305948.this.seekBar != null) {
                    int position = Audio305948.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio305948.this.seekBar.setProgress(position);
                        Audio305948.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio305948.this.seekBar.setProgress(position);
                        Audio305948.this.setCurrentTimeText("0:00");
                    }
                    if (Audio305948.this.audioService.isPlaying()) {
                        Audio305948.this.seekBar.postDelayed(Audio305948.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED bring a new current playlist,
     * NOT_LOADED triggers expansion from the track resources, SAVED changes nothing and ERROR can
     * end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is worked out before this.playlist is replaced, so it compares against
            // the old playlist. It turns false when there is no service, or when the service holds
            // a playlist not matching the old one; the direct setPlaylist call below is then
            // skipped.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio305948.this.audioService == null || (Audio305948.this.audioService.getPlaylist() != null && !Audio305948.this.audioService.getPlaylist().matches(Audio305948.this.playlist))) {
                    updateService = false;
                }
                // Modes are read from preferences before the new playlist is taken, so the loaded
                // playlist carries the user's saved shuffle and repeat choices rather than the
                // ones it was stored with.
                Playlist.RepeatMode repeatMode = Audio305948.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305948.this.getShuffleMode();
                // The manager returns its result through this static field, not through the
                // intent.
                Playlist currentPlaylist = Audio305948_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305948.this.playlist = currentPlaylist;
                    Audio305948.this.playlist.repeatMode = repeatMode;
                    Audio305948.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter redraws, so the new playlist can
                    // take over the service's current index and playback state first.
                    Audio305948.this.syncServicePlaylist(Audio305948.this.playlist);
                    Audio305948.this.refreshAdapter();
                    Audio305948.this.updateModeIndicators();
                    // Only the LOADED branch writes the playlist back; an expansion is requested
                    // with SAVE_AFTER_EXPANDING already.
                    Audio305948.this.savePlaylist();
                    if (updateService) {
                        // updateService being true implies audioService is non-null, since a null
                        // service set it to false above.
                        Audio305948.this.audioService.setPlaylist(Audio305948.this.playlist);
                        Audio305948.this.audioService.startIndex = 0;
                    }
                    Audio305948.this.updateSeekBar();
                    // A paused service sends no new state broadcast, so the blinking has to be
                    // restarted here for the refreshed views.
                    if (Audio305948.this.audioService != null && Audio305948.this.isPlayingCurrentPlaylist() && Audio305948.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio305948.this.startBlink();
                    }
                }
            } else if ("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio305948.this.expandPlaylist();
            } else if ("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305948.this.audioService == null || (Audio305948.this.audioService.getPlaylist() != null && !Audio305948.this.audioService.getPlaylist().matches(Audio305948.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio305948.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305948.this.getShuffleMode();
                Playlist currentPlaylist = Audio305948_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305948.this.playlist = currentPlaylist;
                    Audio305948.this.playlist.repeatMode = repeatMode;
                    Audio305948.this.playlist.shuffleMode = shuffleMode;
                    Audio305948.this.syncServicePlaylist(Audio305948.this.playlist);
                    Audio305948.this.refreshAdapter();
                    Audio305948.this.updateModeIndicators();
                    if (updateService) {
                        Audio305948.this.audioService.setPlaylist(Audio305948.this.playlist);
                        Audio305948.this.audioService.startIndex = 0;
                    }
                }
                Audio305948.this.hideRefreshSpinner();
            } else if (!"com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, as valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect: it ends the spinner that
                // expandPlaylist showed.
                String statusKey = intent.getStringExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio305948.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings the cache service's records in line with
     * storage and with what the service is playing. The Boolean result says whether any record
     * changed, and onPostExecute redraws the list only then. It reads activity's fields directly,
     * so activity must be set before execute.
     */
    final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
        Audio305948 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageReady = CachePolicy.isStorageReady();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service is on another playlist, currentItem is AudioItem.none(),
                    // and the isCurrentPlaylist tests below keep every item from counting as
                    // current.
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // A cancel stops the loop between items, and the changes made so far are still
                    // reported.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Cache records are only examined for uris the cache service already
                            // holds.
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded is reset unless storage is ready and
                                // the cached file still exists.
                                if (cacheItem.downloaded && !(storageReady && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts a download only when CachePolicy allows
                                // downloads and the item is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is written from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it is. This runs whether or not the cache already held an
                            // entry for the uri.
                            if (isCurrentPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded flags are checked against
                    // storage.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(storageReady && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is always a Boolean. The list is redrawn only when something
            // changed, the task was not cancelled and the list exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is on this
     * screen's playlist; broadcasts about another playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305948.this.isPlayingCurrentPlaylist()) {
                if ("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.STATE");
                    // The STATE extra must name a PlaybackState constant; valueOf throws when it
                    // is missing or unknown.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing a new track shows its title and the pause button and sets the
                        // bar and time to zero before the track starts.
                        case Preparing:
                            if (Audio305948.this.audioService != null) {
                                Audio305948.this.setTrackTitle(Audio305948.this.audioService.getNowPlaying());
                            }
                            Audio305948.this.updatePlayPauseButtons(true);
                            Audio305948.this.stopBlink();
                            if (Audio305948.this.seekBar != null) {
                                Audio305948.this.seekBar.setProgress(0);
                            }
                            Audio305948.this.setCurrentTimeText("0:00");
                            break;
                        // A stop blanks the title unless it already reads no_track, so that
                        // placeholder text survives a stop.
                        case Stopped:
                            Audio305948.this.resetSeekBar();
                            Audio305948.this.updatePlayPauseButtons(false);
                            Audio305948.this.stopBlink();
                            if (Audio305948.this.statusText != null && !Audio305948.this.statusText.equals(Audio305948.this.getString(R.string.no_track))) {
                                Audio305948.this.setTrackTitle("");
                            }
                            break;
                        // updateSeekBar reads the new duration and position and restarts
                        // progressUpdater.
                        case Playing:
                            Audio305948.this.updateSeekBar();
                            Audio305948.this.updatePlayPauseButtons(true);
                            Audio305948.this.stopBlink();
                            break;
                        // Paused shows the play button and blinks the elapsed time.
                        case Paused:
                            Audio305948.this.updatePlayPauseButtons(false);
                            Audio305948.this.startBlink();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows, so the playing row's look follows the
                    // service.
                    RecyclerView.Adapter adapter = Audio305948.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.gururandhawasongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305948.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.telbevik.gururandhawasongs.extra.SEEK_POSITION", 0);
                        Audio305948.this.seekBar.setProgress(position);
                        Audio305948.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.telbevik.gururandhawasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. A non-empty text that arrives
                    // while the service is stopped is blanked, unless the current title is null or
                    // already no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio305948.this.audioService != null && Audio305948.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio305948.this.statusText != null && !Audio305948.this.statusText.equals(Audio305948.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio305948.this.getString(R.string.no_track);
                    }
                    Audio305948.this.setTrackTitle(nowPlaying);
                } else if (!"com.telbevik.gururandhawasongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telbevik.gururandhawasongs.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio305948.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text "title (artist, album, year)", leaving out the empty parts and the
     * brackets when all three are empty. For example, title "A", artist "B" and year "C" give
     * "A (B, C)". With no title the uri is used, and with no item an empty string, which is not
     * wrapped by listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first part present gets no leading comma: title "A" with only album "D" and
                // year "C" gives "A (D, C)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                // showsUri appends the uri after a space, so "A (B, C)" becomes "A (B, C)", a
                // space, then the uri.
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so it can be replayed after a permission prompt. When storage permission
     * is already held it sets the sound at once; requestCode 1, 2 and 3 map to the ringtone,
     * notification and alarm types of RingtoneManager, the values getSoundTypeName accepts.
     */
    private void requestStorageThenSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports a rationale after an earlier denial; the user then sees this
            // screen's explanation first, and only its OK button leads on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system prompt, and every other
                        // outcome clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305948.this.pendingRequestCode = -1;
                                Audio305948.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305948.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio305948.this.pendingRequestCode);
                                break;
                            default:
                                Audio305948.this.pendingRequestCode = -1;
                                Audio305948.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305948.this.pendingRequestCode = -1;
                        Audio305948.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult under requestCode, which reads
                // the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the sound is set at once and the pending request is
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS. Callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or 0.
     * PlaylistManagerReceiver handles the answer, and a NOT_LOADED answer leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.LOAD", null,
                this, Audio305948_PlaylistManager.class);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", "Audio305948_playlist.json");
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields shown in the track info dialog.
    private void fillTrackInfo(AudioItem audioItem, AudioTrack audioTrack) {
        // The track is compared by reference with what AudioTrack.empty() returns, so only that
        // object is treated as having no data.
        if (audioTrack != null && audioTrack != AudioTrack.empty()) {
            String lineDelimiter = System.getProperty("line.separator");
            if (audioTrack.getInfoText().length() > 0) {
                // Info text goes under the title after a blank line: title "Song" and info "Live"
                // give "Song", an empty line, then "Live".
                this.trackInfoTitle = audioItem.title + lineDelimiter + lineDelimiter + audioTrack.getInfoText();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // Five lines built from the track's listener data: online status, current and unique
            // listeners, peak, maximum and bitrate. Any non-zero online value counts as online.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(audioTrack.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_current_listeners, audioTrack.currentListeners, audioTrack.uniqueListeners))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_peak_listeners, audioTrack.peakListeners))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_max_listeners, audioTrack.maxListeners))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_bitrate, audioTrack.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // for every track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Resets the saved scroll, so the next track info dialog opens at the top.
     */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a track info fetch: it clears the fetch state at once, then on the handler's thread
     * removes progress dialog 3, fills the fields, scrolls to the top and shows dialog 2. Without
     * a handler nothing is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioTrack audioTrack) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog also drops the cached progress dialog, so the next request
                    // builds a new one.
                    Audio305948.this.removeDialog(3);
                    Audio305948.this.fillTrackInfo(audioItem, audioTrack);
                    Audio305948.this.trackInfoScrollY = 0;
                    Audio305948.this.showingTrackInfo = true;
                    Audio305948.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode get the shuffle icon in inactiveColor; SHUFFLE only recolours
     * the current icon with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is not the same as the screen's, so
            // a shared playlist is not shuffled a second time. With no screen playlist it is
            // always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSame(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // getShuffleMode reads the same preferences file and key, so the choice outlives the
        // screen. commit writes synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in inactiveColor; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives the mode to the service through its setter and to the screen's playlist directly, then
     * updates the indicator, stores the mode under REPEAT_MODE for getRepeatMode and shows the
     * message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; the cancel
     * listener covers the dialog being cancelled, for example with back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is requested and the service is on this playlist;
     * otherwise play shows. The other one is GONE, so only one of the two takes space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml, so either case goes straight to
     * empty track info.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. It keeps the request and, after the user agrees, opens
     * the system write-settings screen for this app with request code 50; onActivityResult
     * continues with the storage step from the stored values.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305948.this.pendingRequestCode = -1;
                        Audio305948.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telbevik.gururandhawasongs"));
                        Audio305948.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio305948.this.pendingRequestCode = -1;
                        Audio305948.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio305948.this.pendingRequestCode = -1;
                Audio305948.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service already holds this screen's playlist object there is nothing to
                // map, and only the playback state is copied below.
                if (!servicePlaylist.isSame(this.playlist)) {
                    // A service holding some other list keeps it: the method returns without
                    // handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri; an index still -1 leaves the new
                    // playlist's position unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the new one is then handed over with
            // neither index nor state copied.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the text colour of the toolbar theme; any other value is used as given.
     * The inactive colour blends the toolbar theme with the active one, and stays equal to it when
     * no toolbar theme is set.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.blendWith(ThemeUtils.getThemedContext(this, themeRes), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode's colour when they next run.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * trackIndex is the playlist index and soundType the RingtoneManager sound type. It needs
     * mounted external storage and a non-live item, and a ringtone also needs hasCellularPhone.
     * The work itself is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An index outside the playlist is handled like a missing item.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the sound
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * Plays the track at position. The service gets this screen's playlist and the start intent
     * carries the index. If the service is not bound yet, the same intent is used to bind, and the
     * seek bar is updated when the connection arrives.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at position or the service is not bound,
        // though the playlist's current index has already moved.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnLoad(false);
            // The service supplies its own play action and class, so the intent reaches the bound
            // service's class.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.telbevik.gururandhawasongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar look it up again and set the
            // now-playing title, which it does only while this field is null.
            this.trackTitleText = null;
            // serviceBound can be false while audioService is still set, after
            // onServiceDisconnected; the start intent then doubles as the bind intent.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager sound types to their display names; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is set first, so the text is kept even when the view is not found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Sets a new playlist built from the asset path and the saved modes as the manager's current
     * playlist, then asks the manager to expand it from the track resource arrays and save it to
     * the JSON file. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305948_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio305948/playlist_788368_702461_305948";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio305948_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the ids of the four track resource arrays, not their contents.
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305948_track_files);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305948_track_titles);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305948_track_descriptions);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305948_track_types);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", "Audio305948_playlist.json");
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then scrolls to
     * the row saved by saveListState. A pending refresh then may start track 0.
     */
    void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305948));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's own preferences file, separate from the shared
            // file that holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||: track 0 starts when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this playlist, or playing
                // anything, is left alone. The flag is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF when nothing is stored; valueOf throws if the stored text is
     * not a RepeatMode constant. The later fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), for refreshAdapter
     * to scroll back to. The playback state and current index are saved alongside when a playlist
     * exists. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Central test for whether service events belong to this screen: true only with a service and
     * a playlist that matches the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no write-settings grant to ask for, so it is treated as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Needs the time label; the label is forced visible so that a stop mid-blink never leaves it
     * hidden.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when the device has a phone type other than PHONE_TYPE_NONE, or when no
        // TelephonyManager is available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The spinner is the refresh item's expanded action view. Before the menu exists only
     * spinnerPending is set, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.spinnerPending = false;
        } else {
            this.spinnerPending = true;
        }
    }

    /**
     * Also clears spinnerPending, so a spinner requested before the menu existed is not shown
     * afterwards.
     */
    void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.spinnerPending = false;
    }

    /**
     * Sets the bar and the elapsed label to zero; the total time is left as it is.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, as onStop clears the field. The bar is enabled only
     * while the service is on this screen's playlist; with a track, max is the duration, position
     * and times are shown with -1 values reading 0:00, and progressUpdater is posted while
     * playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleText == null) {
                        setTrackTitle(this.audioService.getNowPlaying());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while the
                // service is on this playlist; the elapsed label follows any user drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio305948.this.audioService != null) {
                            if (Audio305948.this.isPlayingCurrentPlaylist()) {
                                Audio305948.this.audioService.seekTo(progress);
                            }
                            Audio305948.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons end up matching the service's playing flag.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands this screen's playlist to the manager through its static field, then asks it to write
     * the JSON file; the PLAYLIST_SAVED broadcast that may follow changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.action.SAVE", null,
                this, Audio305948_PlaylistManager.class);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", "Audio305948_playlist.json");
        Audio305948_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Both indicators come from preferences rather than from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row is played at once.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info needs an item; the sound and share entries
     * depend only on the switches and, for the ringtone, on hasCellularPhone.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasCellularPhone is true, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The overrides below give the base activity this screen's analytics title and type and its
     * fixed toolbar and window settings.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305948_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsThenSetSound. The grant
     * is checked again with canWriteSettings instead of trusting resultCode; when it is held and a
     * request is pending, the storage step follows, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStorageThenSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the screen's playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Pause and stop only send the matching action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.telbevik.gururandhawasongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telbevik.gururandhawasongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service moves tracks; otherwise only the
                // screen's playlist cursor moves and the rows redraw, without anything playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode stored in preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onRowContextMenu and the group id chooses the action;
     * an id of -1 or an unknown group goes to the base class. Every listed group counts as
     * handled, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled;
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                // Sound entries first need write-settings: when it is held the storage step runs
                // at once, otherwise the write-settings dialog runs first and onActivityResult
                // continues from it.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, id);
                            break;
                        }
                        requestWriteSettingsThenSetSound(1, id);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, id);
                            break;
                        }
                        requestWriteSettingsThenSetSound(2, id);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, id);
                            break;
                        }
                        requestWriteSettingsThenSetSound(3, id);
                    }
                    break;
                // Sharing sends describeItem's text for the row, or the listening_to text with the
                // app name when that text is empty.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // With nothing to describe, describeItem gives an empty
                                // string and the app is named instead.
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, AppTheme.getAppName(this, this.iconId)) : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info opens progress dialog 3, whose onPrepareDialog starts the fetch for
                // gettingTrackInfo.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with the AUTOPLAY extra
                // true for 11 and false for 12. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent starts AudioCacheService with the uri.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent download = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", item.uri);
                                download.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, false);
                                break;
                            }
                            Intent download = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", item.uri);
                            download.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(id);
                    break;
                case 15:
                    playTrackAt(id);
                    break;
                // Pause and stop act only when the row is the current track of the service's
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnLoad(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnLoad(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewinding seeks the service to 0 when the row is its current track, and resets
                // the row's stored progress in the cache service when bound. The list is redrawn
                // only when one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayOnLoad(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service, or a DELETE intent to AudioCacheService
                // when none is bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent delete = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", item.uri);
                            startService(delete);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Controls and list views are set up first and saved state is restored next; only then is the
     * playlist loaded, expanded or built, since those steps read the restored flags and
     * refreshAdapter needs the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio305948_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it in
            // onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in their fields, while the other buttons are only
        // wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, as the list is set up on the lookup result
        // directly.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.iconId == -1) {
            this.iconId = AppTheme.getIconId(this);
        }
        boolean trackInfoPending;
        // Restores the track info, title, spinner, refresh and pending permission state written by
        // onSaveInstanceState; the keys must match there.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running or a dialog that was showing counts as pending track info.
            trackInfoPending = this.gettingTrackInfo != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.spinnerPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            this.pendingTrackIndex = bundle.getInt("PendingRequestArg", -1);
        } else {
            trackInfoPending = false;
        }
        this.refreshPending = false;
        // When the manager is not already loading or expanding: an expandable playlist is loaded
        // from its saved JSON with maxAge one day, or 0 when track info is being restored; a plain
        // playlist is built straight from the resource arrays and shown.
        if (!Audio305948_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305948_track_types, R.array.Audio305948_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio305948/playlist_788368_702461_305948";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio305948_track_files, R.array.Audio305948_track_titles, R.array.Audio305948_track_descriptions, R.array.Audio305948_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy no new request is sent; a fresh start only recomputes the
            // expandable flags, and a running expansion shows the spinner.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305948_track_types, R.array.Audio305948_track_files);
            }
            if (Audio305948_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads go into contentAdLayout; onRestart refreshes them for expandable playlists.
        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the toolbar theme's text colour until onToolbarSwatchReady reports colours.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView; dialog 3 is the indeterminate
     * progress shown while the info is fetched. Each managed dialog is created once and
     * onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio305948.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305948.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog so a later request
                        // starts fresh; with no task running the cancel changes no state.
                        if (Audio305948.this.trackInfoTask != null) {
                            Audio305948.this.trackInfoTask.cancel(true);
                            Audio305948.this.trackInfoTask = null;
                            Audio305948.this.gettingTrackInfo = null;
                            Audio305948.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu and keeps share as an always-shown icon when showShareAction is set.
     * The refresh item stays only when needRefresh, and a spinner requested earlier is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.spinnerPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any info fetch, drops the service reference and ends the blinking.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        stopBlink();
    }

    /**
     * Items handled here return true; the shuffle items, the repeat items without a playlist and
     * unknown items leave handled false, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, since refreshAdapter scrolls back to it after the
            // expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The share text uses the service's now-playing title when it has a track, plus
                // the uri when the item shows it; without a service track it describes the
                // playlist's current item; with nothing at all it names the app.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlaying();
                    // The no_track placeholder never goes into a share text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppTheme.getAppName(this, this.iconId)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for
     * gettingTrackInfo, chosen by where the item lives: live items remotely, asset items from an
     * asset file descriptor, anything else from its uri.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305948.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live uri equal to lastBadHtml skips the remote fetch and shows empty info.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        TrackInfoProgressListener callback = new TrackInfoProgressListener(this, audioItem);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, AudioTrack.empty());
                    }
                } else {
                    this.gettingTrackInfo = audioItem;
                    TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            // A dialog restored before the playlist has loaded again has no
                            // folder to use.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened from folder/uri when the playlist has a non-empty
                            // folder, else from the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask urlInfoTask = new FileInfoTask(callback);
                        this.trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId;
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChoice = repeatSubMenu.findItem(checkedItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                // The pending fields are cleared whatever the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including the ones passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist only: refreshes the ads and re-reads the manager status. EXPANDED
     * expands again, SAVED reloads the JSON with a one-day maxAge, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio305948_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back; the key strings here and there must stay equal, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is saved only while the info dialog is showing; otherwise onCreate
        // restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.spinnerPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        // A permission or write-settings answer can reach the recreated screen.
        bundle.putInt("PendingRequestCode", this.pendingRequestCode);
        bundle.putInt("PendingRequestArg", this.pendingTrackIndex);
    }

    /**
     * Picks up the player type, binds the service and registers the three receivers, then
     * refreshes the seek bar. Each receiver is registered only while its field is null, and onStop
     * unregisters it and nulls the field, so registrations pair up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is pending. BIND_AUTO_CREATE creates the
        // service if needed, and the PLAYER_TYPE 0 extra matches the one the play button sends.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.telbevik.gururandhawasongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telbevik.gururandhawasongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Filter for the AudioService broadcasts handled by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevik.gururandhawasongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // Filter for all five playlist manager broadcasts handled by PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Without a connected service the seek bar ends up disabled here.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache check, unbinds, unregisters the receivers and drops cached views, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305948_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // bindRequested also covers a bind still pending, so a connection that never completed is
        // released too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next onStart.
        this.trackTitleText = null;
        this.seekBar = null;
        // Also clears spinnerPending, so no spinner is replayed when the menu is built again.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar color; the control colors are still applied from textColor, where -1
        // falls back to the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
