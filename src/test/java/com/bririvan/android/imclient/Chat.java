/*
 * Sets up the shared fixture for the Robolectric tests. It starts a ChatServer on a free port with
 * two accounts and writes its host and port into the app's preferences for both clients. It puts
 * matching accounts and tokens in the shadow AccountManager and opens other users' sessions
 * directly through Smack. It then drives the app as a user would: Splash, Settings, the sign-in
 * dialog, with AppDriver running started services and waiting between steps. Order matters:
 * server() must run before settings() so the preferences hold the port, and deviceAccount() before
 * signIn() so the spinner has an account.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.Splash;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.gtalk.XMessengerOAuth2;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.chatserver.ChatServer;

/**
 * Test helper: the stand-in chat server, the device's accounts, buddies' own sessions, and
 * signing in from Settings as a user does.
 */
public final class Chat {

	public static final String ME = "me@gmail.com";
	public static final String BUDDY = "buddy@gmail.com";

	/**
	 * Overwritten by every server() call, so it always holds the most recent server. DeviceIdTest
	 * uses it to open a second session of the buddy.
	 */
	public static ChatServer lastServer;

	private Chat() {
	}

	/** Starts the chat server with me and buddy, and points both clients at it. */
	public static ChatServer server() throws Exception {
		// Port 0 lets the server bind any free port, which getPort() reads back below.
		ChatServer server = new ChatServer(0);
		server.addAccount(ME, "token-me");
		server.addAccount(BUDDY, "token-buddy");
		server.start();
		lastServer = server;
		PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
		// Both client names get the same host and port, so either client's sign-in reaches this
		// one server.
		for (String client : new String[] { "Gtalk", "Facebook" }) {
			prefs.setServerHost("127.0.0.1", client);
			prefs.setServerPort(server.getPort(), client);
		}
		return server;
	}

