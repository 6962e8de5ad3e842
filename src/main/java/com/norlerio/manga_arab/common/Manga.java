/*
 * Plain data that Gson turns to and from JSON: MangaRepository keys each saved record by a, and
 * DownloadTask walks o, reading c and f of each chapter.
 */
package com.norlerio.manga_arab.common;

import java.util.ArrayList;
import java.util.List;

public class Manga {

    public String a = "", b, c, d, e, g, h, i, m, n;

    public boolean l;

    public List<Chapter> o = new ArrayList<>();

    public static class Chapter {

        public String a, b;

        public int c;

        public boolean e;

        public List<String> f = new ArrayList<>();
    }
}
