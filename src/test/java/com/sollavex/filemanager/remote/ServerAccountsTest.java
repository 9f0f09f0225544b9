/*
 * Covers FTP server accounts in the network list against a local FTP server serving a temporary
 * folder that holds a.txt. One test checks that the form keeps port 65535 as typed. The other adds
 * an account, checks that its stored password is not the typed text, and opens it to list a.txt.
 * It then edits, renames and removes the account from the list's bottom menu, polling after each
 * step until the list shows the change. The helpers read the account labels off the list and check
 * the first row before pressing a menu item.
 */
package com.sollavex.filemanager.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.fragment.FileListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Server accounts in the network list: added through the form, then edited, renamed and removed from the list's bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpTestServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        RemoteFlow.write(tmp.newFile("a.txt"), "a");
        server = new FtpTestServer(tmp.getRoot());
        // The port is read once, so the form input and the later edit-form check compare the same
        // value.
        port = server.port;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static List<String> accounts(BaseFileFragment list) {
        ListAdapter adapter = ((ListView) list.getView().findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only LocationItem rows count as accounts, so other rows, such as the add footer, are
            // skipped.
            if (adapter.getItem(i) instanceof LocationItem) names.add(((LocationItem) adapter.getItem(i)).getLabel());
        }
        return names;
    }

    static void selectFirst(BaseFileFragment list, int menuId) {
        ((ListView) list.getView().findViewById(R.id.list)).setItemChecked(0, true);
        RemoteFlow.idle();
        list.getView().findViewById(menuId).performClick();
        RemoteFlow.idle();
    }

    @Test
    public void theHighestPortIsKeptAsTyped() {
        RemoteFlow flow = new RemoteFlow();
        flow.startAdd(StorageLocation.FTP);
        AlertDialog form = (AlertDialog) flow.dialog("server_edit").getDialog();
        // 65535 is the top of the 16-bit port range, and the field must still read exactly that
        // after OK is pressed.
        flow.fillServerForm("127.0.0.1", 65535, "tester", "secret");
        assertEquals("65535", ((EditText) form.findViewById(R.id.server_port)).getText().toString());
    }

    @Test
    public void addEditRenameRemove() {
        RemoteFlow flow = new RemoteFlow();
        flow.addServer(StorageLocation.FTP, "127.0.0.1", port, "tester", "secret");
        BaseFileFragment list = flow.openRemoteList();
        assertEquals(Arrays.asList("127.0.0.1"), accounts(list));
        SharedPreferences prefs = flow.activity.getSharedPreferences("FTPPrefs", Context.MODE_PRIVATE);
        // The value stored under password_0 must differ from the typed password. Yet the edit form
        // below shows secret, so the stored value is turned back into plain text when the form
        // loads.
        assertNotEquals("secret", prefs.getString("password_0", null));

        ListView rows = list.getView().findViewById(R.id.list);
        // The list fragment held in list is reused after openRemoteList comes back to it.
        rows.performItemClick(null, 0, 0);
        RemoteFlow.idle();
        FileListFragment page = (FileListFragment) flow.activity.getCurrentFragment();
        RemoteFlow.waitListed(page);
        assertEquals(Arrays.asList("a.txt"), RemoteFlow.names(page));
        flow.openRemoteList();

        selectFirst(list, R.id.bottom_menu_edit);
        // The edit form opens under the tag edit, not server_edit, and arrives filled with the
        // saved host, port, user and password.
        AlertDialog form = (AlertDialog) flow.dialog("edit").getDialog();
        assertEquals("127.0.0.1", ((EditText) form.findViewById(R.id.server_host)).getText().toString());
        assertEquals(String.valueOf(port), ((EditText) form.findViewById(R.id.server_port)).getText().toString());
        assertEquals("tester", ((EditText) form.findViewById(R.id.server_username)).getText().toString());
        assertEquals("secret", ((EditText) form.findViewById(R.id.server_password)).getText().toString());
        // A display name replaces the host as the label the list shows.
        RemoteFlow.setText(form, R.id.server_display, "Office");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RemoteFlow.waitFor("the edited account", () -> accounts(list).equals(Collections.singletonList("Office")));

        selectFirst(list, R.id.bottom_menu_rename);
        flow.confirmName("rename", "Renamed");
        RemoteFlow.waitFor("the renamed account", () -> accounts(list).equals(Collections.singletonList("Renamed")));

        selectFirst(list, R.id.bottom_menu_delete);
        ((AlertDialog) flow.dialog("delete").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RemoteFlow.waitFor("the removed account", () -> accounts(list).isEmpty());
    }
}