	/** Puts an account and its token on the device. */
	public static void deviceAccount(String name, String type, String token) {
		Account account = new Account(name, type);
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		// The account goes in through the shadow because the real AccountManager needs an
		// authenticator to add accounts. The token is stored under the auth token type "mail".
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "mail", token);
	}

	/** A buddy's own session on the chat server, as from another device. */
	public static XMPPConnection buddySession(ChatServer server, String jid, String token) throws Exception {
		// Uses a fixed resource. A second session of the same jid with another resource, as
		// DeviceIdTest opens, appears to the server as another client.
		return buddySession(server, jid, token, "gogab");
	}

	/** The same, from a client whose resource is the given one. */
	public static XMPPConnection buddySession(ChatServer server, String jid, String token, String resource) throws Exception {
		// Registers the app's own SASL class under X-GOOGLE-TOKEN and gives it top preference, so
		// this Smack session logs in with a token just as the app does. The registration is global
		// to Smack, so repeating it on each call only sets the same entry again.
		SASLAuthentication.registerSASLMechanism("X-GOOGLE-TOKEN", XMessengerOAuth2.class);
		SASLAuthentication.supportSASLMechanism("X-GOOGLE-TOKEN", 0);
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.getPort(), "gmail.com"));
		c.connect();
		// The token is passed as the password; Smack's login throws if the server refuses it.
		c.login(jid, token, resource);
		return c;
	}

	/** The app's start up to Settings, with the services it starts run. */
	public static Settings settings() {
		// Services the app has started so far are run first. They are run again after Settings is
		// set up, so the services Settings starts are running before the caller signs in.
		AppDriver.runStartedServices();
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		final Intent[] next = new Intent[1];
		// The assignment inside the lambda captures the intent Splash starts. A one-element array
		// is used because a lambda can only write through an effectively final reference. The poll
		// lasts up to 15000 ms.
		AppDriver.waitFor("Settings", 15000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		Settings settings = Robolectric.buildActivity(Settings.class, next[0]).setup().get();
		AppDriver.runStartedServices();
		return settings;
	}

	public static ListView accountRows(Settings settings) {
		// The account rows are the ListView with the platform id list inside the accountlist view.
		// Callers use row 0 for Gtalk and row 1 for Facebook.
		return (ListView) settings.findViewById(R.id.accountlist).findViewById(android.R.id.list);
	}

	/** Taps the account's row, picks the device account in the dialog and taps Sign in. */
	public static DialogFragment signIn(Settings settings, int row) {
		ListView rows = accountRows(settings);
		// performItemClick needs a view, so one is built from the adapter; the list is never laid
		// out.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
		AppDriver.idle();
		// The dialog is looked up under the tag "dialog" only after idle() has run the looper.
		// assertNotNull stops the test if the tap opened no dialog.
		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(dialog);
		Spinner accounts = (Spinner) dialog.getView().findViewById(R.id.accounts_spinner);
		// Position 1 is the entry picked for the device account. idle() then lets the selection
		// take effect before Sign in is tapped.
		accounts.setSelection(1);
		AppDriver.idle();
		View signIn = dialog.getView().findViewById(R.id.sign_in);
		signIn.performClick();
		// The click starts services, and running them here is what begins the connection. Callers
		// still wait for its outcome.
		AppDriver.runStartedServices();
		return dialog;
	}

	/** The system's connectivity broadcast for mobile data going up or down. */
	public static void mobileData(boolean connected) {
		network(ConnectivityManager.TYPE_MOBILE, connected);
	}

	/** The system's connectivity broadcast for a network of the given type going up or down. */
	public static void network(int type, boolean connected) {
		// The detailed state and the state are kept consistent, both connected or both
		// disconnected. The subtype is 0 and the network is marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// "networkInfo" is the value of the platform's EXTRA_NETWORK_INFO key, so receivers
		// reading that extra get this info.
		intent.putExtra("networkInfo", info);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** Signs me in to Gtalk from Settings, with the buddy's own session already online. */
	public static XMPPConnection signedInWithBuddy(Settings[] settings) throws Exception {
		ChatServer server = server();
		deviceAccount(ME, "com.google", "token-me");
		// The buddy logs in before the app signs in, so its presence is already on the server.
		// settings is an out parameter: the array hands back the Settings activity, while the
		// return value carries the buddy's connection.
		XMPPConnection buddy = buddySession(server, BUDDY, "token-buddy");
		settings[0] = settings();
		signIn(settings[0], 0);
		return buddy;
	}

	/** Signs me in to Gtalk from Settings. */
	public static Settings signedIn() throws Exception {
		server();
		deviceAccount(ME, "com.google", "token-me");
		Settings settings = settings();
		signIn(settings, 0);
		return settings;
	}

	/** Taps Settings' buddy-list icon and opens the BuddyList it starts. */
	public static BuddyList buddyList(Settings settings) {
		settings.findViewById(R.id.buddyListIcon).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// Robolectric does not start activities itself, so the intent captured from the icon tap
		// is replayed into a new BuddyList.
		return Robolectric.buildActivity(BuddyList.class, intent).setup().get();
	}

	/** Opens the chat with the first buddy of the buddy list, as a user taps it. */
	public static ChatScreen openChat(Settings settings) {
		return openChatScreen(settings).get();
	}

	public static ActivityController<ChatScreen> openChatScreen(Settings settings) {
		final BuddyList list = buddyList(settings);
		final ListView rows = (ListView) list.findViewById(R.id.buddy_list);
		// Waits only until some row exists; the first row is then tapped, whichever buddy it
		// shows.
		AppDriver.waitFor("the buddy", 15000, () -> rows.getAdapter().getCount() > 0);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent chat = shadowOf(list).getNextStartedActivity();
		// Returns the controller, already set up and with window focus, so callers such as
		// ChatTest can drive the later lifecycle steps themselves.
		return Robolectric.buildActivity(ChatScreen.class, chat).setup().windowFocusChanged(true);
	}

	/** The buddy's device answers my device id with its own, as the app does on its side. */
	public static Message answerDeviceId(XMPPConnection buddy, PacketCollector received, String friendDeviceId) {
		// Takes the next message the buddy received, waiting up to 15000 ms. It is expected to be
		// the app's device-id message.
		Message mine = (Message) received.nextResult(15000);
		Message receipt = new Message(ME, Message.Type.normal);
		// The friend's id goes in the packet id followed by ";IMCLIENT", the same layout
		// DeviceIdTest expects in the app's own message. The receipt names the app's packet id,
		// which ties the reply to that message.
		receipt.setPacketID(friendDeviceId + ";IMCLIENT");
		receipt.addExtension(new DeliveryReceipt(mine.getPacketID()));
		buddy.sendPacket(receipt);
		return mine;
	}

	/** One whiteboard packet as the app sends it: header, then strokes of {x0, y0, x1, y1}. */
	public static String packet(int seq, int lastBit, int[]... strokes) throws Exception {
		// DataOutputStream writes big-endian. The header is a zero byte, a 2-byte seq, one byte
		// lastBit and one byte stroke count. Each stroke is a 2-byte zero and four 4-byte ints.
		// Example: seq 1, lastBit 1 and one stroke give 5 + 18 = 23 bytes. write() keeps only the
		// low byte, so the count wraps above 255.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.write(0);
		out.writeShort(seq);
		out.write(lastBit);
		out.write(strokes.length);
		for (int[] s : strokes) {
			out.writeShort(0);
			out.writeInt(s[0]);
			out.writeInt(s[1]);
			out.writeInt(s[2]);
			out.writeInt(s[3]);
		}
		return Utility.bytesToHexString(bytes.toByteArray());
	}

	public static final String FB_ME = "-1001@chat.facebook.com";
	public static final String FB_BUDDY = "-1002@chat.facebook.com";

	/** Adds the Facebook accounts to the chat server and puts mine on the device. */
	public static void facebookAccounts(ChatServer server) {
		server.addAccount(FB_ME, "fb-token-me");
		server.addAccount(FB_BUDDY, "fb-token-buddy");
		// The token of this com.facebook.auth.login account is not what signs in. In the shown
		// tests, the access token comes through facebookSignInResult.
		deviceAccount("me.on.facebook", "com.facebook.auth.login", "unused");
	}

	/** Returns the Facebook sign-in that the app started from Settings with the given result. */
	public static void facebookSignInResult(Settings settings, int resultCode, String accessToken) {
		AppDriver.idle();
		// The Facebook sign-in is launched for a result, so it is read with
		// getNextStartedActivityForResult. assertNotNull stops the test if Settings started none.
		ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(signIn);
		Intent result = new Intent();
		// A null token leaves the extra out entirely, as the cancelled case passes it.
		if (accessToken != null)
			result.putExtra("access_token", accessToken);
		// Delivers the result to Settings as the answer to that intent. idle() then runs whatever
		// the handling posted.
		shadowOf(settings).receiveResult(signIn.intent, resultCode, result);
		AppDriver.idle();
	}

	/** Taps the account's row, then an item of the status menu that opens. */
	public static void statusMenu(Settings settings, int row, int item) {
		ListView rows = accountRows(settings);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tracks)).getChildAt(item).performClick();
		AppDriver.idle();
	}
}
