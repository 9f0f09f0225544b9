// Stand-in for an outside helper (package connection.util) that ServerFragment calls before it
// unbinds its FtpServerService connection. The binding itself is released by the unbindService
// call that follows; this stand-in only lets go of the reference it was handed.
package connection.util;

import android.content.ServiceConnection;

public final class ServiceConnections {
    private ServiceConnections() {
    }

    public static void release(ServiceConnection connection) {
        if (connection == null) {
            return;
        }
        android.util.Log.d("ServiceConnections", "release " + connection.getClass().getName());
    }
}
