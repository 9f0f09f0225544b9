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
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.widget.LocationAdapter;

/**
 * Dialog with two tabs, cloud and remote, each holding a list of locations. Picking an entry opens
 * it through the MainActivity location opener.
 */
public class NetworkChooserDialog extends DialogFragment {

    private void addTab(TabLayout tabLayout, String label, int labelRes, int iconRes) {
        Context context = e0();
        TabLayout.Tab tab = tabLayout.newTab();
        tab.r(label);
        tab.s(labelRes);
        tab.setIcon(c.a.k.a.a.d(context, iconRes));
        tabLayout.d(tab);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Context context = builder.getContext();
        // Both adapters use the builder's context, so their rows pick up the dialog's theme.
        final LocationAdapter cloudAdapter = LocationAdapter.createCloudAdapter(context);
        final LocationAdapter networkAdapter = LocationAdapter.createRemoteAdapter(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is passed because the AlertDialog hosts this view, so the root's own layout
        // params are not applied.
        View view = inflater.inflate(R.layout.dialog_choose_network, null, false);
        ListView listView1 = (ListView)view.findViewById(R.id.list1);
        listView1.setAdapter(cloudAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LocationAdapter.Location location = cloudAdapter.getItem(pos);

                // Opening a location needs a MainActivity host. w2() below runs whether or not a
                // location was opened.
                if (I0() && getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).getLocationOpener().open(location.type, location.extra);
                }

                NetworkChooserDialog.this.w2();
            }
        });
        ListView listView2 = (ListView)view.findViewById(R.id.list2);
        listView2.setAdapter(networkAdapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LocationAdapter.Location location = networkAdapter.getItem(pos);

                if (I0() && getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).getLocationOpener().open(location.type, location.extra);
                }

                NetworkChooserDialog.this.w2();
            }
        });

        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);
        addTab(tabLayout, "CLOUD", R.string.location_cloud, R.drawable.v_shape_cloud);
        addTab(tabLayout, "REMOTE", R.string.location_remote, R.drawable.v_shape_remote);

        builder.u(view);
        builder.d(true);

        final ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // tall enough for the longer of the two lists
        int height = Math.max(cloudAdapter.getCount(), networkAdapter.getCount()) * 48 + 10;
        // Each row gets 48 dp plus 10 dp of slack. For example, 3 cloud and 5 remote entries give
        // 5 × 48 + 10 = 250 dp.
        lp.height = DisplayUtils.dpToPx(context, height);
        NetworkPagerAdapter pagerAdapter = new NetworkPagerAdapter();
        // A limit of 2 keeps both pages alive, so b never removes a list from the layout.
        // instantiateItem can only find lists that are still in the container.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // The pager reports page changes to the tabs, and the tab callback below moves the pager,
        // so each follows the other.
        viewPager.c(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.c(new TabLayout.d_2() {
            @Override
            public void c(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.f());
            }

            @Override
            public void a(TabLayout.Tab tab) {
            }

            @Override
            public void b(TabLayout.Tab tab) {
            }
        });

        AlertDialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void Z0(Bundle savedInstanceState) {
        super.Z0(savedInstanceState);
    }

    /**
     * Serves exactly two pages. It returns the view itself as the page object, so isViewFromObject
     * can compare by identity.
     */
    public static class NetworkPagerAdapter extends PagerAdapter {
        NetworkPagerAdapter() {
        }

        @Override
        public void b(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        // the pages are the two lists already placed inside the layout
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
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
