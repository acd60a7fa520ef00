/*
 * Checks the bottom menu on logged-in screens. With the service and history powers cleared, those
 * tabs only show a toast and stay on the wallet. With the real session, the tabs lead from wallet
 * to account, service and history and back to the wallet. Each hop opens the next screen from the
 * intent the previous tab started, so the chain stops at the first failing step.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bottom menu of mywallet, myact, zxkf and tranhistory. */
public class BottomMenuTest extends WalletTestBase {
    @Test
    public void tabsOpenTheirScreensAndHistoryAndServiceNeedTheirPower() {
        mywallet wallet = logIn(MOBILE_1, LOGIN_1);
        String session = sharedata.SessionData;
        // A session whose power flags 23 (service) and 24 (history) are '0', signed as the app signs it.
        String[] f = session.split("\t", -1);
        char[] power = f[5].toCharArray();
        // Power n sits at index n - 1, so indexes 22 and 23 clear powers 23 and 24.
        power[22] = '0';
        power[23] = '0';
        f[5] = new String(power);
        // Keeps the first ten fields plus the trailing tab and signs them again, dropping the old
        // signature.
        String head = String.join("\t", Arrays.copyOf(f, 10)) + "\t";
        sharedata.SessionData = head + myfunctions.GetMD5(head + "wtf");
        try {
            for (int tab : new int[] {R.id.BotMenuB, R.id.BotMenuC}) {
                ShadowToast.reset();
                click(wallet, tab);
                assertEquals(string(R.string.AppWord44), ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(wallet).peekNextStartedActivity());
                assertFalse(wallet.isFinishing());
            }
        } finally {
            // Puts the real session back even on failure, because the tab chain below needs it.
            sharedata.SessionData = session;
        }

        myact account = open(myact.class, tab(wallet, R.id.BotMenuD, myact.class));
        zxkf service = open(zxkf.class, tab(account, R.id.BotMenuC, zxkf.class));
        tranhistory history = open(tranhistory.class, tab(service, R.id.BotMenuB, tranhistory.class));
        tab(history, R.id.BotMenuA, mywallet.class);
    }

    /** Taps a tab: the screen it opens comes with FromActivity 2 and the current screen closes. */
    private static Intent tab(Activity screen, int id, Class<? extends Activity> opens) {
        click(screen, id);
        Intent next = started(screen, opens);
        assertEquals(2, next.getIntExtra("FromActivity", 0));
        assertTrue(screen.isFinishing());
        return next;
    }
}
