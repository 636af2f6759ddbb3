package com.elreria.jdun;

/**
 * A library that DialUpManager needs could not be loaded.
 */
public class LibraryLoadFailedException extends Exception {
}
