/*
 * Stand-in for the archive server that holds the HST aperture overlay file
 * (http://archive.example/java/jipa/overlays/v3region.sm-2, named in jipa.Overlay), which
 * can't be had here. A small HTTP file server: a GET is answered with the file under
 * stubs/archive at the request's path. Point the program at it with the JVM's proxy settings:
 *
 *   java stubs/ArchiveServer.java 8099 &
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099 -jar target/jipa.jar -hstfov image.fits
 */

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ArchiveServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File root = new File(args.length > 1 ? args[1] : "stubs/archive").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean ok = exchange.getRequestMethod().equals("GET") && f.isFile()
                && f.getPath().startsWith(root.getPath());
            byte[] body = ok ? Files.readAllBytes(f.toPath()) : "not found\n".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ArchiveServer: serving " + root + " on 127.0.0.1:" + port);
    }
}
