package com.sollavex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollavex.filemanager.network.NetworkMonitor;

public class ScheduledCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkMonitor monitor = NetworkMonitor.getInstance();
		
		// The old status is kept before refreshing, and the stored status updates even when a
		// return below skips notifying.
		int prevStatus = monitor.getStatus();
		monitor.setStatus(monitor.queryStatus(context));
		
		if (!monitor.isEnabled()) return;
		
		if (monitor.isWifiConnected()) return;
		
		if (monitor.isUnchanged(prevStatus)) return;
		
		monitor.notifyChange(context);
	}

}
