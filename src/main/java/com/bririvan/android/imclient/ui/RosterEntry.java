package com.bririvan.android.imclient.ui;

import java.io.Serializable;

/**
 * 
 * RosterEntry represents a contact: jid, name, status, message and unread count
 * 
 */
public class RosterEntry implements Serializable {
    public String jid;
    public String name;
    public String status;
    public String message;
    public int clientId;
    boolean isSubscribeRequest = false;
    public int unreadcount = 0;
    public long last_msg_date = 0L;

    @Override
    public boolean equals(Object o) {
        // Entries are equal when their jids match ignoring case. A null, non-RosterEntry argument
        // or a null jid throws.
        RosterEntry other = (RosterEntry) o;
        return jid.equalsIgnoreCase(other.jid);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: entries whose jids differ only in case hash alike.
        return jid.toLowerCase().hashCode();
    }
}
