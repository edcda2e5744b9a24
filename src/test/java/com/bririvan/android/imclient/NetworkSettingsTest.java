/*
 * Signs in, then switches mobile data off in the network dialog. It checks that the stored network
 * type becomes wifi-only, that the client signs out, and that later mobile-data events leave the
 * state DISCONNECTED.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class NetworkSettingsTest {

	@Test
	public void turningMobileDataOffWhileOnItSignsOut() throws Exception {
		Settings settings = Chat.signedIn();
		final XmppClient gtalk = XmppClientFactory.getClientInstance(settings, 1);
		assertTrue(gtalk.isAuthenticated());

		DialogFragment dialog = NotificationSettingsTest.option(settings, R.id.NetworkBox);
		dialog.getView().findViewById(R.id.NetworkButton2).performClick();
		assertEquals(R.drawable.off_3trimmed, NotificationSettingsTest.image(dialog.getView().findViewById(R.id.NetworkButton2)));
		dialog.dismiss();
		AppDriver.idle();
		assertEquals(ConnectivityHelper.LISTEN_MODE_WIFI_ONLY, PreferenceHelper.getInstance(settings).getNetworkType());
		// The sign-out happens in a started service, so each poll runs the pending services before
		// it reads the client.
		AppDriver.waitFor("sign-out", 15000, () -> {
			AppDriver.runStartedServices();
			return !gtalk.isAuthenticated();
		});
		assertEquals(ConnectivityHelper.DISCONNECTED, ConnectivityHelper.getNetworkState());

		// Mobile data events no longer count.
		Chat.mobileData(true);
		// The sleep and the service run give a mobile-data event the same chance to act that the
		// sign-out had above.
		Thread.sleep(300);
		AppDriver.runStartedServices();
		assertEquals(ConnectivityHelper.DISCONNECTED, ConnectivityHelper.getNetworkState());
	}
}
