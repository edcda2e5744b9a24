/*
 * Runs content-provider operations off the calling thread and, for finished queries, posts each
 * result to the Handler passed as the cookie. onQueryComplete maps the query token to a message
 * code, then sendResult delivers the cursor with the token in arg1. Insert, delete and update
 * completions only pass through to the base class; insert also writes a log line.
 */
package com.bririvan.android.imclient.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.bririvan.android.imclient.utility.IMConstants.QUERY_TOKEN;
import com.bririvan.android.imclient.utility.Log;

public class CustomQueryHandler extends AsyncQueryHandler {
	private static final String TAG = "CustomQueryHandler";

	public CustomQueryHandler(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		super.onInsertComplete(token, cookie, uri);
		Log.v("queryHandler", "insert completed");
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		super.onDeleteComplete(token, cookie, result);
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		super.onUpdateComplete(token, cookie, result);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
        int what = -1;
        Handler handler = null;
        // The cookie must be a Handler or null, since any other object makes this cast throw
        // ClassCastException.
        if (cookie != null) {
        	handler = (Handler) cookie;
        }
        
        // map the query token to the message code sent to the handler
        switch (token) {
        case QUERY_TOKEN.ACCOUNT_CONFIG_DIALOG:
        	what = 201;
        	break;
        case QUERY_TOKEN.ACTION_BAR_UNREAD_MESSAGE:
        	what = 201;
        	break;
        case QUERY_TOKEN.ACTION_BAR_UNREAD_SHARE:
        	what = 202;
        	break;
        case QUERY_TOKEN.CHATSCREEN:
        	Log.v(TAG,"====================================== QUERY_TOKEN.CHATSCREEN =============");
        	what = 201;
        	break;
        case QUERY_TOKEN.SETTINGS:
        	break;
        case QUERY_TOKEN.BUDDY_LIST:
        	what = 202;
        	break;
        case QUERY_TOKEN.BUDDY_LIST_UNREAD_MSG:
        	what = 203;
        	break;
        case QUERY_TOKEN.BUDDY_LIST_UNREAD_SHARE:
        	what = 204;
        	break;
        case QUERY_TOKEN.WHITEBOARD:
        	what = 201;
        	if(cursor != null)
        	Log.v(TAG, "=============DB===================== CustomQueryHandler UPDATE_OPEN_SHARE ================  : "+cursor.getCount());
        	break;
        case QUERY_TOKEN.LATEST_UNREAD_SHARE:
        	what = 203;
        	break;
        case QUERY_TOKEN.UNREAD_CONTENT_MSG:
        	what = 201;
        	break;
        case QUERY_TOKEN.UNREAD_CONTENT_SHARE:
        	what = 202;
        	break;
        case QUERY_TOKEN.LOCAL_SHARE:
        	what = 202;
        	if(cursor != null)
        	Log.v(TAG, "====================================== CustomQueryHandler UPDATE_LOCAL_SHARE ================  : "+cursor.getCount());
        	
        	break;
        case QUERY_TOKEN.REMOTE_SHARE:
        	what = 203;
        	if(cursor != null)
        	Log.v(TAG, "====================================== CustomQueryHandler UPDATE_REMOTE_SHARE ================  : "+cursor.getCount());
        	break;
        default:
            return;
    }
    Log.v(TAG,"handler="+handler+" what="+what+" cursor="+cursor+" token="+token);
    sendResult(handler, what, cursor, token);
	}
	
	 /**
	  * With no handler the result is dropped, and a cursor closed. arg1 carries the original query
	  * token.
	  */
	 public void sendResult(Handler handler, int what, Object result, int token) {
	        if (handler == null) {
	            if (result instanceof Cursor)
	                ((Cursor) result).close();
	            return;
	        }
	        // obtainMessage puts the code in what and the cursor in obj, so from here the
	        // receiving handler holds the open cursor.
	        Message message = handler.obtainMessage(what, result);
	        message.arg1 = token;
	        handler.sendMessage(message);
	   }
}
