package emotional.intelligence.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new request code for each PendingIntent, so ones that differ only in extras do not replace
 * each other. Starts above the fixed codes the screens use.
 */
public class RequestCodeSource {

    /**
     * Shared by every thread; getAndIncrement gives each caller a different code.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int next() {
        return next.getAndIncrement();
    }
}
