/*
 * Covers logging in from the yourmobi screen. A good login stores the session and opens mywallet,
 * and bad input shows a composed message and starts nothing. Accounts that need SMS verification
 * or a new password pass through verifymobile or safe before the wallet opens.
 */
package com.pridator.www;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Log in from the launcher screen. */
public class LoginTest extends WalletTestBase {
    @Test
    public void loginSavesTheSessionAndOpensTheWallet() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        Intent intent = wallet.getIntent();
        // FromActivity is 3 when the wallet is opened from login.
        assertEquals(3, intent.getIntExtra("FromActivity", 0));
        assertEquals("0", intent.getStringExtra("RzState"));
        assertEquals("0.1.Q|0.1.A", intent.getStringExtra("Bbkz"));
        String[] session = thisapp.GetSessionData(wallet, true, 4);
        assertEquals("100000001", session[2]);
        // Field 4 holds the login password hashed together with field 1, not the password itself.
        assertEquals(myfunctions.GetMD5(LOGIN_1 + session[1]), session[4]);
        assertEquals("Aung", thisapp.GetNormalInfo()[3]);
        assertTrue(myfunctions.IsNumeric(thisapp.GetAvialBalance()));
        // The session held in memory is also saved under SessionData.
        assertEquals(sharedata.SessionData, thisapp.ReadSomeInfo(wallet, "SessionData", ""));
        assertTrue(text(wallet, R.id.SomeMemo).contains("Aung"));
    }

    @Test
    public void wrongPasswordUnknownMobileAndEmptyFieldsShowTheirMessage() {
        yourmobi screen = open(yourmobi.class, new Intent());
        // The fields are checked in order before any request: with both empty the mobile is named,
        // and once the mobile is typed the password is named.
        click(screen, R.id.DoYourLogin);
        assertEquals(string(R.string.AppWordCM).replace("XXX", string(R.string.YourMobiName)), text(screen, R.id.YourMemo));
        type(screen, R.id.YourMobi, MOBILE_1);
        click(screen, R.id.DoYourLogin);
        assertEquals(string(R.string.AppWordCM).replace("XXX", string(R.string.AppWordBA)), text(screen, R.id.YourMemo));

        type(screen, R.id.YourPass, "wrong");
        click(screen, R.id.DoYourLogin);
        String wrong = string(R.string.AppWord11) + string(R.string.AppWordBA) + string(R.string.AppWord88) + string(R.string.AppWord30);
        // Server replies arrive asynchronously, so the memo is polled until it matches.
        waitFor("the wrong-password message", () -> text(screen, R.id.YourMemo).equals(wrong));

        type(screen, R.id.YourMobi, "09111111111");
        click(screen, R.id.DoYourLogin);
        String unknown = string(R.string.AppWord11) + string(R.string.AppWord0U) + string(R.string.AppWord30);
        waitFor("the unknown-mobile message", () -> text(screen, R.id.YourMemo).equals(unknown));
        // A failed login starts no other screen.
        assertEquals(null, org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void unverifiedMobileOrDeviceIsVerifiedBySmsThenLogsIn() {
        // account 3: mobile not verified (ActionType 0, sjyz); account 4: new device (ActionType 1, gfsb)
        String[][] accounts = {{"09960000003", "Login#3", "0"}, {"09990000004", "Login#4", "1"}};
        for (String[] account : accounts) {
            yourmobi screen = tryLogIn(account[0], account[1]);
            // The login starts verification instead of the wallet, and ActionType says which case
            // applies.
            Intent request = started(screen, verifymobile.class);
            assertEquals(account[2], request.getStringExtra("ActionType"));
            verifymobile verify = open(verifymobile.class, request);
            enterSmsCode(verify, account[0]);
            waitFor("verification", verify::isFinishing);
            // Finishing verification hands its result back to the login screen, which then opens
            // the wallet.
            handBack(screen, request, verify);
            started(screen, mywallet.class);
        }
    }

    @Test
    public void passwordToSetAgainGoesThroughSafeAndSmsThenTheNewOneLogsIn() {
        yourmobi screen = tryLogIn("09350000005", "Login#5");
        Intent request = started(screen, safe.class);
        // UsrPwd 0 opens safe for a new password with no current one, so the old-password field is
        // hidden.
        assertEquals("0", request.getStringExtra("UsrPwd"));
        safe rebuild = open(safe.class, request);
        assertEquals(View.GONE, rebuild.findViewById(R.id.LassPass).getVisibility());
        type(rebuild, R.id.NewPass, "Fresh#5");
        type(rebuild, R.id.PassAgain, "Fresh#5");
        click(rebuild, R.id.DoChgPwd);
        // The new password goes through an SMS check started with ActionType 2.
        Intent verifyRequest = started(rebuild, verifymobile.class);
        assertEquals("2", verifyRequest.getStringExtra("ActionType"));
        verifymobile verify = open(verifymobile.class, verifyRequest);
        enterSmsCode(verify, "09350000005");
        waitFor("the reset", () -> text(verify, R.id.VerifyMemo).equals(string(R.string.AppWord2A)));
        click(verify, R.id.DoVerify);
        // Once the memo confirms the reset, DoVerify closes the screen.
        assertTrue(verify.isFinishing());

        mywallet wallet = logIn("09350000005", "Fresh#5");
        assertEquals("100000005", thisapp.GetSessionData(wallet, true, 4)[2]);
    }
}
