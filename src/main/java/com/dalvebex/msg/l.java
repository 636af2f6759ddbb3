package com.dalvebex.msg;

/**
 * Information kept with a pending operation.
 */
public interface l {
}
