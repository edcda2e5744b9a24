package com.bririvan.android.imclient.xmpp;

import android.content.Context;

import com.bririvan.android.imclient.ui.RosterEntry;

import org.jivesoftware.smack.Roster;

/**
 * Interface with basic functionality each xmpp client should have.
 */
public interface XmppClient
{
	/**
	 * Action to indicate that the logging process has started.
	 */
	public static final String ACTION_LOGGING_IN = "action.logging.in";
	/**
	 * Action to indicate that the logging process is done and client is logged in.
	 */
	public static final String ACTION_LOGGED_IN = "action.logged.in";
	/**
	 * Action to indicate that the client is logged out.
	 */
	public static final String ACTION_LOGGED_OUT= "action.logged.out";
	/**
	 * Action to indicate that the client is performing connection process
	 */
	public static final String ACTION_CLIENT_STATE = "action.client.state";
	/**
	 * Action to broadcast in case of error while (logging in/connecting)
	 */
	public static final String ACTION_ERROR_IN_LOGIN = "action.error.login";

	/**
	 * Constants to identify the type of client.
	 */
	public static final int GTALK = 1;
	/**
	 * Constants to identify the type of client.
	 */
	public static final int FACEBOOK = 2;

	/**
	 * @return the string that can tell the connection state between
	 *			<code>client</code> and the <code>xmpp server</code>
	 */
	public String getState();

	/**
	 * <p>
	 * Set the connection state value.<br>
	 * that is used to broadcast the state
	 * of the connection between <code>client</code> and the <code>xmpp server</code>
	 * </p>
	 * @param state text that indicate the connection state.
	 */
	public void setState(String state);

	/**
	 * 
	 * Verify whether the client is authenticated.
	 * @return whether login was successful or not
	 */
	public boolean isAuthenticated();

	/**
	 * 
	 * This function implements the process to log into the Xmpp server.<br>
	 * The login process is executed in the background thread.<br> 
	 * During the login process, broadcasts are send by the API to notify various events. <br>
	 * <b>
	 * Is is recommended that these broadcasts if being listened should be handled on the main thread only.
	 * </b>
	 * @param account a JID from Smack lib.
	 * @param password the account password
	 */
	public void logIn(String account, String password);

	/**
	 * This function implements the process to close the client connection with the Xmpp server.<br>
	 * The disconnection process is executed in the background thread.<br>
	 * <b>
	 * Is is recommended that these broadcasts if being listened should be handled on the main thread only.
	 * </b>
	 * @param temporary indicates whether the client should be disconnected at  temporary basis or permanent basis.
	 */
	public void disconnect(boolean temporary);

	/**
	 * This function sends chat message to in the remote jid.
	 * @param remoteJid Friend JID
	 * @param message message in string format.
	 */
	public void sendMessage(String remoteJid, String message);
	
	
	/**
	 * This function used to get roster entry of the current user.
	 * @param jid Login id of current login user
	 * @return {@link RosterEntry} of current user.
	 */
	public RosterEntry getRosterEntry(String jid);
	
	
	
	/**
	 * @return the Smack Roster instance
	 */
	public Roster getRoster();

	/**
	 * Get the Smack Connection instance
	 * @return the Smack Connection instance
	 */
	public Object getObject();

	/**
	 * Get the logged in JID
	 * @return JID - as a String
	 */
	public String getLocalJid();

	/**
	 * Add a new roster with the given username, nickname and group
	 * @param username can be a double byte string
	 * @param nickname nickname for the new user
	 * @param group group to which the nickname added to
	 */
	public void addRosterItem(String username, String nickname, String group);

	/**
	 * Removes a roster entry
	 * @param room the chat room to remove.
	 */
	public void removeRosterItem(String room);

	/**
	 * Renames a roster entry
	 * @param jabberId JID of the user we want to rename
	 * @param newName nickname to be set 
	 */
	public void renameRosterItem(String jabberId, String newName);

	/**
	 * Getter for the parent client type.
	 * @return integer constants specifying the client type.
	 * {@link #GTALK}
	 * {@link #FACEBOOK}
	 */
	public int getType();

	/**
	 * Get the parent client current presence state
	 * @return the current available/offline presence
	 */
	public StatusMode getStatus();

	/**
	 * Set the parent client status using config files
	 */
	public void setStatusFromConfig(StatusMode statusMode);

	/**
	 * Get the service name
	 * @return the service name
	 */
	public String getService();

	/**
	 * Send a device GCM ID
	 * @param tmpJid jid - that device ID should be sent to
	 * @param deviceId GCM device id
	 */
	public void sendGCMDeviceIdMessage(String tmpJid, String deviceId);

	/**
	 * 
	 * Fetch the profile pic of the default user.
	 * @param context {@link Context} object.
	 * @param accountName user name for which profile image has to be fetched.
	 * @return byte[] profile picture
	 */
	public byte[] fetchPhoto(Context context, String accountName);

	/**
	 * Send message delivery and read receipts
	 * @param jid Message sender
	 * @param packetID  message packet id
	 */
	public void sendReceipt(String jid, String packetID);

	/**
	 * 
	 * Enables the white board
	 * @param on boolean which tells whether 
	 * white board is on or off.
	 */
	public void enableWhiteBoard(boolean on);

	/**
	 * 
	 * This function is used to get the status of white board.
	 * @return true if whiteboard is enable else return false.
	 */
	public boolean isWhiteBoardEnable();

	/**
	 * Account Name of logged in user
	 * @return Account name
	 */
	public String getAccountName();

	/**
	 * Account Type of logged in user
	 * @return Account Type
	 */
	public String getAccountType();

	/**
	 * Username of the logged in user
	 * @return Username
	 */
	public String getUserName();
}
