package com.bririvan.android.imclient.xmpp;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;

/**
 * 
 * This is service class to provide the login/logout functionality.<br>
 * LoginLogoutService is the implementation of {@link IntentService} and handles only {@link Intent} with action 'action.login' and 'action.logout'.<br>
 * Sample code:
 * <pre>
 * 		Intent intentLogin = new Intent(LoginLogoutService.ACTION_LOGIN);
 * 		intentLogin.putExtra(LoginLogoutService.EXTRA_CLIENT_TYPE, XmppClient.GTALK);
 * 		startService(intentLogin);
 * 
 * 		Intent intentLogout = new Intent(LoginLogoutService.ACTION_LOGOUT);
 * 		intentLogout.putExtra(LoginLogoutService.EXTRA_CLIENT_TYPE, XmppClient.GTALK);
 * 		intentLogout.putExtra(LoginLogoutService.EXTRA_LOGOUT_TYPE, true);
 * 		startService(intentLogout);
 * </pre>
 * 
 */
public class LoginLogoutService extends IntentService
{
	/**
	 * Login action to login the client;
	 */
	public static final String ACTION_LOGIN = "action.login";
	/**
	 * logout action to logout the client;
	 */
	public static final String ACTION_LOGOUT = "action.logout";
	/**
	 * Constant to hold the name of extra parameter to hold client type.<br>
	 *  the constant values are<br> 
	 * {@link XmppClient#GTALK}<br> 
	 * {@link XmppClient#FACEBOOK}
	 */
	public static final String EXTRA_CLIENT_TYPE = "extra_client_type";
	/**
	 * Type of logout - temporary disconnection of client or permanent disconnection
	 */
	public static final String EXTRA_LOGOUT_TYPE = "extra_logout_type";

	/**
	 * Default constructor
	 */
	public LoginLogoutService()
	{
		// The name only labels the IntentService worker thread.
		super("");
	}
	/**
	 * Constructor 
	 * @param name name of the class
	 */
	public LoginLogoutService(String name)
	{
		super(name);
	}

	/**
	 * Runs on the worker thread, one intent at a time, so login and logout requests never overlap
	 * here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// -1 marks a missing extra; such intents are dropped silently.
		int clientType = intent.getIntExtra(EXTRA_CLIENT_TYPE, -1);
		
		if(clientType != -1)
		{
		    // Null for any type other than GTALK or FACEBOOK.
		    XmppClient client = XmppClientFactory.getClientInstance(this, clientType);
		   
		    if (TextUtils.equals(ACTION_LOGIN, intent.getAction()))
		    {
		    	
		    	/**
		     	 * Login to any of the configured account.
		     	 */
		    	
			Log.v(LoginLogoutService.class.getSimpleName(),  "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! trying Login for : "+clientType+"   : "+IMClientEngine.getSupportedClients().get(clientType-1));
			// The supported-clients list is indexed by type minus one, because the constants start
			// at 1 (GTALK maps to 0). The list order must match the constants.
			String id = PreferenceHelper.getInstance(this).getJid(IMClientEngine.getSupportedClients().get(clientType-1));
			Log.v(LoginLogoutService.class.getSimpleName(), "!!!!!!!!!!!!          id  : "+id);
		    // With no stored JID, nothing is attempted and no broadcast is sent from here.
		    if(!TextUtils.isEmpty(id))
		    {
		    	String token = PreferenceHelper.getInstance(this).getToken(IMClientEngine.getSupportedClients().get(clientType-1));
				Log.v(LoginLogoutService.class.getSimpleName(), "Token present = "+!TextUtils.isEmpty(token));
		    	// The stored token is passed as logIn's password argument.
		    	client.logIn(id, token);
		    }
		    else
		    {
		    	Log.v(LoginLogoutService.class.getSimpleName(), "Jid is blank...");
		    }

		    }
		    else if (TextUtils.equals(ACTION_LOGOUT, intent.getAction()))
		    {
		    	/**
		    	 * Logout from the account.
		    	 */
		    	boolean freshLogin = intent.getBooleanExtra(EXTRA_LOGOUT_TYPE, true);
		    	// The extra defaults to true when absent and is passed as disconnect's temporary
		    	// flag.
		    	client.disconnect(freshLogin);
		    }
		}
	}
}
