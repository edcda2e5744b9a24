package com.bririvan.android.imclient.xmpp;

/**
 * This ENUM have status which we can set for self/friend
 */
public enum StatusMode {

	offline, dnd, xa, away, available, chat;

	@Override
	public String toString() {
		return name();
	}

	public static StatusMode fromString(String status) {
		return StatusMode.valueOf(status);
	}

	public static StatusMode fromInteger(int status) {
		// Uses declaration order, so reordering constants changes stored integers. Out-of-range
		// values throw.
		return StatusMode.values()[status];
	}
}
