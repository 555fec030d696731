package com.renvaza._internal;

import android.content.Context;

public class LoadLibraryUtils {

    /**
     * Loads lib<name>.so from the library path; false when that throws.
     */
    public static boolean loadLibrary(Context appContext, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }
}
