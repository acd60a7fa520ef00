/*
 * Runs a settings screen with two sections, language and about, that fold open and shut, plus
 * buttons for language, version, exit and switching. Every click goes through one onClick that
 * switches on the view id. Header clicks flip a flag, and AboutAreaShow or LangAreaShow then
 * matches the arrow and the visibility to it. Picking a different language saves it, applies it
 * and reports "Language" to the parent through myfunctions.BackFather; exit and switch report
 * their own keys the same way. When the stored app version sorts after the built-in "0.1.Q", the
 * version text becomes a link that starts DownloadUtils.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class setting extends BaseActivity implements View.OnClickListener
{
    /**
     * These flags are the only record of whether each section is open; toggling one without
     * calling its Show method leaves the screen out of step.
     */
    private boolean IsShowLang = false, IsShowAbout = false;
    //----------------------------------------------
    private int UsrLang;
    private LinearLayout AboutSky;
    /**
     * Holds the stored version plus "|0.1.Q"; callers add "|2" or "|0", so a stored "0.1.R"
     * becomes "0.1.R|0.1.Q|2" when the version link is tapped.
     */
    private String Bbkz;

    private void AboutAreaShow()
    {
        ImageView ShowPic = (ImageView) findViewById(R.id.ShowAbout);
        //------------------------------------
        if (IsShowAbout) {
            ShowPic.setImageResource(R.drawable.up);
            AboutSky.setVisibility(View.VISIBLE);
        } else {
            ShowPic.setImageResource(R.drawable.down);
            AboutSky.setVisibility(View.GONE);
        }
    }

    private void LangAreaShow()
    {
        LinearLayout LangGrpA = (LinearLayout) findViewById(R.id.LangGrpA);
        ImageView ShowPic = (ImageView) findViewById(R.id.ShowLanguage);
        //------------------------------------
        if (IsShowLang) {
            ShowPic.setImageResource(R.drawable.up);
            LangGrpA.setVisibility(View.VISIBLE);
        } else {
            ShowPic.setImageResource(R.drawable.down);
            LangGrpA.setVisibility(View.GONE);
        }
    }

    private void LangChanged(int LangId)
    {
        IsShowLang = false;
        LangAreaShow();
        // Choosing the current language only folds the list; a new choice is saved, applied and
        // then reported to the parent.
        if (UsrLang != LangId) {
            UsrLang = LangId;
            thisapp.SaveSomeInfo(this, "UsrLang", String.valueOf(UsrLang));
            myfunctions.UseLanguage(this, UsrLang);
            myfunctions.BackFather(this, "Language");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        //--------------------------------------
        //生成Drawable
        int IconSize = myfunctions.DpToPx(this, 30);
        //--------------------------------------
        AboutSky = (LinearLayout) findViewById(R.id.AboutSky);
        AboutSky.setOnClickListener(this);
        //--------------------------------------
        TextView PopCN = (TextView) findViewById(R.id.LangCN);
        Drawable LeftDrawCN = getResources().getDrawable(R.drawable.cnlanguage);
        // Bounds must be set before setCompoundDrawables, which uses them unchanged, so each flag
        // is drawn as an IconSize square.
        LeftDrawCN.setBounds(0, 0, IconSize, IconSize);
        PopCN.setCompoundDrawables(null, LeftDrawCN, null, null);
        PopCN.setOnClickListener(this);
        //--------------------------------------
        TextView PopEN = (TextView) findViewById(R.id.LangEN);
        Drawable LeftDrawEN = getResources().getDrawable(R.drawable.enlanguage);
        LeftDrawEN.setBounds(0, 0, IconSize, IconSize);
        PopEN.setCompoundDrawables(null, LeftDrawEN, null, null);
        PopEN.setOnClickListener(this);
        //--------------------------------------
        TextView PopMM = (TextView) findViewById(R.id.LangMM);
        Drawable LeftDrawMM = getResources().getDrawable(R.drawable.mmlanguage);
        LeftDrawMM.setBounds(0, 0, IconSize, IconSize);
        PopMM.setCompoundDrawables(null, LeftDrawMM, null, null);
        PopMM.setOnClickListener(this);
        //--------------------------------------
        UsrLang = thisapp.AutoFont(this);
        //当前语言不是缅文时，缅文按钮使用专用字体
        if (UsrLang != 0) {
            Typeface typeFaceMM = Typeface.createFromAsset(getAssets(), "fonts/tradition.ttf");
            PopMM.setTypeface(typeFaceMM);
        }
        //--------------------------------------
        //显示版本号
        //--------------------------------------
        TextView BanbenShour = (TextView) findViewById(R.id.Banbenhao);
        String[] NormalInfo = thisapp.GetNormalInfo();
        Bbkz = NormalInfo[5];
        Bbkz += "|0.1.Q";
        String LinkKong;
        // compareTo works character by character, so a stored "0.1.R" sorts after "0.1.Q" and gets
        // the link; an equal or lower value shows plain text and no click listener.
        if (NormalInfo[5].compareTo("0.1.Q") > 0) {
            LinkKong = "<u><i>" + getResources().getString(R.string.AppWordF4) + "</i></u>";
            BanbenShour.setOnClickListener(this);
        } else LinkKong = getResources().getString(R.string.AppWordFB);
        // The HTML shows the built-in version, the stored version and the link or plain text,
        // which Html.fromHtml turns into styled text.
        String AboutWeShour = getResources().getString(R.string.AppWordF9) + " Version 0.1.Q<br>" + getResources().getString(R.string.AppWordFA) + " Version " + NormalInfo[5] + "<br><font color=\"blue\">" + LinkKong + "</font>";
        //--------------------------------------
        BanbenShour.setText(Html.fromHtml(AboutWeShour));
        //--------------------------------------
        LinearLayout Language = (LinearLayout) findViewById(R.id.Language);
        Language.setOnClickListener(this);
        //--------------------------------------
        LinearLayout AboutCity = (LinearLayout) findViewById(R.id.AboutCity);
        AboutCity.setOnClickListener(this);
        //--------------------------------------
        LinearLayout OtherAct = (LinearLayout) findViewById(R.id.OtherAct);
        OtherAct.setOnClickListener(this);
        //--------------------------------------
        LinearLayout SafeExit = (LinearLayout) findViewById(R.id.SafeExit);
        SafeExit.setOnClickListener(this);
        //--------------------------------------
        LinearLayout LangGrpA = (LinearLayout) findViewById(R.id.LangGrpA);
        LangGrpA.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result for request code 15, whatever its result code, starts DownloadUtils with "|0"
        // added to Bbkz.
        if (requestCode == 15) new DownloadUtils(this, Bbkz + "|0");
    }

    @Override
    public void onClick(View v)
    {
        //-----------------------
        int UserChoose = v.getId();
        switch (UserChoose) {
            case R.id.Language:
                IsShowLang = !IsShowLang;
                LangAreaShow();
                break;
            case R.id.AboutCity:
                IsShowAbout = !IsShowAbout;
                AboutAreaShow();
                break;
            case R.id.SafeExit:
                myfunctions.BackFather(this, "SafeExit");
                break;
            case R.id.AboutSky:
            case R.id.Banbenhao:
                // Tapping the open about area or the version text folds the about area; only the
                // version text also starts DownloadUtils, with "|2".
                IsShowAbout = false;
                AboutAreaShow();
                if (UserChoose == R.id.Banbenhao) {
                    //跳进apk下载页
                    new DownloadUtils(this, Bbkz + "|2");
                }
                break;
            case R.id.OtherAct:
                myfunctions.BackFather(this, "SwitchAct");
                break;
            case R.id.LangMM:
                LangChanged(0);
                break;
            case R.id.LangEN:
                LangChanged(1);
                break;
            case R.id.LangCN:
                LangChanged(2);
                break;
            case R.id.LangGrpA:
                // Tapping the language group itself passes the current language, so LangChanged
                // only folds the list.
                LangChanged(UsrLang);
                break;
        }
    }
}
