package com.dalvebex.util;

import java.util.Vector;

/**
 * Field reader: splits a string at every separator and hands the fields out in order. Empty
 * fields are kept, so "A//x" gives "A", "" and "x".
 */
public class A {
    private Vector fields = new Vector();
    private int next;

    public A(String s, char separator) {
        int start = 0;
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            fields.addElement(s.substring(start, i));
            start = i + 1;
        }
        fields.addElement(s.substring(start));
    }

    /**
     * @return the number of fields not yet read
     */
    public int A() {
        return fields.size() - next;
    }

    /**
     * @return true while a field is left
     */
    public boolean B() {
        return next < fields.size();
    }

    /**
     * @return the next field, or null when none is left
     */
    public String C() {
        return B() ? (String)fields.elementAt(next++) : null;
    }
}
