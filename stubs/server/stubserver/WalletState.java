package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The wallet server's stand-in for tests: its state (accounts, codes, transactions, message queues,
 * public apps) seeded from stubs/wallet-seed.txt, and the record formats the app parses.
 * Started by WalletServer (from the project folder: java -cp classes stubserver.WalletServer).
 */
final class WalletState {
    static final String ZONE = "GMT+6:30";

    static final class Account {
        String uid, mobile, key, nick, power, state, info = "||||||", lastUa = "";
        final String[] pwd = new String[3];
        final Set<String> oldLogin = new HashSet<>();
        final Set<String> devices = new HashSet<>();
        boolean mobileOk = true, devCheck, mustReset;
        long balance;
        byte[] avatar;
        final List<String> follows = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();
        final List<String[]> queue = new ArrayList<>();
        final List<Txn> txns = new ArrayList<>();

        void setState(int digit) {
            state = state.substring(0, digit - 1) + "1" + state.substring(digit);
        }
    }

    /** A 14-digit code: type 0 receive, 1 pay (with amount), 4 third-party login. */
    static final class Code {
        String code, owner, name = "", power = "0", made, usedBy = "";
        int type, state;
        long amount = -1, madeAt;
        boolean expires = true;
        Txn txn;
    }

    static final class App {
        String id, title, home, data, time;
        int state;

        String content() {
            return title + "|" + home + "|" + data + "|" + state;
        }
    }

    static final class Sms {
        String yid, uid, mobile, code, dow, dat;
        long sent;
        boolean used;
    }

    /** A money movement: party 0 pays, except type 4 (cashier collection) where party 0 collects. */
    static final class Txn {
        long id;
        int type;
        String time, memo = "", code = "", device = "", f12 = "", f13 = "", f26 = "";
        long amount, bal0, bal1;
        Account p0, p1;

        Account payer() {
            return type == 4 ? p1 : p0;
        }
    }

    String appKey = "", rate = "200", versions = "0.1.Q|0.1.Q", prices = "1|1|1|1|1", service = "";
    final Map<String, Account> byUid = new LinkedHashMap<>();
    final Map<String, Account> byMobile = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, App> apps = new LinkedHashMap<>();
    final Map<Long, Txn> txns = new HashMap<>();
    final Map<String, String[]> payKeys = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Account system = new Account();
    long nextId = 100001;

