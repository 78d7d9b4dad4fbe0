package com.torrotix.winapi;

/**
 * A failed Win32 call: its error code and the system's message for it.
 */
public class WindowsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public WindowsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
