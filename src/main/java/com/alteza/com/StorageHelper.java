package com.alteza.com;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage, where the cache directory lies, is mounted for writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
