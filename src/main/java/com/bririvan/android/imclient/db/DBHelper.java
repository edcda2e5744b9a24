/*
 * Opens the database named Provider at version 1 and has each table class build or rebuild its own
 * table. Every table's onUpgrade drops its table, so raising DATABASE_VERSION wipes the message,
 * device-id and account data.
 */
package com.bririvan.android.imclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririvan.android.imclient.utility.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String LOG_TAG = "DBHelper";
	private static final boolean D = true;
	private Context mContext;

	static final String DATABASE_NAME = "Provider";
	static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		if (D) {
			Log.v(LOG_TAG, "DBHelper constructor");
		}
	}

	public void close() {
		super.close();
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created.
	 */
	public void onCreate(SQLiteDatabase db) {
		MessageTable.onCreate(db);
		GCMDeviceIdTable.onCreate(db);
		AccountTable.onCreate(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MessageTable.onUpgrade(db, oldVersion, newVersion);
		GCMDeviceIdTable.onUpgrade(db, oldVersion, newVersion);
		AccountTable.onUpgrade(db, oldVersion, newVersion);
	}
}
