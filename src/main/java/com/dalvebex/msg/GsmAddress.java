package com.dalvebex.msg;

/**
 * A GSM address with its type of number (1: international).
 */
public class GsmAddress extends Address {
    private int ton;

    public GsmAddress(int ton) {
        this.ton = ton;
    }

    public int getTON() {
        return ton;
    }
}
