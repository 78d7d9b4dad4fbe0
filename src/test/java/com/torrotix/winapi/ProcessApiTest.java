/*
 * Starts POSIX shell children through CreateProcess and checks arguments, environment, working
 * directory, suspension, termination, exit codes and tree kills. start wires the child's standard
 * output to a pipe and returns the read end. read then drains that pipe and closes it, after which
 * exitCode and close query and release the ProcessInformation handles. isRunning looks a
 * grandchild up in /proc, since the test holds no handle for it.
 */
package com.torrotix.winapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The process calls, through WinApi and the native library; the children are POSIX shells.
 */
public class ProcessApiTest {

    private static final int CREATE_SUSPENDED = 0x4;
    private static final int STARTF_USESTDHANDLES = 0x100;
    private static final int HANDLE_FLAG_INHERIT = 1;
    private static final int INFINITE = -1;
    private static final int WAIT_OBJECT_0 = 0;
    private static final int WAIT_TIMEOUT = 258;
    private static final int STILL_ACTIVE = 259;
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_BROKEN_PIPE = 109;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts a command line with its standard output on a pipe, and returns the read end. */
    private static Handle start(String commandLine, int creationFlags, String environment,
        String currentDirectory, ProcessInformation processInformation) throws WindowsException {
        Handle read = new Handle();
        Handle write = new Handle();
        // The pipe is made inheritable so the child gets the write end; the read end is then made
        // uninheritable so the child cannot hold it open.
        WinApi.CreatePipe(read, write, new SecurityAttributes(true), 0);
        WinApi.SetHandleInformation(read, HANDLE_FLAG_INHERIT, 0);
        StartupInfo startupInfo = new StartupInfo();
        startupInfo.flags = STARTF_USESTDHANDLES;
        startupInfo.stdOutput = write;
        // The parent's write end is closed even when CreateProcess fails; while the parent kept it
        // open, reads would never see ERROR_BROKEN_PIPE after the child exits.
        try {
            WinApi.CreateProcess(null, commandLine, null, null, true, creationFlags, environment,
                currentDirectory, startupInfo, processInformation);
        }
        finally {
            WinApi.CloseHandle(write);
        }
        return read;
    }

