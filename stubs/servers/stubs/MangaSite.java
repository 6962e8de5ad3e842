// Stand-in for the manga site www.manga.ae, which can't be reached here: a small HTTP server on port 80
// of the address that stubs/hosts gives the site. It answers from the catalogue that the test hands it:
// the search page that MangaHelper.findManga reads, each manga's page with its chapters, newest first,
// and the chapters' page images.
package stubs;

import com.norlerio.manga_arab.common.Manga;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MangaSite {

    private final List<Manga> catalogue;

    private final HttpServer server;

    public MangaSite(List<Manga> catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.manga.ae"), 80), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static String link(Manga manga) {
        return "http://www.manga.ae/" + URLEncoder.encode(manga.a, StandardCharsets.UTF_8).replace("+", "%20") + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Document page = Document.createShell("");
        byte[] body = null;

        if (path.startsWith("/manga/order:") && path.contains("|search:")) {
            String text = path.substring(path.indexOf("|search:") + 8, path.lastIndexOf("|"));
            for (Manga manga : catalogue) {
                if (manga.a.contains(text)) {
                    Element container = page.body().appendElement("div").addClass("mangacontainer");
                    container.appendElement("a").addClass("manga").attr("href", link(manga)).text(manga.a);
                    container.appendElement("img").attr("src", manga.g);
                    container.appendElement("span").addClass("details").text(manga.h);
                    container.appendElement("span").addClass("details").text(manga.e);
                }
            }
            body = page.outerHtml().getBytes(StandardCharsets.UTF_8);
        }

        for (Manga manga : catalogue) {
            if (path.equals("/" + manga.a + "/")) {
                Element chapters = page.body().appendElement("ul").addClass("new-manga-chapters");
                for (Manga.Chapter chapter : manga.o) {
                    chapters.appendElement("li").appendElement("a").text(chapter.b);
                }
                body = page.outerHtml().getBytes(StandardCharsets.UTF_8);
            }

            for (Manga.Chapter chapter : manga.o) {
                for (String image : chapter.f) {
                    if (path.equals(URI.create(image).getPath())) {
                        body = image(path.hashCode());
                    }
                }
            }
        }

        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] image(int colour) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
