/*
 * Keeps each Manga as Gson JSON under "MANGA-" plus its a field, so changing a saves under a new
 * key. An empty stored string counts as no record, and loadManga then gives null. addManga merges
 * in progress already saved before writing, and getMangaUrl falls back to a site lookup, which
 * MangaSiteTest expects to leave b null for an unknown title.
 */
package com.norlerio.manga_arab.common;

import com.google.gson.Gson;

public class MangaRepository {

    private static final Gson gson = new Gson();

    public static boolean hasManga(String title) {
        return !MangaHelper.getDatabase().getString("MANGA-" + title).isEmpty();
    }

    public static Manga loadManga(String title) {
        return hasManga(title) ? parseManga(MangaHelper.getDatabase().getString("MANGA-" + title)) : null;
    }

    public static void saveManga(Manga manga) {
        MangaHelper.getDatabase().putString("MANGA-" + manga.a, gson.toJson(manga));
    }

    public static Manga parseManga(String json) {
        return gson.fromJson(json, Manga.class);
    }

    public static void addManga(Manga manga) {
        saveManga(MangaHelper.mergeMangaProgress(manga));
    }

    public static String getMangaUrl(String title) {
        Manga manga = hasManga(title) ? loadManga(title) : MangaHelper.findManga(title);
        return manga.b;
    }
}
