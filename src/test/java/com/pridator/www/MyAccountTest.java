/*
 * Exercises the myact account screen and the screens it opens. It checks each link's target class
 * and request code, and the headnic editor for nickname and avatar, including its upload and its
 * rejected inputs. It also covers the myinfo form: loading, the date picker, saving and the field
 * checks. State digits written with SaveNormalInfo choose what the account screen shows, and
 * results return to myact through handBack.
 */
package com.pridator.www;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen, avatar and nickname (headnic), personal info (myinfo). */
public class MyAccountTest extends WalletTestBase {
    @Test
    public void accountScreenShowsTheUserItsNoticesAndOpensItsScreens() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        // state digits of an account with info unfilled, identity refused, card and passwords pending
        thisapp.SaveNormalInfo(wallet, 2, "1200100");
        click(wallet, R.id.BotMenuD);
        myact me = follow(wallet, myact.class);
        // Name and mobile share one view, separated by whitespace.
        assertTrue(text(me, R.id.AboutMe).matches("Aung\\s+09250000001"));
        assertEquals(View.VISIBLE, me.findViewById(R.id.InfoState).getVisibility());
        assertEquals(string(R.string.AppWordDH), text(me, R.id.IdState));
        assertEquals(string(R.string.AppWordDL), text(me, R.id.BankState));
        assertEquals(string(R.string.AppWordDO), text(me, R.id.PwdSugest));

