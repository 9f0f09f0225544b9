/*
 * Scans the local network for SMB hosts in a dialog and lets the user pick one or choose manual
 * input instead. Each start of the dialog runs a LanScanTask with two searches: an SMB browse-list
 * query on its own thread and a probe of nearby addresses through ParallelTasks. Both searches
 * feed one shared synchronized results list through addHost, which drops entries with a duplicate
 * name. Progress updates copy that list into the adapter-backed hosts list so rows appear while
 * scanning, and the final result replaces the rows again. Picking a row or pressing manual input
 * cancels the scan and hands the host, or null, to the listener that MainActivity supplies.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.WindowUtils;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.network.NetworkMonitor;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.ParallelTasks;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LanHostDialog extends DialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Receives the picked host, or null when the manual-input button was pressed.
     */
    public interface OnLanHostSelectedListener {
        void onHostSelected(LanHost host);
    }

    /**
     * One found machine: address stays null for entries from the SMB browse list and holds the
     * probed address for probe entries, whose hostName may equal that address when no name
     * resolved.
     */
    public static class LanHost {
        public String address;
        public String hostName;

        LanHost(String hostName, String address) {
            this.hostName = hostName;
            this.address = address;
        }
    }

    /**
     * Every row gets the same SMB small icon and the host's name, and row views are recycled
     * through a holder kept in the view tag.
     */
    private class LanHostAdapter extends ArrayAdapter<LanHost> {
        private Context context;

        public LanHostAdapter(Context context, List<LanHost> hosts) {
            super(context, 0, hosts);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LanHost item = getItem(position);
            HostViewHolder viewHolder = null;
            // A row view is inflated only when there is none to recycle, so the two findViewById
            // lookups run once per row view rather than once per bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_path_item, parent, false);
                viewHolder = new HostViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HostViewHolder) convertView.getTag();
            }

            viewHolder.bind(item);

            return convertView;
        }

        class HostViewHolder {
            private ImageView iconView;
            private TextView pathView;

            public HostViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                iconView = (ImageView)view.findViewById(R.id.choose_path_item_iv_icon);
                pathView = (TextView)view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(LanHost host) {
                iconView.setImageResource(LocationIcons.getSmallIconRes(StorageLocation.SMB, null));
                pathView.setText(host.hostName);
            }
        }
    }

    /**
     * results may be written at the same time by the SMB thread and by the probe callbacks, which
     * is why it is a synchronized list and addHost is synchronized.
     */
    private class LanScanTask extends BackgroundTask<Void, Integer, List<LanHost>> {

        List<LanHost> results = Collections.synchronizedList(new ArrayList<LanHost>());

        public LanScanTask() {
            super(BackgroundTask.TaskPriority.HIGH);
        }

        private Future<Void> scanSmbHosts() {
            ExecutorService executor = Executors.newFixedThreadPool(1);
            Future<Void> future = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        SmbFile smb = new SmbFile("smb://");

                        SmbFile[] servers = smb.listFiles();
                        for (int i = 0; i < servers.length; i++) {
                            try {
                                SmbFile[] workgroups = servers[i].listFiles();
                                for (int j = 0; j < workgroups.length; j++) {
                                    String host = workgroups[j].getURL().getHost();
                                    if (host != null) {
                                        addHost(new LanHost(host, null));
                                    }
                                }
                            } catch (SmbAuthException se) {
                                se.printStackTrace();
                                // ignore the exception and find out server name instead
                                String host = findHostName(servers[i]);
                                if (host != null) {
                                    addHost(new LanHost(host, null));
                                }
                            } catch (SmbException se) {
                                se.printStackTrace();
                            }
                        }
                    } catch (SmbException se) {
                        se.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    publishProgress(new Integer[0]);
                    return null;
                }
            });

            executor.shutdown();
            return future;
        }

        /**
         * Returns the first resolved name that differs from the server's own host and that is not a
         * group name. Returns null when none qualifies or the lookup fails.
         */
        private String findHostName(SmbFile server) {
            try {
                String hostName = server.getURL().getHost();
                NbtAddress[] addresses = NbtAddress.getAllByAddress(hostName);

                for (NbtAddress address : addresses) {
                    if (!address.getHostName().equals(hostName) && !address.isGroupAddress()) {
                        return address.getHostName();
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns at once, leaving results empty, when there is no activity. Otherwise it gives
         * the SMB query up to one second, moves on to the probe whether or not it finished, and
         * finally waits for the query with no limit, so doInBackground does not return while that
         * query is still running.
         */
        private void scanNetwork() {
            final FragmentActivity context = getActivity();
            if (context == null) {
                return;
            }

            // query the SMB browse list in the background
            Future<Void> future = scanSmbHosts();
            try {
                // A timeout or failure here is ignored, and the query keeps running on its own
                // thread.
                future.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }

            // probe hosts on the local network
            byte bytes[] = NetworkMonitor.getIpAddressBytes(context);
            // The probe runs only when the first byte from NetworkMonitor is nonzero; otherwise
            // only the SMB results are used.
            if (bytes[0] != 0) {
                List<Future<ParallelTasks.ScanResult>> tasks =
                        ParallelTasks.scanHosts(bytes, 500, 20, new ParallelTasks.ScanListener() {
                    @Override
                    public void onHostFound(String host) {
                        String hostName = resolveHostName(host);
                        addHost(new LanHost(hostName, host));
                        publishProgress(new Integer[0]);
                    }
                });

                List<String> reachableHosts = new ArrayList<>();
                // Waiting on each future in turn keeps the task busy until every probe is done;
                // once the task is cancelled, the remaining futures are cancelled with
                // interruption instead of being awaited.
                for (Future<ParallelTasks.ScanResult> task : tasks) {
                    if (isCancelled()) {
                        task.cancel(true);
                        continue;
                    }

                    try {
                        ParallelTasks.ScanResult res = task.get();
                        if (res.reachable) {
                            reachableHosts.add(res.host);
                        }
                    } catch (ExecutionException ee) {
                        ee.printStackTrace();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }

            // wait for the SMB browse query to finish
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        @Override
        protected List<LanHost> doInBackground(Void... params) {
            results.clear();

            scanNetwork();
            return results;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both onPostExecute and onCancelled release this handle, so the acquire is matched
            // whichever way the task ends.
            callback.acquire();
        }

        @Override
        protected void onPostExecute(List<LanHost> lanHosts) {
            callback.release();

            if (getActivity() == null) {
                return;
            }

            // A non-null list replaces the rows and its size picks between the list and the empty
            // text; a null result shows the empty text plus a network-check toast.
            if (lanHosts != null) {
                hosts.clear();
                hosts.addAll(lanHosts);
                adapter.notifyDataSetChanged();
                listView.setSelectionAfterHeaderView();

                if (hosts.size() > 0) {
                    showEmptyState(false);
                } else {
                    showEmptyState(true);
                }
            } else {
                showEmptyState(true);
                Toast.makeText(getActivity(), R.string.error_check_network, Toast.LENGTH_LONG).show();
            }

            hideProgress();
        }

        @Override
        protected void onCancelled(List<LanHost> lanHosts) {
            callback.release();
            // When startScan has already replaced this task, the old task leaves the progress bar
            // alone so the newer scan keeps showing it.
            if (getActivity() == null || scanTask != this) {
                return;
            }

            hideProgress();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (getActivity() == null) {
                return;
            }

            // Each publishProgress call rebuilds the rows from a full copy of results, so hosts
            // found so far appear before the scan ends.
            hosts.clear();
            hosts.addAll(results);
            adapter.notifyDataSetChanged();
        }

        // make sure no duplicated hosts added to list
        synchronized void addHost(LanHost newHost) {
            // Matching is by exact hostName only. Example: the SMB query adds (PC1, no address); a
            // later probe entry (PC1, with address) is dropped because the kept one has no
            // address. Had the kept one carried an address, the newer entry would replace it and
            // move to the end. A new entry with a null name never matches and is always added.
            LanHost found = null;
            for (LanHost host : results) {
                if (newHost.hostName != null && newHost.hostName.equals(host.hostName)) {
                    found = host;
                    break;
                }
            }

            // 1. check by hostname first
            if (found != null) {
                // 2. an existing entry that carries an address is swapped for the new one,
                // otherwise the new one is ignored
                if (found.address != null) {
                    // replace old host with new one;
                    results.remove(found);
                    results.add(newHost);
                }
            } else {
                results.add(newHost);
            }
        }
    }

    private FileStorage callback;

    private ListView listView;
    private TextView emptyView;
    private View progressView;
    private LanHostAdapter adapter;
    private List<LanHost> hosts;

    /**
     * The current scan: startScan cancels and replaces it, and onCancelled compares against it.
     */
    private LanScanTask scanTask;

    /**
     * Never returns null. It prefers the first name that is not a group name, then the first name of any
     * kind, then the address itself; lookup failures also fall back to the address.
     */
    public static String resolveHostName(String hostAddress) {
        String hostName = null;

        try {
            // Looks the address up through NetBIOS, then asks for every name registered at it; an
            // UnknownHostException from either call leaves hostName null, so the address is
            // returned.
            NbtAddress[] names = NbtAddress.getAllByAddress(NbtAddress.getByName(hostAddress, 32, null));

            if (names != null && names.length > 0) {
                for (NbtAddress name : names) {
                    if (!name.isGroupAddress()) {
                        hostName = name.getHostName();
                        break;
                    }
                }

                if (hostName == null) {
                    hostName = names[0].getHostName();
                }
            }

        } catch (UnknownHostException e) {
        }

        return hostName != null? hostName : hostAddress;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_smb, null);
        listView = (ListView)view.findViewById(R.id.dialog_choose_smb_lv_smb);
        progressView = view.findViewById(R.id.progressbar);
        emptyView = (TextView)view.findViewById(R.id.dialog_choose_smb_tv_empty);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.dialog_choose_smb_pb_loading);

        // This must be set before onStart calls startScan, because the task's onPreExecute
        // acquires it.
        callback = ViewerRegistry.getByType(StorageLocation.SMB, 0);
        hosts = new ArrayList<>();
        adapter = new LanHostAdapter(getActivity(), hosts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The manual-input button starts with no listener. The one installed in onStart() replaces the
        // default click handling, so a click does not dismiss the dialog by itself.
        builder.setPositiveButton(R.string.dialog_button_manual_input, null);
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.setView(view);
        builder.setTitle(R.string.location_lan);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the task from waiting on probes the dialog can no longer show; the task
        // callbacks also check getActivity before touching views.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a MainActivity host provides the listener. The scan is cancelled before the host is
        // passed on, and the dialog itself is not dismissed here.
        if (getActivity() instanceof MainActivity) {
            LanHost host = adapter.getItem(position);

            if (scanTask != null && !scanTask.isCancelled()) {
                scanTask.cancel();
            }

            ((MainActivity)getActivity()).getLanHostSelectedListener().onHostSelected(host);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button manualInput = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            manualInput.setOnClickListener(new com.sollavex.filemanager.listener.ClickListener() {
                @Override
                public void onClicked(View v) {
                    // Manual input is signalled by passing null in place of a host.
                    if (getActivity() instanceof MainActivity) {
                        if (scanTask != null && !scanTask.isCancelled()) {
                            scanTask.cancel();
                        }
                        ((MainActivity)getActivity()).getLanHostSelectedListener().onHostSelected(null);
                    }
                }
            });

            // Refresh restarts the scan, and startScan cancels any scan still running first.
            Button refresh = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            refresh.setOnClickListener(new com.sollavex.filemanager.listener.ClickListener() {
                @Override
                public void onClicked(View v) {
                    startScan();
                }
            });
        }

        // A scan starts on every onStart, so coming back to the dialog rescans from scratch.
        startScan();
    }

    /**
     * Cancels a running scan, shows the progress bar, then starts a fresh task whose results
     * replace the list.
     */
    private void startScan() {
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel();
        }

        showProgress();
        scanTask = new LanScanTask();
        scanTask.execute(new Void[0]);
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void showEmptyState(boolean empty) {
        if (empty) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
