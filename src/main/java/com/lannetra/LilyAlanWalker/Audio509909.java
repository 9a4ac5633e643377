/*
 * Runs a playlist screen for audio tracks: it builds or obtains a Playlist, lists it in a
 * RecyclerView, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. From onStart to onStop it holds both bindings and three local broadcast
 * receivers, for player state, playlist results and ringtone results. Expandable track lists are
 * loaded, expanded and saved by Audio509909_PlaylistManager, which passes playlists through a
 * static slot and reports by broadcast. A one-second progress poll, a blink timer for the paused
 * state and a background CacheStateUpdater keep controls and rows current. Sound options pass
 * through two permission steps whose choice waits in pending fields.
 */
package com.lannetra.LilyAlanWalker;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * Acts as its own button click listener and as the adapter's item-click and context-menu listener,
 * so list taps arrive in onItemClick and long-press menus in onItemContextMenu with the row
 * position.
 */
public class Audio509909 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean showCacheStatus = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ActivityReachabilityChecker parentChecker =
            new AndromoActivity.ActivityReachabilityChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one updater runs at a time: startCacheSync creates a new one only when this is null
     * or FINISHED, and onStop cancels it and clears the field.
     */
    private CacheStateUpdater cacheUpdateTask;
    /**
     * Both colours start at the same fixed value set in the constructor and are replaced in
     * applyColors; primaryColor tints the transport buttons and labels, accentColor the shuffle
     * and repeat indicators while their mode is off.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * Last swatch applied to the music_controls background by onToolbarSwatchReady; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * Set when the cache connection reports connected, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheLoader;
    /**
     * Null until the cache binding connects. Most cache actions check it and, while it is null,
     * start AudioCacheService with an intent carrying the track URI instead.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection; onStart
     * binds only when both are false, so it never issues a second bind while one is pending or
     * live.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Taken from the binder in playbackConnection and read by almost every player action; null
     * before the first connection and after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * -1 when no sound request is waiting. The type is the context-menu option (1 ringtone, 2
     * notification, 3 alarm) and the arg is the playlist position it was chosen on.
     */
    private int pendingPermissionType;
    private int pendingPermissionArg;
    /**
     * One Toast reused by showMessage, so a quick second message replaces the text on screen
     * instead of queueing behind the first.
     */
    private Toast toast;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    private boolean blinkOn;
    /**
     * Drives the blinking of the elapsed-time label while paused; started by the Paused state
     * broadcast and by the connection and load callbacks, stopped by stopBlinking and onDestroy.
     */
    private BlinkHandler blinkTimer;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in the constructor, which the framework runs on the main thread, so runnables posted
     * to it touch dialogs and views on that thread.
     */
    private final Handler handler;
    /**
     * Reschedules itself on the seek bar every second while the service reports playing; its stop
     * conditions are in the constructor.
     */
    private Runnable progressUpdater;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private View trackInfoView;
    /**
     * The item whose track info is being fetched. It is saved as "GettingTrackInfo", so a
     * recreated activity's progress dialog finds it again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem, kept so the progress dialog's cancel and onDestroy can
     * cancel it; onTrackInfoLoaded clears it when a result arrives.
     */
    MetadataLoadTask metadataTask;
    /**
     * Compared with a track URI by isNewTrack; a live stream whose URI equals it is not fetched
     * again. Declared volatile and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be up; set in onTrackInfoLoaded, cleared by the
     * dialog's OK and cancel, and saved across recreation together with the scroll offset below.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog by onPrepareDialog; each section is hidden when its
     * text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes priority over
     * autoPlayFirst and is reset to -1 once handled, so a later reconnect does not restart
     * playback.
     */
    private int autoPlayTrack;
    private boolean autoPlayFirst;
    /**
     * -1 until onCreate falls back to StationNames.getDefaultId; the share texts use this
     * station's name when nothing else is available.
     */
    int stationId;
    /**
     * The list shown and handed to the service; replaced by the manager's loaded or expanded
     * playlist and, on connect, by the service's playlist when isSamePlaylist matches.
     */
    private Playlist playlist;
    /**
     * True when the track resources include entries that need expanding; such playlists go through
     * Audio509909_PlaylistManager for loading, expanding and saving instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private boolean inBackground;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu; null before the menu is created and when needRefresh
     * left it out.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before refreshItem existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; set for expandable playlists and saved across recreation.
     */
    private boolean needRefresh;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509909_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs before onCreate, so it only prepares state: colour placeholders, the -1 sentinels, and
     * the runnables and connections later callbacks use; no view is looked up here.
     */
    public Audio509909() {
        super();
        // A fixed placeholder for both colours; applyColors, called at the end of onCreate,
        // overwrites it.
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        // Cache binding callback. On connect it points the service at its cache file, asks it to
        // load this activity's own cache file, and tries to start the first cache sync.
        this.cacheConnection =
                new ServiceConnection() {
                    @Override
                    public final void onServiceConnected(final ComponentName componentName,
                                                         final IBinder iBinder) {
                        // The binder must be a ServiceBinder whose serviceRef holds the bound
                        // service; any other binder fails the cast with ClassCastException.
                        Audio509909.this.cacheService =
                                (AudioCacheService) (((ServiceBinder) iBinder).serviceRef.get());
                        Audio509909.this.cacheBound = ((true));
                        Audio509909.this.cacheService.changeCacheFile("audio_cache.dat");
                        Audio509909.this.cacheService.requestLoad(
                                "Audio509909_cache.dat");
                        // startCacheSync does nothing until a playlist exists; when the playlist
                        // arrives later, updatePlaylistAdapter starts the sync instead.
                        Audio509909.this.startCacheSync();
                    }

                    @Override
                    public final void onServiceDisconnected(
                            final ComponentName componentName) {
                        // Called when the connection to the service is lost; onStop clears
                        // cacheBound on the normal path.
                        Audio509909.this.cacheBound = false;
                        Audio509909.this.cacheLoader = null;
                    }
                };
        this.handler = new Handler();
        // -1 marks no auto-play track, no station chosen yet and no pending permission request.
        this.autoPlayTrack = -1;
        this.stationId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionArg = -1;
        // Ends by not reposting: it returns when the service or seek bar is gone (onStop nulls
        // seekBar) and reposts only while isPlaying is true, so a pause or stop ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio509909.
                        this.audioService == null) {
                    return;
                }
                if (Audio509909.
                        this.seekBar == null) {
                    return;
                }
                final int c = Audio509909.
                        this.audioService
                        .getCurrentPosition();
                // A position of -1 means the service has none; the bar is given -1, which
                // ProgressBar clamps to 0, and the label shows 0:00. Any other value is formatted
                // through TimeFormatter.
                if (c != -1) {
                    Audio509909.
                            this.seekBar.setProgress(c);
                    Audio509909.
                            this.setCurrentTime(TimeFormatter.format(c));
                } else {
                    Audio509909.
                            this.seekBar.setProgress(c);
                    Audio509909.
                            this.setCurrentTime("0:00");
                }
                if (Audio509909.
                        this.audioService
                        .isPlaying()) {
                    Audio509909.
                            this.seekBar.postDelayed(Audio509909.
                                    this.progressUpdater, 1000L);
                }
            }
        };
        this.playerType = PlayerType.STREAM;
        // Playback binding callback. On connect it refreshes the controls, resumes blinking for a
        // paused track of this playlist, reconciles the activity's playlist with the service's,
        // then consumes any pending auto-play request.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName,
                                                 final IBinder iBinder) {
                Audio509909.this.audioService =
                        (AudioService) (((ServiceBinder) iBinder).serviceRef.get());
                Audio509909.this.serviceBound = (((true)));
                Audio509909.this.refreshPlayerUi();
                if (Audio509909.this.audioService != null && Audio509909.this.isPlayingThisPlaylist
                        () && Audio509909.this.audioService.getState() == AudioService
                        .PlayerState.Paused && Audio509909.this.blinkTimer != null) {
                    Audio509909.this.blinkTimer.start();
                }
                // Three cases: the service holds a non-empty playlist that isSamePlaylist matches,
                // and the activity adopts that instance so indices follow playback; it holds
                // nothing or an empty list, and the activity's list is pushed to it; or it holds a
                // different playlist, which is left playing.
                if (Audio509909.this.playlist != null && Audio509909.this.audioService != null) {
                    final Playlist v = Audio509909.this.audioService.getPlaylist();
                    if (v != null && v.size() != 0) {
                        if (Audio509909.this.playlist.isSamePlaylist(v)) {
                            Audio509909.this.playlist = v;
                            Audio509909.this.audioService.playerType = 0;
                            Audio509909.this.audioService
                                    .setAutoPlay(false);
                            // The adapter may not exist yet while the playlist is still loading;
                            // then only the field changes.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                                    Audio509909.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(v);
                            }
                        }
                    } else {
                        Audio509909.this.audioService.setPlaylist(Audio509909.this.playlist);
                        Audio509909.
                                this.audioService.playerType = 0;
                        Audio509909.
                                this.audioService.setAutoPlay(false);
                    }
                    // An explicit track from the intent wins over autoPlayFirst; both requests are
                    // cleared after one play.
                    if (Audio509909.
                            this.autoPlayTrack >= 0) {
                        Audio509909.
                                this.playTrack(Audio509909.
                                        this.autoPlayTrack);
                        Audio509909.
                                this.autoPlayTrack = -1;
                        Audio509909.
                                this.autoPlayFirst = false;
                    } else if (Audio509909.
                            this.autoPlayFirst) {
                        Audio509909.
                                this.playTrack(0);
                        Audio509909.
                                this.autoPlayFirst = false;
                    }
                }
                // Icons follow the stored preferences, not the modes inside the service.
                Audio509909.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(
                    final ComponentName componentName) {
                Audio509909.this.serviceBound = false;
            }
        };
        this.autoPlayFirst = false;
        this.blinkOn = false;
        // This toggles the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // label's space, so the controls do not shift while blinking.
        this.blinkTimer = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (Audio509909.
                        this.currentTimeView == null) {
                    return;
                }
                if (Audio509909.
                        this.blinkOn) {
                    Audio509909.
                            this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio509909.
                            this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio509909.
                        this.blinkOn = !Audio509909.
                        this.blinkOn;
            }
        });
        // All option flags start true; they gate the sound and share entries of the context menu
        // and the share action in the toolbar.
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.lastRotation = -1;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the RecyclerView
     * is ready before any playlist reaches updatePlaylistAdapter, and saved state is read before
     * choosing how to obtain the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Constant true, used where the restored state forces a flag on.
        final boolean b = true;
        this.setToolbarTitle(R.string.Audio509909_activity_title);
        // The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
        // lets the inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id
                .music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet, and each missing button is skipped, so
        // layouts without some controls still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id
                    .play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id
                    .pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id
                .prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id
                .next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id
                .indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id
                .indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The RecyclerView must exist in audio_main, because playTrack and the receivers use it
        // without a null check. Fixed size is declared since row changes do not resize the list
        // itself.
        this.recyclerView = (RecyclerView) this.findViewById(R.id
                .recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }
        boolean showingTrackInfo;
        // Restoring: the local flag also turns true when a track-info fetch was in progress, which
        // later passes a maximum age of 0 to the playlist load.
        if (bundle != null) {
            final boolean showingTrackInfo2 = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo2;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = b;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is written back to the title view at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        // The AutoPlayTrack extra selects a track to start once both playlist and service are
        // ready; -1 means none.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so onCreate only restores flags and the spinner. Otherwise a plain list is built at once
        // from resources and an expandable one is requested from the manager.
        if (!Audio509909_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio509909_track_types, R.array.Audio509909_track_files);
            if (!this.playlistExpandable) {
                // Built directly from the four parallel string arrays; modes come from the stored
                // preferences and the id is this class's name.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Audio509909/playlist_950653_799988_509909";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio509909_track_files, R.array.Audio509909_track_titles, R.array.Audio509909_track_descriptions, R.array.Audio509909_track_types);
                tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.updatePlaylistAdapter();
            } else {
                this.needRefresh = b;
                long maxAgeMS;
                // A maximum age of 0 is passed while track info is showing or pending; otherwise
                // 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMS = 0L;
                } else {
                    maxAgeMS = 86400000L;
                }
                this.loadPlaylist(maxAgeMS);
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio509909_track_types, R.array.Audio509909_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio509909_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id
                .contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyColors to take the colours from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Chooses both colours and tints the controls. With -1 the primary colour comes from the
     * toolbar theme's icon colour, or stays as it was when no toolbar_theme is set; any other
     * value is used directly. The accent is the primary colour dimmed through the same theme, or
     * equal to it without one.
     */
    private void applyColors(final int iconColor) {
        if (iconColor == -1) {
            final int e = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.primaryColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, e));
            }
        } else {
            this.primaryColor = iconColor;
        }
        this.accentColor = this.primaryColor;
        final int e2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, e2), this.primaryColor);
        }
        // Play, pause, previous, next and the title and time labels take the primary colour; the
        // shuffle and repeat indicators take the accent colour until their mode is switched on.
        final ImageView imageView = (ImageView) this.findViewById(R.id
                .play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id
                .pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id
                .track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id
                .time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id
                .prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id
                .next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id
                .indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id
                .indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id
                .time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int iconColor) {
        // -1 means no swatch, so the controls' background stays as it was. iconColor still goes to
        // applyColors, where -1 again means theme colours.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id
                    .music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyColors(iconColor);
    }

    private static String getEventName() {
        // Returns "audio_event": the type name lower-cased with a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers; onStop undoes each step. The playback bind
     * uses a START action with player type 0, the same type the activity writes to the service
     * elsewhere.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.sampledev.LilyAlanWalker" + ".audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        this.bindService(new Intent("com.sampledev.LilyAlanWalker" + ".AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the fields, so each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.sampledev.LilyAlanWalker" + ".broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker" + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker" + ".broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker" + ".broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sampledev.LilyAlanWalker" + ".broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.audioServiceReceiver = new AudioServiceReceiver(), intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.ringtoneReceiver = new SetRingtoneReceiver(), intentFilter2);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.playlistReceiver = new PlaylistManagerReceiver(), intentFilter3);
        }
        // Before the playback service connects this shows the disabled no-track state; the
        // connection callback refreshes again.
        this.refreshPlayerUi();
    }

    /**
     * Only for expandable playlists: the ad is reloaded and the manager's last status picks the
     * action, EXPANDED leading to a fresh expansion and SAVED to a load with a one-day maximum
     * age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reload();
            final PlaylistStatus a = Audio509909_PlaylistManager.readStatus(this);
            if (a == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (a == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and the playlist's player state and current index whenever the
        // activity leaves the foreground.
        this.saveListPosition();
        this.inBackground = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id
                .contentAdLayout));
    }

    /**
     * An empty override, so no base-class behaviour runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache updater, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio509909_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Clearing serviceBinding together with serviceBound lets the next onStart bind again. A
        // bind still pending, or left after the service disconnected, is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next refresh looks them up again;
        // the progress runnable returns early while seekBar is null.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The blink timer stops, and the pending fetch is cancelled and forgotten, before the
        // activity goes away.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        // Late callbacks such as the progress runnable see no service after this.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back; GettingTrackInfo is written only
     * while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is shown;
        // the field keeps the value, and it is saved only in that case.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id
                    .scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to rebuild the playlist from resources. It gets a fresh empty playlist
     * carrying folder, origin, modes and id, the resource ids of the four track arrays and the
     * file name, and is told to save after expanding; the result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio509909_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = "Audio509909/playlist_950653_799988_509909";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The manager takes the playlist from its static slot, so the slot is filled before the
        // service is started.
        Audio509909_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio509909_track_files);
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509909_track_titles);
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509909_track_descriptions);
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509909_track_types);
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.FILENAME", "Audio509909_playlist.json");
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, starts a cache sync and restores the saved scroll row, then
     * handles pending auto-play once both playlist and service exist.
     */
    private void updatePlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once, with this activity as context and both listeners; later
            // calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio509909));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        // getPreferences(0) is the activity's private file, separate from getPrefs;
        // saveListPosition writes listIndex there.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        // Returning here leaves the auto-play requests in place, so the playback connection
        // callback can handle them once the service is bound.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean a = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // A requested track starts only when the service is stopped, or paused on another
            // playlist. For example, paused on this same playlist it stays paused, and the request
            // is still dropped below.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayFirst) {
                return;
            }
            final boolean a2 = this.playlist.isSamePlaylist(this.audioService
                    .getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                this.playTrack(0);
            }
        }
        this.autoPlayFirst = false;
    }

    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio509909.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The playlist index moves even when the adapter has no item at position; in that case nothing
     * is sent. The playlist is pushed to the service before the play intent, so TRACK_INDEX refers to
     * this list.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem a = (playlistAdapter != null) ? ((AudioItem) playlistAdapter.getItem(position)) : null;
        if (a == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes refreshPlayerUi's title check pass, so the new track's
            // now-playing text is written.
            this.titleView = null;
            // After a disconnect audioService can still be set while serviceBound is false;
            // binding again with the play intent delivers a new connection callback that refreshes
            // the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * App-wide preferences holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and
     * getShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.sampledev.LilyAlanWalker" + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored
     * preference; commit writes synchronously, so the next getRepeatMode sees it. A null or empty
     * message shows no toast, which keeps menu selections silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showMessage(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist v = null;
        if (this.audioService != null) {
            v = this.audioService.getPlaylist();
        }
        if (v != null) {
            v.shuffleMode = shuffleMode;
            // When the service holds the very same object, the local shuffle above has already
            // reordered it; this second shuffle runs only when sharesOrderWith reports false.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist == null) || !v.sharesOrderWith(this.playlist))) {
                v.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showMessage(message);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf never returns null, so the fallbacks
     * to the playlist and service run only when prefs is null; an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 (for example on an empty list), plus the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * Share is forced into the toolbar with its icon when showShareAction is set, else removed.
     * The refresh item stays only when needRefresh is set, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the stored shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = 0;
                // OFF, and any mode not listed, checks the off entry.
                switch (this.getRepeatMode()) {
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * n2 is the handled flag: 1 consumes the selection, 0 passes it on to super. Repeat entries
     * count as handled only with a playlist; the shuffle entries apply their mode but leave n2 at
     * 0, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int n2 = 0;
        switch (menuItem.getItemId()) {
            default: {
                n2 = 0;
                break;
            }
            case R.id.repeat_mode_all: {
                n2 = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    n2 = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                n2 = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    n2 = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                n2 = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    n2 = 1;
                    break;
                }
                break;
            }
            // Stop goes through the service's stop action as a started-service intent, and sends
            // nothing without a service.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                n2 = 1;
                break;
            }
            // Saves the scroll row first, because the expanded playlist reaches
            // updatePlaylistAdapter, which scrolls back to that row.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                n2 = 1;

                Audio509909.getEventName();
                this.getActivityTitleForAnalytics();

                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                n2 = 1;
                break;
            // Share text priority: the service's now-playing text when prepared and not the
            // no_track string, plus the current item's URI for remote items; else the local
            // current item via buildNowPlayingText; else the station name. Example: now-playing
            // text Song on a remote item gives listening_to with Song, a space, then the item's
            // URI.
            case R.id.share: {
                String s2 = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        s2 = this.getString(R.string.listening_to, z);
                    }
                    final AudioItem b = this.audioService.getCurrentItem();
                    if (b != null && b.isRemote()) {
                        if (s2.length() > 0) {
                            s2 += " ";
                        }
                        s2 += b.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s2 = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (s2.length() == 0) {
                    s2 = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                n2 = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                n2 = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                n2 = 0;
                break;
            }
        }
        return n2 != 0 || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only with a bound service and a playlist that isSamePlaylist matches with the
     * service's; most player controls branch on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService
                .getPlaylist());
    }

    /**
     * Builds the long-press menu for row n. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 to 19 download and playback) and the item id carries the
     * position, which onContextItemSelected reads back.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem b = this.playlist.getItem(n);
        if (b != null) {
            contextMenu.setHeaderTitle(b.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its option flag and telephony.
        if (this.showRingtoneOption && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationOption) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmOption) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareOption) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
        // Cache entries appear only for downloadable, non-live tracks while the cache service is
        // bound.
        if (b != null && this.cacheService != null && b.isDownloadable() && !b.type.isLiveStream()) {
            final CacheItem cached = this.cacheService.getCacheItem(b.uri);
            // Queued or downloading offers cancel; pinned offers play, reset progress and delete;
            // anything else offers download-and-play and download.
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.pinned) {
                contextMenu.add(14, n, 0, R.string.audio_context_menu_play);
                contextMenu.add(18, n, 0, R.string.audio_context_menu_reset_progress);
                contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
            }
            // Pause, resume and stop appear only on the current row of the playlist the service is
            // playing, and, sitting inside the cache block, only for downloadable non-live tracks.
            if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(n)) {
                if (this.audioService.isPlaying()) {
                    contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                } else if (this.audioService.isPaused()) {
                    contextMenu.add(15, n, 0, R.string.audio_context_menu_resume);
                }
                if (this.audioService.isPrepared()) {
                    contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                }
            }
        }
    }

    /**
     * Dispatches on group id, taking the playlist position from the item id. An item id of -1 goes
     * to super. Groups 1 to 4 and 6 are handled at the top level, 11 to 19 in the nested switch,
     * and any other group goes to super; a case that breaks out still ends at the final return
     * true, so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                default: {
                    switch (groupId) {
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                        case 11: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem b = this.playlist.getItem(itemId);
                            if (b != null && b.isDownloadable() && !b.type
                                    .isLiveStream()) {
                                // Builds a PendingIntent for AudioService's PLAY action with track
                                // index, player type 0, playlist id, manager prefix and title,
                                // plus a nested PendingIntent that reloads the saved playlist
                                // file. Each gets a fresh IdGenerator request code, because
                                // PendingIntents that differ only in extras would otherwise match
                                // one another.
                                final int requestCode = IdGenerator.nextId();
                                final Playlist playlist = this.playlist;
                                final String c = b.title;
                                final Intent startIntent = new Intent("com.sampledev.LilyAlanWalker" + ".audio.action.PLAY", null, this, AudioService.class);
                                startIntent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.TRACK_INDEX", itemId);
                                startIntent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    startIntent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYLIST_ID", playlist.id);
                                }
                                startIntent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYLIST_MANAGER_PREFIX", Audio509909_PlaylistManager.getActionPrefix());
                                if (c != null && !c.isEmpty()) {
                                    startIntent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.TITLE", c);
                                }
                                final Intent loadIntent = Audio509909_PlaylistManager.createLoadIntent(this, "Audio509909_playlist.json");
                                startIntent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, startIntent, 0);
                                if (service == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // With the cache service bound the download starts through it
                                    // with the autoplay intent; otherwise a DOWNLOAD intent with
                                    // FROM_URI, AUTOPLAY true and the same PendingIntent starts
                                    // the service.
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(b.uri, false, true, service);
                                    } else {
                                        final Intent intent2 = new Intent("com.sampledev.LilyAlanWalker" + ".AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.sampledev.LilyAlanWalker" + ".extra.FROM_URI", b.uri);
                                        intent2.putExtra("com.sampledev.LilyAlanWalker" + ".extra.AUTOPLAY", true);
                                        intent2.putExtra("com.sampledev.LilyAlanWalker" + ".extra.AUTOPLAY_INTENT", service);
                                        this.startService(intent2);
                                    }
                                    Audio509909.getEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                                return true;
                            }
                            break;
                        }
                        // Same checks as group 11, but the download is queued without autoplay, or
                        // sent with AUTOPLAY false when the cache service is unbound.
                        case 12: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem b = this.playlist.getItem(itemId);
                            if (b != null && b.isDownloadable() && !b.type
                                    .isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.queueDownload(b.uri);
                                } else {
                                    final Intent intent3 = new Intent("com.sampledev.LilyAlanWalker" + ".AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.sampledev.LilyAlanWalker" + ".extra.FROM_URI", b.uri);
                                    intent3.putExtra("com.sampledev.LilyAlanWalker" + ".extra.AUTOPLAY", false);
                                    this.startService(intent3);
                                }
                                return true;
                            }
                            break;
                        }
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        case 13: {
                            if (this.playlist == null || this.cacheService == null) {
                                break;
                            }
                            final AudioItem b = this.playlist.getItem(itemId);
                            if (b != null) {
                                this.cacheService.cancelDownload(b.uri);
                                return true;
                            }
                            break;
                        }
                        // Play and resume both go through playTrack with the row's index.
                        case 14: {
                            this.playTrack(itemId);
                            Audio509909.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        case 15: {
                            this.playTrack(itemId);
                            Audio509909.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // Pause applies only if the row is still the current track of the playlist
                        // the service is playing; a stale menu is consumed with no action.
                        case 16: {
                            if (this.audioService == null || this.playlist == null) {
                                break;
                            }
                            if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                                return true;
                            }
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        // Stop follows the same rule as pause.
                        case 17: {
                            if (this.audioService == null || this.playlist == null) {
                                break;
                            }
                            if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                                return true;
                            }
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        // For the current track the player seeks to 0 and, with the cache bound,
                        // its stored progress resets; for other rows only the stored progress
                        // resets, which needs the cache bound. Rows redraw when anything was
                        // reset.
                        case 18: {
                            if (this.audioService == null || this.playlist == null) {
                                break;
                            }
                            boolean b2 = false;
                            if (this.playlist.isSamePlaylist(this.audioService
                                    .getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
                                }
                                b2 = ((true));
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
                                b2 = ((true));
                            }
                            if (b2) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            return true;
                        }
                        // Deletes through the bound cache service, or with a DELETE intent while
                        // unbound.
                        case 19: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem b = this.playlist.getItem(itemId);
                            if (b != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCached(b.uri);
                                } else {
                                    final Intent intent4 = new Intent("com.sampledev.LilyAlanWalker" + ".AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent4.putExtra("com.sampledev.LilyAlanWalker" + ".extra.FROM_URI", b.uri);
                                    this.startService(intent4);
                                }
                                return true;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm share one flow: with write-settings access the
                // storage permission step runs now; without it the settings screen opens first and
                // onActivityResult resumes the request.
                case 1: {
                    if (!this.showRingtoneOption) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                case 2: {
                    if (!this.showNotificationOption) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                case 3: {
                    if (!this.showAlarmOption) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                // Shares the chosen row's text as plain text, falling back to the station name
                // when that text is empty; a missing playlist or item shows a toast and starts
                // nothing.
                case 4: {
                    if (!this.showShareOption) {
                        break;
                    }
                    Intent intent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        final AudioItem b3 = this.playlist.getItem(itemId);
                        if (b3 == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String sb = this.buildNowPlayingText(b3);
                            if (sb.length() == 0) {
                                sb = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", sb);
                        }
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    return true;
                }
            }
        } else {
            // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
            // the fetch.
            if (this.playlist != null) {
                final AudioItem b4 = this.playlist.getItem(itemId);
                if (b4 != null) {
                    b4.type.isLiveStream();
                    this.pendingItem = b4;
                    this.showDialog(3);
                }
            }
        }
        return true;
    }

    /**
     * permissionType is the sound option (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code read back in onRequestPermissionsResult. The pending fields let the
     * asynchronous answers finish the job, and every exit path resets them to -1.
     */
    private void requestSoundPermission(final int permissionType, final int pendingPermissionArg) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionArg = pendingPermissionArg;
        // WRITE_EXTERNAL_STORAGE is checked first; when a rationale is due its dialog runs before
        // the request, otherwise the request is made straight away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio509909.
                                        this.pendingPermissionType = -1;
                                Audio509909.
                                        this.pendingPermissionArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending option type, read when the
                                // button is pressed.
                                ActivityCompat.requestPermissions(Audio509909.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio509909.
                                        this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio509909.
                                        this.pendingPermissionType = -1;
                                Audio509909.
                                        this.pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio509909.
                                this.pendingPermissionType = -1;
                        Audio509909.
                                this.pendingPermissionArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
        } else {
            // Options 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, and getSoundTypeName accepts only these.
            switch (permissionType) {
                case 1: {
                    this.setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back presses
     * and outside taps go to the cancel listener.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come from requestSoundPermission; only grantResults[0] is checked
     * because a single permission was asked for. Any other code goes to super, and the pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults means the request was cancelled; only an explicit grant
                // proceeds.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * Always shows a rationale first; OK opens the system screen for modifying system settings for
     * this package with request code 50, answered in onActivityResult.
     */
    private void requestWriteSettings(final int permissionType, final int pendingPermissionArg) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionArg = pendingPermissionArg;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio509909.
                                this.pendingPermissionType = -1;
                        Audio509909.
                                this.pendingPermissionArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.sampledev.LilyAlanWalker"));
                        Audio509909.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio509909.
                                this.pendingPermissionType = -1;
                        Audio509909.
                                this.pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio509909.
                        this.pendingPermissionType = -1;
                Audio509909.
                        this.pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) there is no separate grant for writing system settings, so it
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Receives a fetch result. The task and pending item are cleared at once, and the dialog work
     * is posted to the main-thread handler, so callers need not be on the main thread.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler == null) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Audio509909.this.removeDialog(3);
                // Null or the shared empty metadata leaves only the item title and a blank
                // stream-status text, which hides that section.
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    Audio509909.this.trackTitle = audioItem.title;
                    Audio509909.this.trackShoutcast = "";
                } else {
                    final String property = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // With a song title the two are joined by two line separators; for example
                        // Radio One and Track A, with a newline separator, become Radio One, a
                        // blank line, then Track A.
                        Audio509909.this.trackTitle = audioItem.title + property + property + metadata.getSongTitle();
                    } else {
                        Audio509909.this.trackTitle = audioItem.title;
                    }
                    // The stream-status text lists, one per line: online or offline (a nonzero
                    // streamStatus means online), current and unique listeners, peak listeners,
                    // max listeners and bitrate.
                    Audio509909.this.trackShoutcast = Audio509909.this.getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio509909.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property + Audio509909.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property + Audio509909.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + property + Audio509909.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Artist, album and year are cleared, so those sections stay hidden; the scroll
                // offset resets and the progress dialog is removed before dialog 2 opens.
                Audio509909.this.trackArtist = "";
                Audio509909.this.trackAlbum = "";
                Audio509909.this.trackYear = "";
                Audio509909.this.trackDescription = audioItem.description;
                Audio509909.this.trackInfoScrollY = 0;
                Audio509909.this.showingTrackInfo = true;
                Audio509909.this.showDialog(2);
                Audio509909.this.isNewTrack(audioItem.uri);
            }
        });
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewTrack(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info dialog around trackInfoView, kept in a field for
     * onPrepareDialog and the scroll offset save; 3 is the indeterminate progress dialog shown
     * during a fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel end the info dialog, so each clears the flag.
                        Audio509909.
                                this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio509909.
                                this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog nd = new ProgressDialog(this);
                nd.setMessage(this.getString(R.string.getting_track_info));
                nd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so its next showing is rebuilt; with no fetch running it does
                // nothing.
                nd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio509909.
                                this.metadataTask == null) {
                            return;
                        }
                        Audio509909.
                                this.metadataTask.cancel(true);
                        Audio509909.
                                this.metadataTask = null;
                        Audio509909.this.pendingItem = null;
                        Audio509909.this.removeDialog(3);
                    }
                });
                return nd;
            }
        }
    }

    /**
     * Runs before each showing. For dialog 3 it starts the fetch matching the item type; for
     * dialog 2 it fills in the texts.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            final AudioItem pendingItem = this.pendingItem;
            // With no pending item, for example after the fetch was cancelled, the dialog is
            // removed by a posted runnable, so the removal happens after this prepare call
            // returns.
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio509909.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams are fetched with MetadataTask only when isNewTrack accepts the URI;
            // otherwise Audio509909TrackInfoWithoutTags is posted instead.
            if (pendingItem.type.isLiveStream()) {
                if (this.isNewTrack(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final MetadataLoadTask.MetadataLoadListener metadataLoadListener = new MetadataLoadTask.MetadataLoadListener() {
                        @Override
                        public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
                            // A loaded status is shown by Audio509909TrackFetchListener; no status ends
                            // with the toast of Audio509909TrackInfoError.
                            if (trackMetadata == null) {
                                new Audio509909TrackInfoError(Audio509909.this).run();
                            }
                        }
                    };
                    // Kept in metadataTask so cancelling the dialog or destroying the activity can
                    // stop it.
                    final MetadataTask task = new MetadataTask(metadataLoadListener, new Audio509909TrackFetchListener(this, pendingItem));
                    this.metadataTask = task;
                    task.execute(new String[]{pendingItem.uri});
                    return;
                }
                this.handler.post(new Audio509909TrackInfoWithoutTags(this, pendingItem));
                return;
            } else {
                this.pendingItem = pendingItem;
                final MetadataLoadTask.MetadataLoadListener metadataListener = new Audio509909MetadataListener(this, pendingItem);
                // Bundled assets are read through a file descriptor from the playlist's audio
                // folder; for example folder music and uri a.mp3 give music/a.mp3, and a null or
                // empty folder uses the uri alone.
                if (pendingItem.isAsset()) {
                    final AssetLoadTask assetTask = new AssetLoadTask(metadataListener);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist.audioFolder;
                        final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // AssetManager.openFd throws IOException for a missing or compressed
                        // asset; the catch then clears the fetch state and posts
                        // Audio509909TrackInfoError.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(s)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio509909TrackInfoError(this));
                        }
                        return;
                    }
                }
                // Any other item is fetched from its URI with ArtworkTask.
                final ArtworkTask urlTask = new ArtworkTask(metadataListener);
                this.metadataTask = urlTask;
                urlTask.execute(new String[]{pendingItem.uri});
                return;
            }
        } else {
            // Fills the info dialog only while it should be shown and its view exists; an empty
            // title shows track_has_no_title.
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)
                    this.trackInfoView.findViewById(R.id
                            .title_text);
            if (textView != null) {
                if (this.trackTitle != null && this.trackTitle
                        .length() > 0) {
                    textView.setText(this.trackTitle);
                } else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View viewById = this.trackInfoView.findViewById(R.id
                    .artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id
                    .artist_line);
            final TextView textView2 = (TextView)
                    this.trackInfoView.findViewById(R.id
                            .artist_text);
            // Each optional section toggles heading, divider and text together: VISIBLE with a
            // non-empty value, GONE otherwise.
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id
                    .album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id
                    .album_line);
            final TextView textView3 = (TextView)
                    this.trackInfoView.findViewById(R.id
                            .album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id
                    .year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id
                    .year_line);
            final TextView textView4 = (TextView)
                    this.trackInfoView.findViewById(R.id
                            .year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id
                    .shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id
                    .shoutcast_line);
            final TextView textView5 = (TextView)
                    this.trackInfoView.findViewById(R.id
                            .shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id
                    .description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id
                    .description_line);
            final TextView textView6 = (TextView)
                    this.trackInfoView.findViewById(R.id
                            .description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackDescription);
                    textView6.setVisibility(View.VISIBLE);
                    // The saved offset is applied with post, after the text has been laid out;
                    // ScrollView clamps scrollTo to its content, so an earlier call would land at
                    // 0. The offset is restored only when a description is present.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id
                            .scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio509909.
                                        this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. If access is now
     * granted and a choice is pending, the storage permission step continues with it; otherwise
     * the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode != 50) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        if (this.canWriteSettings()) {
            if (this.pendingPermissionType != -1 && this.pendingPermissionArg != -1) {
                this.requestSoundPermission(this.pendingPermissionType, this.pendingPermissionArg);
            }
        } else {
            this.pendingPermissionType = -1;
            this.pendingPermissionArg = -1;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
     * for example on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int position, final int ringtoneType) {
        // Checks run in order: storage, playlist, valid index, not a live stream, and telephony
        // for a ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, its audio folder and the RingtoneManager type go to
                    // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
                    // SetRingtoneReceiver listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the error toasts.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            default: {
                // This class passes only these three types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Formats an item for sharing. With a title, the non-empty artist, album and year follow in
     * parentheses, comma separated, and a remote item appends a space and its URI; without a title
     * the URI alone is used. For example title Song, artist Band and year 1999 give Song (Band,
     * 1999). The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String b = "";
        if (audioItem != null) {
            String s = audioItem.title;
            if (s != null && s.length() > 0) {
                final String f = audioItem.artist;
                final String g = audioItem.album;
                final String h = audioItem.year;
                boolean b2 = false;
                if (f != null && f.length() > 0) {
                    b2 = ((true));
                }
                boolean b3 = false;
                if (g != null && g.length() > 0) {
                    b3 = ((true));
                }
                boolean b4 = false;
                if (h != null && h.length() > 0) {
                    b4 = ((true));
                }
                if (b2 || b3 || b4) {
                    s += " (";
                    if (b2) {
                        s += f;
                        if (b3) {
                            s = s + ", " + g;
                        }
                        if (b4) {
                            s = s + ", " + h;
                        }
                    } else if (b3) {
                        s += g;
                        if (b4) {
                            s = s + ", " + h;
                        }
                    } else if (b4) {
                        s += h;
                    }
                    s += ")";
                }
                String string = s;
                if (audioItem.isRemote()) {
                    String string2 = s;
                    if (s.length() > 0) {
                        string2 = s + " ";
                    }
                    string = string2 + audioItem.uri;
                }
                b = string;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    b = audioItem.uri;
                } else {
                    b = "";
                }
            }
        }
        return this.getString(R.string.listening_to, b);
    }

    /**
     * Transport buttons act on the service when it plays this playlist; otherwise previous and
     * next only move the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // Play hands the local playlist to the service and starts its current index through
            // the play action.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int index = 0;
            if (this.playlist != null) {
                index = this.playlist.getCurrentIndex();
            }
            intent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.TRACK_INDEX", index);
            intent.putExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio509909.getEventName();
            this.getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        } else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        } else if (id == R.id.prev) {
            // Without playback of this playlist the local cursor moves and the rows rebind; no
            // sound starts.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.movePrevious();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * With the menu item present its action view becomes the refresh_progress layout; before the
     * menu exists the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view, if any, and any remembered request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time, since onStop drops it, and returns when the layout has
     * none. For this playlist's playback the bar, times and title follow the service; otherwise
     * everything resets to the no-track state and the rows redraw.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                // The bar's maximum is the duration, so positions from the service and from user
                // drags share the units of getCurrentPosition and seekTo.
                this.seekBar.setMax(this.audioService.getDuration());
                // The now-playing text is written only when no title view is cached or the title
                // is unset or no_track, so an error message shown in its place is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int c = this.audioService.getCurrentPosition();
                if (c != -1) {
                    this.seekBar.setProgress(c);
                    this.setCurrentTime(TimeFormatter.format(c));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int i = this.audioService.getDuration();
                if (i != -1) {
                    this.setTotalTime(TimeFormatter.format(i));
                } else {
                    this.setTotalTime("0:00");
                }
                // Starts the one-second progress poll.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on each refresh.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only for this playlist; programmatic setProgress
                    // calls arrive with fromUser false.
                    if (fromUser && Audio509909.this.audioService != null) {
                        if (Audio509909.this.isPlayingThisPlaylist()) {
                            Audio509909.this.audioService.seekTo(progress);
                        }
                        Audio509909.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; success arrives
     * as PLAYLIST_LOADED, failure as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.action.LOAD", null, this, Audio509909_PlaylistManager.class);
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.FILENAME", "Audio509909_playlist.json");
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE action starts; the
     * resulting PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.action.SAVE", null, this, Audio509909_PlaylistManager.class);
        intent.putExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.FILENAME", "Audio509909_playlist.json");
        Audio509909_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Pause shows only when playing is true and the service plays this playlist; play shows in
     * every other case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean b2 = false;
        if (playing && this.isPlayingThisPlaylist()) {
            b2 = ((true));
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary colour and keeps its drawable; any other mode
     * sets the shuffle drawable and the accent colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id
                .indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the primary
     * colour, OFF and unlisted modes the accent colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id
                .indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showMessage(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Each of these setters caches its view on first use and skips silently when the layout lacks
     * it.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later checks see the intended text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Needs the time label to be known; after the timer stops, the label is left visible whichever
     * phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer == null) {
            return;
        }
        if (this.currentTimeView == null) {
            return;
        }
        this.blinkTimer.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Runs the cache state updater once the cache service is connected and a playlist is there. */
    private void startCacheSync() {
        // A finished task is replaced because an AsyncTask executes only once; a pending or
        // running one is left alone.
        if (this.playlist != null && this.cacheService != null && (this.cacheUpdateTask == null || this.cacheUpdateTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheUpdateTask = new CacheStateUpdater();
            this.cacheUpdateTask.activity = this;
            this.cacheUpdateTask.execute();
        }
    }

    /**
     * True when the cache service is bound and the file at cacheService.getPath for the given name
     * exists; the check runs on the calling thread, which for CacheStateUpdater is its background
     * thread.
     */
    private boolean isFileCached(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Aligns a newly obtained playlist with what the service is playing, then hands it to the
     * service. Callers pass this.playlist itself.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if (this.audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        final Playlist v = this.audioService.getPlaylist();
        if (v != null) {
            Playlist.beginSync();
            // Equal playlists need no index work. A playlist that isSamePlaylist rejects ends the
            // method, leaving the service's playlist in place.
            if (!v.isEqual(this.playlist)) {
                if (!v.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's own index is trusted only if its item is the track actually
                // playing; otherwise the playing item is searched in the new playlist, first as an
                // item and then by URI. An index that stays -1 or out of range leaves the current
                // index unchanged.
                int n4 = v.getCurrentIndex();
                if (n4 == -1 || !AudioItem.areSameTrack(v.getItem(n4), this.audioService.getCurrentItem())) {
                    final AudioItem b = this.audioService.getCurrentItem();
                    if (b != null) {
                        n4 = playlist.indexOf(b);
                        if (n4 == -1) {
                            n4 = playlist.indexOfUri(b.uri);
                        }
                    } else {
                        n4 = -1;
                    }
                }
                if (playlist.isValidIndex(n4)) {
                    playlist.setCurrentIndex(n4);
                }
            }
            // The service's player state is copied so the playerState saved by saveListPosition
            // matches playback.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.playerType = 0;
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playback service's broadcasts, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio509909.this.isPlayingThisPlaylist()) {
                return;
            }
            if (("com.sampledev.LilyAlanWalker" + ".broadcast.STATE_CHANGED").equals(action)) {
                final String stringExtra = intent.getStringExtra("com.sampledev.LilyAlanWalker" + ".extra.STATE");
                intent.getIntExtra("com.sampledev.LilyAlanWalker" + ".extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. States other than the four
                // below lead only to the row refresh.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Playing: {
                        Audio509909.this.refreshPlayerUi();
                        Audio509909.this.updatePlayButtons(true);
                        Audio509909.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio509909.this.updatePlayButtons(false);
                        if (Audio509909.this.blinkTimer != null) {
                            Audio509909.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    // Preparing shows the pause button and resets the time display ahead of
                    // playback.
                    case Preparing: {
                        if (Audio509909.this.audioService != null) {
                            Audio509909.this.setTrackTitle(Audio509909.this.audioService.getNowPlayingText());
                        }
                        Audio509909.this.updatePlayButtons(true);
                        Audio509909.this.stopBlinking();
                        if (Audio509909.this.seekBar != null) {
                            Audio509909.this.seekBar.setProgress(0);
                        }
                        Audio509909.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio509909.this.seekBar == null) {
                            Audio509909.this.seekBar = (SeekBar) Audio509909.this.findViewById(R.id.seekbar);
                        }
                        if (Audio509909.this.seekBar != null) {
                            Audio509909.this.seekBar.setProgress(0);
                        }
                        Audio509909.this.setCurrentTime("0:00");
                        Audio509909.this.updatePlayButtons(false);
                        Audio509909.this.stopBlinking();
                        // Stopped blanks the title unless it already shows no_track.
                        if (Audio509909.this.statusText != null && !Audio509909.this.statusText.equals(Audio509909.this.getString(R.string.no_track))) {
                            Audio509909.this.setTrackTitle("");
                        }
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio509909.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.sampledev.LilyAlanWalker" + ".broadcast.POSITION_CHANGED").equals(action)) {
                // Position updates move the bar and label without seeking, since setProgress here
                // is not a user change.
                if (Audio509909.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.sampledev.LilyAlanWalker" + ".extra.SEEK_POSITION", 0);
                    Audio509909.this.seekBar.setProgress(intExtra);
                    Audio509909.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            } else if (("com.sampledev.LilyAlanWalker" + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // An empty text shows no_track. While stopped, a title other than no_track is
                // blanked instead of replaced, matching the Stopped case above.
                final String stringExtra2 = intent.getStringExtra("com.sampledev.LilyAlanWalker" + ".extra.NOW_PLAYING_TEXT");
                String s;
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    s = stringExtra2;
                    if (Audio509909.this.audioService != null) {
                        s = stringExtra2;
                        if (Audio509909.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                            s = stringExtra2;
                            if (Audio509909.this.statusText != null) {
                                s = stringExtra2;
                                if (!Audio509909.this.statusText.equals(Audio509909.this.getString(R.string.no_track))) {
                                    s = "";
                                }
                            }
                        }
                    }
                } else {
                    s = Audio509909.this.getString(R.string.no_track);
                }
                Audio509909.this.setTrackTitle(s);
            } else if (("com.sampledev.LilyAlanWalker" + ".broadcast.ERROR").equals(action)) {
                // Error messages take the title slot, where refreshPlayerUi leaves them until the
                // title is unset or no_track.
                final String stringExtra3 = intent.getStringExtra("com.sampledev.LilyAlanWalker" + ".extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio509909.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /**
     * Takes playlist results from the manager. The loaded and expanded cases adopt the manager's
     * playlist, reapply the stored modes, sync with the service and refresh the list; NOT_LOADED
     * falls back to expanding, SAVED is ignored and among errors only ERROR_EXPANDING acts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Decided before the playlist is replaced: the new list will be pushed to the
                // service only if the service is bound and holds either no playlist or the one
                // this activity showed.
                final boolean b = Audio509909.this.audioService != null && (Audio509909.this.audioService.getPlaylist() == null || Audio509909.this.audioService.getPlaylist().isSamePlaylist(Audio509909.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio509909.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio509909.this.getShuffleMode();
                final Playlist b2 = Audio509909_PlaylistManager.getCurrentPlaylist();
                if (b2 != null) {
                    Audio509909.this.playlist = b2;
                    // The stored modes override whatever the loaded playlist carries.
                    Audio509909.this.playlist.repeatMode = repeatMode;
                    Audio509909.this.playlist.shuffleMode = shuffleMode;
                    Audio509909.this.syncPlaylistWithService(Audio509909.this.playlist);
                    Audio509909.this.updatePlaylistAdapter();
                    Audio509909.this.updateModeIcons();
                    Audio509909.this.savePlaylist();
                    if (b) {
                        Audio509909.this.audioService.setPlaylist(Audio509909.this.playlist);
                        Audio509909.
                                this.audioService.playerType = 0;
                    }
                    Audio509909.this.refreshPlayerUi();
                    if (Audio509909.this.audioService != null && Audio509909.this.isPlayingThisPlaylist() && Audio509909.this.audioService.getState() == AudioService.PlayerState.Paused && Audio509909.this.blinkTimer != null) {
                        Audio509909.this.blinkTimer.start();
                    }
                }
            } else if (("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                Audio509909.this.expandPlaylist();
            } else if (("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as PLAYLIST_LOADED without a save, since the expand request already
                // asked the manager to save; the spinner stops even when no playlist came back.
                final boolean b3 = Audio509909.this.audioService != null && (Audio509909.this.audioService.getPlaylist() == null || Audio509909.this.audioService.getPlaylist().isSamePlaylist(Audio509909.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio509909.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio509909.this.getShuffleMode();
                final Playlist b4 = Audio509909_PlaylistManager.getCurrentPlaylist();
                if (b4 != null) {
                    Audio509909.this.playlist = b4;
                    Audio509909.this.playlist.repeatMode = repeatMode2;
                    Audio509909.this.playlist.shuffleMode = shuffleMode2;
                    Audio509909.this.syncPlaylistWithService(Audio509909.this.playlist);
                    Audio509909.this.updatePlaylistAdapter();
                    Audio509909.this.updateModeIcons();
                    if (b3) {
                        Audio509909.this.audioService.setPlaylist(Audio509909.this.playlist);
                        Audio509909.
                                this.audioService.playerType = 0;
                    }
                }
                Audio509909.this.stopRefreshAnimation();
            } else if (!("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)
                    && ("com.sampledev.LilyAlanWalker" + ".Audio509909.PlaylistManager.broadcast.ERROR").equals(action)) {
                // Only the ERROR action reaches this point; among its statuses only
                // ERROR_EXPANDING acts, stopping the spinner.
                final String stringExtra = intent.getStringExtra("com.sampledev.LilyAlanWalker" + ".PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio509909.
                                    this.stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
                ("com.sampledev.LilyAlanWalker" + ".SetRingtoneService.ERROR").equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with
     * playback, returning true when it changed anything so onPostExecute redraws the rows. The
     * activity field must be set before execute.
     */
    final class CacheStateUpdater extends AsyncTask {
        Audio509909 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean b = (Boolean)
                    result;
            if (this.isCancelled()) {
                return;
            }
            // Redraws only when the pass reported a change and the list still exists.
            if (!b) {
                return;
            }
            if (this.activity.recyclerView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // NetworkState.isAvailable gates every check of cached files below, and
                // NetworkState.isDownloadAllowed gates re-queuing of queued downloads.
                final boolean storageReady = NetworkState.isAvailable();
                final boolean connected = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty() instead of the service's item.
                    final AudioItem nowPlaying = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            // Pinned entries whose file check fails are unpinned; downloaded but
                            // unpinned entries are pinned when the file is there and reset to NONE
                            // when it is not. Each of these changes sets changed.
                            if (this.activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the current track of
                                // this playback become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isNowPlaying)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state the
                            // loop moves on without marking a change.
                            if (playingThis && isNowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the pin rules run, and the continue
                    // statements skip marking a change for entries that are already consistent.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && this.activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
    }
}
