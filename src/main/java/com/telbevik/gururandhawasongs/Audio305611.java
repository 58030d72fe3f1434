/*
 * Plays a list of audio tracks through a bound playback service and shows the list, transport
 * buttons, a seek bar, mode indicators and a track-info dialog. The playlist is either built at
 * once from resource arrays or loaded and expanded by a separate playlist-manager service, which
 * reports back through broadcasts. The receiver then installs the new playlist, reconciles it with
 * the one the playback service holds, and rebinds the list adapter. The activity binds the
 * playback service and registers its three receivers in onStart, and undoes all of them in onStop;
 * until the connection arrives, audioService is null and every caller checks for that. Shuffle and
 * repeat modes live in one shared-preferences file and are read back on every query.
 * Set-as-ringtone commands pass a write-settings check and then a storage-permission check,
 * keeping the pending command and row across dialogs and recreation.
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
 * Acts as its own click listener and as both adapter callbacks, so bindPlaylist hands this
 * activity to the adapter for row clicks and row context menus; onTrackClick and onRowContextMenu
 * are the entry points from the list.
 */
public class Audio305611 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
    /**
     * Name handed to the cache service as soon as it connects; it is separate from the playlist
     * JSON file name that load, save and expand pass to the playlist manager.
     */
    private static final String PLAYLIST_CACHE = "Audio305611_cache.dat";

    // Context menu groups / permission request codes
    private static final int COMMAND_SET_AS_RINGTONE = 1;
    private static final int COMMAND_SET_AS_NOTIFICATION = 2;
    private static final int COMMAND_SET_AS_ALARM = 3;
    /**
     * Unlike the other three commands, sharing needs no permission path; the value is used only as
     * a context-menu group id, and onRequestPermissionsResult never receives it as a request code.
     */
    private static final int COMMAND_SHARE_LINK = 4;

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme.getIconId, and both share paths
     * pass it to AppTheme.getAppName when no track label is available.
     */
    int themeId = -1;

    // Track info
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; OK or cancel clears it. It
     * is saved in the bundle, onPrepareDialog fills the dialog only while it is true, and onCreate
     * uses it to ask the playlist manager for a fresh load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view; onSaveInstanceState captures it and
     * onPrepareDialog reapplies it through a posted scrollTo, so a recreated dialog opens where
     * the user left it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to start the fetch, it is parcelled into the bundle so a recreated activity can
     * fetch again, and it is cleared once the result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch currently running; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption, and showTrackInfo clears it when a remote result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string SongLoadListener.onStatus receives for statuses -3 and -1;
     * shouldQueryMetadata skips a new remote query when an item's uri equals it. Volatile so a
     * write made on one thread is seen by reads on another, and it is saved in the bundle.
     */
    volatile String lastBadHtml;

    // Playlist and player
    private Playlist playlist;
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a background colour; that method
     * also paints the music-controls layout with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing so it survives
     * recreation and so the receivers can compare it with the no_track placeholder.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; disconnection only clears serviceBound,
     * so this can still point at the service afterwards. Every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Computed from the track-type and track-file resource arrays; decides whether onCreate asks
     * the manager to load or builds the playlist directly, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of bindPlaylist or onServiceConnected that finds both playlist and
     * service starts playback from track 0 and clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it through startRefreshProgress, and it is saved in the bundle so a recreated screen
     * keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    // Main controls
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily by their setters; onStop drops titleView and
     * seekBar, and playTrack drops titleView, so the next access finds them again in the current
     * layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Implements audio file context menu commands, optionally checking system permissions
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Runs a set-as command once storage write access is granted. Without the permission it
     * requests it, using the command value itself as the request code, so
     * onRequestPermissionsResult can tell which sound type to set and reads the row from
     * pendingRequestArg. When the platform says a rationale is due, the explanatory dialog comes
     * first and only its OK button sends the request.
     */
    private void setAudioWithPermission(int command, int position) {
        pendingRequestCode = command;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK sends the request; Cancel and any other button drop the pending
                            // command, so a later permission result finds nothing to resume.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still equals the command at this point,
                                    // so the request code matches what the direct path at the else
                                    // branch sends.
                                    ActivityCompat.requestPermissions(Audio305611.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                            }
                        }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    command);
            }
        }
        else
        {
            // Permission already held: the three sound-type commands run at once;
            // COMMAND_SHARE_LINK and unknown values reach the default and do nothing, and the
            // pending pair is cleared in every case.
            switch (command) {
                case COMMAND_SET_AS_RINGTONE:
                    setAudioAsType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case COMMAND_SET_AS_NOTIFICATION:
                    setAudioAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case COMMAND_SET_AS_ALARM:
                    setAudioAsType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the last one instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start as the same colour; applyControlTint replaces them, and the shuffle and
     * repeat indicators switch between them to show whether a mode is on.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound becomes true when the connection arrives; serviceBindRequested becomes true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so one bind pairs with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * All start true and are read both when building a row's context menu and when handling the
     * chosen item, so turning one off hides the entry and also ignores it if selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is registered in onStart only when its field is null, and unregistered and
     * nulled in onStop, keeping registrations balanced over repeated start and stop cycles.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action; startRefreshProgress and
     * stopRefreshProgress expand and collapse it to show the refresh spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled with interruption in onStop; its background pass reconciles cache states with
     * files on disk.
     */
    private CacheCleanupTask cacheTask;
    private AudioCacheStore pendingTask;
    /**
     * cacheBound and cacheService follow the cache-service connection below; a disconnect clears
     * cacheBound and pendingTask but leaves cacheService as it was.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Current phase of the paused-time blink; each tick of blinkTimer applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper argument uses the looper of the thread that constructs
     * the activity, so the info runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 stays when no default display is
     * returned.
     */
    private int lastRotation = -1; // initially unknown

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the platform asks to retain a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so the activity calls
            // the service's methods directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            setupProgressControls();
            // A paused service playing this activity's list shows the blinking time, as
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlaylistActive()) {
                startBlinking();
            }
            // Reconciles playlists: if the service already holds a non-empty list matching ours,
            // the activity adopts the service's instance so both share one current index and
            // state; if the service holds nothing, it gets ours without auto-play. A non-empty,
            // different service list is left alone, so returning to the screen does not interrupt
            // another list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Plays track 0 when auto-play was still pending because the service connected
                // after the playlist was bound.
                if (autoPlayPending) {
                    playFirstTrack();
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Tells the cache service which cache name this screen uses as soon as the binding is
            // live.
            cacheService.onItemSelected(PLAYLIST_CACHE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops any pending cache store because the service that would run it is gone.
            pendingTask = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows the label when the flag is true and hides it when false, then flips the
                // flag, so the label alternates on every tick; stopBlinking forces it visible
                // again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and moves the seek bar and time label; it reposts itself
     * only while the service reports playing, so pausing ends the loop and the next
     * setupProgressControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        // A position of -1 is passed to the bar, which clamps it to its minimum,
                        // while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void playFirstTrack() {
        playTrack(0);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are non-empty. Title "T",
     * artist "A" and year "Y" give "T (A, Y)"; album "B" alone gives "T (B)"; no extras gives "T".
     * Without a title the uri stands alone, and showsUri appends the uri after a space.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String trackInfo = "";
        if (audioItem != null) {
            if ((audioItem.title == null) || (audioItem.title.length() <= 0)) {
                trackInfo = ((audioItem.uri == null) || (audioItem.uri.length() <= 0)) ? "" : audioItem.uri;
            }
            else {
                trackInfo = audioItem.title;
                boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += audioItem.artist;
                        if (hasAlbum) trackInfo += ", " + audioItem.album;
                        if (hasYear) trackInfo += ", " + audioItem.year;
                    }
                    else if (hasAlbum) {
                        trackInfo += audioItem.album;
                        if (hasYear) trackInfo += ", " + audioItem.year;
                    }
                    else if (hasYear) {
                        trackInfo += audioItem.year;
                    }
                    trackInfo += ")";
                }
                if (audioItem.showsUri()) trackInfo = (trackInfo.length() > 0 ? trackInfo + " " : "") + audioItem.uri;
            }
        }
        // A label goes through the listening_to format; an empty one stays empty, so callers name
        // the app instead.
        return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file, passing the age limit as
     * an extra; onCreate passes one day (86,400,000 ms) normally and 0 when the track-info dialog
     * was showing, and onRestart passes one day. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.LOAD", null,
                this, Audio305611_PlaylistManager.class);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", "Audio305611_playlist.json");
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from remote stream metadata: the title gets the metadata's info text
     * after a blank line, and a status block lists online state, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are blanked because streams
     * supply none, and the description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, AudioTrack metadata) {
        // The identity comparison with AudioTrack.empty() treats that shared instance as
        // "no metadata". Any other instance is rendered.
        if (metadata != null && metadata != AudioTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getInfoText().length() > 0) {
                // Two separators leave one empty line; for title "Live" and info text "Now X" the
                // title reads "Live", an empty line, then "Now X".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getInfoText();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            // No metadata, or the shared empty instance: only the item's own title shows and the
            // stream status section is hidden, since onPrepareDialog hides empty fields.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a remote fetch finishes. The task and pending item are cleared at once so a
     * later save does not restart the fetch, and the dialog swap is posted through the handler so
     * dismissing the progress dialog and showing the info dialog run on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final AudioTrack metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog so the next request builds
                    // a fresh one, whose onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setShoutcastTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle icon and apply the inactive tint; SHUFFLE
     * keeps whatever icon is set and switches only the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * each when SHUFFLE is chosen, then updates the indicator, stores the mode name under
     * PLAYLIST_MODE, and toasts only a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service holds the very same list object as the activity, it was shuffled
            // once above, so it is not shuffled a second time; a separate or unmatched service
            // list is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSame(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // This preferences file holds both the shuffle and repeat modes and is what getShuffleMode
        // and getRepeatMode read back, so the stored value is what the next query returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the indicators or
                // menus read it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat or repeat-one icon and tints it active for ONE_TRACK and ALL_TRACKS and
     * inactive for OFF or unknown values.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following SRC_IN filter replaces this one, so the view ends with the
                    // active tint like ONE_TRACK.
                    view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, refreshes the indicator,
     * stores the mode name under REPEAT_MODE, and toasts only a non-empty message; menu selections
     * pass null so they stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons, telling them apart by the which argument;
        // the cancel listener covers back presses and outside taps, which do not go through either
        // button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is running and the
     * service is playing this activity's list; otherwise play, even while another list plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri, and an existing file at the service's
     * path for that uri. CacheCleanupTask calls it from its background pass.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // True when the URL differs from the last one whose status page could not be read
    private boolean shouldQueryMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Stores the pending command and row, explains why, and on OK opens the system screen that
     * grants this app permission to modify system settings with request code 50; onActivityResult
     * checks canWriteSettings again and resumes the command through setAudioWithPermission, which
     * still performs the storage check.
     */
    private void requestWriteSettings(int command, int position) {
        pendingRequestCode = command;
        pendingRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the system screen for this app's own entry
                            // instead of the full list of apps.
                            intent.setData(Uri.parse("package:com.telbevik.gururandhawasongs"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Gives the service the newly loaded playlist while keeping its place. A service list that is
     * a different object and does not match the new list is left alone and the method returns
     * early. Otherwise the current index is carried over, the service's playback state is copied
     * onto the new list, and the new list replaces the service's one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Both callers assign the field to the new list before calling, so this compares
                // the service's list with the new list; when the service holds that very object no
                // index copying is needed.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the track being
                    // played; for example index 2 holding the current item stays 2. If it is -1 or
                    // points elsewhere, the current item is looked up in the new list by identity,
                    // then by uri, so a reloaded item at row 5 yields 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active tint from the toolbar theme's text colour when given -1, or uses the
     * given colour, and the inactive tint by blending it against the toolbar theme. Without a
     * toolbar theme attribute and a -1 argument, the active tint keeps its previous value and the
     * inactive tint equals it.
     */
    private void applyControlTint(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.blendWith(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; the update indicator methods later
        // choose the active tint when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Hands a track to SetRingtoneService to become a ringtone, notification or alarm sound. It
     * refuses without mounted external storage, without a playlist or valid row, for live streams,
     * and for ringtones on a device without telephony, each with its own long toast; otherwise the
     * item, the playlist folder and the type travel as intent extras.
     */
    private void setAudioAsType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the given row: the playlist's current index moves first, then, only when the adapter
     * has an item there and the service exists, the service gets this playlist and a play intent
     * with TRACK_INDEX. startService keeps playback alive beyond the binding; titleView is dropped
     * so setupProgressControls rewrites the status text for the new track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telbevik.gururandhawasongs.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Binds again if the connection has not come back yet; otherwise the seek bar and
            // buttons are refreshed at once from the service.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupProgressControls();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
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

    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A builder carrying the asset path and the stored shuffle and repeat modes is
     * handed over through the manager's static current playlist before the intent starts, and the
     * refresh spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305611_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio305611/playlist_788368_702461_305611";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio305611_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305611_track_files);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305611_track_titles);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305611_track_descriptions);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305611_track_types);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", "Audio305611_playlist.json");
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist later, so the list view keeps
     * its adapter. Then it scrolls to the row saveListState stored in this activity's own
     * preferences, which are separate from the shared modes file, and starts pending auto-play.
     */
    private void bindPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305611));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // list": a service paused on this same list is not restarted from track 0.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode; since the default passed is OFF's name, a present preferences
     * file always decides the result. valueOf throws IllegalArgumentException if the stored string
     * is not a constant name. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for shuffle, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telbevik.gururandhawasongs.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the manager reports
     * -1, plus the playlist's playback state and current index; bindPlaylist restores only the
     * row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The main gate for reacting to the service: true only when the service exists and its
     * playlist matches this activity's, so broadcasts and buttons about another list leave this
     * screen untouched.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
     * check passes without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blink and forces the label visible, so a pause that ends mid-blink does not leave
     * the time hidden; without a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false and hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner; before the menu exists
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this activity's
     * list. With a loaded track it sets the maximum to the duration, writes the status text only
     * after titleView was dropped, shows position and total time (-1 shows 0:00), starts the
     * one-second updater while playing, and installs the seek listener.
     */
    private void setupProgressControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlaying());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is still the
                        // active one, because the state can change after the listener was
                        // installed; the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to the
     * JSON file; the result arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.action.SAVE", null,
                this, Audio305611_PlaylistManager.class);
        intent.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", "Audio305611_playlist.json");
        Audio305611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as the list's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(COMMAND_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(COMMAND_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(COMMAND_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(COMMAND_SHARE_LINK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Asks the shared checker, with the "material" key, whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes only from requestWriteSettings. If the permission is now granted
        // and both pending values are set, the same command resumes and goes on to the storage
        // check; if not, the pending command is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks it to play the list's current row,
            // or row 0 without a list, with player type 0; it works even when the service was
            // playing another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telbevik.gururandhawasongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telbevik.gururandhawasongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the active list the service changes track; otherwise only the local
                // playlist's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
                // step.
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list row chosen in onRowContextMenu and the group id is the command.
        // Ids of -1 and unknown groups go to the superclass; every handled group returns true even
        // when its checks stop it from acting.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case COMMAND_SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings must be granted before the storage permission is checked.
                        // The break inside the if leaves the whole switch, so requestWriteSettings
                        // runs only when the check fails.
                        if (canWriteSettings()) {
                            setAudioWithPermission(COMMAND_SET_AS_RINGTONE, itemId);
                            break;
                        }
                        requestWriteSettings(COMMAND_SET_AS_RINGTONE, itemId);
                    }
                    break;
                case COMMAND_SET_AS_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(COMMAND_SET_AS_NOTIFICATION, itemId);
                            break;
                        }
                        requestWriteSettings(COMMAND_SET_AS_NOTIFICATION, itemId);
                    }
                    break;
                case COMMAND_SET_AS_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(COMMAND_SET_AS_ALARM, itemId);
                            break;
                        }
                        requestWriteSettings(COMMAND_SET_AS_ALARM, itemId);
                    }
                    break;
                case COMMAND_SHARE_LINK:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String label = buildTrackLabel(audioItem);
                                // An empty label, when the item has neither title nor uri, falls
                                // back to "listening to" the app's name, matching the options-menu
                                // share.
                                String shareText = label.length() == 0
                                        ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a cacheable, non-live item, with auto-play
                // true and false respectively; the bound cache service is called directly,
                // otherwise an intent starts the cache service with the uri and auto-play flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection is ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrack(itemId);
                        break;
                    }
                case 15:
                    {
                        playTrack(itemId);
                        break;
                    }
                // Groups 16 and 17 pause and stop only when the row is the current track of the
                // list the service is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds: on the playing row the service seeks to 0 and the stored progress for
                // that uri is reset; on any other row only the stored progress is reset, which
                // needs the cache service. Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // the cache service when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The steps run in order: toolbar title, music controls, button wiring, list setup, state
        // restore, playlist source, volume stream, ads, rotation and tint; the buttons must be
        // wired after the controls layout is inflated because the lookups find nothing before.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio305611_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The stub inflates the music-controls layout in place; a null result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppTheme.getIconId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Restores the track-info state, status text, spinner request, refresh flag,
            // expandability and pending permission command; managed dialogs are shown again by the
            // platform, and onPrepareDialog uses these fields to refill or refetch.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was showing, so the playlist
            // load below asks for a fresh file.
            restoringTrackInfo = pendingTrackInfoItem != null || wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingRequestArg = bundle.getInt("PendingRequestArg", -1);
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist. Otherwise expandable playlists are loaded through
        // the manager, and fixed ones are built here and bound at once.
        if (!Audio305611_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305611_track_types,
                    R.array.Audio305611_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day (86,400,000 ms) normally, and 0 when the track-info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio305611/playlist_788368_702461_305611";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio305611_track_files,
                        R.array.Audio305611_track_titles,
                        R.array.Audio305611_track_descriptions,
                        R.array.Audio305611_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                bindPlaylist();
            }
        } else {
            if (bundle == null) {
                // With no saved state the expandability is worked out here and also decides
                // whether the refresh action is kept; a saved bundle already supplied both values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305611_track_types,
                        R.array.Audio305611_track_files);
            }
            // Shows the refresh spinner again when an expansion started earlier is still running.
            if (Audio305611_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlTint to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyControlTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view; OK and cancel both
                // clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    // Indeterminate progress while the info loads. Cancelling interrupts the
                    // running task, forgets the pending item and removes the dialog, so the next
                    // request builds and prepares a new one; with no task running, cancelling only
                    // dismisses it.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing is pinned to the toolbar with its own icon when enabled, and removed otherwise.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only when the playlist can be refreshed, replaying a spinner
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference, and stops the blink so
        // the label is left visible.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before expanding so bindPlaylist can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    handled = true;
                    break;
                }
            // The three repeat options apply only with a playlist and stay silent; without one the
            // item is passed on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shares the service's now-playing text, except the no_track placeholder, plus the uri
            // when the item shows it; without a loaded track it uses the playlist's current row,
            // and an empty label falls back to the app's name.
            case R.id.share:
                {
                    String label = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlaying();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.showsUri()) {
                            if (label.length() > 0) {
                                label = label + " ";
                            }
                            label = label + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        label = buildTrackLabel(playlist.getCurrentItem());
                    }
                    String shareText = label.length() == 0
                            ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : label;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // The shuffle options change the mode but report not handled, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause means the scroll row, playback state and current index are stored before
        // the screen can be killed.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog each time it is shown: every section's heading, rule line and text
        // are shown only when its field is non-empty and hidden otherwise, and a missing title
        // shows the no-title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the dialog lays out, since
                            // scrolling before layout would have no content to move through; only
                            // the description section restores the scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // For the progress dialog, this starts the fetch that matches the item's source:
            // remote metadata for live items, tags from an asset or file otherwise. A null item,
            // for example after a fetch was cancelled, posts the failure toast instead.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live item whose uri equals the string stored from an earlier status -3 or
                    // -1 skips the query and shows its own title and description with empty
                    // metadata.
                    if (shouldQueryMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask metadataTask = new RemoteInfoTask(new SongLoadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    InfoLoadedListener tagsListener = new InfoLoadedListener(this, item);
                    // Asset paths are relative to the playlist folder when one is set. For
                    // example, folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses the uri alone, as does a dialog restored before the playlist has
                    // loaded again.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd fails for an asset that is missing or cannot be opened as a
                            // file descriptor; the fallback posts DefaultInfoRunnable, which shows
                            // only the item's own title and description.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new DefaultInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask streamTask = new FileInfoTask(tagsListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new InfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle and repeat modes each time the
        // menu opens; an unknown repeat mode checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the command passed in setAudioWithPermission, and the row comes from
        // pendingRequestArg. An empty result array, as when the prompt is interrupted, or a
        // refusal sets nothing; the pending pair is cleared either way.
        switch (requestCode) {
            case COMMAND_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case COMMAND_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case COMMAND_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an expanded list is expanded again,
        // and a saved one is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio305611_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so the recreated progress dialog can restart the fetch; the
        // scroll is captured only while the info dialog is showing, otherwise the last value is
        // kept.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        // A permission or write-settings answer can reach the recreated screen.
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingRequestArg", pendingRequestArg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // needed, and the connection callback installs it. The flags stop a second bind while the
        // first is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.telbevik.gururandhawasongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.telbevik.gururandhawasongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The playback receiver listens for state, now-playing text, position, track and error
        // broadcasts, adding the default category to the filter.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevik.gururandhawasongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is disabled here until the connection arrives, then set up again from
        // onServiceConnected.
        setupProgressControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio305611_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view references are dropped so the next start looks them up again and
        // setupProgressControls rewrites the status text.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, so the controls keep their current
        // background; the text colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlTint(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * one, takes the stored repeat and shuffle modes, is reconciled with the service, rebound and
     * reflected in the indicators. A failed load triggers an expansion from resources, and an
     * expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is attached only when it exists and its current list is absent or
                // matches the list being replaced, so another list the service plays is not
                // replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio305611_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateModeIndicators();
                    // The loaded list is saved straight back, so the file on disk matches what is
                    // now on screen.
                    savePlaylist();
                    if (attachToService) {
                        // attachToService can only still be true when audioService is non-null,
                        // which the check above ensures.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupProgressControls();
                    // A paused service on this list makes the time blink, as after a connection.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio305611_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylist();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.telbevik.gururandhawasongs.Audio305611.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Reacts to playback broadcasts only while the service plays this activity's list, so events
     * from another list leave the screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.STATE");
                    // Preparing shows the now-playing text, the pause button and a zeroed time;
                    // Stopped resets progress, shows play and blanks the status unless it is the
                    // no-track placeholder; Playing restarts the progress updater; Paused starts
                    // the blink. The rows are redrawn afterwards so the list reflects the new
                    // state.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlaying());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            {
                                setupProgressControls();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                break;
                            }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.gururandhawasongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.telbevik.gururandhawasongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                } else if ("com.telbevik.gururandhawasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track placeholder; non-empty text that
                    // arrives while the service is stopped is blanked, unless the status already
                    // shows the placeholder.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.telbevik.gururandhawasongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telbevik.gururandhawasongs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache service's per-track status with the files on disk and the player state
    final class CacheCleanupTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageReady = CachePolicy.isStorageReady();
                boolean downloadsAllowed = CachePolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isActive = playlist.matches(audioService.getPlaylist());
                    // When this list is not the one playing, a placeholder item stands in for the
                    // current track and is passed to isSameAs.
                    AudioItem current = isActive ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageReady && isCachedFileAvailable(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active list gets STREAMING or PLAYING from
                            // the service's state, or PAUSED when paused; a stopped service leaves
                            // its state as it was.
                            if (isActive && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the downloaded flags are checked against the
                    // files on disk.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.containsItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(storageReady && isCachedFileAvailable(uri))) {
                                cacheService.setDownloaded(uri, false);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread after the background pass; rows are redrawn only when the pass
            // reported a change and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A callback to execute after the track info load finished. In this case, the call back
     * only uses the audio item's own title and description.
     *
     */
    static final class DefaultInfoRunnable implements Runnable {
    	final Audio305611 owner;							// the parent of this instance
        final AudioItem item;

        /**
         * Default constructor of DefaultInfoRunnable
         * 
         * @param owner		the parent
         * @param item		the audio item to display its information
         */
    	DefaultInfoRunnable(final Audio305611 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	/**
    	 * Fills the track info of the parent and shows the info dialog.
    	 */
    	@Override
    	public final void run() {
    		// Posted through the handler when an asset cannot be opened: it closes the progress
    		// dialog, stops the refresh spinner, resets the scroll to the top and fills the fields
    		// from the item alone.
    		owner.removeDialog(3);
    		owner.stopRefreshProgress();

    		owner.resetTrackInfo();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";		// always empty string
    		owner.trackInfoDescription = item.description;

    		// bindPlaylist re-sets the adapter's playlist and restores the saved scroll row.
    		owner.bindPlaylist();

    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    	}
    }

    /**
     * A callback to execute when loading the track info failed.
     *
     */
    static final class InfoFailedRunnable implements Runnable {
    	final Audio305611 owner;							// the parent of this instance

        /**
         * Default constructor of InfoFailedRunnable
         * 
         * @param owner		the parent
         */
    	InfoFailedRunnable(final Audio305611 owner) {
    		this.owner = owner;
    	}

    	/**
    	 * Closes the progress dialog and tells the user that the info is unavailable.
    	 */
    	@Override
    	public final void run() {
    		// Posted when the progress dialog was prepared without an item to fetch; removing it
    		// lets the next request build a new one.
    		owner.removeDialog(3);

    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * A callback to execute after the track info load finished.
     */
    static final class InfoLoadedListener implements TrackInfoCallback {
    	final Audio305611 owner;							// the parent of this instance
        final AudioItem item;

        /**
         * Default constructor.
         * 
         * @param owner		Parent
         * @param item		Audio content
         */
    	InfoLoadedListener(final Audio305611 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	/**
    	 * Fills the track info of the parent and shows the info dialog.
    	 */
    	@Override
    	public final void onInfoLoaded(final TrackInfo ti) {
    		// Closes the progress dialog and stops the spinner before filling the fields; a null
    		// tag result leaves artist, album and year blank, which hides those sections.
    		owner.removeDialog(3);
    		owner.stopRefreshProgress();

    		owner.trackInfoTitle = item.title;

    		if (ti != null) {
    			owner.trackInfoArtist = ti.artist;
    			owner.trackInfoAlbum = ti.album;
    			owner.trackInfoYear = ti.year;
    		} else {
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";			
    		}

    		owner.trackInfoShoutcast = "";		// always empty string
    		owner.trackInfoDescription = item.description;

    		owner.bindPlaylist();

    		owner.showingTrackInfo = true;
    		// The scroll is reset before showDialog, so onPrepareDialog's posted scroll moves to
    		// the top.
    		owner.resetTrackInfo();

    		owner.showDialog(2);
    	}
    }

    /**
     * Receives the status and the result of loading the remote track info.
     */
    static final class SongLoadListener implements RemoteInfoTask.ProgressListener {
        final AudioItem item;
        final Audio305611 owner;

        /**
         * Default constructor.
         * @param owner		the activity to update
         * @param item		the audio item whose info is loaded
         */
        SongLoadListener(final Audio305611 owner, final AudioItem item) {
        	this.owner = owner;
        	this.item = item;
        }

        /**
         * Keeps the response for the statuses -3 and -1.
         */
    	@Override
    	public final void onStatus(final String html, final int status) {
    		switch (status) {
    			case -3:
    			case -1:
    				// Storing it means shouldQueryMetadata skips a later query for an item whose
    				// uri equals this string; other statuses keep the previous value.
    				owner.lastBadHtml = html;
    				break;

    			default:
    				break;
    		}
    	}

    	@Override
    	public final void onResult(final AudioTrack at) {
    		// showTrackInfo clears the running task and pending item and posts the swap from the
    		// progress dialog to the info dialog through the handler.
    		owner.showTrackInfo(item, at);
    	}
    }
}
