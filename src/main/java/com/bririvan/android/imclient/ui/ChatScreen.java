/*
 * Shows one conversation between the local account and a roster friend, and lets the user send
 * text and open whiteboard sessions. onCreate registers an observer on the message table and
 * builds the async query handler. Each onResume reads the friend's RosterEntry from the intent,
 * picks the XmppClient, shows name and presence, and starts a history query; mHandler, passed with
 * that query, hands a CHAT_HISTORY Cursor to fillChat, which rebuilds MyCustomAdapter and marks
 * unread rows read. Sending inserts a row and then calls the client, and the message observer
 * re-queries while the window has focus. The static friendJid and isRunning let other code ask
 * which chat is in front.
 */
package com.bririvan.android.imclient.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvan.android.imclient.ConnectivityHelper;
import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.IMClientNotificationManager;
import com.bririvan.android.imclient.IMClientService;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.db.CustomQueryHandler;
import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.IMConstants.MESSAGE_TABLE;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the chat screen of the application.
 */
public class ChatScreen extends FragmentActivity {
	/**
	 * Message code that mHandler treats as a finished history query, with the Cursor in msg.obj.
	 */
	public static final int CHAT_HISTORY = 201;
	public static final int OPEN_WHITEBOARD = 202;
	/**
	 * Intent extra holding the account's client id; onCreate and onNewIntent read it with -1 as
	 * the default.
	 */
	public static final String EXTRA_CLIENT_ID = "client_id";

	private static final String LOG_TAG = "ChatScreen";
	/**
	 * Gates the verbose log calls throughout the class.
	 */
	private static final boolean D = true;
	/**
	 * Static, so getFriendJID can report it without an instance; configureChatParameters sets it
	 * on each resume, and nothing here clears it.
	 */
	private static String friendJid = null;
	private static String mFriendName = null;
	/**
	 * Intent extra key for the Serializable RosterEntry of the friend being chatted with.
	 */
	private static final String FRIEND_ROSTER_ENTRY = "friendRosterEntry";
	/**
	 * Bundle key for the LOCAL/REMOTE/-1 sender status passed to WhiteBoard.
	 */
	private static final String SHARE_STATUS ="shareStatus";
	private static ContentResolver mContentResolver;
	/**
	 * Local account jid from the client, set in configureChatParameters; the history filter and
	 * the sender matching in getView depend on it.
	 */
	private String userJid =null;
	private EditText mOutEditText;
	private MyCustomAdapter mAdapter;
	private ImageView mSendButton;
	private RosterEntry friend;
	private CustomQueryHandler mQueryHandler;
	private XmppClient xmppClient;
	/**
	 * Handler bound to the creating thread; RosterObserverChat posts its onChange calls to it.
	 */
	public Handler mRosterHandler = new Handler();
	private ContentObserver mRosterObserver = new RosterObserverChat();
	/**
	 * Observer on the message table, registered in onCreate and unregistered only in onDestroy.
	 */
	private ContentObserver mObserver;
	ImageView friendPresence;	
	private ActionBar mActionBar;
	/**
	 * -1 when the intent carries no client id, which matches neither GTALK nor FACEBOOK.
	 */
	private int clientId;
	/**
	 * Values stored under INDEX_MESSAGE_TYPE on a friend text view, recording whether it shows the
	 * original or the translated text.
	 */
	private static final int MSG_TYPE_ORIGINAL = 0;	// original message is shown
	private static final int MSG_TYPE_TRANSALTED = 1;

	/**
	 * Flag to indicate if {@link ChatScreen} is running in foreground.
	 */
	private static boolean isRunning = false;

