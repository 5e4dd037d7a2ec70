/*
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread, while
 * CANCEL is caught earlier in onStartCommand on the main thread so it can reach work already in
 * progress. Every stage records a PlaylistStatus through setStatus, both in a field and in shared
 * preferences, so the static readStatus helpers can report progress to other components without a
 * service instance. The static currentPlaylist carries a loaded playlist into later EXPAND and
 * SAVE intents, so those need a prior successful LOAD or setCurrentPlaylist. Results go out as
 * local broadcasts, and the cancelled flag and loader and expander states are checked after each
 * stage.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585158217_35092a05c0_PlaylistManager extends IntentService {
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Replaced by each load and each save; CANCEL and onDestroy mark whichever loader is current.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Set only by CANCEL and never cleared, so for the rest of this instance any later LOAD or
   * EXPAND reports as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Static so the playlist outlives the service instance, which stops itself once its intent queue
   * is empty.
   */
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager broadcastManager;
  
  public Podcast_1585158217_35092a05c0_PlaylistManager() {
    super("Podcast_1585158217_35092a05c0_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without this
   * extra falls back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.LOAD", null, context, Podcast_1585158217_35092a05c0_PlaylistManager.class);
    intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist, or null on cancellation, loader failure, staleness, a missing file or an
   * I/O error; every null case except the first two also sets a status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // The time is taken before the header read, so the age is measured from when loading
        // started.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled header read returns null without changing status, so the caller's cancel
        // check decides what is reported.
        if (this.loader.isCancelled() || this.loader.hasFailed())
          return null;
        // a positive maximum age rejects playlists saved too long ago or in the future
        long age = now - this.loader.timestamp;
        // Example: with now 10000 and a max of 5000, a timestamp of 4000 gives age 6000 and is
        // stale, and a timestamp of 12000 gives age -2000 and is also stale.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } 
        // The body is read only after the header passes, and AudioService is told before
        // onHandleIntent broadcasts the result.
        playlist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  /**
   * Reads the status from shared preferences rather than the field, so any context can call it; it
   * returns UNKNOWN when no status was ever stored.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  /**
   * Shared start of every action and broadcast string in this class; the extra keys use a
   * different prefix without the class segment.
   */
  public static String getActionPrefix() {
    return "emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING, and an I/O error
   * during the write falls through to the same error tail.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return; 
      try {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here keeps a successful save from reaching the error status and broadcast
        // below.
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field and the stored copy are updated together; commit writes synchronously, so readStatus
   * sees the new value at once.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void storeStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * The STATUS extra holds whatever status was set last, so callers set the error status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as loading too: a status of EXPANDING makes isLoading, isBusy and isExpanding
   * all true, while LOADING makes only isLoading true.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isBusy(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy() {
    // The loader is left alone while saving, so a write in progress is not marked cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored first, so isLoading is already true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("emotional.intelligence.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } 
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked before the result, so a playlist read before CANCEL arrived is
        // dropped and currentPlaylist keeps its old value; an expander left cancelled by an
        // earlier EXPAND also counts.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } 
        if (playlist != null) {
          if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory("android.intent.category.DEFAULT");
            // The playlist is published before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            loaded.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
          } 
          return;
        } 
        Intent notLoaded = new Intent();
        notLoaded.setAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory("android.intent.category.DEFAULT");
        // The status tells STALE, NOT_FOUND and ERROR_LOADING apart; after a loader failure
        // without an exception it is still LOADING.
        notLoaded.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.STATUS", this.status.name());
        notLoaded.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoaded);
        return;
      } 
      if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        // Without a current playlist, this skips to ERROR_EXPANDING with no playlist id in the
        // error.
        if (current != null) {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("emotional.intelligence.dubapps.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("emotional.intelligence.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("emotional.intelligence.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so a save can be requested anyway, and savePlaylist
          // then reports ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra("emotional.intelligence.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            saveAfterExpanding = true; 
          Playlist expanded;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          } else if (current != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder gets the id and name here, and the author, description, image URL and
              // link are copied next so the expanded playlist keeps them.
              this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = current.author;
                this.expander.description = current.description;
                this.expander.imageUrl = current.imageUrl;
                this.expander.link = current.link;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              } else {
                expanded = null;
              } 
            } else {
              expanded = null;
            } 
          } else {
            expanded = null;
          } 
          // The builder is checked for cancellation after the build, so a CANCEL during addTracks
          // or build discards the result.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before it replaces currentPlaylist and
            // before the broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            } 
            if (saveAfterExpanding) {
              // Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(expanded, filename);
              return;
            } 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
          return;
        } 
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME"));
        return;
      } 
      "emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.CANCEL".equals(action);
    } 
  }
  
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is handled here because onStartCommand runs on the main thread even while
      // onHandleIntent is busy, so it can mark the running loader or expander at once.
      if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
        if (this.expander != null)
          this.expander.cancel(); 
        // stopSelf leads to onDestroy, which again cancels any pending or running loader and
        // expander.
        stopSelf();
      } 
    } 
    // Every intent, CANCEL included, is still passed on for queueing, and onHandleIntent takes no
    // action for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
