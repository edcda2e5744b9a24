/*
 * Smack SASL mechanism that puts the whole credential in the initial auth element, so no challenge
 * round is handled. For user a and token t, the text before base64 is NUL, a, NUL, t.
 */
package com.bririvan.android.imclient.xmpp.gtalk;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

import java.io.IOException;

/**
 * SASL X-GOOGLE-TOKEN: the initial response is base64 of NUL, the JID, NUL and the auth token.
 */
public class XMessengerOAuth2 extends SASLMechanism {

	public XMessengerOAuth2(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-GOOGLE-TOKEN";
	}

	@Override
	public void authenticate(String username, String host, String password) throws IOException {
		authenticationId = username;
		this.password = password;
		hostname = host;
		String response = "\0" + username + "\0" + password;
		// Base64 on a single line, with no inserted line breaks.
		String text = Base64.encodeBytes(response.getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
		getSASLAuthentication().send(new AuthMechanism(getName(), text));
	}
}
