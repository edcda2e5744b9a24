/*
 * Handles cloud push messages. Each payload string is split into a client number, a sender, a
 * document name and a packet. These are wrapped in a SHARE chat addressed to that client's local
 * JID and handed to a shared MessageListener. Registration saves the device id in preferences, and
 * unregistration removes it.
 */
package com.bririvan.android.imclient;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shared by all instances of the service. The no-argument constructor creates it the first
	 * time it runs.
	 */
	private static MessageListener messageListener;
	
	public GCMIntentService(String senderId) {
		super(senderId);
	}

	public GCMIntentService() {
		super(IMConstants.GCMConstants.SENDER_ID);
		if (messageListener == null)
			messageListener = new MessageListener();
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// payload format: client:from:document name:hex packet
		String payLoad = intent.getStringExtra("payload");
		if (payLoad == null)
			return;
		// Fields are split on every colon. "1:a:b:c:d" gives the packet "c", and "d" is dropped. Fewer
		// than four fields, or a non-numeric client, drops the message.
		String[] dataTokens = payLoad.split(":");
		if (dataTokens.length < 4)
			return;
		int client;
		try {
			client = Integer.parseInt(dataTokens[0]);
		} catch (NumberFormatException e) {
			return;
		}
		// The recipient is the local JID of the XMPP client chosen by the parsed client number, so
		// an unknown number is resolved by XmppClientFactory rather than here.
		String to = XmppClientFactory.getClientInstance(this, client).getLocalJid();
		// Fields 1, 2 and 3 become the sender, the document name and the packet.
		Chat chat = new Chat(client, dataTokens[1], to, Chat.Type.SHARE, dataTokens[2], dataTokens[3]);
		messageListener.onNewChatReceived(chat);
	}

	@Override
	protected void onRegistered(Context context, String deviceId) {
		PreferenceHelper.getInstance(this).setGCMDeviceId(deviceId);
	}

	@Override
	protected void onUnregistered(Context context, String deviceId) {
		PreferenceHelper.getInstance(this).removeGCMDeviceId();
	}

}
