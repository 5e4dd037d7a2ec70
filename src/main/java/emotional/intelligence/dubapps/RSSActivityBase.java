/*
 * Base screen that lists one RSS feed's stored items and refreshes them through RssService. Both
 * onCreate and onResume call loadFeed, which makes sure a channel row exists for feedUrl and, when
 * the last update is more than five minutes old or a refresh is forced, registers a response
 * receiver and starts the service. Broadcasts with the FEED_STARTING and FEED_PROCESSED actions
 * whose URL extra matches feedUrl drive the refresh spinner, and a finished broadcast stamps the
 * channel's last_update. A cursor loader with id 1 feeds this channel's items to the list, while
 * subclasses supply the URL, click behaviour, detail screen and refresh hooks.
 */
package emotional.intelligence.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

abstract public class RSSActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, FeedItemAdapter.OnRowClickListener, FeedItemAdapter.OnShareClickListener {

    /**
     * Stays -1 until resolved; onCreate asks ThemeHelper only while it is still -1, so a value a
     * subclass sets before onCreate is kept.
     */
    int feedListTitle = -1;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean refreshPending;
    /**
     * This screen's feed URL. Both receivers match broadcasts against this value.
     */
    private String feedUrl;
    /**
     * Set by loadFeed from the channel URI and used by the item query, the detail intent and the
     * last_update updates; it stays -1 if the channel row cannot be read.
     */
    private long channelId = -1;
    /**
     * Non-null means a refresh is in flight, and loadFeed does nothing while it is set, so
     * repeated calls cannot start a second service request for the same refresh.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;

    /**
     * Called from both onCreate and onResume; the null check keeps that pair from registering the
     * receiver twice, and onPause clears it again.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public enum ItemClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    protected abstract ItemClickAction getItemClickAction();

    @Override
    public final void onRowClicked(Cursor cursor, int position) {
        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            // Both in-app actions open the detail activity and differ only in the OPEN_LINK_IN_APP
            // extra; the browser action leaves intent null, so the extras and launch below are
            // skipped.
            switch (getItemClickAction()) {
                case SHOW_RSS_CONTENT: {
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                }
                case OPEN_LINK_IN_APP: {
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                }
                case OPEN_LINK_IN_BROWSER: {
                    try {
                        BrowserHelper.openUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            if (intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeHelper.resolveTitle(this, feedListTitle));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());
                // A missing detail activity is ignored without feedback, unlike the browser case
                // which shows a toast.
                try {
                    ActivityHelper.launch(this, intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    public final void loadFeed(boolean forceFeedUpdate) {
        // Skips work while a refresh is pending or when the subclass gave no feed URL.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            ContentValues channelValues = new ContentValues();
            channelValues.put("title", feedUrl);
            channelValues.put("link", feedUrl);
            // The URI returned by the insert is queried next, and its trailing id becomes
            // channelId.
            Uri channelUri = resolver.insert(FeedContract.Channels.CONTENT_URI, channelValues);
            String formattedNow = DateParser.formatNow();
            Cursor channelCursor = resolver.query(channelUri, null, null, null, null);
            boolean needRssUpdate = false;
            // If the channel row cannot be read, needRssUpdate stays false and no refresh starts.
            if (channelCursor != null && channelCursor.moveToFirst()) {
                channelId = ContentUris.parseId(channelUri);
                // Unless forced, a refresh is needed only once last_update plus five minutes is
                // before now; for example last_update 10:00 gives 10:05, so at 10:03 compare is
                // positive and nothing happens, while at 10:06 it is negative and a refresh
                // starts.
                if (!forceFeedUpdate) {
                    String lastUpdate = channelCursor.getString(channelCursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate != null && !lastUpdate.equals("")) {
                        Date updateTime = DateParser.parse(lastUpdate);
                        if (updateTime != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(updateTime);
                            cal.add(Calendar.MINUTE, 5);
                            Date lastAllowedUpdate = cal.getTime();
                            Date now = DateParser.parse(formattedNow);
                            // Starting at -1 means that if either date fails to parse, the refresh
                            // goes ahead.
                            int compare = -1;
                            if (lastAllowedUpdate != null && now != null) {
                                compare = lastAllowedUpdate.compareTo(now);
                            }
                            needRssUpdate = (compare < 0);
                        } else {
                            needRssUpdate = true;
                        }
                    } else {
                        needRssUpdate = true;
                    }
                } else {
                    needRssUpdate = true;
                }
                channelCursor.close();
            }
            if (needRssUpdate) {
                //Start the refresh indication
                if (!forceFeedUpdate) {
                    onRefreshStarted();
                }
                // The receiver is registered before the service is started, so a FEED_PROCESSED
                // broadcast sent while processing this request can reach it.
                IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);
                // Blanking last_update marks the channel as stale until the processed broadcast
                // stamps it, so a refresh interrupted by onPause is repeated on the next loadFeed.
                ContentValues channelUpdate = new ContentValues();
                channelUpdate.put("last_update", "");
                resolver.update(FeedContract.Channels.CONTENT_URI, channelUpdate, "_id=?", new String[]{"" + channelId});
                Intent rssServiceIntent = new Intent(this, RssService.class);
                rssServiceIntent.putExtra("URL", feedUrl);
                rssServiceIntent.putExtra("CHANNEL_ID", channelId);
                rssServiceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                rssServiceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(rssServiceIntent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onShareClicked(Cursor cursor, int position) {
        if (position >= 0) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // An empty link is shared as is, otherwise the link is followed by ": ".
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link.equals("") ? link : link + ": ");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupported();

    protected abstract String getActivityType();

    @Override
    protected String getActivityTypeForAnalytics() {
        return getActivityType();
    }

    protected abstract String getActivityTitle();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    protected abstract void onRefreshStopped();

    protected abstract void onRefreshStarted();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    protected abstract int getThemeResourceId();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get feed url
        feedUrl = getFeedUrl();
        //Get feed title
        if (feedListTitle == -1) {
            feedListTitle = ThemeHelper.resolveTitleResId(this);
        }
        registerStartReceiver();
        //Fetch and process the rss feed
        loadFeed(false);

        // The loader is started after loadFeed because its query filters on channelId, which
        // loadFeed sets.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};
        String where = "channel_id = ?";
        // Only items whose channel_id matches this screen's channel are listed.
        String[] whereArgs = new String[]{Long.toString(channelId)};
        return new android.support.v4.content.CursorLoader(this, FeedContract.Items.CONTENT_URI, projection, where, whereArgs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Replays a spinner request that arrived before the menu was inflated.
        if (refreshPending) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only loader id 1 is created here, so other ids are ignored.
        if (loader.getId() == 1) {
            swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the list from reading a closed cursor.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced load ignores the five-minute window, but is still skipped while
                // responseReceiver is set.
                loadFeed(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Pausing abandons any refresh: both receivers are removed, the spinner stops and RssService
     * is stopped; since last_update was blanked when the refresh began, onResume's loadFeed starts
     * it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Without a menu item yet, the request is remembered in refreshPending instead of being lost.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_spinner);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * onRefreshStopped runs even when no menu item exists, so subclasses always see the end of a
     * refresh.
     */
    protected final void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        onRefreshStopped();
        refreshPending = false;
    }

    /**
     * Shows the spinner for refreshes of this feed's URL, whichever code path started them.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                startRefreshAnimation();
            }
        }
    }

    /**
     * Registered only for FEED_PROCESSED, so it tells a start from a finish by the STARTING extra
     * and the URL.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean hasFeedStarted = intent.getBooleanExtra("STARTING", false);
            // A start report shows the spinner; a matching report without STARTING falls through
            // to the finish branch.
            if (intent.getAction().equals("emotional.intelligence.dubapps.intent.action.FEED_STARTING") || (hasFeedStarted && url != null && url.equals(feedUrl))) {
                startRefreshAnimation();
            } else if (!hasFeedStarted && url != null && url.equals(feedUrl)) {
                stopRefreshAnimation();
                unregisterResponseReceiver();
                String formattedNow = DateParser.formatNow();
                ContentResolver resolver = getContentResolver();
                ContentValues channelUpdate = new ContentValues();
                channelUpdate.put("last_update", formattedNow);
                resolver.update(FeedContract.Channels.CONTENT_URI, channelUpdate, "_id=?", new String[]{"" + channelId});
            }
        }
    }
}
