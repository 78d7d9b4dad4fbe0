package com.torrotix.winapi;

/**
 * PROCESS_INFORMATION: the process and thread that CreateProcess opens, and their ids.
 */
public class ProcessInformation {

    private final Handle process = new Handle();

    private final Handle thread = new Handle();

    /** Set by native code. */
    private int processId;

    /** Set by native code. */
    private int threadId;

    public Handle getProcess() {
        return process;
    }

    public Handle getThread() {
        return thread;
    }

    public int getProcessId() {
        return processId;
    }

    public int getThreadId() {
        return threadId;
    }
}
