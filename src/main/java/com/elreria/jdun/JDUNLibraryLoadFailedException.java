package com.elreria.jdun;

/**
 * The native JDUN library could not be loaded.
 */
public class JDUNLibraryLoadFailedException extends LibraryLoadFailedException {
}
