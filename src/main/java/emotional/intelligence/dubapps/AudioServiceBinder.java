package emotional.intelligence.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return. It keeps the service through a weak reference, so get() can
 * return null once the service is gone.
 */
public class AudioServiceBinder<T> extends Binder {

    /**
     * Holders must check get() for null, because the binder never keeps the service alive.
     */
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
