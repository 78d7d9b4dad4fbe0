/*
 * Exercises the pipe, file, directory, link and handle calls of WinApi against the live system.
 * Each test creates its objects, checks byte counts, file types and error codes, and closes what
 * it opened. Files go under a fresh TemporaryFolder per test, so CREATE_NEW never meets leftovers.
 * Assertions read the RefInt and RefLong out-arguments and the error code carried by
 * WindowsException.
 */
package com.torrotix.winapi;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file, pipe and handle calls, through WinApi and the native library.
 */
public class FileApiTest {

    /**
     * Win32 values for the flags, file types and error codes the tests pass or expect;
     * GENERIC_READ is written as an int, so in Java it is negative but has the same bits.
     */
    private static final int GENERIC_READ = 0x80000000;
    private static final int GENERIC_WRITE = 0x40000000;
    private static final int CREATE_NEW = 1;
    private static final int FILE_BEGIN = 0;
    private static final int FILE_END = 2;
    private static final int FILE_TYPE_DISK = 1;
    private static final int FILE_TYPE_PIPE = 3;
    private static final int STD_OUTPUT_HANDLE = -11;
    private static final int HANDLE_FLAG_INHERIT = 1;
    private static final int DUPLICATE_SAME_ACCESS = 2;
    private static final int ERROR_FILE_EXISTS = 80;
    private static final int ERROR_BROKEN_PIPE = 109;
    private static final int ERROR_ALREADY_EXISTS = 183;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pipeCarriesBytesUntilItsWriteEndIsClosed() throws Exception {
        Handle read = new Handle();
        Handle write = new Handle();
        // Null SecurityAttributes leaves both ends uninheritable, and size 0 asks for the system's
        // default buffer size.
        WinApi.CreatePipe(read, write, null, 0);
        RefInt count = new RefInt();
        byte[] buffer = new byte[8];

        // Offset 1 and length 5 skip the leading dash, so only the five bytes of hello enter the
        // pipe.
        WinApi.WriteFile(write, "-hello".getBytes(US_ASCII), 1, 5, count, null);
        assertEquals(5, count.value);
        // Asks for up to 6 bytes at offset 2 of the 8-byte buffer; only the 5 buffered bytes come
        // back, so count is 5 and bytes 2 to 6 hold the text.
        WinApi.ReadFile(read, buffer, 2, 6, count, null);
        assertEquals(5, count.value);
        assertEquals("hello", new String(buffer, 2, 5, US_ASCII));
        assertEquals(FILE_TYPE_PIPE, WinApi.GetFileType(read));

        // With its only write end closed, a read on the empty pipe fails with ERROR_BROKEN_PIPE
        // instead of blocking; RunProcess ends its read loop on the same code.
        WinApi.CloseHandle(write);
        try {
            WinApi.ReadFile(read, buffer, 0, 1, count, null);
            fail();
        }
        catch (WindowsException e) {
            assertEquals(ERROR_BROKEN_PIPE, e.getErrorCode());
        }
        WinApi.CloseHandle(read);
    }

    @Test
    public void fileIsWrittenReadSeekedAndTruncated() throws Exception {
        String name = folder.getRoot() + "/data";
        RefInt lastError = new RefInt();
        // CreateFile returns a Handle rather than throwing; on failure the Handle is not open and
        // the Win32 error lands in lastError, as the second call below shows.
        Handle file = WinApi.CreateFile(name, GENERIC_READ | GENERIC_WRITE, 0, null, CREATE_NEW,
            0, null, lastError);
        assertTrue(file.isOpen());
        RefInt count = new RefInt();
        RefLong position = new RefLong();
        byte[] buffer = new byte[10];

        WinApi.WriteFile(file, "0123456789".getBytes(US_ASCII), 0, 10, count, null);
        // Moving -4 from the end of the 10-byte file puts the pointer at 6, reported through
        // position; the read then asks for 10 bytes but gets the 4 that remain.
        WinApi.SetFilePointerEx(file, -4, position, FILE_END);
        assertEquals(6, position.value);
        WinApi.ReadFile(file, buffer, 0, 10, count, null);
        assertEquals("6789", new String(buffer, 0, count.value, US_ASCII));
        // A null position skips that out-value; SetEndOfFile then cuts the file at offset 3,
        // leaving 012.
        WinApi.SetFilePointerEx(file, 3, null, FILE_BEGIN);
        WinApi.SetEndOfFile(file);
        assertEquals(FILE_TYPE_DISK, WinApi.GetFileType(file));
        // Closed before java.nio reads the file, since share mode 0 let no other opener in.
        WinApi.CloseHandle(file);
        assertEquals("012", Files.readString(Path.of(name)));

        // CREATE_NEW on a name that exists fails with ERROR_FILE_EXISTS.
        Handle again = WinApi.CreateFile(name, GENERIC_WRITE, 0, null, CREATE_NEW, 0, null,
            lastError);
        assertFalse(again.isOpen());
        assertEquals(ERROR_FILE_EXISTS, lastError.value);
    }

