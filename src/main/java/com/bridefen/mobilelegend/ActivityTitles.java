package com.bridefen.mobilelegend;

import android.content.Context;

/**
 * Finds the title of an activity listed in activity_000_classes
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * Gets the string named after the class at index plus "_activity_title", "" when there is none
     */
    static String getTitle(Context context, int index) {
        final String[] CLASSES = context.getResources().getStringArray(R.array.activity_000_classes);

        if ((index < 0) || (index >= CLASSES.length)) {
            return "";
        }

        final int ID = context.getResources().getIdentifier(CLASSES[index] + "_activity_title", "string",
                context.getPackageName());

        return (ID != 0) ? context.getString(ID) : "";
    }
}
