package com.torrotix.winapi;

/**
 * A pseudo handle, such as the one GetCurrentProcess returns; it is never closed.
 */
public class PseudoHandle extends Handle {
}
