/*
 * Robolectric tests of what MangaHelper and MangaRepository keep in the database: whole mangas,
 * the migration of old keys and values, the merging of saved progress into fresh data, and
 * settings. The manga builder here also makes the sample data for the other test classes.
 */
package com.norlerio.manga_arab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norlerio.manga_arab.common.Manga;
import com.norlerio.manga_arab.common.MangaDatabase;
import com.norlerio.manga_arab.common.MangaHelper;
import com.norlerio.manga_arab.common.MangaRepository;
import com.norlerio.manga_arab.common.Storage;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Each chapter gets a from its name and b as "Chapter " plus that name; c stays 0, e false and
     * f empty, so callers fill in pages and states themselves.
     */
    static Manga manga(String title, String... chapters) {
        Manga manga = new Manga();
        manga.a = title;
        for (String name : chapters) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.a = name;
            chapter.b = "Chapter " + name;
            manga.o.add(chapter);
        }
        return manga;
    }

    @Test
    public void savedMangaLoadsBackWhole() {
        Manga manga = manga("One Piece", "1", "2");
        manga.o.get(1).f.add("1.png");
        manga.o.get(1).c = 2;
        MangaRepository.saveManga(manga);

        assertTrue(MangaRepository.hasManga("One Piece"));
        Manga loaded = MangaRepository.loadManga("One Piece");
        assertEquals("Chapter 2", loaded.o.get(1).b);
        assertEquals(Arrays.asList("1.png"), loaded.o.get(1).f);
        assertEquals(2, loaded.o.get(1).c);
        assertNull(MangaRepository.loadManga("Unknown"));
    }

    @Test
    public void migrateDatabaseCleansKeysAndValues() {
        MangaDatabase database = MangaHelper.getDatabase();
        // Version 1.0 marks the database as needing migration; afterwards it is expected at 1.1,
        // with "amp;amp;" cut from keys and values and NUL removed from keys, so "bamp;amp;c"
        // becomes "bc".
        database.putFloat("MangaDB_Ver", 1.0f);
        database.putString("FAVORITESamp;amp;", "a");
        database.putString("RECENT", "bamp;amp;c");
        database.putString("DOWN\0LOAD", "d");

        MangaHelper.migrateDatabase();

        HashMap<String, Object> expected = new HashMap<String, Object>();
        expected.put("MangaDB_Ver", 1.1f);
        expected.put("FAVORITES", "a");
        expected.put("RECENT", "bc");
        expected.put("DOWNLOAD", "d");
        assertEquals(expected, database.getAll());

        // A second run at version 1.1 is expected to leave a newly added dirty key as it is, so
        // the cleanup runs once per version.
        database.putString("RECENTamp;amp;", "e");
        MangaHelper.migrateDatabase();
        assertEquals("e", database.getString("RECENTamp;amp;"));
    }

    @Test
    public void mergeAndRefreshKeepSavedProgress() {
        Manga saved = manga("Bleach", "1", "2");
        // Saved chapter 1 is downloaded (c 2 and a stored path) while chapter 2 has no progress;
        // i, l, m and n hold values the fresh data lacks.
        saved.o.get(0).c = 2;
        saved.o.get(0).f.add("Bleach/1/1.png");
        saved.i = "1 MB";
        saved.l = true;
        saved.m = "m";
        saved.n = "n";
        MangaRepository.saveManga(saved);

        Manga fresh = manga("Bleach", "1", "2");
        fresh.o.get(0).f.add("http://www.manga.ae/Bleach/1/1.png");
        fresh.o.get(1).f.add("http://www.manga.ae/Bleach/2/1.png");
        fresh.o.get(1).e = true;
        fresh.o.get(1).c = 1;
        // Merging is expected to keep the saved pages and state for chapter 1 but take the fresh
        // URLs, e and c for chapter 2, which had nothing saved.
        Manga merged = MangaHelper.mergeMangaProgress(fresh);
        assertEquals(Arrays.asList("Bleach/1/1.png"), merged.o.get(0).f);
        assertEquals(2, merged.o.get(0).c);
        assertEquals(Arrays.asList("http://www.manga.ae/Bleach/2/1.png"), merged.o.get(1).f);
        assertTrue(merged.o.get(1).e);
        assertEquals(1, merged.o.get(1).c);

        // Refreshing with chapters 1 and 3 is expected to keep i, l, m, n and chapter 1's state
        // from the saved record, with the new chapter 3 starting at c 0.
        Manga refreshed = MangaHelper.refreshManga(manga("Bleach", "1", "3"));
        assertEquals("1 MB", refreshed.i);
        assertTrue(refreshed.l);
        assertEquals("m", refreshed.m);
        assertEquals("n", refreshed.n);
        assertEquals(2, refreshed.o.get(0).c);
        assertEquals(0, refreshed.o.get(1).c);
        assertEquals("3", refreshed.o.get(1).a);
    }

    @Test
    public void settingsKeepTheirValues() {
        // Defaults before any setting: orientation 4, the other numbers 0 and every flag false.
        assertEquals(4, MangaHelper.getScreenOrientation(activity));
        assertEquals(0, MangaHelper.getDefaultScreen(activity));
        assertEquals(0, MangaHelper.getReadMode(activity));
        assertFalse(MangaHelper.isAdultContent(activity) || MangaHelper.isAutoDelete(activity) || MangaHelper.isZoomControls(activity)
                || MangaHelper.isNotificationEnabled(activity) || MangaHelper.isAutoScroll(activity));

        MangaHelper.setScreenOrientation(activity, 1);
        MangaHelper.setDefaultScreen(activity, 2);
        MangaHelper.setReadMode(activity, 3);
        MangaHelper.setAdultContent(activity, true);
        MangaHelper.setAutoDelete(activity, true);
        MangaHelper.setZoomControls(activity, true);
        MangaHelper.setNotificationEnabled(activity, true);
        MangaHelper.setAutoScroll(activity, true);
        // Storage info is kept as a name and path pair; getStoragePath(true) gives the name and
        // false gives the path.
        MangaHelper.saveStorageInfo(activity, new Storage.StorageDevice("SD", "/storage/sd"));

        assertEquals(1, MangaHelper.getScreenOrientation(activity));
        assertEquals(2, MangaHelper.getDefaultScreen(activity));
        assertEquals(3, MangaHelper.getReadMode(activity));
        assertTrue(MangaHelper.isAdultContent(activity) && MangaHelper.isAutoDelete(activity) && MangaHelper.isZoomControls(activity)
                && MangaHelper.isNotificationEnabled(activity) && MangaHelper.isAutoScroll(activity));
        assertEquals("SD", MangaHelper.getStoragePath(activity, true));
        assertEquals("/storage/sd", MangaHelper.getStoragePath(activity, false));
        assertArrayEquals(new String[]{"SD", "/storage/sd"}, MangaHelper.getStorageInfo(activity));
    }
}
