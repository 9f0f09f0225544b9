package com.sollavex.filemanager.mainscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.bookmark.Bookmark;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.StorageRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main-screen tests' gestures: taps, long-presses, the back key, and what a list shows. */
final class Ui {
    private Ui() {
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Writes text to a file of shared storage (parents made). */
    static File write(String path, String text) throws IOException {
        File file = storage(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Lets background work (item counts, icons) come back and the lists lay out again. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            TestScreens.idle(Duration.ofMillis(50));
            Thread.sleep(30);
        }
    }

    /** Draws the window frame by frame for a while: slides and spinners advance as they are drawn. */
    static void frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            TestScreens.idle(Duration.ofMillis(30));
            window.draw(canvas);
        }
    }

    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestScreens.idle(Duration.ofMillis(300));
    }

    /** The label of each tile (home) or the name of each file (a folder page). */
    static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof FileObject ? ((FileObject) item).getName()
                    : item instanceof StorageRoot ? ((StorageRoot) item).getLabel(list.getContext())
                    : item instanceof Bookmark ? ((Bookmark) item).getDisplayName()
                    : String.valueOf(item));
        }
        return names;
    }

    /** Taps the entry shown with this name, as the list passes a tap on. */
    static void tap(AdapterView<?> list, String name) throws InterruptedException {
        int position = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), position >= 0);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
        TestScreens.idle(Duration.ofMillis(300));
    }

    /** Holds a finger on the entry until the long-press fires. */
    static void longPress(AbsListView list, String name) throws InterruptedException {
        settle();
        int position = names(list).indexOf(name);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() * 0.6f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200));
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        TestScreens.idle(Duration.ofMillis(300));
    }

    /** The folder page in front once it lists the folder of this path (null when it does not). */
    static FileListFragment pageShowing(MainActivity main, String path) throws InterruptedException {
        TestScreens.idleUntil(() -> main.getCurrentFragment() instanceof FileListFragment
                && ((FileListFragment) main.getCurrentFragment()).getCurrentFolder() != null
                && path.equals(((FileListFragment) main.getCurrentFragment()).getCurrentFolder().getPath()));
        return main.getCurrentFragment() instanceof FileListFragment ? (FileListFragment) main.getCurrentFragment() : null;
    }

    /** The list (or grid) that the page in front shows its files in. */
    static AbsListView fileList(MainActivity main) {
        View page = main.getCurrentFragment().getView();
        AbsListView list = page.findViewById(R.id.list);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) page.findViewById(R.id.grid);
    }

    static String toolbarText(MainActivity main, int id) {
        TextView text = main.findViewById(R.id.toolbar_container).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? String.valueOf(text.getText()) : "";
    }
}
