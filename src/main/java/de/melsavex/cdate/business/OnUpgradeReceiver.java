/*
 * On any broadcast it receives, starts GCMRegistrationService through the application context; the
 * received context and intent are not used.
 */
package de.melsavex.cdate.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.melsavex.cdate.FlirtApplication;
import de.melsavex.cdate.remote.GCMRegistrationService;

/**
 * update Receiver for GCM
 * 
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		Intent intent = new Intent(FlirtApplication.getContext(), GCMRegistrationService.class);
		FlirtApplication.getContext().startService(intent);
	}
}
