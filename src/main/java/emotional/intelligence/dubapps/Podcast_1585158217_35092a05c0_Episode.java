/*
 * Displays one episode of a podcast playlist and controls its playback and download. The playlist
 * comes from the playlist manager or from the bound AudioService, and trackIndex picks the item
 * shown. Playback runs in AudioService and downloads in AudioCacheService; both are bound in
 * onStart and unbound in onStop, so either reference can be null at any time and is checked before
 * use. Local broadcast receivers, registered in onStart, feed play state, position, track,
 * download and cache events back into the status text, seek bar, play/pause buttons and menu
 * items. The seek position of each episode is written to the cache service by URI so it can be
 * restored when the episode is shown again.
 */
package emotional.intelligence.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1585158217_35092a05c0_Episode extends AndromoActivity {
  // Context menu item ids
  private static final int DOWNLOAD_AND_PLAY = 11;
  /**
   * Like DOWNLOAD_AND_PLAY above, each of these ids is added through addMenuItem, which skips an
   * id the menu already holds, so the ids must differ from each other and from any id the context
   * menu gets elsewhere.
   */
  private static final int DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int STREAM = 14;
  private static final int PLAY = 15;
  private static final int PAUSE = 16;
  private static final int STOP = 17;
  private static final int REWIND = 18;
  private static final int DELETE = 19;

  /**
   * audioBindPending is set as soon as bindService is called and audioBound only once
   * onServiceConnected gets a live service; onStop unbinds when either is set, so a bind that
   * never connected is still released.
   */
  private boolean audioBound;
  private boolean audioBindPending;
  /**
   * Same pending/bound pair as for the audio service, used by onStart and onStop for the cache
   * service connection.
   */
  private boolean cacheBound;
  private boolean cacheBindPending;
  private boolean shareEnabled = false;
  /**
   * Flipped on every blink tick; it decides whether the next tick shows or hides the current-time
   * text.
   */
  private boolean statusBlinkVisible;
  private int swatchColor;
  /**
   * -1 means the theme index has not been looked up yet; onCreate resolves it through
   * ThemeHelper.getIndex.
   */
  int themeId = -1;
  /**
   * Position of the shown episode in playlist, or -1 when none is shown. It is stored under
   * "Track" in onSaveInstanceState and read back in onCreate.
   */
  private int trackIndex = -1;
  /**
   * Tint for the play/pause icons and the control texts; applyToolbarColor keeps this starting
   * value only when called with -1 and no toolbar theme attribute resolves.
   */
  private int toolbarColor = 0xDFFFFFFF;
  /**
   * Static, so shared by every instance; while false, the download, cancel and delete options
   * items stay hidden and the context menu offers no download entries.
   */
  private static boolean downloadsEnabled;
  /**
   * Shared by all instances and used only by isParentReachable.
   */
  private static AndromoActivity.ReachabilityChecker reachabilityChecker =
    new AndromoActivity.ReachabilityChecker();
  private AudioCacheService cacheService;
  private AudioService audioService;
  private BlinkScheduler statusBlinker;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private final Handler handler = new Handler();
  private ImageButton pauseButton;
  private ImageButton playButton;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem downloadItem;
  private MenuItem gotoTrackItem;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Refreshed from PodcastPreferences in every onStart and passed to playTrack by the play button
   * and the PLAY context entry.
   */
  private PlayerMode playerType = PlayerMode.STREAM;
  /**
   * Either the playlist manager's current playlist or, after isSameAs matches, the instance held
   * by the audio service, so getCurrentIndex then reads the service's own playlist object.
   */
  private Playlist playlist;
  private ProgressBar downloadProgress;
  /**
   * On connect, reconciles this activity's playlist with the one the audio service holds and
   * refreshes the seek bar, menu and paused blink.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      // The binder hands the service out through serviceReference; if get() returns null the
      // connection returns early, audioBound stays false and audioBindPending stays true, so
      // onStop still unbinds.
      audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
      if (audioService == null) {
        // AudioService not available
        return;
      }
      audioBound = true;
      updateSeekBar();
      // With a playlist of our own there are three cases: the service has none or an empty one, so
      // ours is handed over; it has the same one, so we adopt its instance; or it has another one
      // that is not Preparing, Playing or Paused, so ours replaces it. A service busy with a
      // different playlist is left alone.
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // Player type 2 is the same value sent as PLAYER_TYPE in every intent built here, and
          // AudioServiceReceiver ignores state changes that carry any other type.
          audioService.playerType = 2;
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
        }
        else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                   servicePlaylist.state != AudioService.PlaybackState.Playing &&
                   servicePlaylist.state != AudioService.PlaybackState.Paused) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // Rebuilding the options menu lets onPrepareOptionsMenu recompute the go-to-track item now
        // that the service is known.
        supportInvalidateOptionsMenu();

        // When the service is paused on the very track shown, the blink starts at once instead of
        // waiting for the next STATE_CHANGED broadcast.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                audioService.state == AudioService.PlaybackState.Paused) {
          final AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
            // The current track is paused
            startStatusBlink();
          }
        }
      }
      else {
        // Without a playlist of our own, the service's playlist is adopted only when it is
        // non-empty, has player type 2 and belongs to this class, matched either by the exact
        // owner class name or by this class name containing the owner tag.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          // Get the playlist and currently playing track
          final String activityName = getClass().getName();
          final String playlistActivityName = servicePlaylist.ownerClassName;
          if (activityName.equals(playlistActivityName) || activityName.contains(servicePlaylist
              .ownerTag)) {
            playlist = servicePlaylist;
            // showTrack then fills the views for the service's current index, so returning to this
            // screen shows the episode being played.
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      audioBound = false;
      audioService = null;
    }
  };
  /**
   * On connect, points the cache service at the shared cache file, merges the other cache file
   * into it, then refreshes the status text, seek position and menu items for the shown episode.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
      // cacheBound is set before the null check, so even a null reference counts as bound and
      // onStart will not bind again until onStop resets the flag.
      cacheBound = true;
      if (cacheService == null) {
        return;
      }

      // onStart runs the same switch-and-merge pair when the cache is already bound, so both paths
      // leave the service on the same file.
      cacheService.switchToFile("audio_cache.dat");

      String oldCacheFile = "Podcast_1585158217_35092a05c0_cache.dat";
      cacheService.mergeAndDelete(oldCacheFile);

      // Make sure the UI shows the correct status for the file in the current media item
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          updateStatusFor(audioItem.uri);
          // When the audio service is playing this playlist at this very index, its live position
          // wins; the stored cache progress is restored only otherwise.
          boolean serviceOwnsThis = false;
          if (audioService != null) {
            serviceOwnsThis = playlist.isSameAs(audioService.getPlaylist()) &&
                                  audioService.currentTrackIndex == trackIndex;
          }

          if (!serviceOwnsThis) {
            // We only want to update the seek bar from the cache if this track isn't the
            // one currently being played by the audio service.
            restoreSeekProgress(audioItem.uri);
          }
        }
        updateMenuItems();
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      cacheBound = false;
      cacheService = null;
    }
  };
  /**
   * Self-reposting loop that copies the service's position to the seek bar once a second while the
   * service plays; it is started from updateSeekBar and stops reposting as soon as the service is
   * paused or stopped.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // onStop clears seekBar, so a tick that fires after the activity stopped ends the loop here.
      if (seekBar == null || audioService == null) {
        return;
      }

      // Neither playing nor paused means there is no position worth showing, and no repost is
      // made.
      if (!audioService.isPlaying() && !audioService.isPaused()) {
        return;
      }

      boolean serviceOwnsThis = false;
      if (playlist != null) {
        serviceOwnsThis = playlist.isSameAs(audioService.getPlaylist()) &&
                              audioService.currentTrackIndex == trackIndex;
      }

      // The seek bar is written only when the service plays the shown track; while it plays
      // another episode the loop keeps running but leaves the views unchanged.
      if (serviceOwnsThis) {
        int currentPosition = audioService.getCurrentPosition();
        // A position of 0 or less shows "0:00", the same text used by resetProgress.
        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.formatMillis(currentPosition));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }

      // While paused the loop is not reposted; a later Playing broadcast calls updateSeekBar,
      // which posts it again.
      if (audioService.isPlaying()) {
        // Loop every second
        final int oneSecond = 1000;
        seekBar.postDelayed(progressUpdater, oneSecond);
      }
    }
  };
  private SeekBar seekBar;
  private TextView statusText;
  private TextView timeCurrent;
  private TextView timeTotal;
  private View buttonsView;
  protected boolean isDetailActivity() {
    return true;
  }
  protected boolean isToolbarEnabled() {
    return true;
  }
  /**
   * Asks the shared checker whether the parent screen can be reached for the "material" UI.
   */
  protected boolean isParentReachable() {
    final String uiSelected = "material";
    return reachabilityChecker.isReachable(this, uiSelected);
  }
  /**
   * Class names of the parent screens come from the activity_000_classes string array resource.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1585158217_35092a05c0_activity_title);
  }
  protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
  protected void setContentView() { setContentView(R.layout.audio_episode_main); }
  /**
   * RESULT: Returning false will prevent this activity from requesting / using its own window
   * color.
   */
  protected boolean getHandleCustomWindowColor() { return false; }
  /**
   * A normalColor of -1 means no swatch colour is available, so the controls bar and header keep
   * their backgrounds; textColor goes to applyToolbarColor, which treats -1 as "take the colour
   * from the theme".
   */
  @Override
  protected void onToolbarSwatchReady(final int normalColor, final int textColor) {
    if (normalColor != -1) {
      swatchColor = normalColor;
      final LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsBar != null) {
        controlsBar.setBackgroundColor(swatchColor);
      }
      final LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
      if (headerView != null) {
        headerView.setBackgroundColor(swatchColor);
      }

    }
    applyToolbarColor(textColor);
  }
  /**
   * With -1, the toolbar_theme attribute is resolved and that theme's text colour is used; if the
   * attribute resolves to 0 the previous toolbarColor is kept. The result then tints the play and
   * pause icons and the time, status, track and date texts, each only if present in the layout.
   */
  private void applyToolbarColor(final int condensedColor) {
    if (condensedColor == -1) {
      final Context context = this;
      final int toolbarThemeResourceId =
        ThemeUtils.getAttributeResourceId(context, R.attr.toolbar_theme);
      if (toolbarThemeResourceId != 0) {
        final int contrastingTextColor =
          ThemeUtils.getTextColor(ThemeUtils.getThemeFor(context, toolbarThemeResourceId));
        toolbarColor = contrastingTextColor;
      }
    }
    else {
      toolbarColor = condensedColor;
    }

    final ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      // SRC_IN draws the colour only where the icon has pixels, so the icon keeps its shape and
      // takes on toolbarColor.
      playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(toolbarColor);
    }
    final TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(toolbarColor);
    }
    final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(toolbarColor);
    }
    final TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if (trackTextView != null) {
      trackTextView.setTextColor(toolbarColor);
    }
    final TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if (dateTextView != null) {
      dateTextView.setTextColor(toolbarColor);
    }
  }
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Order matters here: the controls stub must be inflated before the play, pause and buttons
    // views are looked up, since those views come from the inflated layout.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(
      this);

    setToolbarTitle(R.string.Podcast_1585158217_35092a05c0_activity_title);
    final ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
    if (controlsView != null) {
      controlsView.setLayoutResource(R.layout.episode_controls);
      // NO_ID leaves the inflated root with the id given in its own layout rather than overriding
      // it.
      controlsView.setInflatedId(View.NO_ID);
      final View inflatedView = controlsView.inflate();
      if (inflatedView == null) {
        controlsView.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and cached; registerForContextMenu makes a long press open the
    // menu built in onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // The theme index is looked up by the podcast's class name and later used for the theme label
    // in showTrack.
    if (themeId == -1) {
      themeId = ThemeHelper.getIndex(this,
        "emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0");
    }

    if (savedInstanceState != null) {
      // Restores the index saved by onSaveInstanceState; showTrack runs here only if a playlist is
      // already set, otherwise onStart shows the restored index.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null) {
        if (trackIndex != -1) {
          showTrack(trackIndex);
        }
      }
    }

    // The local trackIndex shadows the field; showTrack copies it into the field only when the
    // playlist has an item at that index, so a missing extra (-1) leaves the field at -1.
    if (playlist != null && trackIndex == -1) {
      // Take the track index from the intent and show it.
      final Intent intent = getIntent();
      if (intent != null) {
        final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast_1585158217_35092a05c0_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    final LinearLayout contentAdLayout =
      (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdLayout);

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 asks applyToolbarColor for the theme-derived text colour until a swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarColor(-1);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
  /**
   * Looked up lazily because onStop clears seekBar, so the next use after a restart finds it
   * again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }
  /**
   * startService delivers the intent on every call; binding happens only when not yet bound, and
   * when already bound the seek bar is refreshed here because onServiceConnected will not run
   * again.
   */
  private void startAndBindService(final Intent intent) {
    // Send the intent to the service
    startService(intent);

    // Bind to the service
    if (!audioBound) {
      audioBindPending = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      updateSeekBar();
    }
  }
  /**
   * Adds the item only when the menu has none with this id, so repeated calls never create
   * duplicates; group 0 and order 0 keep it in insertion order.
   */
  private static void addMenuItem(final ContextMenu menu, final int xmlItemId, final int titleId) {
    final MenuItem existingMenuItem = menu.findItem(xmlItemId);
    if (existingMenuItem == null) {
      final int noGroup = 0;
      final int sameOrderAsXmlId = 0;
      final MenuItem menuItem = menu.add(noGroup, xmlItemId, sameOrderAsXmlId, titleId);
    }
  }
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The found items are kept in fields so updateMenuItems can toggle their visibility later
    // without rebuilding the menu; each may be null if the XML menu lacks it.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // The share item is shown as an icon action only while shareEnabled is true; otherwise it is
    // removed from the menu entirely.
    if (shareEnabled) {
      // Set up the share icon
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          // Set the share icon on the menu item
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      // Remove the share menu item from the menu
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Go-to-track is visible only when the service holds this playlist and its current index is
    // set and differs from the shown one; for example, shown 2 and current 5 makes it visible,
    // while shown 5 and current 5 hides it.
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        final int currentTrackIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 &&
                                     currentTrackIndex != trackIndex);
      }
      else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Download shows for a remote episode not yet downloaded and not queued, downloading,
    // downloaded or playing; cancel shows for a remote, not-downloaded episode that is queued or
    // downloading; delete shows for a remote episode already downloaded. Without downloadsEnabled,
    // a bound cache service or a playlist, all three are hidden.
    if (Podcast_1585158217_35092a05c0_Episode.downloadsEnabled && cacheService != null && playlist != null) {
      final String uri = getCurrentUri();
      final AudioItem currentItem = playlist.getItem(trackIndex);
      // Download and cancel apply only to remote tracks that are not yet in the cache.
      final boolean isDownloadOptionAvailable = (currentItem != null &&
                                                     currentItem.isRemote() &&
                                                     !cacheService.isDownloaded(uri));
      if (downloadItem != null) {
        downloadItem.setVisible(isDownloadOptionAvailable && isDownloadable(uri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadOptionAvailable && isQueuedOrDownloading(uri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));
      }
    }
    else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    Intent intent;
    // Cases that return true are handled on the spot; share and preferences break out of the
    // switch and reach the shared startActivity below.
    switch (item.getItemId()) {
      case R.id.download:
        // With the cache service bound the download starts directly; otherwise the same request
        // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set to false.
        if (cacheService != null) {
          cacheService.startDownload(getCurrentUri(), false);
        }
        else {
          intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD",
                     null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
          intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case R.id.cancel_download:
        // Cancelling needs the bound cache service; without it this does nothing.
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case R.id.stop:
        // STOP is sent only when the service holds this playlist, so a different podcast playing
        // in the service is not stopped.
        if (isPlaylistActive()) {
          intent = new Intent("emotional.intelligence.dubapps.audio.action.STOP", null,
                     getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case R.id.goto_current_track:
        if (playlist != null) {
          final int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            showTrack(currentTrackIndex);
          }
          else {
            // There is no current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          // No Playlist has been assigned to the episode view yet. There is no way to know to
          // which playlist the trackIndex refers.
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.rewind:
        // Rewind seeks the service to 0 and clears the stored progress of the playlist's current
        // item, which is the playing one and can differ from the shown one; the seek bar is reset
        // only when the shown track is the one playing.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem activeItem = playlist.getCurrentItem();
            if (activeItem != null) {
              cacheService.setProgress(activeItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentUri());
        }
        else {
          intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
          intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      case R.id.share:
        // Without a playlist the share text is just the activity title; with one it becomes the
        // episode title, then an optional parenthesised list of artist, album and date, then a
        // space and the episode uri. For example artist "Ann", album "Talks" and no date give
        // "Title (Ann, Talks) uri".
        String shareText = getTitle().toString();

        if (playlist != null) {
          String sharedItemText = "";
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            final String artist = currentItem.artist;
            final String album = currentItem.album;
            final String date = currentItem.date;
            final boolean hasArtistName = artist != null && artist.length() > 0;
            final boolean hasAlbumName = album != null && album.length() > 0;
            final boolean hasDate = date != null && date.length() > 0;
            String itemText = currentItem.title;

            if (hasArtistName || hasAlbumName || hasDate) {
              itemText += " (";
              if (hasArtistName) {
                itemText += artist;
                if (hasAlbumName) {
                  itemText += ", " + album;
                }
                if (hasDate) {
                  // A date that DateParser cannot parse is left out instead of being shown raw.
                  final Date convertedDate = DateParser.parse(date);
                  if (convertedDate != null) {
                    itemText += ", " +
                                    DateUtils.formatDateTime(this,
                                      convertedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils
                                          .FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasAlbumName) {
                itemText += album;
                if (hasDate) {
                  final Date convertedDate = DateParser.parse(date);
                  if (convertedDate != null) {
                    itemText += ", " +
                                    DateUtils.formatDateTime(this,
                                      convertedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils
                                          .FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasDate) {
                final Date convertedDate = DateParser.parse(date);
                if (convertedDate != null) {
                  itemText += DateUtils.formatDateTime(this, convertedDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              itemText += ")";
            }
            sharedItemText = itemText + " " + currentItem.uri;
          }
          shareText = sharedItemText;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final String putExtraString = "android.intent.extra.TEXT";
        final int shareFormatId = R.string.listening_to;
        final Object[] subjectPrefixArgs = {shareText};
        // The listening_to format string receives the built share text as its single argument.
        final String subject = getString(shareFormatId, subjectPrefixArgs);
        intent.putExtra(putExtraString, subject);
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    // Shared launch for the share and preferences branches; every other case has already returned.
    startActivity(intent);
    return true;
  }
  /**
   * The parameter shadows the playerType field, so the mode compared below is the one passed in,
   * which lets STREAM from the context menu override the preference. Every play path sends a PLAY
   * intent with TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO taken from the seek bar, and stores that
   * same position in the cache.
   */
  private void playTrack(final PlayerMode playerType) {
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }

    final String action = "emotional.intelligence.dubapps.audio.action.PLAY";
    Intent intent;
    // Handing our playlist to a bound service before sending the intent makes TRACK_INDEX refer to
    // this playlist.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);
    }

    final AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem == null) {
      return;
    }
    // Local files and assets play directly without consulting the cache service, so they work even
    // before it is bound.
    if (audioItem.isLocalFile() || audioItem.isAsset()) {
      intent = new Intent(action,
        null, getApplicationContext(), AudioService.class);
      intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
      final int seekPosition = getSeekProgress();
      intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", seekPosition);
      if (cacheService != null) {
        cacheService.setProgress(audioItem.uri, seekPosition);
      }
      final CacheItem.CacheState finalCacheState = CacheItem.CacheState.PLAYING;
      setStatusText(finalCacheState);
      startAndBindService(intent);
      return;
    } else if (audioItem.streamType.isLive() || !audioItem.isRemote()) {
      return;
    }

    // Every remote path below needs the cache service, so a missing binding ends with a toast.
    if (cacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }

    if (cacheService.isDownloaded(audioItem.uri)) {
      intent = new Intent(action,
        null, getApplicationContext(), AudioService.class);
      intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
      final int seekPosition = getSeekProgress();
      intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", seekPosition);
      cacheService.setProgress(audioItem.uri, seekPosition);
      // The status reads STREAMING if the service is already streaming this uri, otherwise
      // PLAYING.
      boolean serviceIsStreaming = false;
      if (audioService != null) {
        final String currentItemUri = audioService.getCurrentItem().uri;
        if (isCurrentUri(currentItemUri) && audioService.isStreaming()) {
          serviceIsStreaming = true;
        }
      }
      CacheItem.CacheState finalCacheState;
      if (serviceIsStreaming) {
        finalCacheState = CacheItem.CacheState.STREAMING;
      } else {
        finalCacheState = CacheItem.CacheState.PLAYING;
      }
      setStatusText(finalCacheState);
      startAndBindService(intent);
    }
    else if (playerType == PlayerMode.STREAM) {
      intent = new Intent(action,
        null, getApplicationContext(), AudioService.class);
      intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
      final int seekPosition = getSeekProgress();
      intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", seekPosition);
      cacheService.setProgress(audioItem.uri, seekPosition);
      // Streaming mode shows PLAYING only when the service is already playing this uri from the
      // cache; otherwise it shows STREAMING.
      boolean playlistIsBeingPlayed = false;
      if (audioService != null) {
        final String currentItemUri = audioService.getCurrentItem().uri;
        if (isCurrentUri(currentItemUri) && audioService.isPlayingFromCache()) {
          playlistIsBeingPlayed = true;
        }
      }

      CacheItem.CacheState finalCacheState;
      if (playlistIsBeingPlayed) {
        finalCacheState = CacheItem.CacheState.PLAYING;
      } else {
        finalCacheState = CacheItem.CacheState.STREAMING;
      }

      setStatusText(finalCacheState);
      startAndBindService(intent);
    }
    else if (isDownloadable(audioItem.uri)) {
      final String currentUri = audioItem.uri;
      if (currentUri != null && currentUri.length() > 0) {
        final boolean isExternalStorageAvailable = NetworkChecker.isExternalStorageAvailable();
        if (isExternalStorageAvailable) {
          final int storedSeekPosition = getSeekProgress();
          cacheService.setProgress(audioItem.uri, storedSeekPosition);
          final String urlToDownload = currentUri;
          final boolean queueIfNotCached = true;
          final boolean downloaderAvailable =
            cacheService.startDownload(urlToDownload, queueIfNotCached);
          if (!downloaderAvailable) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast
              .LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_external_storage_not_available, Toast
            .LENGTH_LONG).show();
        }
      }
    }
  }
  /**
   * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
   */
  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    else {
      return 0;
    }
  }
  private void showStatus(final String statusText) {
    if (this.statusText == null) {
      this.statusText = (TextView) findViewById(R.id.status_text);
    }
    if (this.statusText != null) {
      this.statusText.setText(statusText);
    }
  }
  /**
   * STOPPED and READY clear the status line; every other state shows the text the state itself
   * provides.
   */
  private void setStatusText(final CacheItem.CacheState status) {
    String description = null;
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText == null) {
      // No 'status text' component to update
      return;
    }
    switch (status) {
      case STOPPED:
      case READY: {
        description = "";
        break;
      }
      default: {
        Context appContext = this;
        description = status.getDescription(appContext);
        break;
      }
    }
    statusText.setText(description);
  }
  /**
   * Returns "" when there is no playlist or no item at trackIndex; the broadcast handlers require
   * a non-empty uri, so they never match in that case.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      AudioItem currentAudioItem = playlist.getItem(
        trackIndex);
      if (currentAudioItem != null) {
        return currentAudioItem.uri;
      }
    }
    return "";
  }
  private boolean isDownloading(final String uri) {
    if (cacheService == null) {
      return false;
    } else {
      CacheItem.CacheState cacheState = cacheService
          .getStatus(uri);
      return cacheState == CacheItem.CacheState.DOWNLOADING;
    }
  }
  /**
   * Unlike isDownloading, a download still waiting in the queue also counts.
   */
  private boolean isQueuedOrDownloading(final String uri) {
    if (cacheService == null) {
      return false;
    } else {
      CacheItem.CacheState cacheState = cacheService
          .getStatus(uri);
      return cacheState == CacheItem.CacheState.QUEUED ||
                 cacheState == CacheItem.CacheState.DOWNLOADING;
    }
  }
  /**
   * Exactly one of play and pause is visible, and a click anywhere on the buttons area goes to the
   * listener that matches the visible button.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      if (playing) {
        buttonsView.setOnClickListener(pauseClickListener);
      }
      else {
        buttonsView.setOnClickListener(playClickListener);
      }
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }
  private void updateStatusFor(final String uri) {
    if (cacheService != null) {
      CacheItem.CacheState cacheState = cacheService
          .getStatus(uri);
      setStatusText(cacheState);
    }
  }
  /**
   * Returns without any change when there is no playlist or no item at the index, so trackIndex is
   * only ever set to a valid position here.
   */
  private void showTrack(final int activeTrackIndex) {
    String dateString = "";
    String activeTrackSubtitle = "";
    if (playlist == null) {
      return;
    }
    AudioItem currentItem = playlist.getItem(activeTrackIndex);
    if (currentItem == null) {
      return;
    }
    trackIndex = activeTrackIndex;
    String title = currentItem.title;
    String description = currentItem.description;
    // Parsed dates show relative to now with minute resolution and abbreviated words; an
    // unparseable date shows as stored.
    if (currentItem.date != null && currentItem.date.length() > 0) {
      Date convertedDate = DateParser.parse(currentItem.date);
      Date currentDate = new Date();
      if (convertedDate != null) {
        dateString = DateUtils.getRelativeTimeSpanString(convertedDate.getTime(),
          currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
          DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                         .toString();
      }
      else {
        // Show the date string as-is, if it can't be parsed
        dateString = currentItem.date;
      }
    }

    final TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null) {
      titleView.setText(title);
    }

    final TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null) {
      int trackCount = playlist.size();
      // The format gets the one-based position and the playlist size; index 2 in a playlist of 10
      // passes 3 and 10.
      String trackString = getString(R.string.x_of_y, (trackIndex + 1), trackCount);
      if (trackTextView != null) {
        trackTextView.setText(trackString);
        trackTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackTextView != null) {
        trackTextView.setVisibility(View.GONE);
      }
    }

    final TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if (dateString == null || dateString.length() <= 0) {
      if (dateTextView != null) {
        dateTextView.setVisibility(View.GONE);
      }
    } else {
      if (dateTextView != null) {
        dateTextView.setText(dateString);
        dateTextView.setVisibility(View.VISIBLE);
      }
    }

    final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
    if (descriptionTextView != null) {
      // Only a null description is replaced by no_description; an empty string is shown as it is.
      if (description == null) {
        final String noDescriptionString = getString(R.string.no_description);
        description = noDescriptionString;
      }
      descriptionTextView.setText(description);
    }

    final TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
    final View artistLineSeparator = findViewById(R.id.artist_line);
    final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
    if (activeTrackSubtitle.length() > 0) {
      if (artistHeadingTextView != null) {
        artistHeadingTextView.setVisibility(View.VISIBLE);
      }
      if (artistLineSeparator != null) {
        artistLineSeparator.setVisibility(View.VISIBLE);
      }
      if (artistTextView != null) {
        artistTextView.setText(activeTrackSubtitle);
        artistTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeadingTextView != null) {
        artistHeadingTextView.setVisibility(View.GONE);
      }
      if (artistLineSeparator != null) {
        artistLineSeparator.setVisibility(View.GONE);
      }
      if (artistTextView != null) {
        artistTextView.setVisibility(View.GONE);
      }
    }

    // The download bar is hidden unless the cache reports DOWNLOADING, because progress broadcasts
    // for this uri will show it again.
    updateStatusFor(currentItem.uri);
    CacheItem.CacheState cacheStatus = getCacheState(currentItem.uri);
    if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }
    restoreSeekProgress(currentItem.uri);
    // Durations are in seconds while the seek bar works in milliseconds, so 90 seconds gives a
    // maximum of 90000; a duration of 0 leaves the old maximum and total time in place.
    if (currentItem.duration > 0) {
      setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
      if (getSeekBar() != null) {
        seekBar.setMax(currentItem.duration*1000);
      }
    }

    // After switching track, the go-to item, download menu items, buttons and status are brought
    // in line with the services.
    updateGotoTrackItem();
    updateMenuItems();
    syncPlaybackState();
    String activityTitle = getActivityTitleForAnalytics();
    String themeName = "Podcast (" + ThemeHelper.getLabel(this, themeId) + ")";
  }
  /**
   * Returns NONE when the cache service is not bound.
   */
  private CacheItem.CacheState getCacheState(final String uri) {
    if (cacheService != null) {
      return cacheService.getStatus(uri);
    }
    return CacheItem.CacheState.NONE;
  }
  /**
   * A cache state other than NONE wins over the fallback; for example an episode that is
   * DOWNLOADED shows that state even while it plays, and PLAYING shows only when the cache knows
   * nothing about the uri.
   */
  private CacheItem.CacheState resolveCacheState(final String uri, final CacheItem.CacheState fallback) {
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
    if (cacheService != null) {
      cacheState = cacheService.getStatus(uri);
    }
    if (cacheState != CacheItem.CacheState.NONE) {
      return cacheState;
    }
    return fallback;
  }
  /**
   * The menu is invalidated only when visibility actually changes, to avoid needless menu
   * rebuilds.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean visible = gotoTrackItem.isVisible();
      boolean shouldBeVisible = (audioService != null &&
                                    trackIndex != -1 &&
                                    isPlaylistActive() && !isCurrentTrack());
      if (visible != shouldBeVisible) {
        gotoTrackItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }
  /**
   * Applies the same visibility rules as onPrepareOptionsMenu but toggles only items whose state
   * changed and invalidates the menu once; since the download checks here ignore downloadsEnabled,
   * the gating is reapplied when onPrepareOptionsMenu runs after that invalidation.
   */
  private void updateMenuItems() {
    boolean invalidateOptionsMenu = false;
    if (cacheService == null || playlist == null) {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidateOptionsMenu = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidateOptionsMenu = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidateOptionsMenu = true;
      }
    } else {
      String uri = getCurrentUri();
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean isDownloadOptionAvailable = (currentItem != null &&
                                               currentItem.isRemote() &&
                                               !cacheService.isDownloaded(uri));
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean shouldBeVisible = (isDownloadOptionAvailable && isDownloadable(uri));
        if (visible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          invalidateOptionsMenu = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean shouldBeVisible = (isDownloadOptionAvailable && isDownloading(uri));
        if (visible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          invalidateOptionsMenu = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean shouldBeVisible = (currentItem != null && currentItem.isRemote() &&
                                       cacheService.isDownloaded(getCurrentUri()));
        if (visible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          invalidateOptionsMenu = true;
        }
      }
    }
    if (invalidateOptionsMenu) {
      supportInvalidateOptionsMenu();
    }
  }
  private void setTotalTime(final String text) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(text);
    }
  }
  /**
   * Only a positive stored position is applied; 0 leaves the seek bar as it is.
   */
  private void restoreSeekProgress(final String uri) {
    if (cacheService != null) {
      int progress = cacheService.getProgress(uri);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
      }
    }
  }
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }
  /**
   * An episode counts as downloadable unless the cache already has it queued, downloading,
   * downloaded or playing; with no cache service it is never downloadable.
   */
  private boolean isDownloadable(final String uri) {
    if (cacheService == null) {
      return false;
    }
    CacheItem.CacheState cacheState = cacheService.getStatus(uri);
    if (cacheState == CacheItem.CacheState.QUEUED ||
          cacheState == CacheItem.CacheState.DOWNLOADING ||
          cacheState == CacheItem.CacheState.DOWNLOADED ||
          cacheState == CacheItem.CacheState.PLAYING) {
      return false;
    } else {
      return true;
    }
  }
  /**
   * True when the service holds this playlist, whichever track it is on.
   */
  private boolean isPlaylistActive() {
    if (audioService == null || playlist == null) {
      return false;
    } else {
      return playlist.isSameAs(audioService.getPlaylist());
    }
  }
  /**
   * Compares the playlist's own current index with the shown one, without asking the service.
   */
  private boolean isCurrentTrack() {
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }
  /**
   * True when the service holds this playlist and its current index is the shown one, whether it
   * is playing, paused or stopped.
   */
  private boolean isCurrentTrackPlaying() {
    return (audioService != null) && playlist != null &&
                                         playlist.isSameAs(audioService.getPlaylist()) &&
                                         (audioService.currentTrackIndex == trackIndex);
  }
  /**
   * A null or empty uri never matches, even when getCurrentUri also returns "".
   */
  private boolean isCurrentUri(final String uri) {
    return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
  }
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  /**
   * Loads the playlist if needed and shows the saved or intent track, rereads the player mode,
   * binds both services, registers the three receivers and refreshes the seek bar. The audio
   * service is only bound here, while the cache service is also started so it keeps running after
   * unbinding.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (playlist == null) {
      playlist = Podcast_1585158217_35092a05c0_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      final int trackIndex;
      if (this.trackIndex != -1) {
        trackIndex = this.trackIndex;
        showTrack(trackIndex);
      }
      else {
        final Intent intent = getIntent();
        if (intent != null) {
          trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    // Bind to the service, and register for broadcasts
    playerType = PodcastPreferences.getPlayerMode(this);
    // The pending flag keeps a second bindService from being issued while the first one has not
    // connected yet.
    if (!audioBound && !audioBindPending) {
      audioBindPending = true;
      Intent audioIntent = new Intent("emotional.intelligence.dubapps.audio.action.START",
                               null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindPending) {
      cacheBindPending = true;
      Intent cacheIntent = new Intent("emotional.intelligence.dubapps.AudioCache.action.START", null,
                               getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      int flags = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;
      // BIND_IMPORTANT raises the cache service's priority to that of this visible activity.
      bindService(cacheIntent, cacheConnection, flags);
    } else if (cacheBound && cacheService != null) {
      cacheService.switchToFile("audio_cache.dat");

      String oldCacheFile = "Podcast_1585158217_35092a05c0_cache.dat";
      cacheService.mergeAndDelete(oldCacheFile);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and clears the field so the next onStart registers a fresh one.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.broadcast.STATE_CHANGED");
      filter.addAction("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED");
      filter.addAction("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED");
      filter.addAction("emotional.intelligence.dubapps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.PROGRESS");
      filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.CANCELLED");
      filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }
    if (cacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED");
      filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        broadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }
    }
    // With no audio service yet, updateSeekBar returns after finding the seek bar, and
    // onServiceConnected calls it again later.
    updateSeekBar();
  }
  @Override
  public void onStop() {
    super.onStop();
    // The cache is asked to save before its reference is dropped below.
    AudioCacheService.requestSave(this, cacheService);
    // Unbinding is guarded by the bound and pending flags because unbindService throws
    // IllegalArgumentException for a connection that was never bound.
    if (audioBound || audioBindPending) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindPending = false;
      audioService = null;
    }
    if (cacheBound || cacheBindPending) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Clear the UI references
    statusText = null;
    seekBar = null;
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  /**
   * The header is always set, but items are added only once both the cache service and the
   * playlist exist. A remote episode not yet downloaded gets download, cancel, stream, pause and
   * stop entries as they apply; any other episode gets play, pause and stop by service state.
   * Rewind and delete are added in both cases.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
                                  final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService == null || playlist == null) {
      // Too early in lifecycle
      return;
    }

    AudioItem currentItem = playlist.getItem(trackIndex);
    boolean isDownloadAndPlayAvailable = (currentItem != null &&
                                              currentItem.isRemote() &&
                                              !cacheService.isDownloaded(getCurrentUri()));
    if (isDownloadAndPlayAvailable) {
      if (Podcast_1585158217_35092a05c0_Episode.downloadsEnabled && isDownloadable(getCurrentUri())) {
        addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentUri())) {
        addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
      }
      boolean streamingEnabled = true;
      CacheItem.CacheState cacheState = getCacheState(getCurrentUri());
      // Stream is withheld when the cache already reports the episode as streaming, downloading,
      // downloaded, playing or paused.
      if (cacheState == CacheItem.CacheState.STREAMING ||
              cacheState == CacheItem.CacheState.DOWNLOADING ||
              cacheState == CacheItem.CacheState.DOWNLOADED ||
              cacheState == CacheItem.CacheState.PLAYING ||
              cacheState == CacheItem.CacheState.PAUSED) {
        streamingEnabled = false;
      }

      if (streamingEnabled) {
        addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
      }
      // Pause appears only while the service is playing this very track, and stop while it is
      // playing or paused on it.
      if (isCurrentTrackPlaying() && audioService.isPlaying()) {
        addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
      }
      if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
                                             audioService.isPaused())) {
        addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
      }
    }
    else {
      if (audioService != null) {
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService
                                                                .isPaused())) {
          addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
        }
      }
      else {
        // audioService is null here, so isCurrentTrackPlaying is false, the right operand is never
        // evaluated and Play is always added.
        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
          addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
        }
      }
    }

    // Rewind is offered only when the seek bar has moved past 0.
    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
    }

    if (cacheService.isDownloaded(getCurrentUri())) {
      addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
    }
  }
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case PLAY:
        playTrack(playerType);
        getActivityTitleForAnalytics();
        return true;

      case DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // A fresh request code keeps this PendingIntent from matching and replacing one built
            // for another download, since PendingIntents with different request codes are
            // distinct.
            final int requestCode = RequestCodeSource.next();
            PendingIntent pendingIntent = Podcast_1585158217_35092a05c0.buildServicePendingIntent(this,
                                            playlist, trackIndex, audioItem.title, requestCode);
            if (cacheService != null) {
              // The pending intent is handed to the cache service so playback can be started once
              // the download completes; without a bound service it travels in the DOWNLOAD intent
              // with AUTOPLAY set to true.
              cacheService.startDownloadWithOptions(getCurrentUri(), false, true, pendingIntent);
            } else {
              intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
              intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", true);
              intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
          }
        }

        return true;
      case DOWNLOAD:
        if (cacheService != null) {
          cacheService.startDownload(getCurrentUri(), false);
        } else {
          intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
          intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case CANCEL_DOWNLOAD:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case STREAM:
        // STREAM forces streaming whatever player mode the preferences hold.
        final PlayerMode playerMode = PlayerMode.STREAM;
        playTrack(playerMode);
        getActivityTitleForAnalytics();
        return true;
      case PAUSE:
        if (!isCurrentTrackPlaying()) {
          return true;
        }
        pausePlayback();
        return true;
      case STOP:
        if (isPlaylistActive()) {
          intent = new Intent("emotional.intelligence.dubapps.audio.action.STOP", null,
                               getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case REWIND:
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem activeItem = playlist.getCurrentItem();
            if (activeItem != null) {
              cacheService.setProgress(activeItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case DELETE:
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentUri());
        } else {
          intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DELETE", null,
                                  getApplicationContext(), AudioCacheService.class);
          intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
    }
    return super.onContextItemSelected(item);
  }
  /**
   * The cache is marked PAUSED before the PAUSE intent is sent; nothing happens unless the service
   * holds this playlist at the shown index.
   */
  private void pausePlayback() {
    if (!isCurrentTrackPlaying()) {
      return;
    }
    if (cacheService != null) {
      cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
    }
    final Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PAUSE",
                            null, getApplicationContext(), AudioService.class);
    startService(intent);
  }
  /**
   * A click plays with the mode from the preferences, so download mode can start a download
   * instead of playback.
   */
  private final class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View view) {
      playTrack(playerType);
      String activityTitle = getActivityTitleForAnalytics();
    }
  }
  private final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View view) {
      pausePlayback();
    }
  }
  /**
   * Every event except LOADED is acted on only when its uri equals the shown episode's uri; LOADED
   * is filtered by the name of either cache file instead.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
        if (filename != null) {
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585158217_35092a05c0_cache.dat")) {
            updateMenuItems();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            updateMenuItems();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                   "emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            hideDownloadProgress();
            updateMenuItems();
            final CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;
            setStatusText(cacheState);
            // The service position is stored together with the DOWNLOADED status; -1 marks that no
            // service was bound, and then only the status is written.
            if (fromUri != null && cacheService != null && playlist != null) {
              int currentPosition = -1;
              if (audioService != null) {
                currentPosition = audioService.getCurrentPosition();
              }
              if (currentPosition != -1) {
                cacheService.setProgressWithStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
              } else {
                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            // The deleted message stays for 4500 ms, after which the status is recomputed: playing
            // or paused from the service first, otherwise the cache state.
            showStatus(context.getString(R.string.status_deleted));
            if (handler != null) {
              final long delay = 4500L;
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService == null) {
                    if (cacheService != null) {
                      final CacheItem.CacheState status = cacheService
                          .getStatus(getCurrentUri());
                      setStatusText(status);
                    }
                  } else {
                    if (audioService.isPlaying()) {
                      // Show playing instead
                      final CacheItem.CacheState status = CacheItem.CacheState
                          .PLAYING;
                      setStatusText(status);
                    } else if (audioService.isPaused()) {
                      // Show paused instead
                      final CacheItem.CacheState status = CacheItem.CacheState
                          .PAUSED;
                      setStatusText(status);
                    } else {
                      if (cacheService != null) {
                        final CacheItem.CacheState status = cacheService
                            .getStatus(getCurrentUri());
                        setStatusText(status);
                      }
                    }
                  }
                  updateMenuItems();
                }
              }, delay);
            }
            Toast.makeText(Podcast_1585158217_35092a05c0_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast
              .LENGTH_LONG).show();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            final CacheItem.CacheState finalState = CacheItem.CacheState.CANCELLED;
            setStatusText(finalState);
            updateMenuItems();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            final String errorMessage = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              showStatus(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusText(CacheItem.CacheState.ERROR);
            }

            updateMenuItems();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This event carries the uri under FILE rather than FROM_URI, and valueOf throws
        // IllegalArgumentException for a status name that is not a CacheState constant.
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILE");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            final String status = intent.getStringExtra("emotional.intelligence.dubapps.extra.STATUS");
            if (status != null) {
              final CacheItem.CacheState finalState = CacheItem.CacheState.valueOf(status);
              setStatusText(finalState);
              updateMenuItems();
            }
          }
        }
      }
    }
  }
  /**
   * Applies play state, position, track change and error broadcasts from the audio service to the
   * shown episode.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final AudioItem currentItem;
      if ("emotional.intelligence.dubapps.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("emotional.intelligence.dubapps.extra.STATE");
        int playerType = intent.getIntExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 0);
        currentItem = (AudioItem) intent.getParcelableExtra("emotional.intelligence.dubapps.extra.CURRENT_ITEM");
        // State news is applied only for player type 2, when the playlist's current index is the
        // shown one and the broadcast item matches the playlist's current item; any other state
        // change resets the views to stopped.
        if (playerType == 2 && playlist != null &&
                currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                currentItem.isSameAs(playlist.getCurrentItem())) {
          // We received news about the current play state of the item we are displaying, don't care
          // about other items
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
          CacheItem.CacheState finalState;
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopStatusBlink();
            finalState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            startStatusBlink();
            finalState = CacheItem.CacheState.PAUSED;
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopStatusBlink();
            finalState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
          }
          else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopStatusBlink();
            AudioItem trackMedia = null;
            if (playlist != null) {
              trackMedia = playlist.getItem(trackIndex);
            }
            if (trackMedia != null) {
              boolean waitingForBuffer = false;
              if (trackMedia.isRemote()) {
                if (cacheService == null || !cacheService.isDownloaded(trackMedia.uri)) {
                  // We are waiting for the cache to buffer.
                  waitingForBuffer = true;
                }
              }

              if (waitingForBuffer) {
                final String bufferingString = getString(R.string.buffering);
                showStatus(bufferingString);
              }
            }
            return;
          }
          else {
            // Any other playback state changes nothing beyond the play/pause buttons.
            return;
          }
          setStatusText(finalState);
          playbackState = AudioService.PlaybackState.valueOf(state);
          // The go-to-track item is rechecked only when playback starts.
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        }
        else {
          // We just got a play state change for some other item
          resetProgress();
          updatePlayPauseButtons(false);
          stopStatusBlink();
        }
      }
      else if ("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in milliseconds and goes both to the seek bar and to the cache, so it
        // can be restored later.
        final String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILE");
        if (isCurrentUri(uri)) {
          final int position = intent.getIntExtra("emotional.intelligence.dubapps.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          }
          if (cacheService != null) {
            cacheService.setProgress(uri, position);
          }
        }
      }
      else if ("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
        // showTrack is called only for a different index, and it ignores invalid ones such as the
        // -1 default.
        final int trackIndex = intent.getIntExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast_1585158217_35092a05c0_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      }
      else if ("emotional.intelligence.dubapps.broadcast.ERROR".equals(action)) {
        // The error status is shown only while the audio service is bound.
        if (audioService != null) {
          // There was a problem with the audio service
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }
  /**
   * Always looks the seek bar up again. When the service is prepared on the shown track, the
   * maximum, position and total time come from the service and the progress loop starts if
   * playing; otherwise the stored cache progress is shown. It then installs the drag listener and
   * sets the play/pause buttons.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null) {
      return;
    }

    boolean serviceOwnsThis = false;
    if (playlist != null) {
      serviceOwnsThis = playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
    }

    if (audioService.isPrepared() && serviceOwnsThis) {
      seekBar.setMax(audioService.getDuration());
      int currentPosition = audioService.getCurrentPosition();
      if (currentPosition > 0) {
        seekBar.setProgress(currentPosition);
        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      int totalTime = audioService.getDuration();
      if (totalTime > 0) {
        setTotalTime(TimeFormatter.formatMillis(totalTime));
      }
      else {
        // A duration of 0 or less shows "0:00" as the total time.
        setTotalTime("0:00");
      }

      if (audioService.isPlaying()) {
        // Start the progress updater
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      AudioItem currentItem = null;
      if (playlist != null) {
        currentItem = playlist.getItem(trackIndex);
      }

      if (cacheService != null && currentItem != null) {
        // Get the previous progress from the cache
        int progress = cacheService.getProgress(currentItem.uri);
        if (progress > 0) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      else {
        // Without a cache service or an item only the bar is reset; the time text is left as it
        // is.
        seekBar.setProgress(0);
      }
    }

    // seekbar change listener
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress,
                                  final boolean fromUser) {
        // A user drag seeks the service only when it owns the shown track, but the time text and
        // the stored cache progress always follow, so a later play starts from there through
        // getSeekProgress.
        if (fromUser && audioService != null) {
          boolean serviceOwnsThis = false;
          if (playlist != null) {
            serviceOwnsThis = playlist.isSameAs(audioService.getPlaylist()) &&
                                  audioService.currentTrackIndex == trackIndex;
          }
          if (serviceOwnsThis) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.formatMillis(progress));
          if (cacheService != null) {
            cacheService.setProgress(getCurrentUri(), progress);
          }
        }
      }
    });
    // Pause shows only when the service is playing the shown track; otherwise play shows.
    boolean showPlayButton = true;
    if (audioService.isPlaying() && serviceOwnsThis) {
      showPlayButton = false;
    }
    updatePlayPauseButtons(!showPlayButton);
  }
  /**
   * Sets both the seek bar and the time text back to zero.
   */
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
   * Handles download progress, cancel and error broadcasts for the shown episode's uri only.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("emotional.intelligence.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            final long progress = intent.getLongExtra("emotional.intelligence.dubapps.extra.PROGRESS_BYTES", 0);
            final long totalLength = intent.getLongExtra("emotional.intelligence.dubapps.extra.TOTAL_BYTES", 0);
            // With a known total, the text shows bytes of total and the bar tracks progress; for
            // example 500 of 1000 keeps the bar visible, and 1000 of 1000 hides it.
            if (totalLength > 0) {
              final String progressText = context.getString(R.string.downloading_x_of_y_bytesize);
              final String progressMessage = TimeFormatter.formatByteProgress(context, progress, totalLength, progressText);
              showStatus(progressMessage);

              // Byte counts are long while ProgressBar takes ints, so both are converted before
              // setting the bar.
              final int progressInt = TimeFormatter.clampToInt(progress);
              final int totalInt = TimeFormatter.clampToInt(totalLength);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(totalInt);
                downloadProgress.setProgress(progressInt);
                downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
              }
            }
            else {
              // Unknown length
              String progressText = context.getString(R.string.downloading_x_bytesize);
              final String progressMessage = TimeFormatter.formatByteCount(context, progress, progressText);
              showStatus(progressMessage);
            }
            updateMenuItems();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            final CacheItem.CacheState finalState = CacheItem.CacheState.CANCELLED;
            setStatusText(finalState);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
      else if ("emotional.intelligence.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentUri())) {
            final String errorMessage = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              showStatus(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }
  /**
   * Starts the blinking of the current-time text used while playback is paused.
   */
  private void startStatusBlink() {
    if (statusBlinker != null) {
      statusBlinker.start();
    }
  }
  /**
   * The text is made visible again after stopping, so it never stays hidden from a blink halfway
   * through; nothing happens while timeCurrent has not been looked up.
   */
  private void stopStatusBlink() {
    if (statusBlinker != null && timeCurrent != null) {
      statusBlinker.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Each tick shows or hides the current-time text and flips the flag; with no time view found yet
   * a tick does nothing.
   */
  private Runnable statusBlinkRunnable = new Runnable() {
    @Override
    public void run() {
      if (timeCurrent != null) {
        timeCurrent.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        statusBlinkVisible = !statusBlinkVisible;
      }
    }
  };
  {
    // Instance initializers run in source order with field initializers, so statusBlinkRunnable,
    // declared above, is already set here; moving this block above that field would pass null.
    statusBlinker = new BlinkScheduler(statusBlinkRunnable);
  }
  /**
   * Stores the new intent, takes the manager's playlist when it has one (keeping the old one
   * otherwise) and shows TRACK_INDEX when given.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      int trackIndex = -1;

      final Playlist currentPlaylist = Podcast_1585158217_35092a05c0_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }

      final Intent currentIntent = intent;
      trackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);

      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }
  private void setCurrentTime(final String text) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(text);
    }
  }
  /**
   * Applies the bound service's current state the way the STATE_CHANGED handler does, but reads it
   * straight from the service without checking which track it holds; Preparing shows buffering
   * only for remote episodes not yet downloaded.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());

      AudioService.PlaybackState playbackState = audioService.getState();
      if (playbackState == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopStatusBlink();
        final CacheItem.CacheState finalState = resolveCacheState(getCurrentUri(),
          CacheItem.CacheState.PLAYING);
        setStatusText(finalState);
      }
      else if (playbackState == AudioService.PlaybackState.Paused) {
        startStatusBlink();
        setStatusText(CacheItem.CacheState.PAUSED);
      }
      else if (playbackState != AudioService.PlaybackState.Stopped) {
        if (playbackState == AudioService.PlaybackState.Preparing) {
          stopStatusBlink();
          AudioItem trackMedia = null;
          if (playlist != null) {
            trackMedia = playlist.getItem(trackIndex);
          }
          if (trackMedia != null) {
            boolean waitingForBuffer = false;
            if (trackMedia.isRemote()) {
              if (cacheService == null || !cacheService.isDownloaded(trackMedia.uri)) {
                // We are waiting for the cache to buffer.
                waitingForBuffer = true;
              }
            }

            if (waitingForBuffer) {
              final String bufferingString = getString(R.string.buffering);
              showStatus(bufferingString);
            }
          }
        }
      }
      else {
        resetProgress();
        stopStatusBlink();
        final CacheItem.CacheState finalState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
        setStatusText(finalState);
      }
    }
  }
}
