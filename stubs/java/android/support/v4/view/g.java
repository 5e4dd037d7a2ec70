// Stand-in for the Android support library's (obfuscated) menu-item helper: b shows an
// indeterminate spinner as the item's action view, a removes it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static void b(MenuItem item) {
        if (item.getActionView() == null) {
            item.setActionView(emotional.intelligence.dubapps.R.layout.refresh_spinner);
        }
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
