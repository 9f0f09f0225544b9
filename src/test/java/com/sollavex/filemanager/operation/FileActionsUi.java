package com.sollavex.filemanager.operation;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.sollavex.filemanager.R;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * OperationUi plus what the file-action tests (rename, new, properties, open, share, shortcut)
 * tap: an item of the selection bar's "more" popup, and a name typed into a name dialog.
 */
public class FileActionsUi extends OperationUi {

    /** The result an operation reports to its page. */
    static class Outcome implements Operation.Callback {
        Operation.Result result;
        String message;

        @Override
        public void onResult(Operation.Result result, String title, String message, ArrayList<String> names) {
            this.result = result;
            this.message = title;
        }

        @Override
        public void onCleared() {
        }
    }

    /** "More" in the selection bar, then the popup item with this title. */
    void more(int titleRes) throws Exception {
        click(R.id.bottom_menu_more);
        String title = activity.getString(titleRes);
        List<View> windows = windows();
        ListView items = findList(windows.get(windows.size() - 1));
        assertNotNull("no popup", items);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** An installed app whose activity views files of the type (file and content URIs). */
    static ComponentName viewer(String pkg, String type) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(pkg, pkg + ".View");
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(component);
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        filter.addDataType(type);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
        return component;
    }

    static EditText nameField(DialogFragment dialog) {
        return dialog.getDialog().findViewById(R.id.file_name);
    }

    /** Types the name into the dialog's name field and presses OK. */
    static void enterName(DialogFragment dialog, String name) {
        nameField(dialog).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The error the name dialog shows under its field (null: none). */
    static String nameError(DialogFragment dialog) {
        CharSequence error = ((TextInputLayout) dialog.getDialog().findViewById(R.id.filename_layout)).getError();
        return error == null ? null : error.toString();
    }

    /** The texts the view shows, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The windows on screen, the newest last. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws ReflectiveOperationException {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    /** The first list in the view. */
    public static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
