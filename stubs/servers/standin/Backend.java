// Stands in for the product's backend service (cmd 4/6 commands): accounts, plans, points, check-in
// days, phone-binding codes, orders, shares, coupons, feedback/log uploads, node sessions and the offered packages, in memory.
//
// Names chosen here (client handlers must match):
//   every reply: ret "0" ok | "1" missing or invalid parameter | "2" wrong user or password | "3" not found
//                | "4" refused by the account's state | "404" unknown command; msg; context (echo)
//   user_get_check_in → today ("1" checked in today, else "0"), days [{date "yyyy-MM-dd", signed "1"|"0"}] Monday..Sunday
//                       of this week, points;  user_check_in ← user, pass, data (logged) → the same fields
//   user_bind ← user, pass, phone [, code]: no code = issue a code (logged); with code → phone
//   user_login, user_online, user_get_plan also → phone (the bound number, "" if none)
//   user_get_share → url (http://127.0.0.5/share?code=<username>), count (visits of that url)
//   user_feedback ← user, pass, content → id;  user_post_log ← log, dev_id, version → id
//   lists (user_get_plans, user_order_history, user_get_exchange_plans, user_get_points_histroy, user_get_coupons) → list
//   plan: plan_id, name, type, days, price, currency;  user_pay → the order: order_id, product_id, amount, status "0" (unpaid)
//   exchange plan: pid, name, type, days, points;  user_points_exchange → points, plan
//   coupon: key, type, days, used "0"|"1", owner;  user_coupon_exchange → the coupon, step, plan (of user)
//   user_get_nodes → nodes;  user_get_node_load → node_load [{id, load}] (load = open node sessions)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {
    /**
     * One day in milliseconds. It is a long, so days * DAY in extend cannot overflow int (30 days
     * is 2,592,000,000 ms).
     */
    private static final long DAY = 86_400_000L;
    /** plan_id, type, days, price in USD cents. */
    private static final int[][] PLANS = {{1, 1, 30, 499}, {2, 2, 30, 999}, {3, 2, 365, 7999}};
    /** pid, type, days, points. */
    private static final int[][] EXCHANGES = {{1, 1, 1, 50}, {2, 1, 7, 300}, {3, 2, 1, 100}};
    /**
     * Keys are upper case. plans() upper-cases the requested currency and falls back to USD for a
     * missing or unknown one.
     */
    private static final Map<String, Double> RATES = Map.of("USD", 1.0, "CNY", 7.2, "HKD", 7.8, "EUR", 0.95);

    /**
     * stream is null for every command except user_download.
     */
    record Reply(JsonObject json, byte[] stream) {
    }

    record Session(String id, Account account, String nodeIp) {
    }

    static final class Account {
        final int id;
        final String username;
        final String pass;
        String phone = "";
        int points;
        int shares;
        /**
         * End time in epoch ms per plan type, indexed 1 or 2. 0 means never granted. Slot 0 is
         * read as "no plan" and stays 0 unless a grant names type 0.
         */
        final long[] planEnd = new long[3];
        /**
         * add() returning false is what limits check-in to once per local date.
         */
        final Set<LocalDate> checkins = new HashSet<>();
        /**
         * Handed out as the list itself by user_get_points_histroy, so the reply holds the live
         * array.
         */
        final JsonArray pointLog = new JsonArray();

        Account(int id, String username, String pass) {
            this.id = id;
            this.username = username;
            this.pass = pass;
        }
    }

    private static final class Fail extends RuntimeException {
        final String ret;

        Fail(String ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    /**
     * Keyed by username. Accounts are only ever added here, so newAccount's size-based ids do not
     * repeat.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * dev_id → its account, so a repeated device login gets the same account back.
     */
    private final Map<String, Account> devices = new HashMap<>();
    /**
     * phone → the last code issued for it. A new request replaces the old code.
     */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * TreeMap over zero-padded ids (O000001, O000002, …), so iteration and order history run
     * oldest first while ids stay six digits.
     */
    private final Map<String, JsonObject> orders = new TreeMap<>();
    private final Map<String, JsonObject> coupons = new HashMap<>();
    /**
     * sha256 hex → package bytes. Identical content overwrites its own entry, so repeated logins
     * do not grow this.
     */
    private final Map<String, byte[]> packages = new HashMap<>();
    /**
     * Commands named here are read but never answered, as handle returns null for them.
     */
    private final Set<String> dropped = new HashSet<>();
    /**
     * Its size after adding is the id returned, so ids start at 1.
     */
    private final List<String> uploads = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private JsonArray areas = new JsonArray();
    private int nodeInfoDelay;

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public synchronized void drop(String cmd) {
        dropped.add(cmd);
    }

    public synchronized void undrop(String cmd) {
        dropped.remove(cmd);
    }

    public synchronized int accountCount() {
        return accounts.size();
    }

    public synchronized boolean hasSession(String session) {
        return sessions.containsKey(session);
    }

    synchronized void setAreas(JsonArray areas) {
        this.areas = areas;
    }

    static List<JsonObject> nodes(JsonArray areas) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement a : areas) {
            for (JsonElement n : a.getAsJsonObject().getAsJsonArray("list")) {
                list.add(n.getAsJsonObject());
            }
        }
        return list;
    }

    /** The answer to one backend command, or null when the command is dropped (read, not answered). */
    synchronized Reply handle(String cmd, Map<String, String> p) {
        // Checked before any parsing, so a dropped command changes no state.
        if (dropped.contains(cmd)) {
            return null;
        }
        JsonObject r = new JsonObject();
        r.addProperty("ret", "0");
        r.addProperty("msg", "ok");
        r.addProperty("context", p.getOrDefault("context", ""));
        byte[] stream = null;
        // Only Fail becomes an error reply. Fields added before the throw stay in it, for example
        // user_download's sha256 and seek. Any other exception leaves this method.
        try {
            switch (cmd) {
                // Accepted without parameters and answered with a plain ok.
                case "user_hello", "pay_result_notify" -> {
                }
                case "user_login" -> login(p, r);
                case "user_online", "user_get_plan" -> state(auth(p), r);
                case "user_get_node_data" -> {
                    auth(p);
                    r.add("node_data", nodeData());
                }
                case "user_get_nodes" -> {
                    auth(p);
                    r.add("nodes", areas);
                }
                case "user_get_node_load" -> {
                    auth(p);
                    r.add("node_load", nodeLoad());
                }
                case "user_get_check_in" -> checkIn(auth(p), r);
                case "user_check_in" -> {
                    Account a = auth(p);
                    // Uses the local date. A second check-in the same day is ret 4 and earns
                    // nothing.
                    if (!a.checkins.add(LocalDate.now())) {
                        throw new Fail("4", "already checked in today");
                    }
                    StandIn.log(a.username + " checked in with data " + p.get("data"));
                    // Each check-in is worth 10 points.
                    points(a, 10, "check-in");
                    checkIn(a, r);
                }
                case "user_bind" -> bind(auth(p), p, r);
                case "user_feedback", "user_post_log" -> {
                    // Recorded before the content or log check, so a rejected upload still takes
                    // an id.
                    uploads.add(cmd + " " + p);
                    StandIn.log("upload #" + uploads.size() + ": " + cmd + " " + need(p, cmd.equals("user_feedback") ? "content" : "log"));
                    r.addProperty("id", uploads.size());
                }
                case "user_get_share" -> {
                    Account a = auth(p);
                    r.addProperty("url", "http://127.0.0.5/share?code=" + a.username);
                    r.addProperty("count", a.shares);
                }
                // Needs no login. The currency is optional.
                case "user_get_plans" -> r.add("list", plans(p.get("currency")));
                // Identified by user alone; no password is checked.
                case "user_pay" -> pay(user(p), p, r);
                case "user_order_history" -> {
                    String user = auth(p).username;
                    JsonArray list = new JsonArray();
                    orders.values().stream().filter(o -> o.get("user").getAsString().equals(user)).forEach(list::add);
                    r.add("list", list);
                }
                case "user_query_pay_result" -> copy(order(auth(p), p), r);
                case "user_pay_verify" -> {
                    // A known order is always refused here (ret 4), so orders keep status "0". An
                    // unknown or foreign order is ret 3.
                    order(user(p), p);
                    throw new Fail("4", "payment not received for order " + p.get("order_id"));
                }
                case "user_get_exchange_plans" -> r.add("list", exchangePlans());
                case "user_get_points_histroy" -> r.add("list", auth(p).pointLog);
                case "user_points_exchange" -> exchange(auth(p), need(p, "pid"), r);
                case "user_coupon_exchange" -> {
                    Account a = user(p);
                    // The coupon's owner is not compared with the user.
                    JsonObject c = coupon(p);
                    if (c.get("used").getAsString().equals("1")) {
                        throw new Fail("4", "coupon already used");
                    }
                    // Marked used before the plan is extended. The same coupon a second time is
                    // ret 4.
                    c.addProperty("used", "1");
                    extend(a, c.get("type").getAsInt(), c.get("days").getAsInt());
                    copy(c, r);
                    r.addProperty("step", p.get("step"));
                    r.add("plan", plan(a));
                }
                case "user_query_coupon_detail" -> copy(coupon(p), r);
                case "user_get_coupons" -> {
                    String user = auth(p).username;
                    JsonArray list = new JsonArray();
                    coupons.values().stream().filter(c -> c.get("owner").getAsString().equals(user)).forEach(list::add);
                    r.add("list", list);
                }
                case "user_popular_click_log" -> StandIn.log("popular click type " + p.get("type") + " value " + p.get("value"));
                case "user_download" -> stream = segment(p, r);
                default -> throw new Fail("404", "unknown command " + cmd);
            }
        } catch (Fail f) {
            r.addProperty("ret", f.ret);
            r.addProperty("msg", f.getMessage());
        }
        return new Reply(r, stream);
    }

    /**
     * An empty value counts as missing: ret 1.
     */
    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Fail("1", "missing " + key);
        }
        return v;
    }

    /**
     * Surrounding spaces are ignored (" 5 " → 5). Non-numbers are ret 1.
     */
    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail("1", "invalid " + key);
        }
    }

    /** The account named by `user` and `pass`. */
    private Account auth(Map<String, String> p) {
        Account a = user(p);
        if (!a.pass.equals(need(p, "pass"))) {
            throw new Fail("2", "wrong username or password");
        }
        return a;
    }

    /** The account named by `user`, for the commands the client sends without `pass`. */
    private Account user(Map<String, String> p) {
        Account a = accounts.get(need(p, "user"));
        if (a == null) {
            throw new Fail("2", "no user " + p.get("user"));
        }
        return a;
    }

    private static void copy(JsonObject from, JsonObject to) {
        from.entrySet().forEach(e -> to.add(e.getKey(), e.getValue()));
    }

    /** type 4: device login (creates the device's account once); type 1: account login. */
    private void login(Map<String, String> p, JsonObject r) {
        Account a;
        switch (p.getOrDefault("type", "")) {
            case "4" -> {
                String dev = need(p, "dev_id");
                a = devices.get(dev);
                if (a == null) {
                    a = newAccount(dev);
                }
            }
            case "1" -> a = auth(p);
            default -> throw new Fail("1", "unknown login type " + p.get("type"));
        }
        r.addProperty("user_id", String.valueOf(a.id));
        r.addProperty("username", a.username);
        r.addProperty("pass", a.pass);
        r.addProperty("country", "us");
        state(a, r);
        r.addProperty("home_page", "http://127.0.0.5/");
        r.addProperty("interval_test_delay", "1800");
        r.addProperty("interval_get_node_pings", "3600");
        r.add("version", offered());
        JsonObject c = new JsonObject();
        c.addProperty("type", 2);
        c.addProperty("value", "http://127.0.0.5/support");
        c.addProperty("sub_type", 2);
        r.add("customer", c);
    }

    /** A new account starts with no plan and no coupon. */
    private Account newAccount(String dev) {
        // The first account is id 10001, user u10001. Its password is 12 hex chars from 6 random
        // bytes.
        int id = 10001 + accounts.size();
        byte[] b = new byte[6];
        rnd.nextBytes(b);
        Account a = new Account(id, "u" + id, hex(b));
        accounts.put(a.username, a);
        devices.put(dev, a);
        StandIn.log("new account " + a.username + " for device " + dev);
        return a;
    }

    /** A test's own grant: the user's plan of this type runs for days more. */
    public synchronized void grantPlan(String user, int type, int days) {
        extend(accounts.get(user), type, days);
    }

    /** A test's own grant: a coupon of the user's for a plan of this type and days; returns its key. */
    public synchronized String grantCoupon(String user, int type, int days) {
        byte[] b = new byte[6];
        rnd.nextBytes(b);
        JsonObject c = new JsonObject();
        c.addProperty("key", "C" + hex(b).toUpperCase());
        c.addProperty("type", type);
        c.addProperty("days", days);
        c.addProperty("used", "0");
        c.addProperty("owner", user);
        coupons.put(c.get("key").getAsString(), c);
        return c.get("key").getAsString();
    }

    /** A test's own latency: node info is answered after ms. */
    public synchronized void delayNodeInfo(int ms) {
        nodeInfoDelay = ms;
    }

    synchronized int nodeInfoDelay() {
        return nodeInfoDelay;
    }

    private static JsonArray plan(Account a) {
        JsonArray list = new JsonArray();
        // Formatted in the JVM's local time zone. Expired plans are still listed while their end
        // is above 0.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int t = 1; t <= 2; t++) {
            if (a.planEnd[t] > 0) {
                JsonObject o = new JsonObject();
                o.addProperty("type", t);
                o.addProperty("end_time", f.format(new Date(a.planEnd[t])));
                list.add(o);
            }
        }
        return list;
    }

    /** The best plan type still running (0 = none). */
    private static int validPlan(Account a) {
        long now = System.currentTimeMillis();
        // Premium (type 2) wins over type 1 while both run.
        return a.planEnd[2] > now ? 2 : a.planEnd[1] > now ? 1 : 0;
    }

    private void state(Account a, JsonObject r) {
        int t = validPlan(a);
        r.add("plan", plan(a));
        // id-type-end seconds, for example "10001-2-1700000000". With no running plan, type 0
        // reads slot 0, giving "10001-0-0".
        r.addProperty("connectdata", a.id + "-" + t + "-" + a.planEnd[t] / 1000);
        // Counts this account's open node sessions.
        r.addProperty("connect", String.valueOf(sessions.values().stream().filter(s -> s.account() == a).count()));
        r.addProperty("points", String.valueOf(a.points));
        r.addProperty("phone", a.phone);
    }

    private static void extend(Account a, int type, int days) {
        // A lapsed or absent plan restarts from now; a running one is lengthened from its current
        // end.
        a.planEnd[type] = Math.max(System.currentTimeMillis(), a.planEnd[type]) + days * DAY;
    }

    /**
     * change may be negative. The balance is not checked here; callers check it first. Log time is
     * in seconds.
     */
    private static void points(Account a, int change, String reason) {
        a.points += change;
        JsonObject o = new JsonObject();
        o.addProperty("time", System.currentTimeMillis() / 1000);
        o.addProperty("points", change);
        o.addProperty("balance", a.points);
        o.addProperty("reason", reason);
        a.pointLog.add(o);
    }

    private static void checkIn(Account a, JsonObject r) {
        LocalDate today = LocalDate.now();
        r.addProperty("today", a.checkins.contains(today) ? "1" : "0");
        JsonArray days = new JsonArray();
        // with(MONDAY) stays in the ISO week, so on a Sunday it goes back six days; the loop stops
        // after 7 entries.
        for (LocalDate d = today.with(DayOfWeek.MONDAY); days.size() < 7; d = d.plusDays(1)) {
            JsonObject o = new JsonObject();
            o.addProperty("date", d.toString());
            o.addProperty("signed", a.checkins.contains(d) ? "1" : "0");
            days.add(o);
        }
        r.add("days", days);
        r.addProperty("points", String.valueOf(a.points));
    }

    /** Without `code` a new code is issued for the phone (and logged); with it the phone is bound if the code matches. */
    private void bind(Account a, Map<String, String> p, JsonObject r) {
        String phone = need(p, "phone");
        // Optional "+" followed by 5 to 15 digits.
        if (!phone.matches("\\+?\\d{5,15}")) {
            throw new Fail("1", "invalid phone number");
        }
        String code = p.get("code");
        if (code == null || code.isEmpty()) {
            // Always six digits, zero-padded: 42 → "000042".
            code = String.format("%06d", rnd.nextInt(1_000_000));
            codes.put(phone, code);
            StandIn.log("bind code for " + phone + " (" + a.username + "): " + code);
        } else if (!code.equals(codes.get(phone))) {
            throw new Fail("4", "wrong verification code");
        } else {
            a.phone = phone;
            r.addProperty("phone", phone);
        }
    }

    private static JsonArray plans(String currency) {
        String cur = currency != null && RATES.containsKey(currency.toUpperCase()) ? currency.toUpperCase() : "USD";
        JsonArray list = new JsonArray();
        for (int[] pl : PLANS) {
            JsonObject o = new JsonObject();
            o.addProperty("plan_id", pl[0]);
            o.addProperty("name", (pl[1] == 2 ? "Premium " : "Standard ") + pl[2] + " days");
            o.addProperty("type", pl[1]);
            o.addProperty("days", pl[2]);
            // Divided by 100.0 after rounding in cents, so prices keep at most two decimals.
            o.addProperty("price", Math.round(pl[3] * RATES.get(cur)) / 100.0);
            o.addProperty("currency", cur);
            list.add(o);
        }
        return list;
    }

    private void pay(Account a, Map<String, String> p, JsonObject r) {
        // Both numbers are required. A plan from a currency other than the request's falls back to
        // USD through plans().
        int id = num(p, "plan_id");
        int count = num(p, "pay_count");
        if (count < 1) {
            throw new Fail("1", "invalid pay_count");
        }
        JsonObject plan = null;
        for (JsonElement e : plans(p.get("currency"))) {
            if (e.getAsJsonObject().get("plan_id").getAsInt() == id) {
                plan = e.getAsJsonObject();
            }
        }
        if (plan == null) {
            throw new Fail("3", "no plan " + id);
        }
        JsonObject o = new JsonObject();
        // Ids come from the order count, which never shrinks here: the first order is O000001.
        o.addProperty("order_id", String.format("O%06d", orders.size() + 1));
        o.addProperty("user", a.username);
        o.addProperty("plan_id", id);
        o.addProperty("product_id", "plan_" + id);
        o.addProperty("name", plan.get("name").getAsString());
        o.addProperty("pay_count", count);
        // Rounded to cents after multiplying: 35.93 * 3 → 107.79.
        o.addProperty("amount", Math.round(plan.get("price").getAsDouble() * count * 100) / 100.0);
        o.addProperty("currency", plan.get("currency").getAsString());
        o.addProperty("pay_type", p.get("pay_type"));
        o.addProperty("status", "0");
        o.addProperty("time", System.currentTimeMillis() / 1000);
        orders.put(o.get("order_id").getAsString(), o);
        copy(o, r);
    }

    private JsonObject order(Account a, Map<String, String> p) {
        JsonObject o = orders.get(need(p, "order_id"));
        // Another user's order answers the same as a missing one.
        if (o == null || !o.get("user").getAsString().equals(a.username)) {
            throw new Fail("3", "no order " + p.get("order_id"));
        }
        return o;
    }

    private static JsonArray exchangePlans() {
        JsonArray list = new JsonArray();
        for (int[] e : EXCHANGES) {
            JsonObject o = new JsonObject();
            o.addProperty("pid", String.valueOf(e[0]));
            o.addProperty("name", (e[1] == 2 ? "Premium " : "Standard ") + e[2] + (e[2] == 1 ? " day" : " days"));
            o.addProperty("type", e[1]);
            o.addProperty("days", e[2]);
            o.addProperty("points", e[3]);
            list.add(o);
        }
        return list;
    }

    private static void exchange(Account a, String pid, JsonObject r) {
        for (int[] e : EXCHANGES) {
            // Compared as text, so "01" does not match pid 1.
            if (String.valueOf(e[0]).equals(pid)) {
                // Checked before deducting, so this path never takes the balance below 0.
                if (a.points < e[3]) {
                    throw new Fail("4", "not enough points: " + a.points + " < " + e[3]);
                }
                points(a, -e[3], "exchange " + pid);
                extend(a, e[1], e[2]);
                r.addProperty("points", String.valueOf(a.points));
                r.add("plan", plan(a));
                return;
            }
        }
        throw new Fail("3", "no exchange plan " + pid);
    }

    private JsonObject coupon(Map<String, String> p) {
        JsonObject c = coupons.get(need(p, "key"));
        if (c == null) {
            throw new Fail("3", "no coupon " + p.get("key"));
        }
        return c;
    }

    /** Delay between every pair of nodes: the time a TCP connect from one node address to the other takes. */
    private JsonArray nodeData() {
        JsonArray list = new JsonArray();
        for (JsonObject src : nodes(areas)) {
            for (JsonObject dst : nodes(areas)) {
                if (src == dst) {
                    continue;
                }
                long t = System.nanoTime();
                try (Socket s = new Socket()) {
                    s.bind(new InetSocketAddress(src.get("ip").getAsString(), 0));
                    s.connect(new InetSocketAddress(dst.get("ip").getAsString(), dst.get("port").getAsInt()), 1000);
                } catch (IOException e) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("src", src.get("id").getAsString());
                o.addProperty("dst", dst.get("id").getAsString());
                // In ms, at least 1, so a measured pair never reports 0.
                o.addProperty("delay", Math.max(1, (System.nanoTime() - t) / 1_000_000));
                list.add(o);
            }
        }
        return list;
    }

    private JsonArray nodeLoad() {
        JsonArray list = new JsonArray();
        for (JsonObject n : nodes(areas)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.get("id").getAsString());
            // Sessions are tied to the node by IP, so nodes sharing an IP show the same load.
            o.addProperty("load", sessions.values().stream().filter(s -> s.nodeIp().equals(n.get("ip").getAsString())).count());
            list.add(o);
        }
        return list;
    }

    /** The packages offered in the login reply (h5, icon, ad), built now from the files; kept by sha256 for downloads. */
    private JsonArray offered() {
        JsonArray list = new JsonArray();
        // TreeMaps keep the entry order fixed, which zip() needs for a stable sha256.
        Map<String, byte[]> h5 = new TreeMap<>();
        Map<String, byte[]> icons = new TreeMap<>();
        try (Stream<Path> files = Files.list(Path.of("src/main/assets/h5"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(f)) {
                    h5.put(f.getFileName().toString(), Files.readAllBytes(f));
                }
            }
        } catch (IOException e) {
            StandIn.log("no h5 files: " + e);
        }
        try {
            for (JsonElement a : areas) {
                String name = "server_icon_" + a.getAsJsonObject().get("area_code").getAsString() + ".png";
                Path f = Path.of("src/main/res/mipmap", name);
                if (Files.exists(f)) {
                    icons.put(name, Files.readAllBytes(f));
                }
            }
            offer(list, "h5", "h5.zip", zip(h5));
            offer(list, "icon", "icon.zip", zip(icons));
        } catch (IOException e) {
            StandIn.log("package not built: " + e);
        }
        JsonObject ad = new JsonObject();
        ad.addProperty("id", 1);
        ad.addProperty("text", plans("USD").get(0).getAsJsonObject().get("name").getAsString());
        ad.addProperty("route", "#/buy");
        ad.addProperty("seconds", 3);
        offer(list, "ad", "ad.json", ad.toString().getBytes(StandardCharsets.UTF_8));
        return list;
    }

    private void offer(JsonArray list, String type, String name, byte[] data) {
        // An empty file set gives null, and that package is not offered.
        if (data == null) {
            return;
        }
        try {
            String sha = hex(MessageDigest.getInstance("SHA-256").digest(data));
            packages.put(sha, data);
            JsonObject v = new JsonObject();
            v.addProperty("type", type);
            v.addProperty("name", name);
            // The version is the first 12 hex chars of the sha256, so it changes exactly when the
            // bytes do.
            v.addProperty("version", sha.substring(0, 12));
            v.addProperty("sha256", sha);
            v.addProperty("pack_size", String.valueOf(data.length));
            v.addProperty("info", name + ", " + data.length + " bytes");
            list.add(v);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Zip of the files (fixed entry times, so the same files give the same sha256); null when there are none. */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        if (files.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(f.getKey());
                e.setTime(0);
                z.putNextEntry(e);
                z.write(f.getValue());
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    /** params sha256, seek, len → json sha256, seek and the stream bytes [seek, seek+len) of that package. */
    private byte[] segment(Map<String, String> p, JsonObject r) {
        String sha = need(p, "sha256");
        r.addProperty("sha256", sha);
        r.addProperty("seek", p.get("seek"));
        byte[] data = packages.get(sha);
        if (data == null) {
            throw new Fail("3", "no package " + sha);
        }
        int seek = num(p, "seek");
        int len = num(p, "len");
        if (seek < 0 || len < 0 || seek + len > data.length) {
            throw new Fail("1", "segment " + seek + "+" + len + " outside " + data.length);
        }
        return Arrays.copyOfRange(data, seek, seek + len);
    }

    /**
     * The share code is the username. Returns false, counting nothing, for an unknown one.
     */
    boolean shareVisit(String code) {
        synchronized (this) {
            Account a = accounts.get(code);
            if (a != null) {
                a.shares++;
            }
            return a != null;
        }
    }

    /** A node login (LT_NORMAL) opens a session for an account with a running plan. */
    synchronized Session nodeLogin(String user, String pass, String nodeIp) {
        Account a = accounts.get(user);
        if (a == null || !a.pass.equals(pass) || validPlan(a) == 0) {
            return null;
        }
        byte[] b = new byte[8];
        rnd.nextBytes(b);
        Session s = new Session(hex(b), a, nodeIp);
        sessions.put(s.id(), s);
        return s;
    }

    synchronized Session session(String id) {
        return sessions.get(id);
    }

    synchronized boolean logout(String id) {
        // false when the session was already gone.
        return sessions.remove(id) != null;
    }

    /**
     * The first node with this IP decides; 0 when none has it.
     */
    synchronized int bandwidth(String ip) {
        return nodes(areas).stream().filter(n -> n.get("ip").getAsString().equals(ip))
                .mapToInt(n -> n.get("bandwidth").getAsInt()).findFirst().orElse(0);
    }

    /**
     * Two lower-case hex chars per byte: 6 bytes → 12 chars.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }
}
