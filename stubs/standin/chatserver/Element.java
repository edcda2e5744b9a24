/*
 * Part of the chat server stand-in: an XML element read from a client's stream, and written back.
 */
package standin.chatserver;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Element {
	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Element> children = new ArrayList<Element>();
	private final StringBuilder text = new StringBuilder();

	Element(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Reads the element whose start tag the parser is on, up to its end tag. */
	static Element read(XmlPullParser parser) throws Exception {
		Element e = new Element(parser.getName(), parser.getNamespace());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String prefix = parser.getAttributePrefix(i);
			e.attrs.put((prefix == null ? "" : prefix + ":") + parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				e.children.add(read(parser));
			else if (event == XmlPullParser.TEXT)
				e.text.append(parser.getText());
			else if (event == XmlPullParser.END_TAG)
				return e;
		}
	}

	Element add(Element child) {
		children.add(child);
		return child;
	}

	Element child(String childName) {
		for (Element c : children) {
			if (c.name.equals(childName))
				return c;
		}
		return null;
	}

	String text() {
		return text.toString();
	}

	Element setText(String value) {
		text.setLength(0);
		text.append(value);
		return this;
	}

	Element copy() {
		Element e = new Element(name, ns);
		e.attrs.putAll(attrs);
		e.text.append(text);
		for (Element c : children)
			e.children.add(c.copy());
		return e;
	}

	String toXML(String parentNs) {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (ns != null && !ns.equals(parentNs))
			sb.append(" xmlns='").append(escape(ns)).append('\'');
		for (Map.Entry<String, String> a : attrs.entrySet())
			sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
		if (children.isEmpty() && text.length() == 0)
			return sb.append("/>").toString();
		sb.append('>').append(escape(text.toString()));
		for (Element c : children)
			sb.append(c.toXML(ns));
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
