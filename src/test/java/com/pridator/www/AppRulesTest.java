/*
 * Checks thisapp's session, power, state, record and greeting rules against a terms screen, using
 * sessions built by session() in the signed ten-field form that SaveLogin writes. sendsToLogin
 * stores a session, has thisapp read it, and reports whether that started yourmobi. Changes are
 * read back through ReadSomeInfo to show they also reach storage. sharedata's three static strings
 * are cleared after each test so no value carries over to the next.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of thisapp the jobs rest on: session validity, powers, state flags, saved records, greeting. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * As a field initializer this builds a new screen for every test method.
     */
    private final Activity screen = Robolectric.buildActivity(terms.class, new Intent()).setup().get();

    @After
    public void clearStatics() {
        sharedata.SessionData = "";
        sharedata.NormalInfo = "";
        sharedata.ServiceData = "";
    }

    @Test
    public void sessionIsValidOnlyWhenSignedCompleteTimedAndForThisApp() {
        long now = myfunctions.SecondNow();
        String appId = screen.getString(R.string.APPID) + "/0.1.Q/" + myfunctions.GetDvStr(screen);
        String good = session(appId, String.valueOf(now));
        // A fresh, correctly signed session passes even with login checking on. Field 2 is the
        // account id, and field 9 stays "0".
        assertFalse(sendsToLogin(good, true));
        assertEquals("100000009", thisapp.GetSessionData()[2]);
        assertEquals("0", thisapp.GetSessionData()[9]);

        // Changing one field breaks the signature. The session is refused and reads as eleven
        // empty entries (ten fields and the signature), which join to ten tabs.
        String tampered = good.replace("\tAung\t", "\tAnna\t");
        assertTrue(sendsToLogin(tampered, false));
        assertEquals("\t".repeat(10), String.join("\t", thisapp.GetSessionData()));
        assertTrue(sendsToLogin("", false));
        // Removes the 32-character MD5 and re-signs a head with one field too many, showing that a
        // matching signature alone is not enough.
        String head = good.substring(0, good.length() - 32);
        assertTrue(sendsToLogin(head + "extra\t" + myfunctions.GetMD5(head + "extra\twtf"), false));
        // A non-numeric time is refused.
        assertTrue(sendsToLogin(session(appId, "soon"), false));
        // Identical fields under another app id are refused.
        assertTrue(sendsToLogin(session("Other/0.1.Q/" + myfunctions.GetDvStr(screen), String.valueOf(now)), false));

        // A time 3700 seconds off in either direction keeps the session but sets field 9 to "1".
        // Only a read with loginChk true then sends to login.
        for (long away : new long[] {-3700, 3700}) {
            String old = session(appId, String.valueOf(now + away));
            assertFalse(sendsToLogin(old, false));
            assertEquals("1", thisapp.GetSessionData()[9]);
            assertTrue(sendsToLogin(old, true));
        }
    }

    @Test
    public void powerFlagsAllowOrRefuseWithAMessage() {
        // The power field is 23 ones followed by "0111111", so power 24 is the only "0", while
        // powers 1 and 30 are set.
        sharedata.SessionData = session("any", String.valueOf(myfunctions.SecondNow()));
        assertTrue(thisapp.PowerChk(screen, 1));
        assertTrue(thisapp.PowerChk(screen, 30));
        // Allowed checks show no toast. The refused one shows AppWord44.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(thisapp.PowerChk(screen, 24));
        assertEquals(screen.getString(R.string.AppWord44), ShadowToast.getTextOfLatestToast());
        // Without a valid session there are no flags: refused, not a crash.
        sharedata.SessionData = "";
        assertFalse(thisapp.PowerChk(screen, 1));
    }

    @Test
    public void stateFlagsAndSavedRecordsFallBackToDefaults() {
        // The defaults returned for an empty NormalInfo, a non-numeric first field, or a record
        // one field short.
        String[] guest = {"200", "1", "0000000", "Guest", "", "0.0.0"};
        for (String bad : new String[] {"", "x\t1\t1301210\tAung\t\t0.1.Q", "215\t1\t1301210\tAung\t0.1.Q"}) {
            sharedata.NormalInfo = bad;
            assertArrayEquals(bad, guest, thisapp.GetNormalInfo());
        }
        // State flags are the seven digits of field 2, counted from 1. ChgState on flag 3 turns
        // 0000000 into 0010000 and stores the defaults along with it.
        assertEquals(0, thisapp.StateChk(3));
        thisapp.ChgState(screen, 3);
        assertEquals("200\t1\t0010000\tGuest\t\t0.0.0", sharedata.NormalInfo);
        thisapp.ChgState(screen, 1);
        thisapp.ChgState(screen, 7);
        assertEquals("1010001", thisapp.GetNormalInfo()[2]);
        assertEquals(sharedata.NormalInfo, thisapp.ReadSomeInfo(screen, "NormalInfo", ""));
        sharedata.NormalInfo = "215\t1\t1301210\tAung\t\t0.1.Q";
        // StateChk returns the digit itself, so flag 2 of 1301210 gives 3.
        assertEquals(3, thisapp.StateChk(2));
        thisapp.SaveNormalInfo(screen, 3, "Mya");
        assertEquals("215\t1\t1301210\tMya\t\t0.1.Q", thisapp.ReadSomeInfo(screen, "NormalInfo", ""));

        // Service data with fewer than four fields, or a non-numeric second field, reads as zeros
        // and an empty note.
        for (String bad : new String[] {"", "5\tx\t1200\t", "5\t0\t1200"}) {
            sharedata.ServiceData = bad;
            assertArrayEquals(bad, new String[] {"0", "0", "0", ""}, thisapp.GetNewTuiSong());
        }
        // On the default record only field 2 is written. With an existing record, only the chosen
        // field changes and the note is kept.
        thisapp.SaveNewTuiSong(screen, 2, "75");
        assertEquals("0\t0\t75\t", thisapp.ReadSomeInfo(screen, "ServiceData", ""));
        sharedata.ServiceData = "5\t0\t1200\tnote";
        assertEquals("1200", thisapp.GetAvialBalance());
        thisapp.SaveNewTuiSong(screen, 0, "6");
        assertEquals("6\t0\t1200\tnote", sharedata.ServiceData);
    }

    @Test
    public void greetingFollowsTheLocalHour() {
        int[] byHour = {R.string.AppWordCT, R.string.AppWordCT, R.string.AppWordCT, R.string.AppWordCU, R.string.AppWordCU,
            R.string.AppWordCV, R.string.AppWordCW, R.string.AppWordCX, R.string.AppWordCY, R.string.AppWordCZ,
            R.string.AppWordCZ, R.string.AppWordCZ, R.string.AppWordD0, R.string.AppWordD1, R.string.AppWordD1,
            R.string.AppWordD2, R.string.AppWordD2, R.string.AppWordD2, R.string.AppWordD3, R.string.AppWordD4,
            R.string.AppWordD5, R.string.AppWordD5, R.string.AppWordD6, R.string.AppWordD6};
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int hour = 0; hour < 24; hour++) {
                int utc;
                String said;
                do {
                    // Sets the default zone so the local hour equals the loop hour. For example,
                    // at 14 UTC hour 3 needs GMT+13, from (3 - 14 + 24) % 24. The loop repeats if
                    // the UTC hour changed meanwhile, so the zone is never an hour off.
                    utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
                    TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour - utc + 24) % 24 + ":00"));
                    said = thisapp.Hello(RuntimeEnvironment.getApplication());
                } while (utc != ZonedDateTime.now(ZoneOffset.UTC).getHour());
                assertEquals("hour " + hour, screen.getString(byHour[hour]), said);
            }
        } finally {
            // Restores the JVM-wide default even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    /** A session as the login screen writes it: ten fields and their signature. */
    private static String session(String appId, String time) {
        // The power field is 30 characters long. The trailing tab and the "wtf" suffix match
        // SaveLogin's layout.
        String head = appId + "\tk7Fq2LzA\t100000009\tAung\tpwd\t" + "1".repeat(23) + "0111111\tlocalhost/msg\t" + time + "\t\t0\t";
        return head + myfunctions.GetMD5(head + "wtf");
    }

    private boolean sendsToLogin(String session, boolean loginChk) {
        sharedata.SessionData = session;
        // A redirect is detected through the next started activity, which must be yourmobi
        // carrying FromActivity 9.
        thisapp.GetSessionData(screen, loginChk, 9);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            assertEquals(yourmobi.class.getName(), next.getComponent().getClassName());
            assertEquals(9, next.getIntExtra("FromActivity", 0));
        }
        return next != null;
    }
}
