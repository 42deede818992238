package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for an ad network: the app shows no ads, so the ad space a screen hands over is left
 * empty and there is nothing to resume.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void resume() {
        // No ad was loaded, so none is resumed.
    }
}
