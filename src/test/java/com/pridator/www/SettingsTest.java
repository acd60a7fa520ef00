/*
 * Drives the settings screen setting as it is reached from the account screen myact, and checks
 * what myact does with the result setting returns. Each flow clicks an entry on myact and takes
 * the intent that myact starts. It opens setting with that intent, acts there, then returns
 * setting's result to myact through handBack. Effects are checked in stored info (UsrLang,
 * SessionData, NormalInfo, DownloadId), in inside files and in the screens myact starts next. The
 * about part also checks the version text and a download queued with DownloadManager.
 */
package com.pridator.www;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (setting) and the results the account screen (myact) takes from it. */
public class SettingsTest extends WalletTestBase {
    @Test
    public void chosenLanguageIsKeptAndTheAccountScreenRestartsInIt() {
        myact me = openAccount(MOBILE_1, LOGIN_1);
        assertEquals("Me", text(me, R.id.BotMenuD));
        // LangCN is stored as "2" and LangMM as "0"; the bottom menu text shows which language
        // each restarted screen uses.
        myact chinese = chooseLanguage(me, R.id.LangCN, "2");
        assertEquals(2, myfunctions.GetCurLangId(chinese));
        assertEquals("我的", text(chinese, R.id.BotMenuD));
        myact myanmar = chooseLanguage(chinese, R.id.LangMM, "0");
        assertEquals(0, myfunctions.GetCurLangId(myanmar));
        assertEquals("ကျွန်ုပ်", text(myanmar, R.id.BotMenuD));
    }

    /** Picks a language in the settings that the account screen opens and returns the restarted account screen. */
    private static myact chooseLanguage(myact me, int language, String stored) {
        click(me, R.id.MySetting);
        Intent request = started(me, setting.class);
        setting settings = open(setting.class, request);
        click(settings, R.id.Language);
        // Clicking Language must reveal the language buttons before one of them can be clicked.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.LangGrpA).getVisibility());
        click(settings, language);
        // Picking a language finishes setting at once, and UsrLang is already saved before myact
        // gets the result.
        assertTrue(settings.isFinishing());
        assertEquals(stored, thisapp.ReadSomeInfo(settings, "UsrLang", ""));
        handBack(me, request, settings);
        Intent restart = started(me, myact.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are present while ignoring any other flags the restart
        // intent carries.
        assertEquals(flags, restart.getFlags() & flags);
        return open(myact.class, restart);
    }

    @Test
    public void switchAccountAndSafeExitClearTheRecords() {
        myact me = openAccount(MOBILE_1, LOGIN_1);
        // An unread message is saved first, so the test can see that the account switch empties
        // unread.msg.
        myfunctions.SaveToInsideFile(me, "unread.msg", "2\tHello\t7\t10\t\t2024-01-01 10:00:00\tNotice", true);
        click(me, R.id.MySetting);
        Intent request = started(me, setting.class);
        setting settings = open(setting.class, request);
        // OtherAct switches account: myact then starts yourmobi, finishes, and the stored
        // SessionData becomes empty.
        click(settings, R.id.OtherAct);
        handBack(me, request, settings);
        started(me, yourmobi.class);
        assertTrue(me.isFinishing());
        assertEquals("", thisapp.ReadSomeInfo(me, "SessionData", ""));
        assertEquals("", myfunctions.ReadInsideFile(me, "unread.msg"));

        // A new login is needed because the switch cleared the session; this time setting is
        // reached from ActSetArea rather than MySetting.
        myact back = openAccount(MOBILE_1, LOGIN_1);
        click(back, R.id.ActSetArea);
        request = started(back, setting.class);
        settings = open(setting.class, request);
        click(settings, R.id.SafeExit);
        handBack(back, request, settings);
        assertTrue(back.isFinishing());
        // Safe exit empties NormalInfo as well, not just the session.
        assertEquals("", thisapp.ReadSomeInfo(back, "NormalInfo", ""));
    }

    @Test
    public void aboutShowsTheVersionAndANewerOneIsDownloaded() {
        myact me = openAccount(MOBILE_2, LOGIN_2);
        click(me, R.id.MySetting);
        setting settings = follow(me, setting.class);
        String about = text(settings, R.id.Banbenhao);
        // The text is passed as the assertion message, so a mismatch prints the whole about line.
        assertTrue(about, about.contains("Version 0.1.Q") && about.contains(string(R.string.AppWordFB)));
        click(settings, R.id.AboutCity);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.AboutSky).getVisibility());
        click(settings, R.id.AboutSky);
        assertEquals(View.GONE, settings.findViewById(R.id.AboutSky).getVisibility());

        // NormalInfo slot 5 holds the newest version; 0.1.R is later than the app's own 0.1.Q, so
        // setting offers it.
        thisapp.SaveNormalInfo(me, 5, "0.1.R"); // a login that announced a newer version
        click(me, R.id.MySetting);
        setting newer = follow(me, setting.class);
        assertTrue(text(newer, R.id.Banbenhao).contains("Version 0.1.R\n" + string(R.string.AppWordF4)));
        // Tapping the version text once a newer version is known queues the download and shows
        // AppWordFC.
        click(newer, R.id.Banbenhao);
        assertEquals(string(R.string.AppWordFC), ShadowToast.getTextOfLatestToast());
        // DownloadId is stored as the DownloadManager id, a bar, then more text; only the part
        // before the first bar is parsed.
        long id = Long.parseLong(thisapp.ReadSomeInfo(newer, "DownloadId", "").split("\\|")[0]);
        DownloadManager downloads = (DownloadManager) newer.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's DownloadManager shadow keeps each enqueued request, so its URI can be
        // compared with the UpDateUrl resource.
        assertEquals(string(R.string.UpDateUrl), shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
    }
}
