/*
 * Creates, opens, writes, queries, enumerates, flushes and deletes registry keys and values under
 * HKEY_CURRENT_USER through WinApi. Each test instance builds its own path from System.nanoTime,
 * so keys from separate tests and runs do not collide. Only deletedValuesAndKeysAreGone removes
 * its key. Values travel as raw byte arrays, while RefInt, RefString and RefFileTime carry the
 * type, name and write-time out-values.
 */
package com.torrotix.winapi;

import static com.torrotix.winapi.PredefinedHKey.HKEY_CURRENT_USER;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The registry calls, through WinApi and the native library, each under a key of its own.
 */
public class RegistryApiTest {

    private static final int KEY_ALL_ACCESS = 0xF003F;
    private static final int REG_SZ = 1;
    private static final int REG_DWORD = 4;
    private static final int REG_CREATED_NEW_KEY = 1;
    private static final int REG_OPENED_EXISTING_KEY = 2;
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_ACCESS_DENIED = 5;
    /**
     * A NUL-terminated UTF-16LE string: five code units of two bytes each, 10 bytes in all.
     */
    private static final byte[] TEXT = "text\0".getBytes(UTF_16LE);
    /**
     * The DWORD 7 in little-endian byte order.
     */
    private static final byte[] SEVEN = {7, 0, 0, 0};

    private final String path = "Software\\Torrotix\\Test" + System.nanoTime();

    private static HKey create(HKey parent, String subKey) throws WindowsException {
        // The last null skips the disposition out-value.
        return WinApi.RegCreateKeyEx(parent, subKey, 0, KEY_ALL_ACCESS, null, null);
    }

    @Test
    public void keyIsCreatedOnceThenOpened() throws Exception {
        // disposition reports REG_CREATED_NEW_KEY the first time and REG_OPENED_EXISTING_KEY when
        // the same path is created again.
        RefInt disposition = new RefInt();
        HKey created = WinApi.RegCreateKeyEx(HKEY_CURRENT_USER, path, 0, KEY_ALL_ACCESS, null,
            disposition);
        assertTrue(created.isOpen());
        assertEquals(REG_CREATED_NEW_KEY, disposition.value);
        WinApi.RegCloseKey(WinApi.RegCreateKeyEx(HKEY_CURRENT_USER, path, 0, KEY_ALL_ACCESS,
            null, disposition));
        assertEquals(REG_OPENED_EXISTING_KEY, disposition.value);

        // A second, independent HKey on the same key sees the value written through created.
        HKey opened = WinApi.RegOpenKeyEx(HKEY_CURRENT_USER, path, KEY_ALL_ACCESS);
        assertTrue(opened.isOpen());
        WinApi.RegSetValueEx(created, "v", REG_DWORD, SEVEN);
        WinApi.RegFlushKey(created);
        assertArrayEquals(SEVEN, WinApi.RegQueryValueEx(opened, "v", new RefInt()));
        WinApi.RegCloseKey(opened);
        WinApi.RegCloseKey(created);
    }

    @Test
    public void valuesReadBackWithTheirTypes() throws Exception {
        HKey key = create(HKEY_CURRENT_USER, path);
        RefInt type = new RefInt();
        WinApi.RegSetValueEx(key, "Text", REG_SZ, TEXT);
        WinApi.RegSetValueEx(key, "Number", REG_DWORD, SEVEN);
        // A null name addresses the key's default value; its bytes come back unchanged whatever
        // type was stated.
        WinApi.RegSetValueEx(key, null, REG_SZ, SEVEN);

        assertArrayEquals(TEXT, WinApi.RegQueryValueEx(key, "Text", type));
        assertEquals(REG_SZ, type.value);
        // RegQueryValueExSize gives the value's size in bytes, 10 for TEXT, and accepts null for
        // the type out-value.
        assertEquals(TEXT.length, WinApi.RegQueryValueExSize(key, "Text", null));
        assertArrayEquals(SEVEN, WinApi.RegQueryValueEx(key, "Number", type));
        assertEquals(REG_DWORD, type.value);
        assertArrayEquals(SEVEN, WinApi.RegQueryValueEx(key, null, type));
        WinApi.RegCloseKey(key);
    }

