/*
 * Builds a cancelable two-tab dialog whose pages are a cloud-location list and a remote-location
 * list, shown in a ViewPager kept in step with a TabLayout. Tapping an entry asks MainActivity's
 * location opener to open that location's type and extra, then dismisses the dialog. The pager
 * adapter creates no views; it hands back the two lists already present in the inflated layout.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.widget.LocationAdapter;

public class NetworkChooserDialog extends DialogFragment {

    /**
     * The tag holds the plain label while the visible text and icon come from resources. Tabs are
     * numbered in the order they are added, and that number is used as the pager position.
     */
    private void addTab(TabLayout tabLayout, String label, int labelRes, int iconRes) {
        Context context = getContext();
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setTag(label);
        tab.setText(labelRes);
        tab.setIcon(AppCompatResources.getDrawable(context, iconRes));
        tabLayout.addTab(tab);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Context context = builder.getContext();
        final LocationAdapter cloudAdapter = LocationAdapter.createCloudLocations(context);
        final LocationAdapter networkAdapter = LocationAdapter.createNetworkLocations(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_choose_network, null, false);
        ListView listView1 = (ListView)view.findViewById(R.id.list1);
        listView1.setAdapter(cloudAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LocationAdapter.Location location = cloudAdapter.getItem(pos);

                // Opening a location needs a MainActivity host. The dismiss below runs whether or not a
                // location was opened.
                if (isAdded() && getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).getLocationOpener().open(location.type, location.extra);
                }

                NetworkChooserDialog.this.dismissAllowingStateLoss();
            }
        });
        ListView listView2 = (ListView)view.findViewById(R.id.list2);
        listView2.setAdapter(networkAdapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LocationAdapter.Location location = networkAdapter.getItem(pos);

                if (isAdded() && getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).getLocationOpener().open(location.type, location.extra);
                }

                NetworkChooserDialog.this.dismissAllowingStateLoss();
            }
        });

        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);
        // The order added must match instantiateItem: tab 0 shows list1 with the cloud entries,
        // and tab 1 shows list2 with the network entries.
        addTab(tabLayout, "CLOUD", R.string.location_cloud, R.drawable.v_shape_cloud);
        addTab(tabLayout, "REMOTE", R.string.location_remote, R.drawable.v_shape_remote);

        builder.setView(view);
        builder.setCancelable(true);

        final ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // tall enough for the longer of the two lists
        int height = Math.max(cloudAdapter.getCount(), networkAdapter.getCount()) * 48 + 10;
        // Example: 5 cloud and 3 network entries give a max of 5, so the height is 5 * 48 + 10 =
        // 250 dp before conversion to pixels here.
        lp.height = DisplayUtils.dpToPx(context, height);
        NetworkPagerAdapter pagerAdapter = new NetworkPagerAdapter();
        // A limit of 2 keeps both pages alive, so destroyItem never removes a list from the layout.
        // instantiateItem can only find lists that are still in the container.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // A swipe updates the selected tab, and the tab listener below moves the pager when a tab
        // is tapped, so each control keeps the other in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The pages are views found by id in the container, so isViewFromObject can compare by
     * identity.
     */
    public static class NetworkPagerAdapter extends PagerAdapter {
        NetworkPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        // the pages are the two lists already placed inside the layout
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Only positions 0 and 1 are requested because getCount returns 2; any other position
            // would yield null.
            switch (position) {
                case 0:
                    view = container.findViewById(R.id.list1);
                    break;
                case 1:
                    view = container.findViewById(R.id.list2);
                    break;
            }
            return view;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
