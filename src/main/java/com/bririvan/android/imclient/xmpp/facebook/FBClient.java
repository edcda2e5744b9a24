/*
 * Connects one Facebook chat account over XMPP and mirrors it into the app's database. logIn
 * chooses between an existing session token and an interactive authorize, and connect signs in and
 * copies the roster into RosterProvider before any presence is sent. The two listeners then keep
 * RosterProvider and MessageListener up to date from the connection. Every state change goes out
 * as a sticky ACTION_CLIENT_STATE broadcast, so receivers registered later still see the last
 * state. One instance serves the process; mConnection is replaced on each connect and set to null
 * on disconnect, and the roster methods expect it to be set.
 */
package com.bririvan.android.imclient.xmpp.facebook;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.IMClientService;
import com.bririvan.android.imclient.MessageListener;
import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.ui.RosterEntry;
import com.bririvan.android.imclient.utility.ImageDownloaderService;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.gtalk.GtalkClient;

import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.DeliveryReceiptRequest;

/**
 * The Facebook chat client: signs in through the Facebook session's access token (SASL
 * X-FACEBOOK-PLATFORM), keeps the roster with its pictures, chats, and sets presence. It has no
 * whiteboard.
 */
public class FBClient implements XmppClient {

	private static final String TAG = "FBClient";
	private static XmppClient mySelf = null;
	private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String Host = "chat.facebook.com";
	public static final int Port = 5222;
	public static final String GraphHost = "graph.facebook.com";
	/**
	 * Static and starting as logged out; it changes only through setStateAndBroadcast or setState.
	 */
	private static String mState = ACTION_LOGGED_OUT;

	static {
		// Runs once when the class loads, before any connection exists: it registers the mechanism
		// and puts it first in Smack's preference list, so login uses it whenever the server
		// offers it.
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", XFacebookPlatform.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
	}

	private final Context mContext;
	private final ContentResolver mContentResolver;
	private final Facebook mFacebook = new Facebook(APP_ID);
	private final MessageListener messageListener = new MessageListener();
	private XMPPConnection mConnection;
	private StatusMode mStatus;
	private String mJid;
	/**
	 * Only stored and reported back; nothing here sends whiteboard data.
	 */
	private boolean mWhiteBoardStatus;

	private FBClient(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
		// The initial status comes from the stored preference ordinal; logIn reads it again on
		// every call.
		mStatus = StatusMode.fromInteger(PreferenceHelper.getInstance(mContext).getFacebookStatus());
	}

	public static synchronized XmppClient getInstance(Context context) {
		if (mySelf == null) {
			mySelf = new FBClient(context);
		}
		return mySelf;
	}

	/**
	 * Sticky, so a receiver registered later gets the most recent state, tagged with ClientId
	 * FACEBOOK.
	 */
	private void setStateAndBroadcast(String state) {
		mState = state;
		Intent intent = new Intent(ACTION_CLIENT_STATE);
		intent.putExtra("State", state);
		intent.putExtra("ClientId", FACEBOOK);
		mContext.sendStickyBroadcast(intent);
	}

