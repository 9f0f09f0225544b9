package com.sollavex.filemanager.remote;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.dialog.LanHostDialog;
import com.sollavex.filemanager.fragment.FileListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add list's "Local network" row scans the LAN: with the device on 127.0.0.5, its /24 probe
 * covers 127.0.0.1-254 only and finds the loopback Samba (.ci/samba-loopback.sh); picking it fills
 * the SMB form, and the host is added.
 */
@RunWith(RobolectricTestRunner.class)
public class LanHostTest {
    @Before
    public void deviceOnLoopback() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void scanFindsLoopbackHostAndFillsForm() {
        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.LOCAL_NETWORK);
        ListView hosts = flow.dialog("lan_host").getDialog().findViewById(R.id.dialog_choose_smb_lv_smb);
        // The scan runs in the background, so this polls the adapter, idling the main looper
        // between checks, for up to 30 seconds until it has a row.
        RemoteFlow.waitFor("the loopback host", () -> hosts.getAdapter().getCount() > 0);
        LanHostDialog.LanHost host = (LanHostDialog.LanHost) hosts.getAdapter().getItem(0);
        assertEquals("127.0.0.1", host.address);
        // A null view is enough, since performItemClick hands the position to the list's
        // item-click listener, which moves on to the server_edit form checked next.
        hosts.performItemClick(null, 0, 0);
        RemoteFlow.idle();
        EditText hostEdit = flow.dialog("server_edit").getDialog().findViewById(R.id.server_host);
        assertEquals("127.0.0.1", hostEdit.getText().toString());
        // Host and port are null, so fillServerForm keeps what the pick wrote into the form. The
        // server's root must then list exactly one entry, fmtest.
        FileListFragment page = flow.finishAdd(StorageLocation.SMB, null, null, "fmtest", "secret");
        assertEquals(Arrays.asList("fmtest"), RemoteFlow.names(page));
    }
}
