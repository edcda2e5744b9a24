/*
 * Holds one mutable decision state, starting as DECISION_INVALID until set to abort, once or
 * always.
 */
package com.bririvan.android.imclient.xmpp.ssl;

class MTMDecision
{
    public final static int DECISION_INVALID = 0;
    public final static int DECISION_ABORT   = 1;
    public final static int DECISION_ONCE    = 2;
    public final static int DECISION_ALWAYS  = 3;

    int state = DECISION_INVALID;
}
