/*
 * Starts IMClientService once the device finishes booting, unless Utility.isServiceRunning reports
 * that it is already running. Any other broadcast action is ignored.
 */
package com.bririvan.android.imclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.Utility;

public class BootupReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "BootupReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, intent.getAction())) {
			if (!Utility.isServiceRunning()) {
				// The intent is built from the application context that IMClientEngine stores in
				// its onCreate, not from the context passed to this receiver.
				Intent service = new Intent(IMClientEngine.getContext(), IMClientService.class);
				IMClientEngine.getContext().startService(service);
				Log.v(LOG_TAG, "service started from boot completed receiver");
			}
		}
	}
}
