package com.bririvan.android.imclient.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririvan.android.imclient.utility.IMConstants.GCM_DEVICE_ID_TABLE;
import com.bririvan.android.imclient.utility.Log;

/*
 * This class creates a table "gcm_device_id" to store, JID of the chat client for which GCM has to be
 * used and its corresponding Device id.
 * The column 'jid' is not set unique yet.
 * This DB has a column _id which autoincrements the first value from 1.
 */

public class GCMDeviceIdTable {
	private static boolean DBG = true;
	private static final String LOG_TAG = "GCMDeviceIdTable";

	/**
	 * jid has no unique constraint, so repeated inserts for one jid add new rows. REPLACE in the
	 * provider can only conflict on _id.
	 */
	private static final String DATABASE_CREATE = new StringBuffer()
	.append("create table if not exists ")
    .append(GCM_DEVICE_ID_TABLE.TABLE_NAME)
    .append("( ")
	.append(GCM_DEVICE_ID_TABLE.ID)
	.append(" integer primary key autoincrement, ")
	.append(GCM_DEVICE_ID_TABLE.JID)
	.append(" text not null, ")
	.append(GCM_DEVICE_ID_TABLE.DEVICE_ID)
	.append(" integer not null")
	.append(");")
	.toString();

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		if (DBG)
			Log.v(LOG_TAG, "table oncreate");
	}

	/**
	 * All stored device ids are lost on any version change. The table is recreated empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (DBG)
			Log.v(LOG_TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
		database.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ")
				.append(GCM_DEVICE_ID_TABLE.TABLE_NAME).toString());
		onCreate(database);
	}
}
