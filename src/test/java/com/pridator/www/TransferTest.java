/*
 * Transfers money between the two seeded accounts through the tranfermoney screen. toPayee types
 * the payee and taps DoTranfer, which first looks the payee up. DoTranfer is then tapped again for
 * the amount, again for the trade password, and once more after success to close the screen.
 * Balances are read from thisapp after fresh logins, so each login changes which account is
 * current.
 */
package com.pridator.www;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Transfer by mobile number (zcsj.asp, trsf.asp). */
public class TransferTest extends WalletTestBase {
    /** Opens the transfer screen from the wallet and looks the payee up. */
    private static tranfermoney toPayee(mywallet wallet, String mobile) {
        click(wallet, R.id.Tranfer);
        tranfermoney screen = follow(wallet, tranfermoney.class);
        type(screen, R.id.TranToMobi, mobile);
        click(screen, R.id.DoTranfer);
        // Paying your own number is refused at once, so BeforeTran never shows and waiting for it
        // would time out.
        if (!mobile.equals(MOBILE_1)) {
            waitFor("the payee lookup", () -> screen.findViewById(R.id.BeforeTran).getVisibility() == View.VISIBLE);
        }
        return screen;
    }

    @Test
    public void transferMovesBothBalances() {
        // Logs in as the payee first, only to read its starting balance.
        long payeeBefore = Long.parseLong(loginBalance(MOBILE_2, LOGIN_2));
        // Clears the stored info left by the payee's login before the payer logs in.
        sharedata.NormalInfo = "";
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        // The payer should end at its login balance minus the 100 sent.
        long payerAfter = Long.parseLong(thisapp.GetAvialBalance()) - 100;

        tranfermoney screen = toPayee(wallet, MOBILE_2);
        assertTrue(text(screen, R.id.InfoSure).contains("Bo Bo"));
        type(screen, R.id.TranAmount, "100");
        click(screen, R.id.DoTranfer);
        type(screen, R.id.TranPass, TRADE_1);
        click(screen, R.id.DoTranfer);
        // The success memo is a full-width space, AppWord5O, a full-width comma, then AppWord5N
        // with the payer's new balance in place of XXX.
        String done = "　" + string(R.string.AppWord5O) + "，" + string(R.string.AppWord5N).replace("XXX", String.valueOf(payerAfter));
        waitFor("the transfer", () -> text(screen, R.id.TranSuccMemo).equals(done));
        // A fresh login as the payee reads its new balance, which must be exactly 100 higher.
        assertEquals(String.valueOf(payeeBefore + 100), loginBalance(MOBILE_2, LOGIN_2));

        click(screen, R.id.DoTranfer);
        assertTrue(screen.isFinishing());
        // The screen's own intent is passed as the request; with the result in hand, the wallet
        // updates its shown balance.
        handBack(wallet, screen.getIntent(), screen);
        waitFor("the wallet's balance", () -> text(wallet, R.id.AvailBal).equals(String.valueOf(payerAfter)));
    }

    @Test
    public void ownNumberBadAmountLowBalanceAndWrongPasswordShowTheirMessage() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        assertEquals(string(R.string.AppWord60), text(toPayee(wallet, MOBILE_1), R.id.TranMemo));
        // one screen: each bad amount shows its message, and the corrected amount goes on
        tranfermoney screen = toPayee(wallet, MOBILE_2);
        // Each pair is a bad amount and its message: not a number, a fraction, and more than the
        // balance.
        String[][] amounts = {{"abc", string(R.string.AppWordBY)}, {"1.5", string(R.string.AppWord61)},
                {"99999999", string(R.string.AppWord39)}};
        for (String[] amount : amounts) {
            type(screen, R.id.TranAmount, amount[0]);
            click(screen, R.id.DoTranfer);
            assertEquals(amount[1], text(screen, R.id.TranMemo));
        }
        type(screen, R.id.TranAmount, "100");
        click(screen, R.id.DoTranfer);
        type(screen, R.id.TranPass, "999999");
        click(screen, R.id.DoTranfer);
        // A wrong password comes back from the server as a full-width space followed by AppWord11,
        // AppWord2M and AppWord30.
        String wrong = "　" + string(R.string.AppWord11) + string(R.string.AppWord2M) + string(R.string.AppWord30);
        waitFor("the wrong-password message", () -> text(screen, R.id.TranMemo).equals(wrong));
    }

    /** The balance the login reply gives the account. */
    private static String loginBalance(String mobile, String password) {
        logIn(mobile, password);
        return thisapp.GetAvialBalance();
    }
}
