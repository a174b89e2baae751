/*
 * A stand-in for the app's REST server, which cannot be had.
 *
 * Written from the app's client code (API/ApiManager, the model classes and their callers) and the
 * contract in inventory/api.md alone. It serves exactly the routes of ApiManager.ApiEndpoints on
 * 127.0.0.1:18765, plus the team and venue images the match header fetches. It keeps users,
 * settings, bookmaker choices and accas in memory and computes every answer from that state and
 * the data file stubs/server/data.json (read from the working directory): calendar days around
 * today, matches by day offset, scores from events, each bookmaker's odds from base odds and its
 * margin, comparisons, acca outcomes, offers, tips, banners, the tutorial and search. The caller is
 * named by the X-Username header. Absolute URLs to this server are built from the Host header.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class StubServer {

    public static final int PORT = 18765;
    static final String DIR = "stubs/server/";
    static final String TEAM_GENERIC = "http://images.example/opta/teams/generic.png";
    static final String VENUE_GENERIC = "http://images.example/opta/venues/generic.jpg";
    static final String OTHERS_ID = "12", OTHERS_NAME = "Others";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final ZoneId LONDON = ZoneId.of("Europe/London");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final Object NO_ROUTE = new Object();

    /**
     * The running server registers itself as a JMX bean, so that every class loader that loads
     * this class (Robolectric makes several) stops, resets and queries the one server.
     */
    public interface Control {
        void shutdown();
        void restore();
        String codeFor(String email);
    }

    static class User {
        String username, email, password, code;
        int role;
        Map<String, Object> settings = new LinkedHashMap<>();
        Set<String> accounts = new HashSet<>();
    }

    static class Acca {
        String id, owner, name, pushToken, stake, returns, bookieId, bookieName;
        boolean noBookie;
        List<String[]> bets = new ArrayList<>(); // {odds id, match id, market, selection}
    }

    static class ApiError extends RuntimeException {
        final int httpCode;
        ApiError(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }
    }

    final JsonObject data;
    final Map<String, JsonObject> bookies = new LinkedHashMap<>();
    final Map<Integer, JsonObject> teams = new HashMap<>(), comps = new HashMap<>(), areas = new HashMap<>();
    final Map<Integer, JsonObject> matches = new LinkedHashMap<>();
    final List<Integer> compOrder = new ArrayList<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Acca> accas = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    int accaSeq, bannerTurn;
    HttpServer http;

    StubServer() {
        try {
            data = GSON.fromJson(new String(Files.readAllBytes(Paths.get(DIR, "data.json")), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + DIR + "data.json (run from the repo root)", e);
        }
        for (JsonElement e : data.getAsJsonArray("bookmakers")) bookies.put(s(o(e), "id"), o(e));
        for (JsonElement e : data.getAsJsonArray("teams")) teams.put(i(o(e), "id"), o(e));
        for (JsonElement e : data.getAsJsonArray("areas")) areas.put(i(o(e), "id"), o(e));
        for (JsonElement e : data.getAsJsonArray("competitions")) {
            comps.put(i(o(e), "id"), o(e));
            compOrder.add(i(o(e), "id"));
        }
        for (JsonElement e : data.getAsJsonArray("matches")) matches.put(i(o(e), "id"), o(e));
    }

    // ---- starting, stopping, resetting (static, for tests and the README) ----

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("stubserver: listening on http://127.0.0.1:" + PORT);
    }

    public static synchronized void ensureStarted() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            if (mbs.isRegistered(NAME)) return;
            StubServer s = new StubServer();
            try {
                s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (answering()) return; // ours, started by another JVM or before a lost registration
                throw new IllegalStateException("port " + PORT + " is taken by another program", e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            s.http.createContext("/", s::handle);
            s.http.start();
            Control c = new Control() {
                public void shutdown() {
                    s.http.stop(0);
                }
                public void restore() {
                    s.restore();
                }
                public String codeFor(String email) {
                    return s.codeFor(email);
                }
            };
            try {
                mbs.registerMBean(new StandardMBean(c, Control.class), NAME);
            } catch (JMException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void stop() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            if (call("shutdown") == null) return;
            try {
                mbs.unregisterMBean(NAME);
            } catch (JMException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Forgets users, their settings and bookmaker choices, and accas. */
    public static synchronized void reset() {
        call("restore");
    }

    /** The last reset code made for this e-mail by POST /password/request (no mail can be sent). */
    public static String resetCodeFor(String email) {
        Object code = call("codeFor", email);
        return code instanceof String ? (String) code : null;
    }

    static final ObjectName NAME = objectName();

    static ObjectName objectName() {
        try {
            return new ObjectName("stubserver:type=StubServer");
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Invokes an operation of the running server (TRUE for a void one); null when none runs in this JVM. */
    static Object call(String op, String... args) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        if (!mbs.isRegistered(NAME)) return null;
        String[] sig = new String[args.length];
        Arrays.fill(sig, String.class.getName());
        try {
            Object r = mbs.invoke(NAME, op, args, sig);
            return r == null ? Boolean.TRUE : r;
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean answering() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/status").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"http_code\"");
        } catch (IOException e) {
            return false;
        }
    }

    synchronized void restore() {
        users.clear();
        accas.clear();
        accaSeq = 0;
        bannerTurn = 0;
    }

    synchronized String codeFor(String email) {
        User u = byEmail(email);
        return u == null ? null : u.code;
    }

    // ---- HTTP ----

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + PORT : host);
            String[] p = path.split("/");
            if (p.length == 4 && p[1].equals("images") && (method.equals("GET") || method.equals("HEAD"))) {
                image(ex, p[2], p[3], method.equals("HEAD"));
                return;
            }
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("http_code", 200);
            env.put("code", 0);
            env.put("sys_message", "");
            env.put("message", "");
            try {
                Object payload = route(ex, method, p, base);
                if (payload == NO_ROUTE) {
                    send(ex, 404, map("http_code", 404, "code", 1, "message", "No route " + method + " " + path));
                    return;
                }
                if (payload != null) env.put("payload", payload);
            } catch (ApiError e) {
                env.put("http_code", e.httpCode);
                env.put("code", 1);
                env.put("message", e.getMessage());
            } catch (RuntimeException e) { // malformed input that slipped past the checks
                e.printStackTrace();
                env.put("http_code", 400);
                env.put("code", 1);
                env.put("message", "Bad request");
            }
            send(ex, 200, env);
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    /** A placeholder image when one exists, else a 302 to the generic image the client names. */
    static void image(HttpExchange ex, String dir, String file, boolean head) throws IOException {
        Path f = Paths.get(DIR, "images", dir, file);
        if (dir.matches("[a-z]+") && file.matches("[\\w-]+\\.(png|jpg)") && Files.isRegularFile(f)) {
            byte[] b = Files.readAllBytes(f);
            ex.getResponseHeaders().set("Content-Type", file.endsWith(".png") ? "image/png" : "image/jpeg");
            ex.sendResponseHeaders(200, head ? -1 : b.length);
            if (!head) ex.getResponseBody().write(b);
            return;
        }
        String generic = dir.equals("teams") ? TEAM_GENERIC : dir.equals("venues") ? VENUE_GENERIC : null;
        if (generic != null) ex.getResponseHeaders().set("Location", generic);
        ex.sendResponseHeaders(generic != null ? 302 : 404, -1);
    }

    Object route(HttpExchange ex, String m, String[] p, String base) throws IOException {
        String r = m + " " + String.join("/", p), a = p.length > 1 ? p[1] : "", id = p.length > 2 ? p[2] : null;
        int n = p.length;
        switch (r) {
            case "POST /login/basic": return loginBasic(form(body(ex)));
            case "POST /login": return login(form(body(ex)));
            case "POST /register": return register(form(body(ex)));
            case "POST /password/request": return requestReset(form(body(ex)));
            case "POST /password/reset": return resetPassword(form(body(ex)));
            case "GET /calendar": return calendar();
            case "GET /matches/live": return live(base);
            case "GET /status": return data.get("status");
            case "GET /banner": return banner(null, base);
            case "POST /odds/compare": return compare(json(body(ex)));
            case "GET /accas": return accaList(me(ex));
            case "POST /acca": return postAcca(me(ex), json(body(ex)), false, base);
            case "POST /acca/nobookmaker": return postAcca(me(ex), json(body(ex)), true, base);
            case "GET /offers": return offers(null);
            case "GET /tips": return tips();
            case "GET /settings": return me(ex).settings;
            case "POST /settings": return setSetting(me(ex), form(body(ex)));
            case "GET /tutorial": return tutorial(users.get(ex.getRequestHeaders().getFirst("X-Username")));
            case "POST /tutorial/bookmaker": return setAccount(me(ex), form(body(ex)));
            case "GET /search": return search(form(ex.getRequestURI().getRawQuery()), base);
            default: break;
        }
        if (m.equals("GET") && n == 3 && a.equals("matches")) return day(id, base);
        if (m.equals("GET") && n == 3 && a.equals("match")) return full(match(id), base);
        if (m.equals("GET") && n == 4 && a.equals("match") && p[3].equals("odds")) return markets(match(id), false);
        if (m.equals("GET") && n == 5 && a.equals("match") && p[3].equals("odds") && p[4].equals("quick")) return markets(match(id), true);
        if (m.equals("GET") && n == 3 && a.equals("banner")) return banner(id, base);
        if (m.equals("GET") && n == 3 && a.equals("acca")) return detail(ownAcca(ex, id), base);
        if (m.equals("DELETE") && n == 3 && a.equals("acca")) {
            accas.remove(ownAcca(ex, id).id);
            return null;
        }
        if (m.equals("GET") && n == 3 && a.equals("offers")) return offers(i(match(id), "id"));
        return NO_ROUTE;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> r = new HashMap<>();
        if (s == null || s.isEmpty()) return r;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) r.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    static JsonObject json(String s) {
        try {
            JsonObject o = GSON.fromJson(s, JsonObject.class);
            if (o != null) return o;
        } catch (RuntimeException e) {
            // falls through to the error
        }
        throw new ApiError(400, "The body must be a JSON object");
    }

    static String need(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(400, "Missing " + key);
        return v;
    }

    // ---- users ----

    User me(HttpExchange ex) {
        String name = ex.getRequestHeaders().getFirst("X-Username");
        User u = name == null ? null : users.get(name);
        if (u == null) throw new ApiError(401, "Unknown user, please log in");
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User newUser(String username, String email, String password, int role) {
        User u = new User();
        u.username = username;
        u.email = email;
        u.password = password;
        u.role = role;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("settings").entrySet())
            u.settings.put(e.getKey(), e.getValue().getAsJsonPrimitive().isBoolean() ? (Object) e.getValue().getAsBoolean() : e.getValue().getAsString());
        users.put(username, u);
        return u;
    }

    static Map<String, Object> userOut(User u) {
        return map("username", u.username, "email", u.email, "role", u.role);
    }

    Object loginBasic(Map<String, String> f) {
        String name = need(f, "username"), password = need(f, "password");
        User u = users.get(name);
        if (u == null) u = newUser(name, null, password, 0);
        else if (!u.password.equals(password)) throw new ApiError(401, "Wrong username or password");
        return userOut(u);
    }

    Object register(Map<String, String> f) {
        String email = need(f, "email"), password = need(f, "password"), name = need(f, "username");
        if (byEmail(email) != null) throw new ApiError(400, "That email is already registered");
        if (users.containsKey(name)) throw new ApiError(400, "That username is taken");
        return userOut(newUser(name, email.trim(), password, 1));
    }

    Object login(Map<String, String> f) {
        User u = byEmail(need(f, "email"));
        if (u == null || !u.password.equals(need(f, "password"))) throw new ApiError(401, "Wrong email or password");
        return userOut(u);
    }

    Object requestReset(Map<String, String> f) {
        User u = byEmail(need(f, "email"));
        if (u == null) throw new ApiError(404, "No account has that email");
        u.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("stubserver: reset code for " + u.email + " is " + u.code);
        return null;
    }

    Object resetPassword(Map<String, String> f) {
        User u = byEmail(need(f, "email"));
        if (u == null) throw new ApiError(404, "No account has that email");
        if (u.code == null || !u.code.equals(need(f, "reset_code").trim())) throw new ApiError(401, "Wrong reset code");
        u.password = need(f, "password");
        u.code = null;
        return null;
    }

    Object setSetting(User u, Map<String, String> f) {
        String key = need(f, "key"), value = need(f, "value");
        Object old = u.settings.get(key);
        if (old == null) throw new ApiError(400, "Unknown setting " + key);
        if (old instanceof Boolean) {
            if (!value.equals("true") && !value.equals("false")) throw new ApiError(400, key + " must be true or false");
            u.settings.put(key, Boolean.valueOf(value));
        } else {
            if (!value.equals("fraction") && !value.equals("decimal")) throw new ApiError(400, key + " must be fraction or decimal");
            u.settings.put(key, value);
        }
        return null;
    }

    Object tutorial(User u) {
        JsonObject t = data.getAsJsonObject("tutorial");
        boolean select = t.get("has_select_bookmakers").getAsBoolean();
        int count = i(t, "pages_count"), at = i(t, "bookmaker_select_position");
        List<Object> pages = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            Map<String, Object> page = GSON.fromJson(t.getAsJsonArray("pages").get(k), LinkedHashMap.class); // title, text
            if (select && k == at) {
                List<Object> list = new ArrayList<>();
                for (JsonObject b : bookies.values())
                    list.add(map("id", Integer.parseInt(s(b, "id")), "name", s(b, "name"), "active", true, "has_account", u != null && u.accounts.contains(s(b, "id"))));
                page.put("bookmakers", list);
            }
            pages.add(page);
        }
        return map("version", i(t, "version"), "name", s(t, "name"), "pages_count", count, "has_select_bookmakers", select,
                "bookmaker_select_position", at, "pages", pages);
    }

    Object setAccount(User u, Map<String, String> f) {
        String id = need(f, "bookmaker_id"), on = need(f, "on");
        if (!bookies.containsKey(id)) throw new ApiError(404, "Unknown bookmaker " + id);
        if (!on.equals("true") && !on.equals("false")) throw new ApiError(400, "on must be true or false");
        if (on.equals("true")) u.accounts.add(id);
        else u.accounts.remove(id);
        return null;
    }

    // ---- calendar and matches ----

    Object calendar() {
        LocalDate today = LocalDate.now();
        JsonArray range = data.getAsJsonArray("calendar");
        List<Object> days = new ArrayList<>();
        for (int k = range.get(0).getAsInt(); k <= range.get(1).getAsInt(); k++) {
            LocalDate d = today.plusDays(k);
            days.add(map("type", k < 0 ? "past" : k == 0 ? "today" : "future", "day_number", d.getDayOfMonth(),
                    "day_name", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US),
                    "day_name_short", d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
                    "month_number", d.getMonthValue(), "month_name", d.getMonth().getDisplayName(TextStyle.FULL, Locale.US),
                    "month_name_short", d.getMonth().getDisplayName(TextStyle.SHORT, Locale.US), "year_number", d.getYear(),
                    "short_date", d.toString()));
        }
        return days;
    }

    ZonedDateTime kickOff(JsonObject m) {
        return LocalDate.now().plusDays(i(m, "day")).atTime(LocalTime.parse(s(m, "time"))).atZone(LONDON);
    }

    /** Matches by competition (in the data file's order), then kick-off. */
    List<JsonObject> sorted(boolean byCompetition) {
        List<JsonObject> r = new ArrayList<>(matches.values());
        Comparator<JsonObject> c = Comparator.comparing(this::kickOff);
        if (byCompetition) c = Comparator.<JsonObject>comparingInt(m -> compOrder.indexOf(i(m, "comp"))).thenComparing(c);
        r.sort(c.thenComparingInt(m -> i(m, "id")));
        return r;
    }

    Object day(String date, String base) {
        LocalDate d;
        try {
            d = LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "Bad date " + date + ", expected yyyy-MM-dd");
        }
        List<Object> r = new ArrayList<>();
        for (JsonObject m : sorted(true)) if (kickOff(m).toLocalDate().equals(d)) r.add(summary(m, base));
        return r;
    }

    Object live(String base) {
        List<Object> r = new ArrayList<>();
        for (JsonObject m : sorted(true)) if (s(m, "status").equals("Playing")) r.add(summary(m, base));
        return r;
    }

    Object search(Map<String, String> q, String base) {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> r = new ArrayList<>();
        for (JsonObject m : sorted(false)) {
            boolean all = !text.isEmpty();
            for (String w : text.split("\\s+")) all &= title(m).toLowerCase(Locale.ROOT).contains(w);
            if (all) r.add(map("_source", summary(m, base)));
        }
        return map("results", r);
    }

    JsonObject match(String id) {
        JsonObject m;
        try {
            m = matches.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad match id " + id);
        }
        if (m == null) throw new ApiError(404, "Unknown match " + id);
        return m;
    }

    String title(JsonObject m) {
        return s(teams.get(i(m, "a")), "name") + " v " + s(teams.get(i(m, "b")), "name");
    }

    static boolean started(JsonObject m) {
        return s(m, "status").equals("Playing") || s(m, "status").equals("Played");
    }

    Map<String, Object> summary(JsonObject m, String base) {
        JsonObject c = comps.get(i(m, "comp")), area = areas.get(i(c, "area"));
        Map<String, Object> r = map("match_id", i(m, "id"), "title", title(m), "status", s(m, "status"),
                "date_iso", kickOff(m).withZoneSameInstant(ZoneOffset.UTC).format(ISO), "time_london", s(m, "time"),
                "has_odds", m.has("odds"), "team_a", team(i(m, "a"), base), "team_b", team(i(m, "b"), base),
                "_grouping", map("area", map("id", i(area, "id"), "name", s(area, "name")), "competition", map("id", i(c, "id"), "name", s(c, "name"))));
        r.put("match_info", info(m, base));
        return r;
    }

    Map<String, Object> team(int id, String base) {
        return map("id", id, "name", s(teams.get(id), "name"), "image_url", base + "/images/teams/" + id + ".png");
    }

    /** Half time, full time (90 minutes, or so far), extra time (cumulative) and shootout scores. */
    int[][] scores(JsonObject m) {
        int[] ht = new int[2], ft = new int[2], all = new int[2], ps = new int[2];
        boolean shootout = false;
        for (JsonElement e : events(m)) {
            JsonObject o = o(e);
            int side = s(o, "s").equals("a") ? 0 : 1;
            if (s(o, "t").equals("goal")) {
                if (o.has("og")) side = 1 - side;
                all[side]++;
                if (i(o, "m") <= 90) ft[side]++;
                if (i(o, "m") <= 45) ht[side]++;
            } else if (s(o, "t").equals("penalty-shootout")) {
                shootout = true;
                if (!o.has("miss")) ps[side]++;
            }
        }
        boolean extra = Arrays.asList("ET", "AET", "PS").contains(s(m, "period"));
        return new int[][] {ht, extra ? ft : all, extra ? all : null, shootout ? ps : null};
    }

    static Map<String, Object> score(int[] s) {
        return s == null ? null : map("team_a", s[0], "team_b", s[1]);
    }

    /** The venue (the match header's image) for every match; the state of play once it has started. */
    Map<String, Object> info(JsonObject m, String base) {
        boolean played = s(m, "status").equals("Played");
        int venue = i(teams.get(i(m, "a")), "venue");
        Map<String, Object> r = map("venue_id", venue, "venue_image_url", base + "/images/venues/" + venue + ".jpg", "attendance", m.has("att") ? i(m, "att") : null);
        if (!started(m)) return r;
        int[][] sc = scores(m);
        r.putAll(map("period", m.has("period") ? s(m, "period") : played ? "FT" : "1H", "minute", m.has("minute") ? i(m, "minute") : 90,
                "minute_extra", m.has("x") ? i(m, "x") : 0, "full_time", score(sc[1]), "half_time", score(sc[0]),
                "extra_time", score(sc[2]), "penalty_shootout", score(sc[3])));
        return r;
    }

    static JsonArray events(JsonObject m) {
        return m.has("events") ? m.getAsJsonArray("events") : new JsonArray();
    }

    static Map<String, Object> person(JsonObject o, String key) {
        JsonArray p = o.getAsJsonArray(key);
        return map("id", p.get(0).getAsInt(), "name", p.get(1).getAsString());
    }

    Map<String, Object> full(JsonObject m, String base) {
        Map<String, Object> r = summary(m, base);
        Map<String, Object> stats = map("has_statistics", m.has("stats"));
        if (m.has("stats")) {
            JsonArray keys = data.getAsJsonArray("stat_keys"), v = m.getAsJsonArray("stats");
            for (int k = 0; k < keys.size(); k++) {
                JsonArray pair = v.get(k).getAsJsonArray();
                stats.put(keys.get(k).getAsString(), map("team_a", pair.get(0).getAsInt(), "team_b", pair.get(1).getAsInt(), "order", k));
            }
        }
        r.put("match_statistics", stats);
        List<Object> list = new ArrayList<>();
        int n = 0;
        for (JsonElement e : events(m)) {
            JsonObject o = o(e);
            String type = s(o, "t");
            int eventId = i(m, "id") * 100 + ++n;
            Map<String, Object> d = new LinkedHashMap<>();
            if (type.equals("goal")) {
                d.put("person", person(o, "p"));
                d.put("own_goal", o.has("og"));
                d.put("penalty", o.has("pen"));
                d.put("assist", o.has("as"));
                d.put("assist_data", o.has("as") ? map("event_id", eventId, "person", person(o, "as")) : map("event_id", 0));
            } else if (type.equals("card")) {
                d.put("code", s(o, "c"));
                d.put("person", person(o, "p"));
            } else if (type.equals("substitution")) {
                d.put("person_on", person(o, "on"));
                d.put("person_off", person(o, "off"));
            } else {
                d.put("person", person(o, "p"));
                d.put("missed", o.has("miss"));
                d.put("code", o.has("miss") ? "missed" : "scored");
            }
            list.add(map("event_id", eventId, "type", type, "minute", i(o, "m"), "minute_extra", o.has("x") ? i(o, "x") : 0,
                    "team_id", i(m, s(o, "s")), "data", d));
        }
        r.put("events", list);
        return r;
    }

    // ---- odds ----

    /** A market's selections from the base odds: {name, display name, base decimal, team_a, team_b}. */
    List<Object[]> selections(JsonObject m, String market) {
        List<Object[]> r = new ArrayList<>();
        JsonObject odds = m.getAsJsonObject("odds");
        if (odds == null || !odds.has(market)) return r;
        JsonArray b = odds.getAsJsonArray(market);
        switch (market) {
            case "mr":
                r.add(new Object[] {"Home", s(teams.get(i(m, "a")), "name"), b.get(0).getAsDouble(), null, null});
                r.add(new Object[] {"Draw", "Draw", b.get(1).getAsDouble(), null, null});
                r.add(new Object[] {"Away", s(teams.get(i(m, "b")), "name"), b.get(2).getAsDouble(), null, null});
                break;
            case "btts":
                r.add(new Object[] {"Yes", "Yes", b.get(0).getAsDouble(), null, null});
                r.add(new Object[] {"No", "No", b.get(1).getAsDouble(), null, null});
                break;
            case "tg-ou":
                for (JsonElement e : b) {
                    JsonArray line = e.getAsJsonArray();
                    r.add(new Object[] {"Over " + line.get(0).getAsString(), "Over " + line.get(0).getAsString(), line.get(1).getAsDouble(), null, null});
                    r.add(new Object[] {"Under " + line.get(0).getAsString(), "Under " + line.get(0).getAsString(), line.get(2).getAsDouble(), null, null});
                }
                break;
            default:
                for (JsonElement e : b) {
                    JsonArray cs = e.getAsJsonArray();
                    String name = cs.get(0).getAsInt() + "-" + cs.get(1).getAsInt();
                    r.add(new Object[] {name, name, cs.get(2).getAsDouble(), cs.get(0).getAsInt(), cs.get(1).getAsInt()});
                }
        }
        return r;
    }

    Object[] find(JsonObject m, String market, String name) {
        if (m == null || market == null) return null;
        for (Object[] sel : selections(m, market)) if (sel[0].equals(name)) return sel;
        return null;
    }

    Object[] find(String matchId, String market, String name) {
        try {
            return find(matches.get(Integer.parseInt(matchId)), market, name);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    double price(String bookie, String market, double base) {
        return Math.max(1.01, round2(base * bookies.get(bookie).getAsJsonObject("factor").get(market).getAsDouble()));
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** The winnings per unit staked (decimal - 1) as a reduced fraction, e.g. 3.5 gives "5/2". */
    static String fraction(double decimal) {
        long num = Math.round((decimal - 1) * 100), den = 100;
        long a = num, b = den;
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a == 0 ? "0/1" : num / a + "/" + den / a;
    }

    Map<String, Object> oddsOut(String bookie, JsonObject m, String market, Object[] sel) {
        double d = price(bookie, market, (Double) sel[2]);
        return map("id", bookie + ":" + i(m, "id") + ":" + market + ":" + sel[0], "name", sel[0], "display_name", sel[1],
                "odds", fraction(d), "odds_decimal", d, "market_code", market, "team_a", sel[3], "team_b", sel[4],
                "status", status(m, market, (String) sel[0]));
    }

    /** Every market (or the quick ones) at the best bookmaker's prices for each market. */
    Object markets(JsonObject m, boolean quick) {
        List<Object> r = new ArrayList<>();
        JsonArray quickOnes = data.getAsJsonArray("quick_markets");
        int order = 0;
        for (JsonElement e : data.getAsJsonArray("markets")) {
            String code = e.getAsJsonArray().get(0).getAsString();
            List<Object[]> sels = selections(m, code);
            if (sels.isEmpty() || quick && !quickOnes.contains(new JsonPrimitive(code))) continue;
            String best = null;
            for (String b : bookies.keySet())
                if (best == null || factor(b, code) > factor(best, code)) best = b;
            List<Object> odds = new ArrayList<>();
            for (Object[] sel : sels) odds.add(oddsOut(best, m, code, sel));
            r.add(map("_id", e.getAsJsonArray().get(1).getAsString(), "order", order++, "odds", odds));
        }
        return r;
    }

    double factor(String bookie, String market) {
        return bookies.get(bookie).getAsJsonObject("factor").get(market).getAsDouble();
    }

    Object compare(JsonObject body) {
        JsonElement list = body.get("selections");
        if (list == null || !list.isJsonArray()) throw new ApiError(400, "No selections");
        List<Object[]> picks = new ArrayList<>(); // {match, market, selection}
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject s = o(e);
            String market = s(s, "market_code"), name = s(s, "name"), mid = s(s, "match");
            Object[] sel = find(mid, market, name);
            if (sel == null) throw new ApiError(404, "No odds for " + name + " (" + market + ") in match " + mid);
            picks.add(new Object[] {matches.get(Integer.parseInt(mid)), market, sel});
        }
        List<Map<String, Object>> r = new ArrayList<>();
        if (picks.isEmpty()) return r;
        for (JsonObject b : bookies.values()) {
            List<Object> odds = new ArrayList<>();
            double total = 1;
            for (Object[] pick : picks) {
                Map<String, Object> o = oddsOut(s(b, "id"), (JsonObject) pick[0], (String) pick[1], (Object[]) pick[2]);
                total *= (Double) o.get("odds_decimal");
                odds.add(o);
            }
            r.add(map("bookmaker", map("bookmaker_id", s(b, "id"), "bookmaker_name", s(b, "name")), "decimal_total", round2(total), "odds", odds));
        }
        r.sort(Comparator.comparingDouble(x -> -(Double) x.get("decimal_total")));
        return r;
    }

    // ---- accas ----

    /** tbc before kick-off; winning/losing while playing; won/lose once played. */
    String status(JsonObject m, String market, String name) {
        if (!started(m)) return "tbc";
        int[] ft = scores(m)[1];
        int a = ft[0], b = ft[1];
        boolean ok;
        switch (market) {
            case "mr": ok = name.equals("Home") ? a > b : name.equals("Away") ? a < b : a == b; break;
            case "btts": ok = (a > 0 && b > 0) == name.equals("Yes"); break;
            case "tg-ou":
                double line = Double.parseDouble(name.replace("Over ", "").replace("Under ", ""));
                ok = name.startsWith("Over") ? a + b > line : a + b < line;
                break;
            default: ok = name.equals(a + "-" + b);
        }
        return s(m, "status").equals("Played") ? (ok ? "won" : "lose") : (ok ? "winning" : "losing");
    }

    static String accaStatus(List<String> bets) {
        if (bets.contains("lose")) return "lose";
        if (!bets.isEmpty() && bets.stream().allMatch("won"::equals)) return "won";
        if (bets.contains("losing")) return "losing";
        if (bets.contains("winning") || bets.contains("won")) return "winning";
        return "tbc";
    }

    Acca ownAcca(HttpExchange ex, String id) {
        User u = me(ex);
        Acca a = accas.get(id);
        if (a == null || !a.owner.equals(u.username)) throw new ApiError(404, "Unknown acca " + id);
        return a;
    }

    Object accaList(User u) {
        List<Object> r = new ArrayList<>();
        for (Acca a : accas.values()) {
            if (!a.owner.equals(u.username)) continue;
            // what an opened acca's header shows until its bets load
            r.add(map("id", a.id, "name", a.name, "bookmaker_id", a.bookieId, "bookmaker_name", a.bookieName, "stake_value", a.stake,
                    "currency_value", a.returns, "status", accaStatus(betStatuses(a))));
        }
        return r;
    }

    List<String> betStatuses(Acca a) {
        List<String> r = new ArrayList<>();
        for (String[] b : a.bets) r.add(status(matches.get(Integer.parseInt(b[1])), b[2], b[3]));
        return r;
    }

    Object detail(Acca a, String base) {
        List<Object> bets = new ArrayList<>();
        List<String> statuses = betStatuses(a);
        for (int k = 0; k < a.bets.size(); k++) {
            String[] b = a.bets.get(k);
            JsonObject m = matches.get(Integer.parseInt(b[1]));
            bets.add(map("acca", a.id, "user", a.owner, "status", statuses.get(k), "match", summary(m, base),
                    "odds_selection", map("id", b[0], "name", b[3], "display_name", find(m, b[2], b[3])[1], "market_code", b[2], "status", statuses.get(k))));
        }
        return map("id", a.id, "name", a.name, "bookmaker_id", a.bookieId, "bookmaker_name", a.bookieName, "stake_value", a.stake,
                "currency_value", a.returns, "status", accaStatus(statuses), "push_token", a.pushToken, "no_bookmaker", a.noBookie, "bets", bets);
    }

    /** A bet's selection, from its odds id (bookmaker:match:market:selection) or else its match and choice. */
    String[] resolve(JsonObject bet) {
        String id = s(bet, "odds_id");
        String[] k = id == null ? new String[0] : id.split(":", 4);
        if (k.length == 4 && (bookies.containsKey(k[0]) || k[0].equals(OTHERS_ID)) && find(k[1], k[2], k[3]) != null)
            return new String[] {id, k[1], k[2], k[3]};
        String mid = s(bet, "match_id"), market = s(bet, "market_code"), name = s(bet, "market_choice");
        if (mid != null && mid.endsWith(".0")) mid = mid.substring(0, mid.length() - 2);
        if (find(mid, market, name) != null) return new String[] {id, mid, market, name};
        throw new ApiError(400, "Unknown selection " + id);
    }

    Object postAcca(User u, JsonObject body, boolean noBookie, String base) {
        Acca a = new Acca();
        a.owner = u.username;
        a.name = s(body, "name");
        a.pushToken = s(body, "push_token");
        a.stake = s(body, "stake_value");
        a.returns = s(body, "currency_value");
        try {
            Float.parseFloat(a.stake);
            Float.parseFloat(a.returns);
        } catch (RuntimeException e) {
            throw new ApiError(400, "stake_value and currency_value must be numbers");
        }
        a.bookieId = s(body, "bookmaker_id");
        a.noBookie = noBookie || a.bookieId == null || a.bookieId.equals(OTHERS_ID);
        if (a.noBookie) {
            a.bookieId = OTHERS_ID;
            a.bookieName = OTHERS_NAME;
        } else if (bookies.containsKey(a.bookieId)) {
            a.bookieName = s(bookies.get(a.bookieId), "name");
        } else {
            throw new ApiError(400, "Unknown bookmaker " + a.bookieId);
        }
        JsonElement bets = body.get("bets");
        if (bets == null || !bets.isJsonArray()) throw new ApiError(400, "No bets");
        for (JsonElement e : bets.getAsJsonArray()) a.bets.add(resolve(o(e)));
        a.id = "a" + ++accaSeq;
        accas.put(a.id, a);
        return detail(a, base);
    }

    // ---- offers, tips, banners ----

    Object offers(Integer matchId) {
        List<Object> r = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("offers")) {
            JsonObject o = o(e);
            Integer mid = o.has("match") ? i(o, "match") : null;
            if (matchId != null && !matchId.equals(mid)) continue;
            JsonObject b = bookies.get(s(o, "bookmaker"));
            Double d = null;
            if (o.has("sel")) {
                JsonArray sel = o.getAsJsonArray("sel");
                Object[] found = find(matches.get(mid), sel.get(0).getAsString(), sel.get(1).getAsString());
                d = round2(price(s(b, "id"), sel.get(0).getAsString(), (Double) found[2]) * o.get("boost").getAsDouble());
            }
            r.add(map("match", mid, "bookmaker", Integer.parseInt(s(b, "id")), "bookmaker_name", s(b, "name"), "title", s(o, "title"),
                    "description", s(o, "description"), "url", s(o, "url"), "odds", d == null ? null : fraction(d),
                    "odds_decimal", d == null ? null : String.valueOf(d), "type", s(o, "type")));
        }
        return r;
    }

    Object tips() {
        List<Object> r = new ArrayList<>();
        int n = 0;
        for (JsonElement e : data.getAsJsonArray("tips")) {
            JsonObject t = o(e), b = bookies.get(s(t, "bookmaker"));
            List<String> legs = new ArrayList<>();
            double total = 1;
            for (JsonElement l : t.getAsJsonArray("legs")) {
                JsonArray leg = l.getAsJsonArray();
                JsonObject m = matches.get(leg.get(0).getAsInt());
                String market = leg.get(1).getAsString(), name = leg.get(2).getAsString();
                Object[] sel = find(m, market, name);
                total *= price(s(b, "id"), market, (Double) sel[2]);
                legs.add(market.equals("mr") && !name.equals("Draw") ? sel[1] + " to win (" + title(m) + ")" : title(m) + ": " + marketName(market) + " " + name);
            }
            r.add(map("title", s(t, "title"), "bookmaker_name", s(b, "name"), "bookmaker", Integer.parseInt(s(b, "id")),
                    "price", fraction(round2(total)), "teams", legs, "url", "/tips/" + ++n));
        }
        return r;
    }

    String marketName(String code) {
        for (JsonElement e : data.getAsJsonArray("markets"))
            if (e.getAsJsonArray().get(0).getAsString().equals(code)) return e.getAsJsonArray().get(1).getAsString();
        return code;
    }

    /** The banner asked for, or the next active one in turn. */
    Object banner(String id, String base) {
        List<JsonObject> active = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            if (id != null && s(o(e), "id").equals(id)) return bannerOut(o(e), base);
            if (o(e).get("active").getAsBoolean()) active.add(o(e));
        }
        if (id != null) throw new ApiError(404, "Unknown banner " + id);
        if (active.isEmpty()) throw new ApiError(404, "No banner");
        return bannerOut(active.get(bannerTurn++ % active.size()), base);
    }

    Object bannerOut(JsonObject b, String base) {
        JsonObject bk = bookies.get(s(b, "bookmaker"));
        Map<String, Object> branding = map("logo", base + "/images/bookmakers/" + s(bk, "id") + ".png");
        for (Map.Entry<String, JsonElement> e : bk.getAsJsonObject("branding").entrySet()) branding.put(e.getKey(), e.getValue());
        return map("type", s(b, "type"), "title", s(b, "title"), "description", s(b, "description"), "style", s(b, "style"),
                "image_url", s(b, "style").equals("text") ? null : base + "/images/banners/" + s(b, "id") + ".png", "url", s(b, "url"),
                "active", b.get("active").getAsBoolean(), "interval", i(b, "interval"),
                "bookmaker", map("bookmaker_id", s(bk, "id"), "name", s(bk, "name"), "branding", branding));
    }

    // ---- small helpers ----

    static JsonObject o(JsonElement e) {
        return e.getAsJsonObject();
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
        return r;
    }
}
