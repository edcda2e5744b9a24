package com.bririvan.android.imclient.xmpp.facebook;

import android.content.Context;

import com.facebook.android.Facebook;
import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.ui.RosterEntry;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;

import org.jivesoftware.smack.Roster;

/**
 * The Facebook chat client.
 */
public class FBClient implements XmppClient {

	private static XmppClient mySelf = null;
	private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	private static String mState = "action.logged.out";

	private final Context mContext;
	private final Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private StatusMode mStatus;
	private String mJid;
	private boolean mWhiteBoardStatus;

	private FBClient(Context context) {
		mContext = context;
		mStatus = StatusMode.fromInteger(PreferenceHelper.getInstance(mContext).getFacebookStatus());
	}

	public static synchronized XmppClient getInstance(Context context) {
		if (mySelf == null) {
			mySelf = new FBClient(context);
		}
		return mySelf;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public boolean isAuthenticated() {
		return false;
	}

	public void logIn(String account, String password) {
	}

	public void disconnect(boolean temporary) {
	}

	public void sendMessage(String remoteJid, String message) {
	}

	public RosterEntry getRosterEntry(String jid) {
		return null;
	}

	public Roster getRoster() {
		return null;
	}

	public Object getObject() {
		return mFacebook;
	}

	public String getLocalJid() {
		return mJid;
	}

	public void addRosterItem(String username, String nickname, String group) {
	}

	public void removeRosterItem(String room) {
	}

	public void renameRosterItem(String jabberId, String newName) {
	}

	public int getType() {
		return IMClientEngine.getSupportedClients().indexOf(getAccountName()) + 1;
	}

	public StatusMode getStatus() {
		return mStatus;
	}

	public void setStatusFromConfig(StatusMode statusMode) {
		mStatus = statusMode;
		PreferenceHelper.getInstance(mContext).setFacebookStatus(mStatus.ordinal());
	}

	public String getService() {
		return "chat.facebook.com";
	}

	public void sendGCMDeviceIdMessage(String tmpJid, String deviceId) {
	}

	public byte[] fetchPhoto(Context context, String accountName) {
		return null;
	}

	public void sendReceipt(String jid, String packetID) {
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
