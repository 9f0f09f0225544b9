/*
 * Exercises the FTP server screen in MainActivity under Robolectric, with Wi-Fi and hotspot state
 * faked through shadows and FtpServerService driven by hand. One test checks which setup step the
 * screen shows with no network and then after an access-point state broadcast. The other fakes
 * Wi-Fi at the loopback address, writes a file to external storage and wires the service's binder
 * so the screen's bind reaches the real service. It starts the server on a port found free, checks
 * the shown and copied URL, fetches the file with an Apache Commons Net FTPClient, and confirms
 * the stop dialog unbinds and closes the port. Because the test hands bind and unbind to the
 * service itself, those calls must follow the screen's clicks in this order.
 */
package com.sollavex.filemanager.server;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.remote.RemoteFlow;
import com.sollavex.filemanager.service.FtpServerService;
import com.sollavex.filemanager.service.ServerPrefs;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FTP server screen: with the device on Wi-Fi at 127.0.0.1 it starts FtpServerService on the
 * typed port, shows and copies the URL, serves shared storage to an FTP client, and the stop
 * dialog's OK stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerScreenTest {

    /** Wi-Fi on, connected, the device's address 127.0.0.1. */
    public static void wifiOnLoopback(Application app) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Without a network the screen asks for Wi-Fi; a hotspot turned on (WifiApManager's state) offers the server. */
    @Test
    public void showsNetworkState() {
        Application app = RuntimeEnvironment.getApplication();
        // setup().visible() runs create, start and resume and attaches the window, so fragment
        // views exist and can be clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        activity.openLocation(StorageLocation.SERVER, 0);
        RemoteFlow.idle();
        // The same root view is checked after the broadcast below, so the test expects the screen
        // to update these views in place rather than replace them.
        View view = activity.getCurrentFragment().getView();
        TextView status = view.findViewById(R.id.wifi_status);
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_wifi).getVisibility());
        assertEquals(activity.getString(R.string.dialog_msg_not_connected), status.getText().toString());

        // Sent through the application so any registered receiver gets it; the idle that follows
        // lets it be delivered before the visibility checks.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        RemoteFlow.idle();
        assertEquals(View.GONE, view.findViewById(R.id.step_wifi).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_port_setting).getVisibility());
        assertEquals(activity.getString(R.string.dialog_msg_hotspot_is_on), status.getText().toString());
    }

    @Test
    public void startServeCopyAndStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifiOnLoopback(app);
        // Written to the external storage root so the FTP listing below can find it by name;
        // try-with-resources closes it before the server reads it.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "served.txt"))) {
            out.write("served by ftp".getBytes("UTF-8"));
        }
        // Android creates the service on the first bind; Robolectric needs it named.
        FtpServerService service = Robolectric.buildService(FtpServerService.class).create().get();
        // The service keeps its binder in a private field named binder; reflection reads it so
        // Robolectric hands that same binder to the screen's bindService call, and renaming the
        // field breaks this test.
        java.lang.reflect.Field binder = FtpServerService.class.getDeclaredField("binder");
        binder.setAccessible(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FtpServerService.class), (IBinder) binder.get(service));

        int port;
        // Binding port 0 on loopback makes the OS pick a free port; the socket closes at the end
        // of the try so the server can take that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // Stored before the activity opens, so the screen fills the port field from it and leaves
        // random port unchecked, as asserted below.
        ServerPrefs.setPort(app, port);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        activity.openLocation(StorageLocation.SERVER, 0);
        RemoteFlow.idle();
        BaseFileFragment page = activity.getCurrentFragment();
        View view = page.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_port_setting).getVisibility());
        assertFalse(((CheckBox) view.findViewById(R.id.random_port)).isChecked());
        assertEquals(String.valueOf(port), ((EditText) view.findViewById(R.id.port)).getText().toString());
        // Robolectric records the service intent without running it, so the test reads its extras
        // and then calls onBind itself with that intent.
        view.findViewById(R.id.start_service).performClick();
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals("127.0.0.1", bind.getStringExtra("extra_ip_address"));
        assertEquals(port, bind.getIntExtra("extra_port_number", 0));
        // Hands the recorded intent to the service as Android would on the first bind; its extras
        // carry the address and port checked above.
        service.onBind(bind);
        String url = "ftp://127.0.0.1:" + port;
        TextView address = view.findViewById(R.id.ip_address);
        // The address text is set once the server is up, which happens after this point, so the
        // test polls for the full URL.
        RemoteFlow.waitFor("the running server", () -> url.equals(address.getText().toString()));
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_enter_address).getVisibility());

        // Tapping the address puts the same URL text on the clipboard.
        address.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("anonymous", "guest"));
        // Passive mode has the client open the data connection to the server, and binary type
        // keeps the bytes unchanged for the exact content comparison.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(Arrays.asList(client.listNames()).contains("served.txt"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("served.txt", got));
        assertEquals("served by ftp", got.toString("UTF-8"));
        client.logout();
        client.disconnect();

        // Back while it runs asks first; OK stops it (the binding goes, and with it the server).
        activity.onBackPressed();
        RemoteFlow.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RemoteFlow.idle();
        // The OK button must have unbound exactly one service connection; the test then delivers
        // onUnbind to the service itself, mirroring the bind earlier.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.onUnbind(bind);
        // After unbinding, the static running flag is false and the screen is back at the port
        // step.
        assertFalse(FtpServerService.isRunning());
        assertEquals(View.VISIBLE, view.findViewById(R.id.step_port_setting).getVisibility());
        // A refused connection proves the listening socket is closed; a successful connect fails
        // the test.
        try {
            new FTPClient().connect("127.0.0.1", port);
            fail("server still listening");
        } catch (ConnectException expected) {
            // stopped
        }
    }
}
