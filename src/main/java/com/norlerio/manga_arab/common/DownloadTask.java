/*
 * Downloads one title's chapters whose c is 1, page by page, into storage. A chapter changes only
 * when every page was stored: f then holds storage paths instead of URLs, e is set, c becomes 2
 * and the manga is saved at once, so finished chapters survive a later failure. A failed page ends
 * only that chapter, which keeps c at 1, and the loop moves on.
 */
package com.norlerio.manga_arab.common;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask implements Runnable {

    private String title;

    public DownloadTask(String title) {
        this.title = title;
    }

    @Override
    public void run() {
        Manga manga = MangaRepository.loadManga(title);

        if (manga != null) {
            for (Manga.Chapter chapter : manga.o) {
                if (chapter.c != 1) {
                    continue;
                }

                List<String> files = new ArrayList<String>();
                for (String page : chapter.f) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    String filename = MangaHelper.joinPath(title, chapter.a, page.substring(page.lastIndexOf("/") + 1));
                    try {
                        if (!MangaHelper.downloadToStorage(new URL(page), filename, null)) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                    files.add(filename);
                }

                // Equal sizes mean no page broke off; a chapter with no pages also passes and is
                // marked done with an empty list.
                if (files.size() == chapter.f.size()) {
                    chapter.f = files;
                    chapter.e = true;
                    chapter.c = 2;

                    MangaRepository.saveManga(manga);
                }
            }
        }

        // Only a run that was not interrupted removes the title from the active downloads and
        // resumes the waiting ones; an interrupt that lands during a page download also skips
        // this.
        if (!Thread.currentThread().isInterrupted()) {
            MangaHelper.cancelDownload(title);
            MangaHelper.resumeDownloads();
        }
    }
}
