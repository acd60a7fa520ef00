/*
 * Tests money moving between two accounts by codes. The payer opens paybill, waits for the pay
 * key, gives the amount and trade password, and gets a showewm screen with a pay code. The payee
 * scans that code in its own wallet, which opens the cashier, and charges an amount. Helpers
 * decode the shown images with ZXing and chain the paybill and cashier steps. The tests compare
 * balances before and after, and check refusals of bad input and of a code whose screen has
 * already been left.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The receive code, the pay code and the cashier that charges it (esyt.asp). */
public class CodesTest extends WalletTestBase {
    /**
     * Copies the ImageView's bitmap into ARGB pixels and lets ZXing try every supported format, so
     * one helper reads both the QR code and the barcode.
     */
    private static String decode(Activity screen, int id) throws Exception {
        Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Opens paybill from the wallet, waits for the pay key (zfsq) and enters the amount. */
    private static paybill payBill(mywallet wallet, String amount) {
        click(wallet, R.id.PayAnother);
        paybill bill = follow(wallet, paybill.class);
        waitFor("the pay key", () -> bill.findViewById(R.id.DoPayBill).isEnabled());
        type(bill, R.id.BillAmt, amount);
        // Callers type the trade password and tap again afterwards.
        click(bill, R.id.DoPayBill);
        return bill;
    }

    /** The cashier screen that account 2's scanned pay code opens, with the amount typed and sent. */
    private static shouyintai charge(mywallet wallet, String code, String amount) {
        scan(wallet, Activity.RESULT_OK, code);
        shouyintai cashier = follow(wallet, shouyintai.class);
        // The cashier names the code's owner: AppWord7P with XXX replaced by account 2's mobile.
        assertEquals(string(R.string.AppWord7P).replace("XXX", MOBILE_2), text(cashier, R.id.ShouMemo));
        type(cashier, R.id.ShouAmount, amount);
        click(cashier, R.id.DoShou);
        return cashier;
    }

    @Test
    public void receiveCodeIsShownAsQrAndBarcode() throws Exception {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        click(wallet, R.id.ShouKuan);
        Intent request = started(wallet, showewm.class);
        // "+" marks a receive code. The pay code later gets "-".
        assertEquals("+", request.getStringExtra("EwmType"));
        String code = request.getStringExtra("EwmCode");
        // A receive code is exactly 14 digits.
        assertTrue(code.matches("\\d{14}"));
        showewm shown = open(showewm.class, request);
        assertEquals(string(R.string.AppWord6V), text(shown, R.id.SaoMaMemo));
        assertEquals(code, decode(shown, R.id.FirstEWM));
        assertEquals(code, decode(shown, R.id.FirstTXM));
    }

    @Test
    public void payCodeIsChargedAtTheCashierThenClosed() {
        sharedata.NormalInfo = "";
        mywallet payer = logIn(MOBILE_2, LOGIN_2);
        // Read right after the payer's login, before the payee's login.
        long payerBefore = Long.parseLong(thisapp.GetAvialBalance());
        paybill bill = payBill(payer, "80");
        type(bill, R.id.BillPass, TRADE_2);
        click(bill, R.id.DoPayBill);
        Intent request = started(bill, showewm.class);
        assertEquals("-", request.getStringExtra("EwmType"));
        showewm shown = open(showewm.class, request);
        assertEquals(string(R.string.AppWord6U), text(shown, R.id.SaoMaMemo));

        mywallet payee = logIn(MOBILE_1, LOGIN_1);
        long payeeBefore = Long.parseLong(thisapp.GetAvialBalance());
        shouyintai cashier = charge(payee, request.getStringExtra("EwmCode"), "80");
        // Example: with a balance of 1000 before, the text is AppWord6Z filled with the payer's
        // mobile and 80, then AppWord70 with 1080, led by an ideographic space.
        String done = "　" + string(R.string.AppWord6Z).replace("XXX", MOBILE_2).replace("YYY", "80") + "，"
                + string(R.string.AppWord70).replace("XXX", String.valueOf(payeeBefore + 80));
        waitFor("the charge", () -> text(cashier, R.id.ShouSuccMemo).equals(done));

        // The payer's code screen detects the charge by its own polling while the cashier works.
        waitFor("the code to show as used", () -> shown.findViewById(R.id.EwmUsed).getVisibility() == View.VISIBLE);
        assertEquals("　　" + string(R.string.AppWord6S).replace("XXX", "80").replace("YYY", "Aung"), text(shown, R.id.UsedMemo));
        shown.onBackPressed();
        // Hands the code screen's result back to paybill, then paybill's to the wallet, after
        // which the wallet shows the balance lowered by 80.
        handBack(bill, request, shown);
        handBack(payer, bill.getIntent(), bill);
        waitFor("the payer's new balance", () -> text(payer, R.id.AvailBal).equals(String.valueOf(payerBefore - 80)));
    }

    @Test
    public void payCodeAndCashierRefuseBadAmountsWrongPasswordAndClosedCodes() {
        sharedata.NormalInfo = "";
        mywallet payer = logIn(MOBILE_2, LOGIN_2);
        String payerBefore = thisapp.GetAvialBalance();
        paybill bill = payBill(payer, "abc");
        assertEquals(string(R.string.AppWord6R), text(bill, R.id.BillMemo));
        type(bill, R.id.BillAmt, "50");
        click(bill, R.id.DoPayBill);
        type(bill, R.id.BillPass, "999999");
        click(bill, R.id.DoPayBill);
        waitFor("the wrong-password message", () -> text(bill, R.id.BillMemo).equals(sorry(R.string.AppWord2M)));
        type(bill, R.id.BillPass, TRADE_2);
        click(bill, R.id.DoPayBill);
        Intent request = started(bill, showewm.class);
        String code = request.getStringExtra("EwmCode");

        mywallet payee = logIn(MOBILE_1, LOGIN_1);
        // An empty amount is refused on the screen with AppWord7Q.
        shouyintai cashier = charge(payee, code, "");
        assertEquals(string(R.string.AppWord7Q), text(cashier, R.id.ShouMemo));
        // A fractional amount such as 1.5 is refused with AppWord7A.
        type(cashier, R.id.ShouAmount, "1.5");
        click(cashier, R.id.DoShou);
        assertEquals(string(R.string.AppWord7A), text(cashier, R.id.ShouMemo));
        // 60 is above the 50 the code was issued for, and is refused with AppWordBV after the
        // request returns.
        type(cashier, R.id.ShouAmount, "60");
        click(cashier, R.id.DoShou);
        waitFor("the too-much message", () -> text(cashier, R.id.ShouSuccMemo).equals("　" + sorry(R.string.AppWordBV)));

        // A second cashier, opened while the code is still open and used only after the code
        // screen has been left.
        shouyintai late = charge(payee, code, "");
        // Left before the code was used: the screen's status polling stops with it.
        ActivityController<showewm> screen = timersEnd("the code screen's timer to stop",
                () -> Robolectric.buildActivity(showewm.class, request).setup(), shown -> {
                    shown.get().onBackPressed();
                    shown.destroy();
                });
        // With the code screen gone and its result handed back, a new scan and the earlier cashier
        // are both refused.
        handBack(bill, request, screen.get());
        handBack(payer, bill.getIntent(), bill);
        scan(payee, Activity.RESULT_OK, code);
        waitFor("the closed-code message", () -> text(payee, R.id.SomeMemo).equals(sorry(R.string.AppWord1Z)));
        type(late, R.id.ShouAmount, "50");
        click(late, R.id.DoShou);
        waitFor("the closed-pay-code message", () -> text(late, R.id.ShouSuccMemo).equals("　" + sorry(R.string.AppWord7G)));
        // None of the refused attempts moved money, so the payer's balance equals the value read
        // after login.
        waitFor("the payer's balance", () -> text(payer, R.id.AvailBal).equals(payerBefore));
    }
}
