package com.bririvan.android.imclient.utility;

import android.net.Uri;

/**
 * 
 * This interface contains constants used in the application
 * 
 * 
 */

public interface IMConstants {
	
	/**
	 * Table for storing account details
	 * 
	 * 
	 */
	interface ACCOUNT_TABLE
	{
		/**
		 * Primary key
		 */
		String ID = "_id";
		
		/**
		 * Name of the account table
		 */
		String TABLE_NAME = "account";
		
		/**
		 * Content uri
		 */
		Uri CONTENT_URI = Uri.parse("content://" + IMConstants.AUTHORITY + "/" + TABLE_NAME);
		
		/**
		 * Content type
		 */
		String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.hsc.android.imclient.db.provider." + TABLE_NAME;
		
		/**
		 * Account name field
		 */
		String ACCOUNT_NAME = "account_name";
		
		/**
		 * Account's username field
		 */
		String USERNAME = "username";
		
		/**
		 * Account's password field
		 */
		String PASSWORD = "password";
		
		/**
		 * Enabled status of the account
		 */
		String IS_ENABLED = "enabled";
	}
	
	/**
	 * Interface containing connection configuration status
	 * 
	 * 
	 */
	interface CONNECTION_CONFIGURATION_STATUS {
		
		/**
		 * Configuration disabled
		 */
		int DISABLED = 0;
		
		/**
		 * Configuration enabled
		 */
		int ENABLED = 1;
	}
	
	/**
	 * Interface which defines the chat message table.
	 * 
	 * 
	 *
	 */
	interface MESSAGE_TABLE
	{
		/**
		 * Primary key
		 */
		String ID = "_id";
		
		/**
		 * Name of the message table
		 */
		String TABLE_NAME = "message";
		
		/**
		 * Content uri
		 */
		Uri CONTENT_URI = Uri.parse("content://" + IMConstants.AUTHORITY + "/" + TABLE_NAME);
		
		/**
		 * Content type
		 */
		String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.hsc.android.imclient.db.provider." + TABLE_NAME;
		
		/**
		 * Jid of the friend being chatted with
		 */
		String FRIEND_JID = "friend_jid";
		
		/**
		 * My jid
		 */
		String MY_JID = "my_jid";
		
		/**
		 * Message content
		 */
		String MSG_CONTENT = "content";
		
		/**
		 * Message direction :
		 * 0 - IN_COMING_MSG
		 * 1 - OUT_GOING_MSG
		 */
		String MSG_DIRECTION = "msg_direction";
		
		/**
		 * Status of the message :
		 * 0 - UNREAD_MSG
		 * 1 - READ_MSG
		 */
		String STATUS = "status";
		
		/**
		 * Timestamp of the message
		 */
		String TIMESTAMP = "timestamp";
		
		/**
		 * Translated message content
		 */
		String MSG_TRANSLATED_CONTENT = "translated_content";
		
		/**
		 * Type of message
		 */
		String MSG_TYPE = "type";
		
		/**
		 * Name of document being shared
		 */
		String DOC_NAME = "document_name";
		
		/**
		 * Client id of the account
		 */
		String CLIENT_ID = "client_id";
	}
	
	/**
	 * Interface defining the type of network
	 * 
	 * 
	 */
	interface NETWORK_STATUS {
		
		/**
		 * Connected to internet
		 */
		int CONNECTED = 101;
		
		/**
		 * Disconnected from internet
		 */
		int DISCONNECTED = 102;
	}
	
	/**
	 * This interface defines the direction of the message : INCOMING or OUTGOING
	 * 
	 * 
	 */
	interface MESSAGE_DIRECTION {

		/**
		 * Direction type : Incoming message
		 */
		int IN_COMING_MSG = 0;
		
		/**
		 * Direction type : Outgoing message
		 */
		int OUT_GOING_MSG = 1;

	}
	
	/***
	 * This interface defines the status of the incoming message such as
	 * READ,UNREAD.
	 * 
	 * 
	 */
	interface MESSAGE_STATUS {

		/**
		 * Message status : Unread message
		 */
		int UNREAD_MSG = 0;
		
		/**
		 * Message status : Read message
		 */
		int READ_MSG = 1;

	}
	
	/**
	 * This interface defines the type of authentication mechanisms supported by
	 * the client.
	 * 
	 * 
	 */
	interface AUTHENTICATION {

		/**
		 * Plain authentication
		 */
		int AUTHENTICATION_MECHANISM_PLAIN = 0;

		/**
		 * Digest authentication
		 */
		int AUTHENTICATION_MECHANISM_DIGEST = 1;
	}
	
	/**
	 * This interface provides the constants for the type of the accounts
	 * supported by the client
	 * 
	 * 
	 */
	interface ACCOUNT_TYPE {
		/**
		 * GTalk client id
		 */
		int GTALK_CLIENT_ID = 1;

		/**
		 * Facebook client id
		 */
		int FACEBOOK_CLIENT_ID = 2;

		/**
		 * Client id for the Windows Assistant
		 */
		int WINDOWS_CLIENT_ID = 3;
		
		/**
		 * Default IM client id
		 */
		int CLIENT_ID = 4;
		
