/*
 * Builds the home screen as a list of podcast titles from one string array. A tap starts the
 * activity whose class name sits at the same index of a second array.
 */
package emotional.intelligence.dubapps;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the podcasts and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        // The two arrays are parallel: titles and class names must have the same length and order,
        // or a tap opens the wrong screen or indexes past the end.
        final String[] classes = getResources().getStringArray(R.array.podcast_screen_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.podcast_screen_titles)));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, classes[position])));
        setContentView(list);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
