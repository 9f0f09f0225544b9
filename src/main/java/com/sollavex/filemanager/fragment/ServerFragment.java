/*
 * Drives the screen that runs an FTP server on the device. It finds the current address from
 * Wi-Fi, a hotspot or Ethernet, lets the user choose a fixed or random port and whether hidden
 * files are shown, and binds FtpServerService with that address and port. A broadcast receiver
 * registered in onCreate and the service's callbacks both lead into updateUi, which re-reads
 * network state and shows one of three steps tracked in uiState. The port and hidden-file choices
 * are saved through ServerPrefs and reloaded in onViewCreated. onAttach must run before onCreate,
 * because the stored application context is used to reach WifiManager and register the receiver;
 * onDestroy unregisters the receiver and unbinds.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.dialog.ConfirmClickListener;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.network.NetworkMonitor;
import com.sollavex.filemanager.network.WifiApManager;
import com.sollavex.filemanager.network.WifiApState;
import com.sollavex.filemanager.service.FtpServerService;
import com.sollavex.filemanager.service.ServerPrefs;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.DisplayUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import connection.util.ServiceConnections;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

/**
 * Ftp server main UI fragment.
 */
public class ServerFragment extends BaseFileFragment {
    private View portSettingStepView;
    private CheckBox randomPortBox;
    private CheckBox showHiddenFilesBox;
    private EditText portField;
    private View portLayout;

    private View addressStepView;
    private TextView ipAddressView;
    private TextView statusText;

    private View wifiStepView;
    private View turnOnWifiButton;
    private View startServiceButton;

    /**
     * Step that updateUi last showed: 1 asks for a network, 2 shows port settings before start,
     * and 3 means the server was started or is running. setServerEnabled sets 3 before binding so
     * that a later network loss can stop the server.
     */
    private int uiState = 1;

    /**
     * Application context taken in onAttach. It is used for binding, receiver registration and
     * system services, so it outlives any single activity window.
     */
    private Context context;
    private FtpServerService ftpService;
    private ServiceConnection serviceConnection;
    /**
     * True only between onServiceConnected and unbindFtpService. serviceConnection becomes
     * non-null as soon as binding is requested, so the two differ while a bind is pending.
     */
    private boolean serviceBound = false;
    private BroadcastReceiver wifiStateReceiver;

    private WifiManager wifiManager;
    private WifiApManager wifiApManager;
    /**
     * Hotspot state, read once in onCreate and afterwards changed only by WIFI_AP_STATE_CHANGED
     * broadcasts.
     */
    private WifiApState wifiApState;

    /**
     * Address passed to the service and shown in the URL. Each updateUi overwrites it from
     * whichever network is active, and leaves it unchanged when no network is found.
     */
    private String ipAddress;
    /**
     * Port for the next start. It is parsed from the field, drawn at random, or loaded from prefs,
     * and it also refills the field when random is unchecked and the field is empty.
     */
    private int portNumber;

