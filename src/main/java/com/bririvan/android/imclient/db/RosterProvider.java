/*
 * Serves one SQLite table through a ContentProvider that accepts only the roster URI; any other
 * URI throws IllegalArgumentException. Query cursors watch CONTENT_URI, and every insert, update
 * and delete notifies it, which is how observers such as BuddyList refresh. The helper creates the
 * table on first use. On a version change it drops and recreates the table, losing every row.
 */
package com.bririvan.android.imclient.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bririvan.android.imclient.utility.Log;

/**
 * Keeps the roster of the signed-in accounts: one row per buddy and client (a second insert of
 * the same buddy replaces the first).
 */
public class RosterProvider extends ContentProvider {

	private static final String LOG_TAG = "RosterProvider";

	public static final String AUTHORITY = "com.bririvan.android.imclient.db.roster";
	public static final String TABLE_NAME = "roster";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	private static final int ROSTER = 1;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME, ROSTER);
	}

	/**
	 * The unique pair makes the same JID under two clients two rows. Inserting an existing pair
	 * deletes the old row and inserts a new one, which gets a new _id.
	 */
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME
			+ "( _id integer primary key autoincrement, jid text not null, alias text, "
			+ "status_mode integer, status_message text, message_group text, avatar blob, "
			+ "client_id integer, unique (jid, client_id) on conflict replace );";

	private SQLiteOpenHelper mHelper;

	private static class RosterDBHelper extends SQLiteOpenHelper {
		RosterDBHelper(Context context) {
			super(context, "Roster", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrade keeps no data; the roster is rebuilt from whatever is inserted next.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database lazily, at the first getReadableDatabase or
		// getWritableDatabase call, so onCreate stays cheap.
		mHelper = new RosterDBHelper(getContext());
		return true;
	}

	private void check(Uri uri) {
		if (sUriMatcher.match(uri) != ROSTER)
			throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		check(uri);
		Cursor c = mHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Cursors watch the base URI, so any notifyChange below reaches every open roster cursor.
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		check(uri);
		return "vnd.android.cursor.dir/vnd.com.bririvan.android.imclient.db." + TABLE_NAME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long rowId = mHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		Log.v(LOG_TAG, "roster insert : " + rowId);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		// SQLiteDatabase.insert returns -1 on failure, giving a URI ending in -1; the change is
		// notified either way.
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int count = mHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
		// Notifies even when nothing was deleted.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		check(uri);
		int count = mHelper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
}
