/*
 * Tops up a mobile number from the wallet's Kzcz button against the stub server, and checks the
 * price, the balance and the messages. openTopUp follows the wallet to kzcz and waits until DoKzcz
 * is enabled, which happens once the number history and prices have loaded. The first test pays
 * for another number, then runs one push poll so that number joins the history list. The second
 * test walks through the error cases on one screen, and each new input clears the error before it.
 */
package com.pridator.www;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mobile top-up from the wallet's top-up button. */
public class TopUpTest extends WalletTestBase {
    private static kzcz openTopUp(mywallet wallet) {
        click(wallet, R.id.Kzcz);
        kzcz screen = follow(wallet, kzcz.class);
        waitFor("the number history and prices", () -> screen.findViewById(R.id.DoKzcz).isEnabled());
        return screen;
    }

    @Test
    public void topUpChargesThePriceOfTheNumbersOperator() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        // The balance is a whole number, so the expected balance after the top-up is exact integer
        // arithmetic.
        long before = Long.parseLong(thisapp.GetAvialBalance());
        kzcz screen = openTopUp(wallet);
        ListAdapter numbers = ((AutoCompleteTextView) screen.findViewById(R.id.KzczMobi)).getAdapter();
        // Before any top-up the history holds only the logged-in number, shown in groups of 3, 4
        // and 4 digits.
        assertEquals(1, numbers.getCount());
        assertEquals("092 5000 0001", numbers.getItem(0));
        assertTrue(myfunctions.ReadInsideFile(screen, "history.mobi").contains(MOBILE_1));

        type(screen, R.id.KzczMobi, "09790000002");
        assertEquals("097 9000 0002", text(screen, R.id.KzczMobi));
        // AmtAB picks the 3000 amount: 3000 × 1.02 = 3060, which the memo shows as the price.
        click(screen, R.id.AmtAB);
        // operator type 2 (097, 11 digits) costs 1.02 in price group 0
        assertEquals(string(R.string.AppWord3V).replace("XXX", "09790000002").replace("YYY", "3000").replace("ZZZ", "3060"),
                text(screen, R.id.KzczMemo));
        type(screen, R.id.KzczPass, TRADE_1);
        click(screen, R.id.DoKzcz);
        waitFor("the order", () -> screen.findViewById(R.id.KzczSucc).getVisibility() == View.VISIBLE);
        // The wallet is charged the priced 3060, not the 3000 face amount.
        String after = String.valueOf(before - 3060);
        assertEquals("\u3000" + string(R.string.AppWord32) + string(R.string.AppWord5N).replace("XXX", after),
                text(screen, R.id.KzczSuccMemo));
        assertEquals(after, thisapp.GetAvialBalance());

        click(screen, R.id.KzczBack);
        // KzczBack returns the new balance to the wallet in the AvialBalance extra.
        assertEquals(after, shadowOf(screen).getResultIntent().getStringExtra("AvialBalance"));

        // The push service's notice adds the number to this phone's history.
        poll("09790000002");
        // The newly topped-up number now comes first in the history list.
        numbers = ((AutoCompleteTextView) openTopUp(wallet).findViewById(R.id.KzczMobi)).getAdapter();
        assertEquals("097 9000 0002", numbers.getItem(0));
    }

    @Test
    public void badNumberMissingPasswordTooLittleBalanceAndWrongPasswordShowTheirMessage() {
        kzcz screen = openTopUp(logIn(MOBILE_1, LOGIN_1));
        String before = thisapp.GetAvialBalance();
        // A seven-digit number fails the number check before the amount or the password is looked
        // at.
        type(screen, R.id.KzczMobi, "0911111");
        click(screen, R.id.DoKzcz);
        assertEquals(string(R.string.AppWord3W), text(screen, R.id.KzczMemo));

        type(screen, R.id.KzczMobi, "09790000002");
        // AmtBC shows the free amount field InputCzAmt.
        click(screen, R.id.AmtBC);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.InputCzAmt).getVisibility());
        // 99999999 is more than the balance, so the screen refuses it with AppWord39 without
        // contacting the server.
        type(screen, R.id.InputCzAmt, "99999999");
        click(screen, R.id.DoKzcz);
        assertEquals(string(R.string.AppWord39), text(screen, R.id.KzczMemo));

        // 1000 passes the amount checks, but the password is still empty, which gives AppWord3X.
        type(screen, R.id.InputCzAmt, "1000");
        click(screen, R.id.DoKzcz);
        assertEquals(string(R.string.AppWord3X), text(screen, R.id.KzczMemo));

        // A wrong trade password reaches the server; the refusal appears on the success panel, and
        // the balance stays the same.
        type(screen, R.id.KzczPass, "000000");
        click(screen, R.id.DoKzcz);
        waitFor("the refusal", () -> screen.findViewById(R.id.KzczSucc).getVisibility() == View.VISIBLE);
        assertEquals("\u3000" + string(R.string.AppWord11) + string(R.string.AppWord2M) + string(R.string.AppWord30)
                + string(R.string.AppWord3T), text(screen, R.id.KzczSuccMemo));
        assertEquals(before, thisapp.GetAvialBalance());
    }
}