	/**
	 * Enabling is ignored while already bound; disabling only unbinds when bound or binding. The
	 * keep-screen-on flag follows the requested state either way.
	 */
	private void setServerEnabled(boolean enabled) {
		if (enabled) {
			setKeepScreenOn(true);
            if (!serviceBound) {
                // Check port number
                if (!randomPortBox.isChecked()) {
                    // A manual port must parse as an int. An empty or non-numeric field shows a
                    // toast and leaves the server off without touching uiState.
                    try {
                        portNumber = Integer.parseInt(portField.getText().toString());
                    } catch (NumberFormatException ignored) {
                        Toast.makeText(context,
                                getResources().getString(R.string.enter_port_number),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // 1024*64-1 is 65535. Larger entries are clamped to it and written back, so
                    // the field shows the port actually used.
                    if (portNumber > 1024*64-1) {
                        portNumber = 1024*64-1;
                        portField.setText(String.valueOf(portNumber));
                    }
                    // Tests that the port is free now, so a busy port is reported here rather than
                    // after binding; focus returns to the field so the user can correct it.
                    if (!DisplayUtils.isPortAvailable(portNumber)) {
                        Toast.makeText(getActivity(), getResources().
                                getString(R.string.port_in_use, portNumber),
                                Toast.LENGTH_LONG)
                                .show();
                        portField.requestFocus();
                        return;
                    }
                } else {
                    // A random port is never saved as a number; applyPortSetting stores -1 for it
                    // instead.
                    portNumber = DisplayUtils.getRandomPort();
                }
                // The choice is saved before binding. uiState 3 is set before the asynchronous
                // bind, so if the network drops while the bind is pending, updateUi still sees the
                // started state.
                applyPortSetting();
                uiState = 3;
                bindFtpService();
            }
		} else {
			setKeepScreenOn(false);
            // Tests serviceConnection rather than serviceBound, so a bind that is still pending is
            // also cancelled.
            if (serviceConnection != null) {
                unbindFtpService();
            }
		}
	}

    /**
     * Releases the connection through ServiceConnections, unbinds, and clears all three binding
     * fields together so that bindFtpService can bind again. updateUi then redraws without the
     * service. Callers check serviceConnection first, since it is passed to unbindService.
     */
    private void unbindFtpService() {
        ServiceConnections.release(serviceConnection);

        context.unbindService(serviceConnection);
        serviceConnection = null;
        ftpService = null;
        serviceBound = false;
        updateUi();
    }

    /**
     * Stores the fixed port, or -1 for random. loadSettings reads any negative value as random and
     * draws a new port.
     */
    private void applyPortSetting() {
        if (!randomPortBox.isChecked()) {
            ServerPrefs.setPort(getActivity(), portNumber);
        } else {
            ServerPrefs.setPort(getActivity(), -1);
        }
    }

    private void applyHiddenFilesSetting() {
        ServerPrefs.setShowHiddenFile(getActivity(), showHiddenFilesBox.isChecked());
    }

    private void bindFtpService() {
        if (serviceConnection != null) {
            // Already bound.
            return;
        }
        // The service receives the address and port as extras. ipAddress is whatever the latest
        // updateUi found, which onViewCreated ensures has run at least once.
        Intent serviceIntent = new Intent(getActivity(), FtpServerService.class);
        serviceIntent.putExtra("extra_ip_address", ipAddress);
        serviceIntent.putExtra("extra_port_number", portNumber);

        // Start service.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The hidden-file choice is pushed to the service as soon as it is reached. Later
                // toggles are only saved to prefs until the next connection.
                FtpServerService.FtpServiceBinder binder = (FtpServerService.FtpServiceBinder) service;
                ftpService = binder.getService();
                ftpService.setShowHiddenFiles(showHiddenFilesBox.isChecked());
                // After getting service, we are sure that our service object is alive.
                ftpService.setCallback(new FtpServerService.FtpServerCallback() {
                    @Override
                    public void onStarted() {
                        // Callbacks can arrive after the fragment is detached. With no activity
                        // they are dropped; otherwise the UI work is posted to the main thread.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                    }

                    @Override
                    public void onIpChanged(final String address) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a MainActivity host is told about the new address; any
                                // other host ignores it.
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).showServerAddress(address);
                                }
                            }
                        });
                    }

