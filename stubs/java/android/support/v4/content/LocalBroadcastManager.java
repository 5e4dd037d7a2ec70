// Stand-in for the Android support library's LocalBroadcastManager (not served by any registry here):
// in-process broadcasts, matched by IntentFilter and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the support library, which keeps one manager per process, getInstance makes a new manager
 * whenever the application context changes. Receivers registered with the old manager then get
 * nothing sent through the new one.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                            intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        matched.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        final Intent copy = new Intent(intent);
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : matched) {
                boolean stillRegistered;
                synchronized (receivers) {
                    stillRegistered = receivers.containsKey(receiver);
                }
                if (stillRegistered) {
                    receiver.onReceive(appContext, copy);
                }
            }
        });
        return true;
    }
}
