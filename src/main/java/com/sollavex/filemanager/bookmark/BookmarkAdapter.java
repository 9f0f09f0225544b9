/*
 * Lists bookmarks for a ListView, loading them asynchronously through BookmarkManager and
 * optionally keeping only starred ones. The constructor starts the first load. Each completed load
 * replaces the backing list and calls notifyDataSetChanged, after which getCount, getItem and
 * getView read that list. A row that starts a new storage location shows a location header with a
 * summary, an optional icon and a display name, and following rows at the same location hide it.
 */
package com.sollavex.filemanager.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.icons.LocationIcons;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
    private Context context;
    private List<Bookmark> bookmarks;
    /**
     * When true, a load copies only starred bookmarks into this adapter's own list; when false,
     * the list delivered by the listener is used directly.
     */
    private boolean filterStarred;
    private boolean showLocationIcon;

    public BookmarkAdapter(Context context, boolean filterStarred, boolean showLocationIcon) {
        this.context = context;
        bookmarks = new ArrayList<>();
        this.filterStarred = filterStarred;
        this.showLocationIcon = showLocationIcon;
        loadBookmarks();
    }

    /**
     * Can be called again to refresh. Until the first load completes the list is empty, so
     * getCount returns 0.
     */
    public void loadBookmarks() {
        BookmarkManager.getInstance(context).loadBookmarks(new BookmarkManager.OnBookmarksLoadedListener() {
            @Override
            public void onBookmarksLoaded(List<Bookmark> bookmarks1) {
                if (filterStarred) {
                    // Cleared first so that a reload does not append duplicates to the earlier
                    // result.
                    bookmarks.clear();
                    for (Bookmark bookmark : bookmarks1) {
                        if (bookmark.isStarred()) {
                            bookmarks.add(bookmark);
                        }
                    }
                } else {
                    bookmarks = bookmarks1;
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int i) {
        return bookmarks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, not a stable bookmark identity.
        return i;
    }

    @Override
    public View getView(int i, View inputView, ViewGroup viewGroup) {
        Bookmark item = (Bookmark) getItem(i);
        if (inputView == null) {
            LayoutInflater mInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inputView = mInflater.inflate(R.layout.nav_historylist_item, null);
        }
        ((ImageView) inputView.findViewById(R.id.icon)).setImageDrawable(item.getIcon(context));
        ((TextView) inputView.findViewById(R.id.path)).setText(item.getPath());
        // A row hides the header when its location equals the previous row's location, compared
        // with ==, so headers mark each run of consecutive same-location rows. For locations A, A,
        // B, A the header shows on rows 0, 2 and 3. Row 0 always shows it, which also keeps
        // getItem(i-1) in range.
        if (i != 0 && (item.getLocation() == ((Bookmark)getItem(i-1)).getLocation())) {
            inputView.findViewById(R.id.location_layout).setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because a recycled view may still carry the other
            // state from an earlier row.
            inputView.findViewById(R.id.location_layout).setVisibility(View.VISIBLE);
            String path = StorageLocation.getSummary(context, item.getRoot());
            String name = StorageLocation.getDisplayName(context, item.getRoot());
            ((TextView) inputView.findViewById(R.id.location)).setText(path);

            if (showLocationIcon) {
                Drawable drawable = LocationIcons.getLocationDrawable(context, item.getLocation(), false);
                ((ImageView) inputView.findViewById(R.id.location_icon)).setImageDrawable(drawable);
                ((ImageView) inputView.findViewById(R.id.location_icon)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) inputView.findViewById(R.id.location_icon)).setVisibility(View.GONE);
            }
            // An empty string is set when there is no name, so a recycled row does not keep an
            // older name.
            if (name != null) {
                ((TextView) inputView.findViewById(R.id.secondary_name)).setText("(" + name + ")");

            } else {
                ((TextView) inputView.findViewById(R.id.secondary_name)).setText("");
            }
        }
        return inputView;
    }
}
