/*
 * Connects one Google Talk account over XMPP with Smack, logging in with an Android
 * account-manager token through the X-GOOGLE-TOKEN SASL mechanism, and mirrors the server roster
 * into the app's roster content provider. logIn drives the sequence: it reads the saved status,
 * resolves jid and token, builds or reuses the connection, registers the roster, outgoing and
 * incoming packet listeners, connects, logs in, syncs the roster and then sends presence. Each
 * outcome is announced through one shared sticky broadcast and kept in the static mState. Incoming
 * messages either carry chat text, passed to a MessageListener, or device IDs carried in packet
 * IDs ending in ";IMCLIENT", which are stored per contact and switch the whiteboard flag on.
 */
package com.bririvan.android.imclient.xmpp.gtalk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.IMClientService;
import com.bririvan.android.imclient.MessageListener;
import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.DeliveryReceiptRequest;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DeliveryReceiptProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;

@SuppressWarnings("deprecation")
public class GtalkClient implements XmppClient {

	/**
	 * Created lazily by getInstance and kept for the process, so it holds the Context from the
	 * first call; contexts passed later are ignored.
	 */
	private static XmppClient mySelf = null;
	/**
	 * Null until logIn first creates it, and null again after disconnect. getRoster,
	 * addRosterItem, removeRosterItem, renameRosterItem and the receipt senders use it without a
	 * null check, so callers must have logged in first.
	 */
	private XMPPConnection mConnection;

	private PacketListener mPacketListener;
	private PacketListener mSendFailureListener;
	private RosterListener mRosterListener;
	private Roster mRoster;
	private String mJid;
	/**
	 * The status the user asked for. It is saved as an ordinal through PreferenceHelper and read
	 * back in the constructor and at the start of each logIn.
	 */
	private StatusMode mStatus = StatusMode.offline;
	private MessageListener messageListener;
	/**
	 * Set to true whenever a contact's device ID is stored by updateGCMDeviceId, and also set
	 * directly by enableWhiteBoard.
	 */
	private boolean mWhiteBoardStatus;
	/**
	 * Static, so it is shared across instances. It holds the last ACTION_ constant this client
	 * set, starting as logged out.
	 */
	private static String mState = ACTION_LOGGED_OUT;

	private static final String TAG = "GtalkClient";

	/**
	 * Sent as the login resource. presenceChanged checks for this string in a sender's full
	 * address to tell this app's clients from others.
	 */
	public static final String Resource = "gogab";
	/**
	 * Passed to the account manager as the auth token type.
	 */
	public static final String Service = "mail";
	private static final String ACCOUNT_TYPE = "com.google";
	/**
	 * Host and Port are the defaults when the account's preferences hold no override. Host is also
	 * always the XMPP service name.
	 */
	public static final String Host = "gmail.com";
	public static final int Port = 5222;

	private final ContentResolver mContentResolver;

	private Context mContext;

	static {
		// Runs once when the class loads, before any connection exists, so the extension parsers
		// and the Google token SASL mechanism are in place for every login. Index 0 puts that
		// mechanism first in Smack's preference order.
		registerSmackProviders();
		SASLAuthentication.registerSASLMechanism("X-GOOGLE-TOKEN",
				XMessengerOAuth2.class);
		SASLAuthentication.supportSASLMechanism("X-GOOGLE-TOKEN", 0);

	}

	public static final String UPDATE_PRESENCE = "com.android.chatclient.xmppclient.update.presence";
	/**
	 * One Intent is shared by every state broadcast. Its State extra is overwritten on each send,
	 * so the sticky broadcast always carries the latest state.
	 */
	static Intent intent = new Intent();

	/**
	 * Constructor.
	 * 
	 */
	public GtalkClient(Context context) {

		// The saved status is loaded here so getStatus reports it before any login.
		mContext = context;
		messageListener = new MessageListener();
		mContentResolver = mContext.getContentResolver();
		mStatus = StatusMode.fromInteger(PreferenceHelper.getInstance(mContext)
				.getGtalkStatus());
	}

