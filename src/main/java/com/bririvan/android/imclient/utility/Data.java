package com.bririvan.android.imclient.utility;

/**
 * Static lists of account names and advanced options.
 * 
 * 
 */
public final class Data {
	/**
	 * Spelling and case are kept exactly as written, so string matches against these must use the
	 * same form.
	 */
	public static final String[] ACCOUNTS = {"Gmail", "Facebook", "AOL", "yahoo", "hotmail"};
	public static final String[] ADVANCED = {"Advanced"};
}
