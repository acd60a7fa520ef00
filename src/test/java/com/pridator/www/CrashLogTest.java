/*
 * Checks the crash path from start to finish. A recording handler is set as the default, and the
 * application's onCreate then puts CrashHandler back as the default. An exception thrown on a
 * worker thread reaches the recording handler, and the crash is saved as the last record of
 * unread.msg and as the first item on the message screen. The default handler is restored in
 * finally, so later tests see CrashHandler again.
 */
package com.pridator.www;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** An uncaught exception is kept as a program-log message, then goes to the previous handler. */
public class CrashLogTest extends WalletTestBase {
    @Test
    public void uncaughtExceptionIsSavedAsProgramLogAndHandedOn() throws InterruptedException {
        logIn(MOBILE_1, LOGIN_1);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // CrashHandler is already the default here, and restoring before in finally leaves it so
        // for the tests that follow.
        assertSame(CrashHandler.getInstance(), before);
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // A previous handler present when the application starts (its onCreate installs CrashHandler).
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            ((sharedata) RuntimeEnvironment.getApplication()).onCreate();
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            IllegalStateException crash = new IllegalStateException("crash\ton a worker");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // join waits for the handler to run and makes the worker's add to handedOn visible to
            // this thread before the size is read.
            worker.join();
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String[] lines = myfunctions.ReadInsideFile(RuntimeEnvironment.getApplication(), "unread.msg").split("\r\n");
        // Records are CRLF lines with tab-separated fields; the -1 limit keeps trailing empty
        // fields, so the field indexes stay fixed.
        String[] saved = lines[lines.length - 1].split("\t", -1);
        assertEquals("5", saved[0]);
        assertEquals("11", saved[3]);
        assertEquals("Program log:", saved[6]);

        servicemsg messages = open(servicemsg.class, new Intent());
        ListView list = messages.findViewById(R.id.MsgList);
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Program log:", text(item, R.id.OneMsgTitle));
        assertEquals("UsrId=100000001", text(item, R.id.OneMsgData));
        // The tab inside the exception message comes out as a space, so the stored text cannot
        // split its record; the stack trace follows after the newline.
        assertTrue(text(item, R.id.OneMsgtext).startsWith("java.lang.IllegalStateException: crash on a worker\n"));
        assertTrue(text(item, R.id.OneMsgtext).contains("CrashLogTest"));
    }

}
