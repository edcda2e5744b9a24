/*
 * Application subclass that keeps process-wide state in static fields. These hold the application
 * context, the list of supported chat clients read from a string-array resource, and two flags:
 * one marks a new share and one marks a document-name change. When the application is created, it
 * also starts IMClientService if the utility reports that the service is not running.
 */
package com.bririvan.android.imclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bririvan.android.imclient.utility.Utility;

import java.util.Arrays;
import java.util.List;

public class IMClientEngine extends Application {

	private static final String LOG_TAG = "IMCLientEngine";
	private static Context context;
	private static List<String> sClientList;
	private static boolean isNewShare = false;
	private static boolean docNameChanged = false;

	public static boolean isNewShare() {
		return isNewShare;
	}

	public static void setNewShare(boolean isNewShare) {
		IMClientEngine.isNewShare = isNewShare;
	}

	public static boolean wasDocNameChanged() {
		return docNameChanged;
	}

	public static void changeDocName(boolean value) {
		Log.v("WhiteBoard","Document Name changed "+value);
		docNameChanged = value;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		com.bririvan.android.imclient.utility.Log.v(LOG_TAG, "IMClientEngine on create");
		// The application context is stored instead of this instance, so other classes can keep it
		// without holding the Application object.
		context = this.getApplicationContext();
		String[] clients = getResources().getStringArray(R.array.chat_clints_supported);
		// Arrays.asList returns a fixed-size list backed by the resource array, so callers of
		// getSupportedClients cannot add entries to it or remove entries from it.
		sClientList = Arrays.asList(clients);
		if (!Utility.isServiceRunning()) {
			Intent service = new Intent (this, IMClientService.class);
			startService(service);
			com.bririvan.android.imclient.utility.Log.v(LOG_TAG, "service started from imclient Engine");		
		}
	}
	public static List<String> getSupportedClients() {
		com.bririvan.android.imclient.utility.Log.v(LOG_TAG, "getSupportedClients size : "+sClientList.size());
		for(String s : sClientList)
			com.bririvan.android.imclient.utility.Log.v(LOG_TAG, "supported c : "+s);

		return sClientList;
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}

}
