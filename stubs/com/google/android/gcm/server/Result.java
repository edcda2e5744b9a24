/*
 * Stand-in for the push service's (GCM's) send result: a message id when the message was
 * accepted, else the error's name.
 */
package com.google.android.gcm.server;

public final class Result {

	private final String messageId;
	private final String canonicalRegistrationId;
	private final String errorCode;

	Result(String messageId, String canonicalRegistrationId, String errorCode) {
		this.messageId = messageId;
		this.canonicalRegistrationId = canonicalRegistrationId;
		this.errorCode = errorCode;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getCanonicalRegistrationId() {
		return canonicalRegistrationId;
	}

	public String getErrorCodeName() {
		return errorCode;
	}
}
