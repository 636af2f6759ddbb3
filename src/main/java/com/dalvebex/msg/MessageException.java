package com.dalvebex.msg;

/**
 * A message that can not be encoded or sent.
 */
public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
