/*
 * Signs in, then drives connectivity changes through Chat.mobileData and Chat.network. Losing
 * mobile data signs out and sets the state to DISCONNECTED, its return signs back in, and a wifi
 * connection that drops sets DISCONNECTED again.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class NetworkTest {

	@Test
	public void networkLossDisconnectsAndItsReturnSignsBackIn() throws Exception {
		Settings settings = Chat.signedIn();
		final XmppClient gtalk = XmppClientFactory.getClientInstance(settings, 1);
		assertTrue(gtalk.isAuthenticated());

		Chat.mobileData(false);
		// Each poll first runs the started services, where the sign-out and the later sign-in take
		// place.
		AppDriver.waitFor("sign-out", 15000, () -> {
			AppDriver.runStartedServices();
			return !gtalk.isAuthenticated();
		});
		assertTrue(ConnectivityHelper.getNetworkState() == ConnectivityHelper.DISCONNECTED);

		Chat.mobileData(true);
		AppDriver.waitFor("sign-in", 15000, () -> {
			AppDriver.runStartedServices();
			return gtalk.isAuthenticated();
		});

		// Wifi lost while its radio stays on.
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		Chat.network(ConnectivityManager.TYPE_WIFI, true);
		Chat.network(ConnectivityManager.TYPE_WIFI, false);
		AppDriver.waitFor("the wifi loss", 15000,
				() -> ConnectivityHelper.getNetworkState() == ConnectivityHelper.DISCONNECTED);
	}
}
