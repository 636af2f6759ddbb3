package com.dalvebex.util;

/**
 * Formatter for one value with a java.util.Formatter pattern such as "%02X".
 */
public class B {
    private String pattern;

    public B(String pattern) {
        this.pattern = pattern;
    }

    public String A(Object value) {
        return String.format(pattern, new Object[] { value });
    }
}