    WalletState(Path seed) throws IOException {
        system.uid = "000000000";
        system.mobile = "";
        system.nick = "Mobile top-up";
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "appkey": appKey = f[1]; break;
                case "rate": rate = f[1]; break;
                case "version": versions = f[1] + "|" + f[2]; break;
                case "prices": prices = line.substring(7); break;
                case "service": service = f[1]; break;
                case "account": addAccount(f); break;
                case "info": byUid.get(f[1]).info = String.join("|", List.of(f).subList(2, 9)); break;
                case "app": {
                    App a = new App();
                    a.id = f[1]; a.title = f[2]; a.home = f[3]; a.data = f[4];
                    a.state = Integer.parseInt(f[5]); a.time = f[6];
                    apps.put(a.id, a);
                    break;
                }
                case "follow": byUid.get(f[1]).follows.add(f[2]); break;
                case "logincode": {
                    Code c = new Code();
                    c.code = f[1]; c.type = 4; c.owner = f[2]; c.name = f[3]; c.power = f[4];
                    c.made = now(); c.madeAt = System.currentTimeMillis(); c.expires = false;
                    codes.put(c.code, c);
                    break;
                }
                case "msg": push(byUid.get(f[1]), f[2], f[3], f[4], f[5], f[6], nextId++); break;
                default: throw new IOException("unknown seed line: " + line);
            }
        }
    }

    private void addAccount(String[] f) {
        Account a = new Account();
        a.uid = f[1]; a.mobile = f[2]; a.key = f[3];
        for (int i = 0; i < 3; i++) {
            a.pwd[i] = md5(f[4 + i] + a.key);
        }
        a.nick = f[7]; a.balance = Long.parseLong(f[8]); a.power = f[9]; a.state = f[10];
        a.mobileOk = !f[11].equals("1");
        a.devCheck = f[11].equals("2");
        a.mustReset = f[11].equals("3");
        a.numbers.add(a.mobile);
        byUid.put(a.uid, a);
        byMobile.put(a.mobile, a);
    }

    /** Queues a push message (7 tab fields: type, text, id, icon, value, time, title). */
    void push(Account a, String type, String text, String icon, String value, String title, long id) {
        a.queue.add(new String[]{type, clean(text), String.valueOf(id), icon, value, now(), clean(title)});
    }

    static String clean(String s) {
        return s.replace("\t", " ").replace("\r\n", "|").replace("\r", "|").replace("\n", "|");
    }

    /** A new transaction; the caller sets its extra fields, moves the money and calls file(). */
    Txn txn(int type, Account p0, Account p1, long amount, String ua) {
        Txn t = new Txn();
        t.id = nextId++;
        t.type = type; t.p0 = p0; t.p1 = p1; t.amount = amount; t.time = now(); t.device = ua;
        return t;
    }

    /** Records t on both parties and queues a type-0 message ("amount/balance") to each. */
    void file(Txn t) {
        t.bal0 = t.p0.balance;
        t.bal1 = t.p1.balance;
        txns.put(t.id, t);
        for (Account a : new Account[]{t.p0, t.p1}) {
            if (a == system) {
                continue;
            }
            a.txns.add(t);
            Account other = a == t.p0 ? t.p1 : t.p0;
            boolean out = t.payer() == a;
            String text = (out ? "Paid " + t.amount + " Ks to " : "Received " + t.amount + " Ks from ")
                    + other.nick + (other.mobile.isEmpty() ? "" : " (" + other.mobile + ")");
            if (t.type == 9) {
                text = "Top-up " + t.f13 + " Ks to " + t.f12 + ", charged " + t.amount + " Ks";
            }
            push(a, "0", text, "11", (out ? "-" : "") + t.amount + "/" + a.balance, "Maple Wallet", t.id);
        }
    }

    /**
     * One history line as tranhistory.ShowHistory and OneTranAdapter read it (13 '|' fields):
     * 0 party 0, 1 "T:"+time, 2 type, 3 amount, 4 "0" out / "1" in, 5 balance after, 6 memo,
     * 7 other party's mobile, 8 party 1, 9 transaction id, 10 viewer, 11 other party's name, 12 code.
     */
    static String historyLine(Txn t, Account me) {
        Account other = me == t.p0 ? t.p1 : t.p0;
        String memo = t.type == 9 ? t.f12 + " " + t.f13 + " Ks" : other.nick;
        return String.join("|", t.p0.uid, "T:" + t.time, String.valueOf(t.type), String.valueOf(t.amount),
                t.payer() == me ? "0" : "1", String.valueOf(me == t.p0 ? t.bal0 : t.bal1), memo,
                other.mobile, t.p1.uid, String.valueOf(t.id), me.uid, other.nick, t.code);
    }

    /**
     * One transaction as detail.ShowDetail reads it (31 '|' fields): 0 party 0, 1 "T:"+time, 2 type,
     * 3 amount, 4 fee, 5 viewer's balance after, 6 memo, 8 code, 11 device, 12/13/26 top-up mobile,
     * face value and price, 15 order status, 19 party 1, 20 party 1 name, 21 party 0 name,
     * 27 pay status, 29 party 0 mobile, 30 party 1 mobile; the others are empty.
     */
    static String detail(Txn t, Account me) {
        String[] f = new String[31];
        java.util.Arrays.fill(f, "");
        f[0] = t.p0.uid; f[1] = "T:" + t.time; f[2] = String.valueOf(t.type); f[3] = String.valueOf(t.amount);
        f[4] = "0"; f[5] = String.valueOf(me == t.p0 ? t.bal0 : t.bal1); f[6] = t.memo; f[8] = t.code;
        f[11] = t.device; f[12] = t.f12; f[13] = t.f13; f[15] = "0"; f[19] = t.p1.uid; f[20] = t.p1.nick;
        f[21] = t.p0.nick; f[26] = t.f26; f[27] = "0"; f[29] = t.p0.mobile; f[30] = t.p1.mobile;
        return String.join("|", f);
    }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(ZONE));
        f.setLenient(false);
        return f;
    }

    static String now() {
        return format("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Milliseconds of a "yyyy-MM-dd HH:mm:ss" GMT+6:30 time, or -1. */
    static long parseTime(String s) {
        try {
            return format("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
