/*
 * Drives the customer service screen with account 2, reached from the wallet's bottom menu. One
 * test sends a question with the trade password and checks that it heads the message list and is
 * stored as read. The other walks through the messages for an empty question, an empty password
 * and a wrong password, and checks that the submit button is enabled again after the
 * wrong-password reply and that no unread message is left.
 */
package com.pridator.www;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A question to the customer service, from the bottom menu; it joins the messages. */
public class AskServiceTest extends WalletTestBase {
    private static zxkf openAsk() {
        mywallet wallet = logIn(MOBILE_2, LOGIN_2);
        click(wallet, R.id.BotMenuC);
        return follow(wallet, zxkf.class);
    }

    @Test
    public void questionIsSentAndJoinsTheMessages() {
        zxkf ask = openAsk();
        click(ask, R.id.KfTypeE);
        // nanoTime makes each run's question distinct, so the match below finds this run's message
        // rather than an older one.
        String question = "Where is my top-up " + System.nanoTime() + "?";
        // The newline is stored as "|", which is what the pattern below expects.
        type(ask, R.id.AskMsg, question + "\nThanks");
        type(ask, R.id.AskPass, TRADE_2);
        click(ask, R.id.SubMyASk);
        waitFor("the answer", () -> ask.findViewById(R.id.QustionSucc).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ask.findViewById(R.id.BeforeKf).getVisibility());

        ask.onBackPressed();
        mywallet wallet = follow(ask, mywallet.class);
        click(wallet, R.id.FuwuTixing);
        servicemsg messages = follow(wallet, servicemsg.class);
        ListView list = messages.findViewById(R.id.MsgList);
        // The newest message sits at position 0.
        String line = ((OneMsg) list.getAdapter().getItem(0)).getMsgDetail();
        // The own message gets its own id (a time in ms), so that a later one does not replace it.
        assertTrue(line, line.matches("6\t" + Pattern.quote(question) + "\\|Thanks\t[1-9]\\d{12}\t12\t-100000007\t.*"));
        assertTrue(myfunctions.ReadInsideFile(messages, "readed.msg").contains(question));
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirMessages() {
        zxkf ask = openAsk();
        click(ask, R.id.SubMyASk);
        assertEquals(string(R.string.AppWord9Q), ShadowToast.getTextOfLatestToast());
        type(ask, R.id.AskMsg, "Hello");
        click(ask, R.id.SubMyASk);
        assertEquals(string(R.string.AppWordCB), ShadowToast.getTextOfLatestToast());

        type(ask, R.id.AskPass, "999999");
        click(ask, R.id.SubMyASk);
        String wrong = string(R.string.AppWord11) + string(R.string.AppWord2M) + string(R.string.AppWord30);
        waitFor("the wrong-password message", () -> text(ask, R.id.QustionMemo).equals(wrong));
        assertTrue(ask.findViewById(R.id.SubMyASk).isEnabled());
        // A refused question leaves unread.msg empty.
        assertEquals("", myfunctions.ReadInsideFile(ask, "unread.msg"));
    }
}
