package com.elreria.jdun;

/**
 * Creates an entry on the modem, lists the entries, dials, prints the connection and hangs up.
 */
public class DialUpExample {
    public static void main(String[] args) throws Exception {
        DialUpManager dm;
        try {
            dm = new DialUpManager((name, state, error) -> System.out.println(name + ": state " + state + ", error " + error));
        } catch (java.awt.HeadlessException e) {
            // The key check showed its dialog, which a machine without a display can not show.
            System.out.println("Invalid or missing JDUN Registration Key");
            return;
        }
        dm.createEntry("isp", new DialUpEntryProperties("0800123456", dm.getDialUpDeviceModem()));
        String[] names = dm.getEntryNames();
        for (int i = 0; i < names.length; i++)
            System.out.println("entry: " + names[i]);
        int result = dm.dialEntrySynchronous("isp", "user", "password");
        System.out.println("dial: " + result + " (" + dm.getErrorMessageForCode(result) + ")");
        System.out.println("state: " + dm.getEntryDialingState("isp"));
        System.out.println("address: " + dm.getPPPIPAddress("isp") + ", server " + dm.getPPPIPAddressServer("isp"));
        System.out.println("connected for " + dm.getStatisticDuration("isp") + " ms, sent "
            + dm.getStatisticTransmitted("isp") + ", received " + dm.getStatisticReceived("isp") + " bytes");
        System.out.println("hung up: " + dm.hangUpEntry("isp"));
    }
}
