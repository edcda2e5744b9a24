/*
 * Holds the schema for the accounts table and the two hooks the database helper calls to build or
 * rebuild it. account_name is the primary key, so two rows can never share an account name.
 */
package com.bririvan.android.imclient.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririvan.android.imclient.utility.IMConstants.ACCOUNT_TABLE;
import com.bririvan.android.imclient.utility.Log;

public class AccountTable
{
	private static boolean DBG = true;
    private static final String LOG_TAG = "AccountTable";
    
    /**
     * Built once when the class loads; "if not exists" makes a repeated onCreate harmless when the
     * table is already there.
     */
    private static final String DATABASE_CREATE = new StringBuffer()
    .append("create table if not exists ")
		    .append(ACCOUNT_TABLE.TABLE_NAME)
		    .append("( ")
		    .append(ACCOUNT_TABLE.ACCOUNT_NAME)
		    .append(" text primary key, ")
		    .append(ACCOUNT_TABLE.USERNAME)
		    .append(" text, ")
		    .append(ACCOUNT_TABLE.PASSWORD)
		    .append(" text, ")
		    .append(ACCOUNT_TABLE.IS_ENABLED)
		    .append(" integer );")
    .toString();
    
    public static void onCreate(SQLiteDatabase database)
    {
    	database.execSQL(DATABASE_CREATE);
    	if (DBG) Log.v(LOG_TAG,"table oncreate");
    }
    
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
    		int newVersion) 
    {
      if (DBG) Log.v(LOG_TAG, "Upgrading database from version "
          + oldVersion + " to " + newVersion
          + ", which will destroy all old data");
      // An upgrade drops the table with all its rows and recreates it empty, so no account
      // survives a version change.
      database.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ")
          .append(ACCOUNT_TABLE.TABLE_NAME).toString());
      onCreate(database);
    }
}
