package com.dalvebex.util;

/**
 * Marker type of the shared character set helper.
 */
public interface K {
}
