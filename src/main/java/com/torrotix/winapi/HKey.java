package com.torrotix.winapi;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A registry key (HKEY). Its value, open state and error code are set by the native code of
 * {@link WinApi}.
 */
public class HKey {

    /**
     * Read lock to use the key, write lock to open or close it. A reader may re-enter.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** HKEY value; set by native code. */
    long value;

    /** Set by native code when the key is opened or closed. */
    boolean open;

    /** Win32 error code left by a failed RegOpenKeyEx or RegCreateKeyEx. */
    private int errorCode;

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

    /**
     * @return the Win32 error code of the call that failed to open this key, or 0
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[0x" + Long.toHexString(value) + "]";
    }

    /**
     * Closes the key if it is still open; keys should be closed explicitly.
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
