/*
 * Stand-in for the XEP-0184 receipt request extension, which Smack 3.2.1 lacks:
 * <request xmlns='urn:xmpp:receipts'/>.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryReceiptRequest implements PacketExtension {

	public String getElementName() {
		return "request";
	}

	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	public String toXML() {
		return "<request xmlns='urn:xmpp:receipts'/>";
	}
}
