package emotional.intelligence.dubapps;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content through the setContentView() hook, titles the
 * action bar, and goes Up to the parent screen the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether a screen's parent can be reached: one of its parent classes is another activity of
     * this app. The answer is kept, one checker a screen class.
     */
    public static class ReachabilityChecker {
        private Boolean reachable;

        /**
         * uiStyle is not read. The first activity passed decides the answer for the checker's
         * whole lifetime.
         */
        public boolean isReachable(AndromoActivity activity, String uiStyle) {
            if (reachable == null) {
                reachable = activity.findParent() != null;
            }
            return reachable;
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether the screen tints its own window; none of the screens here does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the screen is built, with the toolbar colours (-1: none). */
    protected void onToolbarSwatchReady(int color, int textColor) {
        // The action bar keeps the theme's colours; screens colour their own parts.
    }

    /** Called once the screen is built, when ads may be loaded. */
    public void onDelayedAdLoad() {
        // Screens load their own ad containers.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass builds its views first, so they exist for the action bar setup and the
        // post-create hooks.
        setContentView();
        // Null when the theme gives no framework action bar; nothing is changed then.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows for detail screens and for screens whose parent is reachable;
                // isParentReachable is false unless a screen overrides it.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is computed here, so -1 is passed for both colours.
        onToolbarSwatchReady(-1, -1);
        // Runs after onCreate has finished, when the content view already exists.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the framework and the caller both agree; the inflater is not
        // used.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent();
            // Detail screens, and screens with no parent activity, just close and return to the
            // screen below.
            if (isDetailActivity() || parent == null) {
                finish();
            } else {
                // CLEAR_TOP brings back a running parent and finishes the screens above it,
                // instead of stacking a new copy.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of the parent classes that is another activity of this app. */
    private ComponentName findParent() {
        // The first match wins, so order matters. The default empty array gives null.
        for (String name : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, name);
            // A screen never counts as its own parent.
            if (name.equals(getClass().getName())) {
                continue;
            }
            try {
                // Throws NameNotFoundException for a class that is not declared as an activity of
                // this app.
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
