package com.bririvan.android.imclient.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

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

	/**
	 * cookie must be a Handler or null; any other type throws ClassCastException. The cursor goes
	 * to the handler as obj, and nothing here closes it.
	 */
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
        int what = -1;
        Handler handler = null;
        if (cookie != null) {
        	handler = (Handler) cookie;
        }
        
        // map the query token to the message code sent to the handler
        switch (token) {
        case 10:
        	what = 201;
        	break;
        case 11:
        	what = 201;
        	break;
        case 12:
        	what = 202;
        	break;
        case 13:
        	Log.v(TAG,"====================================== QUERY_TOKEN.CHATSCREEN =============");
        	what = 201;
        	break;
        case 15:
        	break;
        case 16:
        	what = 202;
        	break;
        case 17:
        	what = 203;
        	break;
        case 18:
        	what = 204;
        	break;
        case 20:
        	what = 201;
        	if(cursor != null)
        	Log.v(TAG, "=============DB===================== CustomQueryHandler UPDATE_OPEN_SHARE ================  : "+cursor.getCount());
        	break;
        case 21:
        	what = 203;
        	break;
        case 22:
        	what = 201;
        	break;
        case 23:
        	what = 202;
        	break;
        case 24:
        	what = 202;
        	if(cursor != null)
        	Log.v(TAG, "====================================== CustomQueryHandler UPDATE_LOCAL_SHARE ================  : "+cursor.getCount());
        	
        	break;
        case 25:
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
	        Message message = handler.obtainMessage(what, result);
	        message.arg1 = token;
	        handler.sendMessage(message);
	   }
}
