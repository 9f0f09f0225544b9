/*
 * Shows the commands held by a bound CommandService as a list and runs a command again when its
 * row is tapped. onCreate builds the list and toolbar, then binds the service. Once connected, the
 * activity registers itself as the service's ProgressHost and builds the adapter over the
 * service's own command list. The service then reports through notifyAdapterChanged and
 * updateItemProgress, which move the work to the UI thread. onDestroy detaches the host and
 * unbinds.
 */
package com.sollavex.filemanager.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.listener.ItemClickListener;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.widget.FileProgressAdapter;

public class FileProgressActivity extends AppCompatActivity implements ProgressHost {
    private CommandService commandService;
    /**
     * True from the bindService request until unbinding, whether or not the connection ever
     * arrived, so unbindCommandService unbinds exactly once.
     */
    private boolean bound;
    private Toolbar toolbar;
    private ListView fileListView;
    private TextView emptyView;

    private FileProgressAdapter adapter;

    /**
     * The adapter is created here rather than in onCreate because its data is the service's
     * command list; until the connection arrives the adapter is null and the list shows its empty
     * view.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            CommandService.CommandBinder binder = (CommandService.CommandBinder)service;
            commandService = binder.getService();
            commandService.attachHost(FileProgressActivity.this);
            adapter = new FileProgressAdapter(FileProgressActivity.this, commandService.getCommands());
            fileListView.setAdapter(adapter);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the service reference is cleared; the adapter keeps the list it was given, and
            // clicks and resume callbacks are ignored while this is null.
            commandService = null;
        }
    };

    private void bindCommandService() {
        // Set before binding so onDestroy unbinds even if onServiceConnected never runs.
        bound = true;
        bindService(new Intent(this, CommandService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Taps before the service connects are ignored, and the position is checked against the
     * service's current list, since that list can change after the row was drawn.
     */
    private void onFileItemClick(int position) {
        if (commandService == null) {
            return;
        }
        if ((position < 0) || (position >= commandService.getCommands().size())) {
            return;
        }
        Command command = commandService.getCommands().get(position);

        commandService.runCommand(this, command);
    }

    public void unbindCommandService() {
        // A second call finds bound false and does nothing, so calling this before onDestroy is
        // harmless.
        if (this.bound) {
            this.bound = false;
            if (commandService != null) {
                commandService.detachHost(this);
            }
            // Unbound even before the connection arrived or after it was lost, so the binding
            // never leaks.
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_progress);
        // Keeps the screen on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        fileListView = (ListView)findViewById(R.id.file_progress_lv_list);
        emptyView = (TextView)findViewById(R.id.file_progress_tv_empty);
        fileListView.setEmptyView(emptyView);
        fileListView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long itemId) {
                onFileItemClick(position);
            }
        });

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Binding comes last because onServiceConnected sets the adapter on fileListView, which
        // must already exist.
        bindCommandService();
    }

    @Override
    protected void onDestroy() {
        unbindCommandService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped until the connection arrives, so the first resume after onCreate may not reach
        // the service.
        if (commandService != null) {
            commandService.onHostResumed();
        }
    }

    @Override
    public void notifyAdapterChanged() {
        // ProgressHost callbacks may arrive off the main thread, and the adapter may only be
        // touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void updateItemProgress(final Command command, final int position, final boolean pauseState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // position is an index in the whole adapter, but the ListView only has child views
                // for visible rows; for example, position 7 with first visible row 5 gives child
                // 2. Rows scrolled out of view return null and are skipped.
                View v = fileListView.getChildAt(position -
                        fileListView.getFirstVisiblePosition());
                if(v == null) {
                    return;
                }
                // Rebinds only this row through its ViewHolder tag, avoiding a full
                // notifyDataSetChanged for each progress tick.
                FileProgressAdapter.ViewHolder vh = (FileProgressAdapter.ViewHolder)v.getTag();
                vh.bind(command, position);
            }
        });
    }

    @Override
    public boolean isStateSaved() {
        // Lets the service ask whether this activity's state is already saved, using the fragment
        // manager's flag.
        return getSupportFragmentManager().isStateSaved();
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }
}
