package com.dalvebex.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void gsmMappingBothWays() {
        assertEquals("\u0000\u0002\u0011Ab?", GsmHelper.iso2gsm("@$_Ab\u0100"));
        assertEquals("@$_Ab?", GsmHelper.gsm2iso("\u0000\u0002\u0011Ab\u0010"));
        assertEquals("\u00E9\u00DF", GsmHelper.gsm2iso(GsmHelper.iso2gsm("\u00E9\u00DF")));
        assertNull(GsmHelper.iso2gsm(null));
        assertNull(GsmHelper.gsm2iso(null));
    }

    @Test
    void septetsArePacked() {
        assertEquals("D4F29C0E", GsmHelper.encodeIA5(GsmHelper.B("Test".getBytes())));
        assertEquals("E170381C0E87C3", GsmHelper.encodeIA5(GsmHelper.B("aaaaaaaa".getBytes())));
    }

    @Test
    void addressConversionAndCheck() throws Exception {
        UcpSmsService uss = new UcpSmsService(new Properties());
        assertEquals("0041791234567", uss.B("+41791234567"));
        assertEquals("0791234567", uss.B("0791234567"));
        assertNull(uss.B(null));
        UcpSmsService.C("+4179123456789012");
        UcpSmsService.C("0791234567");
        String[] refused = { null, "", "+", "41791234567890123", "+41-79", "079 123", "++41" };
        for (int i = 0; i < refused.length; i++) {
            String address = refused[i];
            assertThrows(MessageException.class, () -> UcpSmsService.C(address), address);
        }
    }

    @Test
    void dcsOfOutgoingMessages() {
        Message text = new Message();
        assertEquals(0, L.A(text));
        text.setType(2);
        assertEquals(4, L.A(text));
        SmsMessage sms = new SmsMessage();
        sms.A((short)0x11);
        assertEquals(0x11, L.A(sms));
        sms.setType(2);
        assertEquals(0x15, L.A(sms));
        sms.A((short)0x18);
        assertEquals(0x18, L.A(sms));
    }
}
