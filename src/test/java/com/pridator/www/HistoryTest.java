/*
 * Drives the transaction history through real transfers. A transfer is made from the wallet, the
 * history is opened from the bottom menu, and rows are read by building adapter views directly.
 * The helpers wait for the asynchronous list load, so each assertion runs on the list the last
 * action produced. The tests cover the month header, the cached month file with its incremental
 * reload, the filters, and the detail as payer and payee see it.
 */
package com.pridator.www;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history from the bottom menu and a transaction's detail for both parties. */
public class HistoryTest extends WalletTestBase {
    /**
     * The list is filled asynchronously, so the adapter being set marks the end of the load.
     */
    private static tranhistory openHistory(mywallet wallet) {
        click(wallet, R.id.BotMenuB);
        tranhistory history = follow(wallet, tranhistory.class);
        waitFor("the history", () -> ((ListView) history.findViewById(R.id.TranList)).getAdapter() != null);
        return history;
    }

    private static View row(tranhistory history, int position) {
        ListView list = history.findViewById(R.id.TranList);
        // A fresh view is built on each call with no view to reuse, so row contents come straight
        // from the adapter's data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String firstId(tranhistory history) {
        // An empty result hides the list, so "" stands for no first row.
        return history.findViewById(R.id.TranList).getVisibility() == View.VISIBLE ? text(row(history, 0), R.id.OneTranId) : "";
    }

    private static detail openDetail(tranhistory history) {
        ListView list = history.findViewById(R.id.TranList);
        list.performItemClick(row(history, 0), 0, 0);
        detail shown = follow(history, detail.class);
        // DetailGot becomes visible once the detail has been fetched.
        waitFor("the detail", () -> shown.findViewById(R.id.DetailGot).getVisibility() == View.VISIBLE);
        return shown;
    }

    /** Applies the filter set by change and waits for the list it gives. */
    private static void filter(tranhistory history, Runnable change) {
        click(history, R.id.SaiXuan);
        change.run();
        // Captured before applying, so the wait can tell the new list from the old one.
        ListAdapter old = ((ListView) history.findViewById(R.id.TranList)).getAdapter();
        click(history, R.id.DoSai);
        // A result with no rows can leave the old adapter and show a memo instead, so the wait
        // also ends when the memo shows text other than AppWord5K.
        waitFor("the filtered history", () -> ((ListView) history.findViewById(R.id.TranList)).getAdapter() != old
                || history.findViewById(R.id.HistoryMemo).isShown() && !text(history, R.id.HistoryMemo).equals(string(R.string.AppWord5K)));
    }

    @Test
    public void historyShowsMonthTotalsKeepsTheMonthFileAndOpensTheDetail() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        transfer(wallet, MOBILE_2, "131", TRADE_1);
        tranhistory history = openHistory(wallet);
        View top = row(history, 0);
        assertEquals("-131", text(top, R.id.OneTranAmt));
        assertEquals("Bo Bo", text(top, R.id.OneTranMemo));
        // month looks like 20243 for March 2024: yyyyM does not pad, so the year is the first four
        // characters and the month is the rest.
        String id = text(top, R.id.OneTranId), month = myfunctions.GetNow("yyyyM", "GMT+6:30");
        // The month's records are cached in the user's folder, each id framed by pipes and
        // followed by the user id.
        assertTrue(myfunctions.GetStrFromFile(history, "history/100000001", month + ".txt", true).contains("|" + id + "|100000001|"));
        // Slot 4 of the normal info keeps the newest id seen, joined with its user id.
        assertEquals(id + "|100000001", thisapp.GetNormalInfo()[4]);
        long out = 0, in = 0;
        for (int i = 0; i < ((ListView) history.findViewById(R.id.TranList)).getAdapter().getCount(); i++) {
            String amount = text(row(history, i), R.id.OneTranAmt);
            if (amount.startsWith("-")) {
                // Outgoing amounts carry a minus sign, so subtracting them makes out a positive
                // total.
                out -= Long.parseLong(amount);
            } else {
                in += Long.parseLong(amount);
            }
        }
        // The header on the top row names the month and both totals, with an ideographic space
        // between the totals.
        assertEquals(string(R.string.AppWordE4).replace("YYYY", month.substring(0, 4)).replace("MM", month.substring(4)) + "\n"
                + string(R.string.AppWordE5) + out + "Ks\u3000" + string(R.string.AppWordE6) + in + "Ks", text(top, R.id.MonthTj));

