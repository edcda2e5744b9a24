package com.bririvan.android.imclient.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririvan.android.imclient.ConnectivityHelper;
import com.bririvan.android.imclient.xmpp.StatusMode;

/**
 * A helper class for handling the preferences of the user
 * 
 * 
 */
public class PreferenceHelper {
	
	/**
	 * Preference file name
	 */
	private static final String PREFERENCES_FILE_NAME = "preferences";
	
	/**
	 * User name preference
	 */
	private static final String PREFERENCE_USER_NAME = "_username";
	
	/**
	 * Jid preference
	 */
	private static final String PREFERENCE_JID = "_jid";
	
	/**
	 * Display id preference
	 */
	private static final String DISPLAY_ID = "_displayid";
	
	/**
	 * Token preference
	 */
	private static final String PREFERENCE_TOKEN = "_password";
	
	/**
	 * Preference for client id
	 */
	private static final String PREFERENCE_CLIENT_ID = "Client_Id";

	/**
	 * Preference name for network type
	 */
	private static final String PREFERENCE_NETWORK_TYPE = "network_listen_mode";
	
	/**
	 * Login options preference
	 */
	private static final String PREFERENCE_LOGIN_MODE = "login_mode";
	
	/**
	 * Preference for sort order
	 */
	private static final String PREFERENCE_SORT_ORDER = "sort_buddies_by";
	
	/**
	 * Preference for notification display
	 */
	private static final String PREFERENCE_NOTIFICATION_DISPLAY = "show_notifications";
	
	/**
	 * Preference for notification sound
	 */
	private static final String PREFERENCE_NOTIFICATION_SOUND = "play_sound_for_notification";
	
	/**
	 * Preference for host language
	 */
	private static final String PREFERENCE_HOST_LANGUAGE = "host_language";
	
	/**
	 * Preference for device id
	 */
	private static final String PREFERENCE_GCM_DEVICE_ID = "gcm_device_id";
	
	/**
	 * Sign in status of facebook
	 */
	private static final String FACEBOOK_STATUS = "_facebookstatus";
	
	/**
	 * Sign in status of gtalk
	 */
	private static final String GTALK_STATUS = "_gtalkstatus";
	
	/**
	 * Chat server host of a client
	 */
	private static final String PREFERENCE_SERVER_HOST = "_server_host";
	
	/**
	 * Chat server port of a client
	 */
	private static final String PREFERENCE_SERVER_PORT = "_server_port";
	
	/**
	 * Flag to display whiteboard help
	 */
	private static final String SHOW_WHITEBOARD_HELP = "whiteboard_help";
	
	/**
	 * Shared preferences variable
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Singleton instance
	 */
	private static PreferenceHelper sInstance;
	
