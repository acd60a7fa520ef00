package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.WalletState.Account;
import stubserver.WalletState.App;
import stubserver.WalletState.Code;
import stubserver.WalletState.Sms;
import stubserver.WalletState.Txn;

/**
 * The wallet server's stand-in for tests. It answers the app's requests from the state in
 * WalletState (seeded from stubs/wallet-seed.txt): every signed request is checked the way the app
 * signs it, and each failure answers the status the calling screen's array gives its message.
 * Ports 80 and 443 (HTTPS, stubs/keystore.p12) serve the API, signed requests on 443 only; 82 serves
 * the avatar and upload hosts.
 * Start from the project folder, as root for the low ports:
 * java -Djdk.net.hosts.file=stubs/hosts -cp classes stubserver.WalletServer
 * Tests call WalletServer.startOnce().
 */
public final class WalletServer {
    private static final String GUARD = "stubserver.WalletServer.started";
    private static final String PREFIX = "MM/SunnyMdqb/";
    private static final char[] STORE_PASS = "stubpass".toCharArray();
    private static final Path SMS_LOG = Paths.get("target", "stub-sms.log");
    private static final long CODE_LIFE = 30 * 60_000L, KEY_LIFE = 10 * 60_000L, SMS_LIFE = 10 * 60_000L;
    /** Secrets a sign may hold besides the typed password kinds 0 login, 1 trade, 2 third. */
    private static final int SESSION = -1, NONE = -2, NONE_OR_LOGIN = -3;
    /** Status layouts {wrong password, bad parameter, stale time, bad sign, unknown account}. */
    private static final int[] STD = {1, 2, 3, 4, 5}, CXSK = {1, 2, 2, 3, 4}, LATE = {1, 2, 3, 4, 12},
            YGET = {4, 2, 3, 4, 5};
    private static final String[] VERIFY = {"sjyz", "gfsb", "czmm", "czmm", "czmm", "ghsj"};

    private final WalletState st;
    private final SecureRandom random = new SecureRandom();

    private WalletServer(WalletState st) {
        this.st = st;
    }

