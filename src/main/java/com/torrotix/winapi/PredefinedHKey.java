package com.torrotix.winapi;

/**
 * The predefined registry keys: open from the start and never closed. The values are Windows'
 * own, sign-extended as a 64-bit HKEY holds them.
 */
public final class PredefinedHKey extends HKey {

    public static final PredefinedHKey HKEY_CLASSES_ROOT = new PredefinedHKey(0x80000000);
    public static final PredefinedHKey HKEY_CURRENT_USER = new PredefinedHKey(0x80000001);
    public static final PredefinedHKey HKEY_LOCAL_MACHINE = new PredefinedHKey(0x80000002);
    public static final PredefinedHKey HKEY_USERS = new PredefinedHKey(0x80000003);
    public static final PredefinedHKey HKEY_CURRENT_CONFIG = new PredefinedHKey(0x80000005);

    private PredefinedHKey(int value) {
        this.value = value;
        this.open = true;
    }
}
