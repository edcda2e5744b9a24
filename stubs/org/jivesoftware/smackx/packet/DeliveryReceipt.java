/*
 * Stand-in for the XEP-0184 delivery receipt extension, which Smack 3.2.1 lacks:
 * <received xmlns='urn:xmpp:receipts' id='...'/>.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DeliveryReceipt implements PacketExtension {

	private final String id;

	public DeliveryReceipt(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getElementName() {
		return "received";
	}

	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	public String toXML() {
		return "<received xmlns='urn:xmpp:receipts' id='" + StringUtils.escapeForXML(id) + "'/>";
	}
}
