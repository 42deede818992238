/*
 * Resolves the app's display label. getLabelId gives the manifest's label resource, and getLabel
 * turns an id into text, falling back to the package manager's label when the id is 0 because the
 * manifest holds a literal string.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Context;

/**
 * The app's label as the manifest gives it, which the screens name in shared text.
 */
final class AppLabels {

    private AppLabels() {
    }

    /** The string resource of the app's label, or 0 when the manifest gives it as plain text. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
