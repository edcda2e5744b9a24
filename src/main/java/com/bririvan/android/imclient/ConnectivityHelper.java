package com.bririvan.android.imclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.bririvan.android.imclient.utility.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * class to listens to network specific broadcasts {@link ConnectivityManager#CONNECTIVITY_ACTION}
 * and {@link #ACTION_LISTEN_MODE_CHANGED}
 * broadcasts OUR OWN network state transition event after applying all the checks.
 * Receiver can listen to this new broadcast {@link #ACTION_NETWORK_STATE_CHANGED}
 */
public class ConnectivityHelper {

	/**
	 * action string for changing the listen mode
	 * {@link #EXTRA_LISTEN_MODE}
	 */
	public static final String ACTION_LISTEN_MODE_CHANGED = "android.action.LISTEN_MODE_CHANGED";

	/**
	 * action string for sending network state changed event.
	 */
	public static final String ACTION_NETWORK_STATE_CHANGED = "android.action.NETWORK_STATE_CHANGED";

	/**
	 * extra string to be used with ACTION_LISTEN_MODE_CHANGED event.
	 */
	public static final String EXTRA_LISTEN_MODE = "android.extra.LISTEN_MODE";

	/**
	 * signature permission a sender of ACTION_LISTEN_MODE_CHANGED must hold.
	 */
	public static final String PERMISSION_LISTEN_MODE = "com.bririvan.android.imclient.permission.LISTEN_MODE";

	/**
	 * extra string to be used with ACTION_NETWORK_STATE_CHANGED event.
	 */
	public static final String EXTRA_NETWORK_STATE = "android.extra.NETWORK_STATE";

	/**
	 * network state: connected.
	 */
	public static final int CONNECTED = 101;

	/**
	 * network state: disconnected.
	 */
	public static final int DISCONNECTED = 102;

	/**
	 * listen to 3G connectivity  events only
	 */
	public static final int LISTEN_MODE_3G_ONLY = 303;

	/**
	 * listen to wifi connectivity  events only
	 */
	public static final int LISTEN_MODE_WIFI_ONLY = 302;

	/**
	 * listen to both wifi and 3g events. <br>
	 * this is similar to framework <code>ConnectivityManager.CONNECTIVITY_ACTION</code>
	 */
	public static final int LISTEN_MODE_BOTH_3G_WIFI = 304;

	/**
	 * listen to none i.e. do not broadcast any connectivity events
	 */
	public static final int LISTEN_MODE_NONE = 301;

	private NetworkEventDispatcherThread nwStateDispatcher;
	private android.os.Handler handler;

	private ConnectivityChangedReceiver connChangeReceiver;
	private ListenModeChangeReceiver connectionModeReceiver;

	/**
	 * Always true; none of the shown logging checks it.
	 */
	private final boolean logFlag = true;
	private static String TAG = "ConnectivityHelper";

	private static ConnectivityHelper instance;
	//Variables related to listen mode and its validation
	private Context context;
	/**
	 * Holds one of the LISTEN_MODE_* values (301 to 304); handleConnectivityEvent filters incoming
	 * events by it.
	 */
	private AtomicInteger currentListenMode;
	private boolean listening;
	private String ssid = "";
	private String bssid = "";

	private WifiManager wifiMgr;

	//internal information about network state
	private static final int CONNECTED_WITH_WIFI = 201;
	private static final int CONNECTED_WITH_3G = 202;
	/**
	 * Records which bearer gave the last CONNECTED. A wifi connect uses it to decide whether to
	 * send DISCONNECTED first, and 3G events are ignored while it is CONNECTED_WITH_WIFI.
	 */
	private int internalNetworkState = DISCONNECTED;
	/**
	 * Static so getNetworkState works without an instance. Only CONNECTED or DISCONNECTED is ever
	 * stored.
	 */
	private static int currentConnectionState = DISCONNECTED;

	private ConnectivityHelper(Context ctx, int mode) {
		context = ctx;
		currentListenMode = new AtomicInteger(mode);

		wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		connectionModeReceiver = new ListenModeChangeReceiver();
		// Only senders holding the app's signature permission may change the listen mode.
		context.registerReceiver(connectionModeReceiver, new IntentFilter(ACTION_LISTEN_MODE_CHANGED),
				PERMISSION_LISTEN_MODE, null);

		// The dispatcher must exist before init(), because init may call sendMessage;
		// startDispatcherThread blocks until the handler is ready.
		startDispatcherThread();
		init();
		// Must be created before startListening, which skips registration while the receiver is
		// null.
		connChangeReceiver = new ConnectivityChangedReceiver();
		startListening();
	}

	/**
	 * Seeds the state from the active network at construction. With no active network the state is
	 * set to DISCONNECTED but nothing is broadcast.
	 */
	private void init()
	{
		ConnectivityManager connectivityMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityMgr.getActiveNetworkInfo();
		if (info != null)
				handleConnectivityEvent(info);
		else
			updateNWState(DISCONNECTED);

	}

	/**
	 * starts a new thread to dispatch final network state events
	 * <i>NOTE : started from private constructor as this needs to be started only once and ConnectivityHelper is a singleton</i>
	 */
	private void startDispatcherThread() {
		nwStateDispatcher = new NetworkEventDispatcherThread();
		new Thread(nwStateDispatcher).start();
		handler = nwStateDispatcher.getHandler();
	}

	/**
	 * We need a singleton {@link ConnectivityHelper} NOT {@link ConnectivityChangedReceiver}
	 * 
	 * @param ctx application context
	 * @param mode initial listen mode
	 * @return the single instance
	 */
	public static synchronized ConnectivityHelper getInstance(Context ctx, int mode) {
		if (instance == null) {
			instance = new ConnectivityHelper(ctx, mode);
		}
		return instance;
	}

	/**
	 * This function is used to broadcast Connectivity Event
	 * it will check current listen mode and network type
	 * 
	 * @param networkInfo
	 */
	private void handleConnectivityEvent(NetworkInfo networkInfo) {
		// Events whose type the current mode does not cover fall through every case and are
		// dropped. Mobile covers TYPE_MOBILE, DUN and HIPRI.
		int networkType = networkInfo.getType();
		
		switch (currentListenMode.get()) {
		case LISTEN_MODE_NONE:
			// Do Nothing

			break;

		case LISTEN_MODE_WIFI_ONLY:

			switch (networkType) {
			case ConnectivityManager.TYPE_WIFI:
				Log.d(TAG, "LISTEN_MODE_WIFI_ONLY :: TYPE_WIFI");
				handleWifiConnectivityEvent(networkInfo.getState());
				break;
			}
			break;

		case LISTEN_MODE_3G_ONLY:

			switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				Log.d(TAG, "LISTEN_MODE_3G_ONLY :: TYPE_MOBILE");
				handle3GConnectivityEvent(networkInfo.getState());
				break;				
			}
			break;
		case LISTEN_MODE_BOTH_3G_WIFI:

			switch (networkType) {
			case ConnectivityManager.TYPE_WIFI:
				Log.d(TAG, "LISTEN_MODE_BOTH_3G_WIFI :: TYPE_WIFI");
				handleWifiConnectivityEvent(networkInfo.getState());
				break;
				
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				Log.d(TAG, "LISTEN_MODE_BOTH_3G_WIFI :: TYPE_MOBILE");
				handle3GConnectivityEvent(networkInfo.getState());
				break;
			}
			break;
		default:
			Log.d(TAG, " Invalid connection mode!!!");
			break;

		}
	}

	/**
	 * @param eventId network state to dispatch
	 */
	private void sendMessage(int eventId) {
		// Messages queue on the dispatcher's looper, so broadcasts go out in send order.
		// DISCONNECTED then CONNECTED arrives as 102 then 101.
		Message msg = Message.obtain();
		msg.what = eventId;
		handler.sendMessage(msg);
	}

	/**
	 * <i>handleWifiConnectivityEvent</i>
	 * <br>
	 * Function will be called when {@link ConnectivityChangedReceiver} receives wifi specific connectivity broadcast
	 * 
	 * @param networkState
	 */

	private void handleWifiConnectivityEvent(NetworkInfo.State networkState) {
		Log.d(TAG,"ConnectivityHelper.handleWifiConnectivityEvent() + state : "+networkState);		
		// A wifi connect always ends in CONNECTED. If already connected over 3G or another AP, a
		// DISCONNECTED is sent first so receivers see a reconnect; the same AP again sends nothing.
		if (networkState == NetworkInfo.State.CONNECTED) {
			Log.d(TAG, "Event wifi connect");
			updateNWState(CONNECTED);
			if (internalNetworkState == CONNECTED_WITH_3G) {
				Log.d(TAG, "internalNetworkState == CONNECTED_WITH_3G");
				// change state to CONNECTED_WITH_WIFI
				internalNetworkState = CONNECTED_WITH_WIFI;

				// First send DISCONNECTED then CONNECTED.
				sendMessage(DISCONNECTED);
				sendMessage(CONNECTED);
			} else if (internalNetworkState == CONNECTED_WITH_WIFI) {
				Log.d(TAG, "internalNetworkState == CONNECTED_WITH_WIFI");
				if (isConnectedToSameAP())
					return;
				// First send DISCONNECTED then CONNECTED.
				sendMessage(DISCONNECTED);
				sendMessage(CONNECTED);
			} else {
				// change state to CONNECTED_WITH_WIFI
				internalNetworkState = CONNECTED_WITH_WIFI;
				sendMessage(CONNECTED);
			}
			// Remembers the AP of this connection.
			updateAPInfo();

		} else if (networkState == NetworkInfo.State.DISCONNECTED) {
				Log.d(TAG, "Event wifi disconnect");
				// A disconnect while wifi is enabled and the connection info still reports a network
				// is treated as belonging to an earlier AP and ignored.
				if (wifiMgr.isWifiEnabled()){
					Log.d(TAG, "Wi-Fi is enabled...");
					if (wifiMgr.getConnectionInfo() != null) {
						if (wifiMgr.getConnectionInfo().getNetworkId() != -1) {
							// we have received wifi disconnect but we are still hooked to an AP, 
							//it means this disconnect is of some other previously connected AP
							Log.d(TAG, "we have received wifi disconnect but we are still hooked to an AP, it means this disconnect is of some other previously connected AP");
							return;
						}
					}
				}
				// DISCONNECTED is broadcast only on a real transition, so repeated disconnect
				// events send nothing.
				if (currentConnectionState != DISCONNECTED) {
					// reset AP Info before going to disconnect state
					resetAPInfo();
					updateNWState(DISCONNECTED);
					internalNetworkState = DISCONNECTED;
					sendMessage(DISCONNECTED);
				}
		}
	}

	/**
	 * <i>handle3GConnectivityEvent</i>
	 * <br>
	 * Function will be called when {@link ConnectivityChangedReceiver} receives 3G connectivity broadcast
	 * 
	 * @param networkState
	 */
	private void handle3GConnectivityEvent(NetworkInfo.State networkState) {
		Log.d(TAG,"ConnectivityHelper.handle3GConnectivityEvent()");
		// Mobile data changes do not affect the state while wifi is the active bearer.
		if (internalNetworkState == CONNECTED_WITH_WIFI) {
			Log.d(TAG,
					"internalNetworkState == CONNECTED_WITH_WIFI  returning ");
			// we need to broadcast this event only if we are not hooked to wifi
			return;
		}
		
		resetAPInfo();
		// Unlike wifi, a 3G connect sends CONNECTED without a preceding DISCONNECTED, even when
		// already CONNECTED_WITH_3G.
		if (networkState == NetworkInfo.State.CONNECTED) {
			Log.d(TAG, "Event mobile data connect");
			updateNWState(CONNECTED);
			internalNetworkState = CONNECTED_WITH_3G;
			sendMessage(CONNECTED);
		} else if (networkState == NetworkInfo.State.DISCONNECTED) {
			Log.d(TAG, "Event mobile data disconnect");
			if (currentConnectionState != DISCONNECTED) {
				updateNWState(DISCONNECTED);
				internalNetworkState = DISCONNECTED;
				sendMessage(DISCONNECTED);
			}
		}
	}

	/**
	 * <i>startListening</i>
	 * <br>
	 * <i>NOTE </i>
	 * This function will assure that the receiver for CONNECTIVITY_ACTION is registered only once.
	 */

	private synchronized void startListening() {
		// The flag keeps CONNECTIVITY_ACTION registered at most once. It stays false when context
		// or receiver is null.
		if (!listening) {
			Log.d(TAG, "ConnectivityHelper.startListening()");
			if (context != null && connChangeReceiver != null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				listening = true;
				context.registerReceiver(connChangeReceiver, filter);
			}
		}
	}

	/**
	 * stop listening if we are listening
	 */
	private synchronized void stopListening() {
		if (listening) {
			Log.d(TAG, "ConnectivityHelper.stopListening()");
			context.unregisterReceiver(connChangeReceiver);
			listening = false;
		}
	}

	/**
	 * stops and starts broadcast receiver
	 */
	private void restartListening() {
		// Re-registers so the receiver starts over under the newly set mode; the mode must be
		// updated before this call.
		stopListening();
		startListening();
	}

	/**
	 * Function will be used to validate listen mode.
	 * internally calls {@link #startListening} or {@link #stopListening} 
	 * 
	 * @param listenMode new listen mode
	 */
	private void handleListenModeChangedAction(int listenMode) {
		Log.d(TAG, "ConnectivityHelper.handleConnectionModeChangedAction()");

		Log.d(TAG, "Last Listen Mode :: " + currentListenMode
				+ "  New Listen Mode :" + listenMode);

		// Switching to the mode already in force does nothing.
		if (currentListenMode.get() != listenMode) {
			switch (listenMode) {

			// NONE unregisters and broadcasts DISCONNECTED whatever the previous state was.
			case LISTEN_MODE_NONE:
				Log.v(TAG, " LISTEN MODE NONE.");
				resetAPInfo();
				stopListening();
				internalNetworkState = DISCONNECTED;
				updateNWState(DISCONNECTED);
				updateListenMode(listenMode);
				sendMessage(DISCONNECTED);
				
				break;

			case LISTEN_MODE_BOTH_3G_WIFI:
				Log.v(TAG, " LISTEN MODE BOTH 3G AND WIFI.");
				if (currentListenMode.get() == LISTEN_MODE_WIFI_ONLY
						|| currentListenMode.get() == LISTEN_MODE_3G_ONLY) {
					updateListenMode(listenMode);
					restartListening();
				} else {
					updateListenMode(listenMode);
					restartListening();
				}
				break;

			case LISTEN_MODE_WIFI_ONLY:
				Log.v(TAG, " LISTEN MODE WIFI ONLY.");
				// Narrowing to wifi drops a 3G connection with a DISCONNECTED broadcast. Coming
				// from NONE, the receiver was unregistered and is registered again.
				if (currentListenMode.get() == LISTEN_MODE_BOTH_3G_WIFI
						|| currentListenMode.get() == LISTEN_MODE_3G_ONLY) {
					updateListenMode(listenMode);
					if (internalNetworkState == CONNECTED_WITH_3G) {
						internalNetworkState = DISCONNECTED;
						updateNWState(DISCONNECTED);
						sendMessage(DISCONNECTED);
					}
				} else {
					updateListenMode(listenMode);
					startListening();
				}
				break;

			case LISTEN_MODE_3G_ONLY:
				Log.v(TAG, " LISTEN MODE 3G ONLY.");
				if (currentListenMode.get() == LISTEN_MODE_BOTH_3G_WIFI
						|| currentListenMode.get() == LISTEN_MODE_WIFI_ONLY) {
					updateListenMode(listenMode);
					if (internalNetworkState == CONNECTED_WITH_WIFI) {
						internalNetworkState = DISCONNECTED;
						updateNWState(DISCONNECTED);
						sendMessage(DISCONNECTED);
					}
				} else {
					updateListenMode(listenMode);
					startListening();
				}
				break;


			// Unknown mode values are ignored.
			default:
				break;
			}
		}
	}

	// connectivity changed receiver.
	private class ConnectivityChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Generic Receiver for all modes
			String action = intent.getAction();
			Log.d(TAG,
					"ConnectivityChangedReceiver.onReceive() : action :: "
							+ action + "");
			// Get the type of network we are connected to
			NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			
			handleConnectivityEvent(currentNetworkInfo);
		}
	}

	// Listen Mode Change receiver
	private class ListenModeChangeReceiver extends BroadcastReceiver {

		/**
		 * 
		 * @param rContext Application Context 
		 * @param intent Intent having information about listen mode
		 */
		@Override
		public void onReceive(Context rContext, Intent intent) {
			Log.d(TAG, "ListenModeChangeReceiver.onReceive()");
			String action = intent.getAction();
			if (action.equals(ACTION_LISTEN_MODE_CHANGED)) {
				// The extra defaults to the current mode, so an intent without it is a no-op.
				handleListenModeChangedAction(intent.getIntExtra(
						EXTRA_LISTEN_MODE, currentListenMode.get()));
			}

		}
	}

	/**
	 * A looper thread whose handler sends the ACTION_NETWORK_STATE_CHANGED broadcasts off the
	 * caller's thread.
	 */
	private class NetworkEventDispatcherThread implements Runnable {

		private Handler handler;

		public void run() {
			// prepare must come before the Handler is constructed, since a Handler binds to the
			// calling thread's looper.
			Looper.prepare();
			handler = new Handler();
			synchronized (this) {
				notifyAll();
			}
			Looper.loop();
		}

		private Handler getHandler() {
			synchronized (this) {
				// Blocks the caller until run() has created the handler and called notifyAll. wait
				// runs inside synchronized because Object.wait requires the monitor.
				if (handler == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return handler;
		}

		private class Handler extends android.os.Handler {

			@Override
			public void handleMessage(Message msg) {
				// EXTRA_NETWORK_STATE carries the message id, CONNECTED (101) or DISCONNECTED
				// (102).
				Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGED);
				intent.putExtra(EXTRA_NETWORK_STATE, msg.what);
				Log.d(TAG,"connectivityhelper  handleMessage() broadcast sent msg.what : "+msg.what);

				Log.d(TAG, "handleMessage() broadcast sent");
				printState(msg.what);
				context.sendBroadcast(intent);
			}
		}
	}
	/**
	 * <i>updateNWState</i>
	 * <br>
	 * Function is currently updating internal network state.
	 * 
	 * @param state
	 */
	private void updateNWState(int state){
		synchronized (this) {
			Log.d(TAG,"changing state from " + currentConnectionState
					+ " to " + state);
			currentConnectionState = state;
		}
		printState(currentConnectionState);
	}
	
	/**
	 * <i>printState</i>
	 * <br>
	 * Function will print current state of the network
	 * 
	 * @param state
	 */
	private void printState(int state)
	{
		// Values other than CONNECTED and DISCONNECTED log nothing.
		switch(state)
		{
		case ConnectivityHelper.CONNECTED:
			Log.d(TAG, "NW_STATE :: CONNECTED");
			break;

		case ConnectivityHelper.DISCONNECTED:
			Log.d(TAG, "NW_STATE :: DISCONNECTED");
			break;
		}
	}
	/**
	 * 
	 * @return currentConnectionState {@link ConnectivityHelper#CONNECTED}
	 *  or {@link ConnectivityHelper#DISCONNECTED}
	 */
	public synchronized static int getNetworkState()
	{
		return currentConnectionState;
	}
	
	/**
	 * <i>updateListenMode</i>
	 * <br>
	 * Function log and update the listen mode
	 * 
	 * @param listenMode
	 */

	private void updateListenMode(int listenMode) {
		synchronized (this) {
			currentListenMode.set(listenMode);
		}
		printConnMode(listenMode);

	}
	
	/**
	 * <i>printConnMode</i>
	 * <br>
	 * Function print the listen mode
	 * 
	 * @param mode
	 */
	private void printConnMode(int mode)
	{
		switch(mode)
		{
		case LISTEN_MODE_NONE:
			Log.d(TAG, "LISTEN_MODE :: LISTEN_MODE_NONE");
			break;

		case LISTEN_MODE_WIFI_ONLY:
			Log.d(TAG, "LISTEN_MODE :: LISTEN_MODE_WIFI_ONLY");
			break;

		case LISTEN_MODE_BOTH_3G_WIFI:
			Log.d(TAG, "LISTEN_MODE :: LISTEN_MODE_BOTH_3G_WIFI");
			break;				
		}
	}

	/**
	 * @return true if connected to same AP as indicated by bssid and ssid
	 */
	private boolean isConnectedToSameAP() {

		Log.d(TAG, "ConnectivityHelper.isConnectedToSameAP()");
		if(ssid == null || bssid == null)
		{
			Log.d(TAG, "isConnectedToSameAP: ssid or bssid is null");
			return false;
		}
		
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		//both SSID and BSSID must match
		boolean ret = (ssid.equals(wifiInfo.getSSID()) && bssid.equals(wifiInfo
				.getBSSID()));

		if (ret) Log.d(TAG, "Connected with same AP -  SSID :: " + ssid
				+ "   BSSID :: " + bssid);

		return ret;

	}

	/**
	 * This function will update BSSID and SSID
	 */
	private void updateAPInfo() {
		// These are compared later by isConnectedToSameAP.
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		ssid = wifiInfo.getSSID();
		bssid = wifiInfo.getBSSID();
	}

	private void resetAPInfo() {
		// Cleared whenever the state leaves wifi.
		ssid = "";
		bssid = "";
	}


}
