/*
 * Calls StorageCheckReceiver.schedule without inspecting the intent, so any broadcast delivered
 * here triggers scheduling.
 */
package com.sollavex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		StorageCheckReceiver.schedule(context);
	}

}
