/*
 * StandInServer: a stand-in for the app's data, research, sign-in, video-search and tracking servers,
 * written for local runs and tests (no real market data). JDK 17 only, started without a build from
 * the project root:   java stubs/server/StandInServer.java
 * It answers from the files in stubs/server/data and computes every answer from the request (lists,
 * filters, sorting, paging, search, watchlist ids, sessions), at the paths util.EBUtils builds.
 * Settings, as --name=value arguments or -Dstandin.name=value: data-port (8780), video-port (8781),
 * tracking-port (8443), data (stubs/server/data), tracking-log (target/tracking-hits.log, "-" = stdout),
 * trust-store (target/standin-truststore.p12: the tracking server's certificate, PKCS12, password "standin", for clients).
 */

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;

public class StandInServer {

    /** One instrument (or list row): its feed elements in output order; keys starting with "_" stay internal. */
    static class Row extends LinkedHashMap<String, String> {
        String v(String k) { String s = get(k); return s == null ? "" : s; }
        int type() { return Integer.parseInt(v("_stype")); }
        Row with(String k, String val) { if (val != null && !val.isEmpty()) put(k, val); return this; }
    }

    /** A request: path without the leading "/", decoded query parameters, body and the server's own base URL. */
    record Req(String path, Map<String, String> q, String body, String host, String method) {
        String p(String k) { String s = q.get(k); return s == null ? "" : s; }
        int i(String k, int def) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return def; } }
        String base(int port) { return "http://" + host + ":" + port + "/"; }
    }

    record Res(int status, String type, byte[] body) {
        static Res text(int status, String type, String s) { return new Res(status, type, s.getBytes(StandardCharsets.UTF_8)); }
        static Res xml(String s) { return text(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s); }
        static Res notFound(String what) { return text(404, "text/plain; charset=UTF-8", "not found: " + what + "\n"); }
    }

    static final Map<String, Row> byId = new LinkedHashMap<>();          // everything with a detail page
    static final Map<String, List<Row>> lists = new HashMap<>();         // price lists by EBUtils list name
    static final Map<String, String[]> currencies = new LinkedHashMap<>(); // code -> currencies.csv row
    static List<String[]> details, subtypes, listings, research, researchLists, texts;
    static final Properties users = new Properties();
    static final Map<String, String> sessions = new ConcurrentHashMap<>();  // session id -> user
    static int dataPort, videoPort;
    static PrintStream trackingLog;

    static final String[][] TYPES = { {"1", "stockitemscount", "Stocks"}, {"2", "indexitemscount", "Indices"},
        {"3", "futureitemscount", "Futures"}, {"4", "commodityitemscount", "Commodities"}, {"5", "currencyitemscount", "Currencies"},
        {"6", "interestrateitemscount", "Interest rates"}, {"7", "optionitemscount", "Options"}, {"8", "funditemscount", "Funds"},
        {"9", "bonditemscount", "Bonds"}, {"10", "structuredproductitemscount", "Structured products"},
        {"11", "warrantitemscount", "Warrants"}, {"12", "altinvestmentitemscount", "Alternative investments"},
        {"13", "interestcapwarrantitemscount", "Interest cap warrants"}, {"15", "certificateitemscount", "Certificates"},
        {"16", "cscurrencyitemscount", "Currencies (CS)"} };
    static final Map<String, String> STATUS = Map.of("new_issues", "new", "in_subscription", "sub", "expired", "exp", "knocked_out", "ko");
    static final Map<Integer, String> RESEARCH_MODULE = Map.of(1, "r_15", 2, "r_16", 4, "r_17", 6, "r_18", 5, "r_19", 16, "r_19", 11, "r_20", 3, "r_22");
    static final String[][] CHARTS = { {"1d", "1 Day"}, {"1m", "1 Month"}, {"1y", "1 Year"}, {"5y", "5 Years"} };

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> cfg = new HashMap<>();
        for (String a : args) { String[] kv = a.replaceFirst("^--", "").split("=", 2); cfg.put(kv[0], kv.length > 1 ? kv[1] : ""); }
        Function<String[], String> set = kd -> cfg.getOrDefault(kd[0], System.getProperty("standin." + kd[0], kd[1]));
        dataPort = Integer.parseInt(set.apply(new String[] {"data-port", "8780"}));
        videoPort = Integer.parseInt(set.apply(new String[] {"video-port", "8781"}));
        int trackingPort = Integer.parseInt(set.apply(new String[] {"tracking-port", "8443"}));
        Path data = Path.of(set.apply(new String[] {"data", "stubs/server/data"}));
        String log = set.apply(new String[] {"tracking-log", "target/tracking-hits.log"});
        Path trust = Path.of(set.apply(new String[] {"trust-store", "target/standin-truststore.p12"})).toAbsolutePath();
        load(data);
        if (log.equals("-")) trackingLog = System.out;
        else {
            Path lp = Path.of(log).toAbsolutePath();
            Files.createDirectories(lp.getParent());
            trackingLog = new PrintStream(new FileOutputStream(lp.toFile(), true), true, StandardCharsets.UTF_8);
        }
        serve(HttpServer.create(new InetSocketAddress("localhost", dataPort), 0), "data", StandInServer::data);
        serve(HttpServer.create(new InetSocketAddress("localhost", videoPort), 0), "video", StandInServer::video);
        SSLContext tls = selfSignedContext(trust);            // the trust store is written before the tracking port opens
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", trackingPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(https, "tracking", StandInServer::tracking);
        System.out.println("stand-in servers: data http://localhost:" + dataPort + "/  video http://localhost:" + videoPort
            + "/  tracking https://localhost:" + trackingPort + "/<id>/wt.pl (hits to " + (log.equals("-") ? "stdout" : log)
            + ")  data from " + data);
    }

    static void serve(HttpServer server, String name, Function<Req, Res> handler) {
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            Res res;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
                URI uri = ex.getRequestURI();
                res = handler.apply(new Req(uri.getPath().replaceFirst("^/", ""), query(uri.getRawQuery()), body, host, ex.getRequestMethod()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Res.text(500, "text/plain", "error: " + e + "\n");
            }
            System.out.println(name + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status());
            ex.getResponseHeaders().set("Content-Type", res.type());
            ex.sendResponseHeaders(res.status(), res.body().length == 0 ? -1 : res.body().length);
            try (OutputStream os = ex.getResponseBody()) { os.write(res.body()); }
        });
        server.start();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** A TLS context with a self-signed certificate for localhost, made by keytool into a temporary keystore;
     *  the certificate alone goes to the trust store file, for the clients that are to trust this server. */
    static SSLContext selfSignedContext(Path trust) throws Exception {
        Path dir = Files.createTempDirectory("standin-tls");
        Path ks = dir.resolve("standin.p12");
        char[] pass = "standin".toCharArray();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "standin",
            "-keypass", "standin").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, pass); }
        Files.delete(ks);
        KeyStore certs = KeyStore.getInstance("PKCS12");
        certs.load(null, null);
        certs.setCertificateEntry("standin", store.getCertificate("standin"));
        Path part = dir.resolve("trust.p12");
        try (OutputStream os = Files.newOutputStream(part)) { certs.store(os, pass); }
        Files.createDirectories(trust.getParent());
        Files.move(part, trust, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- data files

    static List<String[]> csv(Path dir, String file) throws IOException {
        return Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8).stream()
            .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split(";", -1)).collect(Collectors.toList());
    }

    static void load(Path dir) throws IOException {
        String[] cols = {"id_notation", "isin", "name", "_stype", "_sub", "_lists", "type", "currency", "currentprice",
            "currentbid", "currentask", "pchange", "datetime", "symbol", "display_country", "_region", "_parent", "_status"};
        for (String[] f : csv(dir, "instruments.csv")) {
            Row r = new Row();
            for (int i = 0; i < cols.length; i++) r.put(cols[i], f[i]);
            for (String kv : f[cols.length].split("\\|")) if (kv.contains("=")) r.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
            add(r, f[5].split(" "));
        }
        for (Row r : byId.values()) {                         // underlying names of products and components
            Row u = byId.get(r.v("_parent"));
            if (u != null && r.type() != 1) r.put("underlying", u.v("name"));
        }
        for (String[] f : csv(dir, "currencies.csv")) currencies.put(f[0], f);
        List<String> codes = new ArrayList<>(currencies.keySet());
        for (String b : codes) for (String q : codes) {        // every currency pair, listed under its base currency
            if (b.equals(q)) continue;
            double rate = eur(q) / eur(b);
            Row r = quote(pairId(b, q), b + "/" + q, 5, "Currency", q, rate, rate * 0.9997, rate * 1.0003,
                Double.parseDouble(currencies.get(q)[3]) - Double.parseDouble(currencies.get(b)[3]));
            r.put("symbol", b + q);
            r.put("currency_unit", "1");
            r.put("_from", b);
            add(r, "CURRENCY_" + b);
        }
        for (String[] f : csv(dir, "rates.csv")) {             // swap and money-market rates, one per tenor
            int id = Integer.parseInt(f[1]);
            for (String t : f[4].trim().split(" +")) {
                String[] tv = t.split("[=/]");
                double rate = Double.parseDouble(tv[1]), change = Double.parseDouble(tv[2]);   // change in points, pchange in %
                add(quote(String.valueOf(id++), f[2] + " " + tv[0], 6, "Interest Rate", f[3], rate,
                    Double.NaN, Double.NaN, 100 * change / (rate - change)), f[0]);
            }
        }
        for (String[] f : csv(dir, "fixings.csv")) {           // fixing lists: mid from the currency table, spread from the file
            double s = Double.parseDouble(f[2]) / 100;
            for (String m : f[3].trim().split(" +")) {
                Row metal = byId.get(m), r;
                if (metal != null) {
                    double mid = Double.parseDouble(metal.v("currentprice")) / eur("USD") * eur(f[1]);
                    r = quote(m, metal.v("name"), 4, metal.v("type"), f[1], mid, mid * (1 - s), mid * (1 + s), Double.parseDouble(metal.v("pchange")));
                    r.put("currency_unit", "1");
                } else {
                    String[] c = currencies.get(m);
                    int unit = f[1].equals("EUR") ? 1 : Integer.parseInt(c[4]);
                    double mid = f[1].equals("EUR") ? eur(m) : eur(f[1]) / eur(m) * unit;
                    r = quote(f[1].equals("EUR") ? pairId("EUR", m) : pairId(m, f[1]), c[1] + " (" + m + ")", 5, "Currency",
                        f[1].equals("EUR") ? m : f[1], mid, mid * (1 - s), mid * (1 + s), Double.parseDouble(c[3]));
                    r.put("currency_unit", String.valueOf(unit));
                }
                r.put("symbol", metal != null ? metal.v("symbol") : m);
                lists.computeIfAbsent(f[0], k -> new ArrayList<>()).add(r);
            }
        }
        details = csv(dir, "details.csv");
        subtypes = csv(dir, "subtypes.csv");
        listings = csv(dir, "listings.csv");
        research = csv(dir, "research.csv");
        researchLists = csv(dir, "research_lists.csv");
        texts = csv(dir, "texts.csv");
        try (Reader in = Files.newBufferedReader(dir.resolve("users.properties"), StandardCharsets.UTF_8)) { users.load(in); }
    }

    static void add(Row r, String... listNames) {
        byId.putIfAbsent(r.v("id_notation"), r);
        for (String l : listNames) if (!l.isEmpty()) lists.computeIfAbsent(l, k -> new ArrayList<>()).add(r);
    }

    static double eur(String code) { return Double.parseDouble(currencies.get(code)[2]); }

    static String pairId(String base, String quote) {
        List<String> c = new ArrayList<>(currencies.keySet());
        return String.format("9%02d%02d", c.indexOf(base), c.indexOf(quote));
    }

    static Row quote(String id, String name, int stype, String type, String cur, double mid, double bid, double ask, double change) {
        Row r = new Row();
        r.put("id_notation", id); r.put("isin", "-"); r.put("name", name); r.put("_stype", String.valueOf(stype));
        r.put("_sub", "-1"); r.put("type", type); r.put("currency", cur); r.put("currentprice", num(mid));
        r.put("currentbid", Double.isNaN(bid) ? "-" : num(bid)); r.put("currentask", Double.isNaN(ask) ? "-" : num(ask));
        r.put("pchange", String.format(Locale.US, "%.2f", change)); r.put("datetime", "2024-05-02T15:00:00Z");
        r.put("display_country", "-"); r.put("_parent", ""); r.put("_status", ""); r.put("_region", "");
        return r;
    }

    static String num(double d) { return new BigDecimal(d).round(new MathContext(6)).stripTrailingZeros().toPlainString(); }

    static double dbl(String s) { try { return Double.parseDouble(s.replace(',', '.')); } catch (RuntimeException e) { return Double.NaN; } }

    // ---------------------------------------------------------------- XML helpers

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void el(StringBuilder sb, String name, String label, String value) {
        sb.append('<').append(name);
        if (label != null) sb.append(" name=\"").append(esc(label)).append('"');
        sb.append('>').append(esc(value)).append("</").append(name).append('>');
    }

    /** D1: a MarketItems document of rows, with all their public elements. */
    static Res marketItems(List<Row> rows) {
        StringBuilder sb = new StringBuilder("<MarketItems>\n");
        for (Row r : rows) {
            sb.append("<MarketItem>");
            r.forEach((k, v) -> {
                if (k.startsWith("_")) return;
                el(sb, k, k.equals("currentbid") ? "Bid" : k.equals("currentask") ? "Ask" : null, v);
            });
            sb.append("</MarketItem>\n");
        }
        return Res.xml(sb.append("</MarketItems>\n").toString());
    }

    // ---------------------------------------------------------------- sorting and paging

    static String sortKey(String field) {
        return switch (field) {
            case "underlying-isin-wkn" -> "underlying";
            case "productname-isin-wkn" -> "name";
            case "producttype" -> "type";
            case "Turbo_barrier" -> "barrier";
            case "price" -> "currentprice";
            default -> field;
        };
    }

    /** Sorts by SortField/SortDirection (numbers as numbers, missing values last) and cuts the Offset/Blocksize page. */
    static List<Row> sortAndPage(List<Row> rows, Req q) {
        List<Row> out = new ArrayList<>(rows);
        if (!q.p("SortField").isEmpty()) {
            String k = sortKey(q.p("SortField"));
            boolean desc = q.p("SortDirection").equalsIgnoreCase("DESC");
            out.sort((a, b) -> {
                String x = a.v(k), y = b.v(k);
                boolean mx = x.isEmpty() || x.equals("-"), my = y.isEmpty() || y.equals("-");
                if (mx || my) return Boolean.compare(mx, my);
                double dx = dbl(x), dy = dbl(y);
                int c = !Double.isNaN(dx) && !Double.isNaN(dy) ? Double.compare(dx, dy) : x.compareToIgnoreCase(y);
                return desc ? -c : c;
            });
        }
        return page(out, q);
    }

    static <T> List<T> page(List<T> rows, Req q) {
        int size = q.i("Blocksize", -1), from = Math.max(0, q.i("Offset", 0));
        if (size < 0) return rows;
        return rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
    }

    // ---------------------------------------------------------------- data server

    static Res data(Req q) {
        switch (q.path()) {
            case "MarketItems": return marketList(q);
            case "Detail": return detail(q);
            case "Arbitrage": return arbitrage(q);
            case "SearchCount": return searchCount(q);
            case "Search": return marketItems(sortAndPage(search(q), q));
            case "ProductTypes": return productTypes(q);
            case "Products": return marketItems(sortAndPage(products(q), q));
            case "ProductUnderlyings": case "ProductCurrencies": case "ProductCompanies": return productNames(q);
            case "Weathermap": return weathermap(q);
            case "Research/Topics": return researchTopics();
            case "Research/Items": return researchItems(q);
            case "Research/Detail": return researchDetail(q);
            case "Research/Login": return login(q);
            case "Research/Logout": return logout(q);
            case "Research/Report": return researchReport(q);
            case "Notice": case "Disclaimer": return texts(q);
            case "Rss": return rss(q);
            case "Promotion": return promotion(q);
            case "Images/Chart": return chart(q);
            case "Images/RealEstate": return building(q);
            case "Images/Weathermap":
                return png(q.i("Size", 480), q.i("Size", 480) * 2 / 3, "Weather map " + q.p("Region") + " " + q.p("Period"), q.p("Region"));
            case "Documents/Pdf": return document(q);
            default: return Res.notFound(q.path());
        }
    }

    static Res marketList(Req q) {
        String list = q.p("List");
        List<Row> rows;
        if (list.equals("WATCHLIST")) {
            rows = new ArrayList<>();
            for (int n = 1; q.q().containsKey("ID_NOTATION" + n); n++) {
                Row r = byId.get(q.p("ID_NOTATION" + n));
                if (r != null) rows.add(r);
            }
        } else if (list.equals("COMPONENTS")) {
            rows = components(q.p("IdNotation"));
        } else if (lists.containsKey(list)) {
            rows = lists.get(list);
        } else return Res.notFound("list " + list);
        return marketItems(sortAndPage(rows, q));
    }

    static Row find(Req q) {
        Row r = byId.get(q.p("IdNotation"));
        if (r == null && !q.p("Isin").isEmpty())
            r = byId.values().stream().filter(x -> x.v("isin").equals(q.p("Isin"))).findFirst().orElse(null);
        for (String[] l : listings)                           // another exchange's listing (arbitrage) of an instrument
            if (r == null && l[1].equals(q.p("IdNotation")) && byId.containsKey(l[0])) {
                r = new Row();
                r.putAll(byId.get(l[0]));
                r.put("id_notation", l[1]); r.put("currentprice", l[3]); r.put("currentbid", "-"); r.put("currentask", "-");
                r.put("datetime", l[4] + "T" + l[5] + "Z"); r.put("currency", l[6]);
            }
        return r;
    }

    /** The components (stocks) of an index. */
    static List<Row> components(String id) {
        return byId.values().stream().filter(r -> r.type() == 1 && r.v("_parent").equals(id)).collect(Collectors.toList());
    }

    static boolean isProduct(Row r) { return r.type() >= 8 && r.type() != 16; }

    static boolean active(Row r) { return !r.v("_status").contains("exp") && !r.v("_status").contains("ko"); }

    /** D2: header module computed from the instrument, modules from details.csv, computed tops/flops, related products and research. */
    static Res detail(Req q) {
        Row r = find(q);
        if (r == null) return Res.notFound("instrument " + q.p("IdNotation") + " " + q.p("Isin"));
        String id = r.v("id_notation"), base = q.base(dataPort);
        double price = dbl(r.v("currentprice")), change = dbl(r.v("pchange")), close = price / (1 + change / 100);
        StringBuilder sb = new StringBuilder("<MarketItem>\n<Module name=\"t_1\">");
        el(sb, "gen_name", "Name", r.v("name"));
        el(sb, "gen_isin", "ISIN", r.v("isin"));
        el(sb, "id_notation", null, id);
        el(sb, "price", "Price", r.v("currentprice"));
        el(sb, "diff_pct", "Change %", r.v("pchange"));
        el(sb, "diff", "Change", Double.isNaN(close) ? "-" : num(price - close));
        el(sb, "datetime", "Time", r.v("datetime"));
        el(sb, "bid", "Bid", r.v("currentbid"));
        el(sb, "ask", "Ask", r.v("currentask"));
        el(sb, "currency", "Currency", r.v("currency"));
        if (r.containsKey("_from")) {
            el(sb, "currency_unit", null, "1");
            el(sb, "currency_from", null, r.v("_from"));
            el(sb, "price_to", null, r.v("currentprice"));
            el(sb, "currency_to", null, r.v("currency"));
            el(sb, "gen_exchange-rate", "Exchange rate", r.v("currentprice"));
        }
        for (String[] c : CHARTS)
            el(sb, "charturl_" + c[0], c[1], base + "Images/Chart?IdNotation=" + id + "&Period=" + c[0].toUpperCase());
        el(sb, "gen_securitytype", "Security type", r.v("type"));
        if (!isProduct(r) && !Double.isNaN(close)) {
            el(sb, "gen_open", "Open", num(close));
            el(sb, "gen_high", "High", num(Math.max(price, close) * 1.004));
            el(sb, "gen_low", "Low", num(Math.min(price, close) * 0.996));
            el(sb, "gen_close-prevday", "Previous close", num(close));
        }
        el(sb, "gen_currency", "Currency", r.v("currency"));
        el(sb, "gen_country", "Country", r.v("display_country"));
        listings.stream().filter(l -> l[1].equals(id)).findFirst().ifPresent(l -> el(sb, "gen_exchange", "Exchange", l[2]));
        Row u = byId.get(r.v("_parent"));
        if (u != null && isProduct(r)) {
            el(sb, "str_underlying-name", "Underlying", u.v("name"));
            el(sb, "str_price-underlying", "Underlying price", u.v("currentprice"));
            el(sb, "str_underlying-currency", null, u.v("currency"));
            el(sb, "str_underlying-price-datetime", "Underlying time", u.v("datetime"));
        }
        if (r.containsKey("maturity") && r.type() != 9) el(sb, "str_maturity", "Maturity", r.v("maturity"));
        detailModules(sb, r, "t_1", q);
        sb.append("</Module>\n");
        Set<String> modules = new LinkedHashSet<>();
        for (String[] d : details) if (d[0].equals(id) && !d[1].equals("t_1")) modules.add(d[1]);
        for (String m : modules) {
            sb.append("<Module name=\"").append(m).append("\">");
            detailModules(sb, r, m, q);
            sb.append("</Module>\n");
        }
        List<Row> comps = components(id);
        comps.sort(Comparator.comparingDouble(c -> -dbl(c.v("pchange"))));
        if (r.type() == 2 && !comps.isEmpty()) {                 // tops: best three risers, flops: worst three fallers
            topFlop(sb, "t_67", comps.stream().filter(c -> dbl(c.v("pchange")) >= 0).limit(3).collect(Collectors.toList()));
            List<Row> flops = comps.stream().filter(c -> dbl(c.v("pchange")) < 0).collect(Collectors.toList());
            Collections.reverse(flops);
            topFlop(sb, "t_68", flops.subList(0, Math.min(3, flops.size())));
        }
        relatedProducts(sb, r);
        String rm = RESEARCH_MODULE.get(r.type());
        List<String[]> rel = research.stream().filter(x -> List.of(x[7].split(" ")).contains(id)).collect(Collectors.toList());
        if (rm != null && !rel.isEmpty()) {
            sb.append("<Module name=\"").append(rm).append("\">");
            for (String[] x : rel) {
                sb.append("<item>");
                el(sb, "title", null, x[9]); el(sb, "lang", null, x[3]); el(sb, "timestamp", null, x[5]); el(sb, "id", null, x[0]);
                sb.append("</item>");
            }
            sb.append("</Module>\n");
        }
        return Res.xml(sb.append("</MarketItem>\n").toString());
    }

    /** The fields and items of one module from details.csv; document items get a link to a generated PDF or a video page. */
    static void detailModules(StringBuilder sb, Row r, String module, Req q) {
        String id = r.v("id_notation"), item = null;
        List<String[]> rows = details.stream().filter(d -> d[0].equals(id) && d[1].equals(module)).collect(Collectors.toList());
        for (int i = 0; i < rows.size(); i++) {
            String[] d = rows.get(i);
            if (!d[2].isEmpty() && !d[2].equals(item)) { if (item != null) sb.append("</item>"); sb.append("<item>"); item = d[2]; }
            if (d[2].isEmpty() && item != null) { sb.append("</item>"); item = null; }
            el(sb, d[3], d[4].isEmpty() ? null : d[4], d[5]);
            boolean last = i + 1 == rows.size() || !rows.get(i + 1)[2].equals(d[2]);
            if (item != null && last) {
                Map<String, String> f = new HashMap<>();
                for (String[] o : rows) if (o[2].equals(item)) f.put(o[3], o[5]);
                if (f.containsKey("id_type_file") && !f.containsKey("url_link"))
                    el(sb, "url_link", null, f.get("id_type_file").equals("14") ? q.base(videoPort) + "Embed?VideoId=" + f.get("video")
                        : q.base(dataPort) + "Documents/Pdf?IdNotation=" + id + "&Module=" + module + "&Item=" + item);
            }
        }
        if (item != null) sb.append("</item>");
    }

    static void topFlop(StringBuilder sb, String module, List<Row> rows) {
        sb.append("<Module name=\"").append(module).append("\">");
        for (Row c : rows) {
            sb.append("<item>");
            el(sb, "name", null, c.v("name")); el(sb, "value", null, c.v("currentprice"));
            el(sb, "diff_pct", null, c.v("pchange")); el(sb, "id_notation", null, c.v("id_notation"));
            sb.append("</item>");
        }
        sb.append("</Module>\n");
    }

    /** Products on this underlying, counted per group in the type codes the detail screen maps to a product list. */
    static void relatedProducts(StringBuilder sb, Row r) {
        Map<String, String[]> groups = new LinkedHashMap<>();   // type code -> name, count
        for (Row p : byId.values()) {
            if (!p.v("_parent").equals(r.v("id_notation")) || !active(p)) continue;
            String code = switch (p.type()) {
                case 3 -> "relatedfutures"; case 7 -> "relatedoptions"; case 11 -> "12"; case 13 -> "13";
                case 10, 15 -> p.v("_sub"); default -> null; };
            if (code == null) continue;
            String name = switch (code) {
                case "relatedfutures" -> "Futures"; case "relatedoptions" -> "Options"; case "12" -> "Warrants";
                default -> subtypeName(p.type() == 13 ? 13 : 10, p.v("_sub")); };
            groups.computeIfAbsent(code, k -> new String[] {name, "0"})[1] = String.valueOf(Integer.parseInt(groups.get(code)[1]) + 1);
        }
        if (groups.isEmpty()) return;
        sb.append("<Module name=\"").append(r.type() == 2 ? "t_32-strucprod" : "t_175").append("\">");
        groups.forEach((code, g) -> {
            sb.append("<item>");
            el(sb, "name", null, g[0]); el(sb, "type", null, code); el(sb, "number", null, g[1]);
            el(sb, "related_products", null, "/Products?IDENTIFIER_UNDERLYING=" + r.v("id_notation") + "&TYPE=" + code);
            sb.append("</item>");
        });
        sb.append("</Module>\n");
    }

    static String subtypeName(int type, String sub) {
        return subtypes.stream().filter(s -> s[1].equals(sub) && (s[0].equals(String.valueOf(type)) || s[0].equals("11")))
            .sorted(Comparator.comparing(s -> !s[0].equals(String.valueOf(type)))).map(s -> s[2]).findFirst().orElse(sub);
    }

    static Res arbitrage(Req q) {
        StringBuilder sb = new StringBuilder("<arbitrage_list>\n");
        for (String[] l : listings) {
            if (!l[0].equals(q.p("IdNotation"))) continue;
            sb.append("<arbitrage>");
            el(sb, "id_notation", null, l[1]); el(sb, "stock_exchange_of_listing", null, l[2]); el(sb, "price", null, l[3]);
            el(sb, "date", null, l[4]); el(sb, "price-timestamp", null, l[5]); el(sb, "currency", null, l[6]);
            sb.append("</arbitrage>\n");
        }
        return Res.xml(sb.append("</arbitrage_list>\n").toString());
    }

    static boolean matches(Row r, String query) {
        String s = query.trim().toLowerCase(Locale.ROOT);
        return Stream.of("name", "isin", "symbol", "id_notation").anyMatch(k -> r.v(k).toLowerCase(Locale.ROOT).contains(s));
    }

    static List<Row> search(Req q) {
        int type = q.i("Type", -1), sub = q.i("Subtype", -1);
        return byId.values().stream().filter(r -> matches(r, q.p("Query")) && (type < 0 || r.type() == type)
            && (sub < 0 || r.v("_sub").equals(String.valueOf(sub)))).collect(Collectors.toList());
    }

    static Res searchCount(Req q) {
        List<Row> hits = search(q);
        StringBuilder sb = new StringBuilder("<MarketItemscount>\n");
        el(sb, "timestamp", null, Instant.now().toString().replaceFirst("\\.\\d+Z$", "Z"));
        sb.append('\n');
        for (String[] t : TYPES) {
            long n = hits.stream().filter(r -> r.v("_stype").equals(t[0])).count();
            if (n > 0) sb.append("<").append(t[1]).append(" id=\"").append(t[0]).append("\" name=\"").append(t[2]).append("\">")
                .append(n).append("</").append(t[1]).append(">\n");
        }
        return Res.xml(sb.append("</MarketItemscount>\n").toString());
    }

    static Res productTypes(Req q) {
        List<Row> rows = new ArrayList<>();
        for (String[] s : subtypes) if (s[0].equals(q.p("Type"))) rows.add(new Row().with("id", s[1]).with("name", s[2]));
        return marketItems(rows);
    }

    static String issuer(Row r) {
        return details.stream().filter(d -> d[0].equals(r.v("id_notation")) && (d[3].equals("fnd_issuer") || d[3].equals("str_issuer")))
            .map(d -> d[5]).findFirst().orElse("");
    }

    /** Products (and futures, options) of a type (15 also covers structured products), subtype (-1: all), status filter, underlying, currency or company. */
    static List<Row> products(Req q) {
        int type = q.i("Type", -1), sub = q.i("Subtype", -1);
        String status = STATUS.get(q.p("Filter")), und = q.p("Underlying");
        return byId.values().stream().filter(r -> (isProduct(r) || r.type() == 3 || r.type() == 7)
            && (type < 0 || r.type() == type || type == 15 && r.type() == 10)
            && (sub < 0 || r.v("_sub").equals(String.valueOf(sub)))
            && (status == null ? active(r) : List.of(r.v("_status").split(" ")).contains(status))
            && (und.isEmpty() || r.v("_parent").equals(und) || byId.containsKey(r.v("_parent")) && byId.get(r.v("_parent")).v("isin").equals(und))
            && (q.p("Currency").isEmpty() || r.v("currency").equals(q.p("Currency")))
            && (q.p("Company").isEmpty() || issuer(r).equals(q.p("Company")))).collect(Collectors.toList());
    }

    static Res productNames(Req q) {
        Map<String, Row> out = new TreeMap<>();
        Req all = new Req(q.path(), Map.of("Type", q.p("Type")), "", q.host(), "GET");
        String kind = q.path().equals("ProductUnderlyings") ? "Underlying" : q.path().equals("ProductCurrencies") ? "Currency" : "Company";
        for (Row p : products(all)) {
            Row n = new Row();
            if (q.path().equals("ProductUnderlyings")) {
                Row u = byId.get(p.v("_parent"));
                if (u == null) continue;
                n.with("id", u.v("id_notation")).with("name", u.v("name")).with("isin", u.v("isin")).with("id_notation", u.v("id_notation"));
            } else if (q.path().equals("ProductCurrencies")) {
                String c = p.v("currency");
                n.with("id", c).with("name", (currencies.containsKey(c) ? currencies.get(c)[1] + " " : "") + "(" + c + ")");
            } else {
                String issuer = issuer(p);
                if (!issuer.isEmpty()) n.with("id", issuer).with("name", issuer);
            }
            if (n.containsKey("name")) out.put(n.v("name"), n.with("type", kind));
        }
        return marketItems(new ArrayList<>(out.values()));
    }

    static String perf(Row r, String period) {
        return period.isEmpty() || period.equalsIgnoreCase("1D") ? r.v("pchange") : r.v("perf_" + period.toLowerCase(Locale.ROOT));
    }

    /** The weather map of the indices of a region for a period: HTML for the WebView, or D5 XML with a map image. */
    static Res weathermap(Req q) {
        String period = q.p("Period").isEmpty() ? "1D" : q.p("Period");
        List<Row> items = byId.values().stream().filter(r -> r.type() == 2 && r.v("_region").equalsIgnoreCase(q.p("Region")))
            .collect(Collectors.toList());
        if (q.p("Format").equals("xml")) {
            StringBuilder sb = new StringBuilder("<Weathermap><URL>" + esc(q.base(dataPort) + "Images/Weathermap?Region="
                + q.p("Region") + "&Period=" + period + "&Size=" + q.p("Size")) + "</URL>\n<MarketItems>\n");
            for (Row r : items) {
                sb.append("<MarketItem>");
                for (String k : List.of("name", "id_notation", "symbol", "display_country", "currentprice", "type", "datetime")) el(sb, k, null, r.v(k));
                el(sb, "pchange", null, perf(r, period));
                sb.append("</MarketItem>\n");
            }
            return Res.xml(sb.append("</MarketItems></Weathermap>\n").toString());
        }
        int size = Math.max(160, Math.min(2000, q.i("Size", 480)));
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<!-- Stand-in weather map, made by StandInServer for local runs and tests. -->\n"
            + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Weather map</title>"
            + "<style>body{margin:0;font-family:sans-serif}a{display:inline-block;box-sizing:border-box;width:" + size / 2
            + "px;height:" + size / 4 + "px;padding:8px;color:#fff;text-decoration:none;border:1px solid #fff}</style></head><body>\n<h3>"
            + esc(q.p("Region")) + " " + esc(period) + "</h3>\n");
        for (Row r : items) {
            String perf = perf(r, period);
            double p = dbl(perf);
            int shade = (int) Math.min(200, 60 + Math.abs(Double.isNaN(p) ? 0 : p) * 30);
            String colour = Double.isNaN(p) || p == 0 ? "#777777" : p > 0 ? String.format("#00%02x00", shade) : String.format("#%02x0000", shade);
            sb.append("<a href=\"").append(esc(q.base(dataPort) + "Detail?ID_NOTATION=" + r.v("id_notation"))).append("\" style=\"background:")
                .append(colour).append("\"><b>").append(esc(r.v("name"))).append("</b><br>").append(esc(perf)).append(" %</a>\n");
        }
        return Res.text(200, "text/html; charset=UTF-8", sb.append("</body></html>\n").toString());
    }

    // ---------------------------------------------------------------- research and sign-in

    static Res researchTopics() {
        StringBuilder sb = new StringBuilder("<Research>\n");
        for (String[] kind : new String[][] {{"topic", "topics"}, {"economy", "economies"}, {"language", "languages"}}) {
            sb.append('<').append(kind[1]).append('>');
            for (String[] l : researchLists) if (l[0].equals(kind[0])) {
                sb.append('<').append(kind[0]).append('>');
                el(sb, "id", null, l[1]); el(sb, "name", null, l[2]);
                sb.append("</").append(kind[0]).append('>');
            }
            sb.append("</").append(kind[1]).append(">\n");
        }
        return Res.xml(sb.append("</Research>\n").toString());
    }

    static String strip(String html) { return html.replaceAll("<[^>]*>", "").trim(); }

    static Res researchItems(Req q) {
        String lang = researchLists.stream().filter(l -> l[0].equals("language") && l[1].equals(q.p("LanguageId")))
            .map(l -> l[3]).findFirst().orElse("");
        String query = q.p("Query").trim().toLowerCase(Locale.ROOT);
        List<String[]> hits = research.stream().filter(x -> (q.p("Topic").isEmpty() || x[1].equals(q.p("Topic")))
            && (q.p("Economy").isEmpty() || x[2].equals(q.p("Economy"))) && (q.p("LanguageId").isEmpty() || x[3].equals(lang))
            && (query.isEmpty() || (x[9] + " " + strip(x[10]) + " " + x[4]).toLowerCase(Locale.ROOT).contains(query)))
            .sorted(Comparator.comparing((String[] x) -> x[5]).reversed()).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("<Research>\n");
        for (String[] x : page(hits, q)) {
            sb.append("<item>");
            el(sb, "id", null, x[0]); el(sb, "title", null, x[9]); el(sb, "author", null, x[4]);
            el(sb, "timestamp", null, x[5]); el(sb, "lang", null, x[3]);
            sb.append("</item>\n");
        }
        return Res.xml(sb.append("</Research>\n").toString());
    }

    static String[] report(String id) { return research.stream().filter(x -> x[0].equals(id)).findFirst().orElse(null); }

    static String[] videoReport(String id) { return research.stream().filter(x -> x[8].equals(id) && !x[8].isEmpty()).findFirst().orElse(null); }

    /** R4: the report; a PDF is only linked (with the session in the link) for a valid SessionId, else "PleaseLogin". */
    static Res researchDetail(Req q) {
        String[] x = report(q.p("Id"));
        if (x == null) return Res.notFound("report " + q.p("Id"));
        boolean signedIn = sessions.containsKey(q.p("SessionId"));
        StringBuilder sb = new StringBuilder("<ResearchItem>\n<Module>");
        el(sb, "id", null, x[0]); el(sb, "title", null, x[9]); el(sb, "author", null, x[4]); el(sb, "timestamp", null, x[5]);
        el(sb, "lang", null, x[3]); el(sb, "text", null, x[10]); el(sb, "filetype", null, x[6]);
        String pdf = signedIn ? q.base(dataPort) + "Research/Report?Id=" + x[0] + "&SessionId=" + q.p("SessionId") : "PleaseLogin";
        el(sb, "filelink", null, x[6].equals("pdf") ? pdf : q.base(videoPort) + "Embed?VideoId=" + x[8]);
        return Res.xml(sb.append("</Module>\n</ResearchItem>\n").toString());
    }

    static Res researchReport(Req q) {
        String[] x = report(q.p("Id"));
        if (x == null) return Res.notFound("report " + q.p("Id"));
        if (!sessions.containsKey(q.p("SessionId"))) return Res.text(403, "text/plain", "sign in first\n");
        return pdf(x[9], x[4] + ", " + x[5], strip(x[10]), "Research report " + x[0] + " for " + sessions.get(q.p("SessionId")));
    }

    static Res login(Req q) {
        String pw = users.getProperty(q.p("User"));
        boolean ok = pw != null && pw.equals(q.p("Password"));
        String session = "";
        if (ok) {
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, q.p("User"));
        }
        return loginDoc(ok ? "1" : "0", session, ok ? "mobile_app_login_ok" : "mobile_app_login_nok");
    }

    static Res logout(Req q) {
        boolean known = sessions.remove(q.p("SessionId")) != null;
        return loginDoc("0", "", known ? "mobile_app_logout_ok" : "mobile_app_logout_nok");
    }

    static Res loginDoc(String status, String session, String message) {
        StringBuilder sb = new StringBuilder("<login>");
        el(sb, "LoginStatus", null, status); el(sb, "SessionId", null, session); el(sb, "LoginMessage", null, message);
        return Res.xml(sb.append("</login>\n").toString());
    }

    /** Notice (with date, expiry, id) or disclaimer texts for Market and Language, in the attribute order the app's pattern needs. */
    static Res texts(Req q) {
        String kind = q.path().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("<texts>\n");
        for (String[] t : texts) {
            if (!t[0].equals(kind) || !q.p("Market").isEmpty() && !t[1].equals(q.p("Market"))
                || !q.p("Language").isEmpty() && !t[2].equals(q.p("Language"))) continue;
            sb.append("<text country=\"").append(t[1]).append("\" language=\"").append(t[2]).append("\" title=\"").append(esc(t[3]));
            if (kind.equals("notice")) sb.append("\" date=\"").append(t[4]).append("\" expiry=\"").append(t[5]).append("\" id=\"").append(t[6]);
            sb.append("\">").append(t[7]).append("</text>\n");
        }
        return Res.xml(sb.append("</texts>\n").toString());
    }

    /** RSS 2.0 of the newest research reports (Count, default 10). */
    static Res rss(Req q) {
        StringBuilder sb = new StringBuilder("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>\n");
        el(sb, "title", null, "Latest research");
        el(sb, "link", null, q.base(dataPort) + "Rss");
        el(sb, "description", null, "Newest research reports of the stand-in server");
        sb.append('\n');
        research.stream().sorted(Comparator.comparing((String[] x) -> x[5]).reversed()).limit(q.i("Count", 10)).forEach(x -> {
            sb.append("<item>");
            el(sb, "title", null, x[9]);
            el(sb, "link", null, x[6].equals("pdf") ? q.base(dataPort) + "Documents/Pdf?Title=" + URLEncoder.encode(x[9], StandardCharsets.UTF_8)
                : q.base(videoPort) + "Embed?VideoId=" + x[8]);
            el(sb, "pubDate", null, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.parse(x[5]).atZone(java.time.ZoneOffset.UTC)));
            el(sb, "dc:creator", null, x[4]);
            el(sb, "description", null, strip(x[10]));
            sb.append("</item>\n");
        });
        return Res.xml(sb.append("</channel></rss>\n").toString());
    }

    static Res promotion(Req q) {
        return Res.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<!-- Stand-in promotion page, made by StandInServer for local runs and tests. -->\n"
            + "<html><head><meta charset=\"utf-8\"><title>Promotion</title></head><body><h2>Promotion (" + esc(q.p("Market")) + ", "
            + esc(q.p("Language")) + ")</h2><p>" + byId.values().stream().filter(r -> r.v("_status").contains("new"))
            .map(r -> esc(r.v("name"))).collect(Collectors.joining("<br>")) + "</p></body></html>\n");
    }

    // ---------------------------------------------------------------- images and PDFs

    static Res chart(Req q) {
        Row r = find(q);
        if (r == null) return Res.notFound("instrument " + q.p("IdNotation"));
        return png(q.i("WIDTH", 480), q.i("HEIGHT", 320), r.v("name") + " " + q.p("Period"), r.v("id_notation") + q.p("Period"));
    }

    static Res building(Req q) {
        for (String[] d : details)
            if (d[3].equals("hashed_id") && d[5].equals(q.p("HashedId")) && details.stream().anyMatch(o -> o[0].equals(d[0])
                && o[1].equals(d[1]) && o[2].equals(d[2]) && o[3].equals("id") && o[5].equals(q.p("BuildingId"))))
                return png(q.i("WIDTH", 400), q.i("HEIGHT", 300), "Building " + q.p("BuildingId"), q.p("HashedId"));
        return Res.notFound("building " + q.p("BuildingId"));
    }

    static Res document(Req q) {
        if (!q.p("Title").isEmpty()) return pdf(q.p("Title"), "", "", "Document");
        Row r = byId.get(q.p("IdNotation"));
        String title = details.stream().filter(d -> d[0].equals(q.p("IdNotation")) && d[1].equals(q.p("Module")) && d[2].equals(q.p("Item"))
            && (d[3].equals("name_type") || d[3].equals("name"))).map(d -> d[5]).findFirst().orElse(null);
        if (r == null || title == null) return Res.notFound("document");
        return pdf(title, r.v("name"), "ISIN " + r.v("isin"), "Document " + q.p("Module") + "/" + q.p("Item"));
    }

    /** A plain placeholder PNG: one solid colour (from the key) with the label in the middle. */
    static Res png(int w, int h, String label, String key) {
        w = Math.max(16, Math.min(2000, w));
        h = Math.max(16, Math.min(2000, h));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(h / 6, 2 * w / Math.max(8, label.length())))));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, Math.max(2, (w - fm.stringWidth(label)) / 2), (h + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return new Res(200, "image/png", out.toByteArray());
    }

    /** A minimal valid one-page PDF (Helvetica, Latin-1) with the given lines. */
    static Res pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 780 Td 20 TL\n");
        for (String l : lines) if (!l.isEmpty())
            text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET\n");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream" };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Res(200, "application/pdf", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ---------------------------------------------------------------- video server

    static Res video(Req q) {
        switch (q.path()) {
            case "Search": return videoSearch(q);
            case "Embed": {
                String[] x = videoReport(q.p("VideoId"));
                if (x == null) return Res.notFound("video " + q.p("VideoId"));
                return Res.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html>\n"
                    + "<!-- Stand-in video player page, made by StandInServer for local runs and tests. -->\n"
                    + "<html><head><meta charset=\"utf-8\"><title>" + esc(videoTitle(x)) + "</title></head><body style=\"margin:0\">"
                    + "<video id=\"player\" controls data-fullscreen=\"" + esc(q.p("fullscreenButton").isEmpty() ? "true" : q.p("fullscreenButton"))
                    + "\" poster=\"" + esc(q.base(videoPort) + "Thumbnail?VideoId=" + x[8] + "&Lang=" + x[3]) + "\" style=\"width:100%\"></video>"
                    + "<h3>" + esc(videoTitle(x)) + "</h3>" + x[10] + "</body></html>\n");
            }
            // These paths answer with a PNG image (content type image/png) even when the name ends
            // in .jpg, unlike the default.jpg and hqdefault.jpg thumbnails that YouTube serves,
            // which are JPEG files. The picture is a solid colour with the video's title on it,
            // not a frame of any video.
            case "Thumbnail": case "YoutubeThumbnail": case "YoutubeThumbnail/default.jpg": case "YoutubeThumbnail/hqdefault.jpg": {
                String[] x = videoReport(q.p("VideoId"));
                if (x == null) return Res.notFound("video " + q.p("VideoId"));
                return png(q.i("WIDTH", 480), q.i("HEIGHT", 270), videoTitle(x) + (q.p("Lang").isEmpty() ? "" : " [" + q.p("Lang") + "]"), x[8] + q.p("Lang"));
            }
            // Every matching video comes back in one response, with no nextPageToken and no limit
            // on the number of items, unlike the YouTube Data API, which pages playlist items
            // through maxResults and pageToken. Only the Lang parameter narrows the list here; any
            // other query parameter is ignored.
            case "Youtube/Playlist": {
                StringBuilder sb = new StringBuilder("{\"items\":[");
                videos(q.p("Lang"), "").forEach(x -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"contentDetails\":{\"videoId\":")
                    .append(js(x[8])).append("},\"snippet\":{\"title\":").append(js(videoTitle(x))).append(",\"description\":").append(js(strip(x[10])))
                    .append(",\"publishedAt\":").append(js(x[5])).append("}}"));
                return Res.text(200, "application/json; charset=UTF-8", sb.append("]}\n").toString());
            }
            case "Youtube/Feed": {
                StringBuilder sb = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                    + " xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">\n");
                videos(q.p("Lang"), "").forEach(x -> {
                    sb.append("<entry>");
                    el(sb, "title", null, videoTitle(x));
                    el(sb, "published", null, x[5]);
                    sb.append("<media:group>");
                    el(sb, "media:description", null, strip(x[10]));
                    for (String size : new String[] {"default", "hqdefault"})
                        sb.append("<media:thumbnail url=\"").append(esc(q.base(videoPort) + "YoutubeThumbnail/" + size + ".jpg?VideoId=" + x[8])).append("\"/>");
                    el(sb, "yt:videoid", null, x[8]);
                    sb.append("</media:group></entry>\n");
                });
                return Res.xml(sb.append("</feed>\n").toString());
            }
            default: return Res.notFound(q.path());
        }
    }

    /** The video's own title: the optional last column of research.csv, else the report's title. */
    static String videoTitle(String[] x) { return x.length > 11 && !x[11].isEmpty() ? x[11] : x[9]; }

    static Stream<String[]> videos(String lang, String query) {
        String s = query.equals("*") ? "" : query.toLowerCase(Locale.ROOT);
        return research.stream().filter(x -> !x[8].isEmpty() && (lang.isEmpty() || x[3].equals(lang))
            && (videoTitle(x) + " " + strip(x[10])).toLowerCase(Locale.ROOT).contains(s));
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String jsonField(String body, String key, String def) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(body);
        return !m.find() ? def : m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** The video search: JSON POST {query, page, items, sort, filters:[{key:"doctype", values:[video_de, ...]}]} for the Lang of the URL. */
    static Res videoSearch(Req q) {
        String body = q.body().isEmpty() ? "{}" : q.body();
        int page = Integer.parseInt(jsonField(body, "page", "0")), items = Integer.parseInt(jsonField(body, "items", "20"));
        Matcher dm = Pattern.compile("\"doctype\"\\s*,\\s*\"values\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
        String doctypes = dm.find() ? dm.group(1) : null;
        Comparator<String[]> byDate = Comparator.comparing((String[] x) -> x[5]);
        List<String[]> hits = videos(q.p("Lang"), jsonField(body, "query", "*"))
            .filter(x -> doctypes == null || doctypes.contains("\"video_" + x[3] + "\""))
            .sorted(jsonField(body, "sort", "1").equals("1") ? byDate.reversed() : byDate).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("{\"total\":" + hits.size() + ",\"page\":" + page + ",\"hits\":[");
        List<String> out = new ArrayList<>();
        for (String[] x : hits.stream().skip((long) page * items).limit(items).collect(Collectors.toList()))
            out.add("{\"report\":{\"id\":" + js(x[8]) + ",\"textHtml\":" + js(x[10]) + ",\"titleHtml\":" + js(videoTitle(x)) + ",\"lang\":"
                + js(x[3]) + ",\"publishedDatetime\":" + js(x[5]) + "}}");
        return Res.text(200, "application/json; charset=UTF-8", sb.append(String.join(",", out)).append("]}\n").toString());
    }

    // ---------------------------------------------------------------- tracking server

    static final java.util.concurrent.atomic.AtomicLong HITS = new java.util.concurrent.atomic.AtomicLong();

    /** <id>/wt.pl: records the hit as one log line (time, number, track id, method, query, body). */
    static Res tracking(Req q) {
        Matcher m = Pattern.compile("([^/]+)/wt\\.pl").matcher(q.path());
        if (!m.matches()) return Res.notFound(q.path());
        String params = q.q().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        synchronized (trackingLog) {
            trackingLog.println(Instant.now() + " hit " + HITS.incrementAndGet() + " " + m.group(1) + " " + q.method() + " " + params
                + (q.body().isEmpty() ? "" : " body=" + q.body().replaceAll("\\s+", " ")));
        }
        return new Res(200, "image/gif", Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
    }
}
