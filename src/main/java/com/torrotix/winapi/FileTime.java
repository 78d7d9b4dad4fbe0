package com.torrotix.winapi;

/**
 * A FILETIME: 100-nanosecond intervals since January 1, 1601 (UTC).
 */
public final class FileTime {

    private final long value;

    public FileTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
