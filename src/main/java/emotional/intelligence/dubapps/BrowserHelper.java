package emotional.intelligence.dubapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the browser.
 */
public class BrowserHelper {

    /** Throws ActivityNotFoundException when no browser takes the link. */
    public static void openUrl(Context context, String url) {
        // The context should be an Activity, as FLAG_ACTIVITY_NEW_TASK is not set here.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
