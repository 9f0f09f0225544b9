/*
 * Binds app items to reusable rows for the list and grid pages, picking the row layout and the
 * fields shown from an integer mode. getView creates one ViewHolder per row view and rebinds it on
 * each call. At creation the holder decides whether a checkbox or an info button is shown. At bind
 * time it fills the icon, label, size, date or version, and a backup marker looked up in
 * packageInfos. updateItems keeps the full list in items, which ItemFilter copies and narrows by
 * label before publishing the result into the adapter's shown list.
 */
package com.sollavex.filemanager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.sollavex.filemanager.thumbnail.IconLoader;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.AppItem;
import com.sollavex.filemanager.user.AppSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * An adapter for app items.
 * <p>
 * This adapter is shared by the list and grid views. The mode selects the item layout:
 * modes 0 and 1 use the list layout, mode 2 uses the grid layout.
 */
public class FileAdapter extends ArrayAdapter<AppItem> {

    /**
     * The type of item to show in this view.
     */
    private int mode;

    /**
     * Called with a row index when a row's checkbox, or in modern mode its icon, is tapped; null
     * turns off both.
     */
    private OnItemCheckListener checkListener = null;

    /**
     * Receives taps on the info button, which carries its row index as a tag.
     */
    private View.OnClickListener itemClickListener;

    /**
     * The loader to load icons.
     */
    IconLoader iconLoader;

    /**
     * Whether to show the checkbox.
     */
    private boolean checkboxEnabled;

    /**
     * Created on the first getFilter call and reused afterwards.
     */
    Filter filter;

    /**
     * The full, unfiltered list from the last updateItems. The filter always starts from a copy of
     * it, while the adapter's own list holds what is shown.
     */
    List<AppItem> items;
    /**
     * Backup package data keyed by package name. A row shows the backup marker only when its
     * package has an entry here.
     */
    Map<String, PackageInfo> packageInfos;

    public interface OnItemCheckListener {
        void onItemChecked(int index);
    }

