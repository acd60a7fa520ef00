package com.pridator.www;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import stubserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: log in from the launcher screen. */
public class LoginTest extends WalletTestBase {
    @Test
    public void loginSavesTheSessionAndOpensTheWallet() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        Intent intent = wallet.getIntent();
        assertEquals(3, intent.getIntExtra("FromActivity", 0));
        assertEquals("0", intent.getStringExtra("RzState"));
        assertEquals("0.1.Q|0.1.A", intent.getStringExtra("Bbkz"));
        String[] session = thisapp.GetSessionData(wallet, true, 4);
        assertEquals("100000001", session[2]);
        assertEquals(myfunctions.GetMD5(LOGIN_1 + session[1]), session[4]);
        assertEquals("Aung", thisapp.GetNormalInfo()[3]);
        assertTrue(myfunctions.IsNumeric(thisapp.GetAvialBalance()));
        assertEquals(sharedata.SessionData, thisapp.ReadSomeInfo(wallet, "SessionData", ""));
        assertTrue(text(wallet, R.id.SomeMemo).contains("Aung"));
    }

    @Test
    public void wrongPasswordUnknownMobileAndEmptyFieldsShowTheirMessage() {
        yourmobi screen = open(yourmobi.class, new Intent());
        click(screen, R.id.DoYourLogin);
        assertEquals(string(R.string.AppWordCM).replace("XXX", string(R.string.YourMobiName)), text(screen, R.id.YourMemo));
        type(screen, R.id.YourMobi, MOBILE_1);
        click(screen, R.id.DoYourLogin);
        assertEquals(string(R.string.AppWordCM).replace("XXX", string(R.string.AppWordBA)), text(screen, R.id.YourMemo));

        type(screen, R.id.YourPass, "wrong");
        click(screen, R.id.DoYourLogin);
        String wrong = string(R.string.AppWord11) + string(R.string.AppWordBA) + string(R.string.AppWord88) + string(R.string.AppWord30);
        waitFor("the wrong-password message", () -> text(screen, R.id.YourMemo).equals(wrong));

        type(screen, R.id.YourMobi, "09111111111");
        click(screen, R.id.DoYourLogin);
        String unknown = string(R.string.AppWord11) + string(R.string.AppWord0U) + string(R.string.AppWord30);
        waitFor("the unknown-mobile message", () -> text(screen, R.id.YourMemo).equals(unknown));
        assertEquals(null, org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void unverifiedMobileIsVerifiedBySmsThenLogsIn() {
        yourmobi screen = open(yourmobi.class, new Intent());
        type(screen, R.id.YourMobi, "09960000003");
        type(screen, R.id.YourPass, "Login#3");
        click(screen, R.id.DoYourLogin);
        Intent request = started(screen, verifymobile.class);
        assertEquals("0", request.getStringExtra("ActionType"));
        verifymobile verify = open(verifymobile.class, request);
        waitFor("the code field", () -> verify.findViewById(R.id.VerifyCode).getVisibility() == View.VISIBLE);
        type(verify, R.id.VerifyCode, WalletServer.lastSmsCode("09960000003"));
        click(verify, R.id.DoVerify);
        waitFor("verification", verify::isFinishing);
        handBack(screen, request, verify);
        started(screen, mywallet.class);
    }

    @Test
    public void unverifiedDeviceIsVerifiedBySms() {
        yourmobi screen = open(yourmobi.class, new Intent());
        type(screen, R.id.YourMobi, "09990000004");
        type(screen, R.id.YourPass, "Login#4");
        click(screen, R.id.DoYourLogin);
        Intent request = started(screen, verifymobile.class);
        assertEquals("1", request.getStringExtra("ActionType"));
        verifymobile verify = open(verifymobile.class, request);
        waitFor("the code field", () -> verify.findViewById(R.id.VerifyCode).getVisibility() == View.VISIBLE);
        type(verify, R.id.VerifyCode, WalletServer.lastSmsCode("09990000004"));
        click(verify, R.id.DoVerify);
        waitFor("verification", verify::isFinishing);
        handBack(screen, request, verify);
        started(screen, mywallet.class);
    }

    @Test
    public void passwordToSetAgainGoesThroughSafeAndSmsThenTheNewOneLogsIn() {
        yourmobi screen = open(yourmobi.class, new Intent());
        type(screen, R.id.YourMobi, "09350000005");
        type(screen, R.id.YourPass, "Login#5");
        click(screen, R.id.DoYourLogin);
        Intent request = started(screen, safe.class);
        assertEquals("0", request.getStringExtra("UsrPwd"));
        safe rebuild = open(safe.class, request);
        assertEquals(View.GONE, rebuild.findViewById(R.id.LassPass).getVisibility());
        type(rebuild, R.id.NewPass, "Fresh#5");
        type(rebuild, R.id.PassAgain, "Fresh#5");
        click(rebuild, R.id.DoChgPwd);
        Intent verifyRequest = started(rebuild, verifymobile.class);
        assertEquals("2", verifyRequest.getStringExtra("ActionType"));
        verifymobile verify = open(verifymobile.class, verifyRequest);
        waitFor("the code field", () -> verify.findViewById(R.id.VerifyCode).getVisibility() == View.VISIBLE);
        type(verify, R.id.VerifyCode, WalletServer.lastSmsCode("09350000005"));
        click(verify, R.id.DoVerify);
        waitFor("the reset", () -> text(verify, R.id.VerifyMemo).equals(string(R.string.AppWord2A)));
        click(verify, R.id.DoVerify);
        assertTrue(verify.isFinishing());

        mywallet wallet = logIn("09350000005", "Fresh#5");
        assertEquals("100000005", thisapp.GetSessionData(wallet, true, 4)[2]);
    }
}
