/*
 * Builds one intent, either from the start.* system properties or from the package's launch entry,
 * and hands it to Robolectric. It then follows the chain of in-app activities for a few hops and
 * draws whichever window ends up on top. Output goes to standard output, and printTexts walks that
 * window's view tree. The only state is the local intent and activity, which each hop replaces.
 */
package com.sollavex.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in Robolectric, as the README says: the launcher activity, or, with
 * -Dstart.action (and -Dstart.data, -Dstart.type), LaunchActivity / PickerActivity with that intent.
 * Follows the activities each one starts, writes a PNG of the last window to -Dstart.png
 * (default target/screen.png) and prints the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // the user has granted storage access
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String action = System.getProperty("start.action");
        Intent intent;
        // An unset or empty start.action means a plain launch, as from the home screen.
        if (action == null || action.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // When the package manager reports no launch intent for the package, LaunchActivity is
            // named directly so the run can still go ahead.
            if (intent == null) {
                intent = new Intent().setClassName(context, "com.sollavex.filemanager.activity.LaunchActivity");
            }
        } else {
            String data = System.getProperty("start.data");
            String type = System.getProperty("start.type");
            intent = new Intent(action);
            // Data and type are set in one call because Intent.setData clears the type and setType
            // clears the data, so calling them one after the other would keep only the second.
            if (data != null && type != null) intent.setDataAndType(Uri.parse(data), type);
            else if (data != null) intent.setData(Uri.parse(data));
            else if (type != null) intent.setType(type);
            // The three picking actions go to PickerActivity; for example,
            // -Dstart.action=android.intent.action.GET_CONTENT opens the picker, while
            // android.intent.action.VIEW goes to LaunchActivity.
            boolean pick = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action)
                    || "android.intent.action.RINGTONE_PICKER".equals(action);
            intent.setComponent(new ComponentName(context, pick
                    ? "com.sollavex.filemanager.activity.PickerActivity"
                    : "com.sollavex.filemanager.activity.LaunchActivity"));
        }
        Activity activity = null;
        // At most four activities are started, so activities that keep starting each other cannot
        // loop forever.
        for (int hop = 0; hop < 4 && intent != null; hop++) {
            System.out.println("start: " + intent);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // Runs work posted during startup, so that startActivity calls made from posted tasks
            // are recorded before they are read.
            ShadowLooper.idleMainLooper();
            // Only the first intent this activity started is followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent for another package, or one without a component, cannot be built here, so
            // the chain stops at the current activity.
            if (next == null || next.getComponent() == null
                    || !context.getPackageName().equals(next.getComponent().getPackageName())) {
                if (next != null) System.out.println("started outside the app: " + next);
                break;
            }
            if (!activity.isFinishing()) {
                System.out.println("(" + cls.getSimpleName() + " stays open under the next activity)");
            }
            intent = next;
        }
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog has its own window that the activity's decor view does not draw, so the
        // dialog is captured instead.
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        String out = System.getProperty("start.png", "target/screen.png");
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view gives a 1x1
        // image rather than an exception.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("window: " + out + " (" + w + "x" + h + ")");
        printTexts(root);
    }

    /**
     * Depth-first walk in child order; an INVISIBLE or GONE view skips its whole subtree, and only
     * non-empty texts are printed.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("text: " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
