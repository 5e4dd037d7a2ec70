/*
 * Shows the podcast settings screen from an XML preference resource and reads back the chosen
 * player mode. getPlayerMode looks up the "player_mode" string in the default shared preferences
 * and falls back to STREAM when nothing is stored.
 */
package emotional.intelligence.dubapps;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings: how episodes play.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text matches no PlayerMode
        // constant name.
        return PlayerMode.valueOf(mode);
    }
}
