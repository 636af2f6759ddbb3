package com.dalvebex.msg;

/**
 * A protocol data unit as a transport sends and receives it.
 */
public interface u {
    /** @return the frame as bytes */
    byte[] C();

    /** @return the transaction number */
    Object E();

    /** @return true for a response */
    boolean B();

    void D();

    /** @return the attachment */
    Object A();

    void A(Object attachment);

    boolean A(u tpdu);
}
