package com.dalvebex.msg;

import java.util.Vector;

/**
 * A message to several recipients.
 */
public class MultipleRecipientMessage extends Message {
    private Vector recipients = new Vector();

    /**
     * @return the Vector of recipient numbers; callers add to it
     */
    public Vector P() {
        return recipients;
    }
}
