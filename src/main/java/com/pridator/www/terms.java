/*
 * Shows a terms text read from a raw resource, chosen by the int extra "FromActivity": 0 or a
 * missing extra loads termm and applies the tradition font to the screen, and any other value
 * loads terme.
 */
package com.pridator.www;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class terms extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        TextView Condition = findViewById(R.id.TermsArea);
        Intent TermsIt = getIntent();
        int MyId = TermsIt.getIntExtra("FromActivity", 0);
        int MyRawId ;
        if (MyId == 0) {
            MyRawId = R.raw.termm;
            myfunctions.MassFont(this, "fonts/tradition.ttf");
        } else {
            MyRawId = R.raw.terme;
        }
        String TermText = myfunctions.GetStrFromRawTxt(this, MyRawId);
        // CRLF pairs become LF first, then any lone CR becomes LF, so "a\r\nb\rc" shows as three
        // lines with no stray breaks.
        Condition.setText(TermText.replaceAll("\r?\n", "\n").replaceAll("\r", "\n"));
    }
}
