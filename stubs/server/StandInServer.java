package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the program's own server (Browser.serverUrl; server: addresses map onto it), which
 * no one serves any more. It runs on the JVM beside the emulator and does the server's jobs:
 * <ul>
 * <li>{@code gettitle?u=address}: fetches the address (http, then https) and answers two lines: the
 * page's title (its title element, or else its first line of text) and its icon as base64 PNG
 * (16×16, from the page's icon link or /favicon.ico, when Java can read it), or an empty line.
 * 502 when the page cannot be fetched.</li>
 * <li>{@code sync} (POST, the sync link, command 531): takes the modified bookmark lists, one
 * "list id" line each and a tab-separated line per record (state, key, folder, name, address),
 * merges them into the stored lists (state 82 removes a record) and answers "ok" and a count.</li>
 * <li>{@code reply?s=…} (page replies, command 60): records a page's save answer ("s=1&amp;u=name",
 * "s=0", or a folder) and answers with the page that reports it.</li>
 * <li>the root: a page about the stored lists; {@code ?t=text} (text sent from a server field)
 * echoes the text.</li>
 * </ul>
 * The lists and the reply log are kept under {@code ~/.microemulator/server} (system property
 * {@code server.dir}). Start: {@code java -cp target/classes server.StandInServer [port]} (8642).
 */
public final class StandInServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ICON = Pattern.compile("<link[^>]*rel=[\"']?[^\"'>]*icon[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HREF = Pattern.compile("href=[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("stand-in server at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int code = 200;
        String body;
        try {
            if (path.equals("/gettitle") && query != null && query.startsWith("u=")) {
                // all that follows u= is the address, as the program wrote it (see Navigator)
                body = titleOf(query.substring(2));
            } else if (path.equals("/sync")) {
                body = sync(new String(readAll(ex.getRequestBody()), UTF8));
            } else if (path.equals("/reply")) {
                body = reply(query == null ? "" : query);
            } else if (path.equals("/")) {
                body = query != null && query.startsWith("t=") ? "Text received\n" + decode(query.substring(2)) + "\n" : rootPage();
            } else {
                code = 404;
                body = "Not found: " + path + "\n";
            }
        } catch (IOException e) {
            code = 502;
            body = "Cannot fetch: " + e.getMessage() + "\n";
        }
        byte[] out = body.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The title line and icon line of a page; the address comes without its scheme. */
    static String titleOf(String address) throws IOException {
        IOException failure = null;
        String[] schemes = address.contains("://") ? new String[]{""} : new String[]{"http://", "https://"};
        for (String scheme : schemes) {
            try {
                URL url = new URL(scheme + address);
                HttpURLConnection c = open(url);
                String type = String.valueOf(c.getContentType());
                String text = new String(readAll(c.getInputStream()), charsetOf(type));
                Matcher m = TITLE.matcher(text);
                String title = m.find() ? m.group(1) : firstLine(text);
                return clean(title) + "\n" + (type.contains("html") ? iconOf(c.getURL(), text) : "") + "\n";
            } catch (FileNotFoundException e) {
                // the server answered, with an error: no other scheme is tried
                throw e;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (stand-in server)");
        if (c.getResponseCode() >= 400) {
            throw new FileNotFoundException(url + ": " + c.getResponseCode());
        }
        return c;
    }

    private static Charset charsetOf(String contentType) {
        int at = contentType.toLowerCase().indexOf("charset=");
        try {
            return at < 0 ? UTF8 : Charset.forName(contentType.substring(at + 8).replaceAll("[\"';].*", "").trim());
        } catch (RuntimeException e) {
            return UTF8;
        }
    }

    /** The first line that has text once tags are dropped. */
    private static String firstLine(String text) {
        for (String line : text.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", "\n").split("\n")) {
            if (clean(line).length() > 0) {
                return line;
            }
        }
        return "";
    }

    /** Text without tags and entities, its white space collapsed to single spaces. */
    private static String clean(String s) {
        s = s.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** The page's icon scaled to 16×16, as base64 PNG; empty when there is none Java can read. */
    private static String iconOf(URL page, String html) {
        Matcher link = ICON.matcher(html);
        Matcher href = link.find() ? HREF.matcher(link.group()) : null;
        try {
            URL url = new URL(page, href != null && href.find() ? clean(href.group(1)) : "/favicon.ico");
            BufferedImage image = ImageIO.read(open(url).getInputStream());
            if (image == null) {
                return "";
            }
            BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = icon.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, 16, 16, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Merges the posted lists into the stored ones; a record is keyed by its key, else by its text. */
    static String sync(String posted) throws IOException {
        StringBuilder answer = new StringBuilder("ok\n");
        Map<String, String> list = null;
        String name = null;
        int changed = 0;
        for (String line : (posted + "\nlist").split("\n")) {
            if (line.startsWith("list")) {
                if (list != null) {
                    store(name, list);
                    answer.append("list ").append(name).append(": ").append(changed).append(" changed, ").append(list.size()).append(" stored\n");
                }
                name = line.substring(4).trim().replaceAll("[^A-Za-z0-9]", "_");
                list = load(name);
                changed = 0;
            } else if (list != null && line.indexOf('\t') > 0) {
                String[] f = line.split("\t", -1);
                if (f.length < 5) {
                    continue;
                }
                // the fields come escaped, so a space never occurs in them
                String key = f[1].length() > 0 ? f[1] : f[2] + " " + f[3] + " " + f[4];
                if (f[0].equals("82")) {
                    list.remove(key);
                } else {
                    list.put(key, f[2] + "\t" + f[3] + "\t" + f[4]);
                }
                changed++;
            }
        }
        return answer.toString();
    }

    /** Records a page's reply and answers with the page that tells what it said. */
    static String reply(String body) throws IOException {
        try (OutputStream log = new FileOutputStream(new File(dir(), "replies.txt"), true)) {
            log.write((System.currentTimeMillis() + "\t" + body + "\n").getBytes(UTF8));
        }
        String saved = param(body, "s");
        if ("1".equals(saved)) {
            return "Download saved\nThe file was saved as " + decode(String.valueOf(param(body, "u"))) + ".\n";
        }
        return "0".equals(saved) ? "Download cancelled\nThe file was not saved.\n" : "Folder chosen\n" + decode(body) + "\n";
    }

    private static String rootPage() throws IOException {
        StringBuilder sb = new StringBuilder("Stand-in server\nStored bookmark lists:\n");
        File[] files = dir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.startsWith("list-") && name.endsWith(".txt")) {
                name = name.substring(5, name.length() - 4);
                sb.append(name).append(": ").append(load(name).size()).append(" records\n");
            }
        }
        return sb.toString();
    }

    private static Map<String, String> load(String name) throws IOException {
        Map<String, String> list = new LinkedHashMap<String, String>();
        File f = new File(dir(), "list-" + name + ".txt");
        if (f.exists()) {
            for (String line : new String(Files.readAllBytes(f.toPath()), UTF8).split("\n")) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    list.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
        }
        return list;
    }

    private static void store(String name, Map<String, String> list) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : list.entrySet()) {
            sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        Files.write(new File(dir(), "list-" + name + ".txt").toPath(), sb.toString().getBytes(UTF8));
    }

    private static File dir() {
        File d = new File(System.getProperty("server.dir", System.getProperty("user.home") + "/.microemulator/server"));
        d.mkdirs();
        return d;
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** %XX escapes as UTF-8; a '+' stays a '+', as the program escapes a space as %20. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0 && out.size() < (1 << 20); ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
