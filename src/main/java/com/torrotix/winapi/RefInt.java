package com.torrotix.winapi;

/**
 * A int passed by reference: an argument that a call fills.
 */
public class RefInt {

    public int value;
}
