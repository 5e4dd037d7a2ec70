package emotional.intelligence.dubapps;

import android.content.Context;

/**
 * The podcast screens as the home screen lists them: each one's place in that list and its title.
 */
public class ThemeHelper {

    /** The place of a screen class in the home screen's list, -1 when it is not there. */
    public static int getIndex(Context context, String className) {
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
}
