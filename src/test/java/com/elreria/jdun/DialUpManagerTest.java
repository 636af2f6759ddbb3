package com.elreria.jdun;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.HeadlessException;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

/**
 * Runs on the stand-in of stubs/jdun. The key check refuses every key, so the manager is made
 * without its constructor.
 */
class DialUpManagerTest {
    private DialUpManager dm = new ObjenesisStd().newInstance(DialUpManager.class);

    @BeforeEach
    void emptyPhoneBook() {
        String[] names = dm.getEntryNames();
        for (int i = 0; i < names.length; i++)
            assertTrue(dm.deleteEntry(names[i]));
    }

    @Test
    void keyCheckRefusesAfterStoringTheListener() {
        DialingNotification listener = (name, state, error) -> { };
        assertThrows(HeadlessException.class, () -> new DialUpManager(listener));
        assertSame(listener, DialUpManager.getNotification());
    }

    @Test
    void phoneBookEntries() {
        assertNull(dm.getDefaultEntry());
        assertEquals(0, dm.getEntryNames().length);
        assertTrue(dm.createEntry("first"));
        assertTrue(dm.createEntry("second", new DialUpEntryProperties("0800123", null)));
        assertFalse(dm.createEntry("first"));
        assertArrayEquals(new String[] { "first", "second" }, dm.getEntryNames());
        assertTrue(dm.hasEntry("second"));
        assertFalse(dm.renameEntry("first", "second"));
        assertFalse(dm.renameEntry("none", "third"));
        assertTrue(dm.renameEntry("first", "third"));
        assertFalse(dm.hasEntry("first"));
        assertEquals("third", dm.getDefaultEntry());
        assertTrue(dm.deleteEntry("third"));
        assertFalse(dm.deleteEntry("third"));
        assertEquals("second", dm.getDefaultEntry());
    }

    @Test
    void propertiesAndDevices() {
        DialUpDevice[] devices = dm.getDialUpDevices();
        assertEquals(2, devices.length);
        assertEquals("isdn", dm.getDialUpDevice("ISDN").getType());
        assertNull(dm.getDialUpDevice("x25"));
        DialUpDevice modem = dm.getDialUpDeviceModem();
        assertEquals("modem", modem.getType());
        dm.createEntry("office", new DialUpEntryProperties("0800123", modem));
        DialUpEntryProperties p = dm.getDialUpEntryProperties("office");
        assertEquals("0800123", p.getPhoneNumber());
        assertEquals(modem.getName(), p.getDevice().getName());
        assertEquals("modem", p.getDevice().getType());
        dm.createEntry("bare", new DialUpEntryProperties("1", null));
        assertNull(dm.getDialUpEntryProperties("bare").getDevice());
        assertNull(dm.getDialUpEntryProperties("none"));
        assertNull(dm.getDialUpEntryProperties(null));
    }

    @Test
    void synchronousDialConnectsAndHangsUp() {
        dm.createEntry("isp", new DialUpEntryProperties("0800123", dm.getDialUpDeviceModem()));
        assertFalse(dm.isConnected());
        assertFalse(dm.isInternetConnected());
        assertEquals("", dm.getPPPIPAddress("isp"));
        assertEquals(-1, dm.getStatisticDuration("isp"));
        assertEquals(0, dm.dialEntrySynchronous("isp", "jane", "secret"));
        assertTrue(dm.isEntryConnected("isp"));
        assertTrue(dm.isConnected());
        assertTrue(dm.isInternetConnected());
        assertEquals(28, dm.getEntryDialingState("isp"));
        assertTrue(dm.getPPPIPAddress("isp").startsWith("192.0.2."));
        assertEquals("192.0.2.1", dm.getPPPIPAddressServer("isp"));
        assertTrue(dm.getStatisticDuration("isp") >= 0);
        assertEquals(0, dm.getStatisticReceived("isp"));
        assertEquals(0, dm.getStatisticTransmitted("isp"));
        assertEquals("jane", dm.getUsername("isp"));
        assertEquals("secret", dm.getPassword("isp"));
        assertTrue(dm.hangUpEntry("isp"));
        assertFalse(dm.hangUpEntry("isp"));
        assertFalse(dm.isConnected());
        assertFalse(dm.isInternetConnected());
    }

    @Test
    void failingAndUnknownDials() {
        dm.createEntry("nonumber");
        assertEquals(678, dm.dialEntrySynchronous("nonumber"));
        assertFalse(dm.isEntryConnected("nonumber"));
        assertEquals(623, dm.dialEntrySynchronous("none"));
        assertFalse(dm.dialEntryAsynchronous("none"));
        assertEquals("No Error", dm.getErrorMessageForCode(0));
        assertNotNull(dm.getErrorMessageForCode(678));
        assertTrue(dm.getErrorMessageForCode(5).contains("5"));
    }

    @Test
    void asynchronousDialReportsStatesEndingInConnected() throws Exception {
        Vector states = new Vector();
        assertThrows(HeadlessException.class, () -> new DialUpManager((name, state, error) -> states.add(state)));
        dm.createEntry("isp", new DialUpEntryProperties("", null));
        assertTrue(dm.dialEntryAsynchronous("isp", "jane", "secret", "", "0800123"));
        for (int i = 0; i < 50 && !states.contains(28); i++)
            Thread.sleep(100);
        assertTrue(dm.isEntryConnected("isp"));
        assertTrue(states.size() > 1);
        assertEquals(28, states.lastElement());
        // dialled again without a hang-up, the new dial is not ended by the first one's completion
        states.clear();
        assertTrue(dm.dialEntryAsynchronous("isp", "jane", "secret", "", "0800123"));
        for (int i = 0; i < 50 && !states.contains(28); i++)
            Thread.sleep(100);
        assertTrue(dm.isEntryConnected("isp"));
        assertTrue(dm.hangUpEntry("isp"));
    }

    @Test
    void nonEntryDials() {
        String name = dm.dialNonEntrySynchronous("0800123", "jane", "secret");
        assertTrue(name.startsWith("UID"));
        assertTrue(dm.isNonEntryConnected(name));
        assertTrue(dm.getPPPIPAddressForNonEntry(name).startsWith("192.0.2."));
        assertTrue(dm.hangUpNonEntry(name));
        name = dm.dialNonEntryAsynchronous("0800123", "jane", "secret");
        assertTrue(name.startsWith("UID"));
        assertTrue(dm.hangUpNonEntry(name));
        assertNull(dm.dialNonEntrySynchronous("none", "jane", "secret"));
    }

    @Test
    void dialogsReturn() {
        dm.displayCreateEntryWindowSynchronous();
        dm.displayEditEntryWindowSynchronous("isp");
        dm.displayCreateEntryWindowAsynchronous();
        dm.displayEditEntryWindowAsynchronous("isp");
    }
}