    /**
     * Starts the server once per JVM: the guard is a System property and the lock the interned
     * guard string, both shared by every class loader that loads this class.
     */
    public static void startOnce() {
        synchronized (GUARD) {
            if (System.getProperty(GUARD) != null) {
                return;
            }
            // Started from a daemon thread, the servers' dispatcher threads are daemons too.
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> {
                try {
                    start();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null) {
                throw new IllegalStateException("stub wallet server did not start", failure[0]);
            }
            System.setProperty(GUARD, "1");
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stub wallet server: http://localhost:80, https://localhost:443,"
                + " http://head.payapp.example:82 and head.upload-host.example:82 (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    /** The last SMS code "sent" to mobile (from target/stub-sms.log), or null. */
    public static String lastSmsCode(String mobile) {
        String code = null;
        try {
            for (String line : Files.readAllLines(SMS_LOG, StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length == 3 && f[0].equals(mobile)) {
                    code = f[2];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return code;
    }

    private static void start() throws Exception {
        WalletServer server = new WalletServer(new WalletState(Paths.get("stubs", "wallet-seed.txt")));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
            keys.load(in, STORE_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Initialises the JSSE engine classes now: on the first handshake Robolectric's Conscrypt
        // would be the first provider and fail their EC set-up, leaving https hanging.
        ssl.createSSLEngine();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{HttpServer.create(new InetSocketAddress(80), 0), https,
                HttpServer.create(new InetSocketAddress(82), 0)}) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-wallet");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    /** A parsed request: query and form parameters, the User-agent header, the body. */
    private static final class Req {
        final Map<String, String> q = new HashMap<>();
        String path, agent, host, type;
        byte[] body;
        boolean secure;
        Account acct;

        String get(String key) {
            return q.getOrDefault(key, "");
        }

        boolean missing(String... keys) {
            for (String k : keys) {
                if (get(k).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        /** The UsrAgent: the header without its prefix, else the one the account last logged in with. */
        String ua(Account a) {
            if (agent != null && agent.startsWith(PREFIX)) {
                return agent.substring(PREFIX.length());
            }
            return a == null ? "" : a.lastUa;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            java.net.URI uri = ex.getRequestURI();
            // "//apia/kfhf.asp" (servicemsg) parses as authority "apia": put it back into the path.
            String path = uri.getScheme() == null && uri.getRawAuthority() != null
                    ? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
            r.path = path.replaceAll("/+", "/").toLowerCase();
            r.agent = ex.getRequestHeaders().getFirst("User-agent");
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.type = ex.getRequestHeaders().getFirst("Content-Type");
            r.secure = ex instanceof HttpsExchange;
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            parseForm(r, uri.getRawQuery());
            if (r.type != null && r.type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(r, new String(r.body, StandardCharsets.UTF_8));
            }
            synchronized (st) {
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = page(500, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parseForm(Req r, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            r.q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private Reply route(Req r) throws IOException {
        String p = r.path;
        // Signed requests are taken over HTTPS only (the upload on 82 signs inside its form).
        if (!r.secure && (r.q.containsKey("sgn") || r.q.containsKey("WithData"))) {
            return page(403, "signed requests need https");
        }
        if (p.startsWith("/apia/") && p.endsWith(".asp")) {
            String body = api(p.substring(6, p.length() - 4), r);
            return body == null ? page(404, "not found") : text(body);
        }
        if (p.equals("/msg/know.asp") || p.equals("/msg/apia/know.asp")) {
            return text(know(r));
        }
        if (p.equals("/kc/kzjg.asp")) {
            return text(sta(0) + tag("pri", st.prices));
        }
        if (p.equals("/kc/order.asp")) {
            return text(order(r));
        }
        if (p.equals("/wx/wxzf.asp")) {
            return wxPage(r);
        }
        if (p.equals("/upload.asp")) {
            return text(upload(r));
        }
        if (p.equals("/gzyy/wait.htm")) {
            List<App> waiting = new ArrayList<>();
            for (App a : st.apps.values()) {
                if (a.state == 1) {
                    waiting.add(a);
                }
            }
            return appList(waiting);
        }
        if (p.equals("/download/maplewallet.apk")) {
            return new Reply(200, "application/vnd.android.package-archive", apk());
        }
        String id = idIn(p, "/gzyy/", ".htm");
        if (id != null) {
            Account a = st.byUid.get(id);
            if (a == null) {
                return page(404, "not found");
            }
            List<App> followed = new ArrayList<>();
            for (String appId : a.follows) {
                if (st.apps.containsKey(appId)) {
                    followed.add(st.apps.get(appId));
                }
            }
            return appList(followed);
        }
        if ((id = idIn(p, "/msg/xxts/", ".htm")) != null) {
            Account a = st.byUid.get(id);
            if (a == null || a.queue.isEmpty()) {
                return page(404, "no messages");
            }
            List<String> lines = new ArrayList<>();
            for (String[] m : a.queue) {
                lines.add(String.join("\t", m));
            }
            return text(String.join("\r\n", lines));
        }
        if ((id = idIn(p, "/kc/numbers/", ".htm")) != null) {
            Account a = st.byUid.get(id);
            return a == null ? page(404, "not found") : text(String.join("|", a.numbers));
        }
        if ((id = idIn(p, "/head/", ".webp")) != null) {
            Account a = st.byUid.get(id);
            return a == null || a.avatar == null ? page(404, "no avatar") : new Reply(200, "image/webp", a.avatar);
        }
        if ((id = idIn(p, "/app/", ".htm")) != null && st.apps.containsKey(id)) {
            return appHome(st.apps.get(id), r);
        }
        if ((id = idIn(p, "/app/", ".asp")) != null && st.apps.containsKey(id)) {
            StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><p>Received:</p><ul>");
            for (Map.Entry<String, String> e : r.q.entrySet()) {
                b.append("<li>").append(html(e.getKey())).append(" = ").append(html(e.getValue())).append("</li>");
            }
            return page(200, b.append("</ul></body></html>").toString());
        }
        return page(404, "not found");
    }

    private static String idIn(String path, String head, String tail) {
        if (path.startsWith(head) && path.endsWith(tail) && path.length() > head.length() + tail.length()) {
            String id = path.substring(head.length(), path.length() - tail.length());
            return id.contains("/") ? null : id;
        }
        return null;
    }

    private String api(String name, Req r) throws IOException {
        switch (name) {
            case "sjcx": return sjcx(r);
            case "dlyz": return dlyz(r);
            case "yfye": return yfye(r);
            case "cxsk": return cxsk(r);
            case "mmjx": return mmjx(r);
            case "over": return over(r);
            case "zcsj": return zcsj(r);
            case "trsf": return trsf(r);
            case "zfsq": return zfsq(r);
            case "dmfk": return dmfk(r);
            case "mmzt": return mmzt(r);
            case "esyt": return esyt(r);
            case "sfdl": return sfdl(r);
            case "hsty": return hsty(r);
            case "jyxj": return jyxj(r);
            case "info": return info(r);
            case "xxgx": return xxgx(r);
            case "xxsj": return profile(r.get("WithData"), null);
            case "aqzx": return aqzx(r);
            case "qqyz": return qqyz(r);
            case "sjyz": case "gfsb": case "czmm": case "ghsj": return verify(name, r);
            case "zxkf": return zxkf(r);
            case "kfhf": return kfhf(r);
            case "yyss": return new String(appList(search(r.get("kwd"))).body, StandardCharsets.UTF_8);
            case "yyxx": return yyxx(r);
            case "ygetinfo": return ygetinfo(r);
            case "yysh": return yysh(r);
            case "mvyy": return mvyy(r);
            case "yygx": return yygx(r);
            case "wxjg": return sta(0) + tag("rat", st.rate);
            case "know": return know(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- checks

    /**
     * Checks uid, tim and sgn of a request signed over fields (in order), the secret of kind, the
     * UsrAgent, the Appkey and, with usrKeyLast, the UsrKey. Sets r.acct; returns 0 or a status of lay.
     */
    private int auth(Req r, int[] lay, int kind, boolean usrKeyLast, String... fields) {
        if (r.missing("uid", "tim", "sgn")) {
            return lay[1];
        }
        Account a = st.byUid.get(r.get("uid"));
        if (a == null) {
            return lay[4];
        }
        r.acct = a;
        StringBuilder before = new StringBuilder();
        for (String f : fields) {
            before.append(r.get(f));
        }
        return check(r, lay, kind, a, before.toString(), r.ua(a) + st.appKey + (usrKeyLast ? a.key : ""));
    }

    private int check(Req r, int[] lay, int kind, Account a, String before, String after) {
        long tim = WalletState.parseTime(r.get("tim"));
        if (tim < 0) {
            return lay[1];
        }
        if (Math.abs(System.currentTimeMillis() - tim) > 10 * 60_000L) {
            return lay[2];
        }
        String sgn = r.get("sgn").toLowerCase();
        if (!sgn.matches("[0-9a-f]{32}")) {
            return lay[3];
        }
        String secret = kind == SESSION ? a.pwd[0] : kind >= 0 ? a.pwd[kind] : "";
        if (signs(sgn, before, secret, after) || kind == NONE_OR_LOGIN && signs(sgn, before, a.pwd[0], after)) {
            return 0;
        }
        if (kind == SESSION) {
            for (String old : a.oldLogin) {
                if (signs(sgn, before, old, after)) {
                    return lay[0];
                }
            }
            return lay[3];
        }
        return kind == NONE ? lay[3] : lay[0];
    }

    private static boolean signs(String sgn, String before, String secret, String after) {
        return WalletState.md5(before + secret + after).equals(sgn);
    }

    /** A positive whole amount, or -1 when not a number, -2 when it has decimals, 0 when not positive. */
    private static long amount(String s) {
        if (!s.matches("\\d+(\\.\\d+)?|-\\d+(\\.\\d+)?")) {
            return -1;
        }
        if (s.contains(".")) {
            return -2;
        }
        long v = s.length() > 15 ? -1 : Long.parseLong(s);
        return v <= 0 ? 0 : v;
    }

    private static boolean isHash(String s) {
        return s.matches("[0-9a-f]{32}");
    }

    /** The operator type 1..5 of a mobile number, as myfunctions.MyanmarWhoisMob gives it, or 0. */
    static int operator(String tel) {
        tel = tel.replaceAll("[^0-9]", "");
        if (tel.length() < 8 || tel.length() > 11) {
            return 0;
        }
        switch (tel.substring(0, 3)) {
            case "092": case "094": case "095": case "098": case "017": return 1;
            case "093": return 5;
            case "096": return 4;
            case "097": return tel.startsWith("0973") ? 1 : tel.length() == 11 ? 2 : 0;
            case "099": return tel.startsWith("0990") || tel.startsWith("0991") ? 1 : tel.length() == 11 ? 3 : 0;
            default: return 0;
        }
    }

    /** Closes an open code that has outlived its time; true when the code is closed now. */
    private static boolean expired(Code c) {
        if (c.state == 0 && c.expires && System.currentTimeMillis() - c.madeAt > CODE_LIFE) {
            c.state = 1;
        }
        return c.state == 1;
    }

    private Code newCode(int type, Account owner, long amount) {
        Code c = new Code();
        do {
            c.code = (1 + random.nextInt(9)) + String.format("%013d", (random.nextLong() >>> 1) % 10_000_000_000_000L);
        } while (st.codes.containsKey(c.code));
        c.type = type;
        c.owner = owner.uid;
        c.name = owner.nick;
        c.amount = amount;
        c.made = WalletState.now();
        c.madeAt = System.currentTimeMillis();
        st.codes.put(c.code, c);
        return c;
    }

    // ---------------------------------------------------------------- login and account

    private String sjcx(Req r) {
        if (r.missing("sjh", "tim", "sgn")) {
            return sta(2);
        }
        int s = check(r, STD, NONE, null, r.get("sjh") + r.get("tim"), r.ua(null) + st.appKey);
        if (s != 0) {
            return sta(s);
        }
        Account a = st.byMobile.get(r.get("sjh"));
        return a == null ? sta(5) : sta(0) + tag("uid", a.uid) + tag("key", a.key);
    }

    private String dlyz(Req r) {
        int s = auth(r, STD, 0, false, "uid", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        a.lastUa = r.ua(a);
        String rz = !a.mobileOk ? "1" : a.devCheck && !a.devices.contains(a.lastUa) ? "2" : a.mustReset ? "3" : "0";
        String host = r.host == null || r.host.isEmpty() ? "localhost" : r.host;
        return sta(0) + tag("pwr", a.power) + tag("msh", host + "/msg") + tag("rat", st.rate) + tag("zts", a.state)
                + tag("nic", a.nick) + tag("bal", a.balance) + tag("rzs", rz)
                + tag("bbkz", st.versions);
    }

    private String yfye(Req r) {
        int s = auth(r, STD, SESSION, false, "uid", "tim");
        return s != 0 ? sta(s) : sta(0) + tag("bal", r.acct.balance);
    }

    private String info(Req r) {
        int s = auth(r, STD, SESSION, false, "uid", "tim");
        return s != 0 ? sta(s) : sta(0) + tag("cnt", r.acct.info);
    }

    private String xxgx(Req r) {
        if (r.missing("new")) {
            return sta(2);
        }
        int s = auth(r, LATE, 1, false, "uid", "cnt", "new", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        String[] f = r.get("new").split("\\|", -1);
        if (!r.get("cnt").equals(a.info) || f.length != 7 || f[0].isEmpty() || !f[1].matches("[0-4]")
                || f[2].length() < 5 || f[3].length() < 10 || !f[5].matches("[0-4]") || f[6].length() < 5) {
            return sta(2);
        }
        try {
            WalletState.format("yyyy-MM-dd").parse(f[4]);
        } catch (java.text.ParseException e) {
            return sta(9);
        }
        a.info = r.get("new");
        a.setState(4);
        return sta(0);
    }

    /** xxsj.asp and upload.asp: WithData = UsrAgent ('/' as '|') | uid | nickname | time | sign. */
    private String profile(String data, byte[] avatar) {
        String[] p = data.split("\\|", -1);
        if (p.length < 7) {
            return sta(2);
        }
        Account a = null;
        String nick = null;
        for (Account x : st.byUid.values()) {
            String head = x.lastUa.replace("/", "|") + "|" + x.uid + "|";
            if (!x.lastUa.isEmpty() && data.startsWith(head)) {
                a = x;
                nick = data.substring(head.length(), data.lastIndexOf('|', data.lastIndexOf('|') - 1));
            }
        }
        if (a == null) {
            // Without a login on record the UsrAgent is taken as its usual three parts.
            a = st.byUid.get(p[3]);
            nick = String.join("|", java.util.Arrays.asList(p).subList(4, p.length - 2));
        }
        if (a == null) {
            return sta(5);
        }
        Req t = new Req();
        t.q.put("tim", p[p.length - 2]);
        t.q.put("sgn", p[p.length - 1]);
        int s = check(t, STD, SESSION, a, data.substring(0, data.lastIndexOf('|')).replace("|", ""), st.appKey);
        if (s != 0) {
            return sta(s);
        }
        if (nick.isEmpty() || avatar != null && avatar.length == 0) {
            return sta(2);
        }
        a.nick = nick;
        if (avatar != null) {
            a.avatar = avatar;
        }
        a.setState(1);
        return sta(0) + tag("nic", nick);
    }

    private String upload(Req r) {
        String type = r.type == null ? "" : r.type;
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return sta(2);
        }
        byte[] delim = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // Parts lie between "--boundary" lines; "--boundary--" closes the body.
        int from = indexOf(r.body, delim, 0);
        while (from >= 0) {
            int start = from + delim.length;
            if (start + 2 <= r.body.length && r.body[start] == '-' && r.body[start + 1] == '-') {
                break;
            }
            int next = indexOf(r.body, delim, start);
            if (next < 0) {
                break;
            }
            String seg = new String(r.body, start, next - start, StandardCharsets.ISO_8859_1);
            int headEnd = seg.indexOf("\r\n\r\n");
            int nameAt = seg.indexOf("name=\"");
            if (headEnd > 0 && nameAt > 0 && nameAt < headEnd) {
                String name = seg.substring(nameAt + 6, seg.indexOf('"', nameAt + 6));
                int end = next - (seg.endsWith("\r\n") ? 2 : 0);
                parts.put(name, java.util.Arrays.copyOfRange(r.body, start + headEnd + 4, end));
            }
            from = next;
        }
        if (!parts.containsKey("MobiFile") || !parts.containsKey("WithData")) {
            return sta(2);
        }
        return profile(new String(parts.get("WithData"), StandardCharsets.UTF_8), parts.get("MobiFile"));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String aqzx(Req r) {
        String typ = r.get("typ"), hash = r.get("new");
        if (!typ.matches("[0-2]") || !isHash(hash)) {
            return sta(2);
        }
        int kind = Integer.parseInt(typ);
        int s = auth(r, LATE, kind, false, "uid", "typ", "new", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        if (hash.equals(a.pwd[kind])) {
            return sta(11);
        }
        if (hash.equals(a.pwd[(kind + 1) % 3]) || hash.equals(a.pwd[(kind + 2) % 3])) {
            return sta(5);
        }
        setPassword(a, kind, hash);
        return sta(0);
    }

    private static void setPassword(Account a, int kind, String hash) {
        if (kind == 0) {
            a.oldLogin.add(a.pwd[0]);
            a.mustReset = false;
        }
        a.pwd[kind] = hash;
        a.setState(6);
    }

    /** qqyz.asp: "sends" a 6-digit code to target/stub-sms.log for the action dow (verifymobile). */
    private String qqyz(Req r) throws IOException {
        String dow = r.get("dow"), sjh = r.get("sjh");
        if (sjh.isEmpty() || !dow.matches("[0-5]") || dow.matches("[2-4]") && !isHash(r.get("dat"))) {
            return sta(2);
        }
        int kind = dow.compareTo("2") < 0 ? NONE : dow.equals("5") ? 1 : NONE_OR_LOGIN;
        int s = auth(r, STD, kind, false, "uid", "sjh", "dow", "dat", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        if (dow.equals("5")) {
            Account owner = st.byMobile.get(sjh);
            if (operator(sjh) == 0 || sjh.length() < 9) {
                return sta(2);
            }
            if (owner != null) {
                return sta(12);
            }
        } else if (!sjh.equals(a.mobile)) {
            return sta(2);
        }
        for (Sms old : st.sms.values()) {
            if (old.uid.equals(a.uid) && old.dow.equals(dow) && !old.used
                    && System.currentTimeMillis() - old.sent < 60_000L) {
                return sta(9) + tag("yid", old.yid);
            }
        }
        Sms m = new Sms();
        m.yid = String.valueOf(st.nextId++);
        m.uid = a.uid; m.mobile = sjh; m.dow = dow; m.dat = r.get("dat");
        m.code = String.format("%06d", random.nextInt(1_000_000));
        m.sent = System.currentTimeMillis();
        st.sms.put(m.yid, m);
        Files.createDirectories(SMS_LOG.getParent());
        // No text message goes out here, unlike a real SMS service: the code only lands in this
        // log file and on standard output, where lastSmsCode reads it back.
        Files.write(SMS_LOG, (m.mobile + "\t" + m.yid + "\t" + m.code + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("stub SMS to " + m.mobile + ": code " + m.code + " (yid " + m.yid + ")");
        return sta(0) + tag("yid", m.yid);
    }

    /** sjyz / gfsb / czmm / ghsj: checks the code of qqyz and does its action. */
    private String verify(String name, Req r) {
        if (r.missing("yzm")) {
            return sta(2);
        }
        int s = auth(r, STD, name.equals("ghsj") ? 1 : NONE, false, "uid", "yid", "yzm", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        Sms m = st.sms.get(r.get("yid"));
        if (r.get("yid").isEmpty()) {
            // A screen that got status 9 from qqyz has no yid: the code sent last for this action counts.
            for (Sms x : st.sms.values()) {
                if (x.uid.equals(a.uid) && !x.used && VERIFY[Integer.parseInt(x.dow)].equals(name)
                        && (m == null || x.sent >= m.sent)) {
                    m = x;
                }
            }
        }
        if (m == null || !m.uid.equals(a.uid) || !VERIFY[Integer.parseInt(m.dow)].equals(name)) {
            return sta(6);
        }
        if (m.used || System.currentTimeMillis() - m.sent > SMS_LIFE) {
            return sta(10);
        }
        if (!m.code.equals(r.get("yzm"))) {
            return sta(9);
        }
        m.used = true;
        switch (m.dow) {
            case "0":
                a.mobileOk = true;
                break;
            case "1":
                a.devices.add(r.ua(a));
                break;
            case "5":
                st.byMobile.remove(a.mobile);
                a.mobile = m.mobile;
                a.mobileOk = true;
                st.byMobile.put(a.mobile, a);
                if (!a.numbers.contains(a.mobile)) {
                    a.numbers.add(0, a.mobile);
                }
                break;
            default:
                setPassword(a, Integer.parseInt(m.dow) - 2, m.dat);
        }
        return sta(0) + tag("yid", m.yid);
    }

    // ---------------------------------------------------------------- codes and money

    private String cxsk(Req r) {
        int s = auth(r, CXSK, SESSION, false, "uid", "tim");
        if (s != 0) {
            return sta(s);
        }
        for (Code old : st.codes.values()) {
            if (old.type == 0 && old.state == 0 && old.owner.equals(r.acct.uid)) {
                old.state = 1;
            }
        }
        return sta(0) + tag("skm", newCode(0, r.acct, -1).code);
    }

    private String mmjx(Req r) {
        if (r.missing("ewm")) {
            return sta(2);
        }
        int s = auth(r, STD, SESSION, false, "uid", "ewm", "tim");
        if (s != 0) {
            return sta(s);
        }
        Code c = st.codes.get(r.get("ewm"));
        if (c == null) {
            return sta(6);
        }
        if (c.state == 2) {
            return sta(9);
        }
        if (expired(c)) {
            return sta(10);
        }
        if (c.owner.equals(r.acct.uid)) {
            return sta(11);
        }
        Account owner = st.byUid.get(c.owner);
        String until = c.expires ? WalletState.format("yyyy-MM-dd HH:mm:ss").format(c.madeAt + CODE_LIFE) : "";
        return sta(0) + tag("cnt", String.join("|", "<%" + c.code, String.valueOf(c.type), c.owner,
                owner == null ? "" : owner.mobile, c.name, c.amount < 0 ? "" : String.valueOf(c.amount), c.power,
                String.valueOf(c.state), c.made, until, owner == null ? c.name : owner.nick));
    }

    private String over(Req r) {
        Code c = st.codes.get(r.get("ewm"));
        if (c == null) {
            return sta(6);
        }
        if (c.state == 2) {
            return sta(9);
        }
        c.state = 1;
        return sta(0);
    }

    /** mmzt.asp: code|state ("2" used, "1" closed)|amount|payer|payer mobile|payee|payee name|time. */
    private String mmzt(Req r) {
        Code c = st.codes.get(r.get("ewm"));
        if (c == null) {
            return sta(6);
        }
        if (!expired(c) && c.state == 0) {
            return sta(3);
        }
        Txn t = c.txn;
        String amount = t != null ? String.valueOf(t.amount) : c.amount < 0 ? "" : String.valueOf(c.amount);
        Account payer = t == null ? null : t.payer(), payee = t == null ? null : t.payer() == t.p0 ? t.p1 : t.p0;
        return sta(0) + tag("cnt", String.join("|", c.code, String.valueOf(c.state), amount,
                payer == null ? "" : payer.uid, payer == null ? "" : payer.mobile, payee == null ? "" : payee.uid,
                payee == null ? "" : payee.nick, t == null ? "" : t.time));
    }

    private String zcsj(Req r) {
        if (r.missing("sjh", "tim", "sgn")) {
            return sta(2);
        }
        int s = check(r, STD, NONE, null, r.get("sjh") + r.get("tim"), r.ua(null) + st.appKey);
        if (s != 0) {
            return sta(s);
        }
        Account a = st.byMobile.get(r.get("sjh"));
        if (a == null) {
            return sta(1);
        }
        String name = a.info.split("\\|", -1)[0];
        return sta(a.mobileOk ? 0 : 6) + tag("nam", (name.isEmpty() ? a.nick : name) + "（" + a.nick + "）")
                + tag("uid", a.uid);
    }

    private String trsf(Req r) {
        String typ = r.get("typ");
        if (r.missing("bal", "tos", "amt") || !typ.matches("[01]")) {
            return sta(2);
        }
        int s = auth(r, STD, 1, true, "typ", "uid", "bal", "tos", "tou", "amt", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct, to = st.byMobile.get(r.get("tos"));
        if (to == null) {
            return sta(5);
        }
        if (!r.get("tou").isEmpty() && !r.get("tou").equals(to.uid)) {
            return sta(2);
        }
        if (to == a) {
            return sta(21);
        }
        long v = amount(r.get("amt"));
        if (v == -2) {
            return sta(22);
        }
        if (v <= 0) {
            return sta(2);
        }
        if (!r.get("bal").equals(String.valueOf(a.balance))) {
            return sta(17);
        }
        if (a.balance < v) {
            return sta(16);
        }
        Code used = null;
        if (typ.equals("1")) {
            for (Code c : st.codes.values()) {
                if (c.type == 0 && c.owner.equals(to.uid) && !expired(c) && c.state == 0) {
                    used = c;
                }
            }
        }
        Txn t = st.txn(typ.equals("1") ? 3 : 2, a, to, v, r.ua(a));
        t.memo = typ.equals("1") ? "Paid by receive code" : "Transfer";
        a.balance -= v;
        to.balance += v;
        if (used != null) {
            used.state = 2;
            used.usedBy = a.uid;
            used.txn = t;
            t.code = used.code;
        }
        st.file(t);
        return sta(0) + tag("aft", a.balance);
    }

    private String zfsq(Req r) {
        int s = auth(r, STD, SESSION, false, "uid", "tim");
        if (s != 0) {
            return sta(s);
        }
        String key = WalletState.md5(r.acct.uid + random.nextLong()).substring(0, 16);
        st.payKeys.put(key, new String[]{r.acct.uid, String.valueOf(System.currentTimeMillis())});
        return sta(0) + tag("pay", key);
    }

    private String dmfk(Req r) {
        if (r.missing("typ", "pwd", "amt", "key")) {
            return sta(2);
        }
        int s = auth(r, STD, 1, false, "uid", "typ", "pwd", "amt", "key", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        String[] key = st.payKeys.get(r.get("key"));
        long v = amount(r.get("amt"));
        if (!r.get("typ").equals("1") || !r.get("pwd").equals("1") || v <= 0) {
            return sta(2);
        }
        if (key == null || !key[0].equals(a.uid) || System.currentTimeMillis() - Long.parseLong(key[1]) > KEY_LIFE) {
            return sta(6);
        }
        if (a.balance < v) {
            return sta(14);
        }
        st.payKeys.remove(r.get("key"));
        return sta(0) + tag("ewm", newCode(1, a, v).code);
    }

    private String esyt(Req r) {
        if (r.missing("sjh", "ewm", "fid", "fsj", "amt")) {
            return sta(2);
        }
        int s = auth(r, STD, SESSION, true, "uid", "sjh", "ewm", "fid", "fsj", "amt", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        Code c = st.codes.get(r.get("ewm"));
        if (!r.get("sjh").equals(a.mobile)) {
            return sta(2);
        }
        if (c == null || c.type != 1 || c.owner.equals(a.uid)) {
            return sta(6);
        }
        if (c.state == 2) {
            return sta(29);
        }
        if (expired(c)) {
            return sta(7);
        }
        Account payer = st.byUid.get(c.owner);
        if (!r.get("fid").equals(payer.uid) || !r.get("fsj").equals(payer.mobile)) {
            return sta(2);
        }
        long v = amount(r.get("amt"));
        if (v == -2) {
            return sta(22);
        }
        if (v <= 0) {
            return sta(2);
        }
        if (v > c.amount) {
            return sta(8);
        }
        if (payer.balance < v) {
            return sta(9);
        }
        Txn t = st.txn(4, a, payer, v, r.ua(a));
        t.memo = "Pay code";
        t.code = c.code;
        payer.balance -= v;
        a.balance += v;
        c.state = 2;
        c.usedBy = a.uid;
        c.txn = t;
        st.file(t);
        return sta(0) + tag("aft", a.balance);
    }

    private String sfdl(Req r) {
        if (r.missing("ewm")) {
            return sta(2);
        }
        Code c = st.codes.get(r.get("ewm"));
        if (c == null || c.type != 4) {
            return sta(6);
        }
        int power = Integer.parseInt(c.power);
        int s = auth(r, STD, power == 0 ? SESSION : power - 1, false, "uid", "ewm", "tim");
        if (s != 0) {
            return sta(s);
        }
        if (c.state == 2) {
            return sta(c.usedBy.equals(r.acct.uid) ? 11 : 10);
        }
        if (expired(c)) {
            return sta(10);
        }
        c.state = 2;
        c.usedBy = r.acct.uid;
        return sta(0);
    }

    private String order(Req r) {
        String typ = r.get("typ");
        if (r.missing("typ", "bal", "mob", "amt", "pri")) {
            return sta(2);
        }
        int s = auth(r, STD, typ.equals("0") ? 1 : SESSION, true, "typ", "uid", "bal", "mob", "amt", "pri", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        String mob = r.get("mob");
        int op = operator(mob);
        if (op == 0) {
            return sta(9);
        }
        long v = amount(r.get("amt"));
        if (v <= 0) {
            return sta(10);
        }
        String[] groups = st.prices.split("#", -1);
        int group = a.state.charAt(2) - '0';
        String[] row = group < groups.length ? groups[group].split("\\|", -1) : new String[0];
        String price = op <= row.length ? row[op - 1] : "1";
        if (!r.get("pri").matches("\\d+(\\.\\d+)?") || new BigDecimal(r.get("pri")).compareTo(new BigDecimal(price)) != 0) {
            return sta(11);
        }
        long cost = Math.round(Double.parseDouble(price) * v);
        if (!r.get("bal").equals(String.valueOf(a.balance))) {
            return sta(17);
        }
        if (a.balance < cost) {
            return sta(16);
        }
        Txn t = st.txn(9, a, st.system, cost, r.ua(a));
        t.memo = "Mobile top-up";
        t.f12 = mob;
        t.f13 = String.valueOf(v);
        t.f26 = price;
        a.balance -= cost;
        if (!a.numbers.contains(mob)) {
            a.numbers.add(mob);
        }
        st.file(t);
        st.push(a, "1", "Topped up " + v + " Ks to " + mob, "11", "5/" + mob, "Maple Wallet", st.nextId++);
        return sta(0) + tag("aft", a.balance);
    }

    // ---------------------------------------------------------------- history and messages

    /**
     * hsty.asp: for each month of mnh ("yyyy\M" items, "[{yyyy\M}]" for months the app has cached,
     * which are echoed) a header line and its lines. For the current month with a cache (end) the
     * header is followed by "+" and only the lines after eid.
     */
    private String hsty(Req r) {
        if (r.missing("mnh")) {
            return sta(2);
        }
        int s = auth(r, STD, SESSION, false, "uid", "mnh", "end", "eid", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        String[] months = r.get("mnh").split("\\|");
        if (months.length > 12) {
            return sta(9);
        }
        String current = month(WalletState.now()), eid = r.get("eid");
        String lastId = eid.contains("|") ? eid.substring(0, eid.indexOf('|')) : eid;
        StringBuilder out = new StringBuilder();
        for (String m : months) {
            if (m.matches("\\[\\{\\d{4}\\\\\\d{1,2}\\}\\]")) {
                out.append(m).append("\r\n");
                continue;
            }
            if (!m.matches("\\d{4}\\\\\\d{1,2}")) {
                return sta(2);
            }
            List<Txn> lines = new ArrayList<>();
            for (Txn t : a.txns) {
                if (month(t.time).equals(m)) {
                    lines.add(t);
                }
            }
            out.append(m).append("\r\n");
            if (m.equals(current) && !r.get("end").isEmpty()) {
                for (int i = 0; i < lines.size(); i++) {
                    if (String.valueOf(lines.get(i).id).equals(lastId)) {
                        lines = lines.subList(i + 1, lines.size());
                        out.append("+\r\n");
                        break;
                    }
                }
            }
            for (Txn t : lines) {
                out.append(WalletState.historyLine(t, a)).append("\r\n");
            }
        }
        return sta(0) + tag("hst", out.toString());
    }

    /** "yyyy\M" of a "yyyy-MM-dd HH:mm:ss" time. */
    private static String month(String time) {
        return time.substring(0, 4) + "\\" + Integer.parseInt(time.substring(5, 7));
    }

    private String jyxj(Req r) {
        if (r.missing("wtr")) {
            return sta(2);
        }
        int s = auth(r, STD, SESSION, false, "uid", "wtr", "tim");
        if (s != 0) {
            return sta(s);
        }
        Txn t = r.get("wtr").matches("\\d{1,15}") ? st.txns.get(Long.parseLong(r.get("wtr"))) : null;
        if (t == null || t.p0 != r.acct && t.p1 != r.acct) {
            return sta(6);
        }
        return sta(0) + tag("cnt", WalletState.detail(t, r.acct));
    }

    /** know.asp: drops the queued messages up to and including the one with id end. */
    private String know(Req r) {
        Account a = st.byUid.get(r.get("uid"));
        if (a == null) {
            return sta(5);
        }
        for (int i = 0; i < a.queue.size(); i++) {
            if (a.queue.get(i)[2].equals(r.get("end"))) {
                a.queue.subList(0, i + 1).clear();
                return sta(0);
            }
        }
        return sta(6);
    }

    private String zxkf(Req r) {
        if (r.missing("msg") || !r.get("typ").matches("[0-7]") || !r.get("lgu").matches("[0-2]")) {
            return sta(2);
        }
        int s = auth(r, LATE, 1, false, "uid", "lgu", "typ", "msg", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account agent = st.byUid.get(st.service);
        if (agent == null || agent == r.acct) {
            return sta(9);
        }
        st.push(agent, "3", r.get("msg"), "12", r.acct.uid, r.acct.nick, st.nextId++);
        return sta(0) + tag("kfh", agent.uid);
    }

    private String kfhf(Req r) {
        if (r.missing("typ", "msg")) {
            return sta(2);
        }
        int s = auth(r, LATE, SESSION, false, "uid", "typ", "msg", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account other = st.byUid.get(r.get("typ"));
        if (other == null) {
            return sta(5);
        }
        if (other == r.acct) {
            return sta(2);
        }
        st.push(other, "3", r.get("msg"), "12", r.acct.uid, r.acct.nick, st.nextId++);
        return sta(0);
    }

    // ---------------------------------------------------------------- public apps

    private List<App> search(String kwd) {
        List<App> found = new ArrayList<>();
        for (App a : st.apps.values()) {
            if (a.state == 0 && a.title.toLowerCase().contains(kwd.toLowerCase())) {
                found.add(a);
            }
        }
        return found;
    }

    /** App lines "id\ttitle\thome\ttime", CRLF between; "<sta>0</sta>" alone when there are none. */
    private static Reply appList(List<App> apps) {
        List<String> lines = new ArrayList<>();
        for (App a : apps) {
            lines.add(a.id + "\t" + a.title + "\t" + a.home + "\t" + a.time);
        }
        return text(lines.isEmpty() ? sta(0) : String.join("\r\n", lines));
    }

    private String yyxx(Req r) {
        if (r.missing("yid")) {
            return sta(2);
        }
        int s = auth(r, STD, SESSION, false, "uid", "yid", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        App app = st.apps.get(r.get("yid"));
        if (app == null) {
            // An account without its own app gets the empty form of myuse.
            return r.get("yid").equals(a.uid) ? sta(0) + tag("tim", "") + tag("cnt", "|||") : sta(6);
        }
        if (app.state == 0 && !app.id.equals(a.uid) && !a.follows.contains(app.id)) {
            a.follows.add(app.id);
        }
        return sta(0) + tag("tim", app.time) + tag("cnt", app.content());
    }

    private String ygetinfo(Req r) {
        if (r.missing("yid")) {
            return sta(2);
        }
        int s = auth(r, YGET, SESSION, false, "uid", "yid", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        App app = st.apps.get(r.get("yid"));
        if (app == null) {
            return sta(6);
        }
        if (app.state != 0 && !app.id.equals(a.uid) && a.state.charAt(6) != '1') {
            return sta(7);
        }
        return sta(0) + tag("cnt", "uid=" + a.uid + "&sjh=" + a.mobile + "&nic=" + enc(a.nick) + "&yid=" + app.id
                + "&tim=" + enc(WalletState.now()));
    }

    private String yysh(Req r) {
        if (r.missing("yid") || !r.get("yij").matches("[0-8]")) {
            return sta(2);
        }
        int s = auth(r, LATE, SESSION, false, "uid", "yid", "yij", "sjd", "tim");
        if (s != 0) {
            return sta(s);
        }
        App app = st.apps.get(r.get("yid"));
        if (r.acct.state.charAt(6) != '1') {
            return sta(5);
        }
        if (app == null) {
            return sta(10);
        }
        if (!r.get("sjd").equals(app.time)) {
            return sta(9);
        }
        int state = Integer.parseInt(r.get("yij"));
        if (state == app.state) {
            return sta(11);
        }
        app.state = state;
        return sta(0);
    }

    private String mvyy(Req r) {
        Account a = st.byUid.get(r.get("uid"));
        if (a == null) {
            return sta(5);
        }
        return a.follows.remove(r.get("yid")) ? sta(0) : sta(6);
    }

    private String yygx(Req r) {
        if (r.missing("new")) {
            return sta(2);
        }
        int s = auth(r, LATE, 1, false, "uid", "cnt", "new", "tim");
        if (s != 0) {
            return sta(s);
        }
        Account a = r.acct;
        App app = st.apps.get(a.uid);
        String[] f = r.get("new").split("\\|", -1);
        if (!r.get("cnt").equals(app == null ? "|||" : app.content()) || f.length != 3 || f[0].isEmpty()
                || !f[1].matches("https?://.+")) {
            return sta(2);
        }
        if (app != null && r.get("new").equals(app.title + "|" + app.home + "|" + app.data)) {
            return sta(11);
        }
        if (app == null) {
            app = new App();
            app.id = a.uid;
            st.apps.put(app.id, app);
        }
        app.title = f[0];
        app.home = f[1];
        app.data = f[2];
        app.state = 1;
        app.time = WalletState.now();
        return sta(0);
    }

    /** The home page of a seeded public app: its title and the two links homepage handles. */
    private static Reply appHome(App app, Req r) {
        String[] titles = app.title.split("#", -1);
        int lang = r.get("lgu").matches("[0-2]") ? Integer.parseInt(r.get("lgu")) : 1;
        String title = html(titles.length == 3 ? titles[lang] : app.title);
        return page(200, "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p><a href=\"cityskyinfo:" + app.data + "\">Share my wallet account</a></p>"
                + "<p><a href=\"cityskyscan:" + app.data + "\">Scan a code</a></p></body></html>");
    }

    // ---------------------------------------------------------------- stand-ins for outside services

    /** WeChat pay is a billing service: this page only hands over to weixin:// and credits nothing. */
    private Reply wxPage(Req r) {
        String pay = "weixin://wap/pay?appid=stub&prepayid=wx" + st.nextId++ + "&uid=" + enc(r.get("uid"))
                + "&amt=" + enc(r.get("amt"));
        return page(200, "<html><head><meta charset=\"utf-8\"><title>WeChat Pay</title></head><body>"
                + "<p>Top-up of " + html(r.get("amt")) + " RMB at " + html(r.get("rat")) + " MMK for "
                + html(r.get("sjh")) + ": not paid yet, opening WeChat.</p>"
                + "<p><a id=\"pay\" href=\"" + html(pay) + "\">Open WeChat</a></p>"
                + "<script>location.href=document.getElementById('pay').href;</script></body></html>");
    }

    /** A small placeholder archive served as the update download. */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Maple Wallet update placeholder served by the test server.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- replies

    private static String sta(int n) {
        return "<sta>" + n + "</sta>";
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply text(String body) {
        return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(int code, String body) {
        return new Reply(code, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
