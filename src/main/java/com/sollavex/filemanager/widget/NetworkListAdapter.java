/*
 * Lists LocationItem entries with an icon for the volume's location, the path as the name and the
 * label as the description. Clicks on the icon, in modern mode, and on the checkbox, when
 * selectable, both go to one ItemClickListener with the row position; with a null listener neither
 * is wired and the checkbox is not made visible.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.user.AppSession;

import java.util.ArrayList;
import java.util.List;

public class NetworkListAdapter extends BaseAdapter {

    private Context context;
    private ItemClickListener listener;
    private List<LocationItem> items;
    private boolean selectable;

    public NetworkListAdapter(Context context, ItemClickListener listener, boolean selectable) {
        this.context = context;
        this.listener = listener;
        items = new ArrayList<LocationItem>();
        this.selectable = selectable;
    }

    @Override
    public LocationItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Keeps the given list itself, not a copy, then refreshes; a null list would fail in getCount.
     */
    public void setItems(List<LocationItem> list) {
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different item after setItems.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when there is no view to reuse; the fields below are rewritten on
            // every call so a recycled row shows the new item.
            convertView = vi.inflate(R.layout.network_item, null);
        }

        LocationItem info = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        icon.setImageResource(LocationIcons.getSmallIconRes(info.getVolume().getLocation(), null));

        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        nameView.setText(info.getPath());

        TextView descView = (TextView) convertView.findViewById(R.id.description);
        descView.setText(info.getLabel());

        View checkbox = convertView.findViewById(R.id.checkbox);
        if ( listener != null ) {
            if ( AppSession.isModernMode() ) {
                // Listeners are set again on each call so the captured position matches the row
                // being bound.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(position);
                    }
                });
            }
            // The checkbox may be absent from the layout, hence the null check.
            if ( selectable && checkbox != null ) {
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(position);
                    }
                });
                checkbox.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    public interface ItemClickListener {

        void onItemClick(int position);
    }
}
