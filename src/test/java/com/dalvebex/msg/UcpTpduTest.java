package com.dalvebex.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UcpTpduTest {
    private static final String RECIPIENT = "0791234567";

    private static UcpMessage message(String sender, String text) {
        UcpMessage m = new UcpMessage();
        m.setRecipient(RECIPIENT);
        m.setSender(sender);
        m.setMessage(text);
        return m;
    }

    private static UcpTpdu submit(Message m) throws MessageException {
        return UcpTpdu.createOperation("51", m, false, 1, null);
    }

    private static String field(UcpTpdu t, int id) {
        return ((UcpTpdu.Data5x)t.body).getString(id);
    }

    private static UcpTpdu parse(String frame) throws UcpTpdu.ParseException {
        return new UcpTpdu("\u0002" + frame + "\u0003", null);
    }

    /** Frames what the centre would send, with the library's own encoder. */
    private static UcpTpdu reparse(UcpTpdu t) throws UcpTpdu.ParseException {
        return new UcpTpdu(new String(t.C()), null);
    }

    private static Date date(String ddMMyyHHmmss) throws Exception {
        return new SimpleDateFormat("ddMMyyHHmmss").parse(ddMMyyHHmmss);
    }

    @Test
    void submitFrameCarriesLengthAndChecksum() throws Exception {
        UcpTpdu t = submit(message("1234", "Test"));
        assertEquals("\u000201/00078/O/51/0791234567/1234/////////////////3//54657374//////////020100///B5\u0003",
            new String(t.C()));
        assertEquals("<02>01/00078/O/51/0791234567/1234/////////////////3//54657374//////////020100///B5<03>", t.toString());
    }

    @Test
    void submitSenders() throws Exception {
        UcpTpdu t = submit(message("+41791234567", "x"));
        assertEquals("41791234567", field(t, UcpTpdu.Data5x.OADC));
        assertEquals("1139", field(t, UcpTpdu.Data5x.OTOA));
        t = submit(message("Test", "x"));
        assertEquals("08D4F29C0E", field(t, UcpTpdu.Data5x.OADC));
        assertEquals("5039", field(t, UcpTpdu.Data5x.OTOA));
        UcpMessage m = message("41791234567", "x");
        m.setSenderAddress(new GsmAddress(1));
        assertEquals("1139", field(submit(m), UcpTpdu.Data5x.OTOA));
        m.setSenderAddress(new GsmAddress(0));
        assertNull(field(submit(m), UcpTpdu.Data5x.OTOA));
    }

    @Test
    void submitUserData() throws Exception {
        UcpMessage m = message("1234", null);
        m.setType(2);
        m.setMessage(new byte[] { 1, 2, (byte)0xFF });
        UcpTpdu t = submit(m);
        assertEquals("4", field(t, UcpTpdu.Data5x.MT));
        assertEquals("0102FF", field(t, UcpTpdu.Data5x.MSG));
        assertEquals("24", field(t, UcpTpdu.Data5x.NB));
        assertEquals("1", field(t, UcpTpdu.Data5x.MCLS));
        assertEquals("1", field(t, UcpTpdu.Data5x.DCS));
        assertEquals("020104", field(t, UcpTpdu.Data5x.XSER));

        m = message("1234", "\u03A9k");
        m.A((short)8);
        t = submit(m);
        assertEquals("4", field(t, UcpTpdu.Data5x.MT));
        assertEquals("03A9006B", field(t, UcpTpdu.Data5x.MSG));
        assertEquals("32", field(t, UcpTpdu.Data5x.NB));
        assertEquals("020108", field(t, UcpTpdu.Data5x.XSER));
    }

    @Test
    void submitUsesServiceSettings() throws Exception {
        Properties p = new Properties();
        p.setProperty("ucp.ac", "4321");
        p.setProperty("ucp.xser.nodcs", "true");
        UcpMessage m = message("1234", "x");
        m.setRecipient("+41791234567");
        UcpTpdu t = UcpTpdu.createOperation("51", m, false, 1, new UcpSmsService(p));
        assertEquals("0041791234567", field(t, UcpTpdu.Data5x.ADC));
        assertEquals("4321", field(t, UcpTpdu.Data5x.AC));
        assertNull(field(t, UcpTpdu.Data5x.XSER));
    }

    @Test
    void submitOptions() throws Exception {
        UcpMessage m = message("1234", "x");
        m.setValidityPeriod(date("241226153000"));
        m.setDeferredDelivery(date("231226080000"));
        m.setPID((short)64);
        m.setRequestStatusReport(true);
        m.setNotificationType(3);
        m.setUserDataHeader(new byte[] { 5, 0, 3 });
        m.setMessageClass((short)0);
        m.setReplyPath(true);
        m.setMMS(true);
        UcpTpdu t = UcpTpdu.createOperation("51", m, true, 1, null);
        assertEquals("2412261530", field(t, UcpTpdu.Data5x.VP));
        assertEquals("2312260800", field(t, UcpTpdu.Data5x.DDT));
        assertEquals("1", field(t, UcpTpdu.Data5x.DD));
        assertEquals("0064", field(t, UcpTpdu.Data5x.RPID));
        assertEquals("1", field(t, UcpTpdu.Data5x.NRQ));
        assertEquals("3", field(t, UcpTpdu.Data5x.NT));
        assertEquals("0539", field(t, UcpTpdu.Data5x.NPID));
        assertEquals("020100" + "0103050003", field(t, UcpTpdu.Data5x.XSER));
        assertEquals("0", field(t, UcpTpdu.Data5x.MCLS));
        assertEquals("1", field(t, UcpTpdu.Data5x.RPI));
        assertTrue(new String(t.C()).contains("/3//78/1///0/1/"), "MT, Msg, MMS, MCLs and RPI are sent");

        SmsMessage sms = new SmsMessage();
        sms.setRecipient(RECIPIENT);
        sms.setSender("1234");
        sms.setRequestStatusReport(true);
        t = submit(sms);
        assertEquals("7", field(t, UcpTpdu.Data5x.NT));
        assertNull(field(t, UcpTpdu.Data5x.NPID));
    }

    @Test
    void submitUcpExtras() throws Exception {
        UcpMessage m = message("1234", "x");
        m.setExtraService((short)0x0C, new byte[] { 0x41 });
        m.setNotificationAddress("0799999999");
        m.setNotificationType(9);
        UcpTpdu t = submit(m);
        assertEquals("020100" + "0C0141", field(t, UcpTpdu.Data5x.XSER));
        assertEquals("0100", field(t, UcpTpdu.Data5x.NPID));
        assertEquals("0799999999", field(t, UcpTpdu.Data5x.NADC));
        assertEquals("1", field(t, UcpTpdu.Data5x.NRQ));
        assertEquals("0", field(t, UcpTpdu.Data5x.NT));
    }

    @Test
    void submitRefusals() {
        UcpMessage[] refused = {
            message("", "x"), message("12345678901234567", "x"), message("TwelveLetter", "x"),
            message("1234", "x"), message("1234", "x"), message("1234", "x"), message("1234", "x")
        };
        refused[3].setExtraService((short)0, new byte[1]);
        refused[4].setExtraService((short)256, new byte[1]);
        refused[5].setExtraService((short)1, new byte[256]);
        refused[6].setExtraService((short)1, new byte[150]);
        refused[6].setExtraService((short)3, new byte[60]);
        for (int i = 0; i < refused.length; i++) {
            Message m = refused[i];
            assertThrows(MessageException.class, () -> submit(m), "case " + i);
        }
    }

    @Test
    void otherFiveXOperations() throws Exception {
        UcpTpdu ack = parse("01/00045/R/51/A//0791234567:161226153000/6D");
        UcpMessage m = message("1234", "Test");
        m.setID(((UcpTpdu.Response5x)ack.body).getMessageId().toString());
        UcpTpdu t = UcpTpdu.createOperation("54", m, false, 2, null);
        assertEquals("161226153000", field(t, UcpTpdu.Data5x.SCTS));
        m.setID("1612261530");
        assertThrows(MessageException.class, () -> UcpTpdu.createOperation("54", m, false, 2, null));

        t = UcpTpdu.createOperation("55", m, false, 3, null);
        assertEquals("0791234567/1234" + "/".repeat(31), t.body.toString());
        t = UcpTpdu.createOperation("56", m, false, 4, null);
        assertEquals("0791234567/1234" + "/".repeat(17) + "3//54657374" + "/".repeat(12), t.body.toString());
    }

    @Test
    void genericOperations() throws Exception {
        UcpMessage m = message("1234", "Hi");
        assertEquals("0791234567/1234//3/4869", UcpTpdu.createOperation01(m, false, 1, null).body.toString());
        m.setSender("+1234");
        assertThrows(MessageException.class, () -> UcpTpdu.createOperation01(m, false, 1, null));
        m.setSender("1234");
        m.setType(2);
        assertThrows(MessageException.class, () -> UcpTpdu.createOperation01(m, false, 1, null));

        MultipleRecipientMessage mr = new MultipleRecipientMessage();
        mr.P().add("0791234567");
        mr.P().add("0791234568");
        mr.setSender("1234");
        mr.setMessage("Hi");
        assertEquals("2/0791234567/0791234568/1234//3/4869", UcpTpdu.createOperation02(mr, false, 2, null).body.toString());

        UcpMessage n = message("1234", "Hi");
        n.setRequestStatusReport(true);
        assertEquals("0791234567/1234//1/1234/////4869", UcpTpdu.createOperation30(n, false, 3, null).body.toString());
        n.setNotificationAddress("0799999999");
        assertEquals("0791234567/1234//1/0799999999/0100////4869", UcpTpdu.createOperation30(n, false, 3, null).body.toString());
    }

    @Test
    void loginOperation() {
        UcpTpdu t = new UcpTpdu("60", 7);
        t.body.setField(UcpTpdu.Data6x.OADC, "1234");
        t.body.setField(UcpTpdu.Data6x.OTON, "6");
        t.body.setField(UcpTpdu.Data6x.ONPI, "5");
        t.body.setField(UcpTpdu.Data6x.STYP, "1");
        t.body.setField(UcpTpdu.Data6x.PWD, "secret");
        t.body.setField(UcpTpdu.Data6x.VERS, "0100");
        t.body.setField(UcpTpdu.Data6x.LADC, "9");
        assertEquals("\u000207/00051/O/60/1234/6/5/1/736563726574//0100//////A6\u0003", new String(t.C()));
    }

    @Test
    void ackAndNackResponses() {
        assertEquals("A//", new UcpTpdu("51", 1, true).body.toString());
        assertEquals("A/", new UcpTpdu("60", 1, true).body.toString());
        String[] types = { "52", "61", "01", "02", "30", "31" };
        for (int i = 0; i < types.length; i++) {
            UcpTpdu t = new UcpTpdu(types[i], 9, true);
            assertTrue(t.isAccepted() && t.B());
            UcpTpdu nack = t.copy(false);
            nack.setErrorCode(3);
            assertEquals(types[i], nack.header.operationType);
            assertTrue(nack.body.toString().startsWith("N/03/"), types[i]);
            nack.setAccepted(true);
            assertTrue(nack.isAccepted());
        }
        assertThrows(IllegalArgumentException.class, () -> new UcpTpdu("99", 1, true));
        assertThrows(IllegalArgumentException.class, () -> new UcpTpdu("99", 1));
    }

    @Test
    void parsesDeliveredMessage() throws Exception {
        UcpTpdu d = new UcpTpdu("52", 5);
        UcpTpdu.Data5x b = (UcpTpdu.Data5x)d.body;
        b.setField(UcpTpdu.Data5x.ADC, RECIPIENT);
        b.setField(UcpTpdu.Data5x.OADC, "41791234567");
        b.setField(UcpTpdu.Data5x.SCTS, date("161226153000"));
        b.setMessageData("@Hi", "3");
        b.setField(UcpTpdu.Data5x.RPID, "0064");
        b.setField(UcpTpdu.Data5x.MCLS, "0");
        b.setField(UcpTpdu.Data5x.RPI, "1");
        b.setField(UcpTpdu.Data5x.MMS, "1");
        b.setField(UcpTpdu.Data5x.XSER, "0201F5" + "0103050003" + "0C0141");
        UcpMessage m = (UcpMessage)reparse(d).parsedMessage;
        assertEquals("261216153000:41791234567", m.getID());
        assertEquals("41791234567", m.getSender());
        assertEquals(RECIPIENT, m.getRecipient());
        assertEquals(date("161226153000"), m.getTime());
        assertEquals(1, m.getType());
        assertEquals("@Hi", m.getMessage());
        assertEquals(64, m.getPID());
        assertEquals(0, m.getMessageClass());
        assertTrue(m.isReplyPath() && m.isMMS());
        assertEquals(4, m.getAlphabet());
        assertArrayEquals(new byte[] { 5, 0, 3 }, m.getUserDataHeader());
        assertArrayEquals(new byte[] { 0x41 }, (byte[])m.Q().get((short)0x0C));

        b.setMessageData(new byte[] { 1, (byte)0xFF }, "4");
        m = (UcpMessage)reparse(d).parsedMessage;
        assertEquals(2, m.getType());
        assertArrayEquals(new byte[] { 1, (byte)0xFF }, m.getBytes());
    }

    @Test
    void parsesNotifications() throws Exception {
        UcpTpdu n = new UcpTpdu("53", 6);
        UcpTpdu.Data5x b = (UcpTpdu.Data5x)n.body;
        b.setField(UcpTpdu.Data5x.ADC, "1234");
        b.setField(UcpTpdu.Data5x.OADC, RECIPIENT);
        b.setField(UcpTpdu.Data5x.SCTS, date("161226153000"));
        b.setField(UcpTpdu.Data5x.DST, "0");
        b.setField(UcpTpdu.Data5x.RSN, Integer.valueOf(0));
        b.setField(UcpTpdu.Data5x.DSCTS, date("161226153500"));
        b.setMessageData("Delivered", "3");
        StatusReportMessage sr = (StatusReportMessage)reparse(n).parsedMessage;
        assertEquals("261216153000:0791234567", sr.getID());
        assertEquals(RECIPIENT, sr.getSender());
        assertEquals("1234", sr.getRecipient());
        assertEquals(date("161226153500"), sr.getTime());
        UcpStatus s = sr.getStatus();
        assertEquals(1, s.getKind());
        assertEquals("0", s.getStatus());
        assertEquals(0, s.getReason());
        assertEquals("Delivered", s.getText());
        assertEquals(date("161226153500"), s.getTime());
        b.setField(UcpTpdu.Data5x.SCTS, null);
        assertThrows(UcpTpdu.ParseException.class, () -> reparse(n));

        String[] ops = { "57", "58" };
        for (int i = 0; i < ops.length; i++) {
            UcpTpdu t = new UcpTpdu(ops[i], 7);
            t.body.setField(UcpTpdu.Data5x.ADC, "1234");
            t.body.setField(UcpTpdu.Data5x.MSG, "4869");
            sr = (StatusReportMessage)reparse(t).parsedMessage;
            assertEquals("1234", sr.getRecipient());
            assertEquals(i + 2, sr.getStatus().getKind());
            assertEquals("Hi", sr.getStatus().getText());
        }
    }

    @Test
    void parsesOperationsIntoBodies() throws Exception {
        UcpMessage m = (UcpMessage)parse("01/00040/O/01/1234/0791234567//3/4869/00").parsedMessage;
        assertEquals("0791234567", m.getSender());
        assertEquals("1234", m.getRecipient());
        assertEquals("Hi", m.getMessage());
        assertNotNull(m.getID());

        String[] ops = { "51", "54", "55", "56", "60", "61", "30" };
        for (int i = 0; i < ops.length; i++) {
            UcpTpdu t = new UcpTpdu(ops[i], 1);
            assertSame(t.body.getClass(), reparse(t).body.getClass());
        }
    }

    @Test
    void refusesBadFrames() {
        String[] bad = {
            "01/00045/R/51/A//0791234567:161226153000/6D",
            "\u000201/00045/R/51/A//0791234567:161226153000/6D",
            "01/00045/R/51/A//0791234567:161226153000/6D\u0003",
            "\u000201/00045/R\u0003",
            "\u0002xx/00045/R/51/A//6D\u0003",
            "\u000201/00045/R/51/A/6D\u0003",
            "\u000201/00045/O/52/1/2/3/4/5/6/7/8/9/10/11/12/13/14/15/16/17/18/19/20/21/22/23/24/25/26/27/28/29/30/31/6D\u0003",
            "\u000201/00045/O/60/1/2/3/4/5/6/7/8/9/10/11\u0003",
            "\u000201/00045/O/31/1/2/3/4\u0003",
            "\u000201/00045/R/99/A//6D\u0003"
        };
        for (int i = 0; i < bad.length; i++) {
            String frame = bad[i];
            assertThrows(UcpTpdu.ParseException.class, () -> new UcpTpdu(frame, null), frame);
        }
    }

    @Test
    void parsesResponses() throws Exception {
        UcpTpdu ack = parse("01/00045/R/51/A//0791234567:161226153000/6D");
        assertTrue(ack.isAccepted());
        assertNull(ack.getErrorText());
        assertEquals("261216153000:0791234567", ((UcpTpdu.Response5x)ack.body).getMessageId().toString());

        UcpTpdu nack = parse("01/00030/R/51/N/02/Syntax error/6D");
        assertFalse(nack.isAccepted());
        assertEquals("Error code 2 - Syntax error", nack.getErrorText());
        assertEquals("Error code 24 - Too long", parse("02/00020/R/60/N/24/Too long/00").getErrorText());

        UcpTpdu r01 = parse("03/00040/R/01/A/0791234567:161226153000/00");
        assertEquals("261216153000:0791234567", ((UcpTpdu.Response01)r01.body).getMessageId().toString());

        UcpTpdu r02 = parse("04/00050/R/02/A/0791234567:161226153000,0791234568:161226153001/00");
        UcpTpdu.MessageId[] ids = ((UcpTpdu.Response02)r02.body).getMessageIds();
        assertEquals(2, ids.length);
        assertEquals("261216153001:0791234568", ids[1].toString());
        assertEquals("[261217101010:4411111]", java.util.Arrays.toString(((UcpTpdu.Response02)parse("24/00040/R/02/A/4411111:171226101010/00").body).getMessageIds()));
    }

    @Test
    void dumpAndTransportMethods() throws Exception {
        UcpTpdu t = submit(message("1234", "Test"));
        String dump = t.dump();
        assertTrue(dump.contains("\nTRN       : 1"));
        assertTrue(dump.contains("\nOAdC      : 1234"));
        assertTrue(dump.contains("\nAC        : null"));
        assertTrue(UcpTpdu.createOperation01(message("1234", "Hi"), false, 1, null).dump().contains("\nMsg       : Hi"));
        MultipleRecipientMessage mr = new MultipleRecipientMessage();
        mr.P().add("+4411111");
        mr.P().add("4422222");
        mr.P().add("4433333");
        mr.setSender("44999");
        mr.setMessage("To all");
        assertTrue(UcpTpdu.createOperation02(mr, false, 2, new UcpSmsService(new Properties())).dump().contains("\nRads      : [004411111, 4422222, 4433333]"));
        assertEquals(1, t.E());
        assertFalse(t.B());
        t.A((Object)"tag");
        assertEquals("tag", t.A());
        assertFalse(t.A((u)t));
    }
}
