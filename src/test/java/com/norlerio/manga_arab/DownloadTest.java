/*
 * Robolectric tests of the download queue and storage helpers, with the local MangaSite server
 * serving page images for the titles in catalogue. queue saves a manga and adds it to catalogue,
 * which the site holds by reference, so titles added after the site started are still served.
 * Downloads and the info tasks run on other threads, so the tests wait for them before checking
 * results.
 */
package com.norlerio.manga_arab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.norlerio.manga_arab.common.Manga;
import com.norlerio.manga_arab.common.MangaHelper;
import com.norlerio.manga_arab.common.MangaRepository;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.MangaSite;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Creating the activity sets MangaHelper.storagePath, where downloads land.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private final List<Manga> catalogue = new ArrayList<Manga>();

    private MangaSite site;

    @Before
    public void startSite() throws Exception {
        site = new MangaSite(catalogue);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Checks up to 200 times, 100 ms apart (about 20 s), then asserts once more so a timeout fails
     * the test instead of passing unnoticed.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Makes chapters 1 to 3 and, for each state given, sets that chapter's c and two page URLs.
     * For example queue("Naruto", host, 1, 1, 0) queues chapters 1 and 2, and chapter 3 gets c 0
     * with URLs host/Naruto/3/1.png and host/Naruto/3/2.png. Chapters past the given states keep c
     * 0 and no pages.
     */
    private Manga queue(String title, String host, int... states) {
        Manga manga = SavedDataTest.manga(title, "1", "2", "3");
        for (int i = 0; i < states.length; i++) {
            manga.o.get(i).c = states[i];
            manga.o.get(i).f.addAll(Arrays.asList(host + "/" + title + "/" + (i + 1) + "/1.png", host + "/" + title + "/" + (i + 1) + "/2.png"));
        }
        catalogue.add(manga);
        MangaRepository.saveManga(manga);
        return manga;
    }

    @Test
    public void downloadStoresQueuedChapters() throws Exception {
        // Chapters 1 and 2 are queued, chapter 3 is not; afterwards the queued ones are expected
        // to hold storage paths with e set and c 2, while chapter 3 keeps its URLs and gets no
        // folder.
        queue("Naruto", "http://www.manga.ae", 1, 1, 0);

        MangaHelper.startDownload("Naruto");
        await(() -> MangaHelper.isNotDownloading("Naruto"));

        assertTrue(MangaHelper.isDownloadFinished("Naruto"));
        Manga manga = MangaRepository.loadManga("Naruto");
        assertEquals(Arrays.asList("Naruto/2/1.png", "Naruto/2/2.png"), manga.o.get(1).f);
        assertTrue(manga.o.get(0).e && manga.o.get(1).e && !manga.o.get(2).e);
        assertEquals(2, manga.o.get(0).c);
        assertEquals(0, manga.o.get(2).c);
        assertEquals("http://www.manga.ae/Naruto/3/1.png", manga.o.get(2).f.get(0));
        assertTrue(new File(MangaHelper.storagePath, "Naruto/1/2.png").isFile());
        assertFalse(new File(MangaHelper.storagePath, "Naruto/3").exists());

        TextView percent = new TextView(activity);
        // get() waits only for the background part; idling the main looper then runs the step that
        // writes the text.
        new MangaHelper.PercentTask(percent).execute(manga).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", percent.getText().toString());
    }

    @Test
    public void thirdDownloadWaitsAndFailedPageStaysQueued() throws Exception {
        // A listening socket that never answers: requests to it connect and then hang, so Akira
        // and Berserk keep their download slots busy.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        String silentHost = "http://localhost:" + silent.getLocalPort();
        queue("Akira", silentHost, 1);
        queue("Berserk", silentHost, 1);
        queue("Claymore", "http://www.manga.ae", 1);

        MangaHelper.startDownload("Akira");
        MangaHelper.startDownload("Berserk");
        MangaHelper.startDownload("Claymore");
        // The test expects only two downloads to run at once, with Claymore waiting in line yet
        // counting as downloading.
        assertEquals(2, MangaHelper.activeDownloads);
        assertFalse(MangaHelper.isNotDownloading("Claymore"));

        // Cancelling Berserk is expected to end it at once and free its slot.
        MangaHelper.cancelDownload("Berserk");
        assertTrue(MangaHelper.isNotDownloading("Berserk"));
        assertEquals(1, MangaHelper.activeDownloads);

        // Closing the silent socket ends Akira's hanging request; the test expects its page to
        // fail so its chapter stays at c 1, while Claymore, served by the site, reaches 2.
        silent.close();
        await(() -> MangaHelper.isNotDownloading("Akira") && MangaHelper.isNotDownloading("Claymore"));

        assertEquals(1, MangaRepository.loadManga("Akira").o.get(0).c);
        assertEquals(1, MangaRepository.loadManga("Berserk").o.get(0).c);
        assertEquals(2, MangaRepository.loadManga("Claymore").o.get(0).c);
        assertEquals(0, MangaHelper.activeDownloads);
    }

    @Test
    public void storedFilesAreFoundAndMeasured() throws Exception {
        Manga manga = queue("Naruto", "http://www.manga.ae", 1);
        // Downloads one page by hand, then expects the lookups to find it under storagePath and to
        // give false or null for a page never stored.
        String name = MangaHelper.joinPath("Naruto", "1", "1.png");
        assertTrue(MangaHelper.downloadToStorage(new URL(manga.o.get(0).f.get(0)), name, null));

        assertTrue(MangaHelper.storageFileExists(name, null));
        assertEquals(new File(MangaHelper.storagePath, name).getAbsolutePath(), MangaHelper.findStorageFile(name, null));
        assertNotNull(MangaHelper.getThumbnail(name, null));
        assertFalse(MangaHelper.storageFileExists("Naruto/1/9.png", null));
        assertNull(MangaHelper.findStorageFile("Naruto/1/9.png", null));
        assertNull(MangaHelper.getThumbnail("Naruto/1/9.png", null));

        // loadStorage is expected to total the folder in the same readable form as
        // FileUtils.byteCountToDisplaySize; with one file the two match, and StorageInfoTask also
        // saves the text to the manga's i field.
        String folder = MangaHelper.storagePath + "/Naruto";
        String size = FileUtils.byteCountToDisplaySize(new File(MangaHelper.storagePath, name).length());
        assertEquals(size, MangaHelper.loadStorage(folder));

        TextView info = new TextView(activity);
        new MangaHelper.StorageInfoTask(info, "Naruto").execute(folder).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size, info.getText().toString());
        assertEquals(size, MangaRepository.loadManga("Naruto").i);
    }

    @Test
    public void storageSpaceFollowsStatFs() {
        // Registers 100 blocks, 50 free and 50 available for the storage path; with the shadow's
        // 4096-byte blocks that is 204800 bytes (200 KB) available of 409600 (400 KB).
        // hasFreeSpace(n) is expected true for 204799 and false for 204800, and the text reads
        // available / total.
        ShadowStatFs.registerStats(MangaHelper.storagePath, 100, 50, 50);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertTrue(MangaHelper.isStorageMounted());
        assertTrue(MangaHelper.hasFreeSpace());
        assertTrue(MangaHelper.hasFreeSpace(50 * 4096 - 1));
        assertFalse(MangaHelper.hasFreeSpace(50 * 4096));
        assertEquals("200 KB / 400 KB", MangaHelper.getStorageSpaceText(MangaHelper.storagePath));

        // With storage unmounted every space check is expected to fail, whatever size is asked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(MangaHelper.isStorageMounted());
        assertFalse(MangaHelper.hasFreeSpace());
        assertFalse(MangaHelper.hasFreeSpace(1));
    }
}
