/*
 * Asks the user to confirm what to do with a scanned text. onCreate sorts the text with
 * myfunctions.GetCodeType and shows it in red inside an HTML prompt, and onClick acts on the
 * answer. Types 1 and 2 go to myfunctions.DownFileUi and type -1 goes to myfunctions.OpenWeb.
 */
package com.pridator.www;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class surescan extends AppCompatActivity implements View.OnClickListener{
    private String CodeText;
    private int CodeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surescan);

        Intent intent = getIntent();


        CodeText = intent.getStringExtra("CodeText");

        CodeType = myfunctions.GetCodeType(CodeText);

        TextView scanword = (TextView)findViewById(R.id.ScanSure);

        String typestr = "";
        switch (CodeType){
            case 1:
                typestr = getResources().getString(R.string.AppWordDW);
                break;

            case 2:
                typestr = getResources().getString(R.string.AppWordDX);
                break;

            case -1:
                typestr = getResources().getString(R.string.AppWordDY);
                break;

        }

        // typestr stays empty for any type other than 1, 2 and -1, and the screen then closes
        // without a prompt.
        if (typestr == ""){
            finish();
        }else {
            // Html.fromHtml renders the p and font tags, so the scanned text shows on its own line
            // in red. The text is inserted as it is.
            scanword.setText(Html.fromHtml(
                    getResources().getString(R.string.AppWordDZ)
                            + typestr
                            + "：<p><font color=\"red\">"
                            + CodeText
                            + "</font></p>"

                            + getResources().getString(R.string.AppWordE0)
            ));
        }

        findViewById(R.id.YesThird).setOnClickListener(this);

        findViewById(R.id.NoThird).setOnClickListener(this);

        thisapp.AutoFont(this);

    } //end func


    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.NoThird:
                finish();
                break;

            case R.id.YesThird:

                // The type found in onCreate decides the action, and the screen finishes after
                // either button.
                switch (CodeType){
                    case 1:
                    case 2:
                        myfunctions.DownFileUi(this, CodeText);
                        break;

                    case -1:
                        myfunctions.OpenWeb(this, CodeText);
                        break;

                }

                finish();
                break;

        }
    } //end func



} //end class
