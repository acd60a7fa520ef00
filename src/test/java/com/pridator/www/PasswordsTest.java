/*
 * Tests password changes made on the safe screen and a trade-password reset confirmed by an SMS
 * code on verifymobile, all against the stub wallet server through the WalletTestBase helpers.
 * fill types the old, new and repeated password and presses the change button. change wraps fill
 * in the whole round trip: it starts at the account screen, waits for the success panel, goes back
 * and hands the result to the account screen. Each password these tests change is changed back
 * before the test ends, so the server accounts finish as they started.
 */
package com.pridator.www;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Passwords changed on safe (aqzx), a password reset by SMS on verifymobile. */
public class PasswordsTest extends WalletTestBase {
    /**
     * Fills the three fields in this order and submits without waiting, so callers either read the
     * toast at once or poll a view for the server's answer.
     */
    private static void fill(safe screen, String old, String fresh, String again) {
        type(screen, R.id.LassPass, old);
        type(screen, R.id.NewPass, fresh);
        type(screen, R.id.PassAgain, again);
        click(screen, R.id.DoChgPwd);
    }

    /** Changes a password from the account screen and returns what the safe screen hands back. */
    private static String change(myact me, int type, String old, String fresh) {
        click(me, R.id.ActSafeInfo);
        // The intent the account screen launched is kept so that handBack later delivers the safe
        // screen's result to that same request.
        Intent request = started(me, safe.class);
        safe screen = open(safe.class, request);
        // Clicking a type button picks which password is changed, and its label is the name that
        // the success memo puts in place of XXX.
        click(screen, type);
        String name = text(screen, type);
        fill(screen, old, fresh, fresh);
        // The server answers asynchronously, so the test polls until the success panel shows
        // instead of checking right after the click.
        waitFor("the change", () -> screen.findViewById(R.id.FixPwdSucc).getVisibility() == View.VISIBLE);
        assertEquals("\u3000\u3000" + string(R.string.AppWord91).replace("XXX", name), text(screen, R.id.FixPwdSuccMemo));
        click(screen, R.id.FixPwdBack);
        // handBack runs the account screen's result handling, which is what can make me finish
        // after a login-password change.
        handBack(me, request, screen);
        // The tests expect DoAction to be empty after a trade-password change and SafeExit after a
        // login-password change.
        return shadowOf(screen).getResultIntent().getStringExtra("DoAction");
    }

    @Test
    public void tradePasswordIsChangedAndChangedBack() {
        myact me = openAccount(MOBILE_2, LOGIN_2);
        // A trade-password change leaves DoAction empty, and the account screen stays open.
        assertEquals("", change(me, R.id.PwdTypeB, TRADE_2, "232323"));
        // only the new one signs the way back
        assertEquals("", change(me, R.id.PwdTypeB, "232323", TRADE_2));
        assertFalse(me.isFinishing());
    }

    @Test
    public void newLoginPasswordEndsInASafeExitAndLogsIn() {
        myact me = openAccount("09450000006", "Login#6");
        // A login-password change ends with SafeExit: the account screen finishes, and the stored
        // SessionData is read back as empty.
        assertEquals("SafeExit", change(me, R.id.PwdTypeA, "Login#6", "Login#6b"));
        assertTrue(me.isFinishing());
        assertEquals("", thisapp.ReadSomeInfo(me, "SessionData", ""));
        // Logging in with the new password proves the change reached the server; the next line
        // restores the old one.
        me = openAccount("09450000006", "Login#6b");
        change(me, R.id.PwdTypeA, "Login#6b", "Login#6");
    }

    @Test
    public void passwordChecksShowTheirMessages() {
        myact me = openAccount(MOBILE_1, LOGIN_1);
        click(me, R.id.ActSafeInfo);
        safe screen = follow(me, safe.class);
        // No type is clicked first, so the checks below run on the login password, and its label
        // fills XXX in each message.
        String login = text(screen, R.id.PwdTypeA);
        // These refusals are read from the latest toast right after the click, so no waitFor is
        // needed. In order, the test expects: all three fields empty gives AppWordBJ; a new
        // password without its repeat gives AppWord9B; a mismatched repeat gives AppWord9M; a
        // missing old password gives AppWordBK.
        fill(screen, "", "", "");
        assertEquals(string(R.string.AppWordBJ).replace("XXX", login), ShadowToast.getTextOfLatestToast());
        fill(screen, "", "Fresh#1", "");
        assertEquals(string(R.string.AppWord9B).replace("XXX", login), ShadowToast.getTextOfLatestToast());
        fill(screen, "", "Fresh#1", "Fresh#2");
        assertEquals(string(R.string.AppWord9M).replace("XXX", login), ShadowToast.getTextOfLatestToast());
        fill(screen, "", "Fresh#1", "Fresh#1");
        assertEquals(string(R.string.AppWordBK) + string(R.string.AppWord9F) + login + string(R.string.AppWord30),
                ShadowToast.getTextOfLatestToast());
        // An old password equal to the new one gives AppWord9K, and a wrong old password gives
        // AppWord9L.
        fill(screen, "Fresh#1", "Fresh#1", "Fresh#1");
        assertEquals(string(R.string.AppWord9K).replace("XXX", login), ShadowToast.getTextOfLatestToast());
        fill(screen, "Wrong#1", "Fresh#1", "Fresh#1");
        assertEquals(string(R.string.AppWord9L), ShadowToast.getTextOfLatestToast());

        // After switching to the trade password, the refusals appear in PwdMemo and arrive later,
        // so the test polls instead of reading a toast.
        click(screen, R.id.PwdTypeB);
        String trade = text(screen, R.id.PwdTypeB);
        fill(screen, "999999", "121212", "121212");
        String wrong = string(R.string.AppWord11) + string(R.string.AppWord94).replace("XXX", trade) + string(R.string.AppWord30);
        waitFor("the wrong-password message", () -> text(screen, R.id.PwdMemo).equals(wrong));
        // With the correct old trade password the test expects the AppWord95 refusal, framed by
        // AppWord11 and AppWord30 like the wrong-password message.
        fill(screen, TRADE_1, "Third#1", "Third#1");
        String other = string(R.string.AppWord11) + string(R.string.AppWord95).replace("XXX", trade) + string(R.string.AppWord30);
        waitFor("the same-as-another message", () -> text(screen, R.id.PwdMemo).equals(other));
    }

