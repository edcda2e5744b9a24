/*
 * Runs as a sticky service that nothing binds to, turning network state broadcasts into sign-in
 * and sign-out requests for every supported client. On creation it registers its receiver, then
 * creates the ConnectivityHelper singleton with the stored network type. It asks the push service
 * for a registration only when no device id is stored yet. Each broadcast starts
 * LoginLogoutService once per client type, numbered from 1 up to the number of supported clients.
 * The static sort flag is shared state: MessageListener sets it when a message row is stored, and
 * BuddyList reads and clears it.
 */
package com.bririvan.android.imclient;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.LoginLogoutService;

import java.util.List;

/**
 * The app's long-running service: it creates ConnectivityHelper and signs the clients in and out
 * as the network comes and goes, and registers the device with the push service.
 */
public class IMClientService extends Service {
	private static final String LOG_TAG = "IMClientService";

	/** Set by Settings while it exists; AccountManager and Facebook prompts start from it. */
	public static Activity sSettingsActivity;

	/**
	 * Volatile because it is written and read from different components, so a write made on one
	 * thread is seen by a reader on another.
	 */
	private static volatile boolean sActivitySortFlag = false;

	private BroadcastReceiver mNetworkReceiver;

	public static void setActivitySortFlag(boolean flag) {
		sActivitySortFlag = flag;
	}

	public static boolean getActivitySortFlag() {
		return sActivitySortFlag;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "onCreate");
		mNetworkReceiver = new NetworkStateReceiver();
		// Registered before ConnectivityHelper exists, since it reports the current state at once.
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityHelper.ACTION_NETWORK_STATE_CHANGED));
		ConnectivityHelper.getInstance(getApplicationContext(),
				PreferenceHelper.getInstance(this).getNetworkType());
		if (TextUtils.isEmpty(PreferenceHelper.getInstance(this).getGCMDeviceId())) {
			GCMRegistrar.register(this, IMConstants.GCMConstants.SENDER_ID);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it is killed; the intent is
		// ignored, so a null restart intent does no harm.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; the receiver must not be left registered once
		// the service is gone.
		unregisterReceiver(mNetworkReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	private class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches neither CONNECTED nor DISCONNECTED.
			int state = intent.getIntExtra(ConnectivityHelper.EXTRA_NETWORK_STATE, -1);
			Log.v(LOG_TAG, "network state : " + state);
			List<String> clients = IMClientEngine.getSupportedClients();
			// Client types are 1-based, so with two supported clients this starts the service for
			// types 1 and 2.
			for (int type = 1; type <= clients.size(); type++) {
				Intent service = new Intent(getApplicationContext(), LoginLogoutService.class);
				service.putExtra(LoginLogoutService.EXTRA_CLIENT_TYPE, type);
				if (state == ConnectivityHelper.CONNECTED) {
					service.setAction(LoginLogoutService.ACTION_LOGIN);
				} else if (state == ConnectivityHelper.DISCONNECTED) {
					service.setAction(LoginLogoutService.ACTION_LOGOUT);
					service.putExtra(LoginLogoutService.EXTRA_LOGOUT_TYPE, false);
				} else {
					// This is a return, not a continue: any other state leaves the loop on its
					// first pass, so no client is signed in or out.
					return;
				}
				startService(service);
			}
		}
	}
}
