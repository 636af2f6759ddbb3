package com.dalvebex.msg;

/**
 * Base of the SMS services.
 */
public abstract class SmsService {
}