        // Each pair is a view and the request code its click uses; screens holds the matching
        // target class at the same index.
        int[][] links = {{R.id.MyHeadB, 20}, {R.id.AboutMe, 20}, {R.id.GeRenInfo, 10}, {R.id.ActSafeInfo, 22},
                {R.id.MySetting, 26}, {R.id.ActSetArea, 26}};
        Class<?>[] screens = {headnic.class, headnic.class, myinfo.class, safe.class, setting.class, setting.class};
        for (int i = 0; i < links.length; i++) {
            click(me, links[i][0]);
            started(me, screens[i].asSubclass(android.app.Activity.class));
            // Each click queues a start for result, which is checked for both its class and its
            // request code.
            assertEquals(links[i][1], shadowOf(me).getNextStartedActivityForResult().requestCode);
        }
        click(me, R.id.ShengFen);
        // ShengFen only shows a toast and starts nothing.
        assertEquals(string(R.string.AppWord45), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(me).getNextStartedActivity());
    }

    @Test
    public void nicknameAloneIsSavedThenAGalleryAvatarIsUploadedAndServed() throws Exception {
        myact me = openAccount("09450000006", "Login#6");
        click(me, R.id.AboutMe);
        Intent request = started(me, headnic.class);
        headnic nick = open(headnic.class, request);
        // Only the nickname changes in this first save; the avatar is left as it is.
        type(nick, R.id.NewNick, "Phyo Shop Two");
        click(nick, R.id.SaveHead);
        // SaveHead is disabled while the save runs and enabled again when it ends.
        waitFor("the nickname", () -> nick.findViewById(R.id.SaveHead).isEnabled());
        // AppWordCR marks a finished save, and a further SaveHead click then closes the screen.
        assertEquals(string(R.string.AppWordCR), text(nick, R.id.CurTitle));
        click(nick, R.id.SaveHead);
        // handBack delivers headnic's result to myact, which redraws the name.
        handBack(me, request, nick);
        assertTrue(text(me, R.id.AboutMe).startsWith("Phyo Shop Two"));

        // the server keeps it: the next login greets with it; then a new avatar and the old name
        mywallet wallet = logIn("09450000006", "Login#6");
        assertTrue(text(wallet, R.id.SomeMemo).contains("Phyo Shop Two"));
        click(wallet, R.id.BotMenuD);
        me = follow(wallet, myact.class);
        // With storage permission already granted, tapping the avatar goes straight to the picker
        // instead of asking.
        shadowOf(me.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(me, R.id.MyHeadB);
        request = started(me, headnic.class);
        headnic head = open(headnic.class, request);
        click(head, R.id.MyHead);
        ShadowActivity.IntentForResult pick = shadowOf(head).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // 19 is the request code for the gallery pick, unlike 18 for the permission request.
        assertEquals(19, pick.requestCode);
        File picture = File.createTempFile("gallery", ".png");
        picture.deleteOnExit();
        // A 64 by 64 PNG with a filled square is written to a temp file and returned as the picked
        // image.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 40, 40);
        ImageIO.write(image, "png", picture);
        // The result carries the file's URI in the way a picker returns it.
        shadowOf(head).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        type(head, R.id.NewNick, "Phyo Shop");
        click(head, R.id.SaveHead);
        waitFor("the upload", () -> head.findViewById(R.id.SaveHead).isEnabled());
        assertEquals(string(R.string.AppWordCR), text(head, R.id.CurTitle));
        // The uploaded avatar is kept as the user id plus .webp in the app's headlogo folder, and
        // the served copy must match it byte for byte.
        File local = new File(head.getExternalFilesDir("headlogo"), "100000006.webp");
        try (InputStream served = new URL("http://head.payapp.example:82/head/100000006.webp").openStream()) {
            assertArrayEquals(Files.readAllBytes(local.toPath()), served.readAllBytes());
        }
        click(head, R.id.SaveHead);
        handBack(me, request, head);
        // The nickname changed back to Phyo Shop in the same save as the avatar.
        assertTrue(text(me, R.id.AboutMe).matches("Phyo Shop\\s+09450000006"));
    }

    @Test
    public void unchangedOrEmptyNicknameAndARefusedGalleryShowTheirMessages() {
        myact me = openAccount(MOBILE_1, LOGIN_1);
        click(me, R.id.AboutMe);
        headnic head = follow(me, headnic.class);
        click(head, R.id.SaveHead);
        // Saving with the current nickname and no new avatar shows AppWordCQ, and an empty
        // nickname shows AppWordCP.
        assertEquals(string(R.string.AppWordCQ), text(head, R.id.CurTitle));
        type(head, R.id.NewNick, "");
        click(head, R.id.SaveHead);
        assertEquals(string(R.string.AppWordCP), text(head, R.id.CurTitle));

        click(head, R.id.MyHead);
        ShadowActivity.PermissionsRequest asked = shadowOf(head).getLastRequestedPermission();
        assertEquals(18, asked.requestCode);
        shadowOf(head).getNextStartedActivity(); // the permission dialog
        // Denying the permission shows AppWordD8 and opens no picker.
        head.onRequestPermissionsResult(18, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.AppWordD8), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(head).getNextStartedActivity());
    }

    private static myinfo openInfo(myact me) {
        click(me, R.id.GeRenInfo);
        myinfo info = follow(me, myinfo.class);
        // The form loads its values asynchronously; a non-empty name means they have arrived.
        waitFor("the personal info", () -> !text(info, R.id.MyName).isEmpty());
        return info;
    }

    @Test
    public void personalInfoLoadsTakesAPickedDateAndIsSaved() {
        mywallet wallet = logIn(MOBILE_2, LOGIN_2);
        thisapp.SaveNormalInfo(wallet, 2, "1310210"); // personal info not filled yet
        click(wallet, R.id.BotMenuD);
        myact me = follow(wallet, myact.class);
        // The state digits written above mark the info as unfilled, so the account screen shows
        // the InfoState notice.
        assertEquals(View.VISIBLE, me.findViewById(R.id.InfoState).getVisibility());
        click(me, R.id.GeRenInfo);
        Intent request = started(me, myinfo.class);
        myinfo info = open(myinfo.class, request);
        waitFor("the personal info", () -> !text(info, R.id.MyName).isEmpty());
        assertEquals("Bo Bo Win", text(info, R.id.MyName));
        assertEquals("09790000002", text(info, R.id.ContacTel));
        // Sex and id type are loaded from the stored info, both as option B.
        assertTrue(((RadioButton) info.findViewById(R.id.MySexB)).isChecked());
        assertTrue(((RadioButton) info.findViewById(R.id.IdTypeB)).isChecked());
        // The address differs from run to run, so the reload at the end proves it was saved.
        String address = "No. " + (System.nanoTime() % 1000) + ", 35th Street, Mandalay";
        type(info, R.id.GoodsAddress, address);
        String born = text(info, R.id.MyBirthday);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a phone zone behind GMT+6:30
        try {
            // Only the opening of the picker runs in UTC; the stored birthday must still come up
            // as the same day although that zone is behind GMT+6:30.
            click(info, R.id.MyBirthday);
        } finally {
            TimeZone.setDefault(zone);
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker day = picker.getDatePicker();
        // DatePicker months are zero-based, hence the + 1.
        assertEquals(born, String.format("%d-%02d-%02d", day.getYear(), day.getMonth() + 1, day.getDayOfMonth()));
        // Month 0 is January, so the field should read 1989-01-05.
        picker.updateDate(1989, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the date listener run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1989-01-05", text(info, R.id.MyBirthday));
        type(info, R.id.InfoPass, TRADE_2);
        click(info, R.id.DoChgInfo);
        waitFor("the save", () -> info.findViewById(R.id.FixInfoSucc).getVisibility() == View.VISIBLE);
        click(info, R.id.FixInfoBack);
        handBack(me, request, info);
        // A saved form removes the unfilled notice.
        assertEquals(View.GONE, me.findViewById(R.id.InfoState).getVisibility());

        myinfo again = openInfo(me);
        assertEquals(address, text(again, R.id.GoodsAddress));
        assertEquals("1989-01-05", text(again, R.id.MyBirthday));
    }

    @Test
    public void personalInfoChecksItsFieldsAndTheTradePassword() {
        myinfo info = openInfo(openAccount(MOBILE_1, LOGIN_1));
        int[] fields = {R.id.MyName, R.id.ContacTel, R.id.GoodsAddress, R.id.PersonId};
        String[] bad = {"", "0925", "Yangon", "1234"};
        int[] messages = {R.string.AppWord8M, R.string.AppWord8N, R.string.AppWord8O, R.string.AppWord8P};
        // Each field in turn gets a bad value, shows its own toast, and is then restored so the
        // next check can reach its field.
        for (int i = 0; i < fields.length; i++) {
            String good = text(info, fields[i]);
            type(info, fields[i], bad[i]);
            click(info, R.id.DoChgInfo);
            assertEquals(string(messages[i]), ShadowToast.getTextOfLatestToast());
            type(info, fields[i], good);
        }
        click(info, R.id.DoChgInfo);
        // With every field valid, the missing trade password is reported next, and 000000 gets
        // AppWord8R.
        assertEquals(string(R.string.AppWord8Q), ShadowToast.getTextOfLatestToast());
        type(info, R.id.InfoPass, "000000");
        click(info, R.id.DoChgInfo);
        assertEquals(string(R.string.AppWord8R), ShadowToast.getTextOfLatestToast());

        // a company: its id type follows, and the date is its founding date
        click(info, R.id.MySexD);
        // Choosing MySexD also selects id type D.
        assertTrue(((RadioButton) info.findViewById(R.id.IdTypeD)).isChecked());
        type(info, R.id.MyBirthday, "12/04/1990");
        click(info, R.id.DoChgInfo);
        // A founding date in day/month/year form is refused with a message that names the field.
        assertEquals(string(R.string.AppWord8T).replace("XXX", string(R.string.AppWordB1)), ShadowToast.getTextOfLatestToast());
        type(info, R.id.MyBirthday, "1990-04-12");
        click(info, R.id.DoChgInfo);
        String wrong = string(R.string.AppWord11) + string(R.string.AppWord2M) + string(R.string.AppWord30);
        // A well-formed form reaches the server, which rejects the trade password.
        waitFor("the wrong-password message", () -> text(info, R.id.InfoMemo).equals(wrong));
    }
}
