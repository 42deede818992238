/*
 * Runs each launcher screen of the app, prints what it shows and writes a PNG of it. One
 * AndroidHost serves every launcher in turn. Each screen is set up and settled, then described,
 * photographed and ended. The host settles again before the next screen starts.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (not a test; `mvn test` leaves it out): it
 * launches each launcher activity of the manifest as Android does, lets the app settle through
 * AndroidHost, prints what each screen shows and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Created before any activity, so service, media and AsyncTask hooks are in place when the
        // app starts them.
        AndroidHost host = new AndroidHost();
        // Restricting to the app's own package lists only its launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : launchers) {
            // Names the component explicitly, as the launcher does, keeping the MAIN action and
            // LAUNCHER category.
            Intent launch = new Intent(main).setClassName(host.app, info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, launch).setup();
            // Lets bindings, service starts and background tasks finish, so the screen shows its
            // settled content.
            host.runUntilQuiet();
            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();
            System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
            StringBuilder shown = new StringBuilder();
            describe(decor, shown, "  ");
            System.out.print(shown);
            System.out.println("  picture: " + photograph(decor, cls.getSimpleName()));
            // Ends the screen and settles again, so its services and receivers are gone before the
            // next launcher starts.
            controller.pause().stop().destroy();
            host.runUntilQuiet();
        }
    }

    /** The texts a person sees, one per line, grouped by the views that hold them. */
    private static void describe(View view, StringBuilder out, String indent) {
        // A hidden or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up by resource name; views with no id print text alone.
        String id = view.getId() != View.NO_ID && view.getId() > 0
            ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(indent).append(id != null ? id + ": " : "").append(text).append('\n');
            }
        }
        else if (id != null && !(view instanceof ViewGroup)) {
            // A leaf view with an id but no text, such as an image, prints its id in brackets.
            out.append(indent).append("[").append(id).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in layout order.
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    private static File photograph(View decor, String name) throws Exception {
        // Needs a laid-out decor; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written to target/start-<activity>.png, so each launcher gets its own picture and a
        // rerun overwrites it.
        File file = new File("target", "start-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
