/*
 * Sets up MangaHelper's shared static state when the activity is created: the current activity,
 * the database, one storage entry per app-specific external files folder, and storagePath. On
 * first run no storage choice is saved, so the first folder is saved as the default before
 * storagePath is read back from it.
 */
package com.norlerio.manga_arab;

import android.app.Activity;
import android.os.Bundle;

import com.norlerio.manga_arab.common.MangaHelper;
import com.norlerio.manga_arab.common.Storage;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MangaHelper.currentActivity = this;
        MangaHelper.initDatabase(this);

        MangaHelper.storageList = new ArrayList<Storage.StorageDevice>();
        for (File dir : getExternalFilesDirs(null)) {
            MangaHelper.storageList.add(new Storage.StorageDevice(dir.getName(), dir.getPath()));
        }

        // If getExternalFilesDirs gave no folders, the list is empty and get(0) throws.
        if (MangaHelper.getStorageInfo(this) == null) {
            MangaHelper.saveStorageInfo(this, MangaHelper.storageList.get(0));
        }

        MangaHelper.storagePath = MangaHelper.getStoragePath(this, false);
    }
}
