package com.elreria.jdun;

/**
 * The native library could not load the remote access service.
 */
public class RASLibraryLoadFailedException extends LibraryLoadFailedException {
}
