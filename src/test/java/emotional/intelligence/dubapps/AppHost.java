package emotional.intelligence.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host the app runs in here, as Android would run it: one instance of each service, bound and
 * started as the app asks (an IntentService's work runs on this thread), and the screens, which a
 * user taps, long-presses and opens the menus of.
 */
final class AppHost {

    private final Application app;
    /**
     * One instance per service class, keyed by class name, kept for the whole run.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Every intent handed to a service, in the order delivered.
     */
    final List<Intent> delivered = new ArrayList<>();
    final List<Intent> startedActivities = new ArrayList<>();
    Activity current;
    private final java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<? extends Activity>> screens = new java.util.ArrayDeque<>();

    AppHost(Application app) {
        this.app = app;
        // Every media address plays for a minute, after a short preparation.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // A device with its external storage in place, on Wi-Fi.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The screens bind the player with several intents and the cache with its START intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), get(AudioService.class).onBind(new Intent()));
        // The cache binds only for an intent with its START action and class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("emotional.intelligence.dubapps.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        // create() runs once per class; later calls return that instance, so its state carries
        // over between deliveries.
        return (T) running.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create().get());
    }

    /** Delivers every started-service intent, in order. */
    void runStarted() throws Exception {
        // Idles first so that starts posted to the main looper are queued before draining.
        ShadowLooper.idleMainLooper();
        // Intents started while one is being delivered are also picked up by this loop.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
        }
    }

    void deliver(Intent intent) throws Exception {
        delivered.add(intent);
        Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // An IntentService's work runs here on the test thread; a .CANCEL action goes through
        // onStartCommand, like every other service's intents.
        if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Every intent is given start id 1.
            service.onStartCommand(intent, 0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the app started until it is quiet, and lets a little time pass. */
    void settle() throws Exception {
        // Five rounds, because work can start more work; each lets 50 ms of posted delays run.
        for (int i = 0; i < 5; i++) {
            runStarted();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // At most one started screen is followed per call.
        Intent next = current == null ? null : shadowOf(current).getNextStartedActivity();
        if (next != null) {
            startedActivities.add(next);
        }
        // Intents with no component are recorded but not opened.
        if (next != null && next.getComponent() != null) {
            // There is always a screen here, because current is set only by open.
            screens.peek().pause().stop();
            open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private void open(Class<? extends Activity> cls, Intent intent) throws Exception {
        screens.push(Robolectric.buildActivity(cls, intent).setup());
        current = screens.peek().get();
        // Settling may open a further screen that this one started.
        settle();
    }

    /** Leaves the screen for the one below it, as the back key does. */
    void back() throws Exception {
        // Needs at least two screens; with one, nothing is left to return to.
        screens.pop().pause().stop().destroy();
        // Restart then resume, as Android does when returning to a stopped screen.
        current = screens.peek().restart().get();
        screens.peek().resume();
        settle();
    }

    Activity launch(Class<? extends Activity> cls) throws Exception {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        open(cls, new Intent(app, cls));
        return current;
    }

    /** Taps what shows this text: a button, a list row, a list entry. */
    void tap(String text) throws Exception {
        View view = findOrFail(current.getWindow().getDecorView(), text);
        // Walks up from the view: a row of a list gets an item click, otherwise the first view
        // with a click listener is clicked. When neither is found nothing is clicked, but settle
        // still runs.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
        }
        settle();
    }

    /** Long-presses the row that shows this text and picks an entry of its menu. */
    void longPress(String text, String entry) throws Exception {
        View view = findOrFail(current.getWindow().getDecorView(), text);
        // Climbs to the nearest long-clickable ancestor; fails with an exception when there is
        // none.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(current);
        view.createContextMenu(menu);
        // Handed to the screen as if the user picked that entry.
        current.onContextItemSelected(item(menu, entry));
        settle();
    }

    /** The entries of a row's long-press menu. */
    List<String> longPressEntries(String text) {
        View view = findOrFail(current.getWindow().getDecorView(), text);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(current);
        view.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks an entry of the screen's options menu. */
    void menu(String entry) throws Exception {
        // Rebuilding the menu first makes onPrepareOptionsMenu set which entries show.
        current.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        current.onOptionsItemSelected(item(shadowOf(current).getOptionsMenu(), entry));
        settle();
    }

    /** The entry with this title among those the screen shows (after it prepared its menu). */
    private static MenuItem item(Menu menu, String title) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden entries are neither matched nor listed in the error.
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        throw new AssertionError("No menu entry " + title + " in " + titles);
    }

    static View find(View view, String text) {
        // isShown also rules out views hidden by any ancestor.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What shows this text, or else the view with this id name. */
    private static View findOrFail(View root, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its text wins over the same text behind it.
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        view = view != null ? view : find(root, text);
        // The text is also tried as an id name, e.g. "play" finds R.id.play when no view shows
        // that text.
        int id = root.getResources().getIdentifier(text, "id", "emotional.intelligence.dubapps");
        if (view == null && id != 0) {
            view = root.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("Nothing shows " + text);
        }
        return view;
    }

    /** The text the screen shows, and a dialog's on top of it. */
    List<String> screenText() {
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Checks only this view's own visibility; anything not VISIBLE is skipped with all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds, then it returns whether or not the
        // condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Records the local broadcasts with these actions (prefix + name). */
    static List<Intent> record(Application app, String prefix, String... names) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Matches the DEFAULT category the services put on their broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, after this returns.
        return broadcasts;
    }
}
