/*
 * Binds FileObject lists into Android list and grid rows whose layout, icons and labels depend on
 * an integer view mode. getView inflates a row for the current mode, stores a ViewHolder in the
 * row's tag and calls bind. bind resets per-file state only when the row now shows a different
 * key, and on every call it refreshes sizes, labels, date headers and thumbnails. Work that local
 * files have not finished loading runs in an IconLoadTask, whose result is applied only if the row
 * still shows the same key. Adapter-level flags such as progress totals, search text, hidden files
 * and selection are read by the holders while binding, so most setters take effect on the next
 * rebind.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.example.android.uamp.utils.MediaIDHelper;
import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.intents.CachedFileBrowser;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileTypes;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.FolderIcons;
import com.sollavex.filemanager.intents.FolderIcons.FolderIcon;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.RecycleBinFileSystem;
import com.sollavex.filemanager.network.NetworkMonitor;
import com.sollavex.filemanager.thumbnail.IconLoader;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * ArrayAdapter that builds its own rows in getView instead of inflating a single resource id.
 */
public class FileListAdapter extends ArrayAdapter<FileObject> {

    private boolean showCheckbox = false;
    private boolean showHidden;
    /**
     * Layout selector: 0 and 1 are list layouts, 2 is the grid, 3 uses the search list layout, 10
     * the media list, 12 and 16 the media grid, and 20 another list layout. Each holder captures
     * it when it is created.
     */
    private int viewMode;
    private Context context;
    private FileStorage browser;
    private IconLoader thumbnailManager;
    private SelectionListener selectionListener;
    private boolean hasProgress = false;
    private boolean showSizes = false;
    /**
     * Denominator for the second progress layer and for the percentage shown in mode 0; it is set
     * from the first argument of setProgressTotals.
     */
    private long totalBytes;
    /**
     * Denominator for the first progress layer; it is set from the second argument of
     * setProgressTotals.
     */
    private long maxBytes;
    private boolean selectionEnabled;
    /**
     * Monitor held while whole-list methods walk the items and while addAll or clear change them,
     * so those walks and the two bulk changes do not interleave.
     */
    private Object lock = new Object();
    private boolean showPath = false;
    private String searchText;
    /**
     * Search highlight colour, resolved lazily; zero means it has not been read from resources
     * yet.
     */
    private int highlightColor;
    private boolean showSdIcon = false;
    /**
     * Storage location of the browser, captured at construction. It picks icon sources, folder
     * badges and date grouping.
     */
    private StorageLocation category;
    /**
     * True for primary storage and library categories; per-folder badges are bound only then.
     */
    private boolean hasFolderIcons;
    /**
     * True only for the new-files location; rows then use the layout that has a date section
     * header.
     */
    private boolean groupByDate;
    /**
     * Text size level that holders copy in applySizes. Level 4 selects the large dimensions and
     * any other value the medium ones.
     */
    private int textSizeLevel;
    /**
     * Padding around app icons used as folder badges: 1dp in media modes and 0 otherwise,
     * recomputed by setViewMode.
     */
    private int iconPadding;
    private boolean isArchiveFile;

    /**
     * Tints for the audio play-state sub icon. They are static, so they are resolved once from the
     * first adapter's context and shared by all instances.
     */
    private static ColorStateList idleIconTint;
    private static ColorStateList playingIconTint;


    public FileListAdapter(Context c,
                           List<FileObject> list,
                           FileStorage s,
                           IconLoader iconLoader,
                           int viewMode,
                           SelectionListener selectionListener,
                           boolean showCheckbox) {
        // Resource id 0 is passed because getView inflates rows itself from getItemLayout.
        super(c, 0, list);
        this.context = c;
        this.browser = s;
        this.thumbnailManager = iconLoader;
        this.selectionListener = selectionListener;
        this.showCheckbox = showCheckbox;
        category = s.getLocation();
        hasFolderIcons = StorageLocation.isPrimaryStorage(category) || StorageLocation.isLibraryCategory(category);
        // Both tints are assigned together, so testing one of them is enough.
        if (idleIconTint == null) {
            idleIconTint = ContextCompat.getColorStateList(c, R.color.music_icon_not_playing);
            playingIconTint = ContextCompat.getColorStateList(c, R.color.music_icon_playing);
        }
        groupByDate = category == StorageLocation.NEW_FILES;
        ContextCompat.getColor(getContext(), R.color.shape_invert);
        // Called last so iconPadding is derived from the mode and observers are notified.
        setViewMode(viewMode);
    }

    /**
     * Picks a default icon for when no thumbnail is shown. Directories use the location icon in
     * media modes; otherwise they get a file icon told whether the folder is non-empty, and only a
     * count of exactly 0 passes false, so -1 (unknown) draws as non-empty. Files in modes 10, 12
     * and 16 are inset by 4dp or 8dp so the type icon sits inside the larger tile. Mode 2 and the
     * media modes call getIcon with false, and every other mode calls it with true.
     */
    private Drawable createIcon(FileObject item, boolean isDirectory, int childCount) {
        Drawable icon;
        if (isDirectory) {
            if (isMediaMode(viewMode)) {
                icon = LocationIcons.getLocationIcon(getContext(), item.getLocation(), null);
            } else {
                icon = LocationIcons.getFileIcon(getContext(), item, childCount != 0, isGridMode());
            }
        } else {
            if (viewMode == 2) {
                icon = item.getIcon(getContext(), false);
            } else if (viewMode == 10) {
                icon = new InsetDrawable(item.getIcon(getContext(), false), DisplayUtils.dpToPx(getContext(), 4));
            } else if (viewMode == 12 || viewMode == 16) {
                icon = new InsetDrawable(item.getIcon(getContext(), false), DisplayUtils.dpToPx(getContext(), 8));
            } else {
                icon = item.getIcon(getContext(), true);
            }
        }
        return icon;
    }

