/*
 * Holds the GSM settings of a short message on top of Message's sender, recipient and content. The
 * DCS alphabet bits decide how getUserData reads the content: UCS2 gives the text in UTF-16BE, and
 * any other value gives Message's bytes, which for text are its ISO-8859-1 encoding. The remaining
 * fields are plain values, and each "has" or "contains" method reports whether its matching field
 * is non-null.
 */
package com.dalvebex.msg;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A GSM short message.
 */
public class SmsMessage extends Message {
    /** GSM 03.38 data coding scheme */
    short dcs;
    private short pid;
    /**
     * Starts at 1, so a message whose class is never set reports class 1.
     */
    private short messageClass = 1;
    private boolean replyPath;
    private boolean mms;
    private byte[] userDataHeader;
    private Date validityPeriod;
    private Date deferredDelivery;
    private boolean statusReport;
    private Address recipientAddress;
    private Address senderAddress;

    /**
     * Sets the DCS. L.A reads this field directly for XSer and adds 0x04 to a binary message whose
     * alphabet bits are 0, so 0x11 becomes 0x15.
     */
    public void A(short dcs) {
        this.dcs = dcs;
    }

    /**
     * @return the alphabet bits of the DCS: 0 GSM, 4 8-bit, 8 UCS2
     */
    public int getAlphabet() {
        // Keeps bits 2 and 3 only: 0x18 gives 8, 0x15 gives 4 and 0x11 gives 0.
        return dcs & 0x0C;
    }

    /**
     * @return the text in UTF-16BE for alphabet 8, else the bytes
     */
    public byte[] getUserData() {
        if (getAlphabet() == 8)
            return getMessage().getBytes(StandardCharsets.UTF_16BE);
        return getBytes();
    }

    public short getPID() {
        return pid;
    }

    public void setPID(short pid) {
        this.pid = pid;
    }

    public short getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(short messageClass) {
        this.messageClass = messageClass;
    }

    public boolean isReplyPath() {
        return replyPath;
    }

    public void setReplyPath(boolean replyPath) {
        this.replyPath = replyPath;
    }

    public boolean isMMS() {
        return mms;
    }

    public void setMMS(boolean mms) {
        this.mms = mms;
    }

    public byte[] getUserDataHeader() {
        return userDataHeader;
    }

    public void setUserDataHeader(byte[] userDataHeader) {
        this.userDataHeader = userDataHeader;
    }

    /**
     * An empty array still counts as a header.
     */
    public boolean containsUserDataHeader() {
        return userDataHeader != null;
    }

    public boolean hasValidityPeriod() {
        return validityPeriod != null;
    }

    public Date getValidityPeriodAsDate() {
        return validityPeriod;
    }

    public void setValidityPeriod(Date validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    public boolean hasDeferredDelivery() {
        return deferredDelivery != null;
    }

    public Date getDeferredDeliveryAsDate() {
        return deferredDelivery;
    }

    public void setDeferredDelivery(Date deferredDelivery) {
        this.deferredDelivery = deferredDelivery;
    }

    public boolean requestStatusReport() {
        return statusReport;
    }

    public void setRequestStatusReport(boolean statusReport) {
        this.statusReport = statusReport;
    }

    public Address getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(Address recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public Address getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(Address senderAddress) {
        this.senderAddress = senderAddress;
    }
}
