package com.dalvebex.msg;

/**
 * A status report on a sent message.
 */
public class StatusReportMessage extends SmsMessage {
    private UcpStatus status;

    void A(UcpStatus status) {
        this.status = status;
    }

    public UcpStatus getStatus() {
        return status;
    }
}
