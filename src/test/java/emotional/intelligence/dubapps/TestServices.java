package emotional.intelligence.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the services the app started, one instance a class, as the system would, in order. */
final class TestServices {

    private final Application app;
    private final Map<String, Service> running = new HashMap<>();
    final List<Intent> delivered = new ArrayList<>();

    TestServices(Application app) {
        this.app = app;
        // Every media address plays for a minute, after a short preparation.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        return (T) running.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create().get());
    }

    /** Delivers every started-service intent; an IntentService's work runs here, on this thread. */
    void runStarted() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
        }
    }

    void deliver(Intent intent) throws Exception {
        {
            delivered.add(intent);
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
                Method own = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                own.setAccessible(true);
                own.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
