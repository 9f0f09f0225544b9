/*
 * Refreshes the network monitor's state on each broadcast, then refreshes shared paths only when
 * file servers exist, there is no LAN connection, and isType(prevStatus) is false.
 */
package com.sollavex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollavex.filemanager.network.NetworkMonitor;

public class ScheduledCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkMonitor monitor = NetworkMonitor.getInstance();
		
		// Read before updateState so that the later comparison sees the type from before this
		// refresh.
		int prevStatus = monitor.getType();
		monitor.updateState(monitor.getActiveNetworkInfo2(context));
		
		if (!monitor.hasFileServers()) return;
		
		if (monitor.isConnectedToLan()) return;
		
		if (monitor.isType(prevStatus)) return;
		
		monitor.refreshSharedPaths(context);
	}

}
