/*
 * Stand-in for the chat servers (gmail.com:5222 and Facebook's chat server), which cannot be
 * reached here: a small XMPP server on loopback, without TLS. Accounts (a JID and its token)
 * are given when it starts. It does the stream and its features, SASL X-GOOGLE-TOKEN and
 * X-FACEBOOK-PLATFORM against those accounts, resource binding and session, the roster (each
 * account's roster holds the other accounts of its domain with subscription both, plus what a
 * roster set adds),
 * presence, and routes messages to every session of the addressee.
 * Run it alone with: main(port, jid=token ...).
 */
package standin.chatserver;

import org.jivesoftware.smack.util.Base64;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {

	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String ROSTER = "jabber:iq:roster";

	private final ServerSocket mServerSocket;
	/** Bare JID to token, in the order the accounts were given. */
	private final Map<String, String> mAccounts = new LinkedHashMap<String, String>();
	/** Per account, the roster items that a roster set added (null: removed). */
	private final Map<String, Map<String, Element>> mRosterChanges = new LinkedHashMap<String, Map<String, Element>>();
	private final List<Session> mSessions = new CopyOnWriteArrayList<Session>();

	public ChatServer(int port) throws IOException {
		mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split("=", 2);
			server.addAccount(account[0], account[1]);
		}
		server.start();
		System.out.println("chat server on 127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public synchronized void addAccount(String jid, String token) {
		mAccounts.put(bare(jid), token);
	}

	public void start() {
		Thread acceptor = new Thread("chat server") {
			@Override
			public void run() {
				while (!mServerSocket.isClosed()) {
					try {
						final Session session = new Session(mServerSocket.accept());
						new Thread(session, "chat session").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		mServerSocket.close();
		for (Session s : mSessions)
			s.close();
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
	}

	synchronized String accountForToken(String token) {
		for (Map.Entry<String, String> e : mAccounts.entrySet()) {
			if (e.getValue().equals(token))
				return e.getKey();
		}
		return null;
	}

	synchronized boolean checkToken(String jid, String token) {
		return token != null && token.equals(mAccounts.get(bare(jid)));
	}

	/** The account's roster: the domain's other accounts (both), then what roster sets changed. */
	synchronized List<Element> roster(String account) {
		Map<String, Element> changes = mRosterChanges.get(account);
		Map<String, Element> items = new LinkedHashMap<String, Element>();
		String domain = account.substring(account.indexOf('@') + 1);
		for (String other : mAccounts.keySet()) {
			if (!other.equals(account) && other.endsWith("@" + domain)) {
				Element item = new Element("item", ROSTER);
				item.attrs.put("jid", other);
				item.attrs.put("subscription", "both");
				items.put(other, item);
			}
		}
		if (changes != null) {
			for (Map.Entry<String, Element> e : changes.entrySet()) {
				if (e.getValue() == null)
					items.remove(e.getKey());
				else
					items.put(e.getKey(), e.getValue());
			}
		}
		return new ArrayList<Element>(items.values());
	}

	synchronized void changeRoster(String account, String jid, Element item) {
		Map<String, Element> changes = mRosterChanges.get(account);
		if (changes == null) {
			changes = new LinkedHashMap<String, Element>();
			mRosterChanges.put(account, changes);
		}
		changes.put(jid, item);
	}

	List<Session> sessionsOf(String bareJid) {
		List<Session> result = new ArrayList<Session>();
		for (Session s : mSessions) {
			if (s.fullJid != null && bareJid.equals(s.account))
				result.add(s);
		}
		return result;
	}

	/** One client connection. */
	class Session implements Runnable {
		private final Socket socket;
		private Writer out;
		String account;
		String fullJid;
		boolean authenticated;
		Element presence;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			mSessions.add(this);
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				XmlPullParser parser = new MXParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				int event;
				while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG) {
						if ("stream".equals(parser.getName())) {
							openStream(parser.getAttributeValue(null, "to"));
						} else {
							handle(Element.read(parser));
						}
					} else if (event == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
						break;
					}
				}
			} catch (Exception e) {
				// The client went away.
			} finally {
				close();
			}
		}

		void close() {
			if (!mSessions.remove(this))
				return;
			if (presence != null && !"unavailable".equals(presence.attrs.get("type"))) {
				Element gone = new Element("presence", "jabber:client");
				gone.attrs.put("type", "unavailable");
				broadcastPresence(gone);
			}
			try {
				send("</stream:stream>");
				socket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}

		synchronized void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		void deliver(Element stanza) {
			try {
				send(stanza.toXML("jabber:client"));
			} catch (IOException e) {
				close();
			}
		}

		private void openStream(String domain) throws IOException {
			StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
					+ "xmlns:stream='http://etherx.jabber.org/streams' version='1.0' id='")
					.append(UUID.randomUUID().toString().substring(0, 8)).append("' from='").append(domain)
					.append("'><stream:features>");
			if (authenticated) {
				sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
						+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
			} else {
				// Each server offers its own mechanism: Facebook's X-FACEBOOK-PLATFORM, Google's X-GOOGLE-TOKEN.
				sb.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>")
						.append(domain != null && domain.endsWith("facebook.com") ? "X-FACEBOOK-PLATFORM" : "X-GOOGLE-TOKEN")
						.append("</mechanism></mechanisms>");
			}
			send(sb.append("</stream:features>").toString());
		}

		private void handle(Element e) throws IOException {
			if (SASL.equals(e.ns)) {
				sasl(e);
			} else if (!authenticated) {
				// A stanza sent before authentication closes the stream at once with no stream
				// error, whereas an XMPP server following RFC 6120 answers with a not-authorized
				// stream error.
				close();
			} else if ("iq".equals(e.name)) {
				iq(e);
			} else if ("presence".equals(e.name)) {
				presence(e);
			} else if ("message".equals(e.name)) {
				route(e);
			}
		}

		private void sasl(Element e) throws IOException {
			String account = null;
			if ("auth".equals(e.name) && "X-GOOGLE-TOKEN".equals(e.attrs.get("mechanism"))) {
				String[] parts = decode(e.text()).split("\0", -1);
				if (parts.length == 3 && checkToken(parts[1], parts[2]))
					account = bare(parts[1]);
			} else if ("auth".equals(e.name) && "X-FACEBOOK-PLATFORM".equals(e.attrs.get("mechanism"))) {
				String challenge = "version=1&method=auth.xmpp_login&nonce=" + UUID.randomUUID();
				send("<challenge xmlns='" + SASL + "'>" + Base64.encodeBytes(challenge.getBytes("UTF-8"),
						Base64.DONT_BREAK_LINES) + "</challenge>");
				return;
			} else if ("response".equals(e.name)) {
				for (String pair : decode(e.text()).split("&")) {
					if (pair.startsWith("access_token="))
						account = accountForToken(pair.substring("access_token=".length()));
				}
			}
			if (account == null) {
				send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			} else {
				this.account = account;
				authenticated = true;
				send("<success xmlns='" + SASL + "'/>");
			}
		}

		private String decode(String base64) throws IOException {
			byte[] bytes = Base64.decode(base64 == null ? "" : base64.trim());
			return bytes == null ? "" : new String(bytes, "UTF-8");
		}

		private void iq(Element iq) throws IOException {
			String type = iq.attrs.get("type");
			if (!"get".equals(type) && !"set".equals(type))
				return;
			Element child = iq.children.isEmpty() ? null : iq.children.get(0);
			Element result = reply(iq, "result");
			if (child != null && "bind".equals(child.name) && "set".equals(type)) {
				Element resource = child.child("resource");
				// The resource is taken exactly as given, so two sessions of one account can bind
				// the same full JID here, whereas an RFC 6120 server resolves such a resource
				// conflict.
				fullJid = account + "/" + (resource == null ? UUID.randomUUID().toString().substring(0, 6) : resource.text());
				Element bind = result.add(new Element("bind", child.ns));
				bind.add(new Element("jid", child.ns)).setText(fullJid);
			} else if (child != null && "session".equals(child.name)) {
				// Nothing to set up.
			} else if (child != null && ROSTER.equals(child.ns) && "get".equals(type)) {
				Element query = result.add(new Element("query", ROSTER));
				for (Element item : roster(account))
					query.add(item);
			} else if (child != null && ROSTER.equals(child.ns) && "set".equals(type)) {
				for (Element item : child.children) {
					String jid = bare(item.attrs.get("jid"));
					boolean remove = "remove".equals(item.attrs.get("subscription"));
					// Any subscription other than remove is stored as the client sent it, so a
					// client can set both here, whereas RFC 6121 has the server ignore a client's
					// subscription value.
					if (!remove && !item.attrs.containsKey("subscription"))
						item.attrs.put("subscription", "none");
					changeRoster(account, jid, remove ? null : item);
					for (Session s : sessionsOf(account)) {
						Element push = new Element("iq", "jabber:client");
						push.attrs.put("type", "set");
						push.attrs.put("id", "push" + UUID.randomUUID().toString().substring(0, 6));
						push.attrs.put("to", s.fullJid);
						push.add(new Element("query", ROSTER)).add(item);
						s.deliver(push);
					}
				}
			} else {
				result = reply(iq, "error");
				Element error = result.add(new Element("error", "jabber:client"));
				error.attrs.put("type", "cancel");
				error.add(new Element("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas"));
			}
			deliver(result);
		}

		private Element reply(Element iq, String type) {
			Element result = new Element("iq", "jabber:client");
			result.attrs.put("type", type);
			if (iq.attrs.containsKey("id"))
				result.attrs.put("id", iq.attrs.get("id"));
			if (fullJid != null)
				result.attrs.put("to", fullJid);
			return result;
		}

		private void presence(Element p) {
			// Directed presence, including subscribe and subscribed, is only passed on; an RFC
			// 6121 server would also update both rosters and send roster pushes for those types,
			// which this server never does.
			if (p.attrs.containsKey("to")) {
				route(p);
				return;
			}
			boolean initial = presence == null;
			presence = p;
			if (initial) {
				// The contacts' current presences go to a session that has just come online.
				for (Element item : roster(account)) {
					for (Session s : sessionsOf(bare(item.attrs.get("jid")))) {
						if (s.presence != null) {
							Element copy = s.presence.copy();
							copy.attrs.put("from", s.fullJid);
							copy.attrs.put("to", fullJid);
							deliver(copy);
						}
					}
				}
			}
			broadcastPresence(p);
		}

		private void broadcastPresence(Element p) {
			for (Element item : roster(account)) {
				for (Session s : sessionsOf(bare(item.attrs.get("jid")))) {
					Element copy = p.copy();
					copy.attrs.put("from", fullJid);
					copy.attrs.put("to", s.fullJid);
					s.deliver(copy);
				}
			}
		}

		private void route(Element stanza) {
			String to = stanza.attrs.get("to");
			if (to == null)
				return;
			// Every session of the bare JID gets the stanza even when to names one full JID,
			// whereas RFC 6121 delivers a stanza addressed to an available full JID to that
			// resource alone.
			for (Session s : sessionsOf(bare(to))) {
				Element copy = stanza.copy();
				copy.attrs.put("from", fullJid);
				s.deliver(copy);
			}
		}
	}
}
