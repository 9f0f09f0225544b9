/*
 * Feeds a navigation list with fixed storage locations first, then, when any bookmarks exist, one
 * separator row followed by the bookmarks from BookmarkManager2. The constructor builds both row
 * lists and starts LoadUsageTask, which measures a used ratio for each storage root plus the
 * recycle bin's byte and item totals. When that task completes it rebuilds the fixed rows, because
 * the recycle bin row depends on those totals, prunes unavailable bookmarks, reloads them and
 * refreshes the list. Bookmark changes arrive through onChanged. Fixed rows show a usage bar with
 * a percent, or the bin's size; bookmark rows carry a button that either marks a pinned bookmark
 * visited or opens a menu to pin, remove or open storage settings.
 */
package com.sollavex.filemanager.bookmark;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.activity.BaseActivity;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.ProgressTints;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Positions run fixed rows, then the separator at index fixedItems.size(), then bookmarks; with 3
 * fixed rows and 2 bookmarks getCount is 6, position 3 is the separator and positions 4 and 5 map
 * to bookmarks 0 and 1.
 */
public class BookmarkAdapter3 extends BaseAdapter implements BookmarkManager2.ChangeListener {

    /**
     * ListView uses these ids to pick recycled views, so each must stay between 0 and
     * getViewTypeCount() minus 1.
     */
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_FIXED_ITEM = 1;
    private static final int TYPE_BOOKMARK_ITEM = 2;

    private BaseActivity activity;
    private BookmarkManager2 bookmarkManager;

    private List<Bookmark> fixedItems;
    private List<Bookmark> bookmarkItems;

    /**
     * Written by LoadUsageTask off the list's drawing path and read by getView, hence the
     * concurrent map; values go to a progress bar with max 100, and a root with no entry gets no
     * bar.
     */
    private Map<StorageRoot, Float> usageByVolume = new ConcurrentHashMap<>();
    /**
     * Both stay zero until the first LoadUsageTask run stores them; they decide whether the
     * recycle bin row is listed and which bin icon it shows.
     */
    private long recycleBinBytes = 0;
    private long recycleBinCount = 0;

    private boolean showHome;

    public BookmarkAdapter3(BaseActivity activity, BookmarkManager2 bookmarkManager, boolean showHome) {
        this.activity = activity;
        this.bookmarkManager = bookmarkManager;

        fixedItems = new ArrayList<Bookmark>();
        bookmarkItems = new ArrayList<Bookmark>();

        this.showHome = showHome;

        // At this point the bin totals are still zero, so the bin row appears only if the setting
        // forces it; loadUsage rebuilds the fixed rows once real totals exist.
        rebuildFixedItems();
        loadBookmarks();
        loadUsage();
    }

    /**
     * Replaces the contents of bookmarkItems in place; getCount, getItem and getItemViewType all
     * index into this copy, not the manager's list.
     */
    private void loadBookmarks() {
        bookmarkItems.clear();
        bookmarkItems.addAll(bookmarkManager.getBookmarks());
    }

    /**
     * Row order is home (only when showHome), main storage, SD card if available, each extra root,
     * system if enabled, then the recycle bin.
     */
    private void rebuildFixedItems() {
        fixedItems.clear();

        if (showHome) {
            fixedItems.add(Bookmark.fromLocation(activity, StorageLocation.HOME));
        }

        fixedItems.add(Bookmark.fromLocation(activity, StorageLocation.MAINSTORAGE));

        if (LocalManager.getInstance().isSdCardAvailable()) {
            fixedItems.add(Bookmark.fromLocation(activity, StorageLocation.SDCARD));
        }

        List<StorageRoot> extraRoots = LocalManager.getInstance().getExtraRoots();
        if (extraRoots != null) {
            for (StorageRoot root : extraRoots) {
                fixedItems.add(Bookmark.forRoot(activity, root));
            }
        }

        if (SettingsStore.isShowSystem(activity)) {
            fixedItems.add(Bookmark.fromLocation(activity, StorageLocation.SYSTEM));
        }

        // A bin counts as non-empty if either total is nonzero, so 0 bytes with 1 item still adds
        // the row.
        if (SettingsStore.alwaysShowRecycleBin(activity) || !isRecycleBinEmpty()) {
            fixedItems.add(Bookmark.fromLocation(activity, StorageLocation.RECYCLE_BIN_CARD));
        }
    }

