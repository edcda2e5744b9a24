/*
 * Signs in to Facebook from Settings' row 1 with the token the sign-in activity returns. It runs
 * against the ChatServer and a local HTTP server that answers every path with an 8 by 8 PNG and
 * records the path. It then logs a buddy in directly and waits for the buddy's row to show a
 * fetched picture and turn green. Finally it chats both ways and signs out through the status
 * menu.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class FacebookTest {

	@Test
	public void signsInThroughTheSessionShowsTheBuddyWithItsPictureAndChats() throws Exception {
		ChatServer server = Chat.server();
		Chat.facebookAccounts(server);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Any valid image works; the same bytes are the body of every response.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		final List<String> asked = new ArrayList<String>();
		// Loopback with port 0 binds a free local port, and backlog 0 lets the system choose the
		// default.
		HttpServer graph = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		graph.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			// The response length is the PNG's size. The try-with-resources closes the body, which
			// completes the exchange.
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png.toByteArray());
			}
		});
		graph.start();
		PreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
				.setServerHost("127.0.0.1:" + graph.getAddress().getPort(), "Facebook_graph");

		Settings settings = Chat.settings();
		DialogFragment dialog = Chat.signIn(settings, 1);
		Chat.facebookSignInResult(settings, Activity.RESULT_OK, "fb-token-me");
		final XmppClient facebook = XmppClientFactory.getClientInstance(settings, 2);
		// Sign-in finishes on another thread, so the state is polled rather than read once.
		AppDriver.waitFor("the sign-in", 15000, () -> XmppClient.ACTION_LOGGED_IN.equals(facebook.getState()));
		assertEquals(Chat.FB_ME, facebook.getLocalJid());
		AppDriver.waitFor("the dialog to close", 15000, () -> !dialog.isAdded());
		assertEquals(R.drawable.green1, GtalkSignInTest.statusIcon(settings, 1));

		XMPPConnection buddy = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.getPort(), "chat.facebook.com"));
		buddy.connect();
		// Unlike buddySession, this connection registers no SASL mechanism and uses the
		// chat.facebook.com service name, logging in as "app" with the buddy's token.
		buddy.login("app", "fb-token-buddy", "phone");
		PacketCollector received = buddy.createPacketCollector(new PacketTypeFilter(Message.class));

		final BuddyList list = Chat.buddyList(settings);
		final ListView rows = (ListView) list.findViewById(R.id.buddy_list);
		AppDriver.waitFor("the buddy's picture", 15000, () -> {
			if (rows.getAdapter().getCount() != 1)
				return false;
			ImageView pic = (ImageView) BuddyListTest.row(list, 0).findViewById(R.id.friend_pic);
			// A fetched bitmap has no resource id, so any drawable not created from person_icon
			// counts as the picture.
			return shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.person_icon;
		});
		// The first request path is /1002/picture, the digits of FB_BUDDY's local part without its
		// minus sign.
		assertEquals("/1002/picture", asked.get(0));
		// A link that is no valid URI gives no picture.
		assertNull(Utility.fetchProfileImage("http://127.0.0.1:" + graph.getAddress().getPort() + "/a b"));
		AppDriver.waitFor("online", 15000, () -> BuddyListTest.presence(list) == R.drawable.green1);

		rows.performItemClick(BuddyListTest.row(list, 0), 0, 0);
		final ChatScreen chat = org.robolectric.Robolectric.buildActivity(ChatScreen.class,
				shadowOf(list).getNextStartedActivity()).setup().windowFocusChanged(true).get();
		// The collaboration button is hidden in this chat.
		assertEquals(View.GONE, chat.findViewById(R.id.collab_plus).getVisibility());
		ChatTest.type(chat, "hi facebook");
		assertEquals("hi facebook", ((Message) received.nextResult(15000)).getBody());
		Message reply = new Message(Chat.FB_ME, Message.Type.chat);
		reply.setBody("hi back");
		buddy.sendPacket(reply);
		final ListView history = (ListView) chat.findViewById(android.R.id.list);
		// The reply is awaited as the third history item, so friendSide reads position 2.
		AppDriver.waitFor("the reply", 15000, () -> history.getCount() == 3);
		assertEquals("hi back", ChatTest.friendSide(chat, 2));

		// Row 1's status menu item 3 signs out; the check reads the same client instance.
		Chat.statusMenu(settings, 1, 3);
		assertEquals(XmppClient.ACTION_LOGGED_OUT, facebook.getState());
		// assertNotEquals(true, ...) passes only when isAuthenticated returns false.
		assertNotEquals(true, facebook.isAuthenticated());
		graph.stop(0);
	}
}
