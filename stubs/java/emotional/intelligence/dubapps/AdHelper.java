// Stand-in for the app's ad service, which is not rebuilt here: no ad shows. The ad container is
// hidden, and a launch behind an ad runs at once.
package emotional.intelligence.dubapps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Interstitial pacing starts over when a screen comes back; with no ads there is none. */
    public static void onActivityRestart() {
    }

    public static void launchWithAd(Activity activity, AdLaunchAction action) {
        action.run();
    }
}
