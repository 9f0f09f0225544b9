/*
 * Collects the adapter items a list view has checked, falling back to its selected item when asked
 * and nothing was collected. Checked positions past the adapter's end are skipped and reported
 * once per call.
 */
package com.sollavex.filemanager.widget;

import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;

public class ListSelectionUtils {

    /**
     * Each item is cast unchecked, so T must match the adapter's item type.
     */
    public static <T> List<T> getCheckedItems(AbsListView listView, ListAdapter adapter,
            boolean getSelected) {
        List<T> list = new ArrayList<T>();
        if (listView.getCheckedItemCount() > 0) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            boolean overSize = false;
            // The checked array can keep false entries, so only true ones count. Example: {2:true,
            // 5:false, 7:true} with 6 adapter items returns item 2 and reports 7 as over size.
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    if (checked.keyAt(i) >= adapter.getCount()) {
                        overSize = true;
                    } else {
                        @SuppressWarnings("unchecked")
                        T item = (T) adapter.getItem(checked.keyAt(i));
                        list.add(item);
                    }
                }
            }
            if ( overSize ){
                ErrorReport report = CrashReporter.createReport();
                report.setTitle("GetCurrentSelectedFiles!");
                report.setType("OutOfIndex");
                // Detail is list view count and adapter count joined by a colon.
                report.setDetail(listView.getCount() + ":" + adapter.getCount());
                report.send();
            }
        }
        // The selected position is used only when nothing was collected and only if it lies within
        // the adapter.
        if (getSelected && list.size() == 0) {
            int selected = listView.getSelectedItemPosition();
            if (selected != ListView.INVALID_POSITION &&
                    selected < adapter.getCount())
            {
                 @SuppressWarnings("unchecked")
                 T item = (T)adapter.getItem(selected);
                 list.add(item);
            }
        }
        return list;
    }
}
