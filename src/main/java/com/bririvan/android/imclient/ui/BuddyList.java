package com.bririvan.android.imclient.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bririvan.android.imclient.R;

/**
 * The roster of the signed-in accounts.
 */
public class BuddyList extends FragmentActivity {

	private static boolean isRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_list_display);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	protected void onPause() {
		isRunning = false;
		super.onPause();
	}

	public static boolean isRunning() {
		return isRunning;
	}
}
