package com.torrotix.winapi;

/**
 * A FileTime passed by reference: an argument that a call fills.
 */
public class RefFileTime {

    public FileTime value;
}