	/**
	 * Private constructor
	 */
	private PreferenceHelper(Context context) {
    	// All keys share the single private file "preferences", so every key name must be unique
    	// across the whole class.
    	mPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Static method to return the singleton instance
	 * @return
	 */
	public static synchronized PreferenceHelper getInstance(Context ctx) {
		// The first Context wins, and only its SharedPreferences is kept.
		if(sInstance == null) {
			sInstance = new PreferenceHelper(ctx);
		}
		
		return sInstance;
	}
	
	/**
	 * Get the last login mode 
	 * @return
	 */
	public int getLoginMode() {
		return mPreferences.getInt(PREFERENCE_LOGIN_MODE, 1);
	}
	
	/**
	 * Sets the last login mode to the preference
	 * @param loginMode
	 */
	public void setLoginMode(int loginMode) {
		// commit() writes to disk synchronously and blocks the caller until it finishes. Its
		// boolean result is ignored.
		mPreferences.edit().putInt(PREFERENCE_LOGIN_MODE, loginMode).commit();
	}
	
	/**
	 * Fetches the last network type from the preferences
	 * @return
	 */
	public int getNetworkType() {
		return mPreferences.getInt(PREFERENCE_NETWORK_TYPE, ConnectivityHelper.LISTEN_MODE_BOTH_3G_WIFI);
	}
	
	/**
	 * Sets the network type in the preferences
	 * @param nwType
	 */
	public void setNetworkType(int nwType) {
		mPreferences.edit().putInt(PREFERENCE_NETWORK_TYPE, nwType).commit();
	}
	
	/**
	 * Fetches the buddy list sort order
	 * @return
	 */
	public int getSortOrder() {
		// Until a value is stored, the buddy list sorts by account (1).
		return mPreferences.getInt(PREFERENCE_SORT_ORDER, IMConstants.SORT_PREFERENCE.SORT_BY_ACCOUNT);
	}
	
	/**
	 * Sets the buddy list sort order
	 * @param sortOrder
	 */
	public void setSortOrder(int sortOrder) {
		mPreferences.edit().putInt(PREFERENCE_SORT_ORDER, sortOrder).commit();
	}
	
	/**
	 * To check if the notification display is enabled or disabled 
	 * @return
	 */
	public boolean shouldDisplayNotification() {
		// Both notification display and sound default to on until the user turns them off.
		return mPreferences.getBoolean(PREFERENCE_NOTIFICATION_DISPLAY, true);
	}
	
	/**
	 * Sets the notification display option in preferences
	 * @param shouldDisplayNotification
	 */
	public void setNotificationDisplay(boolean shouldDisplayNotification) {
		mPreferences.edit().putBoolean(PREFERENCE_NOTIFICATION_DISPLAY, shouldDisplayNotification).commit();
	}
	
	/**
	 * To get if the play display is enabled or not
	 * @return
	 */
	public boolean shouldPlayNotification() {
		return mPreferences.getBoolean(PREFERENCE_NOTIFICATION_SOUND, true);
	}
	
	/**
	 * To set the play display notification option in preferences
	 * @param shouldPlayNotification
	 */
	public void setPlayDisplay(boolean shouldPlayNotification) {
		mPreferences.edit().putBoolean(PREFERENCE_NOTIFICATION_SOUND, shouldPlayNotification).commit();
	}
	
	/**
	 * Fetches the last selected host language
	 * @return
	 */
	public String getHostLanguage() {
		// The default "none " has a trailing space, so comparisons must include it.
		return mPreferences.getString(PREFERENCE_HOST_LANGUAGE, IMConstants.PLEASE_SELECT_LANGUAGE_OPTION);
	}
	
	/**
	 * Sets host language
	 * @param hostLang
	 */
	public void setHostLanguage(String hostLang) {
		mPreferences.edit().putString(PREFERENCE_HOST_LANGUAGE, hostLang).commit();
	}
	
	/**
	 * Fetches the GCM device id
	 * @return
	 */
	public String getGCMDeviceId() {
		// An empty string means no device id is stored. It is returned again after
		// removeGCMDeviceId.
		return mPreferences.getString(PREFERENCE_GCM_DEVICE_ID, "");
	}
	
	/**
	 * Sets the GCM device id
	 * @param deviceId
	 */
	public void setGCMDeviceId(String deviceId) {
		mPreferences.edit().putString(PREFERENCE_GCM_DEVICE_ID, deviceId).commit();
	}
	
	/**
	 * Removes the GCM device id
	 */
	public void removeGCMDeviceId() {
		mPreferences.edit().remove(PREFERENCE_GCM_DEVICE_ID).commit();
	}
	
	/**
	 * Fetches the jid for the given client
	 * @return
	 */
	public String getJid(String client) {
		// The key is the client name followed by "_jid", for example "Gmail" becomes "Gmail_jid".
		// A null client becomes "null_jid".
		return mPreferences.getString(client + PREFERENCE_JID, "");
	}
	
	/**
	 * Sets the jid for the given client
	 * @param jid
	 */
	public void setJid(String jid, String client) {
		// The value comes first and the client second. Swapping them stores the value under the
		// wrong key without any error.
		mPreferences.edit().putString(client+PREFERENCE_JID, jid).commit();
	}
	
	/**
	 * Fetches the display id for the given client
	 * @return
	 */
	public String getDisplayId(String client) {
		return mPreferences.getString(client + DISPLAY_ID, "");
	}
	
	/**
	 * Sets the display id for the given client
	 * @param jid
	 */
	public void setDisplayId(String jid, String client) {
		// The parameter is named jid but is stored under the display id key, for example
		// "Gmail_displayid".
		mPreferences.edit().putString(client+DISPLAY_ID, jid).commit();
	}
	
	/**
	 * Removes the jid for the given client
	 * @param client
	 */
	public void removeJid(String client) {
		mPreferences.edit().remove(client+PREFERENCE_JID).commit();
	}

	/**
	 * Fetches the user name for the given client
	 * @return
	 */
	public String getUserName( String client) {
		return mPreferences.getString(client + PREFERENCE_USER_NAME, "");
	}
	
	/**
	 * Sets the user name for the given client
	 * @param name
	 * @param client
	 */
	public void setUserName(String name, String client) {
		mPreferences.edit().putString(client+PREFERENCE_USER_NAME, name).commit();
	}
	
	/**
	 * Removes the user name for the given client
	 * @param client
	 */
	public void removeUserName( String client) {
		mPreferences.edit().remove(client+PREFERENCE_USER_NAME).commit();
	}
	
	/**
	 * Fetches the token for the given client
	 * @return
	 */
	public String getToken( String client) {
		// The token is kept under the "_password" suffix, for example "Gmail_password".
		return mPreferences.getString(client + PREFERENCE_TOKEN, "");
	}
	
	/**
	 * Sets the token for the given client
	 * @param token
	 * @param client
	 */
	public void setToken(String token, String client) {
		mPreferences.edit().putString(client+PREFERENCE_TOKEN, token).commit();
	}

	/**
	 * Removes the token for the given client
	 * @param client
	 */
	public void removeToken(String client) {
		mPreferences.edit().remove(client+PREFERENCE_TOKEN).commit();
	}
	
	/**
	 * To get the document name against a jid from preferences
	 * @param jid
	 * @return
	 */
	public String getWhiteBoardDocName(String jid) {
		// The key is the jid followed by the literal text "PREFERENCE_WHITE_BOARD_DATA_KEY", for
		// example "buddyPREFERENCE_WHITE_BOARD_DATA_KEY". Any writer must build exactly this key,
		// and an empty string means nothing is stored.
		return mPreferences
				.getString(jid+"PREFERENCE_WHITE_BOARD_DATA_KEY", "");
	}
	
	/**
	 * To get client id from preferences
	 * @return
	 */
	public int getClientId() {
		// The default ALL_CLIENTS_ID (4) equals ACCOUNT_TYPE.CLIENT_ID, so a stored 4 cannot be
		// told apart from an unset value.
		return mPreferences.getInt(PREFERENCE_CLIENT_ID, IMConstants.ACCOUNT_TYPE.ALL_CLIENTS_ID);

	}
	
	/**
	 * Sets a key(client id) and value (the passed parameter clientId) pair in the preferences
	 * @param clientId
	 */
	public void setClientId(int clientId) {
		mPreferences.edit().putInt(PREFERENCE_CLIENT_ID, clientId).commit();
	}
	
	/**
	 * Sets the facebook sign in status
	 * @param status
	 */
	public void setFacebookStatus(int status){
		// The status is stored as an int without checks. It is meant to be a StatusMode ordinal.
		mPreferences.edit().putInt(FACEBOOK_STATUS, status).commit();
		
	}
	/**
	 * Fetches the facebook sign in status
	 * @return
	 */
	public int getFacebookStatus(){
		// The stored value is an enum ordinal, so reordering StatusMode changes the meaning of
		// statuses already saved.
		return mPreferences.getInt(FACEBOOK_STATUS, StatusMode.offline.ordinal());
		
	}
	
	/**
	 * Sets the gtalk sign in status
	 * @param status
	 */
	public void setGtalkStatus(int status){
		mPreferences.edit().putInt(GTALK_STATUS, status).commit();
		
	}
	/**
	 * Fetches the gtalk sign in status
	 * @return
	 */
	public int getGtalkStatus(){
		return mPreferences.getInt(GTALK_STATUS, StatusMode.offline.ordinal());
		
	}
	
	/**
	 * Fetches the whiteboard help flag
	 * @return
	 */
	public int getWhiteboardHelp() {
		// The value is 0 until a flag is stored.
		return mPreferences.getInt(SHOW_WHITEBOARD_HELP, 0);
	}
	
	/**
	 * Sets the whiteboard help flag
	 * @param showHelp
	 */
	public void setWhiteboardHelp(int showHelp) {
		mPreferences.edit().putInt(SHOW_WHITEBOARD_HELP, showHelp).commit();
	}

	/**
	 * Fetches the chat server host for the given client
	 * @param client
	 * @param defaultHost the client's own server
	 * @return
	 */
	public String getServerHost(String client, String defaultHost) {
		return mPreferences.getString(client + PREFERENCE_SERVER_HOST, defaultHost);
	}
	
	/**
	 * Sets the chat server host for the given client
	 * @param host
	 * @param client
	 */
	public void setServerHost(String host, String client) {
		mPreferences.edit().putString(client + PREFERENCE_SERVER_HOST, host).commit();
	}
	
	/**
	 * Fetches the chat server port for the given client
	 * @param client
	 * @param defaultPort the client's own server port
	 * @return
	 */
	public int getServerPort(String client, int defaultPort) {
		return mPreferences.getInt(client + PREFERENCE_SERVER_PORT, defaultPort);
	}
	
	/**
	 * Sets the chat server port for the given client
	 * @param port
	 * @param client
	 */
	public void setServerPort(int port, String client) {
		mPreferences.edit().putInt(client + PREFERENCE_SERVER_PORT, port).commit();
	}
}
