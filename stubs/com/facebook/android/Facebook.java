/*
 * Stand-in for the Facebook sign-in session (a sign-in service, not rebuilt here): authorize
 * starts the sign-in activity for a result, and authorizeCallback hands the access token that
 * the result carries, or its cancel, to the listener. No network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public static final String SIGN_IN_ACTION = "com.facebook.android.SIGN_IN";
	public static final String TOKEN = "access_token";
	public static final int AUTHORIZE_REQUEST_CODE = 32665;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;
	private DialogListener mListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mListener = listener;
		Intent intent = new Intent(SIGN_IN_ACTION);
		intent.putExtra("client_id", mAppId);
		intent.putExtra("scope", permissions);
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || mListener == null) {
			return;
		}
		String token = data == null ? null : data.getStringExtra(TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			mAccessToken = token;
			Bundle values = new Bundle();
			values.putString(TOKEN, token);
			mListener.onComplete(values);
		} else {
			mListener.onCancel();
		}
	}

	/**
	 * Only checks that a token is set, unlike the Facebook SDK, whose isSessionValid also checks
	 * the token's expiry time, which this stub never keeps.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}
}
