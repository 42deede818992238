/*
 * A Robolectric shadow for Activity that sends showDialog, dismissDialog and removeDialog to the
 * framework's own Activity code. It does this through the ManagedDialogs reflector. @Direct calls
 * reach the real method, not this shadow, so the overrides run Android's logic instead of calling
 * themselves again.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's managed dialogs, for AndroidHost: showDialog, dismissDialog and removeDialog run as on
 * a device (each show prepares the dialog again, removing one dismisses it, and the dialogs are
 * saved and restored with the activity), where Robolectric's own versions skip these steps.
 * Named in robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
