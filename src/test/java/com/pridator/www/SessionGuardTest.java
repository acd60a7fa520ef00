/*
 * Checks that screens refuse to open without a valid session and send the user to the login screen
 * yourmobi. Each case sets sharedata.SessionData directly and opens a screen through the base
 * class's open helper. It then checks one of two outcomes. Either yourmobi was started with the
 * screen's FromActivity code and the screen is finishing, or nothing was started and the screen
 * stays open.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** thisapp.GetSessionData(ctx, chk, id) sends screens without a valid session to yourmobi. */
public class SessionGuardTest extends WalletTestBase {
    private static void sentToLogin(Activity screen, int from) {
        assertEquals(from, started(screen, yourmobi.class).getIntExtra("FromActivity", 0));
        assertTrue(screen.isFinishing());
    }

    private static void staysOpen(Activity screen) {
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void historyWithoutSessionGoesToLogin() {
        sharedata.SessionData = "";
        sentToLogin(open(tranhistory.class, new Intent()), 5);
    }

    @Test
    public void oldSessionGuardsTopUpOnlyAndForgedSessionIsRefused() {
        logIn(MOBILE_1, LOGIN_1);
        String good = sharedata.SessionData;
        String[] f = good.split("\t", -1);
        // Field 7 is moved 3700 seconds into the past, so the session looks old while the other
        // fields keep their logged-in values.
        f[7] = String.valueOf(myfunctions.SecondNow() - 3700);
        String head = String.join("\t", Arrays.copyOf(f, 10)) + "\t";
        // The first ten fields are rejoined with a trailing tab and signed again with GetMD5, so
        // age is the only thing that differs from a live session.
        sharedata.SessionData = head + myfunctions.GetMD5(head + "wtf");
        sentToLogin(open(kzcz.class, new Intent()), 11);
        // The aged session is refused only by the top-up screen; the history screen still accepts
        // it.
        staysOpen(open(tranhistory.class, new Intent()));

        sharedata.SessionData = good;
        staysOpen(open(kzcz.class, new Intent()));
        // Replacing the mobile field without signing again breaks the checksum, so even
        // tranhistory refuses the session.
        sharedata.SessionData = good.replace("\t" + MOBILE_1 + "\t", "\t" + MOBILE_2 + "\t");
        sentToLogin(open(tranhistory.class, new Intent()), 5);
    }
}
