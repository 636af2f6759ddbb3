package com.elreria.jdun;

/**
 * The properties of a phone book entry.
 */
public class DialUpEntryProperties {
    private String phoneNumber;
    private DialUpDevice device;

    public DialUpEntryProperties(String phoneNumber, DialUpDevice device) {
        this.phoneNumber = phoneNumber;
        this.device = device;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return the device, null when none
     */
    public DialUpDevice getDevice() {
        return device;
    }
}
