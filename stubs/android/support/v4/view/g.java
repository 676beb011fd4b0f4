/*
 * Stand-in for a support-library class under an obfuscated name that the served support library
 * doesn't hold: b(item) starts and a(item) stops the refresh indicator on a menu item, shown as an
 * indeterminate progress bar in place of the item's icon.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /**
     * Starts the refresh indicator
     */
    public static void b(MenuItem item) {
        item.setActionView(com.bridefen.mobilelegend.R.layout.refresh_indicator);
    }

    /**
     * Stops the refresh indicator
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
