// Replacement for the content server (billing: a stand-in that answers unpaid; sign-in: a plain stand-in).
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Replacement for the content server the client talks to (HTTP/XML, one URL, the Action request
 * header selects the operation), written from shared/PROTOCOL.md and the client's parsers. Every
 * answer is computed from the request, the data file (stubs/content.txt) and per-user state held
 * in memory. Billing is a stand-in that answers unpaid (result 3101, or 7034 for a gift) unless a
 * test sets {@link #paid}; sign-in is a plain stand-in that hands out user ids. Book covers are
 * blank 51x68 PNGs at /cover/{bookId}.png.
 *
 * <p>Run: {@code java -cp <classes> stubs.ContentServer [port] [data file]} from the project root;
 * the port defaults to the one in the GatewayUrl key of src/main/resources/system.txt, else 18080.
 */
public final class ContentServer {
    /** Billing switch: only test code sets it. false: every order and gift fails and nothing is bought. */
    public static boolean paid = false;

    /** Every action served, as "Action query body", in order: tests read it to see what reached the server. */
    public static final List<String> served = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Portal portal;
    private final byte[] cover;

    private ContentServer(int port, File dataFile) throws IOException {
        portal = new Portal(new Store(dataFile), "http://127.0.0.1:" + port + "/cover/");
        cover = blankCover();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1:port and serves the given data file until {@link #stop()}. */
    public static ContentServer start(int port, File dataFile) throws IOException {
        ContentServer s = new ContentServer(port, dataFile);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Headers in = ex.getRequestHeaders();
            byte[] request = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath();
            Headers out = ex.getResponseHeaders();
            byte[] body;
            if (in.getFirst("Action") == null && path.startsWith("/cover/")) {
                String id = path.substring(7).replace(".png", "");
                boolean known;
                synchronized (portal) {
                    known = portal.hasBook(id);
                }
                out.set("Content-Type", "image/png");
                out.set("result-code", known ? "0" : String.valueOf(Portal.NOT_FOUND));
                body = cover;
                ex.sendResponseHeaders(known ? 200 : 404, body.length);
            } else {
                Portal.Reply r;
                served.add(in.getFirst("Action") + " " + ex.getRequestURI().getQuery() + " " + new String(request, StandardCharsets.UTF_8));
                synchronized (portal) {
                    r = portal.handle(in.getFirst("Action"), Xml.query(ex.getRequestURI().getRawQuery()),
                            new String(request, StandardCharsets.UTF_8), in.getFirst("user-id"), in.getFirst("Client-Agent"));
                }
                body = r.body.getBytes(StandardCharsets.UTF_8);
                out.set("Content-Type", "text/xml; charset=UTF-8");
                out.set("result-code", String.valueOf(r.code));
                for (Map.Entry<String, String> h : r.headers.entrySet()) {
                    out.set(h.getKey(), h.getValue());
                }
                if ("gzip".equalsIgnoreCase(in.getFirst("encoding-type"))) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                        gz.write(body);
                    }
                    body = zipped.toByteArray();
                    out.set("Encoding-Type", "gzip");
                }
                ex.sendResponseHeaders(200, body.length);
            }
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A white 51x68 PNG with a thin grey frame, the box the client draws a cover in. */
    private static byte[] blankCover() throws IOException {
        BufferedImage img = new BufferedImage(51, 68, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 51, 68);
        g.setColor(Color.LIGHT_GRAY);
        g.drawRect(0, 0, 50, 67);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Arguments, in any order: a port number and/or a data file. Defaults: the port of GatewayUrl in
     * src/main/resources/system.txt (18080 without the file or key) and stubs/content.txt, both
     * relative to the working directory (the project root).
     */
    public static void main(String[] args) throws IOException {
        int port = 18080;
        File data = new File("stubs/content.txt");
        File config = new File("src/main/resources/system.txt");
        if (config.isFile()) {
            for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("GatewayUrl:")) {
                    int p = URI.create(line.substring(11).trim()).getPort();
                    port = p > 0 ? p : 80;
                }
            }
        }
        for (String a : args) {
            if (a.matches("\\d+")) {
                port = Integer.parseInt(a);
            } else {
                data = new File(a);
            }
        }
        start(port, data);
        System.out.println("Content server stand-in listening on http://127.0.0.1:" + port + " (data: " + data.getPath() + ")");
    }
}
