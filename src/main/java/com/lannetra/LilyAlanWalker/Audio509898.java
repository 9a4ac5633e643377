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
 * Acts as the click listener for every control-bar button and as the adapter's item-click and
 * context-menu listener, so the PlaylistAdapter created in updatePlaylistView calls back into
 * onItemClick and onItemContextMenu with playlist positions.
 */
public class Audio509898 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * True while the track info dialog (id 2) is meant to be on screen; it survives recreation
	 * through the saved bundle, gates the filling in onPrepareDialog, and is cleared by that
	 * dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private boolean cacheBound;
	private boolean retainingInstance;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Context-menu group waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * The same value is the request code given to requestPermissions, so
	 * onRequestPermissionsResult can tell the three apart.
	 */
	private int pendingPermissionType;
	/**
	 * Holds the playlist index of the chosen track, not a RingtoneManager type; it is passed as
	 * the position argument of setAsRingtone. -1 means nothing is pending, and both pending fields
	 * are reset together.
	 */
	private int pendingRingtoneType;
	private PlayerType streamType;
	/**
	 * Phase of the paused-time blink: the blink runnable shows the time view when this is true,
	 * hides it when false, then flips it, so starting from false the first tick hides the text and
	 * the second shows it again.
	 */
	private boolean blinkOn;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
	 * once, by updatePlaylistView when the service is already bound or by serviceConnection once
	 * the bind completes, and reset to -1 there.
	 */
	private int autoPlayTrack;
	private int controlsBackgroundColor;
	private int inactiveIconColor;
	private int activeIconColor;
	private boolean serviceBound;
	/**
	 * Set whenever a bind to AudioService is requested and cleared only in onStop; together with
	 * serviceBound it keeps onStart from issuing a second bind while one is outstanding or
	 * established.
	 */
	private boolean serviceBinding;
	private int displayRotation;
	private boolean shareMenuEnabled;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable on creation
	 * and is saved in the bundle so a recreated activity shows the same menu.
	 */
	private boolean needRefresh;
	/**
	 * The live refresh item, or null before the menu is built or when refresh was removed;
	 * startRefreshAnimation uses null as the signal to defer the spinner through
	 * startProgressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the item is found; saved in the bundle so the request
	 * outlives recreation.
	 */
	private boolean startProgressPending;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	/**
	 * True when the track resources contain tracks that Playlist.hasExpandableTracks reports as
	 * expandable; such playlists are loaded, expanded and saved through
	 * Audio509898_PlaylistManager instead of being built directly.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * -1 until onCreate replaces it with StationNames.getDefaultId; its only use in sharing is as
	 * the argument to StationNames.getName for the fallback text.
	 */
	int accentColor;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioService audioService;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheConnectionHolder;
	/**
	 * The last text given to setTrackTitleText, kept even when the title view is missing; it is
	 * saved in the bundle and compared against R.string.no_track to decide whether the title must
	 * be rewritten.
	 */
	private String statusText;
	/**
	 * One Toast reused for every mode message, so rapid taps on shuffle or repeat replace the
	 * shown text instead of queueing several toasts.
	 */
	private Toast toast;
	private View trackInfoView;
	/**
	 * Text sections of the track info dialog, filled before showDialog(2) and read by
	 * onPrepareDialog; all of them, plus trackInfoScrollY, go into the saved bundle so a recreated
	 * dialog shows the same content and scroll position.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; non-null means dialog 3 is up and a load is in flight. It
	 * is saved as a parcelable under GettingTrackInfo, and onCreate treats its presence as a fetch
	 * in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running AsyncTask that fetches tags, artwork or stream metadata; kept so cancelling the
	 * progress dialog or destroying the activity can cancel it.
	 */
	MetadataLoadTask trackInfoLoader;
	private CacheSyncTask cacheSyncTask;
	/**
	 * URI compared by hasNewMetadata: a live stream whose URI equals it skips the metadata task.
	 * Declared volatile so a write on any thread is seen by that UI-thread check; it is saved and
	 * restored through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Created while the activity is instantiated on the main thread, so every Runnable posted here
	 * from background callbacks runs on the UI thread where dialogs and toasts may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs the blink runnable defined in the constructor; started when playback is paused and
	 * stopped by stopBlinking or onDestroy.
	 */
	private BlinkHandler blinkTimer;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * keyed "material" is reachable.
	 */
	private static AndromoActivity.ActivityReachabilityChecker reachabilityChecker;
	private static boolean sFirstRun;

	static {
		reachabilityChecker  = new AndromoActivity.ActivityReachabilityChecker();
		sFirstRun = true;
	}

	/**
	 * Sets the -1 sentinels for pending permission, auto-play track, display rotation and accent
	 * colour, enables every share and sound-setting menu entry, and builds the blink timer before
	 * any view exists.
	 */
	public Audio509898() {
		this.pendingPermissionType = -1;
		this.pendingRingtoneType = -1;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.shareMenuEnabled = true;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.blinkOn = false;
		this.autoPlayTrack = -1;
		this.streamType = PlayerType.STREAM;
		this.toast = null;
		this.displayRotation = -1;
		// The runnable only toggles visibility of the current-time view, so text written by
		// setCurrentTimeText stays while it blinks; it does nothing while that view has not been
		// looked up yet.
		this.blinkTimer = new BlinkHandler(new Runnable() {
			@Override
			public final void run() {
				if (Audio509898.this.currentTimeView != null) {
					if (Audio509898.this.blinkOn) Audio509898.this.currentTimeView.setVisibility(View.VISIBLE);
					else Audio509898.this.currentTimeView.setVisibility(View.INVISIBLE);
					Audio509898.this.blinkOn = !Audio509898.this.blinkOn;
				}
			}
		});
		// accentColor stays -1 until onCreate assigns the station default; both icon colours start
		// equal and are replaced by applyThemeColors.
		this.accentColor = -1;
		this.activeIconColor = -536870913;
		this.inactiveIconColor = -536870913;
	}

	/**
	 * Delegates to the shared static checker, so every instance answers the same way for the same
	 * context.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio509898.reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio509898_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the control bar stub is inflated before buttons are looked up, the
	 * RecyclerView and layout manager are set up before any playlist is shown, and saved state is
	 * restored before deciding whether to load, expand or build the playlist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio509898_activity_title);
		// With an inflated id of View.NO_ID the inflated root keeps whatever id its own layout
		// gives it; if inflation yields nothing the stub is hidden so no empty space is left.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons may already be cached; each one found is routed to onClick, which tells them
		// apart by view id, and missing buttons are simply skipped.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that item changes do not alter its own size, so
		// notifyDataSetChanged calls here only rebind rows.
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = StationNames.getDefaultId(this);
		}
		boolean gettingTrackInfo = false;
		// Keys mirror onSaveInstanceState exactly; a key written there under one name must be read
		// here under the same name or the value is silently lost.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (this.pendingTrackItem != null);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the previous title back at once, so the control bar does not stay blank until
			// the service reconnects and updateNowPlaying runs.
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no track was requested; any other value is played once the playlist and the
			// service are both available.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is not loading or expanding, this screen decides how to get its
		// playlist; otherwise a request is already running and its broadcast will deliver the
		// playlist, so only flags and the spinner are restored.
		if (!Audio509898_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio509898_track_types, R.array.Audio509898_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A one-day limit (86,400,000 ms) normally applies to the saved playlist; 0 is
				// passed instead when the track info dialog was showing or being fetched before
				// recreation.
				final long maxAgeMS = (this.showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				this.loadPlaylist(maxAgeMS);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with modes taken from the stored preferences and the class name as the playlist
				// id, and shown at once.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.audioFolder = "Audio509898/playlist_950653_799988_509898";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio509898_track_files, R.array.Audio509898_track_titles, R.array.Audio509898_track_descriptions, R.array.Audio509898_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.updatePlaylistView();
			}
		}
		else {
			// A fresh start recomputes both flags; after recreation the values restored from the
			// bundle stand.
			if (savedInstanceState == null) {
				this.needRefresh  = (this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio509898_track_types, R.array.Audio509898_track_files));
			}
			// Only an expansion shows the refresh spinner; a plain load in progress does not.
			if (Audio509898_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to derive the icon colour from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a concrete colour.
		this.applyThemeColors(-1);
	}

	/**
	 * iconColor == -1 means derive the icon colour from the toolbar theme; any other value is used as
	 * given. The inactive colour is a dimmed form of the active one when a toolbar theme exists,
	 * otherwise the same colour.
	 */
	private void applyThemeColors(final int iconColor) {
		if (iconColor == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			this.activeIconColor = iconColor;
		}
		// Without a toolbar theme the inactive colour equals the active one, so shuffle and repeat
		// look enabled in every mode.
		this.inactiveIconColor = this.activeIconColor;
		final int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId2 != 0) {
			this.inactiveIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId2), this.activeIconColor);
		}
		// Play, pause, previous, next and the text views take the active colour; shuffle and
		// repeat start inactive and are re-tinted per mode by updateShuffleIcon and
		// updateRepeatIcon.
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeIconColor);
		}
		final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.activeIconColor);
		}
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.activeIconColor);
		}
	}

	/**
	 * A background of -1 leaves the control bar background as it is; the icon colour is passed
	 * through, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int controlsBackgroundColor, final int iconColor) {
		if (controlsBackgroundColor != -1) {
			this.controlsBackgroundColor = controlsBackgroundColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor(this.controlsBackgroundColor);
		}
		this.applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returns "audio_event", the lower-cased activity type with a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds AudioService once per start, binds AudioCacheService on each start, and registers the
	 * three local receivers; onStop undoes each step, so the two methods must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type from PodcastPreferences is re-read on each start, so a change made
		// elsewhere applies when the screen returns.
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The START action and PLAYER_TYPE 0 go to the service through the bind intent;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("com.sampledev.LilyAlanWalker." + "audio" + ".action.START", null, this, AudioService.class);
			intent.putExtra("com.sampledev.LilyAlanWalker.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// This bind has no guard and onStop unbinds it without one, so each start must be matched
		// by exactly one stop.
		this.bindService(new Intent("com.sampledev.LilyAlanWalker.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so every start registers fresh instances and none is registered twice.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.sampledev.LilyAlanWalker.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sampledev.LilyAlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sampledev.LilyAlanWalker.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sampledev.LilyAlanWalker.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sampledev.LilyAlanWalker.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.sampledev.LilyAlanWalker.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.sampledev.LilyAlanWalker.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
			}
		}
		// On a first start the service is not bound yet, so this shows the idle state; on a
		// restart the old service reference is still set and the bar can show the current track at
		// once.
		this.updateNowPlaying();
	}

	/**
	 * For expandable playlists the manager's status decides what to do after returning: EXPANDED
	 * starts a new expansion, SAVED loads the saved file if it is at most one day old, any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reload();
			final PlaylistStatus status = Audio509898_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Stores the list scroll position, player state and current track each time the screen loses
	 * focus, before onStop can run.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistPosition();
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, then drops binds, receivers and cached views in the reverse order of onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio509898_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A bind still pending, or left after the service disconnected, is released too.
		if (this.serviceBound || this.serviceBinding) {
			// Both flags are reset so the next onStart binds again.
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		this.unbindService(this.cacheServiceConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the cached title view and seek bar makes the next updateNowPlaying look them up
		// again and rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Unbinding happened in onStop; here the blink timer, the track-info load and the service
		// reference are dropped.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		// Dropping the service reference here means updateNowPlaying and the click handlers treat
		// any later call as having no service.
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks a configuration-change restart; the flag is cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Only a fetch in progress is saved; onCreate uses the absence of this key to know no
		// fetch was running.
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog view, so a recreated dialog can reopen
		// at the same place.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Builds an empty playlist shell carrying folder, modes and id and registers it as the
	 * manager's current playlist, then asks the manager to fill it from the resource arrays and
	 * save it; the PLAYLIST_EXPANDED or ERROR broadcast is handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio509898_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.audioFolder = "Audio509898/playlist_950653_799988_509898";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio509898_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509898_track_files);
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509898_track_titles);
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509898_track_descriptions);
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509898_track_types);
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", "Audio509898_playlist.json");
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, restarts the
	 * cache sync, restores the saved scroll row and performs any auto-play that can run now.
	 */
	private void updatePlaylistView() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio509898));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.startCacheSync();
		// listIndex is the first fully visible row written by savePlaylistPosition; 0 when nothing
		// was saved.
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a playlist and a bound service; without the service the request
		// stays pending and serviceConnection carries it out.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist. Example: service paused on this same playlist with autoPlayTrack 3
				// leaves the paused track alone, yet autoPlayTrack still becomes -1, so the
				// request is dropped.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			}
			else if (this.autoPlayPending) {
				final boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
					this.playTrackAt(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The playlist index is set even when playback cannot start. Playback needs an adapter item at
	 * position and a bound service.
	 */
	private void playTrackAt(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		// The adapter item check below uses the same position, so an index past the adapter's
		// items sets the playlist cursor but plays nothing.
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
		if (((playlistAdapter != null) ? ((AudioItem)playlistAdapter.getItem(position)) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			// Player type 0 and autoplay off are set before the PLAY intent so the service uses
			// this playlist as given.
			this.audioService.playerType = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.sampledev.LilyAlanWalker.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the cached title view forces updateNowPlaying to rewrite the title for the
			// new track.
			this.trackTitleView = null;
			// If the service is not bound yet, the PLAY intent doubles as the bind intent;
			// serviceConnection then refreshes the bar.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateNowPlaying();
			}
		}
	}

	/**
	 * Private preferences file holding the stored REPEAT_MODE and PLAYLIST_MODE names read by
	 * getRepeatMode and getShuffleMode.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.sampledev.LilyAlanWalker.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores its name with
	 * commit, which writes synchronously; menu callers pass a null message so only the control-bar
	 * taps show a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences audioPreferences = this.getAudioPreferences();
		if (audioPreferences != null) {
			final SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			// Entering SHUFFLE reshuffles the local order; returning to SEQUENTIAL only changes
			// the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when there is no local playlist or
				// sharesOrderWith says it does not share the order just shuffled locally, so one
				// shared order is not shuffled twice.
				if ((this.playlist != null) ? !playlist.sharesOrderWith(this.playlist) : true) {
					playlist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences audioPreferences = this.getAudioPreferences();
		if (audioPreferences != null) {
			final SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Preferences win over every other source; the playlist, then the service, then OFF are used
	 * only when no preferences object is returned. Playlist.RepeatMode.valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant, and setRepeatMode stores
	 * only name().
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences audioPreferences = this.getAudioPreferences();
		Playlist.RepeatMode valueOf;
		if (audioPreferences != null) {
			valueOf = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			valueOf = null;
		}
		if (valueOf == null) {
			if (this.playlist != null) {
				valueOf = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				valueOf = this.audioService.getRepeatMode();
			}
			else {
				valueOf = Playlist.RepeatMode.OFF;
			}
		}
		return valueOf;
	}

	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, with
	 * the playlist and service consulted only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences audioPreferences = this.getAudioPreferences();
		Playlist.ShuffleMode valueOf;
		if (audioPreferences != null) {
			valueOf = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			valueOf = null;
		}
		if (valueOf == null) {
			if (this.playlist != null) {
				valueOf = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				valueOf = this.audioService.getShuffleMode();
			}
			else {
				valueOf = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return valueOf;
	}

	/**
	 * Writes listIndex, which updatePlaylistView scrolls back to, and, when a playlist exists, its
	 * player state name and current index; -1 from the layout manager (no fully visible row) is
	 * stored as 0.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar when enabled; refresh survives only for expandable
	 * playlists, and a spinner requested before the menu existed is started as soon as its item is
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Ticks the submenu entry matching the stored modes each time the menu opens; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem subItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		final MenuItem item2 = menu.findItem(R.id.repeat_mode);
		if (item2 != null) {
			final SubMenu subMenu2 = item2.getSubMenu();
			if (subMenu2 != null) {
				int n = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK: {
						n = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						n = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem subItem2 = subMenu2.findItem(n);
				if (subItem2 != null) {
					subItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for unknown items, for the repeat items without a playlist and for both
	 * shuffle items, so those also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh: {
				this.savePlaylistPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Share text is built from the playing service when it is prepared: now-playing text
			// wrapped in listening_to, plus the URI of a remote current item. Otherwise the
			// playlist's current item is described, and an empty result falls back to the station
			// name.
			case R.id.share: {
				String string = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						string = this.getString(R.string.listening_to, new Object[] { nowPlaying });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (string.length() > 0) {
							string += " ";
						}
						string += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					string = this.describeItem(this.playlist.getCurrentItem());
				}
				if (string.length() == 0) {
					string = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.accentColor) });
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", string);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// Only reports that there is no current track to go to; the list is not scrolled.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * True only when the service is bound, a local playlist exists and isSamePlaylist says the
	 * service is playing it; most playback UI checks go through this.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The menu group id encodes the action and the item id carries the playlist index, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
	 * to 19 download and playback actions.
	 */
	@Override
	public final void onItemContextMenu(final ContextMenu contextMenu, final int i) {
		if (this.playlist == null || !this.playlist.isValidIndex(i)) {
			return;
		}
		final AudioItem item = this.playlist.getItem(i);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices reported as having telephony.
		if (this.ringtoneEnabled && this.hasTelephony()) {
			contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled) {
			contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled) {
			contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled) {
			contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
		}
		// Download entries need a bound cache service and a downloadable, non-live item: queued or
		// downloading offers cancel, pinned offers play, reset progress and delete, anything else
		// offers download-and-play and download.
		if (item != null && this.audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
			final CacheItem cached = this.audioCacheService.getCacheItem(item.uri);
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
			} else if (cached.pinned) {
				contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
				contextMenu.add(18, i, 0, R.string.audio_context_menu_reset_progress);
				contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
			} else {
				contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
			}
			// Pause, resume and stop are offered only for the service's current track of this
			// playlist, and only in the states where they apply.
			if (this.isServicePlayingPlaylist() && this.playlist.isCurrentIndex(i)) {
				if (this.audioService.isPlaying()) {
					contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
				} else if (this.audioService.isPaused()) {
					contextMenu.add(15, i, 0, R.string.audio_context_menu_resume);
				}
				if (this.audioService.isPrepared()) {
					contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// Items with no id carry no playlist index and go straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		// Groups 6, 2, 1, 3 and 4 have their own cases; every other group enters default, whose
		// inner switch returns in each branch, so control never falls through into case 6.
		switch (menuItem.getGroupId()) {
			default: {
				switch (menuItem.getGroupId()) {
					default: {
						return super.onContextItemSelected(menuItem);
					}
					case 11: {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								// Two separate request codes from IdGenerator keep the play and
								// load PendingIntents from matching each other or an earlier pair,
								// since PendingIntents that differ only in extras would otherwise
								// be treated as the same.
								final int requestCode = IdGenerator.nextId();
								final Playlist playlist = this.playlist;
								final String title = item.title;
								// The PLAY intent names the track, player type, playlist id,
								// manager action prefix and title, and carries a pending intent
								// for the manager's load of the saved playlist file; it is wrapped
								// as the autoplay PendingIntent handed to the cache service.
								final Intent intent = new Intent("com.sampledev.LilyAlanWalker.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.sampledev.LilyAlanWalker.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.sampledev.LilyAlanWalker.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									intent.putExtra("com.sampledev.LilyAlanWalker.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.sampledev.LilyAlanWalker.extra.PLAYLIST_MANAGER_PREFIX", Audio509898_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.sampledev.LilyAlanWalker.extra.TITLE", title);
								}
								final Intent loadIntent = Audio509898_PlaylistManager.createLoadIntent(this, "Audio509898_playlist.json");
								intent.putExtra("com.sampledev.LilyAlanWalker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
								if (service != null) {
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent with the same URI, autoplay flag and pending
									// intent starts the cache service.
									if (this.audioCacheService != null) {
										this.audioCacheService.startDownload(item.uri, false, true, service);
									}
									else {
										final Intent intent2 = new Intent("com.sampledev.LilyAlanWalker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent2.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", item.uri);
										intent2.putExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY", true);
										intent2.putExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY_INTENT", service);
										this.startService(intent2);
									}
									getEventName();
									this.getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						return true;
					}
					// Queues the download without autoplay, through the bound service or, when
					// unbound, a DOWNLOAD intent with AUTOPLAY false.
					case 12: {
						if (this.playlist != null) {
							final AudioItem item2 = this.playlist.getItem(itemId);
							if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.queueDownload(item2.uri);
								}
								else {
									final Intent intent3 = new Intent("com.sampledev.LilyAlanWalker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent3.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", item2.uri);
									intent3.putExtra("com.sampledev.LilyAlanWalker.extra.AUTOPLAY", false);
									this.startService(intent3);
								}
							}
						}
						return true;
					}
					case 13: {
						if (this.playlist != null && this.audioCacheService != null) {
							final AudioItem item3 = this.playlist.getItem(itemId);
							if (item3 != null) {
								this.audioCacheService.cancelDownload(item3.uri);
							}
						}
						return true;
					}
					// Groups 14 (play cached) and 15 (resume) both start the track through
					// playTrackAt.
					case 14: {
						this.playTrackAt(itemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
					case 15: {
						this.playTrackAt(itemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
					// Pause and stop act only when the chosen row is the service's current track
					// of this playlist; other rows are ignored silently.
					case 16: {
						if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
						return true;
					}
					case 17: {
						if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
						return true;
					}
					// For the service's current track the playback position goes back to 0 and,
					// with a bound cache, the stored progress too; for other tracks only the
					// stored progress is reset, which needs the cache service. Rows are redrawn
					// only after a change.
					case 18: {
						if (this.audioService == null || this.playlist == null) {
							return true;
						}
						boolean changed = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
							}
							changed = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						return true;
					}
					case 19: {
						if (this.playlist != null) {
							final AudioItem item5 = this.playlist.getItem(itemId);
							if (item5 != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCached(item5.uri);
								}
								else {
									final Intent intent4 = new Intent("com.sampledev.LilyAlanWalker.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									intent4.putExtra("com.sampledev.LilyAlanWalker.extra.FROM_URI", item5.uri);
									this.startService(intent4);
								}
							}
						}
						return true;
					}
				}
			}
			// Remembers the item and shows the progress dialog; onPrepareDialog(3) then starts the
			// fetch for pendingTrackItem.
			case 6: {
				if (this.playlist != null) {
					final AudioItem item6 = this.playlist.getItem(itemId);
					if (item6 != null) {
						item6.type.isLiveStream();
						this.pendingTrackItem = item6;
						this.showDialog(3);
					}
				}
				return true;
			}
			// Sound settings need two permissions in turn: system write settings first, then
			// storage. Without write access the settings screen is opened and onActivityResult
			// resumes with the storage step.
			case 2: {
				if (!this.notificationEnabled) {
					return true;
				}
				if (this.canWriteSettings()) {
					this.requestStoragePermission(2, itemId);
					return true;
				}
				this.requestWriteSettingsPermission(2, itemId);
				return true;
			}
			case 1: {
				if (!this.ringtoneEnabled) {
					return true;
				}
				if (this.canWriteSettings()) {
					this.requestStoragePermission(1, itemId);
					return true;
				}
				this.requestWriteSettingsPermission(1, itemId);
				return true;
			}
			case 3: {
				if (!this.alarmEnabled) {
					return true;
				}
				if (this.canWriteSettings()) {
					this.requestStoragePermission(3, itemId);
					return true;
				}
				this.requestWriteSettingsPermission(3, itemId);
				return true;
			}
			// Shares the described item; describeItem wraps even an empty description in
			// listening_to, and the station-name fallback applies only when that result is empty.
			case 4: {
				if (!this.shareEnabled) {
					return true;
				}
				Intent shareIntent = null;
				if (this.playlist != null) {
					final AudioItem item7 = this.playlist.getItem(itemId);
					if (item7 != null) {
						String string = this.describeItem(item7);
						if (string.length() == 0) {
							string = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.accentColor) });
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", string);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
				return true;
			}
		}
	}

	private void requestStoragePermission(final int pendingPermissionType, final int pendingRingtoneType) {
		this.pendingPermissionType = pendingPermissionType;
		this.pendingRingtoneType = pendingRingtoneType;
		// If storage is already granted, the action runs at once below and the pending values
		// are cleared.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the request is made only after the user
			// confirms the dialog; otherwise it is made at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// The negative button shares this listener, so it lands in default and drops
							// the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionType is the request code, so
								// onRequestPermissionsResult maps codes 1, 2 and 3 back to
								// ringtone, notification and alarm.
								ActivityCompat.requestPermissions(Audio509898.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio509898.this.pendingPermissionType);
								return;
							}
							default: {
								Audio509898.this.pendingPermissionType = -1;
								Audio509898.this.pendingRingtoneType = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio509898.this.pendingPermissionType = -1;
						Audio509898.this.pendingRingtoneType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
			}
		}
		else {
			// Maps the menu group to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
			// getRingtoneTypeName accepts only these three results.
			switch (pendingPermissionType) {
				case 1: {
					this.setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionType = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Any result, granted or not, clears the pending pair afterwards; an empty grantResults array,
	 * as when the request is interrupted, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Stores the pending pair before the dialog so onActivityResult can resume with it after the
	 * user returns from the system settings screen.
	 */
	private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingRingtoneType) {
		this.pendingPermissionType = pendingPermissionType;
		this.pendingRingtoneType = pendingRingtoneType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the write-settings page for this package; request code 50 is what
						// onActivityResult checks.
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.sampledev.LilyAlanWalker"));
						Audio509898.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio509898.this.pendingPermissionType = -1;
						Audio509898.this.pendingRingtoneType = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio509898.this.pendingPermissionType = -1;
				Audio509898.this.pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Before Android 6.0 there is no write-settings grant to check, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Clears the loader and pending item at once, then on the UI thread closes the progress
	 * dialog, composes the stream text and opens dialog 2. Example: title "T" with a song title
	 * "S" gives "T", two line separators, then "S".
	 */
	void showTrackInfo(final AudioItem pendingTrackItem, final TrackMetadata metadata) {
		this.trackInfoLoader = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio509898.this.removeDialog(3);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							Audio509898.this.trackInfoTitle = pendingTrackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else {
							Audio509898.this.trackInfoTitle = pendingTrackItem.title;
						}
						// Status reads online for any nonzero streamStatus, followed by current
						// and unique listeners, peak, maximum and bitrate, each on its own line.
						Audio509898.this.trackInfoShoutcast = Audio509898.this.getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio509898.this.getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners }) + lineSeparator + Audio509898.this.getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners }) + lineSeparator + Audio509898.this.getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners }) + lineSeparator + Audio509898.this.getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
					}
					else {
						Audio509898.this.trackInfoTitle = pendingTrackItem.title;
						Audio509898.this.trackInfoShoutcast = "";
					}
					// Live streams carry no artist, album or year tags, so those sections are
					// emptied and hidden by onPrepareDialog.
					Audio509898.this.trackInfoArtist = "";
					Audio509898.this.trackInfoAlbum = "";
					Audio509898.this.trackInfoYear = "";
					Audio509898.this.trackInfoDescription = pendingTrackItem.description;
					Audio509898.this.trackInfoScrollY = 0;
					Audio509898.this.showingTrackInfo = true;
					Audio509898.this.showDialog(2);
					Audio509898.this.hasNewMetadata(pendingTrackItem.uri);
				}
			});
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; only then does onPrepareDialog skip the
	 * metadata task for a live stream.
	 */
	private boolean hasNewMetadata(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			// Dialog 3 is an indeterminate progress dialog; cancelling it stops a running loader
			// and closes it, and removeDialog makes the next showDialog(3) create a fresh one.
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			// The inflated info layout is kept in trackInfoView because onPrepareDialog fills it
			// and onSaveInstanceState reads its scroll position.
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio509898.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio509898.this.showingTrackInfo = false;
					}
				}).create();
			}
		}
	}

	/**
	 * For id 2 each text section is shown only when its string is non-empty, and its heading and
	 * divider follow the text's visibility; for id 3 the fetch for pendingTrackItem starts here,
	 * because onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					// An empty title shows the "no title" string instead of a blank line.
					final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							textView.setText(this.trackInfoTitle);
						}
						else {
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					// Artist section; the album, year, stream and description blocks below repeat
					// the same visible-or-gone pattern for their three views.
					final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
					final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (viewById != null) {
							viewById.setVisibility(View.VISIBLE);
						}
						if (viewById2 != null) {
							viewById2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(this.trackInfoArtist);
							textView2.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
					final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
					final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (viewById3 != null) {
							viewById3.setVisibility(View.VISIBLE);
						}
						if (viewById4 != null) {
							viewById4.setVisibility(View.VISIBLE);
						}
						if (textView3 != null) {
							textView3.setText(this.trackInfoAlbum);
							textView3.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
					final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
					final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (viewById5 != null) {
							viewById5.setVisibility(View.VISIBLE);
						}
						if (viewById6 != null) {
							viewById6.setVisibility(View.VISIBLE);
						}
						if (textView4 != null) {
							textView4.setText(this.trackInfoYear);
							textView4.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (viewById7 != null) {
							viewById7.setVisibility(View.VISIBLE);
						}
						if (viewById8 != null) {
							viewById8.setVisibility(View.VISIBLE);
						}
						if (textView5 != null) {
							textView5.setText(this.trackInfoShoutcast);
							textView5.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
					final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
					final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (viewById9 != null) {
							viewById9.setVisibility(View.VISIBLE);
						}
						if (viewById10 != null) {
							viewById10.setVisibility(View.VISIBLE);
						}
						if (textView6 != null) {
							textView6.setText(this.trackInfoDescription);
							textView6.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the scroll
								// view knows its content height; without that the saved offset
								// could not be reached.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio509898.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
		}
		else if (id == 3) {
			// Three paths: live streams fetch stream metadata unless the URI matches lastBadHtml,
			// asset tracks read tags from the opened asset, and other tracks go through
			// ArtworkTask with their URI.
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem != null) {
				if (pendingTrackItem.type.isLiveStream()) {
					if (this.hasNewMetadata(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;
						// This callback only reports errors; a successful stream lookup is handled
						// by the Audio509898TrackFetchListener given to the task.
						final IAsyncLoadDone asyncLoadDone = new IAsyncLoadDone() {
							@Override
							public final void onLoadDone(final CacheItem.CacheState cacheState, final String message, final Object result) {
								if (handler != null) {
									Audio509898.this.handler.post(new Runnable() {
										@Override
										public final void run() {
											if (cacheState == CacheItem.CacheState.ERROR) {
												Audio509898.this.removeDialog(3);
												Toast.makeText(Audio509898.this, "Error trying to get metadata.", Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};
						final MetadataTask metadataTask = new MetadataTask(asyncLoadDone, new Audio509898TrackFetchListener(this, pendingTrackItem));
						this.trackInfoLoader = metadataTask;
						metadataTask.execute(new String[] { pendingTrackItem.uri });
						return;
					}
					// A stream matching lastBadHtml gets info without tags straight away, with no
					// network task.
					this.handler.post(new Audio509898TrackInfoWithoutTags(this, pendingTrackItem));
					return;
				}
				this.pendingTrackItem = pendingTrackItem;
				// Shared by the asset and artwork loaders; it clears the loader and pending item
				// first, so a late result cannot be mistaken for a fetch still running.
				final IAsyncLoadDone asyncLoadDone2 = new IAsyncLoadDone() {
					@Override
					public final void onLoadDone(final CacheItem.CacheState cacheState, final String message, final Object result) {
						if (handler != null) {
							Audio509898.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio509898.this.trackInfoLoader = null;
									Audio509898.this.pendingTrackItem = null;
									if (cacheState == CacheItem.CacheState.ERROR) {
										Audio509898.this.removeDialog(3);
										Toast.makeText(Audio509898.this, "Error getting track info for \"" + pendingTrackItem.title + "\".", Toast.LENGTH_LONG).show();
									}
									else {
										// Success needs a DOWNLOADED state and some result.
										// Audio509898MetadataListener fills artist, album and year from the tags;
										// the stream status section stays hidden.
										if (cacheState == CacheItem.CacheState.DOWNLOADED && (result != null || message != null)) {
											new Audio509898MetadataListener(Audio509898.this, pendingTrackItem).onMetadataLoaded((TrackMetadata)result);
											return;
										}
										Audio509898.this.removeDialog(3);
										Toast.makeText(Audio509898.this, "No track info for \"" + pendingTrackItem.title + "\".", Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				};
				// Asset path is folder plus "/" plus the track URI when the playlist has a folder.
				// Example: folder "F" and URI "x.mp3" open "F/x.mp3"; an empty or null folder
				// opens "x.mp3".
				if (pendingTrackItem.isAsset()) {
					final AssetLoadTask assetLoadTask = new AssetLoadTask(asyncLoadDone2);
					this.trackInfoLoader = assetLoadTask;
					try {
						final String uri = pendingTrackItem.uri;
						final String folder = this.playlist.audioFolder;
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetLoadTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						return;
					}
					catch (final IOException e) {
						// A missing asset clears the fetch state and reports the error on the UI
						// thread, after prepare returns.
						e.printStackTrace();
						this.trackInfoLoader = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio509898.this.removeDialog(3);
									Toast.makeText(Audio509898.this, "Error getting track info for \"" + pendingTrackItem.title + "\".", Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				final ArtworkTask artworkTask = new ArtworkTask(asyncLoadDone2);
				this.trackInfoLoader = artworkTask;
				artworkTask.execute(new String[] { pendingTrackItem.uri });
				return;
			}
			// No pending item means the track was not found, so the progress dialog is removed
			// with a message.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio509898.this.removeDialog(3);
						Toast.makeText(Audio509898.this, "No track info. Track not found in playlist.", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Returning from the write-settings screen, the grant is checked directly rather than through
	 * resultCode; only with both pending values still set does the chain continue to the storage
	 * step.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingRingtoneType != -1) {
					this.requestStoragePermission(this.pendingPermissionType, this.pendingRingtoneType);
				}
			}
			else {
				this.pendingPermissionType = -1;
				this.pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * position is the playlist index and ringtoneType a RingtoneManager type. External storage
	 * must be mounted, and live streams are refused. The result comes back through
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item;
			// Invalid indices become a null item and an error toast, so a stale index from before
			// a playlist reload cannot reach SetRingtoneService.
			if (this.playlist.isValidIndex(position)) {
				item = this.playlist.getItem(position);
			}
			else {
				item = null;
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream()) {
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
				return;
			}
			// Ringtones need telephony; notification and alarm sounds are allowed without it.
			if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			final Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.sampledev.LilyAlanWalker.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.sampledev.LilyAlanWalker.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
			intent.putExtra("com.sampledev.LilyAlanWalker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			this.startService(intent);
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types and throws for anything else. Every
	 * caller passes one of these.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				return this.getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return this.getString(R.string.notification_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * With a title, artist, album and year follow in parentheses, comma-separated, skipping empty
	 * ones; remote items append a space and their URI. Example: title "T", artist "A", no album,
	 * year "Y" gives "T (A, Y)". Without a title only the URI is used. The result is wrapped in
	 * listening_to.
	 */
	private String describeItem(final AudioItem audioItem) {
		String string = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				string = title;
				if (hasArtist || hasAlbum || hasYear) {
					string = string + " (";
					if (hasArtist) {
						string += artist;
						if (hasAlbum) {
							string = string + ", " + album;
							if (hasYear) {
								string = string + ", " + year;
							}
						}
						else if (hasYear) {
							string = string + ", " + year;
						}
					}
					else if (hasAlbum) {
						string += album;
						if (hasYear) {
							string = string + ", " + year;
						}
					}
					else if (hasYear) {
						string += year;
					}
					string += ")";
				}
				if (audioItem.isRemote()) {
					String string2 = string;
					if (string.length() > 0) {
						string2 = string + " ";
					}
					string = string2 + audioItem.uri;
				}
			}
			else {
				string = "";
				if (audioItem.uri != null) {
					string = "";
					if (audioItem.uri.length() > 0) {
						string = audioItem.uri;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[] { string });
	}

	/**
	 * Play hands the local playlist to the service and starts its current index, 0 without a
	 * playlist; previous and next go through the service only when it plays this playlist,
	 * otherwise they move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 0;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.sampledev.LilyAlanWalker.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.sampledev.LilyAlanWalker.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (this.isServicePlayingPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.movePrevious();
				final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isServicePlayingPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast naming the new mode.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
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
				default: {
					break;
				}
			}
		}
	}

	/**
	 * With no menu item yet the request is stored in startProgressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressPending = false;
		}
		else {
			this.startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressPending = false;
	}

	/**
	 * Returns early when the layout has no seek bar. When the service plays this playlist it syncs
	 * max, position, times, title and buttons, and starts the one-second updater if playing;
	 * otherwise it resets the bar to the idle "no track" state.
	 */
	private void updateNowPlaying() {
		if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) == null) {
			return;
		}
		if (this.audioService != null && this.isServicePlayingPlaylist()) {
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is rewritten only when the view was dropped, nothing was set yet, or
				// it shows the "no track" text, so text from NOW_PLAYING_TEXT_CHANGED is not
				// overwritten.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitleText(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getCurrentPosition();
				// -1 means the service has no position yet; the bar then shows 0 and "0:00".
				if (position != -1) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				final int duration = this.audioService.getDuration();
				if (duration != -1) {
					this.setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					this.setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.seekBar.setProgress(0);
			}
			// User drags seek the service only while it plays this playlist; the time label
			// follows the thumb either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && Audio509898.this.audioService != null) {
						if (Audio509898.this.isServicePlayingPlaylist()) {
							Audio509898.this.audioService.seekTo(progress);
						}
						Audio509898.this.setCurrentTimeText(TimeFormatter.format(progress));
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
		}
		else {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitleText(this.getString(R.string.no_track));
			this.stopBlinking();
			final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * maxAgeMillis is the maximum age in milliseconds passed to the manager. It answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.LOAD", null, this, Audio509898_PlaylistManager.class);
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", "Audio509898_playlist.json");
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * The manager saves whatever playlist is registered as current, so this one is registered
	 * first; the PLAYLIST_SAVED answer needs no handling here.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.action.SAVE", null, this, Audio509898_PlaylistManager.class);
		intent.putExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.FILENAME", "Audio509898_playlist.json");
		Audio509898_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service is on
	 * this playlist.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean showPause = playing && this.isServicePlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode restore the shuffle drawable with the inactive tint; SHUFFLE
	 * keeps the current drawable and tints it active.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable
	 * but ends with the active tint, and OFF uses the inactive tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the bundle still saves
	 * the latest text.
	 */
	private void setTrackTitleText(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Needs the time view to exist, and leaves it visible after stopping so the time is not stuck
	 * hidden mid-blink.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/** Runs the cache sync once the cache service is connected and a playlist is there. */
	private void startCacheSync() {
		// At most one sync runs: a new task starts only when none exists or the previous one has
		// finished. It is called from updatePlaylistView and the cache connection, so whichever
		// comes second finds both ready.
		if (this.playlist != null && this.audioCacheService != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks the file at the
	 * service's path for that name.
	 */
	private boolean cachedFileExists(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service playlist isEqual to the local one the index is left as is; a
				// different playlist, per isSamePlaylist, is not replaced at all.
				if (!servicePlaylist.isEqual(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service cursor is trusted only if it points at the service's current
					// item; otherwise that item is looked up in the new list by item, then by URI.
					// Example: current item at index 4 in the old list and 6 in the new one
					// selects 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state so rows show the right playing
				// or paused marker.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback state off the UI
	 * thread, returning whether anything changed; onPostExecute redraws rows only for an
	 * uncancelled run that changed something.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio509898 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean b = (Boolean)result;
			if (!this.isCancelled() && b && this.activity.playlistView != null) {
				final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] array) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				final boolean available = NetworkState.isAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null) {
					final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as
					// current item so no row matches as the playing track.
					final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameTrack(currentItem);
							if (this.activity.audioCacheService.hasEntry(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								// Pinned entries stay pinned only while NetworkState.isAvailable()
								// is true and the cached file exists; otherwise they are unpinned.
								if (cacheItem.pinned) {
									if (!(available && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (available && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setPinned(uri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the CacheItem fetched earlier in this step.
								// Queued items are queued again when downloads are allowed;
								// PLAYING or STREAMING on anything but the service's current track
								// becomes STOPPED.
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state the entry is
							// skipped and changed is not set.
							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					final int size2 = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size2 && !this.isCancelled(); i++) {
						final AudioItem item2 = this.activity.playlist.getItem(i);
						if (item2 != null) {
							final String uri2 = item2.uri;
							if (this.activity.audioCacheService.hasEntry(uri2)) {
								final CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(uri2);
								if (cacheItem2.pinned) {
									if (available && this.activity.cachedFileExists(cacheItem2.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setPinned(uri2, false);
								}
								else {
									if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (available && this.activity.cachedFileExists(cacheItem2.fileName)) {
										this.activity.audioCacheService.setPinned(uri2, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
	 * into the service and redraw; LOADED also saves it, EXPANDED stops the spinner, and
	 * NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean b;
				// Decided before the local playlist is replaced: true when the service has no
				// playlist or is on the old local one, so the service then switches to the newly
				// loaded one.
				if (Audio509898.this.audioService != null && (Audio509898.this.audioService.getPlaylist() == null || Audio509898.this.audioService.getPlaylist().isSamePlaylist(Audio509898.this.playlist))) {
					b = true;
				}
				else {
					b = false;
				}
				final Playlist.RepeatMode repeatMode = Audio509898.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio509898.this.getShuffleMode();
				final Playlist currentPlaylist = Audio509898_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio509898.this.playlist = currentPlaylist;
					Audio509898.this.playlist.repeatMode = repeatMode;
					Audio509898.this.playlist.shuffleMode = shuffleMode;
					Audio509898.this.syncServicePlaylist(Audio509898.this.playlist);
					Audio509898.this.updatePlaylistView();
					Audio509898.this.updateModeIcons();
					Audio509898.this.savePlaylist();
					if (b) {
						Audio509898.this.audioService.setPlaylist(Audio509898.this.playlist);
						Audio509898.this.audioService.playerType = 0;
					}
					Audio509898.this.updateNowPlaying();
					// A paused session found after loading resumes the blinking time, which the
					// paused broadcast may have arrived too early to start.
					if (Audio509898.this.audioService != null && Audio509898.this.isServicePlayingPlaylist() && Audio509898.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Audio509898.this.startBlinking();
					}
				}
			}
			else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio509898.this.expandPlaylist();
			}
			else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean b3;
				if (Audio509898.this.audioService != null && (Audio509898.this.audioService.getPlaylist() == null || Audio509898.this.audioService.getPlaylist().isSamePlaylist(Audio509898.this.playlist))) {
					b3 = true;
				}
				else {
					b3 = false;
				}
				final Playlist.RepeatMode repeatMode2 = Audio509898.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode2 = Audio509898.this.getShuffleMode();
				final Playlist currentPlaylist2 = Audio509898_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist2 != null) {
					Audio509898.this.playlist = currentPlaylist2;
					Audio509898.this.playlist.repeatMode = repeatMode2;
					Audio509898.this.playlist.shuffleMode = shuffleMode2;
					Audio509898.this.syncServicePlaylist(Audio509898.this.playlist);
					Audio509898.this.updatePlaylistView();
					Audio509898.this.updateModeIcons();
					if (b3) {
						Audio509898.this.audioService.setPlaylist(Audio509898.this.playlist);
						Audio509898.this.audioService.playerType = 0;
					}
				}
				Audio509898.this.stopRefreshAnimation();
			}
			else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.sampledev.LilyAlanWalker.Audio509898.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.sampledev.LilyAlanWalker.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING needs action here, stopping the spinner; save and load
					// errors leave the screen as it is.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio509898.this.stopRefreshAnimation();
							break;
						}
						default: {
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
			if ("com.sampledev.LilyAlanWalker.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.sampledev.LilyAlanWalker.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this screen's playlist, so another
	 * playlist's events never change this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio509898.this.isServicePlayingPlaylist()) {
				return;
			}
			if ("com.sampledev.LilyAlanWalker.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.STATE");
				intent.getIntExtra("com.sampledev.LilyAlanWalker.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stringExtra)) {
					// Preparing shows the pause button and zeroes the position before any audio
					// plays; Stopped resets progress and blanks a real title; Playing runs a full
					// refresh, which also restarts the per-second updater; Paused starts the time
					// blink.
					case Preparing: {
						if (Audio509898.this.audioService != null) {
							Audio509898.this.setTrackTitleText(Audio509898.this.audioService.getNowPlayingText());
						}
						Audio509898.this.updatePlayButtons(true);
						Audio509898.this.stopBlinking();
						if (Audio509898.this.seekBar != null) {
							Audio509898.this.seekBar.setProgress(0);
						}
						Audio509898.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						Audio509898.this.resetProgress();
						Audio509898.this.updatePlayButtons(false);
						Audio509898.this.stopBlinking();
						if (Audio509898.this.statusText != null && !Audio509898.this.statusText.equals(Audio509898.this.getString(R.string.no_track))) {
							Audio509898.this.setTrackTitleText("");
						}
						break;
					}
					case Playing: {
						Audio509898.this.updateNowPlaying();
						Audio509898.this.updatePlayButtons(true);
						Audio509898.this.stopBlinking();
						break;
					}
					case Paused: {
						Audio509898.this.updatePlayButtons(false);
						Audio509898.this.startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so the adapter can mark the playing
				// track.
				final RecyclerView.Adapter adapter = Audio509898.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sampledev.LilyAlanWalker.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio509898.this.seekBar != null) {
					final int intExtra = intent.getIntExtra("com.sampledev.LilyAlanWalker.extra.SEEK_POSITION", 0);
					Audio509898.this.seekBar.setProgress(intExtra);
					Audio509898.this.setCurrentTimeText(TimeFormatter.format(intExtra));
				}
			}
			else if ("com.sampledev.LilyAlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes "no track"; a non-empty text arriving while the service is
				// stopped and a real title is shown blanks the title instead.
				String nowPlayingText = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio509898.this.getString(R.string.no_track);
				}
				else if (Audio509898.this.audioService != null && Audio509898.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio509898.this.statusText != null && !Audio509898.this.statusText.equals(Audio509898.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio509898.this.setTrackTitleText(nowPlayingText);
			}
			else if ("com.sampledev.LilyAlanWalker.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.sampledev.LilyAlanWalker.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.sampledev.LilyAlanWalker.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio509898.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Repeats every 1000 ms by posting itself on the seek bar while the service is playing, and
	 * stops once it is not; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio509898.this.audioService == null) {
				return;
			}
			if (Audio509898.this.seekBar != null) {
				final int position = Audio509898.this.audioService.getCurrentPosition();
				if (position != -1) {
					Audio509898.this.seekBar.setProgress(position);
					Audio509898.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					Audio509898.this.seekBar.setProgress(position);
					Audio509898.this.setCurrentTimeText("0:00");
				}
				if (Audio509898.this.audioService.isPlaying()) {
					Audio509898.this.seekBar.postDelayed(Audio509898.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Takes the service from the binder's reference, refreshes the bar, and reconciles playlists:
	 * a service with no tracks takes the local list, and for the same playlist the local side
	 * adopts the service's instance so both share one cursor and state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio509898.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio509898.this.serviceBound = true;
			Audio509898.this.updateNowPlaying();
			if (Audio509898.this.audioService != null && Audio509898.this.isServicePlayingPlaylist() && Audio509898.this.audioService.getState() == AudioService.PlayerState.Paused) {
				Audio509898.this.startBlinking();
			}
			if (Audio509898.this.playlist != null && Audio509898.this.audioService != null) {
				final Playlist servicePlaylist = Audio509898.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio509898.this.audioService.setPlaylist(Audio509898.this.playlist);
					Audio509898.this.audioService.playerType = 0;
					Audio509898.this.audioService.setAutoPlay(false);
				}
				else if (Audio509898.this.playlist.isSamePlaylist(servicePlaylist)) {
					Audio509898.this.playlist = servicePlaylist;
					Audio509898.this.audioService.playerType = 0;
					Audio509898.this.audioService.setAutoPlay(false);
					final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio509898.this.playlistView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending auto-play runs here for the case where the playlist existed before the
				// bind completed; unlike updatePlaylistView this path does not check whether the
				// service is already playing.
				if (Audio509898.this.autoPlayTrack >= 0) {
					Audio509898.this.playTrackAt(Audio509898.this.autoPlayTrack);
					Audio509898.this.autoPlayTrack = -1;
					Audio509898.this.autoPlayPending = false;
				}
				else if (Audio509898.this.autoPlayPending) {
					Audio509898.this.playTrackAt(0);
					Audio509898.this.autoPlayPending = false;
				}
			}
			Audio509898.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			Audio509898.this.serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is pointed at its cache files and asked to load, then the sync
	 * starts so download markers match disk and playback state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio509898.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio509898.this.cacheBound = true;
			Audio509898.this.audioCacheService.changeCacheFile("audio_cache.dat");
			Audio509898.this.audioCacheService.requestLoad("Audio509898_cache.dat");
			Audio509898.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			Audio509898.this.cacheBound = false;
			Audio509898.this.cacheConnectionHolder = null;
		}
	};
}
