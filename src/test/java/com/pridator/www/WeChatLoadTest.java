package com.pridator.www;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Load money through WeChat from the wallet's WeChat button. */
public class WeChatLoadTest extends WalletTestBase {
    private static ActivityController<loadwx> openLoad(mywallet wallet) {
        click(wallet, R.id.LoadWx);
        ActivityController<loadwx> controller = Robolectric.buildActivity(loadwx.class, started(wallet, loadwx.class)).setup();
        waitFor("the rate", () -> text(controller.get(), R.id.WxRateMemo).equals(" 215 MMK"));
        return controller;
    }

    @Test
    public void rateConvertsBothWaysAndThePayPageHandsOverToWeChat() throws Exception {
        ActivityController<loadwx> controller = openLoad(logIn(MOBILE_1, LOGIN_1));
        loadwx screen = controller.get();
        type(screen, R.id.WxAmt, "10");
        // 10 × 215 gives 2150 MMK.
        assertEquals("2150", text(screen, R.id.InAmt));
        type(screen, R.id.InAmt, "1000");
        // 1000 / 215 = 4.651…, which is shown as 4.66, so the reverse conversion rounds up to two
        // decimal places.
        assertEquals("4.66", text(screen, R.id.WxAmt));
        type(screen, R.id.WxAmt, "10");
        click(screen, R.id.GoWxzf);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ApplyWxSucc).getVisibility());
        WebView page = screen.findViewById(R.id.GotoWxpage);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL carries uid, number, rate and amount, then a time value that changes with each
        // run, so only the prefix is compared.
        assertTrue(url, url.startsWith("https://localhost/wx/wxzf.asp?uid=100000001&sjh=09250000001&rat=215&amt=10&tim="));

        // The host's WebView runs the page, whose script goes on to weixin://.
        String html;
        // The page is fetched from the stub server the same way the device's WebView would load
        // it, to find the link its script follows.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int at = html.indexOf("weixin://");
        // The link runs up to the next double quote, and &amp; is decoded back to & so it matches
        // what the script would open.
        String pay = html.substring(at, html.indexOf('"', at)).replace("&amp;", "&");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pay));
        Intent wechat = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wechat.getAction());
        assertEquals(pay, wechat.getDataString());

        // Pausing and then resuming, as when the user comes back from WeChat, finishes the screen.
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingOrTooSmallAmountIsRefused() {
        loadwx screen = openLoad(logIn(MOBILE_1, LOGIN_1)).get();
        click(screen, R.id.GoWxzf);
        String missing = text(screen, R.id.ApplyWxMemo);
        // 0.5 × 215 = 107.5, which is shown as 107, so MMK is truncated.
        type(screen, R.id.WxAmt, "0.5");
        assertEquals("107", text(screen, R.id.InAmt));
        click(screen, R.id.GoWxzf);
        // The too-small message names the rate; the missing-amount one does not.
        assertTrue(missing.length() > 5 && !missing.contains(" 215 ") && text(screen, R.id.ApplyWxMemo).contains(" 215 "));
        // After both refusals the form is still shown and no pay page has been loaded.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.BeforeWx).getVisibility());
        assertNull(shadowOf((WebView) screen.findViewById(R.id.GotoWxpage)).getLastLoadedUrl());
    }
}