    @Test
    public void tradePasswordResetBySmsAfterAWrongCodeThenChangedBack() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        // The four session values become the extras that put safe into rebuild mode.
        String[] session = thisapp.GetSessionData(wallet, true, 4);
        // safe in rebuild mode, with the extras yourmobi hands it when the login asks for a new password
        Intent rebuild = new Intent(wallet, safe.class).putExtra("UsrAgent", session[0]).putExtra("UsrKey", session[1])
                .putExtra("UsrID", session[2]).putExtra("UsrName", session[3]).putExtra("UsrPwd", "0");
        safe reset = open(safe.class, rebuild);
        click(reset, R.id.PwdTypeB);
        // In rebuild mode no old password is typed: submitting starts verifymobile instead of
        // changing the password directly.
        type(reset, R.id.NewPass, "131313");
        type(reset, R.id.PassAgain, "131313");
        click(reset, R.id.DoChgPwd);
        Intent request = started(reset, verifymobile.class);
        // The test pins the ActionType value that safe passes to verifymobile.
        assertEquals("3", request.getStringExtra("ActionType"));

        verifymobile verify = open(verifymobile.class, request);
        waitFor("the code field", () -> verify.findViewById(R.id.VerifyCode).getVisibility() == View.VISIBLE);
        // While the countdown runs, the send button is disabled and its label starts with
        // AppWord2Q followed by "(1"; the wait on the next line shows that the label keeps
        // changing.
        assertFalse(verify.findViewById(R.id.SendYzm).isEnabled());
        String count = text(verify, R.id.SendYzm);
        assertTrue(count, count.startsWith(string(R.string.AppWord2Q) + "(1"));
        waitFor("the countdown", () -> !text(verify, R.id.SendYzm).equals(count));
        // A five-digit code is refused without a server call, because AppWord2I is checked
        // immediately.
        type(verify, R.id.VerifyCode, "12345");
        click(verify, R.id.DoVerify);
        assertEquals(string(R.string.AppWord2I), text(verify, R.id.VerifyMsg));
        String code = WalletServer.lastSmsCode(MOBILE_1);
        // The code the stub server sent, plus one, wrapped at a million and zero-padded to six
        // digits, is always a different six-digit code: 123456 becomes 123457, and 999999 becomes
        // 000000.
        type(verify, R.id.VerifyCode, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(verify, R.id.DoVerify);
        String wrong = "\u3000" + string(R.string.AppWord11) + string(R.string.AppWord2D) + string(R.string.AppWord30);
        waitFor("the wrong-code message", () -> text(verify, R.id.VerifyMsg).equals(wrong));

        // a second screen within the minute is told to use the code already sent, which still works
        verifymobile again = open(verifymobile.class, request);
        String sent = "\u3000" + string(R.string.AppWord11) + string(R.string.AppWord2N) + string(R.string.AppWord30);
        waitFor("the code-already-sent message", () -> text(again, R.id.VerifyMemo).equals(sent));
        type(again, R.id.VerifyCode, code);
        click(again, R.id.DoVerify);
        // AppWord2A in VerifyMemo marks the finished reset; the next click on the same button
        // closes the screen.
        waitFor("the reset", () -> text(again, R.id.VerifyMemo).equals(string(R.string.AppWord2A)));
        click(again, R.id.DoVerify);
        assertTrue(again.isFinishing());

        click(wallet, R.id.BotMenuD);
        // Changing from 131313 back to TRADE_1 succeeds only if the reset really set 131313.
        change(follow(wallet, myact.class), R.id.PwdTypeB, "131313", TRADE_1);
    }
}
