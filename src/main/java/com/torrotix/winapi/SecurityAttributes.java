package com.torrotix.winapi;

/**
 * SECURITY_ATTRIBUTES: whether a returned handle can be inherited by child processes.
 */
public class SecurityAttributes {

    /** bInheritHandle; read by native code. */
    private final boolean inheritHandle;

    public SecurityAttributes(boolean inheritHandle) {
        this.inheritHandle = inheritHandle;
    }
}
