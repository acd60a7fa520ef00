package com.pridator.www;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import stubserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, from its screens, against the stub server (started once per JVM).
 * Accounts are the seeded ones of stubs/wallet-seed.txt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletTestBase {
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();
    static final String MOBILE_1 = "09250000001", LOGIN_1 = "Login#1", TRADE_1 = "111111";
    static final String MOBILE_2 = "09790000002", LOGIN_2 = "Login#2", TRADE_2 = "222222";

    @BeforeClass
    public static void startServer() {
        WalletServer.startOnce();
    }

    /** Runs the main looper until the condition holds: replies come back on background threads. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        OPENED.add(opened);
        return opened.get();
    }

    /**
     * Destroys the screens the test opened, as Android does when the app goes away: their timers
     * stop with them and post nothing into the next test's start.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> opened : OPENED) {
            opened.destroy();
        }
        OPENED.clear();
    }

    /** Waits for the screen that the given one starts, checks its class and returns the intent. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        ShadowActivity shadow = shadowOf(from);
        waitFor(screen.getSimpleName() + " to start", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return open(screen, started(from, screen));
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void handBack(Activity parent, Intent request, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** A failure message as the screens build it: AppWord11 + reason + AppWord30. */
    static String sorry(int id) {
        return string(R.string.AppWord11) + string(id) + string(R.string.AppWord30);
    }

    /** Logs in from the launcher screen and returns the wallet it opens. */
    static mywallet logIn(String mobile, String password) {
        return follow(tryLogIn(mobile, password), mywallet.class);
    }

    /** Types the mobile and password on the launcher screen and taps its login button. */
    static yourmobi tryLogIn(String mobile, String password) {
        yourmobi start = open(yourmobi.class, new Intent());
        type(start, R.id.YourMobi, mobile);
        type(start, R.id.YourPass, password);
        click(start, R.id.DoYourLogin);
        return start;
    }

    /** Logs in and opens the account screen from the bottom menu. */
    static myact openAccount(String mobile, String password) {
        mywallet wallet = logIn(mobile, password);
        click(wallet, R.id.BotMenuD);
        return follow(wallet, myact.class);
    }

    /** Clicks ScanSome and hands the capture screen's result back as zxing does (code null: no SCAN_RESULT). */
    static void scan(mywallet wallet, int result, String code) {
        click(wallet, R.id.ScanSome);
        Intent request = started(wallet, scanewm.class);
        shadowOf(wallet).receiveResult(request, result, code == null ? new Intent() : new Intent().putExtra(Intents.Scan.RESULT, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pays a mobile from the wallet through the transfer screen. */
    static void transfer(mywallet wallet, String mobile, String amount, String tradePassword) {
        click(wallet, R.id.Tranfer);
        tranfermoney pay = follow(wallet, tranfermoney.class);
        type(pay, R.id.TranToMobi, mobile);
        click(pay, R.id.DoTranfer);
        waitFor("the payee", () -> pay.findViewById(R.id.BeforeTran).getVisibility() == View.VISIBLE);
        type(pay, R.id.TranAmount, amount);
        click(pay, R.id.DoTranfer);
        type(pay, R.id.TranPass, tradePassword);
        click(pay, R.id.DoTranfer);
        waitFor("the transfer", () -> text(pay, R.id.TranSuccMemo).contains(string(R.string.AppWord5O)));
    }

    /** Waits for verifymobile's code field and enters the code the stub server "sent" by SMS. */
    static void enterSmsCode(verifymobile verify, String mobile) {
        waitFor("the code field", () -> verify.findViewById(R.id.VerifyCode).getVisibility() == View.VISIBLE);
        type(verify, R.id.VerifyCode, WalletServer.lastSmsCode(mobile));
        click(verify, R.id.DoVerify);
    }

    /** The live threads of java.util.Timer objects ("Timer-N"). */
    private static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    /** Starts something, stops it and waits for the Timer threads that the start made to end. */
    static <T> T timersEnd(String what, Supplier<T> start, Consumer<T> stop) {
        Set<Thread> before = timers();
        T started = start.get();
        Set<Thread> made = timers();
        made.removeAll(before);
        stop.accept(started);
        waitFor(what, () -> !made.isEmpty() && made.stream().noneMatch(Thread::isAlive));
        return started;
    }

    /** The messages still queued for uid on the server ("" when none). */
    static String queued(String uid) {
        try (InputStream in = new URL("http://localhost/msg/xxts/" + uid + ".htm").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception none) {
            return "";
        }
    }

    /** One poll of the push service for the logged-in account, through its own timer task. */
    static tuisong poll(String text) {
        // Not created: onCreate's 15 s timer would outlive the test and keep polling.
        tuisong service = Robolectric.buildService(tuisong.class).startCommand(0, 1).get();
        // The host's default notification sound, which the service plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        String uid = thisapp.GetSessionData()[2];
        service.OneFind();
        waitFor("the messages", () -> myfunctions.ReadInsideFile(service, "unread.msg").contains(text)
                && thisapp.ReadSomeInfo(service, "ServiceData", "").equals(sharedata.ServiceData) && queued(uid).isEmpty());
        return service;
    }
}
