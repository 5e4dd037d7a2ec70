// Stand-in for the Android support library's ContextCompat: hands on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    /**
     * Always startForegroundService; the support library calls startService below API 26.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
