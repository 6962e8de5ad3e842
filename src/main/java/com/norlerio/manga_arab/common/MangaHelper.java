/*
 * Shared static helpers for the app: a lazily created MangaDatabase with a one-time key/value
 * migration, preferences in the "MangaInfo" file, file and free-space checks under a chosen
 * storage root, manga record merging through MangaRepository, and download threads capped at two
 * running at once. Backup sync is the longest path: syncData queues a task that fetches the remote
 * backup (openBackupStream), merges it into the local database (restoreBackup, restoreManga,
 * restoreList) and uploads the merged result (uploadBackup). Much of the state is held in public
 * static fields, such as currentActivity, storagePath and activeDownloads, and is shared by every
 * caller. Several methods read currentActivity directly, so it must be set before they are used.
 */
package com.norlerio.manga_arab.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class MangaHelper {

    /**
     * Created on first use by getDatabase or initDatabase; migrateDatabase and restoreBackup read
     * this field directly and expect it to be set already.
     */
    private static MangaDatabase database;

    public static BackupManager backupManager;
    public static Activity currentActivity;
    public static com.a.a.a.a_2 adManager;

    /**
     * Each template takes one sort option for %s; String.format turns %%7C into a literal %7C, so
     * sortOptions[2] gives "order:Visits%7C" followed by the category path.
     */
    public static final String[] listUrls = {
            "http://www.manga.ae/manga/order:%s%%7C/category/completed",
            "http://www.manga.ae/manga/order:%s%%7C/category/updated",

    };

    public final static List<String> genreFilters = Arrays.asList("18+", "\u062c\u0648\u0634\u064a", "\u0627\u064a\u062a\u0634\u064a", "\u0633\u064a\u0646\u064a\u0646");

    public static String selectedCategory = "", selectedSort = "", selectedStatus = "";

    /**
     * Default storage root, used whenever a caller passes a null or empty path to the file helpers
     * below.
     */
    public static String storagePath = "";

    public static String selectedManga = "";

    public static List<Manga> mangaList = new ArrayList<>();

    public static List<Storage.StorageDevice> storageList;

    /**
     * Index 3 is the one findManga uses; the first entry already carries its own "%7Carrange:plus"
     * suffix.
     */
    public static String[] sortOptions = new String[]{
            "MangaName%7Carrange:plus", "NumberOfChapters", "Visits", "DateReleased"};

    /**
     * Counts download threads started through startDownload or resumeDownloads; both stop starting
     * threads once it reaches 2, and cancelDownload lowers it only for threads that had been
     * started.
     */
    public static int activeDownloads = 0;

    public static boolean syncInProgress = false;

    /**
     * Cleared only by uploadBackup, after the temporary backup file has been stored successfully.
     */
    public static boolean uploadPending = false;

    /**
     * One thread per title, both running ones and queued ones still in the NEW state; within this
     * class an entry is removed only by cancelDownload.
     */
    private static Map<String, Thread> downloadThreads = new HashMap<String, Thread>();

    /**
     * One core thread with an unbounded queue; ThreadPoolExecutor creates no threads beyond the
     * core size while the queue accepts work, so sync tasks run one after another.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    /**
     * The only class names restoreBackup accepts while deserializing a backup; a stream that names
     * any other class fails the object read and is parsed again as XML.
     */
    private static final Set<String> BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double"));

    /**
     * Creating the database here also runs migrateDatabase, so the first caller pays for the
     * migration.
     */
    public static MangaDatabase getDatabase(Context context) {
        if(database == null) {
            initDatabase(context);
        }

        return database;
    }

    /**
     * Falls back to currentActivity as the context; returns null when no database exists yet and
     * no activity has been set.
     */
    public static MangaDatabase getDatabase() {

        if(database == null && currentActivity != null) {
            initDatabase(currentActivity);
        }

        return database;
    }

    /**
     * Runs only while the stored "MangaDB_Ver" is below 1.1, then records 1.1, so later starts
     * skip it. Each key and value has "amp;amp;" and NUL characters removed; entries that
     * MangaRepository recognises as manga are saved again through parseManga and saveManga, others
     * are written back as plain strings.
     */
    public static void migrateDatabase() {

        float databaseVersion = database.getFloat("MangaDB_Ver");

        if(databaseVersion < 1.1f) {
            for(String key : database.getAll().keySet()) {
                // The try sits inside the loop, so an entry that fails to parse is logged and
                // skipped while the rest are still migrated.
                try {
                    if (key.equalsIgnoreCase("MangaDB_Ver")) {
                        continue;
                    }

                    String value = database.getString(key);
                    String newKey = key;
                    String newValue = value;

                    // A cleaned key also needs the old key removed, otherwise both spellings would
                    // remain in the database.
                    if (newKey.contains("amp;amp;") || newKey.contains("\0")) {
                        newKey = newKey.replaceAll("amp;amp;", "")
                                .replaceAll("\\x00", "");

                        newValue =  newValue.replaceAll("amp;amp;", "").replaceAll("\\x00", "");

                        database.remove(key);

                        // For example, a key "X amp;amp;Y" becomes "X Y"; if "X Y" is a known
                        // manga, the cleaned JSON is parsed and stored through the repository
                        // instead of as a raw string.
                        if (MangaRepository.hasManga(newKey)) {
                            MangaRepository.saveManga(MangaRepository.parseManga(newValue));
                        } else {
                            database.putString(newKey, newValue);
                        }
                    } else if(newValue.contains("amp;amp;") || newValue.contains("\0")) {

                        // Here the key is already clean, so the cleaned value simply overwrites
                        // the existing entry under the same key.
                        newValue =  newValue.replaceAll("amp;amp;", "").replaceAll("\\x00", "");

                        if (MangaRepository.hasManga(newKey)) {
                            MangaRepository.saveManga(MangaRepository.parseManga(newValue));
                        } else {
                            database.putString(newKey, newValue);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Written after the loop, so the version is recorded even when some entries failed.
            database.putFloat("MangaDB_Ver", 1.1f);
        }
    }

    /**
     * The field is assigned before migrateDatabase runs, because the migration reads the static
     * field and not a parameter.
     */
    public static void initDatabase(Context context) {
        database = new MangaDatabase(context);

        migrateDatabase();
    }

    /**
     * Makes blocking network calls (Jsoup and URL reads), so it has to run off the UI thread. The
     * check first compares the installed versionName with the version text on the app's store
     * page; if that fails or gives false, a key file is fetched from the backup server and
     * compared with the expected text. Either route can set the result to true.
     */
    public static boolean isDataValid(Context context) {
        boolean validData = false;

        SharedPreferences info = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = pInfo.versionName;

            Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en").timeout(3000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();

            String currentDownload = doc.select("div[itemprop=softwareVersion]").first()
                    .ownText();

            // Valid when the installed version is not newer than the published one, for example
            // 1.2.3 (10203) against 1.2.4 (10204).
            if(parseVersion(currentVersion) <= parseVersion(currentDownload)) {
                validData = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!validData) {
            // Fall back to the key file on the server
            try {
                URL url = new URL("http://backup.example/Data/Manga_Android/" + context.getPackageName() + ".tvt");
                String key = org.apache.commons.io.IOUtils.toString(url);
                if(key.equals("SampleDev")) {
                    validData = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only a true result is stored; a false result never clears an earlier "ValidData" flag.
        if(validData) {
            SharedPreferences.Editor editor = info.edit();
            editor.putBoolean("ValidData", true);
            editor.apply();
        }

        return validData;
    }

    /**
     * Reads each dot-separated part as a base-100 digit from the right: "1.2.3" becomes
     * parseVersion("1.2") * 100 + 3 = (1 * 100 + 2) * 100 + 3 = 10203. A non-numeric part throws
     * NumberFormatException, which isDataValid catches.
     */
    private static long parseVersion(String version) {
        version = version.trim();

        if(version.contains(".")) {
            int dotIndex = version.lastIndexOf(".");
            return parseVersion(version.substring(0, dotIndex)) * 100 + parseVersion(version.substring(dotIndex + 1));
        } else {
            return Long.valueOf(version);
        }
    }

    /**
     * Returns true for any connected active network, whatever its type; the wifi and mobile flags
     * are computed but do not change the result.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        boolean isWifiConn = false;
        boolean isMobileConn = false;

        if (info != null && info.isConnected()) {
            if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConn = true;
            }

            if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobileConn = true;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Synchronized with resumeDownloads and cancelDownload, so the map and the counter change
     * together. The new thread is always registered, but it starts only while fewer than two are
     * running; otherwise it waits in the NEW state for resumeDownloads.
     */
    public static synchronized void startDownload(String title) {
        // Restarting a title interrupts and unregisters its old thread first, so at most one
        // thread per title is ever kept in the map.
        if(downloadThreads.containsKey(title)) {
            cancelDownload(title);
        }

        DownloadTask task = new DownloadTask(title);
        Thread thread = new Thread(task);
        thread.setPriority(Thread.MIN_PRIORITY);
        downloadThreads.put(title, thread);

        // With two downloads running, a third call leaves its thread queued and activeDownloads at
        // 2.
        if(activeDownloads < 2) {
            activeDownloads += 1;
            thread.start();
        }
    }

    /**
     * True for unknown titles and for threads that are no longer alive; a queued thread that has
     * not started is also not alive, so isNotDownloading is the way to tell whether a title is
     * registered at all.
     */
    public static boolean isDownloadFinished(String title) {
        if(downloadThreads.containsKey(title)) {
            Thread thread = downloadThreads.get(title);
            return !thread.isAlive();
        }

        return true;
    }

    /**
     * Checks registration only, so running, queued and finished-but-not-cancelled titles all
     * return false.
     */
    public static boolean isNotDownloading(String title) {
        return !downloadThreads.containsKey(title);

    }

    /**
     * Starts at most one queued thread per call, and only while fewer than two are active, so each
     * finished download needs its own call to start the next one.
     */
    public static synchronized void resumeDownloads() {

        if(activeDownloads >= 2) {
            return;
        }

        // HashMap iteration order decides which queued title starts next, not the order in which
        // startDownload was called.
        for(Thread thread : downloadThreads.values()) {
            try {
                if(thread.getState() == Thread.State.NEW) {
                    activeDownloads += 1;
                    thread.start();

                    //Do one at a time
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupting only asks the thread to stop; the map entry is removed at once, even if the
     * thread is still alive.
     */
    public static synchronized void cancelDownload(String title) {
        Thread thread = downloadThreads.get(title);
        if (thread != null) {
            thread.interrupt();
            downloadThreads.remove(title);

            // A thread still in NEW was never counted in activeDownloads, so the counter is
            // lowered only for threads that had been started.
            if (thread.getState() != Thread.State.NEW && activeDownloads > 0) {
                activeDownloads -= 1;
            }
        }
    }

    /**
     * Looks up the stored record with manga.a as the key; when one exists the stored object is
     * returned, with gaps filled from the fresh one, otherwise the argument is returned unchanged.
     */
    public static Manga mergeMangaProgress(Manga manga) {
        Manga merged = manga;

        Manga savedManga = MangaRepository.loadManga(manga.a);
        if(savedManga != null && !savedManga.a.isEmpty()) {
            // An empty stored chapter list takes every fresh chapter; otherwise fresh chapters
            // with no stored match are not added.
            if(savedManga.o.size() == 0) {
                savedManga.o.addAll(manga.o);
            } else {
                for (int i = 0; i < savedManga.o.size(); i++) {
                    Manga.Chapter savedChapter = savedManga.o.get(i);

                    for (Manga.Chapter freshChapter : manga.o) {
                        // Chapters are paired by exact equality of field a; each stored chapter
                        // takes values from the first fresh chapter that matches.
                        if(!savedChapter.a.contentEquals(freshChapter.a)) {
                            continue;
                        }

                        if(savedChapter.f.size() == 0) {
                            savedChapter.f.addAll(freshChapter.f);
                        }

                        // The e flag is only ever set to true here, never cleared; f and c are
                        // copied only while the stored values are empty or 0, so saved progress is
                        // kept.
                        if(freshChapter.e) {
                            savedChapter.e = true;
                        }

                        if(savedChapter.c == 0) {
                            savedChapter.c = freshChapter.c;
                        }

                        break;
                    }
                }
            }

            merged = savedManga;
        }

        return merged;
    }

    /**
     * The reverse of mergeMangaProgress: the fresh object is kept and updated in place. Fields n,
     * m, l and i come from the stored record, and each fresh chapter with a stored match is
     * replaced by the stored chapter object.
     */
    public static Manga refreshManga(Manga manga) {
        Manga savedManga = MangaRepository.loadManga(manga.a);
        if(savedManga != null && !savedManga.a.isEmpty()) {
            manga.n = savedManga.n;
            manga.m = savedManga.m;
            manga.l = savedManga.l;
            manga.i = savedManga.i;

            if(manga.o.size() == 0) {
                manga.o.addAll(savedManga.o);
            } else {
                for (int i = 0; i < manga.o.size(); i++) {
                    Manga.Chapter freshChapter = manga.o.get(i);

                    for (Manga.Chapter savedChapter : savedManga.o) {
                        if(!freshChapter.a.contentEquals(savedChapter.a)) {
                            continue;
                        }

                        // Fresh chapters with no stored match stay as they are, and stored
                        // chapters missing from the fresh list are dropped.
                        manga.o.set(i, savedChapter);
                        break;
                    }
                }
            }
        }

        return manga;
    }

    /**
     * Looks in the given root first and then in the default storagePath, so a file saved under
     * either root is found.
     */
    public static boolean storageFileExists(String filename, String storagePath) {
        if(storagePath == null || storagePath.isEmpty()) {
            storagePath = MangaHelper.storagePath;
        }

        // Keeps only word characters, digits, '_', '/', '.', '-' and the two listed Unicode
        // ranges; "My Manga/1.jpg" becomes "MyManga/1.jpg". Writers apply the same filter, so the
        // names they create and the names looked up here agree.
        filename = filename.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

        File path = new File(storagePath, filename);
        // No second lookup is needed when the given root is already the default one.
        if(!path.exists() && !storagePath.equals(MangaHelper.storagePath)) {
            path = new File(MangaHelper.storagePath, filename);
        }
        return path.exists();
    }

    /**
     * Same lookup as storageFileExists, but returns the absolute path of the file found, or null.
     */
    public static String findStorageFile(String filename, String storagePath) {
        if(storagePath == null || storagePath.isEmpty()) {
            storagePath = MangaHelper.storagePath;
        }

        filename = filename.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

        File path = new File(storagePath, filename);
        if(!path.exists() && !storagePath.equals(MangaHelper.storagePath)) {
            path = new File(MangaHelper.storagePath, filename);
        }

        return path.exists() ? path.getAbsolutePath() : null;
    }

    /**
     * Returns false when neither the given root nor the default storagePath is set. Any failure
     * while creating folders or copying is logged and also returns false.
     */
    public static boolean downloadToStorage(URL url, String filename, String storagePath) {
        if(storagePath == null || storagePath.isEmpty()) {
            storagePath = MangaHelper.storagePath;
        }

        if (storagePath.isEmpty()) {
            return false;
        }

        try {
            File path = new File(storagePath);
            if (!path.exists()) {
                path.mkdirs();
            }

            filename = filename.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            // For a name such as "Title/ch1/1.jpg", the "Title/ch1" folders are created before the
            // copy.
            if(filename.contains("/")) {
                String cat = filename.substring(0, filename.lastIndexOf("/"));
                File catFile = new File(storagePath + "/" + cat);
                if(!catFile.exists()) {
                    catFile.mkdirs();
                }
            }

            File serverFile = new File(storagePath + "/" + filename);
            // Blocks until the whole response has been written to the file.
            org.apache.commons.io.FileUtils.copyURLToFile(url, serverFile);

            return true;
        } catch (Exception e) {
            if(e.getMessage() != null) {
                Log.e("saveToExternalStorage", e.getMessage());
            }
        }

        return false;
    }

    /**
     * Read-only media falls into the empty branch, so only a read-write mount counts as available.
     */
    public static boolean isStorageMounted() {
        boolean storageAvailable = false;
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            storageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
        }

        return storageAvailable;
    }

    /**
     * Checks the stored storage path, not the default storagePath field, and needs currentActivity
     * to read it. Any exception yields false.
     */
    public static boolean hasFreeSpace() {
        boolean freeSpace = false;

        try {

            if(isStorageMounted()) {
                long availableSize = 0;
                StatFs fs;

                fs = new StatFs(MangaHelper.getStoragePath(currentActivity, false));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableSize = fs.getAvailableBytes();
                } else {
                    // The cast to long comes before the multiplication so that block count times
                    // block size cannot overflow int on large volumes.
                    availableSize = (long) fs.getAvailableBlocks() * fs.getBlockSize();
                    if (availableSize < 0) {
                        availableSize = availableSize * -1;
                    }
                }

                // Return true only if more than 1000 bytes are available
                if (availableSize > 1000) {
                    freeSpace = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return freeSpace;
    }

    /**
     * Produces "available / total" in rounded display units, for example "1 GB / 16 GB".
     */
    public static String getStorageSpaceText(String path) {
        long availableSize = 0;
        long totalSize = 0;
        StatFs fs = new StatFs(path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSize = fs.getAvailableBytes();
            totalSize = fs.getTotalBytes();
        } else {
            long blockSize;
            long blockCount;
            availableSize = (long) fs.getAvailableBlocks() * fs.getBlockSize();
            blockCount = fs.getBlockCount();
            blockSize = fs.getBlockSize();
            totalSize = blockCount * blockSize;

            if (availableSize < 0) {
                availableSize = availableSize * -1;
            }

            if (totalSize < 0) {
                totalSize = totalSize * -1;
            }
        }

        return org.apache.commons.io.FileUtils.byteCountToDisplaySize(availableSize) + " / " + org.apache.commons.io.FileUtils.byteCountToDisplaySize(totalSize);
    }

    /**
     * Same check as hasFreeSpace(), but against a caller-given byte count; equality counts as not
     * enough.
     */
    public static boolean hasFreeSpace(long size) {
        boolean freeSpace = false;

        try {

            if(isStorageMounted()) {
                long availableSize = 0;
                StatFs fs;

                fs = new StatFs(MangaHelper.getStoragePath(currentActivity, false));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableSize = fs.getAvailableBytes();
                } else {
                    availableSize = (long) fs.getAvailableBlocks() * fs.getBlockSize();
                    if (availableSize < 0) {
                        availableSize = availableSize * -1;
                    }
                }

                // Strictly greater, so requesting exactly the available byte count returns false.
                if (availableSize > size) {
                    freeSpace = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return freeSpace;
    }

    /**
     * Returns null when no root is set, the file is missing or decoding fails; only the given root
     * (or the default storagePath) is checked, with no fallback.
     */
    public static Bitmap getThumbnail(String filename, String storagePath) {
        Bitmap cover = null;

        if(storagePath == null || storagePath.isEmpty()) {
            storagePath = MangaHelper.storagePath;
        }

        try {
            if (!storagePath.isEmpty()) {

                filename = filename.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File serverFile = new File(storagePath + "/" + filename);

                if(serverFile.exists()) {
                    cover = BitmapFactory.decodeFile(storagePath + "/" + filename);
                }
            }
        } catch (Exception e) {
            if(e.getMessage() != null) {
                Log.e("getThumbnail() external", e.getMessage());
            }
        }

        return cover;
    }

    /**
     * True for both the large and the extra-large screen-size classes, since the test is >=.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Settings below all share the "MangaInfo" preferences file and are written with apply; the
     * defaults on read are SCREEN_ORIENTATION_SENSOR, 0 or false.
     */
    public static void setScreenOrientation(Context context, int orientation) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Screen-Orientation", orientation);
        editor.apply();
    }

    public static int getScreenOrientation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getInt("Screen-Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Stored as "name:path", and read back by getStoragePath and getStorageInfo by splitting on
     * ':'.
     */
    public static void saveStorageInfo(Context context, Storage.StorageDevice device) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Storage-Info", device.getName() + ":" + device.path);
        editor.apply();
    }

    /**
     * Cleans each part with the same filter as the storage helpers and adds a slash only where one
     * is missing: joinPath("a", "b/", "c") gives "a", then "a/b/", then "a/b/c".
     */
    public static String joinPath(String... paths) {
        StringBuffer result = new StringBuffer();
        for(String path : paths) {
            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            // A part that already starts with '/' is appended as is, so joinPath("a/", "/b") gives
            // "a//b".
            if(path.startsWith("/") || result.length() == 0 || result.toString().endsWith("/")) {
                result.append(path);
            } else {
                result.append("/" + path);
            }
        }

        return result.toString();
    }

    /**
     * Returns null when nothing is stored or on any error.
     */
    public static String getStoragePath(Context context, boolean isName) {
        String path = null;

        try {
            SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
            String storageInfo = preferences.getString("Storage-Info", null);
            if (storageInfo != null) {
                // Only the first two ':'-separated pieces are used, so "Card:/mnt/x" gives "Card"
                // or "/mnt/x", while anything after a second ':' is dropped.
                path = isName ? storageInfo.split(":")[0] : storageInfo.split(":")[1];
            }
        } catch (Exception ex) {}

        return path;
    }

    /**
     * Unlike getStoragePath, this accepts only values with exactly one ':' and returns null for
     * any other form.
     */
    public static String[] getStorageInfo(Context context) {
        String[] info = null;

        try {
            SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
            String storageInfo = preferences.getString("Storage-Info", null);
            if (storageInfo != null && storageInfo.split(":").length == 2) {
               info = storageInfo.split(":");
            }
        } catch (Exception ex) {}

        return info;
    }

    public static void setDefaultScreen(Context context, int screen) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Default-Screen", screen);
        editor.apply();
    }

    public static int getDefaultScreen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getInt("Default-Screen", 0);
    }

    public static void setAdultContent(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Adult-Content", enabled);
        editor.apply();
    }

    public static boolean isAdultContent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("Adult-Content", false);
    }

    public static void setAutoDelete(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Auto-Delete", enabled);
        editor.apply();
    }

    public static boolean isAutoDelete(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("Auto-Delete", false);
    }

    public static void setZoomControls(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Zoom-Controls", enabled);
        editor.apply();
    }

    public static boolean isZoomControls(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("Zoom-Controls", false);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Notification", enabled);
        editor.apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("Notification", false);
    }

    public static void setReadMode(Context context, int mode) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Read-Mode", mode);
        editor.apply();
    }

    public static int getReadMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getInt("Read-Mode", 0);
    }

    public static void setAutoScroll(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Auto-Scroll", enabled);
        editor.apply();
    }

    public static boolean isAutoScroll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("Auto-Scroll", false);
    }

    /**
     * Returns the size of the cleaned path in display units, summed over all contents when it is a
     * directory; a missing path gives the size of 0 bytes, and an error gives "".
     */
    public static String loadStorage(String path) {
        String result = "";
        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File file = new File(path);
        try {
            result = org.apache.commons.io.FileUtils.byteCountToDisplaySize(file.exists() ? org.apache.commons.io.FileUtils.sizeOf(file) : 0L);
        } catch (Exception ex) {
            ex.printStackTrace();
            if(ex.getLocalizedMessage() != null) {
                Log.e("loadStorage", ex.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Blocks on the network. Any failure, including a missing element or no stored manga, returns
     * false and saves nothing.
     */
    public static boolean checkNewChapter(String mangaTitle) {
        boolean newChapter = false;
        try {
            String url = MangaRepository.getMangaUrl(mangaTitle);

            Document mangaDoc = Jsoup.connect(url).timeout(20000).get();
            Element body = mangaDoc.body();

            // Takes the text of the first link in the first list item of the first matching
            // element, which means a page without that element throws and the check ends in the
            // catch.
            String newMangaChapter = body.getElementsByClass("new-manga-chapters").first()
                    .getElementsByTag("li").first()
                    .getElementsByTag("a").first()
                    .text().trim();

            Manga manga = MangaRepository.loadManga(mangaTitle);
            manga.l = false;
            // The flag is reset to false first, so it stays true only while the page's newest
            // entry differs from field b of the first stored chapter, ignoring case.
            if(manga.o.size() > 0 && !newMangaChapter.isEmpty() && !newMangaChapter.equalsIgnoreCase(manga.o.get(0).b)) {
                manga.l = true;
            }

            MangaRepository.saveManga(manga);

            newChapter = manga.l;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newChapter;
    }

    /**
     * Serializes every database entry into a temporary file, uploads it as "<email>_tmp.bak" and
     * only then swaps names. A failed upload therefore leaves the previous backup in place.
     */
    public static void uploadBackup(String email, String deviceKey) {
        try {
            org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
            client.connect("ftp.backup.example");
            client.setSoTimeout(10000);

            if (client.login("manga@backup.example", "FTP_PASSWORD")) {
                client.enterLocalPassiveMode();
                client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                client.setDataTimeout(120000);

                // The temporary file is deleted only on the path that reaches the end of the login
                // block.
                File mangaDB = File.createTempFile("MangaPreferences", "bak");
                FileOutputStream mangaDBFOS = new FileOutputStream(mangaDB);
                ObjectOutput objOut = new ObjectOutputStream(mangaDBFOS);
                objOut.writeObject(getDatabase().getAll());
                objOut.close();

                FileInputStream fi = new FileInputStream(mangaDB);
                boolean uploadResult = client.storeFile("/MangaArab/" + email + "_tmp.bak", fi);
                fi.close();

                if (uploadResult) {
                    Log.v("upload result", "succeeded");

                    // The current backup becomes "_old" before the new file takes its name, so one
                    // earlier copy is kept.
                    client.rename("/MangaArab/" + email + ".bak", "/MangaArab/" + email + "_old.bak");
                    client.rename("/MangaArab/" + email + "_tmp.bak", "/MangaArab/" + email + ".bak");

                    uploadPending = false;
                }

                client.logout();
                client.disconnect();

                mangaDB.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns null on any failure; restoreBackup treats null as nothing to restore.
     */
    public static InputStream openBackupStream(String email) {
        InputStream restoreStream = null;
        try {
            restoreStream = new URL("http://backup.example/MangaDB/MangaArab/" + email + ".bak").openStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return restoreStream;
    }

    /**
     * Accepts two formats. It first tries a Java-serialized map, as written by uploadBackup; if
     * that fails for any reason, it rereads the same bytes as a preferences-style XML document. In
     * both cases list entries are merged unless overwrite is set, and every "MANGA-" entry goes
     * through restoreManga.
     */
    public static void restoreBackup(InputStream inputStream, boolean overwrite) {
        if(inputStream != null) {
            inputStream = new BufferedInputStream(inputStream);
            // The mark, with an unlimited read limit, lets the XML fallback reset to the start
            // after the object stream has consumed part of the data.
            inputStream.mark(Integer.MAX_VALUE);

            // Runs on the local database before backup data is merged in; the database must
            // already exist, since this reads the static field directly.
            migrateDatabase();

            try {
                ObjectInput objIn = new ObjectInputStream(inputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Any class outside BACKUP_CLASSES raises InvalidClassException before it
                        // is loaded, which sends the restore into the XML branch.
                        if (!BACKUP_CLASSES.contains(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in backup");
                        }
                        return super.resolveClass(desc);
                    }
                };
                Map<String, Object> data = (HashMap<String, Object>) objIn.readObject();
                objIn.close();

                if (!overwrite) {
                    restoreListFromMap(data, "FAVORITES");
                    restoreListFromMap(data, "DOWNLOAD");
                    restoreListFromMap(data, "RECENT");
                }

                for (String key : data.keySet()) {
                    // The cleaned name is used only for the prefix test and for restoreManga; the
                    // value is still looked up with the original key.
                    String mangaTitle = key.replaceAll("\\x00", "").replaceAll("amp;amp;", "");

                    if (mangaTitle.startsWith("MANGA-")) {
                        String mangaJSON = (String) data.get(key);
                        // Removes the same artifacts as migrateDatabase and turns "&quot;" back
                        // into '"', so the text can be parsed as JSON.
                        mangaJSON = mangaJSON.replaceAll("\\x00", "")
                                .replaceAll("amp;amp;", "")
                                .replaceAll("&quot;", "\"");

                        restoreManga(mangaTitle, mangaJSON);
                    }
                }
            } catch (Exception e) {
                // The stream may hold partly read data at this point, so the fallback depends on
                // the mark set above.
                e.printStackTrace();

                try {
                    // If reset fails, the XML is read from wherever the stream stopped.
                    inputStream.reset();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                String xml = readStreamToString(inputStream);
                Document doc = Jsoup.parse(xml, "utf-8", Parser.xmlParser());
                // Matches every element whose name attribute starts with "MANGA-"; the list
                // entries are looked up separately by their exact names.
                Elements mangas = doc.getElementsByAttributeValueStarting("name", "MANGA-");

                if (!overwrite) {
                    restoreList(doc, "FAVORITES");
                    restoreList(doc, "DOWNLOAD");
                    restoreList(doc, "RECENT");
                }

                for (Element manga : mangas) {
                    String mangaTitle = manga.attr("name");
                    mangaTitle = mangaTitle.replaceAll("\\x00", "").replaceAll("amp;amp;", "");

                    // html() returns the escaped inner text, which is why "&quot;" is replaced
                    // here as well.
                    String mangaJSON = manga.html().replaceAll("\\x00", "")
                            .replaceAll("amp;amp;", "")
                            .replaceAll("&quot;", "\"");

                    restoreManga(mangaTitle, mangaJSON);
                }
            } finally {
                // Closes the buffered wrapper and with it the original stream, on both the object
                // and the XML path.
                org.apache.commons.io.IOUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Returns "" on any read error, even after partial reads, because the result is assigned only
     * after the loop ends.
     */
    public static String readStreamToString(InputStream stream) {
        String response = "";

        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            for (int length = 0; (length = stream.read(buffer)) != -1; ) {
                result.write(buffer, 0, length);
            }

            // toString() decodes with the platform default charset.
            response = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Expects the "MANGA-" prefixed key and strips the first prefix. A manga already stored
     * locally is replaced from the backup only when it is not in the DOWNLOAD list; an unknown one
     * is stored as the backup JSON. Invalid JSON throws and is logged, so nothing is written.
     */
    private static void restoreManga(String mangaTitle, String mangaJSON) {
        try {
            mangaTitle = mangaTitle.replaceFirst("MANGA-", "");

            List<String> downloads = getDatabase().getList("DOWNLOAD");

            JSONObject manga = new JSONObject(mangaJSON);
            // Downloaded manga keep their local record, so the backup never overwrites their local
            // state.
            if(MangaRepository.hasManga(mangaTitle)) {
                if (!downloads.contains(mangaTitle)) {
                    MangaRepository.addManga(MangaRepository.parseManga(manga.toString()));
                }
            } else {
                getDatabase().putString("MANGA-" + mangaTitle, manga.toString());
            }

            // For non-downloaded manga, chapters flagged e in the restored record have their page
            // lists cleared, and the record is saved only if something changed.
            if(!downloads.contains(mangaTitle) && MangaRepository.hasManga(mangaTitle)) {
                Manga savedManga = MangaRepository.loadManga(mangaTitle);
                if(savedManga != null) {
                    boolean isModified = false;

                    for (Manga.Chapter chapter : savedManga.o) {
                        if (chapter.e) {
                            // Clear the page info of chapters marked as downloaded
                            chapter.f.clear();

                            isModified = true;
                        }
                    }

                    if (isModified) {
                        MangaRepository.saveManga(savedManga);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a list stored as one delimited string into the local list: local order is kept, new
     * items are appended and duplicates are skipped. Local [A, B] with backup "B", "C" gives [A,
     * B, C].
     */
    private static void restoreList(Document doc, String listName) {
        if(doc.getElementsByAttributeValue("name", listName).size() != 0) {
            String listString = doc.getElementsByAttributeValue("name", listName).first().html();

            List<String> list = getDatabase().getList(listName);
            // The three-character delimiter must match the one the database list storage uses for
            // the same keys.
            for (String item : Arrays.asList(TextUtils.split(listString, "\u201a\u2017\u201a"))) {
                if (!list.contains(item)) {
                    list.add(item);
                }
            }

            getDatabase().putList(listName, list);
        }
    }

    /**
     * Same merge as restoreList, for the deserialized map; a missing key leaves the local list
     * untouched, and a non-String value throws ClassCastException into restoreBackup's fallback.
     */
    private static void restoreListFromMap(Map<String, ?> data, String listName) {
        String listString = (String)data.get(listName);
        if(listString == null) {
            return;
        }

        List<String> list = getDatabase().getList(listName);
        for (String item : Arrays.asList(TextUtils.split(listString, "\u201a\u2017\u201a"))) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }

        getDatabase().putList(listName, list);
    }

    /**
     * Uses currentActivity when no activity is passed and does nothing without one. The force flag
     * is passed to restoreBackup as overwrite, so a forced sync skips merging the FAVORITES,
     * DOWNLOAD and RECENT lists.
     */
    public static void syncData(Activity activity, final boolean force) {
        Log.d("loadDataInfo", "loadDataInfo : " + force);

        if(activity == null) {
            activity = currentActivity;
        }

        if(activity != null) {
            SharedPreferences info = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
            final String email = info.getString("Email", "");

            final String deviceKey = MangaDatabase.getDeviceKey(activity);

            // An empty stored "Email" disables sync altogether, since the email names both the
            // remote file and the upload target.
            if (!email.isEmpty()) {

                // Restore runs before upload, so the uploaded file contains local data merged with
                // the remote backup.
                final Runnable syncTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream inputStream = MangaHelper.openBackupStream(email);
                            MangaHelper.restoreBackup(inputStream, force);

                            MangaHelper.uploadBackup(email, deviceKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                try {
                    if(executor == null) {
                        executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 2, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                    }

                    // Without force, the task is queued only while at most one sync is running;
                    // with force it is always queued.
                    if(executor.getActiveCount() <= 1 || force) {
                        executor.execute(syncTask);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks on the network and needs currentActivity for the "MangaDesc" preferences. It always
     * returns a Manga with a set to the title; the other fields are filled in and saved only when
     * a result's text exactly matches the title and no step throws.
     */
    public static Manga findManga(String mangaTitle) {
        Log.d("findManga", "find manga: " + mangaTitle);

        Manga manga = new Manga();
        manga.a = mangaTitle;

        try {
            // Uses sortOptions[3] as the order, and %%7C becomes the literal separator %7C.
            String sortUrl = String.format("http://www.manga.ae/manga/order:%s%%7C", sortOptions[3]);

            // "&amp;" is turned back into '&' before Uri.encode, so the search term is encoded
            // only once.
            String searchTitle = mangaTitle.replaceAll("&amp;", "&");
            searchTitle = String.format("search:%s%%7C", Uri.encode(searchTitle));

            String url = sortUrl + searchTitle;

            Document mainDoc = Jsoup.connect(url).timeout(20000).get();
            Element body = mainDoc.body();

            SharedPreferences genreInfo = MangaHelper.currentActivity.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE);

            Elements mangaElms = body.getElementsByClass("mangacontainer");
            for (Element mangaElm : mangaElms) {
                Element title = mangaElm.getElementsByClass("manga").first();
                Element cover = mangaElm.getElementsByTag("img").first();
                Element categoryDetails = mangaElm.getElementsByClass("details").first();
                Element statusDetails = mangaElm.getElementsByClass("details").last();

                String detailedTitle = title.text().trim();
                // Exact, case-sensitive match on the trimmed text; partial matches from the search
                // page are ignored.
                if(detailedTitle.contentEquals(mangaTitle)) {
                    String link = title.attr("href");
                    String coverUrl = cover.attr("src");
                    String categoryTxt = categoryDetails.text().trim();
                    String statusTxt = statusDetails.text().trim();

                    manga.b = link;
                    manga.g = coverUrl;

                    // Sorting with TreeSet orders the entries by their string prefix: {"2-Y",
                    // "1-X"} becomes "1-X", "2-Y", giving d = "X" and c = "Y". A set with fewer
                    // than two entries throws, so the manga is not saved.
                    Set<String> genres = genreInfo.getStringSet(detailedTitle, null);
                    if(genres != null) {
                        Object[] genreList = new TreeSet<String>(genres).toArray();
                        manga.d = genreList[0].toString().replaceFirst("\\d+-", "");
                        manga.c = genreList[1].toString().replaceFirst("\\d+-", "");
                    } else {
                        manga.d = "";
                        manga.c = "";
                    }
                    manga.e = statusTxt;
                    manga.h = categoryTxt;

                    MangaRepository.saveManga(manga);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return manga;
    }

    /**
     * Compares fully qualified class names against every running service; any error, including
     * currentActivity being null, returns false.
     */
    public static boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.d("CheckServiceRunning", serviceClass.getName() + " is running");
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Computes a chapter percentage off the UI thread in doInBackground and writes it into the
     * TextView in onPostExecute on the UI thread.
     */
    public static class PercentTask extends AsyncTask<Manga, Integer, String> {
        private TextView textView;

        public PercentTask(TextView textView) {
            this.textView = textView;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Manga... params) {
            return computePercent(params);
        }

        @Override
        protected void onPostExecute(String percent) {
            showPercent(percent);
        }

        /**
         * Only chapters with c != 0 are counted, and those with c == 2 count as completed; no
         * counted chapters, a null manga or an error gives "0%".
         */
        protected String computePercent(Manga... params) {
            try {

                int totalChapters = 0;
                int completedChapters = 0;

                Manga manga = params[0];
                if(manga != null) {
                    for(Manga.Chapter chapter : manga.o) {
                        if(chapter.c != 0) {
                            totalChapters += 1;

                            if(chapter.c == 2) {
                                completedChapters += 1;
                            }
                        }
                    }
                }

                if (totalChapters > 0) {
                    // Integer division rounds down: 1 of 3 gives 100 / 3 = "33%", and 1 of 4 gives
                    // "25%".
                    return ((completedChapters * 100) / totalChapters) + "%";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getLocalizedMessage() != null) {
                    Log.e("loadPercent", ex.getLocalizedMessage());
                }
            }

            return "0%";
        }

        protected void showPercent(String percent) {
            textView.setText(percent);
        }
    }

    /**
     * Reads a path's size off the UI thread through loadStorage, then shows it and caches it in
     * field i of the stored manga.
     */
    public static class StorageInfoTask extends AsyncTask<String, Integer, String> {
        private TextView textView;
        private String mangaTitle;

        public StorageInfoTask(TextView textView, String mangaTitle) {
            this.textView = textView;
            this.mangaTitle = mangaTitle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return readStorageFile(params);
        }

        @Override
        protected void onPostExecute(String info) {
            showStorageInfo(info);
        }

        protected String readStorageFile(String... params) {
            return MangaHelper.loadStorage(params[0]);
        }

        /**
         * An empty result, which loadStorage returns on error, leaves both the TextView and the
         * stored manga unchanged.
         */
        protected void showStorageInfo(String info) {
            if(!info.isEmpty()) {
                textView.setText(info);

                if (mangaTitle != null) {
                    Manga manga = MangaRepository.loadManga(mangaTitle);
                    if (manga != null) {
                        manga.i = info;
                        MangaRepository.saveManga(manga);
                    }
                }
            }
        }
    }
}