        // The next visit asks only for what follows the cached month file and joins both.
        click(history, R.id.BotMenuA);
        mywallet back = follow(history, mywallet.class);
        transfer(back, MOBILE_2, "132", TRADE_1);
        tranhistory again = openHistory(back);
        assertEquals("-132", text(row(again, 0), R.id.OneTranAmt));
        // The earlier transfer, read from the cache, follows the one fetched after it.
        assertEquals(id, text(row(again, 1), R.id.OneTranId));
        String newest = text(row(again, 0), R.id.OneTranId);
        assertEquals(newest, openDetail(again).getIntent().getStringExtra("OrderId"));
    }

    @Test
    public void keywordTypeAndTimeFiltersNarrowTheList() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        transfer(wallet, MOBILE_2, "134", TRADE_1);
        tranhistory history = openHistory(wallet);
        String id = firstId(history);
        // Keyword matching ignores case: lowercase "bo bo" still finds the row for Bo Bo.
        filter(history, () -> type(history, R.id.KeyWordB, "bo bo"));
        assertEquals(id, firstId(history));
        filter(history, () -> type(history, R.id.KeyWordB, "zzz"));
        assertEquals(string(R.string.AppWordE2), text(history, R.id.HistoryMemo));

        // A change that starts a new filter first cancels and reopens the panel, which clears the
        // previous criteria.
        filter(history, () -> {
            click(history, R.id.CancelSai);
            click(history, R.id.SaiXuan);
            click(history, R.id.TradeTypeB);
        });
        assertEquals(id, firstId(history));
        filter(history, () -> {
            // This step keeps type B and adds an end time; picking 00:00 sets the end to 00:00:59.
            click(history, R.id.EndTime);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(0, 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertEquals("00:00:59", text(history, R.id.EndTime));
        assertTrue(!firstId(history).equals(id));
        filter(history, () -> {
            click(history, R.id.CancelSai);
            click(history, R.id.SaiXuan);
            // Type C on its own no longer lists the new transfer first.
            click(history, R.id.TradeTypeC);
        });
        assertTrue(!firstId(history).equals(id));
    }

    @Test
    public void detailShowsTheTransferToPayerAndPayee() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        transfer(wallet, MOBILE_2, "133", TRADE_1);
        detail payer = openDetail(openHistory(wallet));
        assertEquals(string(R.string.AppWord46) + MOBILE_2, text(payer, R.id.CurZhaiYao));
        assertEquals("-133", text(payer, R.id.CurChange));
        assertEquals("Bo Bo", text(payer, R.id.MoreInfo));
        String area = text(payer, R.id.DetailArea);
        // The area opens with the two labels joined and a newline, then lists each side as a name
        // followed by mobile and user id inside lenticular brackets.
        assertTrue(area, area.contains(string(R.string.AppWord4Q) + string(R.string.AppWord4G) + "\n"));
        assertTrue(area.contains(string(R.string.AppWord5H) + "Aung\u3016" + MOBILE_1 + "\uff0f100000001\u3017"));
        assertTrue(area.contains(string(R.string.AppWord5I) + "Bo Bo\u3016" + MOBILE_2 + "\uff0f100000002\u3017"));

        detail payee = openDetail(openHistory(logIn(MOBILE_2, LOGIN_2)));
        assertEquals(payer.getIntent().getStringExtra("OrderId"), payee.getIntent().getStringExtra("OrderId"));
        assertEquals(MOBILE_1 + string(R.string.AppWord4B), text(payee, R.id.CurZhaiYao));
        assertEquals("+133", text(payee, R.id.CurChange));
        assertEquals("Aung", text(payee, R.id.MoreInfo));
        // Both sides see the same area text; only the summary, the sign and the counterpart's name
        // differ.
        assertEquals(area, text(payee, R.id.DetailArea));
    }
}
