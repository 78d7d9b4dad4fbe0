package com.torrotix.winapi;

import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * Java wrapper for the Win32 api.
 */
public final class WinApi {

    /**
     * Static-only wrapper. Each public method checks its arguments before taking any lock. It
     * locks each Handle or HKey it touches: the read lock to use the handle and the write lock to
     * open or close it. It tests isOpen under that lock, then calls the native method of the same
     * name with a 0 suffix.
     */
    private static final Logger log = Logger.getLogger(WinApi.class);

    /**
     * Read once, when the class is initialized, so it must be set before WinApi is first used. The
     * value goes to System.load, which requires an absolute path to the library file.
     */
    public static final String DLL_PATH_PROPERTY = "com.torrotix.winapi.WinAPI.dllPath";

    static {
        if (log.isTraceEnabled()) {
            log.trace("Loading winapi native library");
        }
        String dllPath = System.getProperty(DLL_PATH_PROPERTY);
        if (dllPath == null) {
        	System.loadLibrary("WinAPI");
        }
        else {
        	System.load(dllPath);
        }
        if (log.isTraceEnabled()) {
            log.trace("Winapi native library loaded");
        }

        if (log.isTraceEnabled()) {
            log.trace("Initializing JNI IDs for winapi");
        }
        // Runs once, right after the library is bound and before any public method can be reached.
        initIDs();
        if (log.isTraceEnabled()) {
            log.trace("JNI IDs initialized");
        }
    }

    private static native void initIDs();

    /**
     * Only static methods; never instantiated.
     */
    private WinApi() {}

    /**
     * Creates an anonymous pipe, and returns a handle to the read and write
     * ends of the pipe.
     *
     * @param readPipe returns a handle to the read end of the pipe; must not
     *        be {@code null}; must not be open
     *
     * @param writePipe returns a handle to the write end of the pipe; must not
     *        be {@code null}; must not be open
     *
     * @param securityAttributes determines whether the returned handle can be
     *        inherited by child processes; may be {@code null}
     *
     * @param size requested size of the pipe in bytes, or 0 to use a system
     *        default size; must be >= 0
     */
    public static void CreatePipe(Handle readPipe, Handle writePipe,
        SecurityAttributes securityAttributes, int size)
        throws WindowsException {

        // All argument checks run before any lock is taken. A size of 0 is accepted and asks for
        // the system default.
        if (readPipe == null) {
            throw new NullPointerException("readPipe");
        }
        if (writePipe == null) {
            throw new NullPointerException("writePipe");
        }
        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }

