/*
 * Receives each entry's dial progress from DialUpManager's notification threads.
 */
package com.elreria.jdun;

public interface DialingNotification {

    public void notifyDialingState(String entryName,int dialingState,int errorCode);

}
