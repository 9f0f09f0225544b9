/*
 * Drives the SMB add flow end to end against a live Samba share. Each test resets the share to one
 * known file, then goes through the add list, the LAN dialog's positive button and the server form
 * via RemoteFlow. It then checks the listing, a download and file work on that share. The share
 * directory is state shared by every test, so setUp empties it first and stops the run with a
 * setup hint if it is missing. A wrong password must end in a toast and leave no stored account.
 */
package com.sollavex.filemanager.remote;

import android.content.DialogInterface;

import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.SmbFileHelper;
import com.sollavex.filemanager.widget.ServerTypeAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An SMB server (Samba on 127.0.0.1:445, share "fmtest", started by .ci/samba-loopback.sh) added
 * through the LAN dialog's manual entry and the form, browsed and worked on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbRemoteTest {
    /**
     * Local directory behind the Samba share; the tests write and read it directly to prepare and
     * check what the server sees.
     */
    static final File SHARE = new File("/tmp/fm-samba/share");

    @Before
    public void setUp() throws Exception {
        // listFiles returns null when the directory does not exist or cannot be read, which here
        // means the share has not been set up.
        File[] old = SHARE.listFiles();
        assertTrue("samba share (run .ci/samba-loopback.sh)", old != null);
        // Removes everything an earlier test left, directories included, so each test starts with
        // exactly one file.
        for (File f : old) org.apache.commons.io.FileUtils.forceDelete(f);
        RemoteFlow.write(new File(SHARE, "hello.txt"), "hello smb");
    }

    /** SMB type in the add list -> LAN dialog -> "manual input" -> the form. */
    static void startManualAdd(RemoteFlow flow) {
        flow.startAdd(StorageLocation.SMB);
        ((AlertDialog) flow.dialog("lan_host").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the LAN host dialog leads to the manual-entry form; idling lets
        // that form show before callers look it up.
        RemoteFlow.idle();
    }

    @Test
    public void addBrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        startManualAdd(flow);
        // A null port leaves the port unset, and with no share in the host the first page lists
        // the server's shares, here only fmtest, which is opened by tapping it.
        FileListFragment page = flow.finishAdd(StorageLocation.SMB, "127.0.0.1", null, "fmtest", "secret");
        assertEquals(Arrays.asList("fmtest"), RemoteFlow.names(page));
        RemoteFlow.tap(page, "fmtest");
        assertEquals(Arrays.asList("hello.txt"), RemoteFlow.names(page));
        // download compares the fetched content with the text setUp wrote; workOn gets the share's
        // local directory so it can check changes on disk.
        flow.download(page, "hello.txt", "hello smb");
        flow.workOn(page, SHARE);
    }

    /** SMB1 chosen in the form (More -> protocol): jcifs instead of smbj. */
    @Test
    public void smb1BrowseDownloadAndWork() throws Exception {
        RemoteFlow flow = new RemoteFlow();
        startManualAdd(flow);
        AlertDialog form = (AlertDialog) flow.dialog("server_edit").getDialog();
        // The neutral button opens the extra options inside the same dialog, so the form reference
        // and its protocol spinner stay usable.
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        RemoteFlow.idle();
        Spinner protocol = form.findViewById(R.id.server_protocol);
        // Position 1 of the protocol adapter is SMB1; the assertion below fails if the adapter's
        // order changes.
        protocol.setSelection(1);
        assertEquals("SMB1", ((ServerTypeAdapter.ServerType) protocol.getSelectedItem()).getValue());
        // Here the host carries the share as host/share, so the first page is already the share's
        // contents and no tap is needed.
        FileListFragment page = flow.finishAdd(StorageLocation.SMB, "127.0.0.1/fmtest", null, "fmtest", "secret");
        assertEquals(Arrays.asList("hello.txt"), RemoteFlow.names(page));
        flow.download(page, "hello.txt", "hello smb");
        flow.workOn(page, SHARE);
    }

    @Test
    public void wrongPasswordIsRefused() {
        RemoteFlow flow = new RemoteFlow();
        startManualAdd(flow);
        flow.fillServerForm("127.0.0.1", null, "fmtest", "wrong");
        // The connection attempt finishes later, so the test polls until a toast appears rather
        // than checking at once.
        RemoteFlow.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(flow.activity.getString(R.string.msg_connection_failed_with_user, "127.0.0.1", "fmtest"),
                ShadowToast.getTextOfLatestToast());
        // A refused login must leave no saved account behind.
        assertTrue(SmbFileHelper.getInstance(flow.activity).listAccounts().isEmpty());
    }
}
