package com.torrotix.winapi;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Win32 HANDLE. Its value and open state are set by the native code of {@link WinApi}.
 */
public class Handle {

    /**
     * Read lock to use the handle, write lock to open or close it. A reader may re-enter.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** HANDLE value; set by native code. */
    private long value;

    /** Set by native code when the handle is opened or closed. */
    private boolean open;

    /**
     * Locks and returns the read lock.
     */
    public Lock lockRead() {
        Lock result = lock.readLock();
        result.lock();
        return result;
    }

    /**
     * Locks and returns the write lock.
     */
    public Lock lockWrite() {
        Lock result = lock.writeLock();
        result.lock();
        return result;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[0x" + Long.toHexString(value) + "]";
    }

    /**
     * Closes the handle if it is still open; handles should be closed explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (open) {
                WinApi.closeInFinalizer(this);
            }
        }
        finally {
            super.finalize();
        }
    }
}
