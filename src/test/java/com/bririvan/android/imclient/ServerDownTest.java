/*
 * Signs in while nothing listens on the configured Gtalk port and expects the login error. It then
 * starts a ChatServer on that port and raises mobile data so the client retries. Once the retry
 * signs in, the roster must hold exactly one listener, so the failed attempt left none behind.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.jivesoftware.smack.Roster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import standin.chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class ServerDownTest {

	@Test
	public void aSignInWhileTheServerIsDownIsRetriedOnTheNetworksReturnWithOneRosterListener() throws Exception {
		// Binding port 0 lets the system pick a free port; closing it at once leaves nothing
		// listening there for the first sign-in.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
		prefs.setServerHost("127.0.0.1", "Gtalk");
		prefs.setServerPort(port, "Gtalk");
		Chat.deviceAccount(Chat.ME, "com.google", "token-me");
		Settings settings = Chat.settings();
		Chat.signIn(settings, 0);
		final XmppClient gtalk = XmppClientFactory.getClientInstance(settings, 1);
		assertEquals(XmppClient.ACTION_ERROR_IN_LOGIN, gtalk.getState());

		ChatServer server = new ChatServer(port);
		server.addAccount(Chat.ME, "token-me");
		server.start();
		Chat.mobileData(true);
		AppDriver.waitFor("the sign-in", 15000, () -> {
			AppDriver.runStartedServices();
			return gtalk.isAuthenticated();
		});
		// The listener list is private in Smack's Roster, so it is read through reflection.
		Field listeners = Roster.class.getDeclaredField("rosterListeners");
		listeners.setAccessible(true);
		assertEquals(1, ((List<?>) listeners.get(gtalk.getRoster())).size());
	}
}