    /**
     * Maps the view mode to its row layout. Modes 0, 1 and 20 switch to the sectioned layout when
     * grouping by date, and any unlisted mode returns 0.
     */
    private int getItemLayout() {
        switch (viewMode) {
            case 2:
                return R.layout.filegrid_item;
            case 0:
            case 1:
                return groupByDate ? R.layout.filelist_item_with_section : R.layout.filelist_item;
            case 3:
                // Search rows show the parent path, so this also turns path display on before
                // initViews reads showPath for the new row.
                setShowPath(true);
                return R.layout.searchlist_item;
            case 10:
                return R.layout.file_media_list_item;
            case 12:
            case 16:
                return R.layout.file_media_grid_item;
            case 20:
                return groupByDate ? R.layout.filelist_item_with_section : R.layout.filelist_item;
            default:
                return 0;
        }
    }

    private boolean canShowThumbnail(FileObject item) {
        // Entries inside an archive get their type icon: reading one means unpacking it.
        if (isArchiveFile) {
            return false;
        }
        // Local items always allow thumbnails; items on a network protocol allow them only while
        // connected to a LAN, and otherwise the loader draws the default icon.
        if (!StorageLocation.isNetworkProtocol(item.getLocation())) {
            return true;
        }
        return NetworkMonitor.getInstance().isConnectedToLan();
    }

    /**
     * Compares calendar fields in the default time zone and ignores the time of day. Example:
     * 23:50 and 00:10 on the next day count as different days because the day of month changes.
     */
    private boolean isSameDay(Date d1, Date d2) {
        return d1.getYear() == d2.getYear()
                && d1.getMonth() == d2.getMonth()
                && d1.getDate() == d2.getDate();
    }

    private boolean isGridMode() {
        return viewMode == 2;
    }

    /**
     * Background work for one row: it loads the meta info text and, when thumbnails are requested,
     * a directory's child count or a file's size, then updates the row on the UI thread.
     */
    static class IconLoadTask extends BackgroundTask<Void, Void, Void> {

        String label;
        ViewHolder holder;
        LocalFileInfo item;
        boolean hidden;
        boolean loadLabel;
        boolean loadThumb;