		/**
		 * All clients id
		 */
		int ALL_CLIENTS_ID = 4;
	}
	
	/**
	 * The interface contains all the key constants used across the application
	 * 
	 * 
	 */
	interface QUERY_TOKEN {
		/**
		 * Tokens run from 10 to 26 with no gaps or repeats. Each value must stay unique so a
		 * result can be traced back to the query that started it. A new token should take the next
		 * free number, 27.
		 */
		int ACCOUNT_CONFIG_DIALOG = 10;

		int ACTION_BAR_UNREAD_MESSAGE = 11;
		int ACTION_BAR_UNREAD_SHARE = 12;

		int CHATSCREEN = 13;
		int MSG_STATUS_UPDATE = 14;

		int SETTINGS = 15;

		int BUDDY_LIST = 16;

		int BUDDY_LIST_UNREAD_MSG = 17;
		int BUDDY_LIST_UNREAD_SHARE = 18;

		int ACCOUNT_CONFIG_DIALOG_UPDATE = 19;
		int WHITEBOARD = 20;

		int LATEST_UNREAD_SHARE = 21;

		int UNREAD_CONTENT_MSG = 22;
		int UNREAD_CONTENT_SHARE = 23;

		/**
		 * These are separate from WHITEBOARD_STATUS.LOCAL and REMOTE (0 and 1); the two sets of
		 * numbers must not be mixed.
		 */
		int LOCAL_SHARE = 24;
		int REMOTE_SHARE = 25;
		
		/**
		 * This is the highest value in use.
		 */
		int NO_OP = 26;
	}
	
	/**
	 * This interface defines the preferences that can be used to sort the buddy
	 * list
	 * 
	 * 
	 */
	interface SORT_PREFERENCE {

		/**
		 * Sorting preference for activity
		 */
		int SORT_BY_ACTIVITY = 0;
		
		/**
		 * Sorting preference for account
		 */
		int SORT_BY_ACCOUNT = 1;

		/**
		 * Sorting preference for alphabets
		 */
		int SORT_BY_ALPHABETICALLY = 2;
	}
	
	/**
	 * Interface defining constants used for translation
	 * 
	 * 
	 */
    interface TRANSLATOR {
		
		/**
		 * Client id and secret for azure service (required) 
		 */
		String WINDOWS_AZURE_CLIENT_ID = "YOUR_AZURE_CLIENT_ID";
		String WINDOWS_AZURE_CLIENT_SECRET = "YOUR_AZURE_CLIENT_SECRET";
    }
	
	/**
	 * This interface provides the GCM settings used by the client.
	 * 
	 * 
	 */
	interface GCMConstants {

		/**
		 * GCM API key for the app
		 */
		String GCM_API_KEY = "YOUR_GCM_API_KEY";
		
		/**
		 * Sender id
		 */
		String SENDER_ID = "YOUR_GCM_SENDER_ID";
		
		/**
		 * Milliseconds for which the message should be stored on GCM servers
		 */
		int TIME_TO_LIVE = 10000;
		
		/**
		 * Delay the message until device is active
		 */
		boolean DELAY_WHILE_IDLE = false;
	}
	
	/**
	 * Table to store the mapping of jid to the device ID provided by GCM
	 * 
	 * 
	 */
	interface GCM_DEVICE_ID_TABLE {
		/**
		 * Primary key
		 */
		String ID = "_id";
		
		/**
		 * Name of the table
		 */
		String TABLE_NAME = "gcm_device_id";
		
		/**
		 * Content uri
		 */
		Uri CONTENT_URI = Uri.parse("content://" + IMConstants.AUTHORITY + "/" + TABLE_NAME);
		
		/**
		 * Content type
		 */
		String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.hsc.android.imclient.db.provider." + TABLE_NAME;
		
		/**
		 * Jid of the account
		 */
		String JID = "jid";
		
		/**
		 * Device id of the account
		 */
		String DEVICE_ID = "device_id";	
	}
	
	/**
	 * Interface defining constants for whiteboard
	 * 
	 * 
	 */
	interface WHITEBOARD_STATUS {
		/**
		 * Only 0 and 1 are defined. Any other value matches neither state.
		 */
		int LOCAL = 0;
		int REMOTE = 1;
	}
	
	/**
	 * Call authority
	 */
	String AUTHORITY = "com.bririvan.android.imclient.db.messages";
	
	/**
	 * Auto select translation option in spinner
	 */
	String AUTO_SELECT_LANGUAGE_OPTION = "AUTO_DETECT";
	
	/**
	 * Please select account to login option in spinner
	 */
	String PLEASE_SELECT_ACCOUNT = " Select ";
	
	/**
	 * String for the initial selected language option
	 */
	String PLEASE_SELECT_LANGUAGE_OPTION = "none ";

	/**
	 * Imclient shares recognition token. Also this token can be used as roster
	 * name value. In this way we can determine it's a shared item or bot.
	 */
	String IMCLIENT_RECOGNITION = "TESTIMCLIE";
	
	/**
	 * Constants for buddy list query
	 */
	String[] ROSTER_QUERY = new String[] { "_id", "jid", "alias", "status_mode", "status_message", "avatar", "client_id"};
	
}
