/*
 * Static helpers for an IM client: they map account names to drawable ids, cap a ListView's height
 * at three rows, convert between bytes and hex text, build a SQL IN list of logged-in JIDs, check
 * whether the client service is running, read and write roster and device-id rows through the
 * content resolver, and download a profile image over HTTP. The class holds no mutable state, only
 * the log tag and the service class name. fetchProfileImage gets its stream from getImageStream,
 * then drains and closes it. getOnlineRosterContacts is the one instance method.
 */
package com.bririvan.android.imclient.utility;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.ui.RosterEntry;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class Utility {
	private static final String LOG_TAG = "Utility";

	/**
	 * Fully qualified class name that isServiceRunning compares against each running service's
	 * class name.
	 */
	private static final String serviceName = "com.bririvan.android.imclient.IMClientService";

	/**
	 * Any name other than the two known ones, including null (TextUtils.equals accepts null),
	 * yields -1, so callers must check before using the result as a resource id.
	 */
	public static int getLargeProtocolIcons(String accountName) {
		return TextUtils.equals(accountName, "Gtalk") ? R.drawable.gtalk_38
				: TextUtils.equals(accountName, "Facebook") ? R.drawable.facebook
						: -1;

	}

	public static int boolToImageId(boolean isEnabled) {
		return isEnabled ? R.drawable.on3copytrimmed
				: R.drawable.off_3trimmed;
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int listAdapterCount = listAdapter.getCount();
		// Only the first three rows are measured, so the list is sized to show at most three rows
		// and scrolls past that; e.g. five 40px rows with a 2px divider give 3*40 + 2*2 = 124.
		if (listAdapterCount >= 3) {
			listAdapterCount = 3;
		}

		for (int i = 0; i < listAdapterCount; i++) {
			// A null convertView makes the adapter inflate a fresh row, which is measured with no
			// size constraint to get its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int dividerHeight = listView.getDividerHeight();
		// Dividers sit only between rows, so n rows need n-1 of them; the max keeps an empty
		// adapter at height 0 rather than a negative divider total.
		params.height = totalHeight + (dividerHeight * Math.max(listAdapterCount - 1, 0));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
	
	/**
	 * Same mapping as getLargeProtocolIcons but with smaller icons; unknown names give -1.
	 */
	public static int setPictureAccordingToClientName(String clientName){
		return TextUtils.equals(clientName,"Gtalk") ? R.drawable.gtalk_22
				: TextUtils.equals(clientName,"Facebook") ? R.drawable.fb_25	: -1;
		
	}
	
	public static int setAccountPicInBuddyList(String clientName){
		return TextUtils.equals(clientName,"Gtalk") ? R.drawable.gtalk_22
				: TextUtils.equals(clientName,"Facebook") ? R.drawable.fb_22	: -1;
		
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. The 0x0f mask after the shift
	 * drops sign extension, so byte -1 gives 'f' twice rather than a negative index.
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null)
			return null;

		String digits = "0123456789abcdef";
		StringBuilder ret = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			ret.append(digits.charAt((bytes[i] >> 4) & 0x0f));
			ret.append(digits.charAt(bytes[i] & 0x0f));
		}
		return ret.toString();
	}

	/**
	 * Reverses bytesToHexString, reading two characters per byte, upper or lower case; e.g. "3C"
	 * gives 60. A non-hex character throws a RuntimeException from hexCharToInt.
	 */
	public static byte[] hexStringToBytes(String s) {
		byte[] ret;

		if (s == null)
			return null;

		int sz = s.length();
		ret = new byte[sz / 2];
		for (int i = 0; i < sz; i += 2) {
			ret[i / 2] = (byte) ((hexCharToInt(s.charAt(i)) << 4) | hexCharToInt(s
					.charAt(i + 1)));
		}
		return ret;

	}

	public static int hexCharToInt(char c) {
		if (c >= '0' && c <= '9')
			return (c - '0');
		if (c >= 'A' && c <= 'F')
			return (c - 'A' + 10);
		if (c >= 'a' && c <= 'f')
			return (c - 'a' + 10);

		throw new RuntimeException("invalid hex char '" + c + "'");
	}


	public static String getLoggedInUsersForQuery(Context ctx) {
		Log.v(LOG_TAG,
				"%%%%%%%%%%%%%%%%%%%%%%%%   getLoggedInUsersForQuery() %%%%%%%%%%%%%%%%%%%%%%%%%");

		List<String> clientNames = IMClientEngine.getSupportedClients();
		
		List<String> userNames = new ArrayList<String>();

		for (String clientName : clientNames) {
			
			// The factory id is the client's position in the supported list plus one, so the first
			// client maps to 1. indexOf returns the first match, so a repeated name reuses its
			// earlier id.
			XmppClient client = XmppClientFactory.getClientInstance(ctx, clientNames.indexOf(clientName) + 1);
			// Only clients whose status is not offline add their local JID.
			if(client.getStatus() != StatusMode.offline){
				userNames.add(client.getLocalJid());
			}
			
		}

		// Builds a SQL "IN" list of the logged-in JIDs, e.g. ('a', 'b')
		String users = "(";

		// Every name but the last is followed by a comma and a space, and the last closes the
		// list; e.g. a and b give ('a', 'b'). No names give ().
		if (userNames.size() > 0) {
			for (int i = 0; i < userNames.size() - 1; i++) {
				users += "'" + userNames.get(i) + "', ";
			}

			users += "'" + userNames.get(userNames.size() - 1) + "'" + ")";
		} else {
			users += ")";
		}

		Log.v(LOG_TAG,
				"%%%%%%%%%%%%%%%%%%%%%%%%%%%%  getLoggedInUsersForQuery()  users : "
						+ users);

		return users;

	}

	/**
	 * Takes its context from IMClientEngine, not from a parameter, and scans every running service
	 * until a class name matches.
	 */
	public static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) IMClientEngine.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			Log.v(LOG_TAG, "service running : "
					+ service.service.getClassName());
			if (TextUtils
					.equals(service.service.getClassName(), serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns one entry per row the provider yields, in alias order.
	 */
	public ArrayList<RosterEntry> getOnlineRosterContacts(Context ctx) {
		ArrayList<RosterEntry> list = new ArrayList<RosterEntry>();

		Cursor cursor = ctx.getContentResolver().query(
				RosterProvider.CONTENT_URI, IMConstants.ROSTER_QUERY, null,
				null, "alias");

		int JIDIdx = cursor.getColumnIndex("jid");
		int aliasIdx = cursor
				.getColumnIndex("alias");
		int statusIdx = cursor
				.getColumnIndex("status_mode");
		int messageIdx = cursor
				.getColumnIndex("status_message");

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			RosterEntry rosterContact = new RosterEntry();
			rosterContact.jid = cursor.getString(JIDIdx);
			rosterContact.name = cursor.getString(aliasIdx);
			rosterContact.status = cursor.getString(statusIdx);
			rosterContact.message = cursor.getString(messageIdx);

			// A null or empty alias falls back to the JID, so the entry still has a display name.
			if ((rosterContact.name == null)
					|| (rosterContact.name.length() == 0))
				rosterContact.name = rosterContact.jid;
			list.add(rosterContact);

			cursor.moveToNext();
		}

		cursor.close();

		return list;
	}
	
	public static void updateDeviceIdToDb(Context ctx, String jid, String deviceId){
		Log.v(LOG_TAG, "setDeviceIdToDb for JID : " + jid);
		
		ContentValues cv = new ContentValues();
		cv.put("jid", jid);
		cv.put("device_id", deviceId);
		// Update only changes existing rows whose jid matches; if no row exists, nothing is
		// written.
		ctx.getContentResolver().update(IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_URI, cv, "jid=?", new String[]{jid});
		
		Log.v(LOG_TAG, "new device id set for jid ");
	}
	
	public static String getDeviceIdFromDb(Context ctx, String jid){
		Log.v(LOG_TAG, "------------------------------------------------------ getDeviceIdFromDb -----------  : " + jid);
		
		String deviceId = null;
				
		Cursor c = ctx.getContentResolver().query(IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_URI, 
				new String[]{"device_id"}, 
				"jid=?", 
				new String[]{jid}, 
				null);
	
		if(c!= null){
			// Returns the first matching row's device_id, or null when the cursor is null or
			// empty.
			if(c.getCount() > 0 ) {
				c.moveToFirst();
				deviceId = c.getString(0);
			}
			c.close();
		}
		
		return deviceId;
	}
	
	
	/**
	 * Get the image from the given URL Link
	 * 
	 * @param strImg
	 * @return image in byte array
	 */
	public static byte[] fetchProfileImage(String strImg) {
		// Null is returned for a null link, a non-http link, a link that is no valid URI, or any
		// protocol or I/O failure, which is only logged.
		byte[] imgData = null;
		if (strImg != null) {
			try {
				InputStream imgStream = getImageStream(strImg);
				if (imgStream != null) {
					BufferedInputStream bis = new BufferedInputStream(
							imgStream, 128);
					ByteArrayBuffer baf = new ByteArrayBuffer(128);
					int current = 0;
					try {
						// Reads one byte at a time through a 128-byte buffer into a growable byte
						// buffer until end of stream.
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						// Closing the stream releases the connection.
						bis.close();
					}
					imgData = baf.toByteArray();
				}
			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, "" + e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "" + e);
			}
		}
		return imgData;
	}

	private static InputStream getImageStream(String strImg)
			throws ClientProtocolException, IOException {
		InputStream instream = null;
		if (strImg == null || strImg.indexOf("http://") == -1) {
			instream = null;
		} else {
			URI tmpURL = null;
			try {
				tmpURL = new URI(strImg);
			} catch (URISyntaxException e) {
				Log.e(LOG_TAG, "" + e);
				return null;
			}
			HttpGet httpGet = new HttpGet(tmpURL);
			HttpParams httpParameters = new BasicHttpParams();
			// Timeouts are in milliseconds: 8 seconds to connect and 12 seconds between reads.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
			HttpConnectionParams.setSoTimeout(httpParameters, 12000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			// The caller gets the open response stream and must close it to release the
			// connection, as fetchProfileImage does.
			instream = httpEntity.getContent();
		}
		return instream;
	}

}
