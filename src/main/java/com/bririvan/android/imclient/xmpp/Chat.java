/*
 * Holds one chat message between two JIDs and encodes its kind in a text prefix: a digit, the ';'
 * separator, then for SHARE a document name and another ';' before the body. The static getType,
 * getDocName and decodeMessage each parse that raw text on their own, so all three can be run on
 * the same incoming string to rebuild a Chat's type, name and content.
 */
package com.bririvan.android.imclient.xmpp;

import java.io.Serializable;

public class Chat implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int mClientId;
	private String myJid;
	private String friendJid;
	private int mType;
	private String mDocName;
	private String message;
	private int mDirection;
	public String alias;
	public String translatedMessage;
	public static String CHAT_SEPARATOR = ";";

	public interface Type
	{
		int TEXT = 0;
		int SHARE = 1;
	}
	
	public Chat(int clientId, String from, String to, int type, String docName, String msg)
	{
		mClientId = clientId;
		myJid = from;
		friendJid = to;
		mType = type;
		mDocName = docName;
		message = msg;
	}
	
	public Chat(int clientId, String from, String to, int type, String docName, String msg, String alias)
	{
		mClientId = clientId;
		myJid = from;
		friendJid = to;
		mType = type;
		mDocName = docName;
		message = msg;
		this.alias = alias;
	}
	
	/**
	 * Copies every field, including direction and translated text, which the other constructors
	 * leave at 0 and null.
	 */
	public Chat(Chat chat)
	{
		mClientId = chat.mClientId;
		myJid  = chat.myJid;
		friendJid = chat.friendJid;
		mType = chat.mType;
		mDocName = chat.mDocName;
		message = chat.message;
		alias = chat.alias;
		mDirection = chat.mDirection;
		translatedMessage = chat.translatedMessage;
	}
		
	public boolean isIncoming()
	{
		return myJid!=null;
	}

	public int getClientId()
	{
		return mClientId;
	}

	public String getContent()
	{
		return message;
	}

	public String getTransaltedText()
	{
		return translatedMessage;
	}

	public void setTransaltedText(String text)
	{
		translatedMessage=text;
	}

	public String from()
	{
		return myJid;
	}

	public String to()
	{
		return friendJid;
	}

	public int type()
	{
		return mType;
	}

	public String docName()
	{
		return mDocName;
	}
	
	public void setDocName(String docName)
	{
		mDocName = docName;
	}

	public static int getType(String message)
	{
		int type = Type.TEXT;
		// Only a one-character prefix counts, so "0;hi" is TEXT, "1;x" is SHARE, and "12;x" or
		// plain "hello" fall back to TEXT.
		if(message.indexOf(';') == 1)
		{
			if(message.startsWith(Type.TEXT + CHAT_SEPARATOR))
			{
			     type = Type.TEXT;
			}
			else if (message.startsWith(Type.SHARE + CHAT_SEPARATOR))
			{
			     type = Type.SHARE;
			}
		}
		return type;
	}
	
	public static String getDocName(String message)
	{
		String docName = "";
		// TEXT and unprefixed messages give an empty name.
		if(message.startsWith(Type.TEXT + CHAT_SEPARATOR))
		{
		     docName = "";
		}
		else if (message.startsWith(Type.SHARE + CHAT_SEPARATOR))
		{
			// SHARE text needs a second ';'. For example, "1;a.pdf;hi" yields "a.pdf", and "1;hi"
			// has no name.
			int end = message.indexOf(CHAT_SEPARATOR, message.indexOf(CHAT_SEPARATOR)+1);
			if (end != -1)
				docName = message.substring(message.indexOf(CHAT_SEPARATOR) + 1, end);
		}
		return docName;
	}

	public static String decodeMessage(String message)
	{
		String decodedMessage = "";
		int firstIndex = message.indexOf(CHAT_SEPARATOR);
		if(getType(message) == Type.TEXT)
		{
			// Strips the "0;" prefix; text without a one-character prefix is returned unchanged.
			if(firstIndex==1)
			{
				decodedMessage = message.substring(firstIndex + 1);
			}
			else
			{
				decodedMessage = message;
			}
		}
		else if(getType(message) == Type.SHARE)
		{
			int secondIndex = message.indexOf(CHAT_SEPARATOR, firstIndex+1);
			// For "1;a.pdf;hi" the indexes are 1 and 7, giving "hi"; "1;hi" has no second
			// separator (-1), so the whole text is returned.
			if(secondIndex > 1)
			{
				decodedMessage = message.substring(secondIndex + 1);
			}
			else
			{
				decodedMessage = message;
			}
		}
		return decodedMessage;
	}

	public int getDirection()
	{
		return mDirection;
	}

	public void setDirection(int direction)
	{
		this.mDirection = direction;
	}
}
