package com.elreria.jdun;

/**
 * A device that dials: a modem or an ISDN adapter.
 */
public class DialUpDevice {
    /** name */
    String a;
    /** type, such as "modem" */
    String b;

    public DialUpDevice(String name, String type) {
        this.a = name;
        this.b = type;
    }

    public String getName() {
        return a;
    }

    public String getType() {
        return b;
    }
}