    /** Reads until the byte stop, or to the end of the pipe when stop is -1. */
    private static String read(Handle pipe, int stop) throws WindowsException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // One byte per read so reading can end exactly at the stop byte, such as the newline after
        // the grandchild's pid.
        byte[] buffer = new byte[1];
        RefInt count = new RefInt();
        try {
            // The do-while appends the stop byte before testing it, so it is part of the result.
            do {
                WinApi.ReadFile(pipe, buffer, 0, 1, count, null);
                text.write(buffer[0]);
            } while (buffer[0] != stop);
        }
        catch (WindowsException e) {
            // For stop -1 the loop normally ends on ERROR_BROKEN_PIPE, which is swallowed; any
            // other error propagates.
            if (e.getErrorCode() != ERROR_BROKEN_PIPE) {
                throw e;
            }
        }
        // The pipe is closed on both the stop-byte and broken-pipe paths, so callers must not
        // close it again.
        WinApi.CloseHandle(pipe);
        return new String(text.toByteArray(), UTF_8);
    }

    private static int exitCode(ProcessInformation processInformation) throws WindowsException {
        RefInt exitCode = new RefInt();
        // Before the process ends this yields STILL_ACTIVE rather than failing.
        WinApi.GetExitCodeProcess(processInformation.getProcess(), exitCode);
        return exitCode.value;
    }

    private static void close(ProcessInformation processInformation) throws WindowsException {
        WinApi.CloseHandle(processInformation.getProcess());
        WinApi.CloseHandle(processInformation.getThread());
    }

    /** Whether a process exists and is not a zombie. */
    private static boolean isRunning(int processId) throws IOException {
        try {
            String stat = Files.readString(Path.of("/proc/" + processId + "/stat"));
            // The state letter follows the last ')' and a space, since the command name in
            // parentheses may itself hold ')'; for 12 (sh) S 1 it gives S, and Z, a zombie, counts
            // as not running.
            return stat.charAt(stat.lastIndexOf(')') + 2) != 'Z';
        }
        catch (NoSuchFileException e) {
            // A missing /proc entry means the process is gone.
            return false;
        }
    }

    @Test
    public void childReportsArgumentsDirectoryAndEnvironment() throws Exception {
        ProcessInformation child = new ProcessInformation();
        String directory = folder.getRoot().getCanonicalPath();
        // After the command-line quoting is undone, the script sees a b as $0 and c"d as $1; FOO
        // comes only from the environment block, one entry ended by \0, and pwd is compared with
        // the canonical path.
        Handle output = start("/bin/sh -c \"printf '%s|' \\\"$0\\\" \\\"$1\\\" \\\"$FOO\\\"; pwd;"
            + " exit 3\" \"a b\" c\\\"d", 0, "FOO=x y\0", directory, child);

        // The output is read to its end before waiting, so the child never blocks on a full pipe.
        assertEquals("a b|c\"d|x y|" + directory + "\n", read(output, -1));
        assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(child.getProcess(), INFINITE));
        assertEquals(3, exitCode(child));
        close(child);
    }

    @Test
    public void suspendedChildRunsOnlyWhenResumed() throws Exception {
        ProcessInformation child = new ProcessInformation();
        Handle output = start("/bin/sh -c \"echo ran; exit 7\"", CREATE_SUSPENDED, null, null,
            child);

        // A suspended child cannot exit, so a 200 ms wait times out and its exit code reads
        // STILL_ACTIVE.
        assertEquals(WAIT_TIMEOUT, WinApi.WaitForSingleObject(child.getProcess(), 200));
        assertEquals(STILL_ACTIVE, exitCode(child));
        // ResumeThread returns the previous suspend count, 1 for a thread created suspended.
        assertEquals(1, WinApi.ResumeThread(child.getThread()));
        assertEquals("ran\n", read(output, -1));
        assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(child.getProcess(), INFINITE));
        assertEquals(7, exitCode(child));
        close(child);
    }

    @Test
    public void terminatedChildReportsTheGivenExitCode() throws Exception {
        ProcessInformation child = new ProcessInformation();
        // The output is never read, so the read end is closed at once.
        WinApi.CloseHandle(start("sleep 60", 0, null, null, child));

        // The 42 given to TerminateProcess becomes the child's exit code; the wait is capped at
        // 5000 ms.
        WinApi.TerminateProcess(child.getProcess(), 42);
        assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(child.getProcess(), 5000));
        assertEquals(42, exitCode(child));
        close(child);
    }

    @Test
    public void killProcessExEndsTheTreeOnlyWhenAsked() throws Exception {
        // Runs once killing the whole tree and once killing only the child.
        for (boolean tree : new boolean[] {true, false}) {
            ProcessInformation child = new ProcessInformation();
            // The shell backgrounds a sleep, prints its pid and waits, so the pid can be read up
            // to the newline while both processes live.
            Handle output = start("/bin/sh -c \"sleep 60 & echo $!; wait\"", 0, null, null, child);
            int grandchild = Integer.parseInt(read(output, '\n').trim());

            WinApi.KillProcessEx(child.getProcessId(), tree);
            assertEquals(WAIT_OBJECT_0, WinApi.WaitForSingleObject(child.getProcess(), 5000));
            // Gives the grandchild up to 500 polls of 10 ms, about 5 seconds, to vanish when the
            // tree is killed; with tree false the loop does not run.
            for (int i = 0; i < 500 && tree && isRunning(grandchild); i++) {
                Thread.sleep(10);
            }
            assertEquals(!tree, isRunning(grandchild));
            if (!tree) {
                // The grandchild that was left alive is killed directly so it does not outlast the
                // test.
                WinApi.KillProcessEx(grandchild, false);
            }
            close(child);
        }
    }

    @Test
    public void missingProgramAndOpenProcessInformationAreRefused() throws Exception {
        ProcessInformation child = new ProcessInformation();
        try {
            // A missing program fails with ERROR_FILE_NOT_FOUND and leaves the process Handle
            // closed.
            WinApi.CreateProcess(null, "no-such-program", null, null, false, 0, null, null,
                new StartupInfo(), child);
            fail();
        }
        catch (WindowsException e) {
            assertEquals(ERROR_FILE_NOT_FOUND, e.getErrorCode());
        }
        assertFalse(child.getProcess().isOpen());

        WinApi.CloseHandle(start("/bin/sh -c \"exit 0\"", 0, null, null, child));
        assertTrue(child.getProcess().isOpen());
        try {
            // Reusing a ProcessInformation whose process Handle is still open is refused with
            // IllegalArgumentException.
            WinApi.CreateProcess(null, "/bin/sh -c \"exit 0\"", null, null, false, 0, null, null,
                new StartupInfo(), child);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
        // The first child is waited for before its handles are closed.
        WinApi.WaitForSingleObject(child.getProcess(), INFINITE);
        close(child);
    }
}
