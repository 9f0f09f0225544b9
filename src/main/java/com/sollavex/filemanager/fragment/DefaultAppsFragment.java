/*
 * Lists the apps saved as frequent open targets for each MIME type and lets the user remove them.
 * It also shows a switch for a compatibility mode that needs a file URI plugin. onViewCreated sets
 * up the package manager, the list and the switch. The adapter pulls a fresh, sorted list of
 * MimeEntry rows from ResolverPrefs each time refresh runs. Each row inflates one sub-view per
 * stored component. Clearing a component, finding that it is no longer installed, or finding a
 * type with no components writes to ResolverPrefs and then refreshes the adapter.
 */
package com.sollavex.filemanager.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.dialog.MessageDialogFragment;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.cache.ShortcutItem;
import com.sollavex.filemanager.user.ResolverPrefs;
import com.sollavex.filemanager.util.LogHelper;
import com.sollavex.filemanager.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the dialog listener so the plugin dialog, which targets this fragment, can report its
 * buttons back here.
 */
public class DefaultAppsFragment extends Fragment implements MessageDialogFragment.Listener {

    /**
     * Set in onViewCreated before the adapter is created; getView uses it to resolve each
     * component's label and icon.
     */
    PackageManager packageManager;

    ListView listView;
    Switch compatibilitySwitch;

    /**
     * Removes one stored target for the MIME type, or all of its defaults when component is null,
     * then rebuilds the adapter so the row reflects the change. Does nothing once the fragment has
     * lost its context.
     */
    private void applyDefaultApp(
            DefaultAppsAdapter adapter,
            final String mimeType, final ComponentName component) {
        if (getContext() == null) return;

        if (component == null) {
            ResolverPrefs.clearDefaults(getContext(), mimeType);
        } else {
            ResolverPrefs.removeDefaultTarget(getContext(), mimeType, component);
        }

        adapter.refresh();
    }

    /**
     * Backs the list with one MimeEntry per MIME type. The constructor fills it at once, so
     * packageManager must already be set before rows are drawn.
     */
    class DefaultAppsAdapter extends ArrayAdapter<MimeEntry> {

        DefaultAppsAdapter(Context context) {
            super(context, 0);
            refresh();
        }

        /**
         * Replaces the whole contents with a fresh read of stored targets rather than patching
         * single rows.
         */
        void refresh() {
            clear();
            addAll(buildDefaultEntries(getContext()));
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            final ViewHolder holder;
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row stores its ViewHolder as the view tag, and a recycled row reuses that
            // holder instead of looking up its children again.
            if (convertView == null) {
                v = inflater.inflate(R.layout.item_default_app_list, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            final MimeEntry entry = getItem(position);
            holder.mimeTypeView.setText(entry.mimeType);
            // A row whose associations carried no subtitle shows no extension: null or empty gives
            // "", while "pdf" shows ".pdf".
            if (!TextUtils.isEmpty(entry.extension)) {
                holder.extensionView.setText("." + entry.extension);
            } else {
                holder.extensionView.setText("");
            }

            // Recycled rows still hold the previous entry's app views, so the container is emptied
            // before rebinding.
            holder.componentContainer.removeAllViews();
            // A MIME type with no stored components has nothing to show, so its defaults are
            // cleared, which drops the row on the refresh that follows.
            if (entry.components.size() == 0) {
                LogHelper.log("no component default mimetype : " + entry.mimeType);

                final Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Deferred to the main looper instead of running inside getView.
                        applyDefaultApp(DefaultAppsAdapter.this, entry.mimeType, null);
                    }
                });
            } else {
                for (final ComponentName component : entry.components) {
                    try {
                        View appView = inflater.inflate(R.layout.item_default_app_list_part,
                                holder.componentContainer, false);
                        ImageView appIcon = (ImageView) appView.findViewById(R.id.icon);
                        TextView appName = (TextView) appView.findViewById(R.id.app_name);
                        TextView activityName = (TextView) appView.findViewById(R.id.activity_name);

                        // Throws NameNotFoundException when the package or activity is no longer
                        // installed; the catch below then removes that component from the stored
                        // targets.
                        ActivityInfo info = packageManager.getActivityInfo(component, 0);
                        CharSequence appNameChar = null;
                        if (info.applicationInfo != null) {
                            appNameChar = info.applicationInfo.loadLabel(packageManager);
                        }
                        CharSequence activityNameChar = info.loadLabel(packageManager);

                        Drawable appIconDrawable = info.loadIcon(packageManager);
                        appIcon.setImageDrawable(appIconDrawable);
                        activityName.setText(activityNameChar);
                        // The app name is shown as a second line only when it differs from the
                        // activity label. A missing applicationInfo leaves it null, so the check
                        // fails and the line is shown.
                        if (!activityNameChar.equals(appNameChar)) {
                            appName.setText(appNameChar);
                            appName.setVisibility(View.VISIBLE);
                        } else {
                            appName.setText("");
                            appName.setVisibility(View.GONE);
                        }

                        View clearDefault = appView.findViewById(R.id.clear);
                        // The clear button removes only this component, and only for this row's
                        // MIME type.
                        clearDefault.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyDefaultApp(DefaultAppsAdapter.this, entry.mimeType, component);
                            }
                        });

