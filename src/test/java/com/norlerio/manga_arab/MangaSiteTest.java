/*
 * Robolectric tests of MangaHelper's site lookups against the local MangaSite server, which serves
 * a search page and chapter lists from catalogue. Each catalogue entry has chapters 2 then 1,
 * newest first, and cover, category and status texts numbered by its place in the list.
 */
package com.norlerio.manga_arab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norlerio.manga_arab.common.Manga;
import com.norlerio.manga_arab.common.MangaHelper;
import com.norlerio.manga_arab.common.MangaRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MangaSite;

@RunWith(RobolectricTestRunner.class)
public class MangaSiteTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private final List<Manga> catalogue = new ArrayList<Manga>();

    private MangaSite site;

    @Before
    public void startSite() throws Exception {
        // The first title contains the second, so a search for the second returns both, and
        // findManga has to pick the exact match.
        for (String title : Arrays.asList("\u0648\u0646 \u0628\u064a\u0633 \u0641\u064a\u0644\u0645", "\u0648\u0646 \u0628\u064a\u0633", "Naruto")) {
            Manga manga = SavedDataTest.manga(title, "2", "1");
            manga.g = "http://www.manga.ae/covers/" + catalogue.size() + ".jpg";
            manga.h = "Category " + catalogue.size();
            manga.e = "Status " + catalogue.size();
            catalogue.add(manga);
        }
        site = new MangaSite(catalogue);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void findMangaTakesTheExactTitle() {
        String title = "\u0648\u0646 \u0628\u064a\u0633";
        // MangaDesc holds a set of numbered entries for the title; the test expects the entry
        // marked 1 in d and the one marked 2 in c, each without its prefix, whatever order the set
        // gives.
        activity.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE).edit()
                .putStringSet(title, new HashSet<String>(Arrays.asList("2-Drama", "1-Action"))).apply();

        Manga manga = MangaHelper.findManga(title);

        assertEquals(MangaSite.link(catalogue.get(1)), manga.b);
        assertEquals("http://www.manga.ae/covers/1.jpg", manga.g);
        assertEquals("Category 1", manga.h);
        assertEquals("Status 1", manga.e);
        assertEquals("Action", manga.d);
        assertEquals("Drama", manga.c);
        // findManga is expected to save what it found.
        assertEquals(manga.b, MangaRepository.loadManga(title).b);

        // An unknown title is expected to give a Manga with only a set, b null, and nothing saved.
        Manga missing = MangaHelper.findManga("Bleach");
        assertEquals("Bleach", missing.a);
        assertNull(missing.b);
        assertFalse(MangaRepository.hasManga("Bleach"));
    }

    @Test
    public void checkNewChapterComparesTheNewestChapter() {
        // With nothing saved, getMangaUrl falls back to findManga, which saves Naruto with the
        // site's two chapters.
        assertEquals(MangaSite.link(catalogue.get(2)), MangaRepository.getMangaUrl("Naruto"));
        Manga saved = MangaRepository.loadManga("Naruto");
        // Appending chapter 1 again makes the saved list differ from the site's; the check is
        // expected to report a new chapter and store l true, and to clear l once the site's newest
        // chapter is removed.
        saved.o.add(SavedDataTest.manga("Naruto", "1").o.get(0));
        MangaRepository.saveManga(saved);

        assertTrue(MangaHelper.checkNewChapter("Naruto"));
        assertTrue(MangaRepository.loadManga("Naruto").l);

        catalogue.get(2).o.remove(0);
        assertFalse(MangaHelper.checkNewChapter("Naruto"));
        assertFalse(MangaRepository.loadManga("Naruto").l);
    }
}
