/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by the playlist manager service,
 * which reports back through local broadcasts. onStart binds both services and registers four
 * local receivers; onStop saves, cancels the cache refresh pass, unbinds and unregisters. The
 * playlist field is shared by the activity, the adapter and the audio service, and some paths swap
 * in the service's own instance when isSameAs matches. Track info runs as a progress dialog that
 * starts a background task, then startTrackInfo fills and shows the info dialog.
 */
package emotional.intelligence.dubapps;

import android.Manifest;
import android.app.AlertDialog;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity for one podcast list. It is also the adapter's row and data listener and the track
 * list's click and menu listener, so the adapter calls back into onTrackClicked and
 * populateTrackMenu.
 */
public class Podcast_1586457486_db7e2b23e7
extends AndromoActivity
implements
        View.OnClickListener,
        TrackListCallbacks.TrackClickListener,
        TrackListCallbacks.TrackMenuListener,
        PlaylistAdapter.AdapterRowListener,
        PlaylistAdapter.AdapterDataListener
{
	/**
	 * Id for the managed dialog that shows the fetched track details; onCreateDialog builds it
	 * once and onPrepareDialog refills it on each showDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Id for the indeterminate progress dialog shown while track details are fetched;
	 * onPrepareDialog for this id is what starts the fetch task.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * The three MENU_ID_SET_* values serve as context menu group ids and also as runtime
	 * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
	 * for.
	 */
	private static final int MENU_ID_SET_RINGTONE = 1;
	private static final int MENU_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_SET_ALARM_SOUND = 3;
	/**
	 * Same value as MENU_GROUP_SHARE (4), so the share item that populateTrackMenu adds under
	 * MENU_GROUP_SHARE is handled by the MENU_ID_SHARE case in onContextItemSelected.
	 */
	private static final int MENU_ID_SHARE = 4;
    /**
     * Group id for the track info context item; it must not clash with any other group id in use.
     */
    private static final int TRACK_INFO = 6;
	/**
	 * Request code passed to startActivityForResult when the system write-settings screen opens;
	 * onActivityResult matches on it.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 50;

	/**
	 * When true, populateTrackMenu offers the download entries for remote tracks that are not
	 * downloaded yet.
	 */
	private static boolean downloadMenuEnabled;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    
    /////////////////////////////
	// Instance data
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Replaced in onStart by the mode read from PodcastPreferences.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; it can be null at any point before
	 * binding completes, so each use checks it first.
	 */
	private AudioService audioService;
	/**
	 * cacheBound and cacheBinding together stop onStart from binding twice and let onStop unbind
	 * only when a bind was started.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Cache service instance from the binder; onStop clears it after asking the service to save.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Each of these permission flags gates one of the set-sound context cases; the request flow
	 * only starts while its flag is true.
	 */
	private boolean notificationPermissionPending = false;
	/**
	 * Gates the per-row share entry in populateTrackMenu and its handler.
	 */
	private boolean shareEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an
	 * action.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts; null means not
	 * registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from startTrackInfo until the info dialog is dismissed; saved in the bundle so the
	 * restored state matches the dialog.
	 */
	boolean trackInfoShowing;
	/**
	 * Vertical scroll of the info dialog, saved on rotation and reapplied in onPrepareDialog after
	 * layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the dialog contents; they are saved and restored under matching
	 * bundle keys, and an empty or null one hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is underway, and it is saved so
	 * the fetch state survives recreation.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background task fetching track details; cancelled from the progress dialog's cancel listener
	 * and in onDestroy.
	 */
	PendingInfoTask pendingTask;
	/**
	 * Volatile, so a write on any thread is seen by the UI thread that reads it in isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources can be expanded by the playlist manager; decides between
	 * loading or expanding and building directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Asks for track 0 to play once the service and playlist are both ready; cleared after one
	 * use.
	 */
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;
	/**
	 * -1 until onCreate resolves the theme index once; used for the fallback share label.
	 */
	int themeIndex = -1;
    
	/**
	 * On API 23 and later writing system settings needs the user's grant, so
	 * Settings.System.canWrite is asked; older releases grant it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

        return true;
	}
	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything but NONE;
	 * only a present manager reporting PHONE_TYPE_NONE gives false, which blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
     * are treated as the same one, so callers pass a fresh request code to keep each download's
     * autoplay target separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode)
    {
		Intent intent = createPlayIntent(context, playlist, track, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
    }
	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the manager
	 * prefix and, when present, the playlist id and title. It also carries a PendingIntent that
	 * starts the manager's load of the saved playlist JSON.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title)
	{
		Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", track);
		intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);

		// Without a playlist no id is attached and only the index and loader identify the track.
		if(playlist!=null)
			intent.putExtra("emotional.intelligence.dubapps.extra.PLAYLIST_ID", playlist.id);

		intent.putExtra("emotional.intelligence.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586457486_db7e2b23e7_PlaylistManager.getPrefix());
		// Empty or null titles are left out so the extra is present only with real text.
		if(title!=null&&title.length()>0)
			intent.putExtra("emotional.intelligence.dubapps.extra.TITLE", title);

		Intent loadIntent = Podcast_1586457486_db7e2b23e7_PlaylistManager.createLoadIntent(context, "Podcast_1586457486_db7e2b23e7_playlist.json");
		// A fresh request code keeps this loader PendingIntent from matching an earlier one.
		intent.putExtra("emotional.intelligence.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds share text from title, album, artist, date and uri, then wraps it in the listening_to
	 * string. Example: title "Ep 7", no album, artist "Ann", no date gives "Ep 7 (Ann) " followed
	 * by the uri. With no title the text is just the uri; with a null item it is empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String s = "";
		if(item!=null)
		{
			String title = item.title;
			if(title!=null&&title.length()>0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				// Empty strings count as absent, like null, so no stray comma or empty parentheses
				// appear.
				boolean hasAlbum = album!=null&&album.length()>0;
				boolean hasArtist = artist!=null&&artist.length()>0;
				boolean hasYear = year!=null&&year.length()>0;

				if(hasAlbum||hasArtist||hasYear)
				{
					s = title+" (";
					if(hasAlbum)
					{
						s += album;
						if(hasArtist)
						{
							s += ", "+artist;
						}
						if(hasYear)
						{
							// The date string is parsed and then shown as an abbreviated date in
							// the device locale.
							Date date = DateParser.parse(year);
							s += ", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
									|DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if(hasArtist)
						{
							s += artist;
							if(hasYear)
							{
								Date date = DateParser.parse(year);
								s += ", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
										|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else
						{
							if(hasYear)
							{
								Date date = DateParser.parse(year);
								s += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
										|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					s += ")";
				}
				else
				{
					s = title;
				}
				// s holds at least the title here, so a space always separates it from the uri.
				if(s.length()>0)
					s += " ";

				s += item.uri;
			}
			else
			{
				String url = item.uri;
				if(url!=null&&url.length()>0)
					s = item.uri;
			}
		}
		// The wrapping is applied even when s is empty, so the result is never an empty string.
		return getString(R.string.listening_to, s);
	}

	/**
	 * Records the request, then asks for storage permission: a rationale dialog first if the user
	 * declined before, otherwise the system prompt. The answer arrives in
	 * onRequestPermissionsResult. When permission is already granted it sets the sound at once.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!=PackageManager.PERMISSION_GRANTED)
		{
			// The platform returns true here after an earlier refusal that was not marked as
			// final, so the reason is shown first.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code is used because this listener runs
										// later, after requestStoragePermission has returned.
										ActivityCompat.requestPermissions(Podcast_1586457486_db7e2b23e7.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});

				// Returns with the pending values kept; the dialog listeners resolve or clear
				// them.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Any code other than the three sound types does nothing, but the pending values are
			// still cleared below.
			switch(requestCode)
			{
				case MENU_ID_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ID_SET_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ID_SET_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * The request code picks the sound type and pendingPosition picks the track, so both must have
	 * been stored before the prompt. A denied or cancelled request does nothing, and the pending
	 * values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case MENU_ID_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_ID_SET_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_ID_SET_ALARM_SOUND:
			{
				// If request is cancelled, the result array is empty.
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Runs on return from the system write-settings screen. If writing is now allowed and a
	 * request is pending, it goes on to the storage permission step; if not, the request is
	 * dropped. Every result still reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE:
                if(canWriteSettings())
				{
					if(pendingRequestCode!=-1&&pendingPosition!=-1)
					{
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON, passing the accepted age of the
	 * saved copy in milliseconds. The outcome comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast_1586457486_db7e2b23e7_PlaylistManager.class);
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586457486_db7e2b23e7_playlist.json");
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
    /**
     * Package-visible entry that ends a fetch and shows the details. It posts to the main-thread
     * handler, so it may be called from any thread; the pending task and item are cleared first so
     * a later cancel has nothing to stop.
     */
    void startTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingAudioItem = null;
		if(handler!=null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing the progress dialog, not just dismissing it, makes onCreateDialog
					// build a new one next time.
					removeDialog(DIALOG_GET_TRACK_INFO); // will remove the "getting info" dialog
					String s;
					// Null and the shared empty instance, compared by reference, both mean no
					// stream details, so only the item title is shown.
					if(metadata==null|| metadata ==StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						s = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						// The item title, a blank line, then the stream's title when it has one.
						// Example: item "Radio 1" with stream title "Song" gives two lines joined
						// by an empty line.
						trackInfoTitle = metadata.getTitle().length()>0? item.title + newLine+ newLine + metadata.getTitle() : item.title;
						
						// Any nonzero status shows as online.
						s = getString(metadata.status !=0? R.string.metadata_status_online : R.string.metadata_status_offline);
						s += newLine;
						s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						s += newLine;
						s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						s += newLine;
						s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						s += newLine;
						s += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
                    trackInfoShoutcast = s;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this kind of item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top instead of reusing the scroll from an earlier
					// track.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					// showDialog runs onPrepareDialog, which reads the fields set above, so they
					// must be assigned first.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE and shows the message. A null or empty message skips the toast, which the
	 * options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService!=null)
			audioService.setRepeatMode(repeatMode);
		if(playlist!=null)
			playlist.repeatMode = repeatMode;

		// Save the repeat mode in the shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("emotional.intelligence.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
		if(sharedPreferences!=null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor!=null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}
		
		if(toastMessage!=null&&toastMessage.length()>0)
		{
			if(toastMessage!=null&&toastMessage.length()>0)
			{
				// One toast is made and reused, so quick repeated taps replace its text instead of
				// queueing several toasts.
				if(toast==null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if(toast!=null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String error, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(error)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns true for any non-null string that differs from lastBadHtml; null gives false.
	 * onPrepareDialog uses it to skip the metadata fetch for a uri equal to that stored value.
	 */
	private boolean isNewHtml(String html)
	{
		if(html==null)
			return false;

		return !html.equals(lastBadHtml);
	}
	private int savedColor = -536870913;
	private int savedTintColor = -536870913;
	/**
	 * Same bound and binding pair as for the cache service, guarding bindService and unbindService
	 * on the audio connection.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Gates the ringtone case in onContextItemSelected, like the notification flag above.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean alarmPermissionPending = false;
    /**
     * Obtained in onCreate; all four receivers are registered on it, so they get only broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The most recent cache refresh pass; a new start replaces the reference, and onStop cancels
     * whatever it holds.
     */
    private CacheRefreshTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController cacheStatusSource;
	/**
	 * Stores the request, explains the need, and on OK opens the system screen where the user
	 * grants write-settings access for this package. onActivityResult then continues with the
	 * storage permission step.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package scheme makes the settings screen open on this app's
								// own entry.
								intent.setData(Uri.parse("package:emotional.intelligence.dubapps"));
								startActivityForResult(intent, REQUEST_WRITE_EXTERNAL_STORAGE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}
	///////////////////////////////////
	// Timers

	private boolean blinkerOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on the
	 * main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run toggles the current time view; it does nothing while that view is not found yet.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView!=null)
			{
				timeCurrentView.setVisibility(blinkerOn? View.VISIBLE : View.INVISIBLE);
				blinkerOn = !blinkerOn;
			}
		}
	});
    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service is playing. Pausing ends the loop because nothing reposts it, and
     * onStop nulls seekBar so a pending run returns at once.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService==null)
				return;

			if(seekBar==null)
				return;
			int position = audioService.getCurrentPosition();

            // -1 means the service has no position; the bar gets -1 and the label shows "0:00"
            // instead of a formatted time.
            if(position!=-1)
			{
				seekBar.setProgress(position);
                if(timeCurrentView==null)
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                if(timeCurrentView!=null)
                    timeCurrentView.setText(TimeFormatter.formatMillis(position));
			}
			else
			{
				seekBar.setProgress(position);
                if(timeCurrentView==null)
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                if(timeCurrentView!=null)
                    timeCurrentView.setText("0:00");
			}
            if(audioService.isPlaying())
            {
                // Posted on the seek bar, so it runs on the UI thread and is dropped with the
                // view.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Last status line, kept so it can be saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Stores the text and shows it in the title view, looking the view up only when the cached
	 * reference is null.
	 */
	private void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView==null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView!=null)
        {
            trackTitleView.setText(text);
        }
    }
    /**
     * Handles the player buttons by view id. Play, pause and stop need the service; previous and
     * next fall back to moving the local playlist when the service holds another playlist.
     */
    @Override
    public void onClick(View v)
    {
        if(v!=null)
        {
            int i = v.getId();
            if(i==R.id.play)
            {
                if(audioService!=null)
                {
                    // The service gets this playlist before the PLAY intent so the track index
                    // refers to it; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", playlist !=null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                }

            }
            else if(i==R.id.pause)
            {
                if(audioService!=null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(i==R.id.stop)
            {
                if(audioService!=null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(i==R.id.prev)
            {
                // When the service plays this playlist it moves the track; otherwise only the
                // local index moves and the list redraws without starting playback.
                if(isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist!=null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(i==R.id.next)
            {
                if(isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist!=null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(i==R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL. The toast shows even when
                // there is no playlist to store the new mode in.
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                if(shuffleMode== Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode= Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
                if(playlist!=null)
                    playlist.shuffleMode = shuffleMode;
            }
            else if(i==R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
                // starts from OFF.
                Playlist.RepeatMode repeatMode = playlist!=null? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }
    /**
     * Shared by setRepeatMode so repeated mode changes reuse one toast.
     */
    private Toast toast = null;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Links this activity to AudioService. On connect it reconciles playlists, starts a cache
	 * refresh and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service, which is dereferenced and cast.
			audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
			audioBound = true;
			if(playlist!=null)
			{
				if(audioService!=null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service takes this playlist. If it holds the same playlist, this
					// activity adopts the service's instance so both share index and state; a
					// different playlist in the service is left alone.
					if(servicePlaylist==null||servicePlaylist.size()==0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    else
                    {
                        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                        if(samePlaylist)
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if(adapter!=null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
					}
					// The cache state is reconciled again now that the service's current track is
					// known.
					cacheTask = new CacheRefreshTask();
					if(cacheTask!=null)
						cacheTask.execute();
					// A track from the launching intent wins over the generic pending auto-play;
					// both are cleared so a later reconnect does not start playback again.
					if(autoPlayTrack>=0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending=false;
					}
					else if(autoPlayPending)
					{
						playTrack(0);
						autoPlayPending=false;
					}
				}
			}
			// The goto-current-track item depends on the service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
		}
	};

    /**
     * Links to AudioCacheService. On connect it points the service at the shared cache file, folds
     * this list's own cache file into it, and gives the adapter the controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Switching comes before merging, so the list-specific entries are added into the
            // shared file.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast_1586457486_db7e2b23e7_cache.dat");
            boolean samePlaylist = false;
            if(audioService!=null&&playlist!=null)
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // The service only uses the cache when it plays this same playlist.
            if(samePlaylist)
            {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter!=null)
            {
                adapter.setCacheController(audioCacheService);
            }

            // A fresh pass reconciles the cache entries now that the service is available.
            cacheTask = new CacheRefreshTask();
            if(cacheTask!=null)
                cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The adapter loses the controller so rows stop reading download state from a gone
            // service.
            cacheBound = false;
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter!=null)
            {
                adapter.setCacheController((AudioCacheController)null);
            }
        }
    };

	/**
	 * True only when the service exists, this playlist exists and the service holds a playlist
	 * that isSameAs this one.
	 */
	private boolean isPlaylistActive()
	{
		if(audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist()))
			return true;
		return false;
	}
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Starts playback of one row. It sets the local index, gives the service the playlist and
     * sends PLAY with the index, adding SEEK_TO from the cache's saved progress so playback
     * resumes. Example: saved progress 90000 is sent as the seek target; a negative value sends
     * none.
     */
    private void playTrack(int position)
    {
        if(playlist !=null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        // The item comes from the adapter, so nothing plays before the adapter has a playlist.
        if(adapter!=null)
            item = (AudioItem)adapter.getItem(position);

        if(item!=null&&audioService!=null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", position);
            if(audioCacheService!=null)
            {
                int progress = audioCacheService.getProgress(item.uri);
                if(progress>=0)
                {
                    intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropping the cached view makes setStatusText look the title view up again.
            trackTitleView = null;
            // Binds with the same PLAY intent when no binding exists yet, so audioConnection still
            // receives the service.
            if(!audioBound)
            {
                audioBinding=true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
	    return "Podcast";
    }
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1586457486_db7e2b23e7_activity_title);
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, reads the auto-play extra, then
	 * either asks the manager for the playlist or builds it from resources. Finally it routes
	 * volume keys to music, loads the content ad and records the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586457486_db7e2b23e7_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The theme index is looked up only while it still holds the -1 sentinel.
		if(themeIndex==-1)
			themeIndex = ThemeHelper.getIndex(this, getClass().getName());

		boolean trackInfoActive;
		// A saved pending item means a fetch was underway, so the info dialog counts as active
		// even if it was not yet showing.
		if(savedInstanceState!=null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoActive;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingAudioItem!=null)
				trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText!=null)
				setStatusText(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if(intent!=null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Skipped while the manager is already loading or expanding, since its broadcast will
		// deliver the playlist.
		if(!Podcast_1586457486_db7e2b23e7_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586457486_db7e2b23e7_track_types,
					R.array.Podcast_1586457486_db7e2b23e7_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// With no info dialog open the saved copy may be up to 86,400,000 ms (24 hours)
				// old; with one open the age limit is 0.
				loadPlaylist(!trackInfoShowing&&!trackInfoActive? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as expandPlaylist uses for this playlist.
				builder.id = "Podcast_1586457486_db7e2b23e7/podcast_playlist_5";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Podcast_1586457486_db7e2b23e7_track_files,
						R.array.Podcast_1586457486_db7e2b23e7_track_titles,
						R.array.Podcast_1586457486_db7e2b23e7_track_descriptions,
						R.array.Podcast_1586457486_db7e2b23e7_track_types);
				// The built playlist starts manual, with the current shuffle order and repeat off.
				resourceBuilder.triggerType = Playlist.TriggerType.MANUAL;
				resourceBuilder.shuffleMode = currentPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7_Episode";
				playlist = resourceBuilder.build();
				loadAdapter();
			}
		}
		else
		{
			// Only a fresh start works out expandability here; after recreation the bundle has
			// already restored it.
			if(savedInstanceState==null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1586457486_db7e2b23e7_track_types,
						R.array.Podcast_1586457486_db7e2b23e7_track_files);
			}
			// An expansion in progress shows the spinner now or, without the menu, marks it to
			// start later.
			if(Podcast_1586457486_db7e2b23e7_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// displayRotation stays -1 when no default display is returned.
		if(display!=null)
			displayRotation = display.getRotation();
	}

	/**
	 * A delayed ad load fills the same content ad layout as onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any detail fetch with interruption and drops the service reference before teardown.
	 */
	@Override
	public void onDestroy()
	{
		if(pendingTask!=null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the fetch, dialog and refresh state under the keys onCreate reads. The scroll offset
	 * is written only when the info dialog is showing, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingAudioItem!=null)
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if(trackInfoShowing&&trackInfoView!=null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    /**
     * Builds each managed dialog once; it is reused until removeDialog. Cancelling the progress
     * dialog cancels the fetch and removes the dialog so the next request starts fresh.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(pendingTask!=null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState both work on
                // this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so saved state records the
                                // dialog as closed.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                        
                break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
    /**
     * For the info dialog, fills the title and shows each of the artist, album, year, stream and
     * description rows only when its text is non-empty. For the progress dialog, starts the task
     * that fetches details for pendingAudioItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				if(trackInfoShowing&&trackInfoView!=null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView!=null)
					{
						// An empty or null title shows the no-title placeholder.
						textView.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0? trackInfoTitle: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist!=null&&trackInfoArtist.length()>0)
					{
						if(heading!=null)
							heading.setVisibility(View.VISIBLE);
						if(line!=null)
							line.setVisibility(View.VISIBLE);
						if(textView!=null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null)
							heading.setVisibility(View.GONE);
						if(line!=null)
							line.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0)
					{
						if(heading!=null)
							heading.setVisibility(View.VISIBLE);
						if(line!=null)
							line.setVisibility(View.VISIBLE);
						if(textView!=null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null)
							heading.setVisibility(View.GONE);
						if(line!=null)
							line.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear!=null&&trackInfoYear.length()>0)
					{
						if(heading!=null)
							heading.setVisibility(View.VISIBLE);
						if(line!=null)
							line.setVisibility(View.VISIBLE);
						if(textView!=null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null)
							heading.setVisibility(View.GONE);
						if(line!=null)
							line.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0)
                    {
                        if(heading!=null)
                            heading.setVisibility(View.VISIBLE);
                        if(line!=null)
                            line.setVisibility(View.VISIBLE);
                        if(textView!=null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading!=null)
                            heading.setVisibility(View.GONE);
                        if(line!=null)
                            line.setVisibility(View.GONE);
                        if(textView!=null)
                            textView.setVisibility(View.GONE);
                    }
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription!=null&&trackInfoDescription.length()>0)
					{
						if(heading!=null)
							heading.setVisibility(View.VISIBLE);
						if(line!=null)
							line.setVisibility(View.VISIBLE);
						if(textView!=null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView!=null)
							{
								// Posted so the scroll runs after layout; before layout the view
								// has no content height to scroll into.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading!=null)
							heading.setVisibility(View.GONE);
						if(line!=null)
							line.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = pendingAudioItem;
				if(item!=null)
				{
					// Live streams fetch stream metadata unless their uri equals lastBadHtml, in
					// which case the dialog opens with no stream details.
					if(item.streamType.isLive())
					{
						if(isNewHtml(item.uri))
						{
							pendingAudioItem = item;
							Podcast1586457486Db7e2b23e7MetadataListener listener = new Podcast1586457486Db7e2b23e7MetadataListener(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							pendingTask = metadataTask;
							metadataTask.execute(item.uri);
						}
						else
						{
							startTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingAudioItem = item;
						Podcast1586457486Db7e2b23e7TrackInfoListener listener = new Podcast1586457486Db7e2b23e7TrackInfoListener(this, item);

						// Bundled assets are read through an asset file descriptor; any other item
						// is fetched by its uri.
						if(item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try
							{
								String fileName = item.uri;
								String folder = playlist.folder;
								// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
								// a null or empty folder opens "ep1.mp3".
								String filePath = folder!=null&&!"".equals(folder)? folder+"/"+fileName: fileName;
								assetTask.execute(getAssets().openFd(filePath));
							}
							catch(IOException e)
							{
								// On failure the fetch is dropped and the fallback runnable is
								// posted for the item.
								e.printStackTrace();
								pendingTask = null;
								pendingAudioItem = null;
								if(handler!=null)
								{
									handler.post(new Podcast1586457486Db7e2b23e7TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
							pendingTask = htmlTask;
							htmlTask.execute(item.uri);
						}
					}
				}
				else if(handler!=null)
				{
					// Without a pending item the failure runnable is posted instead.
					handler.post(new Podcast1586457486Db7e2b23e7TrackInfoFailure(this));
				}
				break;
		}
	}
	/**
	 * Keeps the share item only when shareMenuVisible and the refresh item only when
	 * refreshNeeded. The refresh item is stored so startRefreshAnimation can put the spinner on
	 * it, and a start deferred before the menu existed runs here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem!=null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem!=null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
		}

		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Handles toolbar items; any item not marked handled also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        int itemId = item.getItemId();
        boolean handled = false;
        switch(itemId)
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled=true;
                break;
            // Repeat items count as handled only when a playlist exists; they pass a null message,
            // so no toast appears.
            case R.id.repeat_mode_off:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled=true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                break;
            // The shuffle items are not marked handled, so super also receives them.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if(playlist!=null)
                    playlist.shuffleMode = shuffleMode;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if(playlist!=null)
                    playlist.shuffleMode = shuffleMode;
                break;
            case R.id.goto_current_track:
                boolean found = false;
                // The episode screen opens only when the service plays this playlist and a current
                // index is set; the playlist is published through the manager just before starting
                // it.
                if(playlist!=null&&audioService!=null)
                {
                    boolean suitable = playlist.isSameAs(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if(suitable&&track!=-1)
                    {
                        found = true;
                        intent = new Intent(this, Podcast_1586457486_db7e2b23e7_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);

                        Podcast_1586457486_db7e2b23e7_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if(!found)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so it can be restored when the new
                // playlist arrives.
                saveListState();
                expandPlaylist();
                handled=true;
                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(audioService!=null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Builds share text from the service when it is active: listening_to of the
            // now-playing text, then a space and the item uri. Otherwise it uses the local current
            // item through buildShareText, and finally the theme label if everything is empty.
            case R.id.share:
                intent = null;

                String message = "";
                if(audioService!=null&&audioService.isActive())
                {
                    String text = audioService.getNowPlayingText();
                    // Now-playing text equal to the no-track string is left out, leaving only the
                    // uri.
                    if(text!=null&&text.length()>0&&!text.equals(getString(R.string.no_track)))
                        message += getString(R.string.listening_to, text);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem!=null)
                    {
                        if(message.length()>0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if(playlist!=null&&playlist.getCurrentIndex()!=-1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildShareText(audioItem);
                }
                if(message.length()==0)
                {
                    message += getString(R.string.listening_to, ThemeHelper.getLabel(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);


                if(intent!=null)
                    startActivity(intent);
                handled = true;
                break;
        }
        return handled||super.onOptionsItemSelected(item);
    }

	/**
	 * Shows goto-current-track under the same test as its handler: the service holds this playlist
	 * and a current index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if(gotoTrackMenuItem!=null)
		{
			boolean enable = false;
			if(playlist!=null&&audioService!=null)
			{
				boolean suitable = playlist.isSameAs(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				enable = suitable&&track!=-1;
			}
			gotoTrackMenuItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, the manager's stored status decides: EXPANDED expands again, SAVED
	 * reloads the saved copy if it is at most 24 hours old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast_1586457486_db7e2b23e7_PlaylistManager.readStatus(this);
			if(status==PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status==PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Marks that this instance is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Reads the player mode, binds the audio service and starts then binds the cache service,
	 * unless bindings already exist. Each receiver is registered only while its field is null, so
	 * a repeat onStart does not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if(!audioBound && !audioBinding)
		{
			audioBinding=true;
			Intent audioIntent = new Intent("emotional.intelligence.dubapps.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound&&!cacheBinding)
		{
			cacheBinding=true;
			// startService comes before bindService, so the cache service keeps running after this
			// activity unbinds.
			Intent cacheIntent = new Intent("emotional.intelligence.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class); startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else if(cacheBound&&audioCacheService!=null)
		{
			// With the cache already bound, the shared file is selected and merged again, as on
			// connect.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1586457486_db7e2b23e7_cache.dat");
		}
        if(cacheReceiver==null)
        {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver!=null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if(audioServiceReceiver==null)
        {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver==null)
        {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("emotional.intelligence.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver==null)
        {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver!=null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    /**
     * Saves and tears down in order: saving an expandable playlist, cancelling the cache pass,
     * unbinding audio, detaching the cache controller, asking the cache to save, unbinding the
     * cache, unregistering receivers and dropping view references.
     */
    @Override
	public void onStop()
	{
		super.onStop();
		// Only expandable playlists are saved, and not while the manager is already saving or
		// expanding.
		if(playlistExpandable&&!Podcast_1586457486_db7e2b23e7_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
        if(cacheTask!=null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(audioBound||audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter!=null)
			adapter.setCacheController((AudioCacheController)null);
		// The save request gets the service before the field is cleared a few lines below, so this
		// order must stay.
		AudioCacheService.requestSave(this, audioCacheService);
        if(cacheBound||cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if(cacheReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
        }
        if(audioServiceReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar ends the progress loop, and the views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * The toolbar color is kept unless the swatch reports -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if(color!=-1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint()
    {
	}

	private Playlist playlist;

    /**
     * Lowercases the type name, giving "podcast_event".
     */
    private static String eventPrefix()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	/**
	 * Background pass that reconciles each playlist item's cache entry with network state, the
	 * files on disk and the service's current track. It returns whether any entry changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheRefreshTask()
        {
        }
        @Override
        protected Boolean doInBackground(Void[] params)
        {
            boolean refresh = false;
            // The services as bound when the pass starts; onStop and onDestroy clear the fields.
            final AudioCacheService audioCacheService = Podcast_1586457486_db7e2b23e7.this.audioCacheService;
            final AudioService audioService = Podcast_1586457486_db7e2b23e7.this.audioService;
            if(playlist != null&&audioCacheService!=null)
            {
                // Network state is read once per pass, so all items are judged against the same
                // values.
                boolean wifi = NetworkChecker.isWifiConnected();
                boolean mobile = NetworkChecker.isMobileConnected();
                if(audioService!=null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.none() stands in so no item
                    // counts as the current track.
                    AudioItem current = samePlaylist? audioService.getCurrentItem(): AudioItem.none();
                    int size = playlist.size();
                    // isCancelled is checked on each step, so onStop's cancel ends the pass early.
                    for(int i = 0; i<size&&!isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item!=null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(current);
                            if(audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A retained entry loses retained when wifi is off, the cache
                                // service is missing, the file name is null or empty, or the file
                                // no longer exists.
                                if(cacheItem.retained) // retained
                                {
                                    boolean ok = true;
                                    if(ok&&(!wifi ||audioCacheService==null||cacheItem.fileName==null||cacheItem.fileName.length()<=0||!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        ok=false;
                                    if(!(ok))
                                    {
                                        audioCacheService.setRetained(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if(cacheItem.state ==CacheItem.CacheState.DOWNLOADED) // not retained
                                {
                                    boolean ok = true;
                                    if(ok&&(!wifi ||audioCacheService==null||cacheItem.fileName==null||cacheItem.fileName.length()<=0||!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        ok=false;
                                    if(ok)
                                    {
                                        audioCacheService.setRetained(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On a mobile connection, queued remote items that are not live
                                // streams start downloading.
                                if(mobile && cacheState==CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isRemote()&&!item.streamType.isLive())
                                    {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING
                                        ||cacheState==CacheItem.CacheState.STREAMING)
                                        &&(!samePlaylist||!currentTrack))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if(samePlaylist && currentTrack)
                            {
                                CacheItem.CacheState newState = null;
                                if(audioService.isPlaying())
                                {
                                    newState = audioService.isStreaming()? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if(audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if(newState!=null)
                                {
                                    audioCacheService.setStatus(uri, newState);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the retained and downloaded checks run,
                    // since no current track is known.
                    int size = playlist.size();
                    for(int i = 0; i<size&&!isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item!=null)
                        {
                            String uri = item.uri;
                            if(audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if(cacheItem.retained) // retained
                                {
                                    boolean ok = true;
                                    if(ok&&(!wifi ||audioCacheService==null||cacheItem.fileName==null||cacheItem.fileName.length()<=0||!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        ok = false;
                                    if(!(ok))
                                    {
                                        audioCacheService.setRetained(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if(cacheItem.state ==CacheItem.CacheState.DOWNLOADED) // not retained
                                {
                                    boolean ok = true;
                                    if(ok&&(!wifi ||audioCacheService==null||cacheItem.fileName==null||cacheItem.fileName.length()<=0||!new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        ok = false;
                                    if(ok)
                                    {
                                        audioCacheService.setRetained(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(playlist!=null&&audioCacheService==null)
            {
                // Cache service not connected.
            }

            return refresh;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean refresh)
        {
            // A cancelled pass, or one that changed nothing, leaves the list alone.
            if(!isCancelled()&&refresh &&recyclerView!=null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	/**
	 * Creates the adapter on first use or gives the existing one the new playlist and cache
	 * controller, restores the scroll position, then handles a waiting auto-play. Auto-play needs
	 * both the playlist and the service and is cleared after one try.
	 */
	private void loadAdapter()
	{
		if(recyclerView==null)
			return;

		if(recyclerView.getAdapter()==null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586457486_db7e2b23e7));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null)
			{
				adapter.setPlaylist(playlist);
				if(audioCacheService!=null)
					adapter.setCacheController(audioCacheService);
			}
		}

		// Restore the scroll position.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if(autoPlayTrack>=0){
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist): it plays when the
                // service is stopped, or paused on another playlist. Example: paused on this same
                // playlist, nothing starts.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending=false;
            } else if(autoPlayPending){
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist){
                    playTrack(0);
                }
                autoPlayPending=false;
            }
        }
    }
    /**
     * Falls back from the activity's playlist, then to the service, then to SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistOrder()
	{
		Playlist.ShuffleMode mode = null;
		if(mode==null)
		{
			if(playlist!=null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if(audioService!=null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the stored first row, 0 when none was stored.
	 */
	private void restoreScrollPosition()
    {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager!=null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }
    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. When no row is fully visible the index is -1 and 0 is stored instead.
     */
    private void saveListState()
    {
        if(layoutManager!=null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == -1) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the player state and the current track index.
                    if(playlist!=null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        int i = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", i);
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Checks in turn for mounted storage, a playlist, a valid index, a track that is not a live
	 * stream, and telephony for ringtones. Only then does it hand the item, folder and sound type
	 * to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setRingtone(int position, int type)
	{
		if(isStorageMounted())
		{
			if(playlist!=null)
			{
				AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
				if(item!=null)
				{
					if(item.streamType.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						if(!hasTelephony()&&type==RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("emotional.intelligence.dubapps.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("emotional.intelligence.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("emotional.intelligence.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String ringtoneTypeName(int type)
	{
		int i;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				i = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:
				i = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:
				i = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(i);
	}
	/**
	 * Builds one row's context menu. Each entry uses the track position as item id and the action
	 * as group id, which onContextItemSelected reads back. Playback and download entries need the
	 * cache service; share and track info are added for every valid row.
	 */
	@Override
	public void populateTrackMenu(ContextMenu menu, int position)
	{
		if(playlist!=null&&playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item!=null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService!=null)
			{
				// Non-remote items, local files and downloaded items get playback controls; remote
				// items not yet downloaded get download and stream choices.
				if(item==null||!item.isRemote()||item.isLocalFile()||audioCacheService.isDownloaded(item.uri))
				{
					boolean currentTrack = audioService !=null&& playlist.isSameAs(audioService.getPlaylist());
					boolean isPlaying = currentTrack&&playlist.isCurrent(position);
					AudioService.PlaybackState playbackState = playlist.state;
					// isPlaying means this row is the current track of the playlist the service
					// holds; playing also needs the Playing state, and Play is offered unless both
					// hold.
					boolean playing = isPlaying&& playbackState == AudioService.PlaybackState.Playing;
					if(!isPlaying||!playing)
					{
						menu.add(MENU_GROUP_PLAY_ID, position, 0, R.string.audio_context_menu_play);
					}
					if(isPlaying)
					{
						if(playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE_STREAM, position, 0, R.string.audio_context_menu_pause);
						}
						if(playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP_STREAM, position, 0, R.string.audio_context_menu_stop);
						}
                        // Rewind appears only past the start: the live position for the current
                        // track, otherwise the saved cache progress.
                        if(audioService!=null && (audioService.getCurrentPosition()>0))
						{
							menu.add(MENU_GROUP_REWIND_STREAM, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if(audioCacheService.getProgress(item.uri)>0)
						{
							menu.add(MENU_GROUP_REWIND_STREAM, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if(item!=null&&audioCacheService.isDownloaded(item.uri))
					{
						menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
					}
				}
				else
                {
                    boolean currentTrack = audioService !=null&& playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlaying = currentTrack&&playlist.isCurrent(position);

                    if(downloadMenuEnabled)
                    {
						String uri = item.uri;
						CacheItem.CacheState state = audioCacheService!=null? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						boolean allowDownload = state!=CacheItem.CacheState.QUEUED&&state!=CacheItem.CacheState.DOWNLOADING&&state!=CacheItem.CacheState.DOWNLOADED&&state!=CacheItem.CacheState.PLAYING;
						if(allowDownload)
                        {
                            if(audioCacheService.getStatus(item.uri)!= CacheItem.CacheState.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean cancelDownloadAllowed = audioCacheService!=null&&audioCacheService.getStatus(uri)==CacheItem.CacheState.DOWNLOADING;
                    if(cancelDownloadAllowed)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheItem.CacheState state = audioCacheService!=null? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
                    // Stream-only is hidden while the item streams, downloads, is downloaded or
                    // plays.
                    boolean allowStreaming = state!=CacheItem.CacheState.STREAMING&&state!=CacheItem.CacheState.DOWNLOADING&&state!=CacheItem.CacheState.DOWNLOADED&&state!=CacheItem.CacheState.PLAYING;
                    if(allowStreaming)
                    {
                        menu.add(MENU_GROUP_STREAM_ONLY, position, 0, R.string.audio_context_menu_stream);
                    }
                    if(isPlaying&&audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE_STREAM, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need the current track to be playing or paused in the
                    // service; otherwise rewind follows the saved progress.
                    if(isPlaying&&(audioService.isPlaying()||audioService.isPaused()))

                    {
                        menu.add(MENU_GROUP_STOP_STREAM, position, 0, R.string.audio_context_menu_stop);
                        if(audioService!=null&&audioService.getCurrentPosition()>0)
                        {
                            menu.add(MENU_GROUP_REWIND_STREAM, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if(audioCacheService.getProgress(item.uri)>0)
                        {
                            menu.add(MENU_GROUP_REWIND_STREAM, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
				}
			}
			// Share needs shareEnabled; track info is always offered.
			if(shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			menu.add(TRACK_INFO, position, 0, R.string.track_info_dialog_title);
		}
	}
    /**
     * The group id picks the action and the item id is the track position set in
     * populateTrackMenu; an item id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();

		if(trackIndex==-1)
			return super.onContextItemSelected(item);
		switch(groupId)
		{
			// The three set-sound cases act only while their pending flag is true. Without
			// write-settings access they ask for it first, and onActivityResult later continues
			// with the storage step.
			case MENU_ID_SET_RINGTONE:
				if(ringtonePermissionPending)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(MENU_ID_SET_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettings(MENU_ID_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case MENU_ID_SET_NOTIFICATION_SOUND:
				if(notificationPermissionPending){
					if(canWriteSettings())
					{
						requestStoragePermission(MENU_ID_SET_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettings(MENU_ID_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case MENU_ID_SET_ALARM_SOUND:
				if(alarmPermissionPending){
					if(canWriteSettings())
					{
						requestStoragePermission(MENU_ID_SET_ALARM_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettings(MENU_ID_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			// Builds share text for the chosen row and falls back to the theme label when the text
			// is empty.
			case MENU_ID_SHARE:
				if(shareEnabled)
				{
					intent = null;

					if(playlist!=null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem!=null)
						{
							String message = buildShareText(audioItem);
							if(message.length()==0)
							{
								message += getString(R.string.listening_to, ThemeHelper.getLabel(this,
										themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent!=null)
						startActivity(intent);
				}
				break;
			// Only remote items that are not live streams can be downloaded. Download-and-play
			// sends a PendingIntent for playing this row with a fresh request code, either
			// straight to the bound cache service or in a DOWNLOAD intent when it is not bound.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if(playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null&&audioItem.isRemote()&&!audioItem.streamType.isLive())
                    {
                        int requestCode = RequestCodeSource.next();
                        PendingIntent action = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if(action!=null)
                        {
                            if(audioCacheService!=null)
                            {
                                audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, action);
                            }
                            else
                            {
								intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", audioItem.uri);
								intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", true);
								intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT", action);

                                startService(intent);
                            }
							eventPrefix();
							getActivityTitleForAnalytics();
						}
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same checks as download-and-play, but with autoplay false and no play intent.
            case MENU_GROUP_DOWNLOAD_ONLY:
                if(playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null&&audioItem.isRemote()&&!audioItem.streamType.isLive())
                    {
                        if(audioCacheService!=null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                        else
                        {
							intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", audioItem.uri);
							intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false);
							startService(intent);
                        }
                    }
                }
                break;
			// Cancelling works only through the bound cache service; without it nothing happens.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if(playlist!=null&&audioCacheService!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
						audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
			case MENU_GROUP_STREAM_ONLY:
                // fall through to play
            case MENU_GROUP_PLAY_ID:
                // Play and stream-only both start the row through playTrack.
                playTrack(trackIndex);
                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_STREAM:
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track.
				if(audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrent(trackIndex))
				{
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP_STREAM:
				if(audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrent(trackIndex))
				{
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_REWIND_STREAM:
				// The current track seeks to 0 and also has its saved progress reset. Another
				// track only has its saved progress reset, which needs the cache service; the list
				// redraws when either happened.
				if(audioService!=null&&playlist!=null)
				{
					boolean loadCacheView = false;
					if(playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrent(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if(audioCacheService!=null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						loadCacheView = true;
					}
					else if(audioCacheService!=null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						loadCacheView = true;
					}
					if(loadCacheView)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if(playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        // Deletes through the bound service, or with a DELETE intent to the cache
                        // service when it is not bound.
                        if(audioCacheService!=null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
							intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", audioItem.uri);
							startService(intent);
                        }
                    }
                }
                break;
            case TRACK_INFO:
				if(playlist!=null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem!=null)
					{
						// Display track info.
						pendingAudioItem = audioItem;
						// pendingAudioItem is set before showDialog because onPrepareDialog reads
						// it to start the fetch.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
    /**
     * Group ids 11 to 19 name the playback and download actions; together with 1 to 3, 4 and 6
     * above they must stay distinct so each group maps to one case.
     */
    private static final int MENU_GROUP_PLAY_ID = 15;
    private static final int MENU_GROUP_STREAM_ONLY = 14;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_PAUSE_STREAM = 16;
    private static final int MENU_GROUP_STOP_STREAM = 17;
    private static final int MENU_GROUP_REWIND_STREAM = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_SHARE = 4;

	@Override
	public void onResume()
	{
		super.onResume();

	}
	/**
	 * Reacts to cache service broadcasts: redraws on status change, restarts the refresh pass when
	 * a cache file loads, and shows deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();
			if("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				if(uri!=null&&uri.length()>0)
				{
					if(playlist!=null)
						playlist.indexOfUri(uri);
				}
			}
			else if("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				if(uri!=null&&uri.length()>0)
				{
					if(playlist!=null)
						playlist.indexOfUri(uri);
				}
			}
			else if("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
				if(uri!=null&&uri.length()>0)
				{
					// The deletion toast shows only when the uri belongs to this playlist.
					if(playlist!=null&&playlist.indexOfUri(uri)!=-1)
					{
						String text = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast_1586457486_db7e2b23e7.this, text, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
				// Only loads of the shared cache file or this list's own cache file trigger a new
				// pass and redraw.
				if(filename!=null&&(filename.equals("audio_cache.dat")
						||filename.equals("Podcast_1586457486_db7e2b23e7_cache.dat")))
				{
					cacheTask = new CacheRefreshTask();
					if(cacheTask!=null)
						cacheTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
				if(errorText!=null&&errorText.length()>0)
				{
					// Error text from the cache service is shown only when non-empty.
					Toast.makeText(Podcast_1586457486_db7e2b23e7.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: installs loaded or expanded playlists, expands
	 * when nothing is loaded, and stops the spinner on expansion end or error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old playlist before it is replaced: true when the service
				// holds no playlist or the same one.
				boolean playTrack = false;
				if(audioService!=null&&(audioService.getPlaylist()==null
						||audioService.getPlaylist().isSameAs(playlist)))
				{
					playTrack = true;
				}
				// Every playlist received here gets repeat OFF and keeps the current shuffle
				// order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();

				Playlist newPlaylist = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setPlaylistFrom runs before loadAdapter, so the service's index and state
					// are moved onto the new playlist first.
					setPlaylistFrom(playlist);
					loadAdapter();
					// A loaded playlist is saved back here, while the expanded case below is not,
					// since expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if(playTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved could be loaded, so the playlist is expanded from resources.
				expandPlaylist();
			}
			else if("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playTrack = false;
				if(audioService!=null&&(audioService.getPlaylist()==null
						||audioService.getPlaylist().isSameAs(playlist)))
				{
					playTrack = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();

				Playlist newPlaylist = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist!=null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFrom(playlist);
					loadAdapter();

					if(playTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent.getStringExtra("emotional.intelligence.dubapps.PlaylistManager.extra.STATUS");
				if(strStatus!=null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Moves the service's current track and state onto a new playlist and gives it to the service.
	 * If the service's playlist is not equal to this activity's and not the same as the new one,
	 * it returns without changes. Example: the service plays uri X with its index at -1, and the
	 * new playlist holds X at 5, so index 5 becomes current.
	 */
	private void setPlaylistFrom(Playlist newPlaylist)
	{
		if(audioService!=null&&newPlaylist!=null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist!=null)
			{
				Playlist.prepare();
				// When the service playlist equals this activity's one, the index search is
				// skipped and only the state is copied.
				if(!currentPlaylist.isEqualTo(playlist))
				{
					if(!currentPlaylist.isSameAs(newPlaylist))
						return;

					int index = currentPlaylist.getCurrentIndex();
					// The service's own index is kept only when it points at the item actually
					// playing; otherwise the item is searched in the new playlist, first by item
					// and then by uri.
					if(index==-1||!AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem!=null)
						{
							index = newPlaylist.indexOfItem(audioItem);
							if(index==-1)
								index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.state = audioService.getState();
			}

			// A service with no playlist simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Publishes a playlist with this list's id and modes, built without resource arrays, then asks
	 * the manager to expand the four resource arrays and save the result to the JSON file.
	 * PLAYLIST_EXPANDED or ERROR ends the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast_1586457486_db7e2b23e7_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1586457486_db7e2b23e7/podcast_playlist_5";
		builder.triggerType = Playlist.TriggerType.MANUAL;
		builder.shuffleMode = currentPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7_Episode";
		Podcast_1586457486_db7e2b23e7_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_files);
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_titles);
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_descriptions);
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_types);
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586457486_db7e2b23e7_playlist.json");
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * With the refresh item present the spinner goes on now; otherwise refreshAnimating defers it
	 * to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem!=null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_spinner);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}
	/**
	 * Clears the spinner and any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem!=null)
			refreshMenuItem.setActionView(null);
		refreshAnimating = false;
	}
	/**
	 * The SAVE intent carries only the file name; the playlist to save goes through
	 * setCurrentPlaylist just before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast_1586457486_db7e2b23e7_PlaylistManager.class);
		intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586457486_db7e2b23e7_playlist.json");
		Podcast_1586457486_db7e2b23e7_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	//////////////////////////////////
	// AudioServiceReceiver: receives broadcasts from AudioService about audio playback.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the list, seek bar and status line from playback broadcasts.
		 */
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so another list's
			// playback leaves this screen unchanged.
			if(!isPlaylistActive())
				return;

			if("emotional.intelligence.dubapps.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("emotional.intelligence.dubapps.extra.STATE");
				int type = intent.getIntExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates need the seek bar; the time label is looked up on first use.
				if(seekBar!=null)
				{
					int seekPosition = intent.getIntExtra("emotional.intelligence.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
                    if(timeCurrentView==null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);

                    if(timeCurrentView!=null)
                    {
                        String formattedTime = TimeFormatter.formatMillis(seekPosition);
                        timeCurrentView.setText(formattedTime);
                    }
                }
            }
            else if("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("emotional.intelligence.dubapps.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
                // Playback errors replace the status line in the title view.
                if(errorText!=null)
                    setStatusText(errorText);

            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are received and no
     * action is taken.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, Intent intent)
        {
            String action = intent.getAction();

            if("emotional.intelligence.dubapps.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("emotional.intelligence.dubapps.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

	////////////////////////////
	// TrackListCallbacks Interface methods

	@Override
	public void onTrackClicked(int index)
	{
		// Negative indexes are ignored. Otherwise it opens the episode screen for the row,
		// clearing any copy above it, publishes the playlist through the manager and launches
		// through the ad helper.
		if(index<0)
			return;

		Intent intent;
		intent = new Intent(this, Podcast_1586457486_db7e2b23e7_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast_1586457486_db7e2b23e7_PlaylistManager.setCurrentPlaylist(playlist);

		AdLaunchAction action = new AdLaunchAction(this, intent);
		AdHelper.launchWithAd(this, action);
	}
}
