/*
 * Keeps an in-memory map of audio URLs to cache entries (state, progress, file path, retained
 * flag) and runs background workers around it: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read whole maps by file name, and AudioCacheUpdater records downloads
 * for a map that is not live. Callers either bind through AudioServiceBinder or send action
 * intents to onStartCommand. Maps sit in a static registry keyed by file name, and currentFilename
 * picks the live one. Worker results come back as local broadcasts to the inner receivers, which
 * update the live map, the pending set, the download count and the foreground notification.
 */
package emotional.intelligence.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import emotional.intelligence.dubapps.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each accessor first checks cache, because onDestroy sets it to null while a bound client may
 * still call in. The fallbacks are -1 progress, NONE state, an empty CacheItem, false, or an empty
 * string.
 */
public class AudioCacheService extends Service
	implements AudioCacheController {

	@Override
	public final int getProgress(final String url) {
		if (cache != null) {
			return cache.getProgress(url);
		}
		return -1;
	}

	public final void setProgress(final String url, int progress) {
		if (cache != null) {
			cache.setProgress(url, progress);
		}
	}

	/**
	 * Passes progress and state to the map in a single setProgressWithState call instead of two
	 * separate setters.
	 */
	public final void setProgressWithStatus(final String url, int progress, CacheState state) {
		if (cache != null) {
			cache.setProgressWithState(url, progress, state);
		}
	}

	public final void setStatus(final String url, CacheState state) {
		if (cache != null) {
			cache.setState(url, state);
		}
	}

	@Override
	public final CacheState getStatus(final String url) {
		if (cache != null) {
			return cache.getState(url);
		}
		return CacheState.NONE;
	}

	/**
	 * Uses overwrite false and no autoplay PendingIntent, so a file already on disk ends the call
	 * with ALREADY_IN_CACHE instead of a new download.
	 */
	public final boolean startDownload(final String url, boolean autoplay) {
		return startDownloadWithOptions(url, false, autoplay, null);
	}

	/**
	 * Returns true when the url is already pending, already on disk, or handed to the downloader.
	 * Returns false for a null or empty url, a null map, or no network, and the map is left
	 * untouched in those cases. For example, an unknown url while offline goes through every check
	 * to the final false.
	 */
	public final boolean startDownloadWithOptions(final String url, boolean overwrite, boolean autoplayEnabled, PendingIntent autoplayAction) {
		// This check comes before the null and empty tests; isPending returns false for null. A
		// repeated request for a url in flight therefore starts no second downloader and does not
		// raise downloadCount again.
		if (isPending(url)) return true;
		if (cache != null && url != null && url.length() > 0) {
			// The map's downloaded flag is not enough on its own. The file must also exist, so a
			// file removed outside the map is fetched again rather than reported as cached.
			if (!overwrite && cache.isDownloaded(url)) {
				String destination = cache.getFilePath(url);
				if (new File(destination).exists()) {
					// Reports the existing path with ALREADY_IN_CACHE instead of DOWNLOADED. No
					// worker runs and no foreground notification starts.
					cache.setState(url, CacheState.READY);
					broadcastAlreadyInCache(url, destination);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// The service goes to the foreground for each download it hands on. downloadCount
				// rises here, and only downloader or updater broadcasts bring it back down.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// QUEUED is set before the worker starts. cancelDownload only acts on QUEUED or
				// DOWNLOADING, so this makes a download cancellable as soon as it is handed off.
				cache.setState(url, CacheState.QUEUED);
				// Creates the cache directory and any parents before the downloader writes into
				// it. A directory that already exists is left as it is.
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				// This local savingFilename hides the field of the same name, so the field that
				// tracks an in-flight save is not changed here. It holds the temp path the map
				// makes for this url.
				String savingFilename = cache.makeTempPath(url);
				cache.setPath(url, savingFilename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
				// TO_PATH is read back from the map after setPath, so the downloader gets whatever
				// path the map reports for the url once the temp path is recorded.
				intent.putExtra("emotional.intelligence.dubapps.extra.TO_PATH", cache.getFilePath(url));
				intent.putExtra("emotional.intelligence.dubapps.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", autoplayEnabled);
				// Tags the request with the live file name. FileDownloaderReceiver reads this
				// extra from the downloader's broadcasts and compares it with currentFilename. A
				// match sends the result to the live map; otherwise it goes to AudioCacheUpdater.
				intent.putExtra("emotional.intelligence.dubapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("emotional.intelligence.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayAction != null) {
					intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT", autoplayAction);
				}
				intent.putExtra("emotional.intelligence.dubapps.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("emotional.intelligence.dubapps.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Added after startService, so the isPending guard at the top of this method
				// catches later requests for the same url.
				addPending(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only asks the downloader to cancel. State, the pending set and downloadCount change later,
	 * when FileDownloaderReceiver handles the CANCELLED broadcast. Urls in any state other than
	 * QUEUED or DOWNLOADING are ignored.
	 */
	public final void cancelDownload(final String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheState state = cache.getState(url);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				// Carries the same url and file-name extras that the download request used, so the
				// downloader can match this cancel to that request.
				Intent intent = new Intent("emotional.intelligence.dubapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
				intent.putExtra("emotional.intelligence.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("emotional.intelligence.dubapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the map reports the url as downloaded, even when the stored path is
	 * empty and nothing happens. The deletion runs asynchronously, and its outcome arrives later
	 * as a DELETED or an ERROR broadcast.
	 */
	public final boolean deleteFile(final String url) {
		if (cache != null && url != null && url.length() > 0) {
				if (cache.isDownloaded(url)) {
					final String path = cache.getFilePath(url);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// On success the entry loses its retained flag and returns to READY
							// before DELETED is broadcast with the url and path. On failure the
							// map is left unchanged and an error naming the path is sent.
							new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										cache.setRetained(url, false);
										cache.setState(url, CacheState.READY);
										broadcastDeleted(url, path);
									} else {
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							// The file is already gone, so the entry is reset the same way as
							// after a successful delete, but no DELETED broadcast is sent.
							cache.setRetained(url, false);
							cache.setState(url, CacheState.READY);
						}
					}
					return true;
				}
		}
		return false;
	}

	public final void setRetained(final String url, boolean retain) {
		if (cache != null) {
			cache.setRetained(url, retain);
		}
	}

	public final CacheItem getCacheItem(final String url) {
		if (cache != null) {
			return cache.getCacheItem(url);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean isCached(final String url) {
		if (cache != null) {
			return cache.isCached(url);
		} else {
			return false;
		}
	}

	public final boolean isDownloaded(final String url) {
		if (cache != null) {
			return cache.isDownloaded(url);
		} else {
			return false;
		}
	}

	public final String getFilePath(final String url) {
		if (cache != null) {
			return cache.getFilePath(url);
		} else {
			return "";
		}
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}

	public final String getTempPath(final String url) {
		if (cache != null) {
			return cache.getTempPath(url);
		} else {
			return "";
		}
	}

	/**
	 * filename must be non-null, since length() is called on it first. The request is skipped for
	 * an empty name, a name marked not-found in preferences, or the current file. The loader's
	 * reply is handled in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0 && !isNotFound(this, filename)
			&& !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("emotional.intelligence.dubapps.extra.FILENAME", filename);
			intent.putExtra("emotional.intelligence.dubapps.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * An empty name is ignored, and the current name is a no-op. With no current file, the switch
	 * merges the live map's entries into the target (fromCache true). Otherwise the current map is
	 * saved first and the switch replaces the live map without merging. For example, after
	 * downloads made with currentFilename "", switching to "a" merges those entries into a map
	 * already registered for "a".
	 */
	public final void switchToFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) return;
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Registers the outgoing map under its name and starts saving it, so its entries
				// stay in the registry after cache points elsewhere.
				persistCurrent();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * On a registry miss, a fresh empty map becomes live, is registered under the name, and the
	 * loader is started. When LOADED later arrives for the current name, this runs again with
	 * fromCache true. If the registry then holds a different map for the name, the live entries
	 * are merged into that map and it becomes live.
	 */
	private void switchCache(String filename, boolean fromCache) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusCallback = statusCallback;
			putCacheMap(filename, cache);
			loadFile(filename);
		} else {
			newCache.deleteCallback = deleteCallback;
			newCache.statusCallback = statusCallback;
			// Merging only happens when asked for, and only into a map other than the live one.
			// Merging a map into itself is skipped.
			if (fromCache && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set last in both branches. The loader and downloader receivers compare incoming names
		// against this field.
		currentFilename = filename;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new AudioServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true means Android calls onRebind, instead of onBind, when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
			Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This id must match the channel id given to the builder in getNotificationBuilder, or
			// notifications on Android O and later have no channel.
			String id = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel chan = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}
		// Field initializers normally supply a map already. This replaces a null map or the shared
		// EMPTY one with a fresh map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		// Field initializers run in textual order, so cache is built before statusCallback exists
		// and gets only deleteCallback. The status callback has to be attached here.
		cache.statusCallback = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.ERROR");
			// An intent that carries categories matches a filter only if the filter lists each of
			// them. Adding CATEGORY_DEFAULT keeps these filters matching senders that add it, as
			// this service's own broadcasts do.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts empty, so no save is treated as in flight and startSaving accepts any
				// name.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j) {
		String action = intent.getAction();
		if (action.equals("emotional.intelligence.dubapps.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("emotional.intelligence.dubapps.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// saveFile reaches startSaving, which ignores the empty name.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when changedAt is later than savedAt.
			// Without it, the save always runs.
			if (!intent.getBooleanExtra("emotional.intelligence.dubapps.extra.ONLY_IF_CHANGED", false) || isModified()) {
				saveFile(filename);
			}
		} else if (action.equals("emotional.intelligence.dubapps.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else if (action.equals("emotional.intelligence.dubapps.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD")) {
			// A missing AUTOPLAY_INTENT extra yields null, so the downloader intent is built
			// without one.
			startDownloadWithOptions(intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI"),
				intent.getBooleanExtra("emotional.intelligence.dubapps.extra.OVERWRITE", false),
				intent.getBooleanExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false),
				(PendingIntent) intent.getParcelableExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("emotional.intelligence.dubapps.AudioCache.action.DELETE")) {
			deleteFile(intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, Android does not recreate the service until
		// a new start request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no worker result can reach the map while it is
		// being torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cache is nulled, because startSaving needs a non-null map. The saver
		// receiver is already gone, so the SAVED reply for this save is not handled.
		saveIfModified();
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Capacity passed to each AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * With a live instance, the save happens directly. Otherwise a SAVE_CACHE intent marked
	 * ONLY_IF_CHANGED is sent. If that intent creates a new instance, changedAt and savedAt are
	 * both 0 and currentFilename is empty, so nothing is saved.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfModified();
		} else {
			// Save via async service
			Intent intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.SAVE_CACHE", null,
				context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("emotional.intelligence.dubapps.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * Ignores null or empty ids. A null map removes the entry, which matters because
	 * ConcurrentHashMap rejects null values. The registry is static, so it is shared by every
	 * instance of this service in the process and outlives onDestroy.
	 */
	public static void putCacheMap(String streamid, AudioCacheMap cacheMap) {
		if (streamid != null && streamid.length() > 0) {
			if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(streamid, cacheMap);
				} else {
					cacheRegistry.remove(streamid);
				}
			}
		}
	}

	/**
	 * Reads a per-id flag from this app's private "AudioCacheService" preferences under
	 * "notfound_" plus the id, defaulting to false. Nothing in this class clears the flag once
	 * markNotFound has set it.
	 */
	private static boolean isNotFound(Context context, String id) {
		if (id != null && id.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				return sharedPrefs.getBoolean("notfound_" + id, false);
			}
		}
		return false;
	}

	private static void markNotFound(Context context, String id) {
		if (id != null && id.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + id, true);
					// apply writes the change to memory at once and to disk in the background, so
					// isNotFound sees it immediately.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Both times start at 0 and are in milliseconds. For example, a status change at 5000 after a
	 * save confirmed at 4000 gives true, and a later SAVED at 6000 makes it false again.
	 */
	private boolean isModified() {
		return changedAt > savedAt;
	}

	/**
	 * Returns null for a null or empty id, before any map has been registered, or for an id with
	 * no entry.
	 */
	public static AudioCacheMap getCacheMap(String streamid) {
		if (streamid != null && streamid.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(streamid);
		} else {
			return null;
		}
	}

	/**
	 * The empty string means no file is selected. Downloads started then are tagged with "", and
	 * saveIfModified saves nothing.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight, or empty when none is running. startSaving skips a name equal to
	 * it, and the saver receiver only accepts replies for it.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight. loadFile skips a name equal to it until a LOADED for the current
	 * file, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
	 */
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	private long savedAt;
	private long changedAt;
	/**
	 * Static and created lazily by putCacheMap, so it stays null until the first map is
	 * registered.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * When non-empty, this name is loaded as soon as the in-flight save ends with SAVED, CANCELLED
	 * or ERROR.
	 */
	private String pendingFilename = "";
	/**
	 * Urls handed to or reported by the downloader that have not finished yet. Every removal sets
	 * the field back to null once the set is empty, so each reader checks for null.
	 */
	private Set<String> pendingDownloads;
	private StatusListener statusListener;
	/**
	 * Maps call this with the key, the path and the outcome of a deletion they perform, and it
	 * turns that into a DELETED or an ERROR broadcast.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Declared after deleteCallback so that callback is already set when this initializer runs.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheState state) {
			// This timestamp is what makes isModified true. saveIfModified then acts when
			// downloads end and when the service is destroyed.
			changedAt = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends the state as its enum name, so receivers can turn it back with
			// CacheState.valueOf.
			intent.putExtra("emotional.intelligence.dubapps.extra.STATUS", state.name());
			intent.putExtra("emotional.intelligence.dubapps.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, state);
			}
		}
	};

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends no message and an empty FILE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String error) {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE", error);
		intent.putExtra("emotional.intelligence.dubapps.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String destination) {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
		intent.putExtra("emotional.intelligence.dubapps.extra.TO_PATH", destination);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String destination) {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
		intent.putExtra("emotional.intelligence.dubapps.extra.TO_PATH", destination);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same extras as broadcastDownloaded but a different action, so listeners can tell a reused
	 * file from a fresh download.
	 */
	private void broadcastAlreadyInCache(String url, String destination) {
		Intent intent = new Intent();
		intent.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
		intent.putExtra("emotional.intelligence.dubapps.extra.TO_PATH", destination);
		localBroadcastManager.sendBroadcast(intent);
	}

	private int downloadCount;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Built once and reused. The ongoing flag keeps the notification from being swiped away, and
	 * alert-once keeps each progress update from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * Increments downloadCount on every call. The same notification id is used each time, so
	 * concurrent downloads share one notification.
	 */
	private void startForegroundNotification(Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void persistCurrent() {
		putCacheMap(currentFilename, cache);
		saveFile(currentFilename);
	}

	private void saveFile(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * Saves under currentFilename. When that name is empty, startSaving ignores the request.
	 */
	private void saveIfModified() {
		if (isModified()) {
			startSaving(currentFilename, cache);
		}
	}

	/**
	 * The parameter cache hides the field. A second request for a name already being saved is
	 * dropped. The map is registered under the name before the saver starts, because the saver
	 * intent carries only the name.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, cache);
				intent.putExtra("emotional.intelligence.dubapps.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * A name already loading is skipped. Clearing pendingFilename here stops the same name from
	 * being loaded a second time when the in-flight save ends.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("emotional.intelligence.dubapps.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	final boolean isPending(final String url) {
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	/**
	 * Duplicate urls are ignored by the set, so repeated DOWNLOADING broadcasts leave a single
	 * entry.
	 */
	private void addPending(final String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Only replies whose FILENAME equals savingFilename are handled, and stale replies are
	 * ignored. Each of the three outcomes clears savingFilename and then loads any pending file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("emotional.intelligence.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Taken when the reply arrives, so isModified stays false until the next
					// status change or load.
					savedAt = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("emotional.intelligence.dubapps.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads for maps that are not live.
	 * Only keys still pending lower downloadCount. A SAVED for a key that is not pending only
	 * rebroadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("emotional.intelligence.dubapps.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("emotional.intelligence.dubapps.extra.PATH");
					if (intent.getBooleanExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// The autoplay intent is no longer valid
							}
						}
					}
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						broadcastDownloaded(key, path);
						downloadCount--;
						// The count is clamped at 0. At zero, a save runs and stopForeground(true)
						// removes the notification. For example, with two downloads the count goes
						// from 2 to 1 and the notification stays, then from 1 to 0 and it is
						// removed.
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("emotional.intelligence.dubapps.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("emotional.intelligence.dubapps.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Loader replies. A MERGE_AND_DELETE reply folds another file's map into the live one and then
	 * deletes that file. A plain LOADED for the current name makes the loaded map live.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("emotional.intelligence.dubapps.extra.MERGE_AND_DELETE", false)) {
						// A merge reply for the current file is ignored, which matches the check
						// in mergeAndDelete.
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap mergeCache = getCacheMap(filename);
							if (mergeCache != null) {
								if (mergeCache != null) {
									mergeCache.deleteCallback = deleteCallback;
									mergeCache.statusCallback = statusCallback;
									// The live entries are merged into the loaded map, which then
									// becomes live and is registered under the current name. If
									// the current name is empty, putCacheMap ignores the call.
									if (mergeCache != cache && cache != null) {
										mergeCache.mergeFrom(cache);
									}
									cache = mergeCache;
									putCacheMap(currentFilename, cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleted(boolean deleted) {
											if (!deleted) {
												broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
											}
										}
									}).execute(path);
								}
								// Marked after deletion so isNotFound stops mergeAndDelete from
								// asking for this name again, and the name's registry entry is
								// dropped.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								// Marks the live map as changed, so the merged entries are saved
								// under the current name by the next saveIfModified.
								changedAt = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// A LOADED reply for a name that is no longer current is ignored.
						if (filename.equals(currentFilename)) {
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							changedAt = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				// For a merge request, a missing file is recorded so mergeAndDelete will not
				// request it again. For a normal load, an error is broadcast only when the name
				// matches the load in flight.
				if (intent.getBooleanExtra("emotional.intelligence.dubapps.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("emotional.intelligence.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				// Errors from merge requests are ignored. An error on a normal load is reported
				// only for the name in flight.
				if (!intent.getBooleanExtra("emotional.intelligence.dubapps.extra.MERGE_AND_DELETE", false) &&
					filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Downloader results are applied to the live map only when they belong to the current file or
	 * to a URL the live map already holds; a cancel or error also ends a download this service
	 * still counts as pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);
			if ("emotional.intelligence.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				// Results for other files are applied here only when the live map already holds
				// the url. This branch marks the url pending but does not raise downloadCount.
				if (url != null && url.length() > 0 && (isCurrent || cache.isCached(url))) {
					String destination = intent.getStringExtra("emotional.intelligence.dubapps.extra.TO_PATH");
					cache.setState(url, CacheState.DOWNLOADING);
					addPending(url);
					Intent broadcast = new Intent();
					broadcast.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
					broadcast.putExtra("emotional.intelligence.dubapps.extra.TO_PATH", destination);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("emotional.intelligence.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isCached(url))) {
					String destination = intent.getStringExtra("emotional.intelligence.dubapps.extra.TO_PATH");
					// The entry is retained and marked DOWNLOADED before autoplay fires and
					// DOWNLOADED is broadcast.
					cache.setRetained(url, true);
					cache.setState(url, CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// The autoplay intent is no longer valid
							}
						}
					}
					// Computed before the url leaves the pending set, because the removal would
					// make isPending return false.
					boolean decrement = isCurrent || isPending(url);
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(url, destination);
					if (decrement) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
				// For a file that is not live, the downloader's extras are copied to
				// AudioCacheUpdater, and then the file name, KEY and PATH are set on top. The
				// updater's reply returns through AudioCacheUpdaterReceiver.
				if (!isCurrent) {
					// Update the cache of the relevant non-current cache
					String destination = intent.getStringExtra("emotional.intelligence.dubapps.extra.TO_PATH");
					if (filename != null && filename.length() > 0
						&& url != null && url.length() > 0
						&& destination != null && destination.length() > 0) {
						Intent updateIntent = new Intent("emotional.intelligence.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("emotional.intelligence.dubapps.extra.AUDIO_CACHE_FILENAME", filename);
						updateIntent.putExtra("emotional.intelligence.dubapps.extra.KEY", url);
						updateIntent.putExtra("emotional.intelligence.dubapps.extra.PATH", destination);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			if ("emotional.intelligence.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isCached(url))) {
					long progress = intent.getLongExtra("emotional.intelligence.dubapps.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("emotional.intelligence.dubapps.extra.TOTAL_BYTES", 0L);
					String filePath = intent.getStringExtra("emotional.intelligence.dubapps.extra.TO_PATH");
					String basename = "";
					if (filePath != null) {
						basename = filePath;
						// Takes the part after the last '/', or after the last backslash if there
						// is no '/'. For example, "/cache/abc.tmp" gives "abc.tmp", and a path
						// with neither gives the whole path.
						int sep = filePath.lastIndexOf('/');
						if (sep < 0) sep = filePath.lastIndexOf('\\');
						if (sep >= 0) {
							basename = filePath.substring(sep + 1);
						}
					}
					Notification notification = getNotificationBuilder()
						.setContentText(basename)
						.setProgress((int) total, (int) progress, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("emotional.intelligence.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				// A pending url is accepted even when neither the file nor the live map matches.
				// downloadCount drops only for current or pending urls, as on DOWNLOADED.
				if (url != null && url.length() > 0 && (isCurrent || cache.isCached(url) || isPending(url))) {
					cache.setState(url, CacheState.CANCELLED);
					if (isCurrent || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
			if ("emotional.intelligence.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isCached(url) || isPending(url))) {
					// The url is marked ERROR before the error broadcast. Then, as for CANCELLED,
					// only current or pending urls lower downloadCount and may stop the foreground
					// notification.
					cache.setState(url, CacheState.ERROR);
					String error = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The downloader's message is sent in the ERROR_MESSAGE extra, with the url in
						// FROM_URI. Without one, the generic error with an empty FILE is sent instead.
						broadcast.putExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE", error);
						broadcast.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", url);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					if (isCurrent || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