    @Test
    public void directoryAndLinksAreMade() throws Exception {
        Path root = folder.getRoot().toPath();
        Path directory = root.resolve("directory");
        Path target = Files.writeString(root.resolve("target"), "x");

        WinApi.CreateDirectory(directory.toString(), null);
        assertTrue(Files.isDirectory(directory));
        WinApi.CreateHardLink(root.resolve("hard").toString(), target.toString());
        assertTrue(Files.isSameFile(target, root.resolve("hard")));
        // Flags 0 asks for a file link, and readSymbolicLink must return exactly the target path
        // that was given.
        WinApi.CreateSymbolicLink(root.resolve("soft").toString(), target.toString(), 0);
        assertEquals(target, Files.readSymbolicLink(root.resolve("soft")));
        // Making the same directory a second time raises WindowsException with
        // ERROR_ALREADY_EXISTS.
        try {
            WinApi.CreateDirectory(directory.toString(), null);
            fail();
        }
        catch (WindowsException e) {
            assertEquals(ERROR_ALREADY_EXISTS, e.getErrorCode());
        }
    }

    @Test
    public void handlesAreDuplicatedInheritedAndClosed() throws Exception {
        assertTrue(WinApi.GetStdHandle(STD_OUTPUT_HANDLE).isOpen());
        // The handle from GetCurrentProcess is one that CloseHandle leaves open, as checked near
        // the end.
        Handle process = WinApi.GetCurrentProcess();
        Handle read = new Handle();
        Handle write = new Handle();
        Handle copy = new Handle();
        RefInt flags = new RefInt();
        byte[] buffer = new byte[1];

        WinApi.CreatePipe(read, write, null, 0);
        // Duplicating within the same process with DUPLICATE_SAME_ACCESS and inheritance off gives
        // copy the write end's rights, so the pipe stays writable after write is closed.
        WinApi.DuplicateHandle(process, write, process, copy, 0, false, DUPLICATE_SAME_ACCESS);
        WinApi.CloseHandle(write);
        // A second close of the same Handle raises nothing and leaves it closed.
        WinApi.CloseHandle(write);
        assertFalse(write.isOpen());
        // flags serves first as the byte-count out-argument and later holds the handle flags.
        WinApi.WriteFile(copy, new byte[] {42}, 0, 1, flags, null);
        WinApi.ReadFile(read, buffer, 0, 1, flags, null);
        assertEquals(42, buffer[0]);

        // The duplicate was made uninheritable, so its flags read 0 until HANDLE_FLAG_INHERIT is
        // set through the mask.
        WinApi.GetHandleInformation(copy, flags);
        assertEquals(0, flags.value);
        WinApi.SetHandleInformation(copy, HANDLE_FLAG_INHERIT, HANDLE_FLAG_INHERIT);
        WinApi.GetHandleInformation(copy, flags);
        assertEquals(HANDLE_FLAG_INHERIT, flags.value);

        WinApi.CloseHandle(process);
        assertTrue(process.isOpen());
        WinApi.CloseHandle(copy);
        WinApi.CloseHandle(read);
    }
}