	/**
	 * With the stored status offline nothing connects. Without a valid session the Facebook
	 * sign-in starts from Settings, and its result (Settings.onActivityResult) connects.
	 */
	public void logIn(String account, String token) {
		// Read again because the status may have changed in preferences since construction; an
		// offline choice means no connection attempt at all.
		mStatus = StatusMode.fromInteger(PreferenceHelper.getInstance(mContext).getFacebookStatus());
		if (mStatus == StatusMode.offline) {
			setStateAndBroadcast(ACTION_LOGGED_OUT);
			return;
		}
		setStateAndBroadcast(ACTION_LOGGING_IN);
		// A supplied token replaces the session's token; an empty one keeps whatever the session
		// already holds.
		if (!TextUtils.isEmpty(token)) {
			mFacebook.setAccessToken(token);
		}
		if (mFacebook.isSessionValid()) {
			// connect does its network work on the caller's thread on this path.
			connect(mFacebook.getAccessToken());
			return;
		}
		// authorize needs an Activity and shows UI, so it is posted to the main looper. It depends
		// on IMClientService.sSettingsActivity being set; without it the attempt ends as a login
		// error.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (IMClientService.sSettingsActivity == null) {
					setStateAndBroadcast(ACTION_ERROR_IN_LOGIN);
					return;
				}
				mFacebook.authorize(IMClientService.sSettingsActivity, new String[] { "xmpp_login" },
						new Facebook.DialogListener() {
							public void onComplete(Bundle values) {
								final String accessToken = values.getString(Facebook.TOKEN);
								// The token is saved under the account name before connecting, so
								// a later attempt can reuse it and skip authorize.
								PreferenceHelper.getInstance(mContext).setToken(accessToken, getAccountName());
								// onComplete runs on the main thread, so the network connect moves
								// to its own thread.
								new Thread("facebook login") {
									public void run() {
										connect(accessToken);
									}
								}.start();
							}

							public void onCancel() {
								setStateAndBroadcast(ACTION_ERROR_IN_LOGIN);
							}
						});
			}
		});
	}

	/**
	 * synchronized so the direct path and the authorize path cannot build connections at the same
	 * time; a still-live old connection is closed first.
	 */
	private synchronized void connect(String accessToken) {
		PreferenceHelper prefs = PreferenceHelper.getInstance(mContext);
		if (mConnection != null && mConnection.isConnected())
			mConnection.disconnect();
		// Host and port can be overridden per account in preferences and fall back to
		// chat.facebook.com:5222; the service name stays chat.facebook.com either way.
		ConnectionConfiguration config = new ConnectionConfiguration(prefs.getServerHost(getAccountName(), Host),
				prefs.getServerPort(getAccountName(), Port), Host);
		// The presence goes out once the roster is in the database, so no buddy's answer is overwritten.
		config.setSendPresence(false);
		mConnection = new XMPPConnection(config);
		Roster roster = mConnection.getRoster();
		// In manual mode Smack neither accepts nor rejects subscription requests on its own.
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		// Listeners are attached before connect, so no roster push or message that arrives during
		// login is missed.
		roster.addRosterListener(new FBRosterListener());
		mConnection.addPacketListener(new FBMessageListener(), new PacketTypeFilter(Message.class));
		try {
			mConnection.connect();
			// The app id goes as the user name and the token as the password; the registered
			// mechanism turns them into the X-FACEBOOK-PLATFORM answer.
			mConnection.login(APP_ID, accessToken, GtalkClient.Resource);
			// getUser includes the resource, so only the bare address is kept as the local JID.
			mJid = StringUtils.parseBareAddress(mConnection.getUser());
			// Every entry is written and has its picture requested on each connect, before
			// presence is sent.
			for (org.jivesoftware.smack.RosterEntry entry : roster.getEntries())
				updateRosterEntryInDB(entry, true);
			// Sends the initial presence now that the roster is stored, and saves the status
			// again.
			setStatusFromConfig(mStatus);
			setStateAndBroadcast(ACTION_LOGGED_IN);
		} catch (Exception e) {
			Log.e(TAG, "login failed : " + e);
			mConnection.disconnect();
			mFacebook.setAccessToken(null);
			PreferenceHelper.getInstance(mContext).removeToken(getAccountName());
			setStatusFromConfig(StatusMode.offline);
			setStateAndBroadcast(ACTION_ERROR_IN_LOGIN);
		}
	}

	/** Upserts a buddy into RosterProvider; a new one also gets its picture fetched. */
	private void updateRosterEntryInDB(org.jivesoftware.smack.RosterEntry entry, boolean fetchPicture) {
		if (entry == null)
			return;
		// Smack returns an unavailable presence for a buddy with none, which maps to offline here.
		Presence presence = mConnection.getRoster().getPresence(entry.getUser());
		StatusMode status = StatusMode.offline;
		if (presence.getType() == Presence.Type.available)
			status = presence.getMode() == null ? StatusMode.available : StatusMode.valueOf(presence.getMode().name());
		ContentValues values = new ContentValues();
		values.put("jid", entry.getUser());
		// An empty roster name falls back to the local part of the JID.
		values.put("alias", TextUtils.isEmpty(entry.getName()) ? StringUtils.parseName(entry.getUser()) : entry.getName());
		values.put("status_mode", status.ordinal());
		values.put("status_message", presence.getStatus());
		values.put("client_id", getType());
		// Updates by jid first and inserts only when no row matched, which keeps one row per jid.
		if (mContentResolver.update(RosterProvider.CONTENT_URI, values, "jid = ?", new String[] { entry.getUser() }) == 0)
			mContentResolver.insert(RosterProvider.CONTENT_URI, values);
		if (fetchPicture) {
			// Facebook chat JIDs are "-<user id>@chat.facebook.com".
			String id = StringUtils.parseName(entry.getUser()).replaceFirst("^-", "");
			// The graph host can be overridden under the key made of the account name plus _graph.
			String graph = PreferenceHelper.getInstance(mContext).getServerHost(getAccountName() + "_graph", GraphHost);
			ImageDownloaderService.getInstance().submitTask("http://" + graph + "/" + id + "/picture", entry.getUser());
		}
	}

	/**
	 * Added entries get a picture fetch; updates and presence changes only refresh the row;
	 * deletions remove the row by jid.
	 */
	private class FBRosterListener implements RosterListener {
		public void entriesAdded(Collection<String> addresses) {
			for (String address : addresses)
				updateRosterEntryInDB(mConnection.getRoster().getEntry(address), true);
		}

		public void entriesUpdated(Collection<String> addresses) {
			for (String address : addresses)
				updateRosterEntryInDB(mConnection.getRoster().getEntry(address), false);
		}

		public void entriesDeleted(Collection<String> addresses) {
			for (String address : addresses)
				mContentResolver.delete(RosterProvider.CONTENT_URI, "jid = ?", new String[] { address });
		}

		public void presenceChanged(Presence presence) {
			// Presence arrives from a full JID, so the bare address is used for the lookup. An
			// unknown sender gives null, which updateRosterEntryInDB ignores.
			updateRosterEntryInDB(mConnection.getRoster().getEntry(StringUtils.parseBareAddress(presence.getFrom())), false);
		}
	}

	private class FBMessageListener implements PacketListener {
		public void processPacket(Packet packet) {
			Message msg = (Message) packet;
			// Messages without a body, such as delivery receipts, stop here and get neither a
			// reply nor a chat.
			if (TextUtils.isEmpty(msg.getBody()) || msg.getType() == Message.Type.error)
				return;
			// The acknowledgement goes out before the chat is handed on, addressed to the sender's
			// full JID with the message's packet id.
			if (msg.getExtension("request", "urn:xmpp:receipts") != null)
				sendReceipt(msg.getFrom(), msg.getPacketID());
			// Passed on as a TEXT chat from the sender's bare JID to the local JID, with an empty
			// document name.
			messageListener.onNewChatReceived(new Chat(FACEBOOK, StringUtils.parseBareAddress(msg.getFrom()), mJid,
					Chat.Type.TEXT, "", msg.getBody()));
		}
	}

	/**
	 * A forced disconnect also forgets the stored JID and token, so the next logIn must authorize
	 * again; otherwise the token is kept for reconnecting.
	 */
	public void disconnect(boolean forced) {
		if (mConnection == null)
			return;
		mConnection.disconnect();
		mConnection = null;
		if (forced) {
			PreferenceHelper.getInstance(mContext).removeJid(getAccountName());
			PreferenceHelper.getInstance(mContext).removeToken(getAccountName());
			mFacebook.setAccessToken(null);
		}
		// Only the field changes; the stored status preference is untouched, so the next logIn
		// restores it.
		mStatus = StatusMode.offline;
		setStateAndBroadcast(ACTION_LOGGED_OUT);
	}

	public void setStatusFromConfig(StatusMode statusMode) {
		// Without an authenticated connection nothing is sent, but the status is still kept and
		// stored, and connect sends it after the next login.
		if (isAuthenticated()) {
			Presence presence;
			if (statusMode == StatusMode.offline) {
				presence = new Presence(Presence.Type.unavailable);
			} else {
				presence = new Presence(Presence.Type.available);
				// Maps dnd to dnd, away and xa to away, and every other mode that is not offline,
				// chat included, to available.
				presence.setMode(statusMode == StatusMode.dnd ? Presence.Mode.dnd
						: statusMode == StatusMode.away || statusMode == StatusMode.xa ? Presence.Mode.away
								: Presence.Mode.available);
			}
			mConnection.sendPacket(presence);
		}
		mStatus = statusMode;
		PreferenceHelper.getInstance(mContext).setFacebookStatus(mStatus.ordinal());
	}

	public void sendMessage(String remoteJid, String message) {
		Message newMessage = new Message(remoteJid, Message.Type.chat);
		newMessage.setBody(message);
		// Every outgoing message asks for a delivery receipt; without a signed-in connection the
		// message is built but not sent.
		newMessage.addExtension(new DeliveryReceiptRequest());
		if (isAuthenticated())
			mConnection.sendPacket(newMessage);
	}

	public void sendReceipt(String jid, String packetID) {
		// A receipt is a normal-type message carrying only the receipt extension with the
		// acknowledged packet id.
		Message ack = new Message(jid, Message.Type.normal);
		ack.addExtension(new DeliveryReceipt(packetID));
		if (isAuthenticated())
			mConnection.sendPacket(ack);
	}

	/** No whiteboard for Facebook, so no device id is sent. */
	public void sendGCMDeviceIdMessage(String tmpJid, String deviceId) {
	}

	public boolean isAuthenticated() {
		// Requires a connection object, a live socket and a completed login.
		return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
	}

	/** The stored roster is shared by both clients, so GtalkClient's lookup serves here too. */
	public RosterEntry getRosterEntry(String jid) {
		return GtalkClient.getInstance(mContext).getRosterEntry(jid);
	}

	public Roster getRoster() {
		return mConnection.getRoster();
	}

	public void addRosterItem(String user, String alias, String group) {
		try {
			mConnection.getRoster().createEntry(user, alias, new String[] { group });
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	public void removeRosterItem(String user) {
		try {
			org.jivesoftware.smack.RosterEntry entry = mConnection.getRoster().getEntry(user);
			if (entry != null)
				mConnection.getRoster().removeEntry(entry);
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	public void renameRosterItem(String user, String newName) {
		mConnection.getRoster().getEntry(user).setName(newName);
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public Object getObject() {
		return mFacebook;
	}

	public String getLocalJid() {
		return mJid;
	}

	public int getType() {
		// Position of "Facebook" in the supported client list plus one, so the first entry gives 1
		// and an absent entry gives 0.
		return IMClientEngine.getSupportedClients().indexOf(getAccountName()) + 1;
	}

	public StatusMode getStatus() {
		return mStatus;
	}

	public String getService() {
		return Host;
	}

	public byte[] fetchPhoto(Context context, String accountName) {
		return null;
	}

	public void enableWhiteBoard(boolean on) {
		mWhiteBoardStatus = on;
	}

	public boolean isWhiteBoardEnable() {
		return mWhiteBoardStatus;
	}

	public String getAccountName() {
		return "Facebook";
	}

	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	public String getUserName() {
		return mJid;
	}
}
