/*
 * Tests what the wallet does with a scan result: scan, from the base class, passes a result to the
 * wallet, and the test reads the activity it starts or the message in SomeMemo. Receive codes come
 * from showewm's EwmCode extra, so the payee's code and the user's own code are codes the server
 * issued. The cases cover a transfer, a cancelled capture, links, files, phone numbers, unknown
 * text, and a third-party login confirmed with the trade password, after which rescanning the same
 * code is refused.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning from the wallet (mmjx.asp and the code types) and third-party login (sfdl.asp). */
public class ScanTest extends WalletTestBase {
    @Test
    public void scannedReceiveCodeOpensThePrefilledTransfer() {
        mywallet payee = logIn(MOBILE_2, LOGIN_2);
        click(payee, R.id.ShouKuan);
        // The payee's own receive code is taken from the activity the payee's wallet starts.
        String code = started(payee, showewm.class).getStringExtra("EwmCode");

        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        scan(wallet, Activity.RESULT_OK, code);
        // Scanning it opens tranfermoney with the payee's account and id already set.
        Intent request = started(wallet, tranfermoney.class);
        assertEquals(MOBILE_2, request.getStringExtra("PayeeAct"));
        assertEquals("100000002", request.getStringExtra("PayeeId"));
        tranfermoney transfer = open(tranfermoney.class, request);
        assertEquals(MOBILE_2, text(transfer, R.id.TranToMobi));
        // The payee lookup is done once BeforeTran shows, and its confirmation names the payee.
        waitFor("the payee lookup", () -> transfer.findViewById(R.id.BeforeTran).getVisibility() == View.VISIBLE);
        assertTrue(text(transfer, R.id.InfoSure).contains("Bo Bo"));
    }

    @Test
    public void captureScreenAbortAndTimeoutShowTheirMessage() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        click(wallet, R.id.ScanSome);
        Intent request = started(wallet, scanewm.class);
        scanewm capture = open(scanewm.class, request);
        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        handBack(wallet, request, capture);
        // Going back from the capture screen gives AppWord27, while a cancelled result with no
        // data gives a different message, AppWord28.
        assertEquals(string(R.string.AppWord27), text(wallet, R.id.SomeMemo));

        scan(wallet, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.AppWord28), text(wallet, R.id.SomeMemo));
    }

    @Test
    public void linksFilesPhoneNumbersAndBadCodesGoTheirWay() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        scan(wallet, Activity.RESULT_OK, "http://localhost/app/100000006.htm");
        surescan sure = open(surescan.class, started(wallet, surescan.class));
        // A web link opens surescan with the AppWordDY prompt, and confirming starts a view of
        // that same URL.
        assertTrue(text(sure, R.id.ScanSure).contains(string(R.string.AppWordDY)));
        click(sure, R.id.YesThird);
        assertEquals("http://localhost/app/100000006.htm", shadowOf(sure).getNextStartedActivity().getDataString());

        scan(wallet, Activity.RESULT_OK, "http://localhost/download/MapleWallet.apk");
        sure = open(surescan.class, started(wallet, surescan.class));
        // A link to an apk file gives the AppWordDW prompt instead.
        assertTrue(text(sure, R.id.ScanSure).contains(string(R.string.AppWordDW)));

        scan(wallet, Activity.RESULT_OK, "tel:09250000009");
        // A tel: code needs no confirmation: the wallet starts a view intent for the number
        // directly.
        Intent dial = shadowOf(wallet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:09250000009", dial.getDataString());

        scan(wallet, Activity.RESULT_OK, "hello");
        // Plain text is refused at once without a server call, while the numeric codes below need
        // waitFor.
        assertEquals(string(R.string.AppWord29) + string(R.string.AppWord30), text(wallet, R.id.SomeMemo));

        scan(wallet, Activity.RESULT_OK, "12345678901234");
        waitFor("the unknown-code message", () -> text(wallet, R.id.SomeMemo).equals(sorry(R.string.AppWord0S)));

        click(wallet, R.id.ShouKuan);
        String own = started(wallet, showewm.class).getStringExtra("EwmCode");
        scan(wallet, Activity.RESULT_OK, own);
        // The user's own receive code is refused with AppWord20.
        waitFor("the own-code message", () -> text(wallet, R.id.SomeMemo).equals(sorry(R.string.AppWord20)));
    }

    @Test
    public void loginCodeIsConfirmedWithTheTradePassword() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        scan(wallet, Activity.RESULT_OK, "58000000000001");
        Intent request = started(wallet, login.class);
        // The server treats this code as a login request, so login starts with PowerType 2.
        assertEquals("2", request.getStringExtra("PowerType"));
        login screen = open(login.class, request);
        assertEquals(string(R.string.AppWord84).replace("XXX", string(R.string.AppWord42)), text(screen, R.id.ThirdMemo));
        assertTrue(text(screen, R.id.LoginMemo).contains("City Sky Mall"));

        click(screen, R.id.AllowLogin);
        // Allowing without a password shows AppWordCM at once; a wrong password brings the
        // server's refusal.
        assertEquals(string(R.string.AppWordCM).replace("XXX", string(R.string.AppWord42)), text(screen, R.id.ThirdMemo));
        type(screen, R.id.EnterPass, "999999");
        click(screen, R.id.AllowLogin);
        String wrong = string(R.string.AppWord11) + string(R.string.AppWord42) + string(R.string.AppWord88) + string(R.string.AppWord30);
        waitFor("the wrong-password message", () -> text(screen, R.id.ThirdMemo).equals(wrong));

        type(screen, R.id.EnterPass, TRADE_1);
        click(screen, R.id.AllowLogin);
        String done = "　" + string(R.string.AppWord86).replace("XXX", "City Sky Mall");
        waitFor("the confirmation", () -> text(screen, R.id.LoginMemo).equals(done));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LoginBack).getVisibility());

        // After the confirmation, scanning the same code again gives AppWord1Y.
        scan(wallet, Activity.RESULT_OK, "58000000000001");
        waitFor("the used-code message", () -> text(wallet, R.id.SomeMemo).equals(sorry(R.string.AppWord1Y)));
    }
}
