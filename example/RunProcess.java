import com.torrotix.winapi.Handle;
import com.torrotix.winapi.ProcessInformation;
import com.torrotix.winapi.RefInt;
import com.torrotix.winapi.SecurityAttributes;
import com.torrotix.winapi.StartupInfo;
import com.torrotix.winapi.WinApi;
import com.torrotix.winapi.WindowsException;

/**
 * Runs the command line given as the first argument with its standard output on a pipe, prints
 * that output, then the exit code. The native library WinAPI is loaded from java.library.path.
 */
public class RunProcess {

    private static final int STARTF_USESTDHANDLES = 0x100;
    private static final int HANDLE_FLAG_INHERIT = 1;
    private static final int INFINITE = -1;
    private static final int ERROR_BROKEN_PIPE = 109;

    public static void main(String[] args) throws WindowsException {
        // Both ends are inheritable; the read end is then made not so, so that only the write
        // end reaches the child.
        Handle read = new Handle();
        Handle write = new Handle();
        WinApi.CreatePipe(read, write, new SecurityAttributes(true), 0);
        WinApi.SetHandleInformation(read, HANDLE_FLAG_INHERIT, 0);

        StartupInfo startupInfo = new StartupInfo();
        startupInfo.flags = STARTF_USESTDHANDLES;
        startupInfo.stdOutput = write;
        ProcessInformation child = new ProcessInformation();
        WinApi.CreateProcess(null, args[0], null, null, true, 0, null, null, startupInfo, child);
        WinApi.CloseHandle(write);

        // The pipe breaks when the child, the last writer, has closed its end.
        byte[] buffer = new byte[4096];
        RefInt count = new RefInt();
        try {
            while (true) {
                WinApi.ReadFile(read, buffer, 0, buffer.length, count, null);
                System.out.write(buffer, 0, count.value);
            }
        }
        catch (WindowsException e) {
            if (e.getErrorCode() != ERROR_BROKEN_PIPE) {
                throw e;
            }
        }
        WinApi.CloseHandle(read);

        RefInt exitCode = new RefInt();
        WinApi.WaitForSingleObject(child.getProcess(), INFINITE);
        WinApi.GetExitCodeProcess(child.getProcess(), exitCode);
        System.out.println("exit code " + exitCode.value);
        WinApi.CloseHandle(child.getProcess());
        WinApi.CloseHandle(child.getThread());
    }
}