    public FileAdapter(Context context, int mode, View.OnClickListener itemClickListener,
                                OnItemCheckListener checkListener, boolean checkboxEnabled) {
        // Resource 0 is passed because getView inflates its own layouts and never uses
        // ArrayAdapter's default views.
        super(context, 0);
        this.mode = mode;
        iconLoader = new IconLoader(context, null);
        this.itemClickListener = itemClickListener;
        this.checkListener = checkListener;
        this.checkboxEnabled = checkboxEnabled;
        // Sub-icon tints: the first marks a backup older than the installed app, the second marks
        // any other backup.
        selectedColor = ContextCompat.getColor(getContext(), R.color.backup_color_old);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.backup_color_normal);
    }

    /**
     * Modes 0 and 1 share the list row layout, and mode 2 uses the grid cell.
     */
    private int getLayoutId() {
        switch (mode) {
            case 0:
            case 1:
                return R.layout.filelist_item;
            case 2:
                return R.layout.filegrid_item;
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private int selectedColor;
    private int unselectedColor;

    public class ViewHolder {
        /**
         * Updated by bind, so click handlers created once in the constructor report the row that
         * the recycled view currently shows.
         */
        int position;

        ImageView icon;
        private ImageView subIcon;
        TextView nameView;
        LinearLayout infoBar;
        TextView detailsView;
        TextView sizeView;
        TextView dateView;
        ImageButton infoButton;
        boolean checkboxShown = false;

        ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            nameView = view.findViewById(R.id.filename);
            ViewStub stubInfo = view.findViewById(R.id.stub_info);
            // Layouts without this stub leave infoBar null, and the info-bar setup below is then
            // skipped.
            if (stubInfo != null) {
                infoBar = (LinearLayout) stubInfo.inflate();
            }
            infoButton = view.findViewById(R.id.info);
            sizeView = view.findViewById(R.id.file_size);
            dateView = view.findViewById(R.id.file_date);
            detailsView = view.findViewById(R.id.file_details);
            subIcon = view.findViewById(R.id.subicon);
            // Setup checkbox
            if (checkListener != null && checkboxEnabled) {
                // Reached only when a check listener exists and checkboxes are enabled. The end
                // padding below is hidden whether or not the checkbox stub is found.
                ViewStub stubCheckbox = view.findViewById(R.id.stub_checkbox);
                if (stubCheckbox != null) {
                    View checkbox = stubCheckbox.inflate();
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkListener.onItemChecked(position);
                        }
                    });
                    checkbox.setVisibility(View.VISIBLE);
                    checkboxShown = true;
                }
                View endPadding = view.findViewById(R.id.end_padding);
                if (endPadding != null) {
                    endPadding.setVisibility(View.GONE);
                }
            }

            // The checkbox and the info bar exclude each other: a shown checkbox hides the bar,
            // and otherwise the bar's info button is wired to itemClickListener.
            if (infoBar != null) {
                if (checkboxShown) {
                    infoBar.setVisibility(View.GONE);
                } else {
                    infoBar.setVisibility(View.VISIBLE);
                    infoButton.setOnClickListener(itemClickListener);
                    View endPadding = view.findViewById(R.id.end_padding);
                    if (endPadding != null) {
                        endPadding.setVisibility(View.GONE);
                    }
                }
            }

            // Setup touch listener on icon
            if (checkListener != null && AppSession.isModernMode()) {
                // In modern mode, tapping the icon also toggles the row's check state.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkListener.onItemChecked(position);
                    }
                });
            }
        }

        public void bind(AppItem itemInfo, int i) {
            // Set first so that listeners firing after this bind see the new index.
            position = i;
            // Load icon
            icon.setImageDrawable(null);
            // The image was cleared just before this call, so a recycled view does not keep the
            // previous app's icon until the loader sets the new one.
            iconLoader.loadIcon(itemInfo, icon);
            nameView.setText(itemInfo.getLabel());

            // Only the list modes fill the detail fields; grid cells show just the icon and the
            // label.
            if (mode == 0 || mode == 1) {
                if (infoButton != null) {
                    // AppListView.onClick reads this tag to find the row.
                    infoButton.setTag(i);
                }

                sizeView.setText(itemInfo.getFormattedSize(getContext()));
                // Mode 0 puts the version name in the date field and blanks the details; mode 1
                // shows the date and moves the version name to the details.
                if (mode == 0) {
                    dateView.setText(itemInfo.getVersionName());
                    detailsView.setText("");
                } else {
                    dateView.setText(itemInfo.getFormattedDate(getContext()));
                    detailsView.setText(itemInfo.getVersionName());
                }

                if (subIcon != null) {
                    // packageInfos (the backed-up packages) stays null until updateItems
                    // supplies it. Items without a backup hide the sub-icon.
                    PackageInfo packageInfo = packageInfos == null ? null :
                            packageInfos.get(itemInfo.getPackageName());
                    if (packageInfo != null) {
                        // For example, a backup version code of 40 with 42 installed gives the
                        // selected tint, while 42 or 45 gives the normal one.
                        long backupVersion = AppCache.getVersionCode(packageInfo);
                        subIcon.setImageResource(R.drawable.ic_save_black);
                        subIcon.setVisibility(View.VISIBLE);

                        // The selected tint marks items whose backup is of an older version than
                        // the installed app. The same or a newer version gets the normal tint.
                        if (backupVersion < itemInfo.getVersionCode()) {
                            ImageViewCompat.setImageTintList(subIcon, ColorStateList.valueOf(selectedColor));
                        } else {
                            ImageViewCompat.setImageTintList(subIcon, ColorStateList.valueOf(unselectedColor));
                        }
                    } else {
                        subIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Object item = getItem(i);
        ViewHolder holder;

        if (view != null) {
            // Recycled views keep their holder in the tag, so the view lookups and the checkbox
            // and info setup run only once per view.
            holder = (ViewHolder) view.getTag();
        } else {
            // If it's the first time it's used.
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters on the item layout's root are
            // not applied here.
            view = vi.inflate(getLayoutId(), null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        holder.bind((AppItem) item, i);
        return view;
    }

    /**
     * Replaces the items and the package infos shown.
     * @param value a list of items.
     */
    public void updateItems(List<AppItem> value, Map<String, PackageInfo> infos) {
        // The full list is kept separately, so a later filter pass can bring back items hidden by
        // an earlier keyword.
        items = value;
        // clear and addAll replace the shown list, and a null list leaves it empty.
        clear();
        if (value != null) {
            addAll(value);
        }
        packageInfos = infos;
    }

    /**
     * AppListView passes only 0 or 1 here. Both use the same row layout, so existing rows are just
     * rebound with the new fields.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * As android.widget.Filter does, matching runs on a worker thread and publishResults swaps the
     * shown list on the UI thread.
     */
    private class ItemFilter extends Filter {

        @Override
        @SuppressLint("DefaultLocale")
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // Before any updateItems there is nothing to match. Null values make publishResults
            // leave the shown list unchanged.
            if (items == null) {
                results.values = null;
                results.count = 0;
                return results;
            }
            if (charSequence != null && charSequence.length() != 0) {
                // Lower-casing both the keyword and the label makes the match case-insensitive, so
                // the keyword "cam" matches the label "Camera".
                charSequence = charSequence.toString().toLowerCase();
                ArrayList<AppItem> itemList = new ArrayList<>(items);
                ArrayList<AppItem> filterList = new ArrayList<>();
                for (int i = 0; i < itemList.size(); i++) {
                    AppItem info = itemList.get(i);
                    if (info.getLabel()
                            .toLowerCase().contains(charSequence)) {
                        filterList.add(info);
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                // An empty or null keyword restores every item in its original order.
                ArrayList<AppItem> itemList = new ArrayList<>(items);
                results.values = itemList;
                results.count = itemList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null values, which come from a null items list, leave the shown rows unchanged.
            if (results.values != null) {
                clear();
                addAll((ArrayList<AppItem>) results.values);
            }
        }
    }
}