    @Test
    public void valuesAndSubkeysAreEnumerated() throws Exception {
        HKey key = create(HKEY_CURRENT_USER, path);
        WinApi.RegSetValueEx(key, "b", REG_DWORD, SEVEN);
        WinApi.RegSetValueEx(key, "a", REG_SZ, TEXT);
        WinApi.RegCloseKey(create(key, "y"));
        WinApi.RegCloseKey(create(key, "x"));
        RefString name = new RefString();
        RefInt type = new RefInt();
        RefFileTime lastWriteTime = new RefFileTime();

        // Each call fills name and type and returns the data; this test expects index 0 to be a
        // although b was written first, and an index past the last returns null rather than
        // throwing.
        assertArrayEquals(TEXT, WinApi.RegEnumValue(key, 0, name, type));
        assertEquals("a", name.value);
        assertArrayEquals(SEVEN, WinApi.RegEnumValue(key, 1, name, type));
        assertEquals("b", name.value);
        assertEquals(REG_DWORD, type.value);
        assertNull(WinApi.RegEnumValue(key, 2, name, type));

        // Subkeys are expected x before y although y was made first.
        assertEquals("x", WinApi.RegEnumKeyEx(key, 0, lastWriteTime));
        // Converts now to FILETIME units: milliseconds times 10,000 gives 100-ns intervals, plus
        // the offset from the 1601 epoch to that of currentTimeMillis; the key's write time must
        // fall within 600,000,000 units, that is 60 seconds.
        long now = System.currentTimeMillis() * 10_000 + 116_444_736_000_000_000L;
        assertTrue(Math.abs(lastWriteTime.value.getValue() - now) < 600_000_000L);
        // A null RefFileTime skips the write time.
        assertEquals("y", WinApi.RegEnumKeyEx(key, 1, null));
        assertNull(WinApi.RegEnumKeyEx(key, 2, null));
        WinApi.RegCloseKey(key);
    }

    @Test
    public void deletedValuesAndKeysAreGone() throws Exception {
        HKey key = create(HKEY_CURRENT_USER, path);
        WinApi.RegSetValueEx(key, "v", REG_DWORD, SEVEN);
        WinApi.RegDeleteValue(key, "v");
        try {
            // Querying a deleted value fails with ERROR_FILE_NOT_FOUND.
            WinApi.RegQueryValueEx(key, "v", new RefInt());
            fail();
        }
        catch (WindowsException e) {
            assertEquals(ERROR_FILE_NOT_FOUND, e.getErrorCode());
        }

        WinApi.RegCloseKey(create(key, "child"));
        try {
            // A key that still has a subkey cannot be deleted; the test expects
            // ERROR_ACCESS_DENIED.
            WinApi.RegDeleteKey(HKEY_CURRENT_USER, path);
            fail();
        }
        catch (WindowsException e) {
            assertEquals(ERROR_ACCESS_DENIED, e.getErrorCode());
        }
        // Cleanup runs bottom-up: the subkey is deleted, then key is closed, then path is deleted
        // from its parent.
        WinApi.RegDeleteKey(key, "child");
        WinApi.RegCloseKey(key);
        WinApi.RegDeleteKey(HKEY_CURRENT_USER, path);

        // RegOpenKeyEx reports failure through the returned HKey, not an exception: it stays
        // closed and getErrorCode holds the Win32 code.
        HKey missing = WinApi.RegOpenKeyEx(HKEY_CURRENT_USER, path, KEY_ALL_ACCESS);
        assertFalse(missing.isOpen());
        assertEquals(ERROR_FILE_NOT_FOUND, missing.getErrorCode());
    }

    @Test
    public void closingLeavesPredefinedKeysOpen() throws Exception {
        // RegCloseKey leaves a predefined key open, so create below can still use it.
        WinApi.RegCloseKey(HKEY_CURRENT_USER);
        assertTrue(HKEY_CURRENT_USER.isOpen());
        HKey key = create(HKEY_CURRENT_USER, path);
        WinApi.RegCloseKey(key);
        assertFalse(key.isOpen());
        try {
            // Using an HKey after it is closed is refused with IllegalArgumentException.
            WinApi.RegFlushKey(key);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
