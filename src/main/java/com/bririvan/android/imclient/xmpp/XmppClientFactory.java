/*
 * Maps a client-type constant to its client singleton: GTALK yields GtalkClient.getInstance and
 * FACEBOOK yields FBClient.getInstance, both given the context.
 */
package com.bririvan.android.imclient.xmpp;

import android.content.Context;

import com.bririvan.android.imclient.xmpp.facebook.FBClient;
import com.bririvan.android.imclient.xmpp.gtalk.GtalkClient;

/**
 * This factory class is used to get instance of {@link XmppClient}.
 */
public class XmppClientFactory {

	private static XmppClientFactory instance = null;

	/**
	 * Lazily creates the factory under the class lock; the static getClientInstance does not use
	 * it.
	 */
	public static synchronized XmppClientFactory getInstance() {
		if (instance == null)
			instance = new XmppClientFactory();

		return instance;
	}

	private XmppClientFactory() {
	}

	public static synchronized XmppClient getClientInstance(Context context, int type) {
		XmppClient client = null;
		switch (type) {
		case XmppClient.GTALK:
			client = GtalkClient.getInstance(context);
			break;
		case XmppClient.FACEBOOK:
			client = FBClient.getInstance(context);
			break;

		// Any other type returns null.
		default:
			break;
		}
		return client;
	}
}