        IconLoadTask(ViewHolder holder,
                     StorageLocation category,
                     LocalFileInfo file,
                     boolean hidden,
                     boolean loadLabel,
                     boolean loadThumb) {
            super(TaskPriority.HIGH);
            this.holder = holder;
            this.item = file;
            this.hidden = hidden;
            this.loadLabel = loadLabel;
            this.loadThumb = loadThumb;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so these file reads do not block scrolling.
            if (loadLabel) {
                label = item.getMetaInfo();
            }

            if (loadThumb) {
                if (item.isDirectory()) {
                    item.loadChildCount(hidden);
                } else {
                    // The returned size is discarded here; bindLabels later reads the size text
                    // from the same item.
                    item.getSize();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The row may have been recycled for another file, or cleared with clearKey, while the
            // task ran; comparing keys drops results meant for a different item.
            if (item.getKey().equals(holder.getCurrentKey())) {
                if (loadLabel) {
                    holder.detailsView.setText(label);
                }
                if (loadThumb) {
                    holder.bindThumbnail(item);
                    holder.bindLabels(item);
                }
            }
        }


    }

    /**
     * Per-row cache of views and binding state; one instance lives in each inflated row's tag.
     */
    public class ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView detailsView;
        private TextView sizeView;
        private ImageView maskView;
        private ImageView shortcutView;
        private ImageView folderIconView;
        private ImageView subIconView;
        /**
         * True when the bound file is audio; bindSubIcon then shows its play state.
         */
        private boolean special;

        private TextView dateView;
        private TextView pathView;
        /**
         * Key of the file this row is bound to; null forces a full rebind on the next bind.
         */
        private String currentKey;
        /**
         * Pending background load for this row, cancelled when the row switches to another file.
         */
        private IconLoadTask labelTask;
        private View backgroundLayer;

        private View rootView;
        private View iconContainer;
        /**
         * Records that folderIconView was made visible, so bindFile knows to hide it and cancel
         * its load.
         */
        private boolean folderIconShown;
        private TextView dateLabel;
        private View dateLabelLayout;
        /**
         * Folder badge info whose app icons were not available yet; bindItem loads them later and
         * then clears it.
         */
        private FolderIcon folderIconInfo;
        /**
         * Starts at -1 so the first applySizes call resizes unless the adapter's level is also -1.
         */
        private int sizeLevel = -1;
        /**
         * Latest bound position, read by the click listeners so a recycled row reports the item it
         * shows now.
         */
        private int position;
        /**
         * Size that drives the progress bar and size text; it is reset to 0 for each new file.
         */
        private long progressBytes;
        /**
         * Child count of a directory; -1 means not counted yet.
         */
        private int itemCount;
        /**
         * Mode in force when the row was inflated; getView compares it with the current mode to
         * decide whether the row can be reused.
         */
        private final int holderViewMode = viewMode;

        public ViewHolder(View view, ViewGroup parent) {
            initViews(view, parent);
        }

        /**
         * Applies icon and row dimensions for the current text size level, and does so only when
         * the level changed since the last call. Only modes 2, 0, 1 and 10 have sizes here; other
         * modes keep their layout defaults.
         */
        private void applySizes() {
            // Don't execute below in every call
            if (sizeLevel == textSizeLevel) {
                return;
            }
            Resources res = rootView.getResources();
            sizeLevel = textSizeLevel;
            if (viewMode == 2) {
                if (iconContainer != null) {
                    setIconSize(res, iconContainer, R.dimen.file_grid_icon_size_medium, R.dimen.file_grid_icon_size_large);
                }
                if (folderIconView != null) {
                    setIconSize(res, folderIconView, R.dimen.file_grid_folder_icon_size_medium, R.dimen.file_grid_folder_icon_size_large);
                    setIconMargin(res, folderIconView, R.dimen.file_grid_folder_icon_margintop_medium, R.dimen.file_grid_folder_icon_margintop_large);
                }
            } else if (viewMode == 0 ||
                    viewMode == 1) {
                if (iconContainer != null) {
                    setIconSize(res, iconContainer, R.dimen.file_list_icon_size_medium, R.dimen.file_list_icon_size_large);
                    int minHeight;
                    // Level 4 is large, so the row also raises its minimum height to fit the
                    // larger icon.
                    if (sizeLevel == 4) {
                        minHeight = res.getDimensionPixelSize(R.dimen.file_list_min_height_large);
                    } else {
                        minHeight = res.getDimensionPixelSize(R.dimen.file_list_min_height_medium);
                    }
                    rootView.setMinimumHeight(minHeight);
                }
                if (folderIconView != null) {
                    setIconSize(res, folderIconView, R.dimen.file_list_folder_icon_size_medium, R.dimen.file_list_folder_icon_size_large);
                    setIconMargin(res, folderIconView, R.dimen.file_list_folder_icon_margintop_medium, R.dimen.file_list_folder_icon_margintop_large);
                }
            } else if (viewMode == 10) {
                if (iconContainer != null) {
                    setIconSize(res, iconContainer, R.dimen.file_media_list_icon_size_medium, R.dimen.file_media_list_icon_size_large);
                }
            }
        }


        /**
         * Shows progress through the levels of the first two layers of the row background, on the
         * drawable level scale of 0 to 10000. Example: 250 bytes against maxBytes 1000 gives level
         * 2500 for layer 0, a quarter full. A zero denominator sets that layer to 0, and with no
         * progress both layers are cleared so a recycled row shows no leftover bar.
         */
        private void updateProgress(long progressBytes2) {
            if (backgroundLayer != null) {
                // mutate gives this row's background its own state, so changing its levels does
                // not affect other rows built from the same drawable.
                LayerDrawable d = (LayerDrawable) backgroundLayer.getBackground().mutate();
                if (hasProgress) {
                    if (maxBytes > 0) {
                        d.getDrawable(0).mutate().setLevel((int) (progressBytes2 * 10000 / maxBytes));
                    } else {
                        d.getDrawable(0).setLevel(0);
                    }
                    if (totalBytes > 0) {
                        d.getDrawable(1).setLevel((int) (progressBytes2 * 10000 / totalBytes));
                    } else {
                        d.getDrawable(1).setLevel(0);
                    }
                } else {
                    d.getDrawable(0).setLevel(0);
                    d.getDrawable(1).setLevel(0);
                }
            }
        }

        /**
         * Counts a directory's children and, if no thumbnail is attached (the tag is null),
         * replaces the icon with one that reflects whether the folder is empty. Files are left
         * alone.
         */
        private void bindThumbnail(FileObject item) {
            if (item.isDirectory()) {
                itemCount = item.countChildren(showHidden);
                if (iconView.getTag() == null) {
                    // An empty local folder whose isHiddenChild reports true gets count 1, so
                    // createIcon draws it as non-empty.
                    if (itemCount == 0 && FileUtils.isLocalFileInfo(item)) {
                        boolean isEmptyHidden = ((LocalFileInfo) item).isHiddenChild();
                        if (isEmptyHidden) {
                            iconView.setImageDrawable(createIcon(item, true, 1));
                        } else {
                            iconView.setImageDrawable(createIcon(item, true, itemCount));
                        }
                    } else {
                        iconView.setImageDrawable(createIcon(item, true, itemCount));
                    }
                }
            }
        }

        /**
         * Writes the size or child count text. In mode 12 only directory names are rewritten,
         * because getDisplayName includes the count there. Rows without a size view stop here.
         */
        private void bindLabels(FileObject item) {
            if (viewMode == 12) {
                if (item.isDirectory()) {
                    nameView.setText(getHighlightedName(item));
                }
            } else {
                if (sizeView == null) return;

                if (!item.isDirectory()) {
                    sizeView.setText(item.getSizeText(showHidden));
                } else if (viewMode == 10) {
                    if (itemCount >= 0) {
                        // Mode 10 shows the count in parentheses, for example (12), and a blank
                        // while the count is unknown.
                        SpannableString sizeStr = new SpannableString("(" + itemCount + ")");
                        sizeView.setText(sizeStr);
                    } else {
                        sizeView.setText("");
                    }
                } else {
                    if (showSizes) {
                        // With sizes on, the directory's own size text is followed by
                        // progressBytes formatted in parentheses.
                        sizeView.setText(item.getSizeText(showHidden) + String.format(" (%s)", FileUtils.formatFileSize(getContext(), progressBytes)));
                    } else {
                        sizeView.setText(item.getSizeText(showHidden));
                    }
                }
            }
        }

        /**
         * Resets everything tied to the previous file and starts the icon for the new one; it runs
         * only when the row's key changes. Pending loads into the icon and the folder badge are
         * cancelled first, so a late result for the old file cannot land in this row.
         */
        private void bindFile(FileObject item, boolean isDirectory) {
            this.currentKey = item.getKey();
            this.special = FileTypes.isAudio(item);

            maskView.setVisibility(View.GONE);
            folderIconInfo = null;

            if (folderIconShown && folderIconView != null) {
                folderIconView.setVisibility(View.GONE);
                getThumbnailManager().cancelLoad(folderIconView);
                folderIconShown = false;
            }
            getThumbnailManager().cancelLoad(iconView);
            if (labelTask != null) {
                labelTask.cancel();
                labelTask = null;
            }
            // A null tag marks the icon as not yet holding a loaded thumbnail; later steps test
            // for it.
            iconView.setTag(null);
            progressBytes = 0;
            boolean loading = false;
            if (!isDirectory) {
                // Files always go to the icon loader, which reports whether it started a load;
                // when it did not, a default icon is drawn below.
                loading = getThumbnailManager().loadIcon(item, iconView, maskView);
            } else if (StorageLocation.isMediaFile(category)) {
                loading = getThumbnailManager().loadIcon(item, iconView, maskView);
                if (folderIconView != null && hasFolderIcons) {
                    bindFolderIcon(item, true);
                }
            } else if (category == StorageLocation.APP_CACHES) {
                if (CachedFileBrowser.isCachedFile(item)) {
                    loading = getThumbnailManager().loadIcon(item, iconView, maskView);
                }
            } else if (folderIconView != null && hasFolderIcons) {
                bindFolderIcon(item, false);
            }
            // The child count stays unknown until bindItem or the background task counts it.
            itemCount = -1;
            if (!loading) {
                iconView.setImageDrawable(createIcon(item, isDirectory, -1));
            }
            if (item.isSymbolicLink()) {
                shortcutView.setVisibility(View.VISIBLE);
            } else {
                shortcutView.setVisibility(View.INVISIBLE);
            }
            // Hidden files are drawn at half opacity.
            setDimmed(iconView, item.isHidden());
        }

        /**
         * Refreshes the parts that can change while the same file stays in the row: progress, sub
         * icon, counts, labels, date header, mode-specific text and thumbnails. It decides whether
         * the size or child count can be read now or must wait for an IconLoadTask, and it starts
         * that task at the end.
         */
        private void bindItem(FileObject item, int position, boolean isDirectory) {
            // Directory sizes come from Analysis, except in the recycle bin, where the item's own
            // size is used.
            if (showSizes) {
                if (isDirectory) {
                    if (RecycleBinFileSystem.isRecycledItem(item)) {
                        progressBytes = item.getSize();
                    } else {
                        progressBytes = Analysis.forFile(item).sizeOf(item);
                    }
                } else {
                    progressBytes = item.getSize();
                }
            }

            updateProgress(progressBytes);

            if (subIconView != null) {
                bindSubIcon(item, isDirectory);
            }

            boolean bindThumb = false;

            // Local files whose size is not loaded yet are loaded in a BackgroundTask
            if (FileUtils.isLocalFileInfo(item)) {
                LocalFileInfo file = (LocalFileInfo) item;
                // A local file whose size is not loaded defers thumbnail and label binding to the
                // background task.
                if (!file.isSizeLoaded()) {
                    bindThumb = true;
                } else {
                    if (isDirectory) {
                        bindThumb = false;
                        itemCount = item.countChildren(showHidden);
                    }
                }
            } else if (isDirectory) {
                bindThumb = false;
                itemCount = item.countChildren(showHidden);
            }

            // With sizes on, app cache and recycle bin rows show the computed size instead of the
            // usual size text, and they never start a background load.
            if (showSizes && item.getLocation() == StorageLocation.APP_CACHES) {
                bindThumb = false;
                if (sizeView != null) {
                    sizeView.setText(FileUtils.formatFileSize(getContext(), progressBytes));
                }
            } else if (showSizes && RecycleBinFileSystem.isRecycledItem(item)) {
                bindThumb = false;
                if (sizeView != null) {
                    sizeView.setText(FileUtils.formatFileSize(getContext(), progressBytes));
                }
            } else if (!bindThumb) {
                bindThumbnail(item);
                bindLabels(item);
            }
            nameView.setText(getHighlightedName(item));

            if (groupByDate && dateLabelLayout != null) {
                // A header appears above the first row and wherever the day differs from the
                // previous item's, so consecutive items from one day share a single header.
                // Example: if positions 0 and 1 were modified on the same day, only row 0 shows
                // the header.
                if (position != 0 && isSameDay(new Date(item.getLastModified()), new Date(getItem(position - 1).getLastModified()))) {
                    dateLabelLayout.setVisibility(View.GONE);
                } else {
                    dateLabelLayout.setVisibility(View.VISIBLE);
                    dateLabel.setText(item.getSectionLabel());
                }
            }

            if (showPath) {
                setPath(getFolderPath(item));
            }

            boolean requireDetails = false;
            switch (viewMode) {

                case 1:
                    if (StorageLocation.isMediaFile(browser.getLocation())) {
                        dateView.setText(item.getDateSummary());
                    } else {
                        dateView.setText(item.getInfoSummary());
                    }

                    if (StorageLocation.isThumbnailable(item.getLocation())) {
                        if (FileUtils.isLocalFileInfo(item)) {
                            // A task already running for this row will fill in the details, so
                            // they are left untouched.
                            if (labelTask == null) {
                                LocalFileInfo file = (LocalFileInfo) item;
                                if (!file.isInfoLoaded()) {
                                    // Cleared until the meta info is loaded in the background
                                    detailsView.setText("");
                                    requireDetails = true;
                                } else {
                                    detailsView.setText(file.getMetaInfo());
                                }
                            }
                        } else {
                            detailsView.setText(item.getMetaInfo());
                        }
                    } else {
                        detailsView.setText("");
                    }

                    break;
                case 0:
                    if (hasProgress) {
                        // Percentage of totalBytes; for example 250 of 1000 bytes shows 25.00%.
                        dateView.setText(String.format("%.2f%%", (double) progressBytes * 100.0 / totalBytes));
                    } else {
                        dateView.setText(item.getDateSummary());
                    }
                    break;
                case 3:
                    dateView.setText(item.getDateSummary());
                    setPath(getFolderPath(item));
                    break;
                case 10:
                    if (isDirectory) {
                        sizeView.setVisibility(View.VISIBLE);
                    } else {
                        sizeView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 20:
                    dateView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }


            // Thumbnail loading is skipped while selection is enabled; setSelectionEnabled(false)
            // notifies so that rows run this step again.
            if (!getSelectionEnabled()) {
                // A tag equal to the item's key means this file's thumbnail is already in place.
                if (iconView.getTag() == null || !iconView.getTag().equals(item.getKey())) {
                    if (!isDirectory || StorageLocation.isMediaFile(browser.getLocation())) {
                        if (canShowThumbnail(item)) {
                            getThumbnailManager().loadThumbnail(item, iconView, maskView);
                        } else {
                            getThumbnailManager().loadDefaultIcon(item, iconView, maskView);
                        }
                    } else if (browser.getLocation() == StorageLocation.APP_CACHES && CachedFileBrowser.isCachedFile(item)) {
                        getThumbnailManager().loadThumbnail(item, iconView, maskView);
                    }
                }

                // Non-local directories with no thumbnail get a default icon that uses the count
                // just computed.
                if (iconView.getTag() == null && isDirectory && !FileUtils.isLocalFileInfo(item)) {
                    iconView.setImageDrawable(createIcon(item, true, itemCount));
                }

                // Package icons that bindFolderIcon could not show yet are loaded now, one per
                // package, and each app found starts a load into the same badge view. Clearing the
                // info stops this from repeating on later binds of the same file.
                if (folderIconInfo != null &&
                        folderIconInfo.packageNames != null &&
                        folderIconView != null) {
                    String[] names = folderIconInfo.packageNames;
                    for (String name : names) {
                        showFolderIconFor(name);
                    }
                    folderIconInfo = null;
                }
            }

            // The cast holds because both flags are set only for LocalFileInfo items.
            if (bindThumb || requireDetails) {
                StorageLocation storage = browser.getLocation();
                labelTask = new IconLoadTask(this, storage, (LocalFileInfo) item, showHidden, requireDetails, bindThumb);
                labelTask.execute();
            }
        }

        /**
         * Mode 20 names an app-data folder by its app label and falls back to the package name
         * when the app is not in the cache; mode 12 appends the child count once it is known.
         * Every other case uses the plain name.
         */
        private String getDisplayName(FileObject item) {
            if (viewMode == 20 && item.isDirectory()) {
                String path = PathUtils.toDisplayPath(Analysis.rootFor(item.getPath()), item.getPath(), true);
                if (AppCache.isAppPath(path)) {
                    String pkg = AppCache.getPackageFromPath(path);
                    AppCache cache = AppCache.getInstance(getContext());
                    AppItem app = cache.getApp(pkg);
                    if (app == null) {
                        return pkg;
                    }
                    return app.getLabel();
                }
                return item.getName();
            } else if (viewMode == 12 && item.isDirectory()) {
                if (itemCount >= 0) {
                    return getContext().getString(R.string.media_thumbnail_name, item.getName(), itemCount);
                } else {
                    return item.getName();
                }
            } else {
                return item.getName();
            }
        }

        /**
         * Highlights the first case-insensitive match of the search text with a background span.
         * Example: for the name Report.pdf and the search port, start is 2 and end is 6.
         */
        private CharSequence getHighlightedName(FileObject item) {
            String name = getDisplayName(item);
            if (searchText != null && name != null) {
                String text1 = name.toLowerCase();
                String text2 = searchText.toLowerCase();
                int start = text1.indexOf(text2);
                if (start < 0) {
                    return name;
                }
                if (highlightColor == 0) {
                    highlightColor = ContextCompat.getColor(getContext(), R.color.search_highlight_color);
                }
                SpannableString ss = new SpannableString(name);
                int end = start + searchText.length();
                ss.setSpan(new BackgroundColorSpan(highlightColor), start, end, 0);
                return ss;
            } else {
                return name;
            }
        }

        /**
         * Looks up the row's views once, at creation. Which views are looked up depends on the
         * mode and on date grouping, so fields stay null for layouts that lack them.
         */
        private void initViews(View view, ViewGroup parent) {
            if (groupByDate) {
                dateLabelLayout = view.findViewById(R.id.date_label_layout);
                dateLabel = (TextView) view.findViewById(R.id.date_label);
            }
            rootView = view;
            nameView = (TextView) view.findViewById(R.id.filename);
            iconContainer = view.findViewById(R.id.icon_container);
            iconView = (ImageView) view.findViewById(R.id.icon);
            maskView = (ImageView) view.findViewById(R.id.mask);
            folderIconView = (ImageView) view.findViewById(R.id.folder_icon);
            shortcutView = (ImageView) view.findViewById(R.id.shortcut);
            subIconView = (ImageView) view.findViewById(R.id.subicon);

            if (selectionListener != null) {
                // The checkbox stub is inflated only in modes 0 and 20, and the end padding is
                // then hidden.
                boolean enabled = showCheckbox && (viewMode == 0 || viewMode == 20);
                if (enabled) {
                    ViewStub stub = (ViewStub) view.findViewById(R.id.stub_checkbox);
                    if (stub != null) {
                        View checkBoxView = stub.inflate();
                        checkBoxView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectionListener.onCheckClick(position);
                            }
                        });
                    }
                    View endPadding = view.findViewById(R.id.end_padding);
                    if (endPadding != null) {
                        endPadding.setVisibility(View.GONE);
                    }
                }

                // In modern mode, tapping or long-pressing the icon toggles the row's selection,
                // except in mode 10.
                if (AppSession.isModernMode() && viewMode != 10) {
                    ClickListener listener = new ClickListener() {
                        @Override
                        public void onClicked(View v) {
                            selectionListener.onCheckClick(position);
                        }
                    };
                    iconView.setOnClickListener(listener);
                    iconView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Clears the list view's pending state before toggling; returning true
                            // consumes the long press.
                            if (parent instanceof FileListView) {
                                ((FileListView) parent).clearPendingState();
                            }
                            selectionListener.onCheckClick(position);
                            return true;
                        }
                    });
                }
            }

            switch (viewMode) {

                case 0:
                case 1:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    dateView = (TextView) view.findViewById(R.id.file_date);
                    detailsView = (TextView) view.findViewById(R.id.file_details);
                    sizeView = (TextView) view.findViewById(R.id.file_size);
                    pathView = (TextView) view.findViewById(R.id.file_path);
                    break;


                case 3:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    dateView = (TextView) view.findViewById(R.id.file_date);
                    detailsView = (TextView) view.findViewById(R.id.file_details);
                    sizeView = (TextView) view.findViewById(R.id.file_size);
                    pathView = (TextView) view.findViewById(R.id.file_path);
                    break;

                case 10:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    sizeView = (TextView) view.findViewById(R.id.file_size);
                    break;
                case 16:
                    nameView.setMinLines(2);
                    nameView.setMaxLines(2);
                    break;
                case 12:
                    nameView.setMinLines(1);
                    nameView.setMaxLines(1);
                    break;
                case 20:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    dateView = (TextView) view.findViewById(R.id.file_date);
                    detailsView = (TextView) view.findViewById(R.id.file_details);
                    sizeView = (TextView) view.findViewById(R.id.file_size);
                    pathView = (TextView) view.findViewById(R.id.file_path);
                    break;
                default:
                    break;
            }

            // Path visibility follows showPath as it was when the row was created; details are
            // visible only in mode 1.
            if (pathView != null) {
                if (showPath) {
                    pathView.setVisibility(View.VISIBLE);
                } else {
                    pathView.setVisibility(View.GONE);
                }
            }
            if (detailsView != null) {
                if (viewMode == 1) {
                    detailsView.setVisibility(View.VISIBLE);
                } else {
                    detailsView.setVisibility(View.GONE);
                }
            }
        }

        private void setPath(String folderPath) {
            if (pathView != null) {
                pathView.setText(folderPath);
            }
        }

        private void setDimmed(ImageView iconView2, boolean isHidden) {
            if (isHidden) {
                iconView2.setAlpha(0.5f);
            } else {
                iconView2.setAlpha(1f);
            }
        }

        /**
         * Sets a square size: the large dimension at level 4 and the medium one otherwise.
         */
        private void setIconSize(Resources res, View iconContainer2, int mediumIconSize, int largeIconSize) {
            int iconSize;
            if (sizeLevel == 4) {
                iconSize = res.getDimensionPixelSize(largeIconSize);
            } else {
                iconSize = res.getDimensionPixelSize(mediumIconSize);
            }
            ViewGroup.LayoutParams params = iconContainer2.getLayoutParams();
            params.height = iconSize;
            params.width = iconSize;
            iconContainer2.setLayoutParams(params);
        }

        /**
         * Uses the same level rule for the top margin; the view's layout params must be margin
         * params for the cast to hold.
         */
        private void setIconMargin(Resources res, View folderIconView2, int marginTopMedium, int marginTopLarge) {
            int marginTop;
            if (sizeLevel == 4) {
                marginTop = res.getDimensionPixelSize(marginTopLarge);
            } else {
                marginTop = res.getDimensionPixelSize(marginTopMedium);
            }
            ViewGroup.MarginLayoutParams folderIconParams = (ViewGroup.MarginLayoutParams) folderIconView2.getLayoutParams();
            folderIconParams.topMargin = marginTop;
            folderIconView2.setLayoutParams(folderIconParams);
        }

        /**
         * Chooses the folder badge: a fixed resource when iconRes is non-zero, otherwise the first
         * listed app whose icon the loader can show right away. When none can, the info is kept
         * for bindItem to load. includeSdcard switches the lookup to the parent-based one.
         */
        private void bindFolderIcon(FileObject item, boolean includeSdcard) {
            FolderIcon info;
            if (includeSdcard) {
                info = FolderIcons.iconForParent(item);
            } else {
                info = FolderIcons.iconFor(item);
            }
            if (info != null) {
                int icon = info.iconRes;
                if (icon != 0) {
                    showFolderIcon(icon);
                } else {
                    String[] packages = info.packageNames;
                    if (packages != null) {
                        folderIconInfo = info;
                        for (String name : packages) {
                            boolean shown = tryShowFolderIcon(name);
                            if (shown) {
                                folderIconInfo = null;
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Later blocks overwrite earlier ones, so an audio play state wins over the save mark,
         * which wins over the SD card mark. With showSdIcon on, items must be LocalFileInfo or the
         * cast fails.
         */
        private void bindSubIcon(FileObject item, boolean isDirectory) {
            boolean subIconUsed = false;

            if (showSdIcon) {
                if (((LocalFileInfo) item).isOnSdcard()) {
                    subIconView.setImageResource(R.drawable.ic_sd_card);
                    subIconView.setVisibility(View.VISIBLE);
                    subIconUsed = true;
                } else {
                    subIconView.setVisibility(View.GONE);
                }
            } else {
                subIconView.setVisibility(View.GONE);
            }

            // Non-local files show a save mark when their parent path is writable.
            if (!isDirectory && !FileUtils.isLocalFileInfo(item)) {
                if (FileUtils.isWritable(item.getParentPath())) {
                    subIconView.setImageResource(R.drawable.ic_save_black);
                    subIconView.setVisibility(View.VISIBLE);
                    subIconUsed = true;
                } else {
                    subIconView.setVisibility(View.GONE);
                }
            }


            if (special) {
                MediaIDHelper.PlayState state = MediaIDHelper.getPlayState(getContext(), item.getKey());
                switch (state) {
                    case PLAYING:
                        // The equalizer animation is started so the playing row animates; the
                        // wrapped drawable carries the tint.
                        AnimationDrawable playing = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_equalizer_white_36dp);
                        Drawable wrapped = DrawableCompat.wrap(playing);
                        DrawableCompat.setTintList(wrapped, playingIconTint);
                        playing.start();
                        subIconView.setVisibility(View.VISIBLE);
                        subIconView.setImageDrawable(wrapped);
                        break;
                    case PAUSED:
                        Drawable paused = ContextCompat.getDrawable(getContext(), R.drawable.ic_equalizer1_white_36dp);
                        paused = DrawableCompat.wrap(paused);
                        DrawableCompat.setTintList(paused, idleIconTint);
                        subIconView.setVisibility(View.VISIBLE);
                        subIconView.setImageDrawable(paused);
                        break;
                    case NONE:
                        if (!subIconUsed) {
                            subIconView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }

        /**
         * Mode 2 uses the larger badge background shape and the other modes use the small one.
         */
        private void showFolderIcon(int icon) {
            folderIconView.setImageResource(icon);
            if (isGridMode()) {
                folderIconView.setBackgroundResource(R.drawable.bg_folder_type_shape);
            } else {
                folderIconView.setBackgroundResource(R.drawable.bg_folder_type_s_shape);
            }

            folderIconView.setVisibility(View.VISIBLE);
            folderIconShown = true;
        }

        private void showFolderIconFor(String name) {
            AppCache cache = AppCache.getInstance(context);
            AppItem app = cache.getApp(name);
            if (app != null) {
                // Clears the image before loading, so an earlier badge does not remain while this
                // app's icon loads.
                folderIconView.setImageDrawable(null);
                getThumbnailManager().loadIcon(app, folderIconView);
                folderIconView.setVisibility(View.VISIBLE);
                folderIconView.setBackgroundDrawable(null);
                folderIconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                folderIconShown = true;
            }
        }

        /**
         * Returns true only when the loader had the app icon available, in which case the badge is
         * shown at once.
         */
        private boolean tryShowFolderIcon(String name) {
            AppCache cache = AppCache.getInstance(context);
            AppItem app = cache.getApp(name);
            if (app != null) {
                boolean exist = getThumbnailManager().tryLoadAppIcon(app, folderIconView);
                if (exist) {
                    folderIconView.setBackgroundDrawable(null);
                    folderIconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    folderIconView.setVisibility(View.VISIBLE);
                    folderIconShown = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Forces the next bind to treat the row as a new file, and makes a running IconLoadTask
         * discard its result.
         */
        public void clearKey() {
            currentKey = null;
        }

        public void bind(FileObject item, int position) {
            // Stored before the null check, so the listeners always see the latest position.
            this.position = position;
            if (item == null) {
                return;
            }

            applySizes();

            boolean isDirectory = item.isDirectory();
            // A matching key means the row is bound again to the same file, so loads already in
            // progress are kept and only bindItem runs.
            if (currentKey == null || !currentKey.equals(item.getKey())) {
                // The view is reused, bind a new file
                bindFile(item, isDirectory);
            }

            bindItem(item, position, isDirectory);
        }

        public String getCurrentKey() {
            return currentKey;
        }

        /**
         * Returns the parent of the display path with a trailing slash, for example a/b/c.txt
         * gives a/b/; the root stays a single slash.
         */
        String getFolderPath(FileObject item) {

            String path = PathUtils.getParentPath(PathUtils.getDisplayPath(item));
            if ("/".equals(path)) {
                return "/";
            } else {
                return path + '/';
            }
        }

    }

    /**
     * Wrap-around prefix search, case-insensitive, starting at from, where a negative value means
     * 0. Example: with 8 items and from 5 it checks 5 to 7, then 0 to 4, and returns the first
     * match or -1.
     */
    public int findPosition(int from, String prefix) {
        if (from < 0) {
            from = 0;
        }
        synchronized (lock) {
            for (int i = from; i < getCount(); i++) {
                String name = getItem(i).getName();
                if (name != null && name.toLowerCase().startsWith(prefix.toLowerCase())) {
                    return i;
                }
            }
            for (int i = 0; i < from; i++) {
                // from can exceed the item count, so the second loop stops at the end of the list.
                if (i >= getCount()) {
                    break;
                }
                String name = getItem(i).getName();
                if (name != null && name.toLowerCase().startsWith(prefix.toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void addAll(Collection<? extends FileObject> items) {
        synchronized (lock) {
            super.addAll(items);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    /**
     * Returns a new list holding the items at the time of the call; changing it does not change
     * the adapter.
     */
    public ArrayList<FileObject> getAllItems() {
        synchronized (lock) {
            ArrayList<FileObject> items = new ArrayList<FileObject>();
            for (int i = 0; i < getCount(); i++) {
                FileObject file = getItem(i);
                items.add(file);
            }
            return items;
        }
    }

    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        ViewHolder holder;
        // A recycled row is reused only if it was inflated for the current mode; otherwise a fresh
        // layout and holder replace it.
        if (view == null || ((ViewHolder) view.getTag()).holderViewMode != viewMode) {
            view = LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
            holder = new ViewHolder(view, parent);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        try {
            holder.bind(getItem(position), position);
        } catch (IndexOutOfBoundsException e) {
            ErrorReport report = CrashReporter.create();
            report.start();
            report.setMessage("!! INDEX OUT OF BOUND !!");
            report.setException(e);
            report.send();
        }
        return view;
    }

    /**
     * Collects every item that FileTypes.isSupportedMedia accepts, in list order; no selection
     * state is consulted.
     */
    public ArrayList<FileObject> getSelectedItems() {
        ArrayList<FileObject> items = new ArrayList<FileObject>();
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                FileObject file = getItem(i);
                boolean isMedia = FileTypes.isSupportedMedia(file, true);
                if (isMedia) {
                    items.add(file);
                }
            }
        }
        return items;
    }

    public int getTextSizeLevel() {
        return textSizeLevel;
    }

    /**
     * Finds a subtitle next to a video: a path equal to the video path without its extension, plus
     * a dot and one of the subtitle extensions. Example: /v/movie.mp4 matches /v/movie.srt when
     * srt is in that list. The startsWith test skips paths that do not share the base name.
     */
    public FileObject findCompanion(FileObject video) {
        String path = video.getPath();
        synchronized (lock) {
            String name = PathUtils.getPathWithoutExtension(path);
            for (int i = 0; i < getCount(); i++) {
                FileObject file = getItem(i);
                String prop = file.getPath();
                if (prop.startsWith(name)) {
                    String[] subs = FileTypes.getSubtitleExtensions();
                    for (String ext : subs) {
                        String check = name + "." + ext;
                        if (prop.equals(check)) {
                            return file;
                        }
                    }
                }
            }
            return null;
        }
    }

    public IconLoader getThumbnailManager() {
        return thumbnailManager;
    }

    public boolean containsPath(String path) {
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                String prop = getItem(i).getPath();
                // Indexable locations compare paths ignoring case; the others need an exact match.
                if (getItem(i).getLocation().isIndexable()) {
                    if (prop.equalsIgnoreCase(path)) {
                        return true;
                    }
                } else {
                    if (prop.equals(path)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean getSelectionEnabled() {
        return selectionEnabled;
    }

    public interface SelectionListener {
        public void onCheckClick(int position);
    }

    /**
     * Turns on both progress bars and size display. The first argument becomes totalBytes and the
     * second becomes maxBytes.
     */
    public void setProgressTotals(long currentBytes, long totalBytes2) {
        this.hasProgress = true;
        this.showSizes = true;
        this.totalBytes = currentBytes;
        this.maxBytes = totalBytes2;
    }

    /**
     * Null turns highlighting off; otherwise each name's first match is highlighted on the next
     * bind.
     */
    public void setSearchText(String searchText2) {
        this.searchText = searchText2;
    }

    /**
     * Undoes setProgressTotals and also turns size display off.
     */
    public void resetProgress() {
        hasProgress = false;
        showSizes = false;
        totalBytes = 0;
        maxBytes = 0;
    }

    /**
     * Holders compare their own level with this one in applySizes and resize on their next bind.
     */
    public void setTextSizeLevel(int level) {
        this.textSizeLevel = level;
    }

    /**
     * Read when counting children and building size text; it takes effect on the next bind.
     */
    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Notifying makes getView run again, and holders from the old mode fail the mode check and are
     * replaced.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;

        if (isMediaMode(viewMode)) {
            iconPadding = DisplayUtils.dpToPx(getContext(), 1);
        } else {
            iconPadding = DisplayUtils.dpToPx(getContext(), 0);
        }
        notifyDataSetChanged();
    }

    /**
     * Only turning selection off rebinds, because bindItem skips thumbnail loading while selection
     * is on.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;

        if (!selectionEnabled) {
            notifyDataSetChanged();
        }
    }

    /**
     * Shows sizes without progress bars; hasProgress is left unchanged.
     */
    public void enableSizes() {
        this.showSizes = true;
    }

    /**
     * Read by bindItem on every bind, and by initViews only when a row is created.
     */
    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    /** The items are the entries of an archive. */
    public void setIsArchiveFile(boolean isArchiveFile) {
        this.isArchiveFile = isArchiveFile;
    }

    /**
     * When set, bindSubIcon casts every item to LocalFileInfo.
     */
    public void setShowSdIcon(boolean showSdIcon) {
        this.showSdIcon = showSdIcon;
    }

    /**
     * Modes 10, 12 and 16 are the media layouts.
     */
    private boolean isMediaMode(int mode) {
        return mode == 10 || mode == 12 || mode == 16;
    }
}
