/*
 * Checks the wallet home screen mywallet after login. It covers the greeting and balance, and the
 * eye toggle that hides the balance and keeps that choice in NormalInfo. It also covers balance
 * and badge updates pushed through sharedata.ServiceData, and the reload after the service-message
 * screen returns. The remaining checks cover the entries that only show a toast, and the update
 * dialog shown when the Bbkz extra names a newer version. The badge is read by reflection from
 * mywallet's mBadgeView field.
 */
package com.pridator.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet home screen. */
public class WalletHomeTest extends WalletTestBase {
    /** The badge the wallet binds over FuwuTixing (drawn in the overlay, so read from the screen's field). */
    private static View badge(mywallet wallet) throws Exception {
        Field field = mywallet.class.getDeclaredField("mBadgeView");
        // The field is private, so access must be opened before it can be read.
        field.setAccessible(true);
        return (View) field.get(wallet);
    }

    @Test
    public void homeShowsGreetingBalanceEyeBadgeAndRefreshes() throws Exception {
        // NormalInfo is cleared so the eye setting starts from a fresh login, with the balance
        // shown.
        sharedata.NormalInfo = "";
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        String balance = thisapp.GetAvialBalance();
        assertTrue(text(wallet, R.id.SomeMemo).startsWith(string(R.string.AppWordDR) + "【Aung】"));
        assertEquals(balance, text(wallet, R.id.AvailBal));

        click(wallet, R.id.EyeBigArea);
        assertEquals("*****", text(wallet, R.id.AvailBal));
        // Field 1 of NormalInfo holds the eye state: "0" after hiding, "1" after showing again.
        assertEquals("0", thisapp.ReadSomeInfo(wallet, "NormalInfo", "").split("\t")[1]);
        // A second wallet screen reads the hidden state back from stored info.
        mywallet again = open(mywallet.class, new Intent());
        assertEquals("*****", text(again, R.id.AvailBal));
        click(again, R.id.EyeBigArea);
        assertEquals(balance, text(again, R.id.AvailBal));
        assertEquals("1", thisapp.ReadSomeInfo(again, "NormalInfo", "").split("\t")[1]);

        String pushed = String.valueOf(Long.parseLong(balance) + 5);
        // In ServiceData, a first field of 3 makes the badge visible and 0 hides it; the third
        // field is the balance the wallet shows.
        sharedata.ServiceData = "3\t0\t" + pushed + "\t";
        waitFor("the pushed balance", () -> text(again, R.id.AvailBal).equals(pushed));
        View badge = badge(again);
        assertEquals(View.VISIBLE, badge.getVisibility());
        sharedata.ServiceData = "0\t0\t" + pushed + "\t";
        waitFor("the badge to go", () -> badge.getVisibility() == View.GONE);

        click(again, R.id.FuwuTixing);
        // Returning RESULT_OK from servicemsg makes the wallet fetch the balance again, which
        // restores the real balance over the pushed one.
        shadowOf(again).receiveResult(started(again, servicemsg.class), Activity.RESULT_OK, null);
        waitFor("the balance from yfye", () -> text(again, R.id.AvailBal).equals(balance));
        assertEquals(balance, thisapp.GetAvialBalance());

        for (int id : new int[]{R.id.SafeOut, R.id.TranHis, R.id.SafeCenter, R.id.InfoCenter, R.id.Exchange, R.id.LiCai}) {
            // The toast record is reset so each entry's toast is checked separately.
            ShadowToast.reset();
            click(again, id);
            assertEquals(string(R.string.AppWord45), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersion() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        // The login's Bbkz starts with the app's own version 0.1.Q, so no update dialog appears.
        assertEquals("0.1.Q|0.1.A", wallet.getIntent().getStringExtra("Bbkz"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The extras match what a login passes, except that the first version is raised to 0.1.R.
        Intent newer = new Intent().putExtra("FromActivity", 3).putExtra("RzState", "0").putExtra("Bbkz", "0.1.R|0.1.A");
        mywallet offered = open(mywallet.class, newer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgraded immediately?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so the button's work runs before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.AppWordFC), ShadowToast.getTextOfLatestToast());
        // The stored DownloadId must be digits, a bar, then some more text.
        assertTrue(thisapp.ReadSomeInfo(offered, "DownloadId", "").matches("\\d+\\|.+"));
    }
}