    /**
     * Only the bookmark rows are reloaded here; fixed rows change only through rebuildFixedItems.
     */
    @Override
    public void onChanged() {
        loadBookmarks();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (bookmarkItems.size() == 0) {
            return fixedItems.size();
        }
        // fixed items, one separator row, then the bookmarks
        return fixedItems.size() + bookmarkItems.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position < fixedItems.size()) {
            return fixedItems.get(position);
        } else if (position == fixedItems.size()) {
            // The separator has no backing item, so callers must check the view type before
            // casting; getView only casts for the other two types.
            return null;
        }
        return bookmarkItems.get(position - fixedItems.size() - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < fixedItems.size()) {
            return TYPE_FIXED_ITEM;
        } else if (position == fixedItems.size()) {
            return TYPE_SEPARATOR;
        } else {
            return TYPE_BOOKMARK_ITEM;
        }
    }

    /**
     * Returning false makes ListView consult isEnabled per row, which keeps the separator from
     * being clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(position == fixedItems.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi;
        int type = getItemViewType(position);

        // ListView only hands back a convertView of the same view type, so the tag cast in each
        // branch matches the holder created for that layout.
        if (type == TYPE_BOOKMARK_ITEM) {
            final NavItemHolder navHolder;
            if (convertView != null) {
                vi = convertView;
                navHolder = (NavItemHolder) convertView.getTag();
            } else {
                vi = LayoutInflater.from(activity)
                        .inflate(R.layout.nav_opened_list_item, parent, false);
                navHolder = new NavItemHolder();
                navHolder.icon = (ImageView) vi.findViewById(R.id.icon);
                navHolder.name = (TextView) vi.findViewById(R.id.name);
                navHolder.description = (TextView) vi.findViewById(R.id.description);
                navHolder.path = (TextView) vi.findViewById(R.id.path);
                navHolder.button = (ImageView) vi.findViewById(R.id.button);
                vi.setTag(navHolder);
            }

            final Bookmark bookmark = (Bookmark) getItem(position);

            navHolder.icon.setImageResource(LocationIcons.getSmallIconRes(bookmark.getLocation(), null));
            String summary = StorageLocation.getSummary(activity, bookmark.getRoot());
            String displayName = StorageLocation.getDisplayName(activity, bookmark.getRoot());

            navHolder.name.setText(summary);
            // The display name is shown in parentheses under the summary, and the view is hidden
            // when there is none.
            if (displayName != null) {
                navHolder.description.setText("(" + displayName + ")");
                navHolder.description.setVisibility(View.VISIBLE);
            } else {
                navHolder.description.setVisibility(View.GONE);
            }
            String path = bookmark.getPath();
            // Null, empty and "/" paths hide the path line; since views are recycled, both
            // branches must set visibility.
            if (path == null || "".equals(path) || "/".equals(path)) {
                navHolder.path.setVisibility(View.GONE);
            } else {
                navHolder.path.setText(bookmark.getPath());
                navHolder.path.setVisibility(View.VISIBLE);
            }

            navHolder.button.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind because a recycled row may now show a
            // different bookmark; it captures this bookmark and holder.
            navHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pinned bookmarks skip the menu: a tap only marks them visited and redraws.
                    if (bookmarkManager.isPinned(bookmark)) {
                        bookmarkManager.markVisited(bookmark);
                        notifyDataSetChanged();
                    } else {
                        showBookmarkMenu(bookmark, navHolder.button);
                    }
                }
            });
            // pinned bookmarks carry the sort key -5
            if (bookmark.getTimestamp() == -5L) {
                navHolder.button.setImageResource(R.drawable.ic_pin_accent);
            } else {
                navHolder.button.setImageResource(R.drawable.ic_list_more_vert);
            }

        } else if (type == TYPE_SEPARATOR) {
            if (convertView != null) {
                vi = convertView;
            } else {
                vi = LayoutInflater.from(activity)
                        .inflate(R.layout.nav_separator, parent, false);
            }
        } else {
            final FixedItemHolder itemHolder;
            if (convertView != null) {
                vi = convertView;
                itemHolder = (FixedItemHolder) convertView.getTag();
            } else {
                vi = LayoutInflater.from(activity)
                        .inflate(R.layout.nav_fixed_list_item, parent, false);
                itemHolder = new FixedItemHolder();
                itemHolder.icon = (ImageView) vi.findViewById(R.id.icon);
                itemHolder.name = (TextView) vi.findViewById(R.id.name);
                itemHolder.description = (TextView) vi.findViewById(R.id.description);
                itemHolder.progress = (ProgressBar) vi.findViewById(R.id.progress);
                itemHolder.textContainer = vi.findViewById(R.id.text_container);
                vi.setTag(itemHolder);
            }

            final Bookmark item = (Bookmark) getItem(position);

            // The full-bin icon depends on bytes alone, unlike isRecycleBinEmpty, which also
            // checks the item count.
            if (item.getLocation() == StorageLocation.RECYCLE_BIN_CARD) {
                if (recycleBinBytes > 0) {
                    itemHolder.icon.setImageResource(R.drawable.icon_recycle_bin_full_s);
                } else {
                    itemHolder.icon.setImageResource(R.drawable.icon_recycle_bin_s);
                }
            } else {
                itemHolder.icon.setImageResource(LocationIcons.getSmallIconRes(item.getLocation(), null));
            }

            String summary = StorageLocation.getSummary(activity, item.getRoot());
            itemHolder.name.setText(summary);

            itemHolder.progress.setMax(100);
            // Rows whose root LoadUsageTask did not measure, or any row before it finishes, get
            // null here and show no bar or percent.
            Float result = usageByVolume.get(item.getRoot());
            if (result != null) {
                // The 5dp top padding applies only when the bar is shown and is reset to zero
                // otherwise, so a recycled row never keeps stale padding.
                itemHolder.textContainer.setPadding(0, DisplayUtils.dpToPx(activity, 5), 0, 0);
                styleUsageBar(activity, itemHolder.progress, result);
            } else {
                itemHolder.progress.setVisibility(View.GONE);
                itemHolder.textContainer.setPadding(0, 0, 0, 0);
            }

            String usage = null;
            // The bin row always shows a formatted size, even for 0 bytes; other rows show a
            // percent only when a ratio was measured.
            if (item.getLocation() == StorageLocation.RECYCLE_BIN_CARD) {
                usage = FileUtils.formatShortFileSize(activity, recycleBinBytes);
            } else if (result != null) {
                usage = DisplayUtils.formatPercent(result);
            }
            if (usage != null) {
                itemHolder.description.setText(usage);
                itemHolder.description.setVisibility(View.VISIBLE);
            } else {
                itemHolder.description.setVisibility(View.GONE);
            }
        }

        return vi;
    }

    public boolean isRecycleBinEmpty() {
        return (recycleBinBytes == 0 && recycleBinCount == 0);
    }

    public static class FixedItemHolder {
        TextView description;
        TextView name;
        ImageView icon;
        ProgressBar progress;
        View textContainer;
    }

    public static class NavItemHolder {
        TextView path;
        TextView description;
        TextView name;
        ImageView icon;
        ImageView button;
    }

    /**
     * The float is truncated for setProgress, so 73.9 draws as 73; at or above the tier from
     * VolumeManager.getUserStorageTier the first colour pair is used, below it the second. Modern
     * theme tints both the bar and its background, otherwise only the progress drawable gets a
     * colour filter.
     */
    static void styleUsageBar(Context context, ProgressBar progressBar, float usage) {
        progressBar.setProgress((int) usage);
        progressBar.setVisibility(View.VISIBLE);

        if (usage >= VolumeManager.getUserStorageTier(context)) {
            if (AppSettings.isModernTheme()) {
                ProgressTints.setProgressTint(progressBar, ColorStateList.valueOf(0xffd32f2f));
                ProgressTints.setProgressBackgroundTint(progressBar, ColorStateList.valueOf(0xffffcdd2));
            } else {
                progressBar.getProgressDrawable().setColorFilter(0xffd32f2f, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (AppSettings.isModernTheme()) {
                ProgressTints.setProgressTint(progressBar, ColorStateList.valueOf(0xff3c87ee));
                ProgressTints.setProgressBackgroundTint(progressBar, ColorStateList.valueOf(0xffb1d0f3));
            } else {
                progressBar.getProgressDrawable().setColorFilter(0xff3c87ee, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Each call starts a separate task; earlier runs are not cancelled.
     */
    public void loadUsage() {
        new LoadUsageTask().execute();
    }

    class LoadUsageTask extends BackgroundTask<Void, Void, Void> {
        LoadUsageTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        private void storeUsage(StorageRoot root) {
            float result = LocalManager.getInstance().getUsedRatio(root);
            usageByVolume.put(root, result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The map is cleared before measuring, so getView running during this task can find no
            // entry and hide a bar until the task finishes.
            usageByVolume.clear();
            storeUsage(StorageRoot.mainStorage);
            if (LocalManager.getInstance().isSdCardAvailable()) {
                storeUsage(StorageRoot.sdCard);
            }
            List<StorageRoot> extraRoots = LocalManager.getInstance().getExtraRoots();
            if (extraRoots != null) {
                for (StorageRoot root : extraRoots) {
                    storeUsage(root);
                }
            }
            // Both calls receive null, and their results become the bin totals read by
            // isRecycleBinEmpty and getView.
            recycleBinBytes = LocalManager.getInstance().getLocationSize(null);
            recycleBinCount = LocalManager.getInstance().getRecycleBinCount(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Fixed rows are rebuilt only now that the bin totals are known, and unavailable
            // bookmarks are pruned before reloading so they are not copied into bookmarkItems.
            rebuildFixedItems();
            bookmarkManager.removeUnavailableEntries();
            loadBookmarks();
            notifyDataSetChanged();
        }
    }

    /**
     * The popup is themed through a wrapper around the anchor's context, and the settings entry is
     * shown only for USB mount volumes.
     */
    public void showBookmarkMenu(final Bookmark bookmark, View anchor) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(anchor.getContext(), R.style.ContextPopupMenu);
        final PopupMenu popup = new PopupMenu(wrapper, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.context_lastvisited, popup.getMenu());

        MenuItem item = popup.getMenu().findItem(R.id.menu_settings);
        if (StorageLocation.isUsbMountVolume(bookmark.getLocation())) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Pin and remove only redraw; the adapter's bookmark copy changes only when the
                // manager calls onChanged. Every click returns true, consuming the event.
                switch (menuItem.getItemId()) {
                    case R.id.menu_pin:
                        bookmarkManager.pin(bookmark);
                        notifyDataSetChanged();
                        break;
                    case R.id.menu_remove:
                        bookmarkManager.removeBookmark(bookmark);
                        notifyDataSetChanged();
                        break;
                    case R.id.menu_settings:
                        activity.showStorageSettings(bookmark.getRoot());
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

}
