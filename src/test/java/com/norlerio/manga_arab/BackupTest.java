/*
 * Robolectric tests of backup sync and restore against the local BackupServer, whose folder is the
 * test's temporary root. JUnit makes a new instance per test, so the activity field runs
 * MainActivity.onCreate first and MangaHelper's static state points at a fresh database. Backups
 * are Java-serialized maps from database keys to values, written in the MangaArab subfolder and
 * named after the email the test saves in MangaInfo preferences.
 */
package com.norlerio.manga_arab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norlerio.manga_arab.common.Manga;
import com.norlerio.manga_arab.common.MangaHelper;
import com.norlerio.manga_arab.common.MangaRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private BackupServer server;

    @Before
    public void startServer() throws Exception {
        // Creating MangaArab gives the temporary root as the server's home and a folder in which
        // the backup files below are written.
        server = new BackupServer(home.newFolder("MangaArab").getParentFile());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * One chapter with e set and a single stored page path, as a downloaded manga looks once
     * saved, returned as the JSON string the database holds.
     */
    private static String downloadedManga(String title) {
        Manga manga = SavedDataTest.manga(title, "1");
        manga.o.get(0).e = true;
        manga.o.get(0).f.add(title + "/1/1.png");
        return new Gson().toJson(manga);
    }

    /**
     * The server holds a backup with Berserk and favorites Berserk, Akira, while the device has
     * only Naruto and favorites Naruto. After syncing, the test expects the earlier backup kept as
     * an _old copy, Berserk restored with its stored page list emptied, favorites merged with the
     * device's entries first and then the backup's in their order, and a new backup holding both
     * mangas.
     */
    @Test
    public void syncDataRestoresThenUploads() throws Exception {
        HashMap<String, Object> backup = new HashMap<String, Object>();
        backup.put("MANGA-Berserk", downloadedManga("Berserk"));
        backup.put("FAVORITES", "Berserk\u201a\u2017\u201aAkira");
        File last = new File(home.getRoot(), "MangaArab/reader@mail.example.bak");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(last))) {
            out.writeObject(backup);
        }
        MangaRepository.saveManga(SavedDataTest.manga("Naruto"));
        MangaHelper.getDatabase().putList("FAVORITES", Arrays.asList("Naruto"));
        activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).edit().putString("Email", "reader@mail.example").apply();

        MangaHelper.syncData(activity, false);
        File old = new File(home.getRoot(), "MangaArab/reader@mail.example_old.bak");
        // syncData finishes in the background, so the test polls until the old copy appears; the
        // latest backup file already exists from the setup.
        DownloadTest.await(() -> old.isFile() && last.isFile());

        assertTrue(MangaRepository.loadManga("Berserk").o.get(0).f.isEmpty());
        assertEquals(Arrays.asList("Naruto", "Berserk", "Akira"), MangaHelper.getDatabase().getList("FAVORITES"));
        try (ObjectInputStream in = new ObjectInputStream(MangaHelper.openBackupStream("reader@mail.example"))) {
            Map<?, ?> uploaded = (Map<?, ?>) in.readObject();
            assertTrue(uploaded.containsKey("MANGA-Naruto") && uploaded.containsKey("MANGA-Berserk"));
        }
    }

    /**
     * The stream is a SharedPreferences XML dump, so quotes in the JSON value are escaped as
     * &quot;; restoring is expected to keep the chapter's e flag and read RECENT back as a
     * one-entry list.
     */
    @Test
    public void restoreBackupReadsPreferencesXml() {
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<string name=\"MANGA-Akira\">" + downloadedManga("Akira").replace("\"", "&quot;") + "</string>\n"
                + "<string name=\"RECENT\">Akira</string>\n</map>\n";

        MangaHelper.restoreBackup(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);

        assertTrue(MangaRepository.loadManga("Akira").o.get(0).e);
        assertEquals(Arrays.asList("Akira"), MangaHelper.getDatabase().getList("RECENT"));
    }

    /**
     * No licence file is placed in the server folder, and the check is expected to fail and leave
     * the ValidData flag false.
     */
    @Test
    public void isDataValidIsRefused() {
        assertFalse(MangaHelper.isDataValid(activity));
        assertFalse(activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getBoolean("ValidData", false));
    }
}