	/**
	 * Both delay namespaces map to DelayInfoProvider, so a timestamp can be read in the newer or
	 * the legacy form. The "received" provider is what lets the incoming listener cast that
	 * extension to DeliveryReceipt.
	 */
	private static void registerSmackProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay",  new DelayInfoProvider());
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
		pm.addExtensionProvider("received", "urn:xmpp:receipts",new DeliveryReceiptProvider());
	}

	/**
	 * Builds the connection but does not open it; logIn calls connect. Host and port come from the
	 * "Gtalk" account preferences, with Host and Port as fallbacks.
	 */
	private void createXMPPConnection() {

		PreferenceHelper prefs = PreferenceHelper.getInstance(mContext);
		ConnectionConfiguration connConfig = new ConnectionConfiguration(
				prefs.getServerHost(getAccountName(), Host),
				prefs.getServerPort(getAccountName(), Port), Host);

		// Configuring ConnectionConfiguration.
		connConfig.setRosterLoadedAtLogin(true);
		// Smack may reopen a dropped link by itself. The listener added in logIn does nothing on
		// those events, so mState is not changed by them.
		connConfig.setReconnectionAllowed(true);
		connConfig.setSASLAuthenticationEnabled(true);
		// logIn sends the presence itself, once the roster is in the database.
		connConfig.setSendPresence(false);

		mConnection = new XMPPConnection(connConfig);
	}

	/**
	 * Synchronized so that two first calls at once still create only one instance.
	 */
	public static synchronized XmppClient getInstance(Context context) {
		if (mySelf == null) {
			mySelf = new GtalkClient(context);
		}
		return mySelf;
	}

	/**
	 * Get the XMPP account type.
	 */
	@Override
	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	/**
	 * Get the client Type.
	 */
	@Override
	public int getType() {
		// One-based position of "Gtalk" in the supported client list. For example, index 0 gives
		// 1, and a name missing from the list gives -1 + 1 = 0. The result is stored as client_id
		// in roster rows.
		return IMClientEngine.getSupportedClients().indexOf(getAccountName())+1;
	}

	/**
	 * Get the service of the client.
	 */
	@Override
	public String getService() {
		return Service;
	}

	/**
	 * Get the xmpp client.
	 */
	@Override
	public Object getObject() {
		return null;
	}

	@Override
	public Roster getRoster() {
		return mConnection.getRoster();
	}

	/**
	 * Set presence mode for xmpp client.
	 */
	@Override
	public void setStatusFromConfig(StatusMode statusMode) {

		// Maps the app status to a presence mode: away and xa both become away, dnd stays dnd, and
		// every other status becomes available. Offline is handled below.
		Presence.Mode mode = Presence.Mode.available;

		if (statusMode == StatusMode.away || statusMode == StatusMode.xa) {
			mode = Presence.Mode.away;
		} else if (statusMode == StatusMode.dnd) {
			mode = Presence.Mode.dnd;
		}

		Presence presence = null;
		// Presence is sent only while connected. The status is saved either way, so the next logIn
		// uses it.
		if (mConnection != null && mConnection.isConnected()) {
			if (statusMode != StatusMode.offline) {
				presence = new Presence(Presence.Type.available);
				presence.setMode(mode);
				presence.setStatus("I am using Go Gab");
				presence.setPriority(1);
			} else {
				// Sending unavailable hides the user but leaves the connection open.
				presence = new Presence(Presence.Type.unavailable); // no presence
			}
			mConnection.sendPacket(presence);
		}

		mStatus = statusMode;
		// Saved as an ordinal and read back with StatusMode.fromInteger, so reordering the enum
		// changes what stored values mean.
		PreferenceHelper.getInstance(mContext).setGtalkStatus(mStatus.ordinal());
	}

	/**
	 * Add roster item to xmpp client roster
	 */
	@Override
	public void addRosterItem(String user, String alias, String group) {
		// The contact is created in a single group. Failures are only printed, and the method
		// returns normally either way.
		mRoster = mConnection.getRoster();
		try {
			mRoster.createEntry(user, alias, new String[] {group});
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove roster item from xmpp client roster
	 */
	@Override
	public void removeRosterItem(String user) {
		mRoster = mConnection.getRoster();
		try {
			// A user who is not in the roster is ignored.
			RosterEntry rosterEntry = mRoster.getEntry(user);
			if (rosterEntry != null) {
				mRoster.removeEntry(rosterEntry);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Log out of xmppclient
	 */
	@Override
	public void disconnect(boolean forced) {
		// With no connection, nothing changes and no broadcast is sent.
		if (mConnection != null) {
			// Teardown happens from every mode: the connection also stays open with xa, or with
			// offline set while connected.
			mConnection.disconnect();
			mConnection = null;
			// A forced logout also drops the saved jid and token, so a later logIn with an empty
			// jid no longer finds the saved jid.
			if (forced) {
				PreferenceHelper.getInstance(mContext).removeJid(
						getAccountName());
				PreferenceHelper.getInstance(mContext).removeToken(
						getAccountName());
			}
			mStatus = StatusMode.offline;
			mState = ACTION_LOGGED_OUT;
			sendBroadcastForMultipleValues(ACTION_LOGGED_OUT);
		}
	}

    /**
     * Reuses the discovery manager Smack already has for this connection, or creates one, and
     * advertises disco#info and receipts. logIn calls this after connect and before login.
     */
    private void initServiceDiscovery() {
        // register connection features
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager
                .getInstanceFor(mConnection);
        if (sdm == null)
            sdm = new ServiceDiscoveryManager(mConnection);

		sdm.addFeature("http://jabber.org/protocol/disco#info");
		sdm.addFeature("urn:xmpp:receipts");
    }

	/**
	 * Returns the local Jid
	 */
	@Override
	public String getLocalJid() {
		// getLocalJid and getUserName both return mJid, which is null until the first logIn that
		// gets past the offline check.
		return mJid;
	}

	/**
	 * Returns the username
	 */
	@Override
	public String getUserName() {
		return mJid;
	}

	/**
	 * Log in to the xmppclient.
	 */
	@Override
	public void logIn(String jid, String token) {
		// The status is reread on every call. A saved offline status means no connection attempt
		// is made: only the logged-out broadcast goes out, and mState is left unchanged.
		mStatus = StatusMode.fromInteger(PreferenceHelper.getInstance(mContext).getGtalkStatus());
		if (mStatus == StatusMode.offline) {
			sendBroadcastForMultipleValues(ACTION_LOGGED_OUT);
		} else
		{
			mState = ACTION_LOGGING_IN;
			sendBroadcastForMultipleValues(ACTION_LOGGING_IN);
	
			// An empty jid falls back to the jid saved for the "Gtalk" account.
			if (TextUtils.isEmpty(jid)) {
				mJid = PreferenceHelper.getInstance(mContext).getJid(
						getAccountName());
			} else {
				mJid = jid;
			}
	
			// The token is fetched before the connection is touched. getToken blocks on the
			// account manager and returns null when no device account matches the jid.
			String authToken = getToken(mJid, getAccountType(), getService());
	
			// An existing connection is reused. If it is still open it is closed first, so connect
			// below starts fresh.
			if (mConnection == null) {
				createXMPPConnection();
			} else if (mConnection.isConnected())
				try {
					mConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			// Manual mode means Smack neither accepts nor rejects incoming subscription requests
			// by itself.
			mRoster = mConnection.getRoster();
			mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
	
			// Listeners are registered before connect so that roster pushes and messages arriving
			// right after login are caught. Each register method first removes its earlier
			// listener, so repeated logIn calls do not stack them.
			registerRosterListener();
			registerMessageSendFailureListener();
			registerMessageListener();
	
			try {
				// An XMPPException ends logIn with an error broadcast. Any other exception falls
				// through to the isConnected check below.
				mConnection.connect();
			} catch (XMPPException ex) {
				ex.printStackTrace();
				mState = ACTION_ERROR_IN_LOGIN;
				sendBroadcastForMultipleValues(ACTION_ERROR_IN_LOGIN);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!mConnection.isConnected()) {
				mState = ACTION_ERROR_IN_LOGIN;
				sendBroadcastForMultipleValues(ACTION_ERROR_IN_LOGIN);
			} else {
	
				// Every callback is empty, so connection drops and reconnects do not update mState
				// or send broadcasts.
				mConnection.addConnectionListener(new ConnectionListener() {
					@Override
					public void reconnectionSuccessful() {
					}
	
					@Override
					public void reconnectionFailed(Exception e) {
					}
	
					@Override
					public void reconnectingIn(int seconds) {
					}
	
					@Override
					public void connectionClosedOnError(Exception e) {
					}
	
					@Override
					public void connectionClosed() {
					}
				});
	
				initServiceDiscovery();
	
				try {
					// The token is used as the password over the SASL mechanism registered in the
					// static block. The roster is written to the database before presence is sent,
					// and logged in is broadcast only after both.
					mConnection.login(mJid, authToken, Resource);
					setRosterEntries();
					setStatusFromConfig(mStatus);
					mState = ACTION_LOGGED_IN;
					sendBroadcastForMultipleValues(ACTION_LOGGED_IN);
				} catch (XMPPException ex) {
					ex.printStackTrace();
					// On failure the status is forced offline and saved, so later logIn calls skip
					// connecting until a status is set again. Unlike disconnect, mConnection is
					// not set to null here, so the next logIn reuses this object.
					mStatus = StatusMode.offline;
					setStatusFromConfig(mStatus);
					mConnection.disconnect();
					mState = ACTION_ERROR_IN_LOGIN;
					sendBroadcastForMultipleValues(ACTION_ERROR_IN_LOGIN);
				} catch (Exception e) {
					mStatus = StatusMode.offline;
					setStatusFromConfig(mStatus);
					mConnection.disconnect();
					mState = ACTION_ERROR_IN_LOGIN;
					sendBroadcastForMultipleValues(ACTION_ERROR_IN_LOGIN);
					e.printStackTrace();
				}
			}
		} 
	}
	
	private void sendBroadcast(String action) {
		mContext.sendBroadcast(new Intent(action));
	}

	/**
	 * Sticky, so a receiver registered later still gets the last client state.
	 */
	private void sendBroadcastForMultipleValues(String action) {
		intent.setAction(ACTION_CLIENT_STATE);
		intent.putExtra("State", action);
		// ClientId is always GTALK, whatever getType() returns.
		intent.putExtra("ClientId", GTALK);
		mContext.sendStickyBroadcast(intent);
	}
	
	/**
	 * Upserts every server entry, then deletes this client's rows for jids not on the server. For
	 * example, with entries a@x and b@x and getType() 1, the clause is "client_id = ? AND jid NOT
	 * IN (?,?)" with the arguments ["1","a@x","b@x"].
	 */
	private void setRosterEntries() {
		mRoster = mConnection.getRoster();
		if (mRoster != null) {
			Collection<RosterEntry> rosterEntries = mRoster.getEntries();
			StringBuilder exclusion = new StringBuilder("jid NOT IN (");
			List<String> args = new ArrayList<String>();
			// The client_id argument must come first because its placeholder comes before the list
			// in the where clause.
			args.add(String.valueOf(getType()));
			boolean first = true;
			for (RosterEntry rosterEntry : rosterEntries) {
				updateRosterEntryInDB(rosterEntry);
				if (first) {
					first = false;
				} else {
					exclusion.append(",");
				}
				exclusion.append("?");
				args.add(rosterEntry.getUser());
			}
			exclusion.append(")");
			// Rows of this client that the server's roster no longer holds are removed.
			mContentResolver.delete(RosterProvider.CONTENT_URI, "client_id = ? AND " + exclusion,
					args.toArray(new String[args.size()]));
		}
	}

	/**
	 * Returns the database values for a roster entry.
	 * 
	 * @param entry
	 *            compound RosterEntry.
	 */
	private ContentValues getContentValuesForRosterEntry(RosterEntry entry) {
		// status_mode holds a StatusMode ordinal, message_group holds only the first group (or
		// ""), and client_id holds getType().
		ContentValues values = new ContentValues();
		values.put("jid", entry.getUser());
		values.put("alias", getName(entry));
		// For a contact with no known presence, Smack returns an unavailable presence, which maps
		// to offline.
		Presence presence = mRoster.getPresence(entry.getUser());
		values.put("status_mode",
				getStatusInt(presence));
		values.put("status_message", presence.getStatus());
		values.put("message_group", getGroup(entry.getGroups()));
		values.put("client_id", getType());
		return values;
	}

	/**
	 * Add roster entry to the database.
	 * 
	 * @param entry
	 *            compound RosterEntry.
	 */
	private void addRosterEntryToDB(RosterEntry entry) {
		ContentValues values = getContentValuesForRosterEntry(entry);
		mContentResolver.insert(RosterProvider.CONTENT_URI, values);
	}

	/**
	 * Delete roster entry from the database.
	 * 
	 * @param jabberID
	 *            Jid of the entry.
	 */
	private void deleteRosterEntryFromDB(String jabberID) {
		// Matches on jid alone, so rows with that jid are removed whatever their client_id.
		mContentResolver.delete(RosterProvider.CONTENT_URI, "jid = ?",
				new String[] { jabberID });
	}

	/**
	 * Update given entry to database.
	 * 
	 * @param entry
	 *            compound RosterEntry.
	 */
	private void updateRosterEntryInDB(RosterEntry entry) {
		ContentValues values = getContentValuesForRosterEntry(entry);
		// Update first, then insert only if no row matched the jid. A new contact gives count 0
		// and gets inserted, while an existing one is changed in place.
		final int count = mContentResolver.update(RosterProvider.CONTENT_URI,
				values, "jid = ?",
				new String[] { entry.getUser() });
		if (count == 0) {
			addRosterEntryToDB(entry);
		}
	}

	/**
	 * Returns Group name.
	 * 
	 * @param groups
	 *            Group entity.
	 */
	private String getGroup(Collection<RosterGroup> groups) {
		// Only the first group the iterator yields is used; a contact with no group gets "".
		Iterator<RosterGroup> iterator = groups.iterator();
		String name = "";
		if (iterator.hasNext()) {
			RosterGroup group = iterator.next();
			name = group.getName();
		}
		return name;
	}

	/**
	 * Returns parsed username.
	 * 
	 * @param rosterEntry
	 *            compound RosterEntry.
	 */
	private String getName(RosterEntry rosterEntry) {
		String name = rosterEntry.getName();
		if (name != null && name.length() > 0) {
			return name;
		}
		name = StringUtils.parseName(rosterEntry.getUser());
		if (name.length() > 0) {
			return name;
		}
		return rosterEntry.getUser();
	}

	/**
	 * Returns status of the user.
	 * 
	 * @param presence
	 *            compound presence.
	 */
	private StatusMode getStatus(Presence presence) {
		// Only an available type can give a non-offline status. valueOf needs a StatusMode
		// constant named like each Presence.Mode, otherwise it throws.
		StatusMode status = StatusMode.offline;
		if (presence.getType() == Presence.Type.available) {
			status = StatusMode.available;
			Presence.Mode incomingMode = presence.getMode();
			if (incomingMode != null) {
				status = StatusMode.valueOf(incomingMode.name());
			}
		}
		return status;
	}

	private int getStatusInt(final Presence presence) {
		return getStatus(presence).ordinal();
	}

	/**
	 * Add the roster to the database.
	 * 
	 */
	private void registerRosterListener() {
		// The previous listener is removed from the current roster before the new one is added.
		mRoster = mConnection.getRoster();
		if (mRosterListener != null) {
			mRoster.removeRosterListener(mRosterListener);
		}
		mRosterListener = new RosterListener() {
			@Override
			public void entriesAdded(Collection<String> addresses) {
				for (String address : addresses) {
					RosterEntry rosterEntry = mRoster.getEntry(address);
					addRosterEntryToDB(rosterEntry);
				}
			}

			@Override
			public void entriesDeleted(Collection<String> addresses) {
				for (String address : addresses) {
					deleteRosterEntryFromDB(address);
				}
			}

			@Override
			public void entriesUpdated(Collection<String> addresses) {
				for (String address : addresses) {
					RosterEntry rosterEntry = mRoster.getEntry(address);
					updateRosterEntryInDB(rosterEntry);
				}
			}

			@Override
			public void presenceChanged(Presence presence) {
				// The sender's full address is kept for the resource check below, while the
				// lowercased bare jid is used as the key.
				String presenceFrom = presence.getFrom();
				String jabberID = getJabberID(presenceFrom);
				RosterEntry rosterEntry = mRoster.getEntry(jabberID);
				updateRosterEntryInDB(rosterEntry);
				// A presence whose full address lacks the "gogab" resource comes from another
				// client. The stored device ID is cleared, so the whiteboard is not offered to
				// that contact. device_id is NOT NULL, so its rows are deleted, and an ID sent
				// again is inserted anew.
				if (!presenceFrom.contains(Resource)) {
					// Clearing whiteboard
					mContext.getContentResolver().delete(IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_URI, "jid=?", new String[]{jabberID});
				}
			}
		};
		mRoster.addRosterListener(mRosterListener);
	}

	/**
	 * Returns the parsed Jid.
	 * 
	 * @param from
	 *            compound representation of Jid.
	 */
	private String getJabberID(final String from) {
		String[] res = from.split("/");
		return res[0].toLowerCase();
	}

	/**
	 * Rename the roster item in xmppclient roster.
	 */
	@Override
	public void renameRosterItem(String user, String newName) {
		mRoster = mConnection.getRoster();
		// The user must be in the roster, because getEntry returns null otherwise.
		RosterEntry rosterEntry = mRoster.getEntry(user);
		rosterEntry.setName(newName);
	}

	/**
	 * Sends the delivery receipt for receipt received.
	 * 
	 * @param toJID
	 *            To JID, to whom the receipt has to be sent.
	 * @param id
	 *            Id of the de. receipt received.
	 */

	@Override
	public void sendReceipt(String toJID, String id) {
		// A normal message that only echoes the received id in a receipt extension. It is sent
		// without the isAuthenticated check that sendMessage uses.
		Message ack = new Message(toJID, Message.Type.normal);
		ack.addExtension(new DeliveryReceipt(id));
		mConnection.sendPacket(ack);
	}

	/**
	 * Sends the delivery receipt for receipt received with own Device ID.
	 * 
	 * @param toJID
	 *            To JID, to whom the receipt has to be sent.
	 * @param id
	 *            Id of the de. receipt received.
	 */
	public void sendReceiptWithDeviceId(String toJID, String id) {
		Message ack = new Message(toJID, Message.Type.normal);
		// The packet ID becomes "<own device id>;IMCLIENT". The peer's incoming listener spots the
		// suffix and stores the part before the last ";" as this device's ID.
		String pktId = PreferenceHelper.getInstance(mContext).getGCMDeviceId()
				+ ";IMCLIENT";
		ack.setPacketID(pktId);
		ack.addExtension(new DeliveryReceipt(id));
		mConnection.sendPacket(ack);
	}

	@Override
	public void sendMessage(String toJID, String message) {
		// Asks for a delivery receipt. The message is dropped without notice unless the client is
		// authenticated.
		Message newMessage = new Message(toJID, Message.Type.chat);

		newMessage.setBody(message);
		newMessage.addExtension(new DeliveryReceiptRequest());

		if (isAuthenticated()) {
			mConnection.sendPacket(newMessage);
		}
	}

	/**
	 * Sends the GCM Device id as packet ID
	 * 
	 * @param toJID
	 * @param id
	 */
	@Override
	public void sendGCMDeviceIdMessage(String toJID, String id) {
		// The empty body is what routes this message into the device-ID branch of the peer's
		// incoming listener, which answers the receipt request with its own ID.
		Message newMessage = new Message(toJID, Message.Type.chat);
		newMessage.setBody("");
		String pktId = id + ";IMCLIENT";
		newMessage.setPacketID(pktId);
		newMessage.addExtension(new DeliveryReceiptRequest());
		if (isAuthenticated()) {
			mConnection.sendPacket(newMessage);
		}
	}

	/**
	 * check whether client is authenticated.
	 */
	@Override
	public boolean isAuthenticated() {
		return (mConnection != null && mConnection.isConnected() && mConnection
				.isAuthenticated());
	}

	@Override
	public com.bririvan.android.imclient.ui.RosterEntry getRosterEntry(String sender) {
		com.bririvan.android.imclient.ui.RosterEntry rosterContact = null;
		// Sorted by alias. If several rows share the jid, the loop keeps the last one. Null is
		// returned when none match, and an empty alias is replaced by the jid.
		Cursor cursor = mContext.getContentResolver().query(
				RosterProvider.CONTENT_URI, IMConstants.ROSTER_QUERY,
				"jid=?", new String[] { sender },
				"alias");
		if (cursor != null && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				rosterContact = new com.bririvan.android.imclient.ui.RosterEntry();
				rosterContact.jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				rosterContact.name = cursor.getString(cursor
						.getColumnIndex("alias"));
				rosterContact.status = cursor.getString(cursor
						.getColumnIndex("status_mode"));
				rosterContact.message = cursor.getString(cursor
						.getColumnIndex("status_message"));
				rosterContact.clientId = cursor.getInt(cursor
						.getColumnIndex("client_id"));
				if (rosterContact.name == null
						|| rosterContact.name.length() == 0) {
					rosterContact.name = rosterContact.jid;
				}
			}
		}
		if (cursor != null)
			cursor.close();
		return rosterContact;
	}

	@Override
	public byte[] fetchPhoto(final Context context, final String jid) {
		// Finds the device contact whose email equals the jid and uses the first match. -1 means
		// no match, which gives null.
		long id = -1;
		final String[] projection = { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.DATA1 };

		final String selection = ContactsContract.CommonDataKinds.Email.DATA1 + "=?";
		final String[] selectionArgs = { jid };
		final String sortOrder = null;

		final Cursor emailCursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
				selection, selectionArgs, sortOrder);
		if (emailCursor.moveToFirst()) {
			id = emailCursor.getLong(emailCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
		}
		emailCursor.close();

		return (id != -1) ? getPhotoData(context, id) : null;
	}

	/**
	 * Retrieves the photo from the content resolver.
	 * 
	 * @param context
	 * @param contactId
	 * @return
	 */
	private byte[] getPhotoData(final Context context, final long contactId) {
		// Reads the photo subdirectory of that contact and returns the first row's blob, or null
		// if there is no row.
		final Uri photoUri = Uri.withAppendedPath(ContentUris
				.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		final Cursor c = context.getContentResolver().query(photoUri,
				new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			if (c.moveToFirst()) {
				return c.getBlob(0);
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * returns the AccountName of xmppclient.
	 */
	@Override
	public String getAccountName() {
		// A fixed name that keys the per-account preferences and the getType lookup.
		return "Gtalk";
	}

	@Override
	public StatusMode getStatus() {
		return mStatus;
	}

	/**
	 * Checks for the white board status.
	 */
	@Override
	public boolean isWhiteBoardEnable() {
		return mWhiteBoardStatus;
	}

	@Override
	public void enableWhiteBoard(boolean whiteBoardStatus) {
		mWhiteBoardStatus = whiteBoardStatus;
	}

	/**
	 * for send failure notification packet listener.
	 */
	private void registerMessageSendFailureListener() {

		// The old sending listener is removed first, so repeated logIn calls keep only one.
		if (mSendFailureListener != null) {
			mConnection.removePacketSendingListener(mSendFailureListener);
		}

		PacketTypeFilter filter = new PacketTypeFilter(Message.class);

		mSendFailureListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Message) {
						Message msg = (Message) packet;
						msg.getBody();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		mConnection.addPacketSendingListener(mSendFailureListener, filter);
	}

	/**
	 * Packet listener for incoming message.
	 */
	private void registerMessageListener() {
		// The previous incoming listener is removed first, so each message is handled once even
		// after several logIn calls.
		if (mPacketListener != null) {
			mConnection.removePacketListener(mPacketListener);
		}

		PacketTypeFilter filter = new PacketTypeFilter(Message.class);

		mPacketListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Message) {
						Message msg = (Message) packet;
						String chatMessage = msg.getBody();
						String fromJID = getJabberID(msg.getFrom());
						// Device-ID handshake: the sender of an empty ";IMCLIENT" message gets
						// back a receipt whose id contains "IMCLIENT" and whose own packet ID is
						// "<peer device id>;IMCLIENT". For example, "dev42;IMCLIENT" stores
						// "dev42" for fromJID.
						DeliveryReceipt dr = (DeliveryReceipt) msg.getExtension(
								"received", "urn:xmpp:receipts");
						if (dr != null) {
							if(dr.getId().contains("IMCLIENT")){
								int idx = msg.getPacketID().lastIndexOf(";");
								updateGCMDeviceId(fromJID, 
										msg.getPacketID()
										.substring(0, idx));
							}
						}
						// An empty body marks a device-ID message or a bare receipt. An IMCLIENT
						// packet ID stores the sender's device ID, and a receipt request is
						// answered with this device's ID.
						if (chatMessage == null || chatMessage.equalsIgnoreCase("")) {
							if(msg.getPacketID().contains("IMCLIENT")){
	
								int idx = msg.getPacketID().lastIndexOf(";");
								updateGCMDeviceId(fromJID,
										msg.getPacketID().substring(0, idx));
							}
	
							if (msg.getExtension("request", "urn:xmpp:receipts") != null) {
								sendReceiptWithDeviceId(msg.getFrom(), msg.getPacketID());
							}
						} else {
							if (msg.getType() == Message.Type.error) {
								chatMessage = "<Error> " + chatMessage;
							} else {
								// extract timestamp
								DelayInfo timestamp = (DelayInfo) msg.getExtension("delay",
										"urn:xmpp:delay");
								if (timestamp == null)
									timestamp = (DelayInfo) msg.getExtension("x",
											"jabber:x:delay");
								long when = 0;
								if (timestamp != null)
									when = timestamp.getStamp().getTime();
								else
									when = System.currentTimeMillis();
	
								// The receipt echoes the incoming packet ID and is sent before the
								// message is handed on.
								if (msg.getExtension("request", "urn:xmpp:receipts") != null) {
									sendReceipt(msg.getFrom(), msg.getPacketID());
								}
								// Built with the GTALK client id, the sender's lowercased bare jid
								// and this account's jid.
								Chat chatObject = new Chat(GTALK, fromJID, mJid, Chat.Type.TEXT, "", chatMessage);
								if(messageListener != null){
									messageListener.onNewChatReceived(chatObject);
								}
							}
						}
					}
				} catch (Exception e) {
					// Every exception is caught and printed, so none leaves processPacket.
					e.printStackTrace();  
				}
			}
		};
		mConnection.addPacketListener(mPacketListener, filter);
	}

	/**
	 * Updates / Inserts the GCM Device Id to Database
	 * 
	 * @param jid
	 * @param devId
	 */
	private void updateGCMDeviceId(final String jid, final String devId) {
		// Inserts a row when the contact has no stored ID, otherwise updates it. Any stored ID
		// turns the whiteboard flag on.
		final String dbDevId = Utility.getDeviceIdFromDb(mContext, jid);
		if (dbDevId == null) {
			final ContentValues values = new ContentValues();
			values.put("jid", jid);
			values.put("device_id", devId);
			mContext.getContentResolver().insert(
					IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_URI, values);
		} else {
			Utility.updateDeviceIdToDb(mContext, jid, devId);
		}
		mWhiteBoardStatus = true;
	}

	/**
	 * Picks the device account whose name exactly equals the jid. It fetches a token, invalidates
	 * it and fetches again, so a cached token is replaced by a fresh one. On any of the caught
	 * exceptions it returns the last value read, which is null if none was read.
	 */
	private String getToken(String jid, String accountType, String service) {
		final AccountManager mngr = AccountManager.get(mContext);
		final Account[] accounts = mngr.getAccountsByType(ACCOUNT_TYPE);
		Account account = null;
		for (final Account acc : accounts) {
			if (TextUtils.equals(jid, acc.name)) {
				account = acc;
				break;
			}
		}
		// With no such account on the device there is no token; the login then fails.
		if (account == null)
			return null;

		AccountManagerFuture<Bundle> tokenResult = queryToken(mngr, account,
				service);
		String authToken = null;
		try {
			authToken = tokenResult.getResult().getString(
					AccountManager.KEY_AUTHTOKEN);
			mngr.invalidateAuthToken(accountType, authToken);
			tokenResult = queryToken(mngr, account, service);
			authToken = tokenResult.getResult().getString(
					AccountManager.KEY_AUTHTOKEN);
		} catch (final OperationCanceledException e) {
			e.printStackTrace();
		} catch (final AuthenticatorException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return authToken;
	}

	private AccountManagerFuture<Bundle> queryToken(final AccountManager mngr,
			final Account account, final String service) {
		// The settings activity is passed so that, when the account needs user action, the account
		// manager can start that prompt from it.
		return mngr.getAuthToken(account,
				service, null, IMClientService.sSettingsActivity, null, null);
	}

	@Override
	public String getState() {
		// getState and setState read and write the static field shared by every instance.
		return mState;
	}
	
	@Override
	public void setState(String state) {
		mState = state;
	}
}
