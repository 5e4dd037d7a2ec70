package emotional.intelligence.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Screen titles: the podcast screens as the home screen lists them (each one's place in that list
 * and its title), and a screen's own title from the manifest.
 */
public class ThemeHelper {

    /** The place of a screen class in the home screen's list, -1 when it is not there. */
    public static int getIndex(Context context, String className) {
        // This array and podcast_screen_titles must be in the same order: the index found here
        // picks the title there.
        String[] classes = context.getResources().getStringArray(R.array.podcast_screen_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at that place; the app's name for -1. */
    public static String getLabel(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.podcast_screen_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** The title resource the manifest gives the screen, -1 when it gives none. */
    public static int resolveTitleResId(Context context) {
        try {
            // The context must be an Activity; any other context fails the cast.
            int labelRes = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
            // 0 means the manifest sets no label resource.
            return labelRes == 0 ? -1 : labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The title a resource holds; the app's name for -1. */
    public static String resolveTitle(Context context, int titleResId) {
        // Any id that is not positive falls back to the app's name.
        return context.getString(titleResId > 0 ? titleResId : R.string.app_name);
    }
}
