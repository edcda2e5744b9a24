/*
 * Builds the single status-bar notification for new messages from the unread counts in the message
 * table. When display is turned off, it plays only the notification sound. showNotification reads
 * the preferences. With display on, it posts only if none of the Splash, BuddyList, ChatScreen or
 * WhiteBoard screens is running. With display off and sound on, it plays the default notification
 * sound on a new thread. The notification text joins the text and share counts, and tapping the
 * notification opens BuddyList.
 */
package com.bririvan.android.imclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.Splash;
import com.bririvan.android.imclient.ui.WhiteBoard;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.Chat;

public class IMClientNotificationManager {
	private static final String LOG_TAG = "IMNotification Manager";
	/**
	 * Fixed notification id, so each new post replaces the one already shown instead of adding
	 * another.
	 */
	private static final int NEW_MESSAGE_RECEIVED = 1;
	private static IMClientNotificationManager mInstance;
	private Context context;

	private NotificationManager mNotificationManager;

	public IMClientNotificationManager() {
		context = IMClientEngine.getContext();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The constructor reads IMClientEngine's context, so this must be called after the
	 * application's onCreate has run.
	 */
	public static IMClientNotificationManager getInstance() {
		if (mInstance == null)
			mInstance = new IMClientNotificationManager();
		return mInstance;
	}

	public void showNotification() {
		Log.v(LOG_TAG, "showNotification() called..");
		boolean displayAllowed = PreferenceHelper.getInstance(context).shouldDisplayNotification();
		boolean playSound = PreferenceHelper.getInstance(context).shouldPlayNotification(); 

		if (displayAllowed) {
			// Settings is logged below but not checked here, so an open Settings screen does not
			// block the notification.
			if (!Splash.isRunning() && !BuddyList.isRunning() && !ChatScreen.isRunning() && !WhiteBoard.isRunning()) {
				displayNotification();
			} else {
				Log.v(LOG_TAG, "an activity is running..");
				Log.v(LOG_TAG, "splash.."+Splash.isRunning());			
				Log.v(LOG_TAG, "settings.."+Settings.isRunning());			
				Log.v(LOG_TAG, "buddylist.."+BuddyList.isRunning());			
				Log.v(LOG_TAG, "chatscreen.."+ChatScreen.isRunning());			
				Log.v(LOG_TAG, "whiteboard.."+WhiteBoard.isRunning());			
			}
		} else {
			// The sound plays here only when display is off. When display is on,
			// displayNotification decides about the sound itself.
			if (playSound) {
				PlaySound ps = new PlaySound(context);
				ps.start();

			}
		}
	}

	private void displayNotification() {
		Log.v(LOG_TAG, "in display notifications...");
		int icon = R.drawable.stat_1;
		CharSequence tickerText = context.getString(R.string.status_bar_text);
		long when = System.currentTimeMillis();


		Notification notification = new Notification(icon, tickerText, when);

		// DEFAULT_ALL turns on the default sound, vibration and lights together.
		if (PreferenceHelper.getInstance(context).shouldPlayNotification())
			notification.defaults |= Notification.DEFAULT_ALL;
		else
			notification.sound = null;
		// This assignment replaces any earlier flags. Auto-cancel removes the notification once
		// the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		int[] count = getUnreadCount();
		
		String  notifyString = "";
		// Example: 1 unread text and 3 unread shares give "1 " plus the single-message string,
		// then ", 3 " plus the multiple-share string. When both counts are zero, nothing is
		// posted.
		if(count[0] != 0 || count[1] != 0){
			if(count[0] != 0) {
				if(count[0] < 2)
					notifyString =  count[0] +" " + context.getString(R.string.single_message_text);
				else
					notifyString = count[0] +" " + context.getString(R.string.multiple_message_text);
			}
			if(count[1] != 0) {
				if (count[0] != 0) {
					notifyString += ", ";
				}
				if(count[1] < 2)
					notifyString +=count[1] +" " +context.getString(R.string.single_share_text);
				else
					notifyString +=count[1] +" " +context.getString(R.string.multiple_share_text);
			}			
		}
		else{
			return;
		}
		// Set the info for the views that show in the notification panel.
		Intent notificationIntent = new Intent(context, BuddyList.class);
		// Request code 0 with no flags means that a matching PendingIntent that already exists is
		// returned instead of a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = notifyString;

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(NEW_MESSAGE_RECEIVED, notification);
	}
	/**
	 * @return unread counts per type: index 0 for text, index 1 for shares
	 */
	public int[] getUnreadCount() {
		// Counts unread rows (status 0) per type. Column 1 is count(*), types other than text and
		// share are ignored, and absent types stay 0.
		int[] count = new int[2];
		Cursor c = context.getContentResolver().query(IMConstants.MESSAGE_TABLE.CONTENT_URI, new String[]{"type", "count(*)"},			
				"status = 0 group by type", null, null);
		// A null cursor leaves the result at {0, 0}.
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int type = c.getInt(c.getColumnIndex("type"));
					switch (type) {
					case Chat.Type.TEXT:
						count[0] = c.getInt(1);
						break;
					case Chat.Type.SHARE:
						count[1] = c.getInt(1);
						break;
					default:
						break;
					}
					c.moveToNext();
				}
			}
			c.close();
		}
		return count;
	}

	/**
	 * cancelAll clears every notification this app posted, not only the new-message one.
	 */
	public void cancelNotification() {
		mNotificationManager.cancelAll();
	}

	/**
	 * Plays the default notification sound once on its own thread, so showNotification does not
	 * wait for prepare() to finish.
	 */
	class PlaySound extends Thread {
		private Context mContext;
		public PlaySound(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(mContext, soundUri);
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mp.prepare();
				// After playback finishes, the player releases itself. If setup fails, the catch
				// block releases it instead.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {        
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
				mp.release();
			}
		}
	}
}
