/*
 * Checks that the terms link on the launcher screen yourmobi opens the terms screen in one of two
 * ways. With UsrLang set to "0" it shows the raw text termm in the tradition font; otherwise it
 * shows terme in another font. openTerms opens yourmobi, clicks the link and follows to terms. raw
 * reads a raw resource as UTF-8, and font reads the family name that Robolectric's legacy Typeface
 * shadow records.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The launcher's terms link shows termm in the tradition font for Myanmar, terme otherwise. */
public class TermsTest extends WalletTestBase {
    @Test
    public void termsLinkShowsTermmForMyanmarAndTermeOtherwise() throws IOException {
        TextView english = openTerms();
        assertEquals(raw(R.raw.terme), english.getText().toString().trim());
        assertNotEquals("fonts/tradition.ttf", font(english));

        // Saving UsrLang "0" in the application's stored info makes the next yourmobi open in
        // Myanmar.
        thisapp.SaveSomeInfo(RuntimeEnvironment.getApplication(), "UsrLang", "0");
        TextView myanmar = openTerms();
        assertEquals(raw(R.raw.termm), myanmar.getText().toString().trim());
        // Confirms that termm's first line is in Myanmar script, so the two cases really show
        // different texts.
        assertTrue(raw(R.raw.termm).split("\n")[0].matches(".*\\p{InMyanmar}.*"));
        assertEquals("fonts/tradition.ttf", font(myanmar));
    }

    private static TextView openTerms() {
        yourmobi start = open(yourmobi.class, new Intent());
        click(start, R.id.YourTerms);
        return follow(start, terms.class).findViewById(R.id.TermsArea);
    }

    private static String font(TextView view) {
        Typeface font = view.getTypeface();
        // A view with no typeface set gives "", which never equals the tradition font name.
        return font == null ? "" : ((ShadowLegacyTypeface) Shadow.extract(font)).getFontDescription().getFamilyName();
    }

    private static String raw(int id) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            // CRLF becomes LF and the text is trimmed, so a resource saved with CRLF line ends
            // still equals the trimmed TextView text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n").trim();
        }
    }
}
