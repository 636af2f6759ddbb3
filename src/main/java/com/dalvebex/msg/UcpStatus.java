package com.dalvebex.msg;

import java.util.Date;

/**
 * Status of a message as the SMS centre reports it.
 */
public class UcpStatus {
    /** 1 from OP 53, 2 from OP 57, 3 from OP 58 */
    private int kind;
    private String status;
    private int reason;
    private String text;
    private Date time;

    UcpStatus(int kind) {
        this.kind = kind;
    }

    /** Sets the status code (Dst). */
    void A(String status) {
        this.status = status;
    }

    /** Sets the reason (Rsn). */
    void A(int reason) {
        this.reason = reason;
    }

    void B(String text) {
        this.text = text;
    }

    void A(Date time) {
        this.time = time;
    }

    public int getKind() {
        return kind;
    }

    public String getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    public Date getTime() {
        return time;
    }
}