	/**
	 * Runs on the thread that built the activity; it is passed as the cookie of the history query
	 * and also drives CustomContentObserver.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case ChatScreen.CHAT_HISTORY:
				// The instanceof test alone already rejects null.
				if ((msg.obj != null) && (msg.obj instanceof Cursor)) {				
					if(D)Log.v(LOG_TAG, "Message : CHAT_HISTORY");
					
					// fillChat closes the cursor once it has read it.
					fillChat((Cursor) msg.obj);
				}
				break;
				
			}
		}
	};

	/**
	 * Sets up the parts that outlive a pause: the message observer, the query handler and the
	 * client-specific buttons. Friend data is not read here; configureChatParameters does that on
	 * each resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_screen);

		Intent i = getIntent();
		clientId = i.getIntExtra(EXTRA_CLIENT_ID, -1);
		if(D)Log.v(LOG_TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!  ChatScreen.onCreate()   clientId : " + clientId);
		// Get action bar.
		android.support.v4.app.FragmentManager fmAction = getSupportFragmentManager();
		mActionBar = (ActionBar) fmAction.findFragmentById(R.id.action_bar);		

		mContentResolver = getContentResolver();

		mObserver = new CustomContentObserver(this,mHandler);

		// notifyForDescendants is true, so a change to any row URI under the table reaches
		// mObserver as well.
		mContentResolver
				.registerContentObserver(MESSAGE_TABLE.CONTENT_URI, true,
						mObserver);
		mQueryHandler = new CustomQueryHandler(mContentResolver);


		// Set up background for back button
		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setBackgroundResource(R.drawable.buddylist_back_button_selector);


		// Initialize the send button with a listener that for click events
		mSendButton = (ImageView) findViewById(R.id.send_button);

		// Reads the compose box at click time; only text of length zero is dropped, so
		// whitespace-only text is sent.
		mSendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.e(LOG_TAG,"sendButton clicked");
				// Send a message using content of the edit text widget
				TextView view = (TextView) findViewById(R.id.msg_textarea);
				// Take only non-empty messages
				String message = view.getText().toString();				
				if (message != null && message.length() > 0) {
					sendMessage(message);
				} else {
					if(D)Log.v(LOG_TAG, "Blank message cannot be send.");
				}
			}
		});
		ImageView whiteboard = (ImageView) findViewById(R.id.collab_plus);

		// Facebook gets no whiteboard button.
		if(clientId != XmppClient.FACEBOOK)
        whiteboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			

				openWhiteBoard();	
			}});
		else
			whiteboard.setVisibility(View.GONE);
        
        ImageView accountImage = (ImageView) findViewById(R.id.account);
        if(clientId == XmppClient.GTALK) {
        	accountImage.setBackgroundResource(R.drawable.gtalk_38);
        	// While the account is offline, the message box, send button and whiteboard are
        	// disabled. Facebook has no whiteboard to disable.
        	if(StatusMode.offline.ordinal() == PreferenceHelper.getInstance(this).getGtalkStatus()) {
        		whiteboard.setEnabled(false);
        		mSendButton.setEnabled(false);
    			TextView view = (TextView) findViewById(R.id.msg_textarea);
    			view.setEnabled(false);
        	}
        } else if(clientId == XmppClient.FACEBOOK) {
        	accountImage.setBackgroundResource(R.drawable.fb_38);
        	if(StatusMode.offline.ordinal() == PreferenceHelper.getInstance(this).getFacebookStatus()) {
        		mSendButton.setEnabled(false);
    			TextView view = (TextView) findViewById(R.id.msg_textarea);
    			view.setEnabled(false);
        	} 
        }
        
        // Shown but disabled, so the account icon acts as a badge and takes no clicks.
        accountImage.setVisibility(View.VISIBLE);
        accountImage.setEnabled(false);
		
	}
	
	/**
	 * Re-reads the friend's row from the roster provider synchronously and maps its status to a
	 * presence drawable: offline grey, dnd red, xa and away orange, available and chat green, any
	 * other value grey. RosterObserverChat calls it on each roster change.
	 */
	public void getUpdatedFriendStatus()
	{
		final Cursor cursor = getContentResolver().query(
    			RosterProvider.CONTENT_URI, IMConstants.ROSTER_QUERY, "jid=?", new String[] {friendJid}, "alias");
		// The friend may have left the roster, so there may be no row.
		if (cursor.moveToFirst()) {
			int statusIdx = cursor.getColumnIndex("status_mode");
			String friendStatus = cursor.getString(statusIdx);
			// status_mode holds the ordinal as decimal text; a non-numeric value throws
			// NumberFormatException.
			int status = Integer.parseInt(friendStatus);

			if(status == StatusMode.offline.ordinal()) {
				friendPresence.setBackgroundResource(R.drawable.grey1);
			} else if(status == StatusMode.dnd.ordinal()) { 	
				friendPresence.setBackgroundResource(R.drawable.red1);
			} else if(status == StatusMode.xa.ordinal()) {
				friendPresence.setBackgroundResource(R.drawable.orange);
			} else if(status == StatusMode.away.ordinal()) {
				friendPresence.setBackgroundResource(R.drawable.orange);
			} else if(status == StatusMode.available.ordinal()) {
				friendPresence.setBackgroundResource(R.drawable.green1);
			} else if(status == StatusMode.chat.ordinal()) {
				friendPresence.setBackgroundResource(R.drawable.green1);
			} else {
				friendPresence.setBackgroundResource(R.drawable.grey1);				
			}
		}
		// Closed whether or not a row was found.
		cursor.close();
	}

	@Override
	protected void onStart() {
		
		super.onStart();	
	}

