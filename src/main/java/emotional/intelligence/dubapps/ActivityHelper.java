package emotional.intelligence.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts screens.
 */
public class ActivityHelper {

    /** Throws ActivityNotFoundException when the screen does not exist. */
    public static void launch(Activity activity, Intent intent) {
        // No catch here: a missing screen throws to the caller.
        activity.startActivity(intent);
    }
}
