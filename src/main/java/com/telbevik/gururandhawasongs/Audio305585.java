/*
 * Drives a music playlist screen. It builds or loads a track list, shows it in a RecyclerView,
 * sends play, pause, stop, skip and seek requests to a bound AudioService, and mirrors that
 * service's state in the seek bar, time labels, title and play/pause buttons. Loading, expanding
 * and saving the playlist run in a separate playlist manager service that reports back through
 * broadcasts, and the screen adopts whichever playlist object the manager or audio service already
 * holds when it matches. Row context menus set ringtone, notification or alarm sounds through a
 * settings-then-storage permission chain, share a text description, or load track metadata into a
 * two-step dialog. Shuffle and repeat modes live in shared preferences and are pushed into both
 * the local and the service playlist whenever they change.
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

public class Audio305585 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Playlist file name used by the manager service; the same name goes into every LOAD, SAVE and
     * EXPAND request, so all three act on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio305585_playlist.json";
    /**
     * Asset folder given to every PlaylistBuilder here; playlists built from it carry this as
     * their asset path.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio305585/playlist_788368_702461_305585";
    /**
     * Cache name handed to the cache service as soon as its binding connects.
     */
    private static final String CACHE_FILENAME = "Audio305585_cache.dat";
    /**
     * Preference file shared by loadShuffleMode, setShuffleMode, loadRepeatMode and setRepeatMode;
     * it holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private static final String PREF_GROUP_NAME = "com.telbevik.gururandhawasongs.AudioActivity";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int ACTION_REQUEST_FOR_RINGTONE = 50;
    /**
     * These three values serve as the storage permission request codes and as the type kept in
     * pendingRingtoneType; ensureStorageAccess and onRequestPermissionsResult map 1 to a ringtone,
     * 2 to a notification sound and 3 to an alarm sound.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATIONS = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    private static boolean mSuperIsEnabled = true;
    /**
     * One static instance answers isParentReachable for every instance of this screen.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Group ids tell onContextItemSelected which action a context entry runs, while each entry's
     * item id carries the row position it was built for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AGAIN = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Ids of the two managed dialogs: the info dialog showing the filled track fields, and the
     * indeterminate progress dialog shown while metadata loads.
     */
    private static final int DIALOG_INFO_SHOUTCAST = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in serviceConnection and cleared in onDestroy; playback calls check it
     * for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache binding connects; isCached and the download, cancel, restart and delete
     * actions use it when present and fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the live
     * view and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; fillTrackInfo and the loader callbacks write these,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null while a load is in flight, and saved as a
     * Parcelable so a recreated progress dialog can start the load again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata load; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the text the remote loader reported for statuses -3 and -1; volatile so a write made
     * on another thread is visible to the main thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the manager service to expand them; it decides whether
     * onRestart reloads and onStop resaves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing on the next service connection or adapter refresh; each of
     * those places clears it after checking.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-indicator request made before the options menu existed, so
     * onCreateOptionsMenu can replay it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from AppTheme, and both share actions pass it
     * when naming the app.
     */
    int libraryIconId = -1;
    /**
     * A ringtone request waiting on a permission answer: the type (1 to 3) and the row. -1 in
     * either means none, and each path that finishes or abandons the request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFffffff; // Alpha ~ 87%
    private int iconTint = 0xDFffffff; // Alpha ~ 87%
    /**
     * serviceStarting marks a bind in flight so onStart and playTrackAt do not bind twice; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick gives the elapsed-time label; it flips on every tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding and reconciles the service's playlist with this screen's
     * before the mode indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef still yields the service; the
            // cast and get() run before any null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // With a live service, the seek bar, time labels, title and buttons now reflect any
            // track the service already holds.
            setupSeekBar();
            // A service that is paused on this playlist makes the elapsed time blink, the same cue
            // the Paused broadcast gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist matching ours, the service's object is
                // adopted so both sides share one current index and state; a non-matching one is
                // left alone. If the service holds none, or an empty one, ours is handed over
                // without starting playback.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // A pending refresh starts track 0 now that the service can receive the play
                // intent.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes out of the binder's serviceRef, and CACHE_FILENAME is
            // passed to it immediately.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.onItemSelected(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The status listener is dropped together with the bound flag, but cacheService keeps
            // its last reference.
            cacheStatusListener = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label between visible and invisible; startBlinking runs
     * it while paused, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then re-posts itself after
     * 1000 ms only while the service reports playing, so updates stop by themselves once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            int position;

            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            position = audioService.getPosition();
            // A position of -1 means there is no position: the bar still receives -1, and the
            // label reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Called by the track info loaders once the metadata is available.
    static void deliverTrackInfo(Audio305585 activity, AudioItem item, AudioTrack track) {
        // Goes through showTrackInfo, which clears the pending load and swaps the progress dialog
        // for the info dialog on the handler's thread.
        activity.showTrackInfo(item, track);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles only the write-settings round trip. The result code is not read; canWriteSettings is
     * asked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_REQUEST_FOR_RINGTONE) {
            if (canWriteSettings()) {
                // With the grant and both pending values set, the flow moves on to the storage
                // permission step; without the grant, the pending request is dropped.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    ensureStorageAccess(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the control bar and the two mode indicators.
     */
    @Override
    public void onClick(View v) {
        int id;
        Playlist.RepeatMode repeatMode;

        if (v == null) {
            return;
        }
        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so TRACK_INDEX
                // indexes into it; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent play = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                play.putExtra("com.telbevik.gururandhawasongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.telbevik.gururandhawasongs.extra.PLAYER_TYPE", 0);
                startService(play);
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
            // While the service is on this playlist, prev and next go to the service. Otherwise
            // only the local cursor moves and the list redraws to mark the new current row; with
            // no playlist a toast is shown.
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current value from
            // preferences rather than from the playlist.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the
            // mode, retints the indicator and shows a toast.
            repeatMode = loadRepeatMode();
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

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id, so
     * onContextItemSelected can find the track again. A missing playlist or invalid position gives
     * an empty menu.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // The track info entry is offered only when the row has an item; otherwise a generic
        // header title is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs hasCellularPhone, which is false only when telephony
        // reports no phone type.
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. The bar is
     * enabled only while the service is on this playlist; otherwise it is disabled and nothing
     * else changes.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when trackTitleView is null; playTrackAt and onStop
                    // null it, so the next call shows the service's now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlaying());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position, shown as 0 and 0:00; the duration
                    // uses the same convention.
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
                    // Starts the one-second updater only while playing; progressUpdater stops
                    // re-posting itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // User drags seek the service only while it is on this playlist, but the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Wires up the controls and list, restores saved state, then obtains the playlist either from
     * the manager service or from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305585_activity_title);
        // The control bar comes from a stub; setInflatedId(View.NO_ID) keeps the id declared in
        // the inflated layout instead of replacing it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        // The layout must contain the recycler; it is dereferenced without a null check here, in
        // playTrackAt and in the broadcast handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (libraryIconId == -1) {
            libraryIconId = AppTheme.getIconId(this);
        }
        // Restores what onSaveInstanceState wrote. The keys must match that method's exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A load in flight or a dialog on screen counts as pending track info, which below
            // changes the maximum age asked of the manager.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestArg", -1);
        } else {
            trackInfoPending = false;
        }
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is requested from it, and a plain one
        // is built here from the resource arrays and shown at once.
        if (!Audio305585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305585_track_types,
                    R.array.Audio305585_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start asks for a saved playlist no older than 86,400,000 ms (one day);
                // with track info pending, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.assetPath = PLAYLIST_ASSET_PATH;
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audio305585_track_files,
                        R.array.Audio305585_track_titles,
                        R.array.Audio305585_track_descriptions,
                        R.array.Audio305585_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the playlist later. On a
            // fresh start the expandable flag is computed here; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305585_track_types,
                        R.array.Audio305585_track_files);
            }
            if (Audio305585_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
     * the asset path, saved modes and this class name goes through setCurrentPlaylist, and the
     * intent carries the array ids and file name. SAVE_AFTER_EXPANDING has the manager write the
     * result, and PLAYLIST_EXPANDED later delivers it to PlaylistManagerReceiver. The refresh
     * indicator stays up until that broadcast or an expand error hides it.
     */
    private void expandPlaylist() {
        Intent load;
        Playlist.PlaylistBuilder pb;

        load = new Intent("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305585_PlaylistManager.class);
        pb = new Playlist.PlaylistBuilder(this);
        pb.assetPath = PLAYLIST_ASSET_PATH;
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = loadShuffleMode();
        pb.repeatMode = loadRepeatMode();
        pb.activityClassName = getClass().getName();
        Audio305585_PlaylistManager.setCurrentPlaylist(pb.build());
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305585_track_files);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305585_track_titles);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305585_track_descriptions);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305585_track_types);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(load);
        showRefreshAction();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME within the given age; the answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent load;

        load = new Intent("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.LOAD", null, this, Audio305585_PlaylistManager.class);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(load);
    }

    private void savePlaylist() {
        Intent save;

        save = new Intent("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.action.SAVE", null, this, Audio305585_PlaylistManager.class);
        save.putExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static current-playlist slot, not the intent,
        // so it must be set before startService.
        Audio305585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Creates the adapter on the first call, swaps in the current playlist on later calls, then
     * scrolls to the row saveListPosition stored (0 if none).
     */
    private void refreshAdapter() {
        int startIndex;
        boolean samePlaylist;
        PlaylistAdapter adapter;
        SharedPreferences prefs;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305585));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                startIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // playlist that does not match; a paused matching playlist is left as it is.
            if (pendingRefresh && playlist != null && audioService != null) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||. This plays when the service is stopped, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Makes position current locally. Then, if the adapter has an item there and the service is
     * known, hands over the playlist and sends a play intent for that index. Without a service
     * reference nothing is sent, but the index change stays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.telbevik.gururandhawasongs.extra.TRACK_INDEX", position);
            startService(play);
            // Clearing the cached title view makes setupSeekBar show the new now-playing text.
            trackTitleView = null;
            // When not bound, the play intent is reused for bindService, and onServiceConnected
            // sets up the seek bar; when bound, it is set up now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress placeholder. If the menu is not
     * built yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service's playlist matches this one, whatever the playback state; callers
     * check playing or paused separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's state
     * name and current index, in this activity's private preferences; refreshAdapter reads
     * listIndex back.
     */
    private void saveListPosition() {
        int position;
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist; for example, a service playing another screen's playlist leaves
     * play showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Also records statusText, which is saved across recreation and compared with the no_track
     * text by the broadcast receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been found. Otherwise it stops the timer and
        // forces the label visible, so a blink that ends mid-cycle does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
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

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private boolean isCached(String uri) {
        // True only with a cache service, a non-empty uri, and a file present at the cache
        // service's path for that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * holds a different playlist object that matches the new one, the service's current track is
     * located in the new list; for example, a service on index 5 whose item is its current item
     * makes index 5 current in the new list. Playback state is copied across and the new list
     * replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.logState();
                // A service playlist that does not match the new one is kept untouched, and the
                // method returns without handing anything over.
                if (!svcPlaylist.isSame(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // When the stored index no longer points at the service's current track, that
                    // track is searched in the new list, first as an item and then by uri; with no
                    // current item the index stays -1 and nothing is set.
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = audioService.getCurrentItem();
                        if (svcCurrentItem != null) {
                            index = newPlaylist.indexOf(svcCurrentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also runs when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here lets refreshAdapter scroll back to the same row when the screen is rebuilt.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;

        // For expandable playlists the manager's status is checked again: EXPANDED re-runs the
        // expand, SAVED reloads within a one-day age, and any other status leaves the playlist as
        // it is.
        if (playlistExpandable) {
            AdController.refresh();
            status = Audio305585_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog gets a fresh trackInfoView on each creation,
     * which onPrepareDialog then fills; its OK button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_INFO_SHOUTCAST:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the metadata task, drops the pending item and removes the
                // dialog, so the next showDialog creates and prepares a new one. With no task
                // running, the cancel does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each show of a managed dialog: it fills the info dialog from the stored fields,
     * or starts the metadata load behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        AudioItem item;
        TextView titleView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;

        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_INFO_SHOUTCAST:
                // Each section (artist, album, year, listener stats, description) shows its
                // heading, rule and text only for a non-empty value; otherwise all three are gone.
                // The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                                // The scroll is posted so it runs after the new text has been laid
                                // out; trackInfoScrollY is the restored value or 0.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks a loader by source: a remote task for live items, an asset descriptor task
                // for assets, and a file task otherwise. Each reports through a listener that ends
                // in the info dialog.
                item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live item whose uri equals the stored lastBadHtml skips the remote
                        // load and opens the dialog with AudioTrack.empty(), showing only the
                        // title and description.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            SongLoadListener songLoadListener = new SongLoadListener(this, item);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(songLoadListener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, AudioTrack.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        InfoLoadedListener infoFileLoadedListener = new InfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoFileLoadedListener);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // A dialog restored before the playlist has loaded again has no
                                // folder to use.
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the folder plus the uri when a folder is set;
                                // for example, folder "songs" and uri "a.mp3" give "songs/a.mp3",
                                // while a null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new DefaultInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(infoFileLoadedListener);
                            metadataTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new InfoFailedRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null value never counts as different.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * For a real track, the title gets two line separators and the track's info text appended when
     * that text is non-empty; for example, "Song" with info "Live" becomes "Song", a blank line,
     * then "Live". The stats block joins five lines: online status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are blanked so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, AudioTrack track) {
        // The empty marker is recognised by identity with the object AudioTrack.empty() returns;
        // that case, like null, shows only the item's title and an empty stats block.
        if (track != null && track != AudioTrack.empty()) {
            String lineDelimiter = System.getProperty("line.separator");
            if (track.getInfoText().length() > 0) {
                trackInfoTitle = item.title + lineDelimiter + lineDelimiter + track.getInfoText();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(track.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_current_listeners,
                            track.currentListeners, track.uniqueListeners))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_peak_listeners, track.peakListeners))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_max_listeners, track.maxListeners))
                    .append(lineDelimiter)
                    .append(getString(R.string.metadata_bitrate, track.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void resetTrackInfo() {
        // Zeroing the offset makes the next info dialog open at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item at once, so onSaveInstanceState no longer saves a finished
     * load. The dialog swap is posted to the handler created with the activity, so it runs on that
     * thread even when a loader calls back elsewhere. showingTrackInfo is set before showDialog
     * because onPrepareDialog fills the views only when it is set.
     */
    private void showTrackInfo(final AudioItem item, final AudioTrack track) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO_SHOUTCAST);
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Second step of the ringtone flow, after write-settings access. It records the request, then
     * asks for WRITE_EXTERNAL_STORAGE using the type as request code, with a confirm dialog first
     * when the platform says a rationale is due. If the permission is already granted, the sound
     * is applied at once and the pending request is cleared.
     */
    private void ensureStorageAccess(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType at
                                        // click time, and onRequestPermissionsResult uses it to
                                        // pick the sound type.
                                        ActivityCompat.requestPermissions(Audio305585.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATIONS:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // One listener serves both OK and Cancel and tells them apart by its which argument;
        // dismissing with back calls onCancel instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * First step when the app cannot write system settings. It records the request and asks for
     * confirmation; OK opens the system write-settings screen for this app's package, and
     * onActivityResult resumes the flow.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.telbevik.gururandhawasongs"));
                                startActivityForResult(settingsIntent, ACTION_REQUEST_FOR_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row with an item, a
     * non-live source, and a phone when a ringtone is asked for. It then starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. Each failed check shows its
     * own toast instead.
     */
    private void applyRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telbevik.gururandhawasongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types are accepted; the callers here pass nothing
                // else.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that instance state is being kept across a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a load is pending; onCreate reads a missing key as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the info dialog is showing;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // A permission or write-settings answer can reach the recreated screen.
        outState.putInt("PendingRequestCode", pendingRingtoneType);
        // Together with the line above, this restores a ringtone request whose permission answer
        // arrives after recreation.
        outState.putInt("PendingRequestArg", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent startService;
        IntentFilter filter;
        // The player type is refreshed from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The bind is skipped when a connection exists or one is already in flight;
        // serviceConnection reports when it completes.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            startService = new Intent("com.telbevik.gururandhawasongs.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.telbevik.gururandhawasongs.extra.PLAYER_TYPE", 0);
            bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop; the null fields
        // prevent a second registration.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbevik.gururandhawasongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.telbevik.gururandhawasongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbevik.gururandhawasongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Get info about the current track.
        setupSeekBar();
    }

    /**
     * Inflates the options menu, promotes share to an always-visible action when enabled, and
     * keeps the refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        MenuItem item;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so showRefreshAction can expand it, and a request made earlier
        // is replayed now. Removing the item and nulling the field makes later show and hide calls
        // only toggle the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens; an unknown
     * repeat mode falls back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        MenuItem item;
        Playlist.RepeatMode repeatMode;
        int checkedItemId;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = loadRepeatMode();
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
                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent shareIntent;
        String nowPlaying;
        String shareText;
        AudioItem nowPlayingItem;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the refreshed playlist reopens at the same
                // row.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are handled only with a playlist; without one, the base class
                // gets the item.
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
            case R.id.share:
                nowPlaying = "";
                // Share text is built from the service's now-playing title, skipping the no_track
                // placeholder, followed by the item's uri when showsUri allows it. Without a
                // service track, the local current item is described instead. If both give
                // nothing, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlaying();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppTheme.getAppName(this, libraryIconId)) : nowPlaying;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle entries apply the mode but return false, so the base class still
                // sees the selection.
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

    /**
     * Builds share text from an item. A title with artist "A" and album "B" but no year gives
     * "Song (A, B)", and the uri is appended when showsUri allows it. An empty title falls back to
     * the uri alone, without the extras. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String nowPlaying;
        String extra;

        nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                extra = item.uri;
                if (extra != null && extra.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        // With nothing to describe, the empty text lets the caller name the app instead.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is resaved only when the manager is not already saving or expanding.
        if (playlistExpandable
                && !Audio305585_PlaylistManager.isSavingOrExpanding(this)) {
            // Resave any changes.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio binding is released whether it completed or was still starting, and both flags
        // are reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so setupSeekBar and setTrackTitle look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running is cancelled, so its callback does not reach the destroyed screen
        // through a new dialog.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
    }

    /**
     * Request codes 1 to 3 are the ringtone types set in ensureStorageAccess. A grant applies the
     * sound to pendingTrackIndex, a denial just drops the request, and other codes go to the base
     * class; every path ends with both pending values reset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sequential shows the shuffle icon in iconTint; SHUFFLE only changes the tint to accentColor
     * and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws on a stored name that is
     * not a constant, and the fallback chain below is reached only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs;

        shuffleMode = null;
        prefs = getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local and service playlists, shuffles them when turning shuffle on,
     * retints the indicator, saves the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist svcPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is a different object from ours, or
            // when we have none, so a shared object is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.isSame(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        prefs = getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in accentColor, ALL_TRACKS the plain repeat icon in
     * accentColor, and OFF or any other value the plain icon in iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; as with shuffle, the fallback chain runs only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs;

        repeatMode = null;
        prefs = getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            // The service takes the mode through its setter, while the local playlist takes it as
            // a field.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getSharedPreferences(PREF_GROUP_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps update its text instead of queueing new
     * toasts.
     */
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
     * A colour of -1 means no swatch colour, so the control bar background is left alone; the
     * accent is passed on, where -1 again means to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        LinearLayout controls;

        if (color != -1) {
            toolbarColor = color;
            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Without a given colour, the accent comes from the text colour of the toolbar theme. iconTint
     * is that accent blended with the toolbar theme, or the accent itself when no theme is set.
     * Play, pause, prev, next, the title and both times use the accent, while the indicators start
     * in iconTint, which the mode updaters later swap for the accent when a mode is on.
     */
    private void applyToolbarColors(int textColor) {
        ImageView imageView;
        TextView textView;
        int toolbarThemeId;

        if (textColor == -1) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = textColor;
        }
        iconTint = accentColor;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTint = ThemeUtils.blendWith(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Runs the action a row's context entry asks for. The item id is the row position and the
     * group id picks the action; an id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean result;

        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // With write-settings access the flow goes on to the storage check;
                        // without it, the settings screen is requested first. The notification and
                        // alarm groups follow the same path.
                        if (canWriteSettings()) {
                            ensureStorageAccess(PERMISSION_REQUEST_FOR_RINGTONE, position);
                            break;
                        }
                        requestSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(PERMISSION_REQUEST_FOR_NOTIFICATIONS, position);
                            break;
                        }
                        requestSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATIONS, position);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAccess(PERMISSION_REQUEST_FOR_ALARM, position);
                            break;
                        }
                        requestSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, position);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                String description = describeItem(sharedItem);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, AppTheme.getAppName(this, libraryIconId)) : description;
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
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // The pending item is set before showDialog, because onPrepareDialog
                            // reads it to start the load.
                            pendingTrackInfoItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded, through the bound cache
                        // service when present or else through a DOWNLOAD intent; AUTOPLAY is true
                        // here and false for the plain download group.
                        if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cachedItem.uri, false, true);
                            } else {
                                Intent download = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", cachedItem.uri);
                                download.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cachedItem.uri, false, false);
                                break;
                            }
                            Intent download = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", cachedItem.uri);
                            download.putExtra("com.telbevik.gururandhawasongs.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            cacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrackAt(position);
                    break;
                case MENU_GROUP_PLAY_AGAIN:
                    playTrackAt(position);
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the current row of the playlist the service is
                    // on; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // On the service's current row, restart seeks to 0 and resets the cached
                        // progress. Other rows only have their cached progress reset, and only
                        // when a cache service exists. The list redraws when either path ran.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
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
                case MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cachedItem.uri);
                                break;
                            }
                            Intent delete = new Intent("com.telbevik.gururandhawasongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.telbevik.gururandhawasongs.extra.FROM_URI", cachedItem.uri);
                            startService(delete);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly, skipping the result
                    // = true below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime grant exists, so true is returned; from M on,
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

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
     * Applies playlist results from the manager service: loaded or expanded playlists replace the
     * local one, a failed load triggers an expand, and expand errors hide the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist, before it is replaced. It is false
                // when there is no service, or when the service holds a playlist that does not
                // match the old one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The saved modes override whatever the loaded playlist carried.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio305585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Resave playlist to ensure repeat and shuffle modes are saved.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Runs after the service may have received the new playlist, so the seek bar
                    // state follows it; a paused match also resumes blinking.
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, except there is no resave, since the expand request
                // asked the manager to save, and the refresh indicator is hidden afterwards.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio305585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hide the placeholder for the refresh progress bar.
                hideRefreshAction();
            } else if (!"com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.telbevik.gururandhawasongs.Audio305585.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. The STATUS extra must name a
                // PlaylistStatus constant, and only ERROR_EXPANDING acts; PLAYLIST_SAVED changes
                // nothing here.
                String statusKey = intent.getStringExtra("com.telbevik.gururandhawasongs.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop showing the refresh indicator.
                            hideRefreshAction();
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
     * Mirrors playback broadcasts in the controls, but only while the service is on this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.telbevik.gururandhawasongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.STATE");
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows pause early and resets the time; Stopped shows play
                            // and clears the title unless it reads no_track; Playing restarts the
                            // seek bar setup and updater; Paused shows play and blinks the time.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlaying());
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
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list redraws after any state change so its rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.gururandhawasongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int pos = intent.getIntExtra("com.telbevik.gururandhawasongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                } else if ("com.telbevik.gururandhawasongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title shows something other than no_track, which
                    // keeps an error message visible.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Ignore track info while the player is stopped with an error message showing.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.telbevik.gururandhawasongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telbevik.gururandhawasongs.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; TRACK_CHANGED broadcasts take no
                    // branch here.
                    String message = intent.getStringExtra("com.telbevik.gururandhawasongs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's current track, then
     * redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step reads through it.
         */
        Audio305585 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage readiness and download permission are read once for the whole pass.
                boolean storageReady = CachePolicy.isStorageReady();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.none() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled, returning whatever changed
                    // was set so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry whose file is gone is no longer downloaded.
                                if (cacheItem.downloaded && !(storageReady && activity.isCached(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed, but
                                // only for cacheable, non-live tracks. Entries marked playing or
                                // streaming that are not the service's current track are set to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLive()) {
                                        activity.cacheService.startDownload(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReady && activity.isCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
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
            // The Boolean from doInBackground decides whether the list redraws; nothing redraws
            // after a cancel.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
    	final Audio305585 owner;							// the parent of this instance
        final AudioItem item;

        /**
         * Default constructor of DefaultInfoRunnable
         * 
         * @param owner		the parent
         * @param item		the audio item to display its information
         */
    	DefaultInfoRunnable(final Audio305585 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	/**
    	 * Fills the track info of the parent and shows the info dialog.
    	 */
    	@Override
    	public final void run() {
    		// The progress dialog goes first, so the info dialog never appears above it.
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		owner.hideRefreshAction();

    		// Resets the scroll so the fallback dialog opens at the top.
    		owner.resetTrackInfo();
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";		// always empty string
    		owner.trackInfoDescription = item.description;

    		// Also scrolls the list back to the saved row.
    		owner.refreshAdapter();

    		// Must be set before showDialog, because onPrepareDialog fills the views only when it
    		// is set.
    		owner.showingTrackInfo = true;
    		// Always shows the info dialog using only the item's own title and description.
    		owner.showDialog(DIALOG_INFO_SHOUTCAST);
    	}
    }

    /**
     * A callback to execute when loading the track info failed.
     *
     */
    static final class InfoFailedRunnable implements Runnable {
    	final Audio305585 owner;							// the parent of this instance

        /**
         * Default constructor of InfoFailedRunnable
         * 
         * @param owner		the parent
         */
    	InfoFailedRunnable(final Audio305585 owner) {
    		this.owner = owner;
    	}

    	/**
    	 * Closes the progress dialog and tells the user that the info is unavailable.
    	 */
    	@Override
    	public final void run() {
    		// Removing the dialog, rather than dismissing it, makes the next showDialog build and
    		// prepare a fresh one.
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);

    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * A callback to execute after the track info load finished.
     */
    static final class InfoLoadedListener implements TrackInfoCallback {
    	final Audio305585 owner;							// the parent of this instance
        final AudioItem item;

        /**
         * Default constructor.
         * 
         * @param owner		Parent
         * @param item		Audio content
         */
    	InfoLoadedListener(final Audio305585 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	/**
    	 * Fills the track info of the parent and shows the info dialog.
    	 */
    	@Override
    	public final void onInfoLoaded(final TrackInfo ti) {
    		// The progress dialog is dismissed before the info dialog is shown, so the two never overlap.
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		owner.hideRefreshAction();

    		owner.trackInfoTitle = item.title;

    		// Without track info, artist, album and year are blank, so onPrepareDialog hides those
    		// sections.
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

    		owner.refreshAdapter();

    		owner.showingTrackInfo = true;
    		// The scroll is reset after the flag is set, so a new result always opens at the top.
    		owner.resetTrackInfo();

    		owner.showDialog(DIALOG_INFO_SHOUTCAST);
    	}
    }

    /**
     * Receives the status and the result of loading the remote track info.
     */
    static final class SongLoadListener implements RemoteInfoTask.ProgressListener {
        final AudioItem item;
        final Audio305585 owner;

        /**
         * Default constructor.
         * @param owner		the activity to update
         * @param item		the audio item whose info is loaded
         */
        SongLoadListener(final Audio305585 owner, final AudioItem item) {
        	this.owner = owner;
        	this.item = item;
        }

        /**
         * Keeps the response for the statuses -3 and -1.
         */
    	@Override
    	public final void onStatus(final String html, final int status) {
    		// The stored value is what onPrepareDialog later compares with a live item's uri; when
    		// they are equal, the remote load is skipped.
    		switch (status) {
    			case -3:
    			case -1:
    				owner.lastBadHtml = html;
    				break;

    			default:
    				break;
    		}
    	}

    	@Override
    	public final void onResult(final AudioTrack at) {
    		// The result goes through showTrackInfo, which posts the dialog swap to the activity's
    		// handler.
    		owner.showTrackInfo(item, at);
    	}
    }
}
