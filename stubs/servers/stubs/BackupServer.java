// Stand-in for the backup server that MangaHelper.syncData uses, which can't be reached here.
// ftp.backup.example: a real FTP server (Apache FtpServer) on port 21 with the one login that uploadBackup gives,
// its home the folder that the test hands in. backup.example: HTTP on port 80 that serves /MangaDB/<path> from
// that same folder and refuses every other path, the licence key file that isDataValid asks for among them.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class BackupServer {

    private final FtpServer ftp;

    private final HttpServer http;

    public BackupServer(File home) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(InetAddress.getByName("ftp.backup.example").getHostAddress());
        listener.setPort(21);

        BaseUser user = new BaseUser();
        user.setName("manga@backup.example");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("backup.example"), 80), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(home, path.replaceFirst("^/MangaDB/", ""));
            boolean served = path.startsWith("/MangaDB/") && file.isFile();

            exchange.sendResponseHeaders(served ? 200 : 404, served ? file.length() : -1);
            if (served) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }
}
