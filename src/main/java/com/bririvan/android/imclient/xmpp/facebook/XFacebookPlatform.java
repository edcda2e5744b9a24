/*
 * Client side of X-FACEBOOK-PLATFORM for Smack. authenticate stores the app id and token and opens
 * the exchange with an empty auth element. challengeReceived then parses the decoded challenge as
 * an ampersand-separated query string and answers once, echoing method and nonce together with the
 * stored credentials. Smack calls authenticate before any challenge arrives, so both fields are
 * set by then.
 */
package com.bririvan.android.imclient.xmpp.facebook;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * SASL X-FACEBOOK-PLATFORM: the server's challenge carries a method and a nonce, and the answer
 * gives them back with the application id and the Facebook session's access token.
 */
public class XFacebookPlatform extends SASLMechanism {

	private String mApiKey;
	private String mAccessToken;

	public XFacebookPlatform(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-FACEBOOK-PLATFORM";
	}

	/** Logs in with the application id as user name and the access token as password. */
	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException {
		mApiKey = apiKey;
		mAccessToken = accessToken;
		hostname = host;
		// The initial auth carries no data; the credentials travel only in the challenge answer.
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(Base64.decode(challenge), "UTF-8").split("&")) {
			// Splits at the first = only, so values containing = stay whole; a pair without = gets
			// an empty value.
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		// Each variable value is URL-encoded as UTF-8; call_id and v are fixed.
		String response = "method=" + URLEncoder.encode(params.get("method"), "UTF-8")
				+ "&nonce=" + URLEncoder.encode(params.get("nonce"), "UTF-8")
				+ "&access_token=" + URLEncoder.encode(mAccessToken, "UTF-8")
				+ "&api_key=" + URLEncoder.encode(mApiKey, "UTF-8")
				+ "&call_id=0&v=1.0";
		// DONT_BREAK_LINES keeps the base64 on one line, forming a single SASL response.
		getSASLAuthentication().send(new Response(Base64.encodeBytes(response.getBytes("UTF-8"), Base64.DONT_BREAK_LINES)));
	}
}
