package com.torrotix.winapi;

/**
 * STARTUPINFO: how CreateProcess sets up the new process. The standard handles are used when
 * {@code flags} holds STARTF_USESTDHANDLES.
 */
public class StartupInfo {

    /** dwFlags */
    public int flags;

    /** wShowWindow, used when {@code flags} holds STARTF_USESHOWWINDOW */
    public int showWindow;

    public Handle stdInput;

    public Handle stdOutput;

    public Handle stdError;
}
