/*
 * Forwards each received context and intent unchanged to the Analytics singleton's
 * install-referrer handler; it does no filtering or other work itself.
 */
package com.sollavex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollavex.filemanager.Analytics;

/**
 * Install referral tracking
 */
public class MultipleInstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Analytics.getInstance().handleInstallReferrer(context, intent);
	}

}
