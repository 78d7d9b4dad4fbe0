package com.torrotix.winapi;

/**
 * A String passed by reference: an argument that a call fills.
 */
public class RefString {

    public String value;
}
