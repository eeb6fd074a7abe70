// Replacement for the vocabulary server that the app talks to (the real PHP server can't be had).
// It answers the data endpoints under /SLPhpApplCalls/ from vokabeldaten.xml beside it and stores
// what the tracking endpoints under /SLTrackingCalls/ receive. Replies are ISO-8859-1, as the app
// reads them. Start alone: java stubs/server/VokabelServer.java [port]
package vokabelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serves the app's requests from one parsed XML document: the constructor loads the data and
 * starts listening, handle sends each request either to the tracking record or to answer, and
 * answer builds the XML reply from data sections through section, children, reply and write. The
 * tracked map is shared by handler threads and guarded by this object's monitor.
 */
public class VokabelServer {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Element data;
    /**
     * Read from the root element's minVC attribute; any request whose VC form field is lower gets
     * an InvalidVC reply instead of data.
     */
    private final int minVC;
    /**
     * Keyed by endpoint file name; each list holds the decoded forms in arrival order and is
     * touched only under this object's monitor.
     */
    private final Map<String, List<Map<String, String>>> tracked = new LinkedHashMap<>();

    public VokabelServer(int port, Path dataFile) throws Exception {
        // A missing or malformed data file throws here, so construction fails before any socket is
        // opened.
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile()).getDocumentElement();
        // A root without minVC yields "" from getAttribute, and parseInt then throws
        // NumberFormatException.
        minVC = Integer.parseInt(data.getAttribute("minVC"));
        // Binds to loopback only; port 0 lets the system choose a free port, which base() then
        // reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/SLPhpApplCalls/", exchange -> handle(exchange, false));
        http.createContext("/SLTrackingCalls/", exchange -> handle(exchange, true));
        // The cached pool lets requests run concurrently, which is why reads and writes of tracked
        // are synchronized.
        http.setExecutor(executor);
        http.start();
    }

    /** The data file beside this source, from the project root or from this folder. */
    public static Path defaultData() {
        Path path = Paths.get("stubs", "server", "vokabeldaten.xml");
        // The fallback is not checked for existence; a missing file surfaces as a parse error in
        // the constructor.
        return Files.exists(path) ? path : Paths.get("vokabeldaten.xml");
    }

    /** The base address for the app's setting vokabel.server. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The forms posted to a tracking endpoint so far, oldest first. */
    public synchronized List<Map<String, String>> received(String file) {
        // Returns a copy so callers can iterate while handler threads keep appending; an unknown
        // file gives an empty list.
        return new ArrayList<>(tracked.getOrDefault(file, new ArrayList<>()));
    }

    public void stop() {
        // Delay 0 closes without waiting for exchanges in progress; shutdownNow then interrupts
        // any handler threads still running.
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange, boolean tracking) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only the last path segment counts, so "/SLPhpApplCalls/x/getvocdom.php" is answered as
        // getvocdom.php.
        String file = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = readForm(exchange);
        String reply;
        if (tracking) {
            synchronized (this) {
                // Every form is kept, duplicates included, and the tracking reply is OK whatever
                // was sent.
                tracked.computeIfAbsent(file, k -> new ArrayList<>()).add(form);
            }
            System.out.println("tracked " + file + " " + form);
            reply = "<Tracking><Status>OK</Status></Tracking>";
        } else {
            reply = answer(file, form);
        }
        // A null reply marks an unknown endpoint and becomes a 404 with an empty body.
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
        // A length of -1 tells HttpServer that no body follows.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        // The body and its percent-escapes are both decoded as ISO-8859-1, so "%E4" becomes "ä";
        // "SLang=de&VC=12" gives {SLang=de, VC=12}.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            // Skips the empty pieces of an empty body or "a=1&&b=2"; a pair without '=' maps to
            // "", and a repeated name keeps its last value.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.ISO_8859_1), URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    /** The reply to a data endpoint, or null for an unknown one. */
    String answer(String file, Map<String, String> form) {
        String vc = form.get("VC");
        // Requests without VC skip the check; with minVC 20, VC 15 gets InvalidVC, while a
        // non-numeric VC makes parseInt throw out of the handler.
        if (vc != null && Integer.parseInt(vc) < minVC) {
            return "<Reply><Status>InvalidVC</Status><StatusText>Version " + vc + " wird nicht mehr unterstützt</StatusText></Reply>";
        }
        switch (file) {
            case "getmiscdom.php":
                return reply("MiscDom", children(section("misc", null, null)), "");
            case "gethelpdom.php":
                return reply("HelpDom", children(section("help", null, null)), "");
            case "getvarmsg.php":
                return reply("VarMsgDom", children(section("varmsg", null, null)), "");
            case "getsourcedom.php": {
                List<Element> sources = new ArrayList<>();
                for (Element source : children(section("sources", null, null))) {
                    // getAttribute gives "" for a missing attribute, which never equals null, so a
                    // request lacking SLang or TLang matches no source and gets nofEntries 0.
                    if (source.getAttribute("SLang").equals(form.get("SLang")) && source.getAttribute("TLang").equals(form.get("TLang"))) {
                        sources.add(source);
                    }
                }
                // SLang and TLang are left out of each source, since the request already names
                // them.
                return reply("SourceDom", sources, "", "SLang", "TLang");
            }
            case "getchapterdom.php": {
                // A request without SourceID never matches, because getAttribute never returns
                // null.
                Element chapters = section("chapters", "SourceID", form.get("SourceID"));
                if (chapters == null) return error("Unbekanntes Buch " + form.get("SourceID"));
                // nextPublishing is written once, before the chapter items; a chapters section
                // without the attribute gives an empty element.
                return reply("ChapterDom", children(chapters), "<nextPublishing>" + escape(chapters.getAttribute("nextPublishing")) + "</nextPublishing>");
            }
            case "getcustdom.php": {
                Element cust = section("cust", "SLang", form.get("SLang"));
                // Only the first cust section for the SLang is examined, so a later one with the
                // same SLang and the right TLang is never found.
                if (cust == null || !cust.getAttribute("TLang").equals(form.get("TLang"))) return error("Keine Grunddaten für diese Sprachen");
                return "<CustDom><Status>OK</Status>" + write(children(cust)) + "</CustDom>";
            }
            case "getvocdom.php": {
                Element vocs = section("vocs", "ChapterID", form.get("ChapterID"));
                if (vocs == null) return error("Unbekannte Lektion " + form.get("ChapterID"));
                // An empty root makes reply return the bare nofEntries and items, which are
                // wrapped in VocList here, so nofEntries counts the vocabulary entries.
                return "<VocDom><Status>OK</Status><VocList>" + reply("", children(vocs), "") + "</VocList></VocDom>";
            }
            default:
                return null;
        }
    }

    /** The first data section of that name whose attribute key holds value (any, for a null key). */
    private Element section(String name, String key, String value) {
        for (Element section : children(data)) {
            // File order decides when several sections match.
            if (section.getTagName().equals(name) && (key == null || section.getAttribute(key).equals(value))) {
                return section;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text, comments and whitespace between elements are skipped, so only element children
            // count.
            if (node instanceof Element) list.add((Element) node);
        }
        return list;
    }

    private static String error(String text) {
        return "<Reply><Status>Error</Status><StatusText>" + escape(text) + "</StatusText></Reply>";
    }

    /** A list reply: Status (with a root name), nofEntries, the extra elements, then the items. */
    private static String reply(String root, List<Element> items, String extra, String... skip) {
        String list = "<nofEntries>" + items.size() + "</nofEntries>" + extra + write(items, skip);
        // With root "MiscDom" and two items:
        // <MiscDom><Status>OK</Status><nofEntries>2</nofEntries>…items…</MiscDom>.
        return root.isEmpty() ? list : "<" + root + "><Status>OK</Status>" + list + "</" + root + ">";
    }

    /** Writes the elements with their attributes as child elements; a "...List" gets its nofEntries. */
    private static String write(List<Element> elements, String... skip) {
        StringBuilder out = new StringBuilder();
        for (Element element : elements) {
            String name = element.getTagName();
            out.append('<').append(name).append('>');
            List<Element> children = children(element);
            // An element named like "WordList" with three child elements starts with
            // <nofEntries>3</nofEntries> before its attributes and children.
            if (name.endsWith("List")) out.append("<nofEntries>").append(children.size()).append("</nofEntries>");
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // skip applies only to the top level; the recursive call below passes none, so
                // nested attributes are always written.
                if (Arrays.asList(skip).contains(attribute.getNodeName())) continue;
                // Each attribute becomes a child element, so <voc en="cat"/> is written as
                // <voc><en>cat</en></voc>.
                out.append('<').append(attribute.getNodeName()).append('>').append(escape(attribute.getNodeValue()))
                        .append("</").append(attribute.getNodeName()).append('>');
            }
            out.append(write(children)).append("</").append(name).append('>');
        }
        return out.toString();
    }

    private static String escape(String text) {
        // Ampersands are replaced first so the entities added for < and > are not escaped twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        // Defaults to port 8080; the server's non-daemon threads keep the JVM running after main
        // returns.
        VokabelServer server = new VokabelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, defaultData());
        System.out.println("Vokabelserver läuft: " + server.base() + " (Einstellung -Dvokabel.server=" + server.base() + ")");
    }
}
