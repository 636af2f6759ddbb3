package com.dalvebex.msg;

import java.util.Hashtable;

/**
 * A short message with the UCP extras: notification and XSer extra services.
 */
public class UcpMessage extends SmsMessage {
    private int notificationType;
    private String notificationAddress;
    private Hashtable extraServices = new Hashtable();

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationAddress() {
        return notificationAddress;
    }

    public void setNotificationAddress(String notificationAddress) {
        this.notificationAddress = notificationAddress;
    }

    public void setExtraService(short type, byte[] data) {
        extraServices.put(new Short(type), data);
    }

    /**
     * @return the extra services, Short type to byte[] data
     */
    Hashtable Q() {
        return extraServices;
    }
}