                    @Override
                    public void onStopped() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                    }

                });
                // Set only after the callback is installed, so serviceBound being true means the
                // service is reachable and reporting.
                serviceBound = true;

                updateUi();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                if (serviceBound) {
                    // Only the connection still held by the fragment triggers an unbind, so an
                    // older connection object cannot tear down a newer bind.
                    if (serviceConnection == this) unbindFtpService();
                }
            }
        };
        // BIND_AUTO_CREATE creates the service if needed, so this bind is what starts the server.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Copies the URL text shown in ipAddressView. It does nothing while that text is empty, which
     * is the case in state 2 because updateUi clears it there.
     */
    private void copyIpAddress(){
        String ip = ipAddressView.getText().toString();
        if (TextUtils.isEmpty(ip) || getContext() == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("", ip);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(),
                    R.string.msg_text_copied,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Asks WifiManager to turn Wi-Fi on and shows a connecting toast. A false return or any
     * exception falls back to the system Wi-Fi settings screen. Success only starts the switch;
     * updateUi catches up later through the state broadcasts.
     */
    private void enableWifi() {
        // Try to enable WiFi first
        try {
            boolean succeed = wifiManager.setWifiEnabled(true);
            // Uses the activity rather than the stored application context for the toast, and
            // skips the toast when the fragment is detached.
            Context context = getActivity();
            if (context != null) {
                String wifiName = context.getString(R.string.wifi);
                String msg = context.getString(R.string.dialog_msg_connecting_to, wifiName);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }

            if (!succeed) {
                openWifiSettings();
            }
        } catch (Exception e) {
            // If a crash occurs, as we have no idea about the cause, try to jump to
            // settings view directly.
            openWifiSettings();
        }
    }

    private String getHotspotAddress() {
        return wifiApManager.getHotspotIp();
    }
	
	private void loadSettings() {
        // A negative stored port means random, and a fresh random port is drawn on every load. For
        // example, a stored -1 gives a new port and leaves the field as it is, while a stored 2121
        // puts 2121 in the field and unchecks random.
        int port = ServerPrefs.getPort(getActivity());
        if (port < 0) {
            portNumber = DisplayUtils.getRandomPort();
            randomPortBox.setChecked(true);
        } else {
            portNumber = port;
            portField.setText(String.valueOf(port));
            randomPortBox.setChecked(false);
        }
        
        boolean showHidden = ServerPrefs.getShowHiddenFile(getActivity());
        showHiddenFilesBox.setChecked(showHidden);
	}
	
	/**
	 * Keeps the screen awake while the server is on. A detached fragment has no window to flag, so
	 * the call is skipped.
	 */
	private void setKeepScreenOn(boolean on){
        if (getActivity() == null) {
            return;
        }
		if(on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

    /**
     * Opens the system Wi-Fi settings action; a device with no handler for it gets a toast
     * instead.
     */
    private void openWifiSettings() {
        try {
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setupViews() {

    }

    @Override
    public void openPath(String path) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept rather than the activity, so the receiver and the
        // service binding are not tied to one activity instance. onCreate depends on this field
        // being set.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiApManager = new WifiApManager(getContext());
        // Initial hotspot state. Later changes come through the receiver registered next, which
        // stays registered until onDestroy.
        wifiApState = wifiApManager.getApState();

        registerWifiReceiver();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public int getStorageType() {
        return 0;
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SERVER;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflated without a parent, so the container's layout params are not applied to the root.
	    View root = inflater.inflate(R.layout.fragment_server, null);
        return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Unregistering first stops broadcasts from calling updateUi during teardown. Switching
        // the server off then clears the keep-screen-on flag and unbinds if a connection exists.
        context.unregisterReceiver(wifiStateReceiver);
        setServerEnabled(false);
	}

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public void refreshList() {

    }

    @Override
    public void pasteFiles() {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Turns WifiManager's int address into dotted text, or into x.x.x.x when there is no address
	 * or it cannot be converted.
	 */
	public String getWifiIpAddress() {
		int ip = wifiManager.getConnectionInfo().getIpAddress();
        String result;
        // Zero means Wi-Fi has no address assigned.
        if (ip == 0) {
            result = "x.x.x.x";
            return result;
        }

		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			ip = Integer.reverseBytes(ip);
		}

		// toByteArray gives the minimal two's-complement form, and getByAddress accepts only 4 or
		// 16 bytes. When the array has any other length, the catch supplies the placeholder.
		byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        try {
            InetAddress address = InetAddress.getByAddress(ipByteArray);
            result = address.getHostAddress();
        } catch (UnknownHostException|ArithmeticException e) {
            e.printStackTrace();
            // The report carries the raw int so the failing value can be examined.
            ErrorReport report = CrashReporter.createReport();
            report.reset();
            report.setMessage("Invalid IpAddress");
            report.setException(e);
            report.addInfo("ip : " + ip);
            report.send();
            result = "x.x.x.x";
        }

        return result;
	}

    @Override
    public void setRefreshing(boolean refreshing) {

    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
    	portSettingStepView = view.findViewById(R.id.step_port_setting);
        addressStepView = view.findViewById(R.id.step_enter_address);
        wifiStepView = view.findViewById(R.id.step_wifi);
        turnOnWifiButton = view.findViewById(R.id.turn_on_wifi);
        startServiceButton = view.findViewById(R.id.start_service);
        statusText = (TextView) view.findViewById(R.id.wifi_status);
        ipAddressView = (TextView) view.findViewById(R.id.ip_address);
        // A tap and a long press both copy the shown URL.
        ipAddressView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                copyIpAddress();
            }
        });
        ipAddressView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyIpAddress();
                return true;
            }
        });

        randomPortBox = (CheckBox) view.findViewById(R.id.random_port);
        showHiddenFilesBox = (CheckBox) view.findViewById(R.id.show_hidden_files);
        portField = (EditText) view.findViewById(R.id.port);
        portLayout = view.findViewById(R.id.port_layout);
        
        // Checking random hides and clears the manual field and stores -1 at once. Unchecking it
        // shows the field and, if the field is empty, fills it with portNumber and stores that, so
        // a port is saved without pressing start. loadSettings runs after this listener is set, so
        // restoring the checkbox there can trigger it.
        randomPortBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    portLayout.setVisibility(View.GONE);
                    portField.setEnabled(false);
                    portField.setText(null);
                    applyPortSetting();
                }else{
                    portField.setEnabled(true);
                    portLayout.setVisibility(View.VISIBLE);
                    if (portField.getText().length() == 0) {
                        portField.setText(String.valueOf(portNumber));
                        applyPortSetting();
                    }
                }
            }
        });

        // Every toggle is saved at once. A running service receives the value only on its next
        // connection.
        showHiddenFilesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                applyHiddenFilesSetting();
            }
        });

        turnOnWifiButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                enableWifi();
            }
        });
        
        startServiceButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
				setServerEnabled(true);
            }
        });
        
        view.findViewById(R.id.stop_service)
				.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
            	setServerEnabled(false);
            }
        });
		
		
		// Settings load before the first updateUi, so portNumber is set before the URL is built.
		loadSettings();
        updateUi();
	}

    /**
     * Re-derives the whole screen from live network and service state on each call instead of
     * tracking transitions, which lets broadcasts, service callbacks and clicks all call it.
     */
    private void updateUi() {
        // Before the fragment is attached the views may not exist yet.
        if (!isAdded()) {
            return;
        }

        // All three steps are hidden first, and exactly one is shown again below.
        wifiStepView.setVisibility(View.GONE);
        portSettingStepView.setVisibility(View.GONE);
        addressStepView.setVisibility(View.GONE);

        boolean wifiConnected = false;
        boolean ethernetConnected = false;
        boolean hotspotStarted = false;
        String hotspotName = "";
        // Wi-Fi with a nonzero address takes priority, then the hotspot, then Ethernet. For
        // example, Wi-Fi that is enabled but has no address yet falls through to the hotspot and
        // Ethernet checks.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
                wifiManager.getConnectionInfo().getIpAddress() != 0) {
            wifiConnected = true;
            ipAddress = getWifiIpAddress();
            hotspotName = wifiManager.getConnectionInfo().getSSID();
        } else if (this.wifiApState == WifiApState.WIFI_AP_STATE_ENABLED) {
            // Hotspot mode
            hotspotStarted = true;
            ipAddress = getHotspotAddress();
            WifiConfiguration conf = this.wifiApManager.getApConfiguration();
            if (conf != null) {
                hotspotName = conf.SSID;
            }
        } else {
            // Ethernet
            ethernetConnected = NetworkMonitor.isEthernetConnected(context);
            if (ethernetConnected) {
                String ethIpAddress = NetworkMonitor.getLocalIpAddress();
                if (ethIpAddress != null) {
                    ipAddress = ethIpAddress;
                } else {
                    ipAddress = "x.x.x.x";
                }
            }
        }

        if (wifiConnected || ethernetConnected || hotspotStarted) {
            // Running state comes from the service class, not from serviceBound, so a server
            // already running shows its URL even without a binding from this fragment.
            if (FtpServerService.isRunning()) {
                uiState = 3;
                addressStepView.setVisibility(View.VISIBLE);
                // The URL is built from the address just found and the current portNumber.
                ipAddressView.setText(FtpServerService.getServerUrl(ipAddress, portNumber));
                ipAddressView.requestFocus();
            } else {
                uiState = 2;
                portSettingStepView.setVisibility(View.VISIBLE);
                ipAddressView.setText("");
                startServiceButton.requestFocus();
            }
            if (wifiConnected) {
                // AppSettings.isWifiOn decides whether the connected network name is shown or the
                // status line is only hidden.
                if (AppSettings.isWifiOn()) {
                    statusText.setText(getString(R.string.dialog_msg_connected, hotspotName));
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.INVISIBLE);
                }
            } else if (hotspotStarted) {
                statusText.setText(R.string.dialog_msg_hotspot_is_on);
                statusText.setVisibility(View.VISIBLE);
            } else {// ethernet is connected
                statusText.setText("");
                statusText.setVisibility(View.GONE);
            }
        } else {
            // Reset the UI state to uiState1
            if (uiState == 3) {
                if (serviceBound) {
                    setServerEnabled(false);
                }
            }
            uiState = 1;
            wifiStepView.setVisibility(View.VISIBLE);
            turnOnWifiButton.requestFocus();
            statusText.setText(R.string.dialog_msg_not_connected);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listens for Wi-Fi state, network state and hotspot state changes. Only the hotspot action
     * carries a value that is kept here; the others only trigger updateUi.
     */
    private void registerWifiReceiver() {
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // A missing extra reads as -1, and WifiApManager.toApState maps the raw value
                    // to a state.
                    int state = intent.getIntExtra("wifi_state", -1);
                    wifiApState = WifiApManager.toApState(state);
                }

                updateUi();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Registered on the application context, so it stays active past the view and is removed
        // only by the unregister in onDestroy.
        context.registerReceiver(wifiStateReceiver, intentFilter);

    }

    @Override
    public boolean canNavigateUp() {
        // While the server runs, going up is intercepted with a stop confirmation and reported as
        // handled; otherwise the caller navigates normally.
        if (FtpServerService.isRunning()) {
            showStopDialog();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only OK stops the server. Cancel leaves it running, and the navigation that opened the
     * dialog does not happen.
     */
    private void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_confirm);
        builder.setMessage(R.string.dialog_msg_service_stop);
        builder.setPositiveButton(android.R.string.ok,
                new ConfirmClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        setServerEnabled(false);
                    }

                });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lets the host activity show the same stop confirmation.
     */
    public void confirmStopService() {
        showStopDialog();
    }

	public interface ServerListener {
		public void onAddressChanged(String ipAddress);
	}
}
