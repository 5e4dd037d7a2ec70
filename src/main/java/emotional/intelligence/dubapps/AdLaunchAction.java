/*
 * Wraps one screen start as a Runnable to be run later; when it runs it starts the held intent
 * from the held activity, and a missing target screen is only logged, so whatever runs it goes on.
 */
package emotional.intelligence.dubapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Opens a screen once any ad shown before it is done.
 */
public class AdLaunchAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
