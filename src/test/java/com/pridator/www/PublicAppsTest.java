/*
 * Tests the public apps list, an app's web page, the review of waiting apps and the owner's app
 * editor against the stub server. PostingWebView replaces Robolectric's WebView shadow so that
 * postUrl calls are kept in static fields, which the tests clear and then poll. read fetches stub
 * server pages directly, both to get the HTML the WebView would show and to check what the server
 * stored. openApps, row, openRow and search drive the list; openRow returns the opened homepage
 * and passes back its starting intent through a one-element array so that callers can hand the
 * result back. review and save drive the review dialog and the owner's form.
 */
package com.pridator.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public apps list, an app's page with its links and review, the owner's own app. */
@Config(shadows = PublicAppsTest.PostingWebView.class)
public class PublicAppsTest extends WalletTestBase {
    /** The host's WebView: records what a page posts (Robolectric's WebView loads nothing). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Only the last post is kept, so a test clears body before it waits for a new one.
         */
        static String url, body;

        @Implementation
        protected void postUrl(String to, byte[] data) {
            url = to;
            // The posted bytes are decoded as UTF-8 so that assertions can compare the form text
            // directly.
            body = new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static publicuse openApps(mywallet wallet) {
        click(wallet, R.id.PubUse);
        return follow(wallet, publicuse.class);
    }

    private static String row(publicuse screen, int position, int field) {
        ListView list = screen.findViewById(R.id.PubList);
        // An empty string instead of an exception lets waitFor poll before the adapter exists or
        // has enough rows.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= position) {
            return "";
        }
        // The row view is built from the adapter with no view to reuse, and the field is read from
        // it, so the list does not need to be laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
    }