                        // A long press opens the system details screen for the component's
                        // package, or shows a toast if no activity handles it. Returning true
                        // consumes the press.
                        appView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (getActivity() == null) return false;
                                Intent intent = FileIntent.createAppDetailsIntent(component.getPackageName());
                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), R.string.no_application,
                                            Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        });

                        holder.componentContainer.addView(appView);

                    } catch (PackageManager.NameNotFoundException e) {
                        // hopefully clear the invalid component.

                        final Handler h = new Handler(Looper.getMainLooper());
                        // Posting runs the removal after getView returns, so the adapter's data
                        // does not change while the list is being laid out. The refresh it
                        // triggers redraws the row without the missing component.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                applyDefaultApp(DefaultAppsAdapter.this, entry.mimeType, component);
                            }
                        });
                    }
                }
            }

            return v;
        }
    }

    /**
     * Caches the row's three child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView mimeTypeView;
        TextView extensionView;
        LinearLayout componentContainer;

        ViewHolder(View v) {
            mimeTypeView = (TextView) v.findViewById(R.id.mimetype);
            extensionView = (TextView) v.findViewById(R.id.extension);
            componentContainer = (LinearLayout) v.findViewById(R.id.component_container);
        }
    }

    /**
     * Builds one entry per MIME type key from the stored frequent targets and sorts them with
     * EntryComparator. If no targets are stored, the list is empty and the ListView shows its
     * empty view.
     */
    private List<MimeEntry> buildDefaultEntries(Context context) {
        List<MimeEntry> defaultEntries = new ArrayList<>();
        Map<String, List<ShortcutItem>> defaults = ResolverPrefs.getAllFrequentTargets(context);
        for (String mimeType : defaults.keySet()) {
            List<ShortcutItem> components = defaults.get(mimeType);
            MimeEntry entry = new MimeEntry(mimeType, components);
            defaultEntries.add(entry);
        }
        Collections.sort(defaultEntries, new EntryComparator());

        return defaultEntries;
    }

    /**
     * Orders entries by MIME type, and by extension when two MIME types compare equal under
     * Utils.compareNames.
     */
    class EntryComparator implements Comparator<MimeEntry> {

        @Override
        public int compare(MimeEntry lhs, MimeEntry rhs) {
            int result = Utils.compareNames(lhs.mimeType, rhs.mimeType);
            if (result != 0) return result;
            return Utils.compareNames(lhs.extension, rhs.extension);
        }

    }

    /**
     * Collapses a MIME type's stored shortcuts into a set of components, so a component stored
     * twice appears only once.
     */
    class MimeEntry {
        String mimeType;
        String extension;
        Set<ComponentName> components;

        MimeEntry(String mimeType, List<ShortcutItem> associations) {
            this.mimeType = mimeType;
            this.components = new HashSet<>();
            for (ShortcutItem association : associations) {
                this.components.add(association.component);
                // Each pass overwrites extension, so the last association's subtitle wins; an
                // empty list leaves it null.
                this.extension = association.subtitle;
            }
        }
    }


    /**
     * Loads the stored mode into the switch and attaches the listener. It runs from both
     * onViewCreated and onStart, so the switch matches the stored value whenever the fragment
     * starts.
     */
    private void initCompatibilitySwitch() {
        boolean compatibilityMode = ResolverPrefs.isCompatibilityMode(getContext());
        compatibilitySwitch.setChecked(compatibilityMode);
        compatibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getContext() == null) return;

                // Enabling the mode needs the file URI plugin; without the plugin, the mode is not
                // saved.
                if (isChecked && !FileIntent.isFileUriPluginInstalled(getContext())) {
                    // ask for file uri plugin

                    if (!com.sollavex.filemanager.util.DisplayUtils.isFragmentUsable(DefaultAppsFragment.this, true)) {
                        return;
                    }
                    showFileUriPluginDialog();
                    // Turning the switch back off calls this listener again with isChecked false,
                    // which stores the mode as off.
                    compatibilitySwitch.setChecked(false);
                    return;
                }

                ResolverPrefs.setCompatibilityMode(getContext(), isChecked);
            }
        });

    }

    /**
     * Shows a message dialog with install and cancel buttons. The dialog targets this fragment, so
     * its buttons call onPositiveButton or onNegativeButton.
     */
    private void showFileUriPluginDialog() {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(0,
                R.string.msg_need_file_uri_plugin, R.string.menu_install, android.R.string.cancel, true);
        dialog.setTargetFragment(this, 0);
        com.sollavex.filemanager.util.DisplayUtils.showDialog(getFragmentManager(), dialog, "fileuri", true);
    }

    @Override
    public void onPositiveButton(MessageDialogFragment dialogFragment) {
        // Opens the plugin's store page through a market: URI; a toast covers devices that have no
        // app able to handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.alphainventor.plugin.fileuri"));

        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel needs no action here, since the switch was already turned back off.
     */
    @Override
    public void onNegativeButton(MessageDialogFragment dialogFragment) {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_defaults, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        initCompatibilitySwitch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must be set before the adapter below, because the adapter's constructor loads rows that
        // getView binds using it.
        packageManager = getContext().getPackageManager();

        final Context context = getContext();
        listView = (ListView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        compatibilitySwitch = (Switch) view.findViewById(R.id.compatibility_mode);
        // The switch stays in the layout but is hidden when compatibility mode is not supported.
        if (!AppSettings.isCompatibilitySupported()) {
            compatibilitySwitch.setVisibility(View.GONE);
        }

        DefaultAppsAdapter adapter = new DefaultAppsAdapter(context);
        listView.setAdapter(adapter);

        initCompatibilitySwitch();
    }

}
