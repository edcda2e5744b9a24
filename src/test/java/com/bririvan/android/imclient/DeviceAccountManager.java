/*
 * Shadows AccountManager, keeping Robolectric's account store but making invalidateAuthToken do
 * nothing. A token the app invalidates stays stored, so the next request returns it again. Tests
 * enable it through @Config shadows.
 */
package com.bririvan.android.imclient;

import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The device's account manager: like Robolectric's, but its authenticator hands out the
 * account's token again after the app invalidates it, as a device's authenticator does.
 */
@Implements(AccountManager.class)
public class DeviceAccountManager extends ShadowAccountManager {

	@Implementation
	@Override
	protected void invalidateAuthToken(String accountType, String authToken) {
	}
}
