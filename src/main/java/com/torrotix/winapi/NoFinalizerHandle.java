package com.torrotix.winapi;

/**
 * A handle that its finalizer never closes, such as a standard handle.
 */
public class NoFinalizerHandle extends Handle {

    @Override
    protected void finalize() {
    }
}
