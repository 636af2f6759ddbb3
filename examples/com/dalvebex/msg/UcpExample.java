package com.dalvebex.msg;

/**
 * Builds an OP 51 submit, then parses what an SMS centre sends back: a delivered message (OP 52),
 * a delivery notification (OP 53) and an ACK.
 */
public class UcpExample {
    public static void main(String[] args) throws Exception {
        UcpMessage msg = new UcpMessage();
        msg.setRecipient("0791234567");
        msg.setSender("Shop");
        msg.setMessage("Your order is on its way");
        msg.setRequestStatusReport(true);
        UcpTpdu submit = UcpTpdu.createOperation("51", msg, true, 1, null);
        System.out.println("OP 51 frame: " + submit);

        UcpTpdu op52 = new UcpTpdu("\u000205/00101/O/52/1234/41791234567/////////////161226153000////3//48656C6C6F200020686F6D65/////////////A9\u0003", null);
        Message delivered = op52.parsedMessage;
        System.out.println("OP 52: from " + delivered.getSender() + " to " + delivered.getRecipient()
            + " at " + delivered.getTime() + ": \"" + delivered.getMessage() + "\" (id " + delivered.getID() + ")");

        UcpTpdu op53 = new UcpTpdu("\u000206/00126/O/53/1234/0791234567/////////////161226153000/0/000/161226153500/3//4D6573736167652064656C697665726564/////////////90\u0003", null);
        StatusReportMessage report = (StatusReportMessage)op53.parsedMessage;
        UcpStatus status = report.getStatus();
        System.out.println("OP 53: message " + report.getID() + " status " + status.getStatus() + ", reason "
            + status.getReason() + ", \"" + status.getText() + "\" at " + status.getTime());

        UcpTpdu ack = new UcpTpdu("\u000201/00043/R/51/A//0791234567:161226153000/3B\u0003", null);
        System.out.println("ACK: accepted " + ack.isAccepted() + ", message id "
            + ((UcpTpdu.Response5x)ack.body).getMessageId());
    }
}