        // Write locks, because both handles go from not open to open. isOpen is tested under the
        // same lock, so no other thread can open or close them between the check and the native
        // call. The read end is always locked before the write end.
        Lock readPipeLock = readPipe.lockWrite();
        try {
            if (readPipe.isOpen()) {
                throw new IllegalArgumentException("readPipe is open");
            }
            Lock writePipeLock = writePipe.lockWrite();
            try {
                if (writePipe.isOpen()) {
                    throw new IllegalArgumentException("writePipe is open");
                }

                if (log.isTraceEnabled()) {
                    log.trace("CreatePipe0");
                }
                CreatePipe0(readPipe, writePipe, securityAttributes, size);
                // The guard skips building the handle strings below when tracing is off.
                if (log.isTraceEnabled()) {
                    log.trace("CreatePipe0 returned");
                    log.trace("Read handle " + readPipe);
                    log.trace("Write handle " + writePipe);
                }
            }
            finally {
                writePipeLock.unlock();
            }
        }
        finally {
            readPipeLock.unlock();
        }
    }

    /**
     * Creates a new process and its primary thread.
     *
     * @param applicationName name of the application to be executed; may be
     *        {@code null}
     *
     * @param commandLine command line to be executed; may be {@code null}
     *
     * @param processAttributes determines whether the returned process handle
     *        can be inherited by child processes; may be {@code null}
     *
     * @param threadAttributes determines whether the returned thread handle
     *        can be inherited by child processes; may be {@code null}
     *
     * @param inheritHandles if {@code true}, each inheritable handle in the
     *        calling process is inherited by the new process
     *
     * @param creationFlags controls the priority class and the creation of
     *        the process
     *
     * @param environment pointer to an environment block for the new process;
     *        may be {@code null}
     *
     * @param currentDirectory full path to the current directory for the
     *        process; may be {@code null}
     *
     * @param startupInfo structure specifying the main window properties of
     *        the process; must not be {@code null}
     *
     * @param processInformation returns identifying information about the new
     *        process; must not be {@code null}; {@code process} and {@code
     *        thread} properties must not be {@code null} and must not be open
     */
    public static void CreateProcess(String applicationName, String commandLine,
        SecurityAttributes processAttributes,
        SecurityAttributes threadAttributes, boolean inheritHandles,
        int creationFlags, String environment, String currentDirectory,
        StartupInfo startupInfo, ProcessInformation processInformation)
        throws WindowsException {

        // applicationName and commandLine may each be null, but not both. The process and thread
        // handles inside processInformation must already exist and must not be open.
        if (startupInfo == null) {
            throw new NullPointerException("startupInfo");
        }
        if (processInformation == null) {
            throw new NullPointerException("processInformation");
        }
        if (applicationName == null && commandLine == null) {
            throw new IllegalArgumentException(
                "applicationName == null && commandLine == null");
        }
        Handle processHandle = processInformation.getProcess();
        Handle threadHandle = processInformation.getThread();
        if (processHandle == null) {
            throw new NullPointerException("processInformation.process");
        }
        if (threadHandle == null) {
            throw new NullPointerException("processInformation.thread");
        }

        // NUL terminate strings
        applicationName = createNulTerminatedString(applicationName);
        // environment is not passed through createNulTerminatedString; it reaches native code as
        // given.
        commandLine = createNulTerminatedString(commandLine);
        currentDirectory = createNulTerminatedString(currentDirectory);

        // Write locks for the same reason as CreatePipe, taken in a fixed order: process handle
        // first, then thread handle. The strings were already terminated above, outside the locks.
        Lock processLock = processHandle.lockWrite();
        try {
            if (processHandle.isOpen()) {
                throw new IllegalArgumentException(
                    "processInformation.process is open");
            }
            Lock threadLock = threadHandle.lockWrite();
            try {
                if (threadHandle.isOpen()) {
                    throw new IllegalArgumentException(
                        "processInformation.thread is open");
                }

                if (log.isTraceEnabled()) {
                    log.trace("CreateProcess0");
                }
                CreateProcess0(applicationName, commandLine,
                    processAttributes,
                    threadAttributes, inheritHandles, creationFlags,
                    environment, currentDirectory, startupInfo,
                    processInformation);
                if (log.isTraceEnabled()) {
                    log.trace("CreateProcess0 returned");
                }
            }
            finally {
                threadLock.unlock();
            }
        }
        finally {
            processLock.unlock();
        }
    }

    /**
     * Creates or opens an object or an I/O device, and returns a handle that
     * can be used to access it.
     *
     * @param fileName name of the object to be created or opened
     *
     * @param desiredAccess requested access to the object
     *
     * @param shareMode requested sharing mode of the object
     *
     * @param securityAttributes determines whether the returned handle can be
     *        inherited by child processes; may be {@code null}
     *
     * @param creationDisposition action to take on files that exist or do
     *        not exist
     *
     * @param flagsAndAttributes file attributes and flags
     *
     * @param templateFile handle with GENERIC_READ that specifies an
     *        attribute template for the object to be created; may be {@code
     *        null}
     *
     * @param lastError [output] returns the value of {@code GetLastError()}
     *
     * @return handle to the object, valid only if {@link
     *         Handle#isOpen()} returns {@code true}, or an error code stored
     *         in {@code lastError}; never {@code null}
     */
    public static Handle CreateFile(String fileName, int desiredAccess,
        int shareMode, SecurityAttributes securityAttributes,
        int creationDisposition, int flagsAndAttributes, Handle templateFile,
        RefInt lastError) throws WindowsException {

        if (fileName == null) {
            throw new NullPointerException("fileName");
        }

        // NUL terminate strings
        fileName = createNulTerminatedString(fileName);

        // The handle is returned even when the native call fails. Callers tell success from
        // failure by isOpen and read the error code from lastError. It is filled under its write
        // lock, like every other change to a handle's open state.
        Handle result = new Handle();
        Lock lock = result.lockWrite();
        try {
            if (log.isTraceEnabled()) {
                log.trace("CreateFile0");
            }
            CreateFile0(fileName, desiredAccess, shareMode, securityAttributes,
                        creationDisposition, flagsAndAttributes, templateFile,
                        result, lastError);
            if (log.isTraceEnabled()) {
                log.trace("CreateFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Creates a new directory.
     *
     * @param pathName path to the directory to create
     *
     * @param securityAttributes security attributes to obtain for the new
     *        directory, or {@code null}
     */
    public static void CreateDirectory(String pathName, SecurityAttributes
        securityAttributes) throws WindowsException {
        if (pathName == null) {
            throw new NullPointerException("pathName");
        }

        // NUL terminate strings
        pathName = createNulTerminatedString(pathName);

        if (log.isTraceEnabled()) {
            log.trace("CreateDirectory0");
        }
        // No Handle is involved, so no lock is taken; only the path is checked and terminated.
        CreateDirectory0(pathName, securityAttributes);
        if (log.isTraceEnabled()) {
            log.trace("CreateDirectory0 returned");
        }
    }

    /**
     * Terminates a process, passing the specified exit code to the
     * operating system.
     *
     * @param process handle to the process to terminate; must not be
     *        {@code null}
     *
     * @param exitCode exit code for the process and all threads; ignored if
     *        the process has already terminated
     */
    public static void TerminateProcess(Handle process, int exitCode)
        throws WindowsException {

        if (process == null) {
            throw new NullPointerException("process");
        }

        // A write lock even though the handle stays open. Every other call on this handle is
        // excluded until the native call returns.
        Lock lock = process.lockWrite();
        try {
            if (!process.isOpen()) {
                throw new IllegalArgumentException(
                    "process handle is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("TerminateProces0");
            }
            TerminateProcess0(process, exitCode);
            if (log.isTraceEnabled()) {
                log.trace("TerminateProcess0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Reads data from the specified file or input/output (I/O) device.
     * Reads occur at the position specified by the file pointer if supported
     * by the device.
     * <p>
     * This operation is not atomic. In addition, reading from or writing to a
     * file is not serialized. If an application needs to read from or write to
     * the same file simultaneously, it should employ external synchronization
     * of the operations.
     *
     * @param file handle to the file to be read; must not be {@code null} and
     *        must have been created with read access
     *
     * @param buffer buffer that receives the data read from the file; must
     *        not be {@code null}
     *
     * @param bufferOffset offset within {@code buffer} at which data should
     *        be stored; must be >= 0
     *
     * @param numberOfBytesToRead number of bytes to be read from the file;
     *        must be >=0, and {@code numberOfBytesToRead + bufferOffset} must
     *        be <= {@code buffer.length}
     *
     * @param numberOfBytesRead [output] number of bytes read by the call;
     *        must not be {@code null}
     *
     * @param overlapped must be {@code null}; asynchronous (overlapped) read
     *        operations are not supported
     */
    public static void ReadFile(Handle file, byte[] buffer, int bufferOffset,
        int numberOfBytesToRead, RefInt numberOfBytesRead,
        Overlapped overlapped) throws WindowsException {

        if (file == null) {
            throw new NullPointerException("file");
        }
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }
        if (bufferOffset < 0) {
            throw new IndexOutOfBoundsException("bufferOffset < 0");
        }
        if (numberOfBytesToRead < 0) {
            throw new IndexOutOfBoundsException("numberOfBytesToRead < 0");
        }
        // Subtracts instead of adding so large values cannot overflow. With offset 1 and a count
        // of Integer.MAX_VALUE, the sum would wrap negative and pass, but the difference does not.
        // For a 10-byte buffer at offset 4, at most 6 bytes are allowed.
        if (numberOfBytesToRead > buffer.length - bufferOffset) {
            throw new IndexOutOfBoundsException(
                "numberOfBytesToRead + bufferOffset > buffer.length");
        }
        // Together with the next check, this means numberOfBytesRead must be non-null. A null with
        // no overlapped fails here, and any overlapped fails next.
        if (numberOfBytesRead == null && overlapped == null) {
            throw new IllegalArgumentException(
                "numberOfBytesRead == null && overlapped == null");
        }
        if (overlapped != null) {
            throw new UnsupportedOperationException(
                "asynchronous io unsupported");
        }

        // Only the read lock, because reading does not change whether the handle is open. The lock
        // is held across the native call, so a close, which needs the write lock, waits until the
        // read returns.
        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) {
                throw new IllegalArgumentException("file is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("ReadFile0");
            }
            ReadFile0(file, buffer, bufferOffset, numberOfBytesToRead,
                numberOfBytesRead, overlapped);
            if (log.isTraceEnabled()) {
                log.trace("ReadFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Write data to the specified file or input/output (I/O) device.
     * Writes occur at the position specified by the file pointer if supported
     * by the device.
     * <p>
     * This operation is not atomic. In addition, reading from or writing to a
     * file is not serialized. If an application needs to read from or write to
     * the same file simultaneously, it should employ external synchronization
     * of the operations.
     *
     * @param file handle to the file to be written; must not be {@code null}
     *        and must have been created with write access
     *
     * @param buffer buffer containing the data to be written to the file;
     *        must not be {@code null}
     *
     * @param bufferOffset offset within {@code buffer} at which data should
     *        be read; must be >= 0
     *
     * @param numberOfBytesToWrite number of bytes to be written to the file;
     *        must be >=0, and {@code numberOfBytesToWrite + bufferOffset} must
     *        be <= {@code buffer.length}
     *
     * @param numberOfBytesWritten [output] the number of bytes written by the
     *        call; must not be {@code null}
     *
     * @param overlapped must be {@code null}; asynchronous (overlapped) write
     *        operations are not supported
     */
    public static void WriteFile(Handle file, byte[] buffer, int bufferOffset,
        int numberOfBytesToWrite, RefInt numberOfBytesWritten,
        Overlapped overlapped) throws WindowsException {

        if (file == null) {
            throw new NullPointerException("file");
        }
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }
        if (bufferOffset < 0) {
            throw new IndexOutOfBoundsException("bufferOffset < 0");
        }
        if (numberOfBytesToWrite < 0) {
            throw new IndexOutOfBoundsException("numberOfBytesToWrite < 0");
        }
        // Subtracts instead of adding for the same overflow reason as ReadFile. A 10-byte buffer
        // at offset 4 allows at most 6 bytes.
        if (numberOfBytesToWrite > buffer.length - bufferOffset) {
            throw new IndexOutOfBoundsException(
                "numberOfBytesToWrite + bufferOffset > buffer.length");
        }
        // As in ReadFile, these two checks together require numberOfBytesWritten to be non-null.
        if (numberOfBytesWritten == null && overlapped == null) {
            throw new IllegalArgumentException(
                "numberOfBytesWritten == null && overlapped == null");
        }
        if (overlapped != null) {
            throw new UnsupportedOperationException(
                "asynchronous io unsupported");
        }

        // Also only the read lock. The lock guards the handle's open state, not the file contents,
        // so concurrent writes to one file are not serialized here.
        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) {
                throw new IllegalArgumentException("file is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("WriteFile0");
            }
            WriteFile0(file, buffer, bufferOffset, numberOfBytesToWrite,
                numberOfBytesWritten, overlapped);
            if (log.isTraceEnabled()) {
                log.trace("WriteFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Closes an open object handle. Pseudo handles and handles that are not
     * open are left untouched.
     *
     * @param handle handle to be closed; must not be {@code null}
     */
    public static void CloseHandle(Handle handle)
        throws WindowsException {

        if (handle == null) {
            throw new NullPointerException("handle");
        }

        if (handle instanceof PseudoHandle) {
            // the pseudo-handle is a constant with no resources to release
            return;
        }

        // Write lock, because closing changes isOpen. A handle that is already closed, or was
        // never opened, is skipped, so closing twice does nothing.
        Lock lock = handle.lockWrite();
        try {
            if (handle.isOpen()) {
                if (log.isTraceEnabled()) {
                    log.trace("CloseHandle0");
                }
                CloseHandle0(handle);
                if (log.isTraceEnabled()) {
                    log.trace("CloseHandle0 returned");
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Creates a new directory entry for a file using a hard link.
     */
    public static void CreateHardLink(String fileName,
        String existingFileName) throws WindowsException {
        if (fileName == null) {
            throw new NullPointerException("fileName");
        }
        if (existingFileName == null) {
            throw new NullPointerException("existingFileName");
        }

        // NUL terminate strings
        fileName = createNulTerminatedString(fileName);
        existingFileName = createNulTerminatedString(existingFileName);

        if (log.isTraceEnabled()) {
            log.trace("CreateHardLink0");
        }
        // Both names are required and terminated; no handle lock is involved.
        CreateHardLink0(fileName, existingFileName);
        if (log.isTraceEnabled()) {
            log.trace("CreateHardLink0 returned");
        }
    }

    public static void CreateSymbolicLink(String symlinkFileName,
        String targetFileName, int flags) throws WindowsException {
        if (symlinkFileName == null) {
            throw new NullPointerException("symlinkFileName");
        }
        if (targetFileName == null) {
            throw new NullPointerException("targetFileName");
        }

        // NUL terminate strings
        symlinkFileName = createNulTerminatedString(symlinkFileName);
        targetFileName = createNulTerminatedString(targetFileName);

        if (log.isTraceEnabled()) {
            log.trace("CreateSymbolicLink0");
        }
        // flags are passed through unchecked; both names must be non-null.
        CreateSymbolicLink0(symlinkFileName, targetFileName, flags);
        if (log.isTraceEnabled()) {
            log.trace("CreateSymbolicLink0 returned");
        }
    }

    /**
     * Sets certain properties of an object handle.
     */
    public static void SetHandleInformation(Handle object, int mask,
        int flags) throws WindowsException {
        if (object == null) {
            throw new NullPointerException("object");
        }

        // Read lock: the handle's flags change, but not whether it is open.
        Lock lock = object.lockRead();
        try {
            if (!object.isOpen()) {
                throw new IllegalArgumentException("object is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("SetHandleInformation0");
            }
            SetHandleInformation0(object, mask, flags);
            if (log.isTraceEnabled()) {
                log.trace("SetHandleInformation0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Retrieves the termination status of the specified process.
     *
     * @param process handle to the process; must not be {@code null}
     *
     * @param exitCode [output] an integer to receive the process termination
     *        status; must not be {@code null}
     */
    public static void GetExitCodeProcess(Handle process, RefInt exitCode)
        throws WindowsException {

        if (process == null) {
            throw new NullPointerException("process");
        }
        if (exitCode == null) {
            throw new NullPointerException("exitCode");
        }

        // Read lock: querying does not change the handle's open state.
        Lock lock = process.lockRead();
        try {
            if (!process.isOpen()) {
                throw new IllegalArgumentException(
                    "process handle is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("GetExitCodeProcess0");
            }
            GetExitCodeProcess0(process, exitCode);
            if (log.isTraceEnabled()) {
                log.trace("GetExitCodeProcess0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static void GetHandleInformation(Handle object, RefInt flags)
        throws WindowsException {
        if (object == null) {
            throw new NullPointerException("object");
        }
        if (flags == null) {
            throw new NullPointerException("flags");
        }

        Lock lock = object.lockRead();
        try {
            if (!object.isOpen()) {
                throw new IllegalArgumentException("object is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("GetHandleInformation0");
            }
            GetHandleInformation0(object, flags);
            if (log.isTraceEnabled()) {
                log.trace("GetHandleInformation0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static Handle GetStdHandle(int stdHandle)
        throws WindowsException {

        Handle handle = new NoFinalizerHandle();
        Lock lock = handle.lockWrite();
        try {
            if (log.isTraceEnabled()) {
                log.trace("GetStdHandle0");
            }
            GetStdHandle0(stdHandle, handle);
            if (log.isTraceEnabled()) {
                log.trace("GetStdHandle0 returned");
            }
            if (log.isDebugEnabled()) {
                // The guard also avoids building the concatenated message when debug output is
                // off.
                log.debug("GetStdHandle(" + stdHandle + ")=" + handle);
            }
        }
        finally {
            lock.unlock();
        }

        // Read after unlocking. The handle is still local to this method, so no other thread can
        // change it in between. Callers must null-check the result.
        if (!handle.isOpen()) {
            // callers receive null instead of a handle that is not open
            return null;
        }

        return handle;
    }

    public static void DuplicateHandle(Handle sourceProcessHandle,
        Handle sourceHandle, Handle targetProcessHandle, Handle targetHandle,
        int desiredAccess, boolean inheritHandle, int options)
        throws WindowsException {

        if (sourceProcessHandle == null) {
            throw new NullPointerException("sourceProcessHandle");
        }
        if (sourceHandle == null) {
            throw new NullPointerException("sourceHandle");
        }
        if (targetProcessHandle == null) {
            throw new NullPointerException("targetProcessHandle");
        }
        if (targetHandle == null) {
            throw new NullPointerException("targetHandle");
        }

        // Locks are taken in argument order. Only the target, which goes from not open to open,
        // takes the write lock. Other code that locks two of these handles together should take
        // them in the same order.
        Lock sourceProcessLock = sourceProcessHandle.lockRead();
        try {
            if (!sourceProcessHandle.isOpen()) {
                throw new IllegalArgumentException(
                    "sourceProcessHandle is not open");
            }
            Lock sourceLock = sourceHandle.lockRead();
            try {
                if (!sourceHandle.isOpen()) {
                    throw new IllegalArgumentException(
                        "sourceHandle is not open");
                }
                Lock targetProcessLock = targetProcessHandle.lockRead();
                try {
                    if (!targetProcessHandle.isOpen()) {
                        throw new IllegalArgumentException(
                            "targetProcessHandle is not open");
                    }
                    Lock targetLock = targetHandle.lockWrite();
                    try {
                        if (targetHandle.isOpen()) {
                            throw new IllegalArgumentException(
                                "targetHandle is open");
                        }

                        if (log.isTraceEnabled()) {
                            log.trace("DuplicateHandle0");
                        }
                        DuplicateHandle0(sourceProcessHandle, sourceHandle,
                            targetProcessHandle, targetHandle, desiredAccess,
                            inheritHandle, options);
                        if (log.isTraceEnabled()) {
                            log.trace("DuplicateHandle0 returned");
                        }
                    }
                    finally {
                        targetLock.unlock();
                    }
                }
                finally {
                    targetProcessLock.unlock();
                }
            }
            finally {
                sourceLock.unlock();
            }
        }
        finally {
            sourceProcessLock.unlock();
        }
    }

    public static Handle GetCurrentProcess() {
        // CloseHandle and closeInFinalizer both return early for a PseudoHandle, so this handle is
        // never passed to CloseHandle0.
        Handle handle = new PseudoHandle();
        Lock lock = handle.lockWrite();
        try {
            if (log.isTraceEnabled()) {
                log.trace("GetCurrentProcess0");
            }
            GetCurrentProcess0(handle);
            if (log.isTraceEnabled()) {
                log.trace("GetCurrentProcess0 returned");
            }
        } finally {
            lock.unlock();
        }
        return handle;
    }

    public static int WaitForSingleObject(Handle handle, int milliseconds) throws WindowsException {
    	if (handle == null) {
    		throw new NullPointerException("handle");
    	}
    	Lock lock = handle.lockRead();
		try {
			if (!handle.isOpen()) {
				throw new IllegalArgumentException("handle is not open");
			}
            if (log.isTraceEnabled()) {
                log.trace("WaitForSingleObject0");
            }
			// The read lock is held for the whole wait. A CloseHandle on the same handle blocks
			// until the wait returns or times out.
			int ret = WaitForSingleObject0(handle, milliseconds);
			if (log.isTraceEnabled()) {
				log.trace("WaitForSingleObject0 returned");
			}
			return ret;
		}
		finally {
			lock.unlock();
		}
    }

    /**
     * Moves the end of the specified file to the current position of the file
     * pointer. This function is used to truncate or extend a file. If the file
     * is extended, the contents of the file between the old end of the file
     * and the new end of the file are not defined.
     *
     * @param file the file to be changed; must not be {@code null} and must
     *        have been opened with GENERIC_WRITE
     */
    public static void SetEndOfFile(Handle file)
        throws WindowsException {

        if (file == null) {
            throw new NullPointerException("file");
        }

        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) {
                throw new IllegalArgumentException("file is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("SetEndOfFile0");
            }
            SetEndOfFile0(file);
            if (log.isTraceEnabled()) {
                log.trace("SetEndOfFile0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Moves the file pointer of the specified file.
     *
     * @param file the file to be changed; must not be {@code null} and must
     *        have been opened for other than asynchronous access
     *
     * @param distanceToMove the number of bytes to move the file pointer
     *
     * @param newFilePointer [output] receives the new file pointer or zero;
     *        may be {@code null}
     *
     * @param moveMethod indicates how the file pointer is to be moved
     */
    public static void SetFilePointerEx(Handle file, long distanceToMove,
        RefLong newFilePointer, int moveMethod) throws WindowsException {

        if (file == null) {
            throw new NullPointerException("file");
        }

        Lock lock = file.lockRead();
        try {
            if (!file.isOpen()) {
                throw new IllegalArgumentException("file is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("SetFilePointerEx0");
            }
            // newFilePointer is passed through as given and may be null.
            SetFilePointerEx0(file, distanceToMove, newFilePointer, moveMethod);
            if (log.isTraceEnabled()) {
                log.trace("SetFilePointerEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Forcebly terminates the specified process.
     *
     * @param processId the process identifier
     *
     * @param tree if true, forcebly terminates the entire process tree
     *        rooted at the specified process, otherwise terminates only the
     *        specified process
     */
    public static void KillProcessEx(int processId, boolean tree)
        throws WindowsException {

        // Works on a process id rather than a Handle, so there is nothing to lock or test for
        // isOpen.
        if (log.isTraceEnabled()) {
            log.trace("KillProcessEx0");
        }
        KillProcessEx0(processId, tree);
        if (log.isTraceEnabled()) {
            log.trace("KillProcessEx0 returned");
        }
    }

    /**
     * Close an open registry key or a predefined registry key.
     *
     * @param hkey key to be closed or a predefined registry key; must not be
     *        {@code null}
     */
    public static void RegCloseKey(HKey hkey) throws WindowsException {

        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        if (hkey instanceof PredefinedHKey) {
            // PredefinedHKey instances hold static handle and
            // should never be closed
            return;
        }

        // Write lock, because closing changes isOpen. A key that is not open is skipped, so
        // closing twice does nothing.
        Lock lock = hkey.lockWrite();
        try {
            if (hkey.isOpen()) {
                if (log.isTraceEnabled()) {
                    log.trace("RegCloseKey0");
                }
                RegCloseKey0(hkey);
                if (log.isTraceEnabled()) {
                    log.trace("RegCloseKey0 returned");
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Opens the specified registry key.
     *
     * @param hkey handle to an open registry key or a predefined registry key
     *        handle; must not be {@code null}
     *
     * @param subKey name of the subkey to open; may be {@code null}
     *
     * @param samDesired desired registry access mask
     *
     * @return an open key or an error code; never {@code null}
     */
    public static HKey RegOpenKeyEx(HKey hkey, String subKey, int samDesired)
        throws WindowsException {

        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        // Returned even if opening fails. Callers check isOpen on the result. It is created before
        // hkey is locked.
        HKey result = new HKey();

        // NUL terminate strings
        subKey = createNulTerminatedString(subKey);

        // hkey is only used, so it takes the read lock. The new key takes the write lock inside
        // it, because native code fills it in.
        Lock hkeyLock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }
            Lock resultLock = result.lockWrite();
            try {
                if (log.isTraceEnabled()) {
                    log.trace("RegOpenKeyEx0");
                }
                RegOpenKeyEx0(hkey, subKey, samDesired, result);
                if (log.isTraceEnabled()) {
                    log.trace("RegOpenKeyEx0 returned");
                }
            }
            finally {
                resultLock.unlock();
            }
        }
        finally {
            hkeyLock.unlock();
        }
        return result;
    }


    /**
     * Retrieves the type and data of a specified value name.
     *
     * @param hkey handle to an open Registry key; must not be {@code null}
     *        and must have been opened with KEY_QUERY_VALUE access
     *
     * @param valueName name of the registry value; may be {@code null}
     *
     * @param type [output] receives one of the Registry Value Types
     *
     * @return copy of the value data retrieved from the Registry
     */
    public static byte[] RegQueryValueEx(HKey hkey, String valueName,
        RefInt type) throws WindowsException {

        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        byte[] buffer;
        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            RefInt count = new RefInt();
            valueName = createNulTerminatedString(valueName);

            // attempt to read value; if buffer it too small try again with
            // greater size
            count.value = RegQueryValueExSize(hkey, valueName, null);
            // The size probe above took this key's read lock again while this thread already held
            // it. The lock from lockRead must therefore let a reader re-enter.
            boolean bufferFilled;
            // Each pass allocates exactly count.value bytes. The loop ends only when
            // RegQueryValueEx0 reports the buffer filled, so a retry uses whatever size the
            // previous native call left in count. type is filled here; the probe passed null for
            // it.
            do {
                buffer = new byte[count.value];

                if (log.isTraceEnabled()) {
                    log.trace("RegQueryValueEx0");
                }
                bufferFilled = RegQueryValueEx0(hkey, valueName, type,
                    buffer, count);
                if (log.isTraceEnabled()) {
                    log.trace("RegQueryValueEx0 returned");
                }
            } while (!bufferFilled);
        }
        finally {
            lock.unlock();
        }
        return buffer;
    }

    /**
     * Calls the native method with a null buffer and returns the size it left in count. type may
     * be null.
     */
    public static int RegQueryValueExSize(HKey hkey, String valueName,
        RefInt type) throws WindowsException {
        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        RefInt count = new RefInt();

        // NUL terminate
        valueName = createNulTerminatedString(valueName);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            // call without a buffer to retrieve the required size
            if (log.isTraceEnabled()) {
                log.trace("RegQueryValueEx0");
            }
            RegQueryValueEx0(hkey, valueName, type, null, count);
            if (log.isTraceEnabled()) {
                log.trace("RegQueryValueEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }
        return count.value;
    }

    public static byte[] RegEnumValue(HKey hkey, int index,
        RefString valueName, RefInt type) throws WindowsException {
        if (hkey == null) {
            throw new NullPointerException("hkey");
        }
        if (valueName == null) {
            throw new NullPointerException("valueName");
        }

        byte[] buffer;
        RefInt count = new RefInt();

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            // attempt to read value; if buffer it too small try again with
            // greater size
            count.value = RegEnumValueSize(hkey, index, valueName, null);
            // As in RegQueryValueEx, the probe re-enters the read lock this thread already holds.
            // valueName is handed to both the probe and the fetch.
            boolean bufferFilled;
            do {
                // A negative size ends with a null result. It is tested before every allocation,
                // so it also applies after a retry. The finally block still releases the lock on
                // this early return.
                if (count.value < 0) {
                    return null;
                }
                buffer = new byte[count.value];

                if (log.isTraceEnabled()) {
                    log.trace("RegEnumValue0");
                }
                bufferFilled = RegEnumValue0(hkey, index, valueName, type,
                    buffer, count);
                if (log.isTraceEnabled()) {
                    log.trace("RegEnumValue0 returned");
                }
            } while (!bufferFilled);
        }
        finally {
            lock.unlock();
        }
        return buffer;
    }

    /**
     * Same probe as RegQueryValueExSize, for the value at index. valueName must be non-null
     * because the native call fills it.
     */
    public static int RegEnumValueSize(HKey hkey, int index,
        RefString valueName, RefInt type) throws WindowsException {
        if (hkey == null) {
            throw new NullPointerException("hkey");
        }
        if (valueName == null) {
            throw new NullPointerException("valueName");
        }

        RefInt count = new RefInt();

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            // call without a buffer to retrieve the required size
            if (log.isTraceEnabled()) {
                log.trace("RegEnumValue0");
            }
            RegEnumValue0(hkey, index, valueName, type, null, count);
            if (log.isTraceEnabled()) {
                log.trace("RegEnumValue0 returned");
            }
        }
        finally {
            lock.unlock();
        }
        return count.value;
    }

    public static String RegEnumKeyEx(HKey hkey, int index,
        RefFileTime lastWriteTime) throws WindowsException {

        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        // The native call gets null when the caller passes no lastWriteTime. The raw long is
        // wrapped in a FileTime only after the lock is released.
        RefLong refLastWriteTime = new RefLong();
        String result;
        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("RegEnumKeyEx0");
            }
            result = RegEnumKeyEx0(hkey, index,
                lastWriteTime != null ? refLastWriteTime : null);
            if (log.isTraceEnabled()) {
                log.trace("RegEnumKeyEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }
        if (lastWriteTime != null) {
            lastWriteTime.value = new FileTime(refLastWriteTime.value);
        }
        return result;
    }

    public static void RegSetValueEx(HKey hkey, String valueName, int type,
        byte[] data) throws WindowsException {
        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        // NUL terminate
        valueName = createNulTerminatedString(valueName);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("RegSetValueEx0");
            }
            // data is passed through as given. valueName may be null and then reaches native code
            // as null.
            RegSetValueEx0(hkey, valueName, type, data);
            if (log.isTraceEnabled()) {
                log.trace("RegSetValueEx0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static void RegDeleteValue(HKey hkey, String valueName)
        throws WindowsException {
        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        // NUL terminate
        valueName = createNulTerminatedString(valueName);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("RegDeleteValue0");
            }
            RegDeleteValue0(hkey, valueName);
            if (log.isTraceEnabled()) {
                log.trace("RegDeleteValue0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static void RegDeleteKey(HKey hkey, String subKey)
        throws WindowsException {
        if (hkey == null) {
            throw new NullPointerException("hkey");
        }
        // Unlike RegOpenKeyEx, a null subKey is rejected here.
        if (subKey == null) {
            throw new NullPointerException("subKey");
        }

        // NUL terminate
        subKey = createNulTerminatedString(subKey);

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("RegDeleteKey0");
            }
            RegDeleteKey0(hkey, subKey);
            if (log.isTraceEnabled()) {
                log.trace("RegDeleteKey0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static void RegFlushKey(HKey hkey) throws WindowsException {

        if (hkey == null) {
            throw new NullPointerException("hkey");
        }

        Lock lock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("RegFlushKey0");
            }
            RegFlushKey0(hkey);
            if (log.isTraceEnabled()) {
                log.trace("RegFlushKey0 returned");
            }
        }
        finally {
            lock.unlock();
        }
    }

    public static HKey RegCreateKeyEx(HKey hkey, String subKey, int options,
        int samDesired, SecurityAttributes securityAttributes,
        RefInt disposition) throws WindowsException {

        if (hkey == null) {
            throw new NullPointerException("hkey");
        }
        if (subKey == null) {
            throw new NullPointerException("subKey");
        }

        // NUL terminate
        subKey = createNulTerminatedString(subKey);

        HKey result = new HKey();

        // Same locking as RegOpenKeyEx: read lock on the parent key, write lock on the new key.
        // The result is returned whatever the native call left in it.
        Lock hkeyLock = hkey.lockRead();
        try {
            if (!hkey.isOpen()) {
                throw new IllegalArgumentException("hkey is not open");
            }
            Lock resultLock = result.lockWrite();
            try {
                if (log.isTraceEnabled()) {
                    log.trace("RegCreateKeyEx0");
                }
                RegCreateKeyEx0(hkey, subKey, options, samDesired,
                    securityAttributes, disposition, result);
                if (log.isTraceEnabled()) {
                    log.trace("RegCreateKeyEx0 returned");
                }
            }
            finally {
                resultLock.unlock();
            }
        }
        finally {
            hkeyLock.unlock();
        }
        return result;
    }

    public static int ResumeThread(Handle handle) throws WindowsException {

        if (handle == null) {
            throw new NullPointerException("handle");
        }

        Lock lock = handle.lockRead();
        try {
            if (!handle.isOpen()) {
                throw new IllegalArgumentException("handle is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("ResumeThread0");
            }
            // Returns the native result unchanged.
            int result = ResumeThread0(handle);
            if (log.isTraceEnabled()) {
                log.trace("ResumeThread0 returned");
            }
            return result;
        }
        finally {
            lock.unlock();
        }
    }

    public static int GetFileType(Handle handle) throws WindowsException {

        if (handle == null) {
            throw new NullPointerException("handle");
        }

        Lock lock = handle.lockRead();
        try {
            if (!handle.isOpen()) {
                throw new IllegalArgumentException("handle is not open");
            }

            if (log.isTraceEnabled()) {
                log.trace("GetFileType0");
            }
            // Returns the native result unchanged; this method does not interpret it.
            int result = GetFileType0(handle);
            if (log.isTraceEnabled()) {
                log.trace("GetFileType0 returned");
            }
            return result;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Unlike CloseHandle, this takes no lock and does not test isOpen; only pseudo handles are
     * skipped. A debug message is logged each time a Handle reaches this path.
     */
    static void closeInFinalizer(Handle handle) throws WindowsException {
        if (handle instanceof PseudoHandle) {
            // PseudoHandle instances hold static handle and
            // should never be closed
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                "Finalizing Handle; Handle instances should be closed explicitly");
        }
        if (log.isTraceEnabled()) {
            log.trace("CloseHandle0");
        }
        CloseHandle0(handle);
        if (log.isTraceEnabled()) {
            log.trace("CloseHandle0 returned");
        }
    }

    /**
     * Unlike RegCloseKey, this takes no lock and does not test isOpen; only predefined keys are
     * skipped.
     */
    static void closeInFinalizer(HKey hkey) throws WindowsException {
        if (hkey instanceof PredefinedHKey) {
            // PredefinedHKey instances hold static handle and
            // should never be closed
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug(
                "Finalizing HKey; HKey instances should be closed explicitly");
        }
        if (log.isTraceEnabled()) {
            log.trace("RegCloseKey0");
        }
        RegCloseKey0(hkey);
        if (log.isTraceEnabled()) {
            log.trace("RegCloseKey0 returned");
        }
    }

    /**
     * Null stays null, so optional names reach native code as null. An empty string becomes a lone
     * "\0".
     */
    private static String createNulTerminatedString(String string) {
        if (string == null) {
            return null;
        }
        // A string that already ends in NUL is returned unchanged, so the call is idempotent:
        // "abc" becomes "abc\0" and "abc\0" stays as it is. RegQueryValueEx terminates valueName
        // and then passes it to RegQueryValueExSize, which terminates it again without adding a
        // second NUL.
        if (string.length() > 0 && string.charAt(string.length() - 1) == '\0') {
            return string;
        }
        else {
            return string + '\0';
        }
    }

    private native static void CreatePipe0(Handle readPipe, Handle writePipe,
        SecurityAttributes securityAttributes, int size)
        throws WindowsException;

    private native static void CreateProcess0(String applicationName,
        String commandLine, SecurityAttributes processAttributes,
        SecurityAttributes threadAttributes,
        boolean inheritHandles, int creationFlags, String environment,
        String currentDirectory, StartupInfo startupInfo,
        ProcessInformation processInformation) throws WindowsException;

    private native static void CreateFile0(String fileName, int desiredAccess, int shareMode,
        SecurityAttributes securityAttributes, int creationDisposition, int flagsAndAttributes,
        Handle templateFile, Handle result, RefInt lastError) throws WindowsException;

    private native static void TerminateProcess0(Handle process,
        int exitCode) throws WindowsException;

    private native static void ReadFile0(Handle file, byte[] buffer, int bufferOffset,
        int numberOfBytesToRead, RefInt numberOfBytesRead,
        Overlapped overlapped) throws WindowsException;

    private native static void WriteFile0(Handle file, byte[] buffer, int bufferOffset,
        int numberOfBytesToWrite, RefInt numberOfBytesWritten,
        Overlapped overlapped) throws WindowsException;


    private native static void CloseHandle0(Handle handle)
        throws WindowsException;

    private native static void SetHandleInformation0(Handle object, int mask,
        int flags) throws WindowsException;

    private native static void GetExitCodeProcess0(Handle process,
        RefInt exitCode) throws WindowsException;

    private native static void GetHandleInformation0(Handle object,
        RefInt flags) throws WindowsException;

    private native static void GetStdHandle0(int stdHandle, Handle handle)
        throws WindowsException;

    private native static void DuplicateHandle0(Handle sourceProcessHandle,
        Handle sourceHandle, Handle targetProcessHandle, Handle targetHandle,
        int desiredAccess,boolean inheritHandle, int options)
        throws WindowsException;

    private native static void GetCurrentProcess0(Handle handle);

    private native static int WaitForSingleObject0(Handle handle, int milliseconds)
        throws WindowsException;

    private native static void SetEndOfFile0(Handle file)
        throws WindowsException;

    private native static void SetFilePointerEx0(Handle file,
        long distanceToMove, RefLong newFilePointer, int moveMethod)
        throws WindowsException;

    private native static void KillProcessEx0(int processId, boolean tree)
        throws WindowsException;

    private native static void CreateHardLink0(String fileName,
        String existingFileName) throws WindowsException;

    private native static void CreateDirectory0(String pathName,
        SecurityAttributes securityAttributes) throws WindowsException;

    private native static void CreateSymbolicLink0(String symlinkFileName,
        String targetFileName, int flags) throws WindowsException;

    private native static void RegCloseKey0(HKey hkey) throws WindowsException;

    private native static void RegOpenKeyEx0(HKey hkey, String subKey,
        int samDesired, HKey result) throws WindowsException;

    private native static boolean RegQueryValueEx0(HKey hkey, String valueName,
        RefInt type, byte[] buffer, RefInt count) throws WindowsException;

    private native static boolean RegEnumValue0(HKey hkey, int index,
        RefString valueName, RefInt type, byte[] buffer, RefInt count)
        throws WindowsException;

    private native static String RegEnumKeyEx0(HKey hkey, int index,
        RefLong lastWriteTime) throws WindowsException;

    private native static void RegSetValueEx0(HKey hkey, String valueName,
        int type, byte[] data) throws WindowsException;

    private native static void RegDeleteValue0(HKey hkey, String valueName)
        throws WindowsException;

    private native static void RegDeleteKey0(HKey hkey, String subKey)
        throws WindowsException;

    private native static void RegFlushKey0(HKey hkey)
        throws WindowsException;

    private native static void RegCreateKeyEx0(HKey hkey,
        String subKey, int options, int samDesired,
        SecurityAttributes securityAttributes, RefInt disposition, HKey result)
        throws WindowsException;

    private native static int ResumeThread0(Handle handle)
        throws WindowsException;

    private native static int GetFileType0(Handle handle)
        throws WindowsException;

}
