package com.dalvebex.util;

/**
 * Hex helpers.
 */
public class H {
    private static final String DIGITS = "0123456789ABCDEF";

    /**
     * Printable text for logs: each character below 0x20 is written as two hex digits in angle
     * brackets, so STX gives "&lt;02&gt;".
     */
    public static String A(Object o) {
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20)
                sb.append('<').append(A(c)).append('>');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The low byte as two upper-case hex digits.
     */
    public static String A(int i) {
        return "" + DIGITS.charAt((i >> 4) & 0x0F) + DIGITS.charAt(i & 0x0F);
    }

    /**
     * Bytes as upper-case hex, two digits a byte.
     */
    public static String B(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++)
            sb.append(A(b[i]));
        return sb.toString();
    }

    /**
     * The reverse of B.
     *
     * @throws IllegalArgumentException on odd length or a non-hex digit
     */
    public static byte[] C(String s) {
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("Odd length of hex string: " + s);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not a hex string: " + s);
            b[i] = (byte)((hi << 4) | lo);
        }
        return b;
    }

    /**
     * Each character's code (0 to 255) as two upper-case hex digits: UCP's IRA text encoding.
     */
    public static String E(String s) {
        StringBuffer sb = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++)
            sb.append(A(s.charAt(i)));
        return sb.toString();
    }
}
