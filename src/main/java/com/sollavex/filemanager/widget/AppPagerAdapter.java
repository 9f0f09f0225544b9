/*
 * Supplies a ViewPager with pages, each one an AppListView that is created once and kept for the
 * adapter's life. Keys, titles and views are held in three parallel lists indexed by position. The
 * constructor adds two pages under fixed keys. Callers find a page by key with getPageIndex and
 * push data into it with updatePage.
 */
package com.sollavex.filemanager.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.listener.FileActionListener;
import com.sollavex.filemanager.appinfo.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * Adapter for the ViewPager. It binds views with pages and provides titles for the pages.
 */
public class AppPagerAdapter extends PagerAdapter {
    /**
     * pageKeys, pageTitles and pageViews stay the same length and order, because addPage is the
     * only method that adds to them.
     */
    private final ArrayList<String> pageKeys;
    private final ArrayList<String> pageTitles;
    private final ArrayList<AppListView> pageViews;

    private final Context context;

    private final FileActionListener listener;

    public AppPagerAdapter(Activity parentActivity, FileActionListener listener) {
        this.context = parentActivity;
        this.listener = listener;
        pageKeys = new ArrayList<>();
        pageTitles = new ArrayList<>();
        pageViews = new ArrayList<>();
        String downloaded = parentActivity.getString(R.string.apps_downloaded);
        String all = parentActivity.getString(R.string.apps_all);
        addPage("APPS_DOWNLOADED", downloaded);
        addPage("APPS_ALL", all);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached. It stays in pageViews and is added back, with its state, by
        // instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageKeys.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pageViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so matching by identity is enough.
        return view == object;
    }

    void addPage(String key, String title) {
        pageKeys.add(key);
        pageTitles.add(title);
        pageViews.add(new AppListView(context, listener));
        notifyDataSetChanged();
    }

    public AppListView getPage(int position) {
        return pageViews.get(position);
    }

    public int getPageIndex(String key) {
        // Returns -1 for a key that was never added.
        return pageKeys.indexOf(key);
    }

    public String getPageKey(int position) {
        return pageKeys.get(position);
    }

    public void updatePage(String key, List<AppItem> items,
                           Map<String, PackageInfo> packageInfos) {
        int pageIndex = pageKeys.indexOf(key);
        // For an unknown key indexOf gives -1, and get(-1) then throws IndexOutOfBoundsException.
        pageViews.get(pageIndex).setItems(items, packageInfos);
    }
}
