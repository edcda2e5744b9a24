/*
 * Stand-in for the XEP-0184 receipt parser, which Smack 3.2.1 lacks: reads
 * <received xmlns='urn:xmpp:receipts' id='...'/> into a DeliveryReceipt.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String id = parser.getAttributeValue("", "id");
		// Leaves the parser on the element's end tag, as Smack expects.
		while (parser.getEventType() != XmlPullParser.END_TAG || !"received".equals(parser.getName())) {
			parser.next();
		}
		return new DeliveryReceipt(id);
	}
}
