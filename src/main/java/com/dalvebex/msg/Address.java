package com.dalvebex.msg;

/**
 * Base of message addresses.
 */
public abstract class Address {
}