	/**
	 * configureChatParameters must run before setupChat, because the history query uses userJid
	 * and friendJid, and before the status check, which needs xmppClient. The roster observer
	 * registered here is removed in onPause.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		isRunning = true;
		Intent i = getIntent();
		configureChatParameters(i);
		setupChat();
		mContentResolver.registerContentObserver(RosterProvider.CONTENT_URI, true, mRosterObserver);
		// While the account is offline the send button shows its disabled image and ignores taps.
		if(xmppClient.getStatus() == StatusMode.offline) {
			mSendButton.setImageResource(R.drawable.send_disable);
			mSendButton.setClickable(false);
		}
		
		// When no device id for the friend is stored locally, this device's GCM id is sent to the
		// friend so they can reach it.
		if(Utility.getDeviceIdFromDb(ChatScreen.this, friendJid) == null) {
			xmppClient.sendGCMDeviceIdMessage(friendJid, PreferenceHelper.getInstance(ChatScreen.this).getGCMDeviceId());
			if(D) Log.v(LOG_TAG,"GCM Device ID sent to friend !!!!!!!!!!!!!!!!!!!!!!!!!!!!1");
		} else
			if(D) Log.v(LOG_TAG, "Device ID aleady in database");

	}

	/**
	 * Update the intent of the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// save the new intent in class variable if required
		setIntent(intent);
		clientId = intent.getIntExtra(EXTRA_CLIENT_ID, -1);
	}

	/**
	 * Pairs with onResume: isRunning goes false and the roster observer is removed, so presence
	 * updates stop while paused.
	 */
	@Override
	protected void onPause() {		
		isRunning = false;
		mActionBar.dismiss();					
		// onResume registers it again.
		mContentResolver.unregisterContentObserver(mRosterObserver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the observer registered in onCreate; until now it stays registered even while
		// paused.
		mContentResolver.unregisterContentObserver(mObserver);
		super.onDestroy();
	}


	
	/**
	 * Finish the activity and slide it out to the right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition override has to come after finish to replace the default exit animation.
		finish();
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
	}


	/**
	 * Check if this activity is executing in the foreground.
	 * 
	 * @return boolean indicating the running state
	 */
	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * Jid of the most recently resumed chat, or null before any chat has resumed.
	 */
	public static String getFriendJID() {
		return friendJid;
	}

	/**
	 * Extract parameters required to configure the chat and update activity.
	 * 
	 * @param i
	 */
	private void configureChatParameters(Intent i) {
		
        friendPresence = (ImageView)findViewById(R.id.contact_presence);
        TextView friendName = (TextView)findViewById(R.id.contact_name);
		// The RosterEntry extra is required; its clientId, not the clientId field, picks the
		// XmppClient instance.
		friend = (RosterEntry) i.getSerializableExtra(FRIEND_ROSTER_ENTRY);
		xmppClient = XmppClientFactory.getClientInstance(ChatScreen.this, friend.clientId);
		friendJid = friend.jid;
		if(D)Log.v(LOG_TAG, "friendJid = " + friendJid);
		int index = friendJid.indexOf("@");

		if (!TextUtils.isEmpty(friend.name)) {
			mFriendName = friend.name;
		} else if (index != -1) {
			mFriendName = friendJid.substring(0, index);
		} else {
			mFriendName = friendJid;
		}
		
		
		// The roster status arrives as the ordinal in text form, mapped with the same colours as
		// getUpdatedFriendStatus.
		int status = Integer.parseInt(friend.status);
		
		
		if(status == StatusMode.offline.ordinal()) {
			friendPresence.setBackgroundResource(R.drawable.grey1);
		} else if(status == StatusMode.dnd.ordinal()) { 	
			friendPresence.setBackgroundResource(R.drawable.red1);
		} else if(status == StatusMode.xa.ordinal()) {
			friendPresence.setBackgroundResource(R.drawable.orange);
		} else if(status == StatusMode.away.ordinal()) {
			friendPresence.setBackgroundResource(R.drawable.orange);
		} else if(status == StatusMode.available.ordinal()) {
			friendPresence.setBackgroundResource(R.drawable.green1);
		} else if(status == StatusMode.chat.ordinal()) {
			friendPresence.setBackgroundResource(R.drawable.green1);
		} else {
			friendPresence.setBackgroundResource(R.drawable.grey1);				
		}
		
		friendName.setText(mFriendName);
		
		String fullJid = friend.jid;
		// With no '/', indexOf gives -1 and substring(0) keeps the whole jid; "a@b/phone" gives
		// "phone". The value is only logged.
		String resourceID = fullJid.substring(fullJid.indexOf("/") + 1);
		if(D)Log.v(LOG_TAG,"fullJid = " + fullJid + " resourceid = " + resourceID);
		
		View icon = findViewById(R.id.collab_plus);
		
		// The whiteboard icon is shown only for Gtalk. This overrides the visibility set in
		// onCreate.
		if(friend.clientId == XmppClient.GTALK )
			icon.setVisibility(View.VISIBLE);
		else
			icon.setVisibility(View.GONE);
		
		userJid = xmppClient.getLocalJid();
		
	}


	/**
	 * Set up chat using {@link Bundle} extras.
	 */
	private void setupChat() {

		// A fresh adapter is built on every resume, so the list is always rebuilt from the
		// database.
		Log.d(LOG_TAG, "setupChat()");

		// Initialize the array adapter for the conversation thread
		mAdapter = new MyCustomAdapter();

		ListView conversationView = (ListView) findViewById(android.R.id.list);
		conversationView.setAdapter(mAdapter);
		conversationView.setDivider(null);

		// Initialize the compose field
		mOutEditText = (EditText) findViewById(R.id.msg_textarea);

		// Asynchronous; the rows reach fillChat through mHandler.
		queryForChatHistory();
	}

	/**
	 * Open the {@link WhiteBoard} activity, or invite the friend to Go Gab if
	 * no device id is known for them.
	 */
	private void openWhiteBoard() {
		
		// A friend with no stored device id gets the invite dialog instead of a whiteboard.
		if(Utility.getDeviceIdFromDb(ChatScreen.this, friendJid) == null) {
			shareGoGab();
		}
		
		else {
		// A new session carries a null document name and no SHARE_STATUS, unlike opening an
		// existing share from the list.
		Chat chat = new Chat(clientId, xmppClient.getLocalJid(), friendJid, Chat.Type.SHARE, null, "");
		Bundle b = new Bundle();
		//Add your data to bundle
		b.putSerializable("com.bririvan.android.imclient.shareData",chat);

		//Add the bundle to the intent
		Intent intent = new Intent(getBaseContext(), WhiteBoard.class);
		intent.putExtra("com.bririvan.android.imclient.shareBundle", b );
		// CLEAR_TOP brings an existing WhiteBoard to the top instead of stacking a second one.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// true marks a new session; handleShareMessageClick passes false when reopening a
		// document.
		IMClientEngine.setNewShare(true);
		startActivity( intent );
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
		}
	}

	/**
	 * Builds a dialog that cannot be dismissed by back or an outside tap; the positive button
	 * opens a plain-text share chooser with an invitation subject and body, and both buttons
	 * cancel the dialog.
	 */
	public void shareGoGab() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatScreen.this);
		builder.setMessage("Whiteboard can be shared between Go Gab clients only. Invite your friend to use Go Gab ")
		       .setCancelable(false)
		       .setPositiveButton("Invite", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	  
		        	   Intent share = new Intent(Intent.ACTION_SEND);
		        	   share.setType("text/plain");
		        	   //add the subject line to your email
		        	   share.putExtra(Intent.EXTRA_SUBJECT, "Join me on Go Gab");
		        	   
		        	   //build the body of your message to be shared
		        	   String shareBody = "You will love this application!visit Google Play Store to download this application";

		        	   //share the message
		        	   share.putExtra(Intent.EXTRA_TEXT, shareBody);

		        	   //open a share menu
		        	   startActivity(Intent.createChooser(share, "Share Go Gab With Friends & Family"));
		        	   dialog.cancel();
		           }
		       })
		       .setNegativeButton("May Be Later", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Selects rows whose my_jid and friend_jid both lie in the pair {userJid, friendJid}, so
	 * messages in either direction match, oldest first. With "me@x" and "f@y" the clause is
	 * friend_jid in ('me@x', 'f@y') and my_jid in ('me@x', 'f@y'). String.valueOf turns a null jid
	 * into the text "null".
	 */
	public void queryForChatHistory() {
		// Quote the jids so they cannot alter the selection
		String userValue = DatabaseUtils.sqlEscapeString(String.valueOf(userJid));
		String friendValue = DatabaseUtils.sqlEscapeString(String.valueOf(friendJid));
		String where = "friend_jid in (" + userValue + ", " + friendValue + ") and my_jid in (" + userValue + ", " + friendValue + ")";
		Log.v(LOG_TAG,"============================ queryForChatHistory : " + where);
		mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.CHATSCREEN, mHandler, MESSAGE_TABLE.CONTENT_URI,
				new String[] { "_id", "my_jid", "type", "document_name", "content", 
			"translated_content", "timestamp", "status", "msg_direction" },
				where, null, "timestamp asc");
	}

	/**
	 * Send a message.
	 * 
	 * @param message
	 */
	private void sendMessage(String message) {
		// Hide the soft keyboard
		Context context= getApplicationContext();
		InputMethodManager inputManager =
				(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// If no connectivity, alert the user that message cannot be sent.
		if (ConnectivityHelper.getNetworkState() == ConnectivityHelper.DISCONNECTED) {

			// Offline, the text stays in the compose box so the user can send it later.
			Toast toast = Toast.makeText(context,
					getString(R.string.toast_no_network),
					Toast.LENGTH_SHORT);
			toast.show();	
		} else {
			Log.d(LOG_TAG, "====== Sending chat message   : clientId "+clientId+"  userJid : " + userJid + "  friendJid : " + friendJid);	
			// The box is cleared only when there is a network to send the text on.
			TextKeyListener.clear(mOutEditText.getText()); // Clear once sent

			// The row is written before the send call, as a read outgoing message.
			addMessageToDataBase(message);		
			// The row is already queued for insert, so the message shows in the list whatever this
			// call does.
			xmppClient.sendMessage(friendJid, message);
		}
	}

	/**
	 * @param message
	 */
	public void addMessageToDataBase(String message) {
		// Add this message to the contents
		ContentValues values = new ContentValues();
		// Each outgoing row is stored as already read, so fillChat never issues a status update
		// for the user's own messages.
		values.put("client_id", clientId);
		values.put("my_jid", userJid);
		values.put("friend_jid", friendJid);
		values.put("type", Chat.Type.TEXT);
		values.put("document_name", "");
		values.put("content", message);	
		// Milliseconds since the epoch; the adapter formats it and the history query sorts on it.
		values.put("timestamp", System.currentTimeMillis());
		values.put("status", IMConstants.MESSAGE_STATUS.READ_MSG);
		values.put("msg_direction", IMConstants.MESSAGE_DIRECTION.OUT_GOING_MSG);
		// Asynchronous insert with no cookie; mObserver sees the change and re-queries the
		// history.
		mQueryHandler.startInsert(IMConstants.QUERY_TOKEN.CHATSCREEN, null, MESSAGE_TABLE.CONTENT_URI,
				values);
		IMClientService.setActivitySortFlag(true);
	}

	/**
	 * Its onChange runs on the handler given to the constructor. It re-queries only while the
	 * window has focus; a change missed otherwise is picked up by the full reload in the next
	 * onResume.
	 */
	public class CustomContentObserver extends ContentObserver {
		ChatScreen currentActivity;
		public CustomContentObserver(ChatScreen activity,
				Handler handler) {
			super(handler);
			currentActivity = activity;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if (currentActivity.hasWindowFocus()) {
				queryForChatHistory();
				Log.v(LOG_TAG,"action bar func called from chatscreen");
				mActionBar.updateUnreadCount();
			}
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
	}

	/**
	 * An empty cursor leaves the list as it was. Otherwise the adapter is cleared, a blank
	 * placeholder is added at position 0, each row is appended, and each unread text row gets an
	 * async update to read. The status bar notification is cancelled only when at least one row
	 * was updated.
	 */
	public void fillChat(Cursor cursor) {

		Log.v(LOG_TAG,"fillChat : " + cursor.getCount());
		
		boolean hasUpdated = false;
		if (cursor != null && cursor.getCount() != 0) {
			mAdapter.clear();
			// Placeholder of type 0; getView hides position 0, and equals never matches a type-0
			// item.
			mAdapter.addItem("",0,"","","",0,0);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				// The long timestamp widens to the double parameter of addItem, which formats it
				// as milliseconds.
				mAdapter.addItem(cursor.getString(cursor.getColumnIndex("my_jid")),
						cursor.getInt(cursor.getColumnIndex("type")),
						cursor.getString(cursor.getColumnIndex("document_name")),
						cursor.getString(cursor.getColumnIndex("content")),
						cursor.getString(cursor.getColumnIndex("translated_content")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("msg_direction")));

				int status= cursor.getInt(cursor.getColumnIndex("status"));

				Log.v(LOG_TAG,"======================== status    ::::  "+status);

				// An unread incoming text is marked read with an async update.
				// The observer also receives its own notifications, so that update triggers
				// another query. The loop ends once no unread rows remain.
				if (type == Chat.Type.TEXT && status == IMConstants.MESSAGE_STATUS.UNREAD_MSG) {	
					Log.v(LOG_TAG,"status!!");
					ContentValues values = new ContentValues();
					values.put("status", IMConstants.MESSAGE_STATUS.READ_MSG);
					// Matches by _id only; the MSG_STATUS_UPDATE token separates these results
					// from the history query's.
					mQueryHandler.startUpdate(IMConstants.QUERY_TOKEN.MSG_STATUS_UPDATE, null, MESSAGE_TABLE.CONTENT_URI, values, "_id = "
							+ cursor.getInt(cursor.getColumnIndex("_id")), null);
					hasUpdated = true;
				}
				cursor.moveToNext();
			}
		}

		// The chat screen is active, so remove the status bar notification
		// once new messages have been marked as read.
		if (hasUpdated) {
			IMClientNotificationManager.getInstance().cancelNotification();
		}
		
		cursor.close();
	}

	/**
	 * Handle click on a text message
	 * @param tView
	 * @param type
	 * @param isOriginal
	 * @param origMessage
	 * @param transMessage
	 */
	private void handleTextMessageClick(TextView tView, int type, boolean isOriginal, String origMessage, String transMessage) {

		// Toggles what the view shows and re-tags it. From original it moves to the translated
		// text if there is one, else stays; from translated it moves to the original if there is
		// one, else stays.
		if (isOriginal) {
			if (transMessage != null) {
				tView.setText(formatText(type, transMessage));
				tView.setTag(R.integer.INDEX_MESSAGE_TYPE, MSG_TYPE_TRANSALTED);
			} else {
				tView.setText(formatText(type, origMessage));
				tView.setTag(R.integer.INDEX_MESSAGE_TYPE, MSG_TYPE_ORIGINAL);
			}
		} else {
			if (origMessage != null) {
				tView.setText(formatText(type, origMessage));
				tView.setTag(R.integer.INDEX_MESSAGE_TYPE, MSG_TYPE_ORIGINAL);
			} else {
				tView.setText(formatText(type, transMessage));
				tView.setTag(R.integer.INDEX_MESSAGE_TYPE, MSG_TYPE_TRANSALTED);
			}
		}
	}

	/**
	 * @param obj
	 */
	private void handleShareMessageClick(ListItemContent obj) {
		Intent paint = new Intent(getApplicationContext(),
				WhiteBoard.class);
		// Stays -1 when the sender is neither side, and is passed on that way.
		int status = -1;//default type
		// The sender holds only the local part, so these are prefix tests. The status is LOCAL when
		// the user sent it, REMOTE when the friend did, and -1 for neither.
		if (userJid.startsWith(obj.getSender())) {
			if(D)Log.v(LOG_TAG,"sender myself");
			status = IMConstants.WHITEBOARD_STATUS.LOCAL;
		}else if(friendJid.startsWith(obj.getSender())) {
			if(D)Log.v(LOG_TAG,"sender friend");
			status = IMConstants.WHITEBOARD_STATUS.REMOTE;
		}

		if(D)Log.v(LOG_TAG, "Document Name : " + obj.getName());
		if(D)Log.v(LOG_TAG, "Document myJid : " + xmppClient.getLocalJid());
		if(D)Log.v(LOG_TAG, "Document friendJid : " + friendJid);
		if(D)Log.v(LOG_TAG, "Document clientId : " + clientId+" "+xmppClient.getType());
		// Unlike openWhiteBoard, the Chat carries the clicked item's document name so WhiteBoard
		// opens that document.
		Chat chat = new Chat(clientId, xmppClient.getLocalJid(), friendJid, Chat.Type.SHARE, obj.getName(), "");
		Bundle b = new Bundle();
		//Add your data to bundle
		b.putSerializable("com.bririvan.android.imclient.shareData",chat);
		b.putInt(SHARE_STATUS, status);
		Log.v(LOG_TAG,"!!!!!status+"+status);

		//Add the bundle to the intent
		paint.putExtra("com.bririvan.android.imclient.shareBundle", b );
		paint.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// false marks a reopened document, not a new session; changeDocName(true) goes with it.
		IMClientEngine.setNewShare(false);
		IMClientEngine.changeDocName(true);
		startActivity(paint);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
	}

	/**
	 * Get formatted string based on message type.
	 * 
	 * @param type
	 * @param msg
	 */
	private SpannableString formatText(int type, String msg) {

		SpannableString content = null;
		
		switch (type) {

		case Chat.Type.TEXT:
			content = new SpannableString(msg);	
			break;        	

		case Chat.Type.SHARE:
			content = new SpannableString(msg);
			// Underlines from two characters after the first ':' to the end; in "Shared: notes"
			// the ':' is at 6, so the span starts at 8. With no ':' indexOf gives -1 and the span
			// starts at 1.
			content.setSpan(new UnderlineSpan(), msg.indexOf(":") + 2, msg.length(), 0);
			break;
		
		}

		// Types other than text and share give null.
		return content;
	}

	/**
	 * Holds the rows in display order, so a list position is also an index into mContent.
	 */
	@SuppressLint("ViewHolder")
	private class MyCustomAdapter extends BaseAdapter  {

		private List<ListItemContent> mContent = new ArrayList<ListItemContent>();
		private LayoutInflater mInflater;
		/**
		 * Month abbreviation, day and 12-hour time with seconds and an AM/PM marker.
		 */
		private SimpleDateFormat formatter = new SimpleDateFormat("MMM dd hh:mm:ssa");

		public MyCustomAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Stores only the part of the sender before '@' ("bob@host/res" gives "bob") so getView
		 * can prefix-match it against each jid.
		 */
		public void addItem(String sender, int type, String title, String originalMessage, String translatedMessage, double time, int direction) {

			int index = sender.indexOf("@");
			String jid = null;
			if (index != -1)
				jid = sender.substring(0, index);
			else
				jid = sender;

			ListItemContent obj = new ListItemContent(jid, type, title, originalMessage, translatedMessage, formatter.format(time), direction);

			// ArrayList.contains calls the new item's equals, so an item is skipped when the list
			// already has one of the same nonzero type and the same name.
			if (mContent.contains(obj) == false) {

				if(obj.mType == Chat.Type.SHARE) {
					// Share rows always display this label in place of their content, since
					// getView prefers the translated text.
					obj.mTranslatedMessage = "White Board";
					obj.mName = title;
					if(D)Log.v(LOG_TAG,"setting object name to " + (obj.getName()));
				}
				mContent.add(obj);
				notifyDataSetChanged();
			}
		}

		/**
		 * Does not notify the list; fillChat adds the placeholder right after, and addItem
		 * notifies.
		 */
		public void clear() {
			mContent.clear();			
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		/**
		 * Returns the translated text, which is null for text rows that have no translation.
		 */
		@Override
		public String getItem(int position) {
			return mContent.get(position).getTranslatedMessage();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public ListItemContent getListItemContent(int position) {
			return mContent.get(position);
		}

		/**
		 * Each inflated view gets its click listeners once; they read the row position from the
		 * view's tag, so a recycled view acts on whatever row it now shows. The row is drawn on
		 * the user's side or the friend's by comparing the stored sender with the local part of
		 * each jid.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			final ListItemContent obj = mContent.get(position);
			final String name = obj.getSender();

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_message, parent, false);
				holder.myMsg = (TextView) convertView.findViewById(R.id.my_chat_text);
				// Clicks on the user's own bubble only act on shares; own text rows do nothing.
				holder.myMsg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						TextView clickedTextView = (TextView) view;
						int pos = (Integer) clickedTextView.getTag(R.integer.INDEX_POSTION_IN_ADAPTER);
						switch (mContent.get(pos).mType) {

						case Chat.Type.SHARE:
							if(D)Log.v(LOG_TAG,"onClick of share in getView for mymsg");
							handleShareMessageClick(mContent.get(pos));
							break;
						}
					}
				});
				holder.myTimeStamp = (TextView) convertView
						.findViewById(R.id.my_time);

				holder.friendMsg = (TextView) convertView
						.findViewById(R.id.friend_chat_text);
				holder.friendTimeStamp = (TextView) convertView
						.findViewById(R.id.friend_time);
				holder.friendMsg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						TextView clickedTextView = (TextView) view;
						int pos = (Integer) clickedTextView.getTag(R.integer.INDEX_POSTION_IN_ADAPTER);
						switch (mContent.get(pos).mType) {

						case Chat.Type.TEXT:
							// The tag set below records which version the view shows, so a click
							// can switch to the other.
							int whichMessage = (Integer) clickedTextView.getTag(R.integer.INDEX_MESSAGE_TYPE);
							boolean isOriginal = (whichMessage == MSG_TYPE_ORIGINAL);
							handleTextMessageClick(clickedTextView, mContent.get(pos).mType, isOriginal, mContent.get(pos).getOriginalMessage(), mContent.get(pos).getTranslatedMessage());
							break;
						case Chat.Type.SHARE:
							if(D)Log.v(LOG_TAG,"onClick of shared object for friendMsg");
							handleShareMessageClick(mContent.get(pos));
							break;
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// INVISIBLE keeps the placeholder's height, so the list starts with one blank row.
			if (position == 0) {
				holder.myMsg.setVisibility(View.INVISIBLE);
				holder.myTimeStamp.setVisibility(View.INVISIBLE);
				holder.friendMsg.setVisibility(View.INVISIBLE);
				holder.friendTimeStamp.setVisibility(View.INVISIBLE);
				
			} else {
				// Translated text is preferred; the original is used only when none exists.
				String mesgText = obj.getTranslatedMessage();
				if (mesgText == null) {
					mesgText = obj.getOriginalMessage();
					holder.friendMsg.setTag(R.integer.INDEX_MESSAGE_TYPE, MSG_TYPE_ORIGINAL);
				} else {
					holder.friendMsg.setTag(R.integer.INDEX_MESSAGE_TYPE, MSG_TYPE_TRANSALTED);
				}
				holder.myMsg.setTag(R.integer.INDEX_POSTION_IN_ADAPTER, Integer.valueOf(position));
				holder.friendMsg.setTag(R.integer.INDEX_POSTION_IN_ADAPTER, Integer.valueOf(position));

				// Compares the sender's leading characters with userJid up to its '@'; for "me@x"
				// that is the first 2 characters against "me". A sender shorter than that never
				// matches.
				if (name.regionMatches(0, userJid, 0, userJid.indexOf("@"))) {
					holder.myMsg.setText(formatText(obj.mType, mesgText));
					holder.myTimeStamp.setText(obj.getTimestamp());
					holder.myMsg.setVisibility(View.VISIBLE);
					holder.myTimeStamp.setVisibility(View.VISIBLE);
					holder.friendMsg.setVisibility(View.GONE);
					holder.friendTimeStamp.setVisibility(View.GONE);
				} else if (name.regionMatches(0, friendJid, 0, friendJid.indexOf("@"))) {
					holder.friendMsg.setText(formatText(obj.mType, mesgText));
					holder.friendTimeStamp.setText(obj.getTimestamp());
					holder.friendMsg.setVisibility(View.VISIBLE);
					holder.friendTimeStamp.setVisibility(View.VISIBLE);
					holder.myMsg.setVisibility(View.GONE);
					holder.myTimeStamp.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Object for list view of Chat Screen
	 *
	 */
	private class ListItemContent {
		/**
		 * Type code from the message row; 0 is reserved for the placeholder.
		 */
		private int mType;
		/**
		 * Sender jid cut at '@', set by addItem.
		 */
		private String mSender;		
		private String mOriginalMessage;
		private String mTranslatedMessage;
		/**
		 * Document name for shares; the only field besides type that equals compares.
		 */
		private String mName;
		private String mTimeStamp;
		private int mMsgFlow;

		public ListItemContent(String sender, int type, String name, String originalMessage, String translatedMessage, String timestamp, int msgFlow) {
			mSender = sender;
			mType = type;
			mName = name;
			mOriginalMessage = originalMessage;
			mTranslatedMessage = translatedMessage;
			mTimeStamp = timestamp;
			mMsgFlow = msgFlow;
		}

		public String getSender() {
			return mSender;
		}

		public int getType() {
			return mType;
		}

		public String getName() {
			return mName;
		}

		public String getOriginalMessage() {
			return mOriginalMessage;
		}

		public String getTranslatedMessage() {
			return mTranslatedMessage;
		}

		public String getTimestamp() {
			return mTimeStamp;
		}

		public int getMsgFlow() {
			return mMsgFlow;
		}

		public void setMsgFlow(int msgFlow) {
			mMsgFlow = msgFlow;
		}

		/**
		 * Sender, text and time are ignored, so two different messages with the same type and name
		 * count as equal; an item of type 0 is never equal to anything.
		 */
		public boolean equals(Object o) {
			if (o instanceof ListItemContent) {
				ListItemContent item = (ListItemContent) o;
				if ((mType != 0) && (mType == item.mType)
						&& (TextUtils.equals(mName, item.mName))) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Return string representation to uniquely identify type and name.
		 */
		public String toString() {
			// Shows type, sender and name, the fields that identify an item.
			return ("Type : " + mType + " Sender : " + mSender + " Name : " + mName);
		}
	}

	/**
	 * Caches the four text views of one inflated row; getView stores it as the row view's tag.
	 */
	static class ViewHolder {
		TextView myMsg;
		TextView myTimeStamp;
		TextView friendMsg;
		TextView friendTimeStamp;
	}
	
	 /**
	  * Registered in onResume and removed in onPause; any change under the roster URI re-reads the
	  * friend's presence.
	  */
	 private class RosterObserverChat extends ContentObserver {
	        /**
	         * Notifications run on mRosterHandler, which is bound to the thread that built the
	         * activity, so getUpdatedFriendStatus updates the view on that thread.
	         */
	        public RosterObserverChat() {
	            super(mRosterHandler);
	        }

	        @Override
	        public void onChange(boolean selfChange) {
	        	getUpdatedFriendStatus();
	        }
	    }


}
