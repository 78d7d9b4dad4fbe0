package com.torrotix.winapi;

/**
 * A long passed by reference: an argument that a call fills.
 */
public class RefLong {

    public long value;
}
