package com.dalvebex.msg;

/**
 * Data coding scheme of an outgoing message.
 */
class L {
    /**
     * @return the DCS sent in XSer: an SmsMessage's own DCS, with 0x04 added for a binary message
     *         whose DCS names no alphabet; 0x04 for any other binary message, else 0
     */
    static int A(Message msg) {
        int dcs = 0;
        if (msg instanceof SmsMessage)
            dcs = ((SmsMessage)msg).dcs;
        if (msg.getType() == 2 && (dcs & 0x0C) == 0)
            dcs |= 0x04;
        return dcs;
    }
}
