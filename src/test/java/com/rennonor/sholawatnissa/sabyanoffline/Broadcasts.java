/*
 * Collects the app's local broadcasts of the given actions in arrival order, so a test can wait
 * for a particular one. next and indexOf share the received list, and next removes the matched
 * intent together with everything before it. A later call therefore only finds broadcasts that
 * arrived after the previous match, and tests wait for events in the order they expect them.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Receives the app's local broadcasts of some actions, as a screen's receiver does. */
final class Broadcasts extends BroadcastReceiver {

    private final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only if the filter holds all of them, and one
        // with no category matches as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Runs the app until a broadcast of that action arrives whose extra has that value (any, for
     * a null extra), and returns it; it and the ones before it are then forgotten.
     */
    Intent next(AndroidHost host, String action, String extra, Object value) {
        host.runUntil(() -> indexOf(action, extra, value) >= 0, 10000);
        int at = indexOf(action, extra, value);
        Intent found = received.get(at);
        // For example, with [A, B, C] received and B matching, at is 1, so A and B are removed and
        // [C] is left.
        received.subList(0, at + 1).clear();
        return found;
    }

    private int indexOf(String action, String extra, Object value) {
        for (int i = 0; i < received.size(); i++) {
            Intent intent = received.get(i);
            if (action.equals(intent.getAction())
                && (extra == null || value.equals(intent.getExtras().get(extra)))) {
                return i;
            }
        }
        return -1;
    }
}
