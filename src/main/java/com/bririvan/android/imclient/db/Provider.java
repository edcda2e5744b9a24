/*
 * Exposes the three tables through one content provider, picking the table from the URI path under
 * the app's authority. Every operation uses a single writable database that onCreate opens and
 * keeps. Inserts and updates notify observers of the URI; of the deletes, only the account delete
 * does. An unknown URI makes each operation throw IllegalArgumentException.
 */
package com.bririvan.android.imclient.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.Log;

public class Provider extends ContentProvider {

	private static final boolean D = true;
	private static final String LOG_TAG = "Provider";

	private static final int MESSAGE = 1;
	private static final int ACCOUNT = 2;
	private static final int DEVICE_ID = 3;

	private DBHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * A URI not registered below gives NO_MATCH, which falls to the default case of each switch.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// Each path is the bare table name, so a URI with a row id appended matches nothing.
		sUriMatcher.addURI(IMConstants.AUTHORITY, IMConstants.MESSAGE_TABLE.TABLE_NAME,
				MESSAGE);
		sUriMatcher.addURI(IMConstants.AUTHORITY, IMConstants.ACCOUNT_TABLE.TABLE_NAME,
				ACCOUNT);
		sUriMatcher.addURI(IMConstants.AUTHORITY, IMConstants.GCM_DEVICE_ID_TABLE.TABLE_NAME,
				DEVICE_ID);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			Log.v(LOG_TAG,"====================== delete message : "+selection+"  selectionArgs : "+selectionArgs);
			count = db.delete(IMConstants.MESSAGE_TABLE.TABLE_NAME, selection,
					selectionArgs);
			Log.v(LOG_TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@ deleted rows @@@@@@@@@@@@@@@@@@@@@@@@ count : "+count);
			break;
		case ACCOUNT:
			count = db.delete(IMConstants.ACCOUNT_TABLE.TABLE_NAME, selection,
					selectionArgs);
			// Account deletes notify observers of the URI; message and device-id deletes return
			// without notifying.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case DEVICE_ID:
			count = db.delete(IMConstants.GCM_DEVICE_ID_TABLE.TABLE_NAME, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	public String getType(Uri uri) {
		String ret_val;
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			ret_val = IMConstants.MESSAGE_TABLE.CONTENT_TYPE;
			break;
		case ACCOUNT:
			ret_val = IMConstants.ACCOUNT_TABLE.CONTENT_TYPE;
			break;
		case DEVICE_ID:
			ret_val = IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ret_val;
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		Log.v(LOG_TAG,"provider insert");
		ContentValues values;
		// With null values the insert goes ahead with no columns, leaving the table's not-null
		// constraints to decide.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if(db==null)
			Log.v(LOG_TAG,"DB NULL");
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			Log.v(LOG_TAG,"message table");
			long rowId = db.insert(IMConstants.MESSAGE_TABLE.TABLE_NAME, null, values);
			// db.insert returns -1 when it fails, so any row id that is not positive becomes an
			// SQLException for the caller.
			if (rowId > 0) {
				Log.v(LOG_TAG,"======================= Provider Message Insert : "+rowId);
				getContext().getContentResolver().notifyChange(uri, null);
			} else
				throw new SQLException("Failed to insert row into " + uri);
			break;
		case ACCOUNT:
			Log.v(LOG_TAG,"account table");
			// CONFLICT_REPLACE on the account_name primary key deletes the old row and writes the
			// new one, so a repeated account name replaces the stored username, password and flag.
			rowId = db.insertWithOnConflict(IMConstants.ACCOUNT_TABLE.TABLE_NAME, null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
			if (rowId > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			} 
			else {
				// Reached when the replace gives no row id. Only the enabled column is then
				// updated, matched on account_name and username, and null is returned instead of
				// the URI so the caller can tell that no row was inserted.
				Log.v(LOG_TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! not inserted but do update");
				ContentValues cv = new ContentValues();
				cv.put("enabled", values.getAsInteger("enabled"));
				update(uri, cv, "account_name = ? and username = ?", 
						new String[] { values.
						getAsString("account_name"),
						values.getAsString("username") });
				uri = null;
			}
			break;
		case DEVICE_ID:
			// The row id returned here is not checked, so observers are notified whatever the
			// result of the insert.
			db.insertWithOnConflict(IMConstants.GCM_DEVICE_ID_TABLE.TABLE_NAME, null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return uri;
	}

	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		// getWritableDatabase creates or upgrades the database through DBHelper on first open.
		// Every other method reads db directly, so each of them relies on this having run first.
		db = dbHelper.getWritableDatabase();
		Log.v(LOG_TAG,"provider on create");
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			c = db.query(IMConstants.MESSAGE_TABLE.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case ACCOUNT:
			c = db.query(IMConstants.ACCOUNT_TABLE.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case DEVICE_ID:
			c = db.query(IMConstants.GCM_DEVICE_ID_TABLE.TABLE_NAME, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return c;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			count = db.update(IMConstants.MESSAGE_TABLE.TABLE_NAME, values, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case ACCOUNT:
			count = db.update(IMConstants.ACCOUNT_TABLE.TABLE_NAME, values, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case DEVICE_ID:
			count = db.update(IMConstants.GCM_DEVICE_ID_TABLE.TABLE_NAME, values,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}
}
