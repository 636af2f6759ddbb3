package com.dalvebex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void fieldReaderKeepsEmptyFieldsAndCountsWhatIsLeft() {
        A v = new A("A//x/", '/');
        assertEquals(4, v.A());
        assertEquals("A", v.C());
        assertEquals("", v.C());
        assertEquals(2, v.A());
        assertEquals("x", v.C());
        assertEquals("", v.C());
        assertFalse(v.B());
        assertNull(v.C());
    }

    @Test
    void hexEncodesAndDecodes() {
        assertEquals("00FF7F", H.B(new byte[] { 0, (byte)0xFF, 0x7F }));
        assertArrayEquals(new byte[] { 0, (byte)0xFF, 0x7F }, H.C("00ff7F"));
        assertEquals("0A", H.A(0x10A));
        assertEquals("41E9", H.E("A\u00E9"));
        assertEquals("<02>01/<03>", H.A((Object)"\u000201/\u0003"));
        assertThrows(IllegalArgumentException.class, () -> H.C("ABC"));
        assertThrows(IllegalArgumentException.class, () -> H.C("0G"));
    }
}
