/*
 * Tests message delivery and the message screen with two accounts in one process. Account 2 pays
 * account 1, and the tuisong service polls, posts notifications and files records in unread.msg.
 * servicemsg then lists the messages, files them as read, and opens details, copies logs or takes
 * a reply. Each logIn overwrites the static session in sharedata, so the tests save and restore it
 * to act as a chosen phone.
 */
package com.pridator.www;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service brings messages in, the message screen shows and answers them. */
public class MessagesTest extends WalletTestBase {
    /** Account 2 logs in and pays account 1 through the transfer screen. */
    private static void twoPaysOne(String amount) {
        // Logging in here replaces the shared session with account 2's.
        transfer(logIn(MOBILE_2, LOGIN_2), MOBILE_1, amount, TRADE_2);
    }

    private static List<Notification> notices(Context context) {
        // Robolectric's shadow keeps every notification posted during the test.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static View row(servicemsg screen, String text) {
        ListView list = screen.findViewById(R.id.MsgList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.OneMsgtext).equals(text)) {
                // Clicking the row is part of the lookup, so callers get a row that is already
                // opened.
                list.performItemClick(row, i, 0);
                return row;
            }
        }
        throw new AssertionError("no message " + text);
    }

    @Test
    public void pushServicePostsNoticesFilesMessagesAndAcknowledgesThem() {
        twoPaysOne("122");
        // Records queued for account 1 are CRLF lines, so this is how many messages wait for it.
        int waiting = queued("100000001").split("\r\n").length;
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        // Account 1's session, kept so it can be restored after account 2 logs in.
        String[] phone = {sharedata.SessionData, sharedata.NormalInfo};
        // The messages waiting at login are counted once, as the service delivers them.
        poll("Received 122 Ks");
        // Slot 0 of GetNewTuiSong is the unread count; further down, slot 2 is the balance and
        // slot 3 is the latest text.
        assertEquals(String.valueOf(waiting), thisapp.GetNewTuiSong()[0]);
        assertEquals(waiting, notices(wallet).size());
        String[] before = thisapp.GetNewTuiSong();
        twoPaysOne("123");
        // Back on account 1's phone, whose service polls while account 2 paid from another phone.
        sharedata.SessionData = phone[0];
        sharedata.NormalInfo = phone[1];
        // The service state is set back to the snapshot, so the next poll adds only the new
        // payment.
        sharedata.ServiceData = myfunctions.SunnyJoin("\t", before);
        String paid = "Received 123 Ks from Bo Bo (09790000002)";
        tuisong service = poll(paid);
        // The balance grows by exactly the amount; for example, 1000 before gives 1123 after.
        String balance = String.valueOf(Long.parseLong(before[2]) + 123);
        String[] after = thisapp.GetNewTuiSong();
        assertEquals(balance, after[2]);
        assertEquals(paid, after[3]);
        List<Notification> notices = notices(service);
        assertEquals(String.valueOf(waiting + 1), after[0]);
        assertEquals(waiting + 1, notices.size());
        // The payment's notification is picked by its text, since the earlier notices are still
        // posted.
        Notification last = notices.stream().filter(n -> paid.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().get();
        assertEquals("Account: +123 / Balance: " + balance, last.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The unread record keeps the text as a tab-delimited field.
        assertTrue(myfunctions.ReadInsideFile(service, "unread.msg").contains("0\t" + paid + "\t"));
        click(wallet, R.id.FuwuTixing);
        follow(wallet, servicemsg.class);
        // Opening the message screen resets the unread count.
        assertEquals("0", thisapp.GetNewTuiSong()[0]);

        // Started as Android starts it, the service's polling timer stops when it is destroyed.
        timersEnd("the service's timer to stop", () -> Robolectric.buildService(tuisong.class).create().startCommand(0, 1),
                ServiceController::destroy);
    }

    @Test
    public void messagesListUnreadFirstAreFiledAsReadAndOpenTheirDetailOrClipboard() {
        twoPaysOne("124");
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        poll("Received 124 Ks");
        // Saves a program log, which the message screen lists like any other message.
        thisapp.SaveDebug(wallet, "first log\nline two");
        String balance = thisapp.GetAvialBalance();
        click(wallet, R.id.FuwuTixing);
        servicemsg box = follow(wallet, servicemsg.class);
        assertEquals("0", thisapp.GetNewTuiSong()[0]);
        // Opening the screen leaves the balance as it was, clears the notifications and moves the
        // unread records into readed.msg.
        assertEquals(balance, thisapp.GetAvialBalance());
        assertTrue(notices(box).isEmpty());
        assertEquals("", myfunctions.ReadInsideFile(box, "unread.msg"));
        assertTrue(myfunctions.ReadInsideFile(box, "readed.msg").contains("Received 124 Ks"));

        View log = row(box, "first log\nline two");
        assertEquals(View.VISIBLE, log.findViewById(R.id.IsNewMsg).getVisibility());
        ClipboardManager clip = (ClipboardManager) box.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking a log copies it to the clipboard, with the user id line just before its text.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\nUsrId=100000001\nfirst log\nline two"));

        View money = row(box, "Received 124 Ks from Bo Bo (09790000002)");
        Intent request = started(box, detail.class);
        // A row keeps what its click opens: AboutClick is 0- followed by the order id put in the
        // detail request.
        assertEquals(text(money, R.id.AboutClick), "0-" + request.getStringExtra("OrderId"));
        detail shown = open(detail.class, request);
        waitFor("the detail", () -> shown.findViewById(R.id.DetailGot).getVisibility() == View.VISIBLE);
        assertEquals("+124", text(shown, R.id.CurChange));

        // A new message comes first, marked new; the earlier ones follow as read.
        thisapp.SaveDebug(wallet, "second log");
        servicemsg again = open(servicemsg.class, new Intent());
        ListView list = again.findViewById(R.id.MsgList);
        // Messages read on an earlier visit lose their new mark; the log saved since then comes
        // first and keeps it.
        View first = list.getAdapter().getView(0, null, list), next = list.getAdapter().getView(1, null, list);
        assertEquals("second log", text(first, R.id.OneMsgtext));
        assertEquals(View.VISIBLE, first.findViewById(R.id.IsNewMsg).getVisibility());
        assertEquals("first log\nline two", text(next, R.id.OneMsgtext));
        assertEquals(View.GONE, next.findViewById(R.id.IsNewMsg).getVisibility());
    }

    @Test
    public void conversationShowsItsThreadAndTakesTheAgentsReply() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        click(wallet, R.id.BotMenuC);
        zxkf ask = follow(wallet, zxkf.class);
        // nanoTime makes the text unique, so rows found by exact text belong to this run.
        String question = "Where is my top-up " + System.nanoTime() + "?";
        type(ask, R.id.AskMsg, question);
        // Asking requires the trade password.
        type(ask, R.id.AskPass, TRADE_1);
        click(ask, R.id.SubMyASk);
        waitFor("the question", () -> ask.findViewById(R.id.QustionSucc).getVisibility() == View.VISIBLE);

        mywallet agent = logIn("09850000007", "Login#7");
        poll(question);
        click(agent, R.id.FuwuTixing);
        servicemsg box = follow(agent, servicemsg.class);
        row(box, question);
        // Opening a question shows the reply area, and an empty reply is refused with the
        // AppWordBR toast.
        assertEquals(View.VISIBLE, box.findViewById(R.id.HuiFuArea).getVisibility());
        click(box, R.id.SubHuiFu);
        assertEquals(string(R.string.AppWordBR), ShadowToast.getTextOfLatestToast());

        String reply = "It is on its way " + System.nanoTime();
        type(box, R.id.HuiMsg, reply);
        click(box, R.id.SubHuiFu);
        waitFor("the reply", () -> string(R.string.AppWordBM).equals(ShadowToast.getTextOfLatestToast()));
        ListView thread = box.findViewById(R.id.MsgList);
        View last = thread.getAdapter().getView(thread.getAdapter().getCount() - 1, null, thread);
        assertEquals(reply, text(last, R.id.OneMsgtext));
        // The reply is queued for the asker as a record whose first field is 3.
        assertTrue(queued("100000001").contains("3\t" + reply + "\t"));

        String second = "Thanks for waiting " + System.nanoTime();
        type(box, R.id.HuiMsg, second);
        click(box, R.id.SubHuiFu);
        // The toast text would not change for a second reply, so the wait watches the asker's
        // queue instead.
        waitFor("the second reply", () -> queued("100000001").contains("3\t" + second + "\t"));
        // Opened again, the thread keeps the question and both replies.
        servicemsg again = open(servicemsg.class, new Intent());
        row(again, question);
        ListView kept = again.findViewById(R.id.MsgList);
        // The thread holds the question and both replies, in that order.
        assertEquals(3, kept.getAdapter().getCount());
        assertEquals(second, text(kept.getAdapter().getView(2, null, kept), R.id.OneMsgtext));
    }
}
