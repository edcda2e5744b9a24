/*
 * Checks two failed Facebook sign-ins from Settings' row 1: a cancelled sign-in activity, and an
 * access token the server does not know. Both must leave client 2 in ACTION_ERROR_IN_LOGIN with
 * the login error toast. The second must also leave it unauthenticated, with a grey icon on its
 * row.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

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
public class FacebookRefusedTest {

	@Test
	public void aCancelledOrRefusedSignInShowsTheLoginError() throws Exception {
		Chat.facebookAccounts(Chat.server());
		Settings settings = Chat.settings();
		// Client index 2 belongs to Settings' row 1 here, and the same instance is read after each
		// attempt.
		final XmppClient facebook = XmppClientFactory.getClientInstance(settings, 2);

		Chat.signIn(settings, 1);
		Chat.facebookSignInResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(XmppClient.ACTION_ERROR_IN_LOGIN, facebook.getState());
		assertEquals(settings.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		// Clears the first toast, so the later poll can only match the second attempt's toast.
		ShadowToast.reset();

		// The dialog is still open after the failure, so its Sign in button is tapped again,
		// followed by the services that tap starts.
		settings.getSupportFragmentManager().findFragmentByTag("dialog").getView()
				.findViewById(R.id.sign_in).performClick();
		AppDriver.runStartedServices();
		Chat.facebookSignInResult(settings, Activity.RESULT_OK, "not-a-token");
		// The refusal is broadcast from the sign-in thread; its toast shows once the broadcast is in.
		AppDriver.waitFor("the refusal", 15000,
				() -> settings.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(XmppClient.ACTION_ERROR_IN_LOGIN, facebook.getState());
		assertFalse(facebook.isAuthenticated());
		assertEquals(R.drawable.grey, GtalkSignInTest.statusIcon(settings, 1));
	}
}