    /** Waits for the app as the first row, clicks it and returns the page it starts. */
    private static homepage openRow(publicuse screen, String id, Intent[] request) {
        waitFor("app " + id + " in the list", () -> row(screen, 0, R.id.OneUseId).equals(id));
        ListView list = screen.findViewById(R.id.PubList);
        // Clicking position 0 is what makes homepage start; this works because the wait above has
        // made the wanted app the first row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The intent is passed out through request[0] so that the caller can later hand the page's
        // result back to this list.
        request[0] = started(screen, homepage.class);
        homepage page = open(homepage.class, request[0]);
        WebView web = page.findViewById(R.id.SunnyWebView);
        // The page counts as open once its WebView has loaded any URL.
        waitFor("the app's home page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return page;
    }

    private static void search(publicuse screen, String words) {
        type(screen, R.id.KeyWords, words);
        click(screen, R.id.SearchPubuse);
        // The search button is disabled while the request runs, so its being enabled again marks
        // the end of the search.
        waitFor("the search", () -> screen.findViewById(R.id.SearchPubuse).isEnabled());
    }

    @Test
    public void followedAppsAreListedCachedAndOpenTheirPage() {
        publicuse screen = openApps(logIn(MOBILE_1, LOGIN_1));
        // The waiting-apps button stays hidden for this user; the reviewer's test clicks it.
        assertEquals(View.GONE, screen.findViewById(R.id.UnSheng).getVisibility());
        waitFor("the followed apps", () -> row(screen, 0, R.id.OneUseTitle).equals("Phyo Shop"));
        // The followed list is cached on disk, with each line starting with an app id and a tab.
        assertTrue(myfunctions.GetStrFromFile(screen, "public", "100000001.htm", false).startsWith("100000006\t"));
        // A new screen shows the file's list before the server answers.
        publicuse again = Robolectric.buildActivity(publicuse.class, screen.getIntent()).create().get();
        assertEquals("Phyo Shop", row(again, 0, R.id.OneUseTitle));

        Intent[] request = new Intent[1];
        openRow(screen, "100000006", request);
        assertEquals("100000006", request[0].getStringExtra("UseId"));
        // HomeUrl keeps the #lgu# placeholder; homepage fills it in, and the loaded URL ends in
        // lgu=1.
        assertEquals("http://localhost/app/100000006.htm?lgu=#lgu#", request[0].getStringExtra("HomeUrl"));

        search(screen, "zzz");
        assertEquals(string(R.string.AppWord26), text(screen, R.id.PubMemo));
    }

    @Test
    public void appPageShowsItsHomeAnswersItsLinksAndUnfollows() throws Exception {
        publicuse screen = openApps(logIn(MOBILE_1, LOGIN_1));
        Intent[] request = new Intent[1];
        // body is cleared so that the wait for the account-data post sees only what this test
        // causes.
        PostingWebView.body = null;
        homepage page = openRow(screen, "100000006", request);
        assertEquals("Phyo Shop", text(page, R.id.CurTitle));
        assertEquals(View.GONE, page.findViewById(R.id.QianShu).getVisibility());
        WebView web = page.findViewById(R.id.SunnyWebView);
        String home = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://localhost/app/100000006.htm?lgu=1", home);

        // A link that would send the account data to another host is taken and dropped.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cityskyinfo:http://head.payapp.example:82/take.asp"));
        long settled = System.currentTimeMillis() + 1000;
        // The wait ends after a second, or sooner if anything is posted; in that case the
        // assertNull below fails and shows the posted body as its message.
        waitFor("a second", () -> PostingWebView.body != null || System.currentTimeMillis() > settled);
        assertNull(PostingWebView.url, PostingWebView.body);
        // A page's confirm() closed by back is answered as cancelled, so its script goes on.
        JsResult confirm = new JsResult(null);
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, home, "Leave?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper runs the dialog's cancel handling, which marks the JsResult as
        // cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        // The host's WebView shows the home page; the user follows its two links.
        Matcher link = Pattern.compile("href=\"(citysky\\w+:[^\"]+)\"").matcher(read(home));
        assertTrue(link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        // The first link posts the account data, which starts with the uid and sjh fields, to the
        // app's own asp page.
        waitFor("the account data posted", () -> PostingWebView.body != null && PostingWebView.body.startsWith("uid=100000001&sjh=09250000001&"));
        assertEquals("http://localhost/app/100000006.asp", PostingWebView.url);
        assertTrue(link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        Intent scan = started(page, scanewm.class);
        // The second link opens the scanner; its result is posted form-encoded, so the scanned
        // text "A 1" arrives as txt=A+1.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A 1"));
        assertEquals("txt=A+1", PostingWebView.body);

        assertTrue(page.findViewById(R.id.WebTitle).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // A long click on the title opens a menu whose first item is AppWordF0; choosing it
        // unfollows the app and closes the page.
        assertEquals(string(R.string.AppWordF0), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        waitFor("the unfollow", page::isFinishing);
        // The server's follow file for this user now holds only a status of 0, so no app is
        // followed.
        assertEquals("<sta>0</sta>", read("http://localhost/gzyy/100000001.htm"));
        handBack(screen, request[0], page);

        // Found again by search; opening it follows it again.
        search(screen, "phyo");
        openRow(screen, "100000006", request);
        // Opening the app again from the search results follows it again, and the server file
        // starts with its id once more.
        assertTrue(read("http://localhost/gzyy/100000001.htm").startsWith("100000006\t"));
    }

    /**
     * A choice of -1 submits the item that is already selected; any other value clicks that item
     * first, and the positive button sends the review.
     */
    private static void review(homepage page, int choice) {
        click(page, R.id.QianShu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (choice >= 0) {
            shadowOf(dialog).clickOnItem(choice);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reviewerApprovesAWaitingAppAndPutsItBack() {
        publicuse screen = openApps(logIn("09850000007", "Login#7"));
        click(screen, R.id.UnSheng);
        Intent[] request = new Intent[1];
        homepage page = openRow(screen, "100000002", request);
        // Submitting the current state changes nothing, and the button then shows AppWordCQ.
        review(page, -1); // the state it has: nothing changes
        waitFor("the unchanged review", () -> text(page, R.id.QianShu).equals(string(R.string.AppWordCQ)));
        page.onBackPressed();
        handBack(screen, request[0], page);

        homepage again = openRow(screen, "100000002", request);
        // Item 0 approves the app, which removes it from the waiting list; an empty list shows
        // AppWordEZ.
        review(again, 0); // approved: off the waiting list
        waitFor("the review", again::isFinishing);
        handBack(screen, request[0], again);
        waitFor("the empty waiting list", () -> text(screen, R.id.PubMemo).equals(string(R.string.AppWordEZ)));

        // Approved apps are found by search; put it back to waiting.
        search(screen, "bo bo");
        homepage back = openRow(screen, "100000002", request);
        // Item 1 puts the approved app back to waiting; PubMemo hides once the list has a row
        // again.
        review(back, 1);
        waitFor("the review", back::isFinishing);
        handBack(screen, request[0], back);
        waitFor("the waiting list", () -> screen.findViewById(R.id.PubMemo).getVisibility() == View.GONE);
        assertEquals("100000002", row(screen, 0, R.id.OneUseId));
    }

    private static myuse openMyApp(String mobile, String password) {
        publicuse screen = openApps(logIn(mobile, password));
        click(screen, R.id.MyPubuse);
        myuse mine = follow(screen, myuse.class);
        // A non-empty home URL shows that the server's copy of the app has loaded into the form.
        waitFor("the own app", () -> text(mine, R.id.MyuseHome).length() > 0);
        return mine;
    }

    private static void save(myuse mine, String password, String memo) {
        type(mine, R.id.UsePass, password);
        click(mine, R.id.DoChgMyUse);
        // The wait ends on either the expected memo or the success panel, so callers assert which
        // one happened.
        waitFor(memo, () -> text(mine, R.id.MyuseMemo).equals(memo) || mine.findViewById(R.id.FixUseSucc).isShown());
    }

    @Test
    public void ownerLoadsAndSavesHisAppWithTheTradePassword() {
        myuse mine = openMyApp(MOBILE_2, LOGIN_2);
        assertEquals("Bo Bo Books", text(mine, R.id.EnName));
        assertEquals("http://localhost/app/100000002.htm?lgu=#lgu#", text(mine, R.id.MyuseHome));
        assertEquals(string(R.string.AppWordEP), text(mine, R.id.YiJian));
        type(mine, R.id.EnName, "Bo Bo Bookshop");
        save(mine, TRADE_2, "saved");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.FixUseSucc).getVisibility());
        click(mine, R.id.FixUseBack);
        // Going back from the success panel returns MyUseUped as the DoAction.
        assertEquals("MyUseUped", shadowOf(mine).getResultIntent().getStringExtra("DoAction"));

        // A new screen with the same intent reloads the saved name from the server, and the
        // original name is then saved back.
        myuse again = open(myuse.class, mine.getIntent());
        waitFor("the saved app", () -> text(again, R.id.EnName).equals("Bo Bo Bookshop"));
        type(again, R.id.EnName, "Bo Bo Books");
        save(again, TRADE_2, "saved");
        assertEquals(View.VISIBLE, again.findViewById(R.id.FixUseSucc).getVisibility());
    }

    @Test
    public void missingOrWrongPasswordAndNoChangeAreRefused() {
        myuse mine = openMyApp("09450000006", "Login#6");
        assertEquals(string(R.string.AppWordEO), text(mine, R.id.YiJian));
        click(mine, R.id.DoChgMyUse);
        // Without a password, AppWord8Y shows at once, before any server call.
        assertEquals(string(R.string.AppWord8Y), text(mine, R.id.MyuseMemo));
        String wrong = string(R.string.AppWord11) + string(R.string.AppWord42) + string(R.string.AppWord88) + string(R.string.AppWord30);
        save(mine, "000000", wrong);
        // The test expects AppWordBD for this attempt, with no field edited, and the success panel
        // never shows.
        save(mine, "666666", string(R.string.AppWord11) + string(R.string.AppWordBD) + string(R.string.AppWord30));
        assertEquals(View.GONE, mine.findViewById(R.id.FixUseSucc).getVisibility());
    }
}
