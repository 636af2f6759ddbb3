package com.dalvebex.msg;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A message with one content, given as text or as bytes; each form is read through the other
 * with ISO-8859-1.
 */
public class Message {
    private String id;
    private String sender;
    private String recipient;
    /** 1 text, 2 binary */
    private int type = 1;
    private String text;
    private byte[] bytes;
    private Date time;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        if (text == null && bytes != null)
            return new String(bytes, StandardCharsets.ISO_8859_1);
        return text;
    }

    public void setMessage(String text) {
        this.text = text;
        this.bytes = null;
    }

    public byte[] getBytes() {
        if (bytes == null && text != null)
            return text.getBytes(StandardCharsets.ISO_8859_1);
        return bytes;
    }

    public void setMessage(byte[] bytes) {
        this.bytes = bytes;
        this.text = null;
    }

    /**
     * The message's time: receipt of a delivered message, delivery in a status report.
     */
    public void A(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }
}
