/*
 * Signs in with a device token that ChatServer does not know. Client 1 must end in
 * ACTION_ERROR_IN_LOGIN, with the login error toast and a grey icon on row 0. Mobile data is then
 * switched off and on, and the client must stay signed out and unauthenticated.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.IntentFilter;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class GtalkRefusedTest {

	@Test
	public void refusedTokenShowsTheErrorAndTheStoredOfflineStatusKeepsItSignedOut() throws Exception {
		Chat.server();
		// This token differs from the one server() registered for ME, so the server refuses the
		// login.
		Chat.deviceAccount(Chat.ME, "com.google", "stolen-token");
		Settings settings = Chat.settings();
		Chat.signIn(settings, 0);
		AppDriver.idle();

		XmppClient gtalk = XmppClientFactory.getClientInstance(settings, 1);
		assertEquals(XmppClient.ACTION_ERROR_IN_LOGIN, gtalk.getState());
		assertEquals(settings.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.grey, GtalkSignInTest.statusIcon(settings, 0));

		// The failed sign-in stored the offline status: the network's return does not connect.
		Chat.mobileData(false);
		Chat.mobileData(true);
		// The connectivity broadcasts start services, so they are run inside each poll until the
		// helper reports CONNECTED.
		AppDriver.waitFor("the network events", 15000, () -> {
			AppDriver.runStartedServices();
			return ConnectivityHelper.getNetworkState() == ConnectivityHelper.CONNECTED;
		});
		AppDriver.waitFor("the signed-out state", 15000, () -> {
			AppDriver.runStartedServices();
			// registerReceiver with a null receiver returns the last sticky broadcast for
			// ACTION_CLIENT_STATE, so its State extra is the latest state broadcast.
			Intent state = settings.registerReceiver(null, new IntentFilter(XmppClient.ACTION_CLIENT_STATE));
			return XmppClient.ACTION_LOGGED_OUT.equals(state.getStringExtra("State"));
		});
		assertFalse(gtalk.isAuthenticated());
	}
}
