/*
 * An activity where the signed-in user loads their record from the server, edits it and sends the
 * change back. The record holds three name boxes, a home value and a data URL, and the change
 * needs a password. onCreate binds the views and calls GetFatherData, which reads the intent
 * extras and starts the load. LinkSevr makes each request on a background thread, and JixGuoDo
 * passes the reply to the UI thread: code 0 goes to GetUsetBack and code 1 to ChgUseBack. Content
 * keeps the loaded record and is sent back with the change, so a load must succeed before a change
 * is signed. DoActionStr is the result handed to the calling activity when this one closes.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class myuse extends BaseActivity implements View.OnClickListener{

    /**
     * DoActionStr stays empty until a load fails or a change is sent. Appkey comes from resources
     * and is the last part of every request signature.
     */
    private String DoActionStr= "", Appkey ;
    private String   UsrAgent, UsrKey, UsrID, UsrPwd ;

    //from obj
    private LinearLayout FixUseSucc, CspLlB, FixMyuse, BeforeUse ;
    private ImageButton DoChgMyUse ;
    private Button FixUseBack ;
    private EditText UsePass , MyuseName, MydataUrl,MyuseHome,  EnName, CnName ;
    private TextView MyuseMemo, DownUse, YiJian ;

    //from func
    private String Content = "" ;
    private boolean ChuNu = true ; //是否属于第一次OnWindowFocusChanged
    /**
     * Set in onCreate when AutoKeyBoard returns more than 1.99. Together with ChuNu it allows the
     * one-time focus on MyuseName.
     */
    private boolean IsResize ;
    /**
     * Handles the load reply when sta is "0". cnt is split on "|" with limit -1, so trailing empty
     * fields are kept: "a||b|" gives four entries. Name, home, url and state all need at least
     * four fields, so fewer than four is treated like a failed load.
     */
    private void GetUsetBack(String BackInfo){
        if(myfunctions.GetXmlValue(BackInfo, "sta").equals("0")){
            Content = myfunctions.GetXmlValue(BackInfo, "cnt");
            String[] Lines = Content.split("\\|", -1);
            if(Lines.length>3){
                //name
                String[] NL = Lines[0].split("#", -1);
                // A name field of exactly three "#" parts fills the main, English and other-name
                // boxes in order. Any other shape, such as "Tom#T" (two parts), is copied whole
                // into all three.
                if(NL.length==3){
                    MyuseName.setText(NL[0]) ; EnName.setText(NL[1]) ; CnName.setText(NL[2])  ;
                }else {
                    MyuseName.setText(Lines[0]) ; EnName.setText(Lines[0]) ; CnName.setText(Lines[0]) ;
                }
                //home
                MyuseHome.setText(Lines[1]) ;
                //url
                MydataUrl.setText(Lines[2]) ;
                //state
                int AtState = 1 ;
                // A state that is not numeric stays at the default of 1.
                if(myfunctions.IsNumeric(Lines[3])){
                    AtState  = Integer.parseInt(Lines[3]);
                }
                //memo
                int[] Resids={R.string.AppWordEO ,R.string.AppWordEP, R.string.AppWordEQ,
                        R.string.AppWordER,R.string.AppWordES,R.string.AppWordET,R.string.AppWordEU,R.string.AppWordEV,
                        R.string.AppWordEW,
                } ;
                // The state picks one of the nine messages in Resids, so 0 to 8. A state above 1
                // then turns the text red, 1 turns it grey, and 0 keeps the current colour. The
                // change button is enabled only on this success path.
                YiJian.setText(getResources().getString(Resids[AtState])) ;
                //color
                if(AtState>1){
                    YiJian.setTextColor(Color.RED) ;
                }else if(AtState ==1){
                    YiJian.setTextColor(Color.GRAY) ;
                }
                //enable
                DoChgMyUse.setEnabled(true) ;
            }else{
                // A reply with sta "0" but fewer than four fields leaves the same way as a
                // non-zero sta: it returns to the caller with GetMyUsefail.
                DoActionStr="GetMyUsefail";
                myfunctions.BackFather(this, DoActionStr);
            }
        }else{
            DoActionStr="GetMyUsefail" ;
            myfunctions.BackFather(this, DoActionStr);
        }

    }
    /**
     * The button is re-enabled before the outcome is checked, so it is usable again after success
     * or failure. On failure a numeric sta indexes the thirteen StrMemo messages (0 to 12), an
     * empty sta counts as 0, and the chosen message is wrapped between AppWord11 and AppWord30.
     */
    private void ChgUseBack(String BackInfo){
        DoChgMyUse.setEnabled(true);
        String sta = myfunctions.GetXmlValue(BackInfo, "sta") ;
        if(sta.equals("0")){
            BeforeUse.setVisibility(View.GONE);
            FixMyuse.setVisibility(View.GONE);
            FixUseSucc.setVisibility(View.VISIBLE);
        }else{
            MyuseMemo.setTextColor(Color.RED);
            int iSta = sta.equals("")?0:Integer.parseInt(sta) ;
            String[] StrMemo = {
                    getResources().getString(R.string.AppWord8C),
                    getResources().getString(R.string.AppWord42)+getResources().getString(R.string.AppWord88),
                    getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),
                    getResources().getString(R.string.AppWord1U),
                    getResources().getString(R.string.AppWord8W),
                    getResources().getString(R.string.AppWord2F),
                    getResources().getString(R.string.AppWord0P),
                    getResources().getString(R.string.AppWord3Z),
                    getResources().getString(R.string.AppWord8X),
                    getResources().getString(R.string.AppWord0S),
                    getResources().getString(R.string.AppWordBD),
                    getResources().getString(R.string.AppWord0U),
            };
            String Memo = getResources().getString(R.string.AppWord11)+ StrMemo[iSta] +  getResources().getString(R.string.AppWord30);
            MyuseMemo.setText(Memo);
            // Called with true, the counterpart of the false call made in ChgMyUseNow before
            // sending.
            thisapp.ShiFouMayClickA(this, CspLlB, DoChgMyUse,true) ;
        }

    }
    /**
     * The reply arrives on LinkSevr's worker thread, and views may only be touched on the UI
     * thread, so the handler is posted there. Any FromPos other than 0 or 1 is ignored.
     */
    private void JixGuoDo(final int FromPos, final String BackHtml){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(FromPos){
                    case 0:
                        GetUsetBack(BackHtml);
                        break;
                    case 1:
                        ChgUseBack(BackHtml);
                        break ;
                    //默认无case语句
                }
            }
        });

    }
    @Override
    public void onBackPressed() {
        myfunctions.BackFather(this, DoActionStr);
    }
    /**
     * Called from onCreate after the views are bound, because the load it starts ends by writing
     * into those views.
     */
    private void GetFatherData(){
        Intent intent=this.getIntent();
        UsrAgent =intent.getStringExtra("UsrAgent");
        UsrKey = intent.getStringExtra("UsrKey") ;
        UsrID= intent.getStringExtra("UsrID") ;
        UsrPwd= intent.getStringExtra("UsrPwd") ;
        GetMyUseInfo();
    }
    private void GetMyUseInfo(){
        // The signature is the MD5 of UsrID twice (for uid and yid), the timestamp, UsrPwd,
        // UsrAgent and Appkey, in that order.
        String now = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30") ;
        String UrlPath = "yyxx.asp?uid="+myfunctions.UtfEncode(UsrID)+
                "&yid="+myfunctions.UtfEncode(UsrID)+
                "&tim="+myfunctions.UtfEncode(now)+
                "&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+UsrID+now+UsrPwd+UsrAgent+Appkey) ) ;
        LinkSevr(0, UrlPath) ;
    }
    /**
     * Builds the new record. The first non-empty name among main, English and other fills any
     * blank box, so "", "Tom", "" becomes "Tom#Tom#Tom". If all three are empty the name part
     * stays "", giving a record that starts with "|".
     */
    private void ChgMyUseNow(){
        //newinfo
        String[] Names={
                MyuseName.getText().toString(),
                EnName.getText().toString(),
                CnName.getText().toString()
        };
        String KeptName = Names[0] ;
        if(KeptName.equals("")) KeptName = Names[1] ;
        if(KeptName.equals("")) KeptName = Names[2] ;
        if(!KeptName.equals("")){
            if(Names[0].equals(""))Names[0] = KeptName ;
            if(Names[1].equals(""))Names[1] = KeptName ;
            if(Names[2].equals(""))Names[2] = KeptName ;
            KeptName = Names[0]+"#"+Names[1]+"#"+ Names[2] ;
        }
        //nextline
        KeptName = KeptName+"|"  ;
        // The new record is "name|home|url". It has three fields, while the loaded one also
        // carries a state.
        String NewUSe = KeptName + MyuseHome.getText().toString()+"|"+ MydataUrl.getText().toString() ;
        //pass
        String Passwd = UsePass.getText().toString() ;
        // An empty password stops here before any request, and shows a message with focus on the
        // password box.
        if(Passwd.equals("")){
            MyuseMemo.setTextColor(Color.RED);
            MyuseMemo.setText(getResources().getString(R.string.AppWord8Y)) ;
            myfunctions.GetFocus(this, UsePass);
        }else{
            MyuseMemo.setTextColor(getResources().getColor(R.color.MyGreen));
            MyuseMemo.setText(getResources().getString(R.string.AppWord8S)) ;
            //按钮隐藏
            thisapp.ShiFouMayClickA(this, CspLlB, DoChgMyUse,false) ;
            // Only the MD5 of the password plus UsrKey goes into the signature. The password
            // itself is not put in the URL.
            String PasMD5 = myfunctions.GetMD5(Passwd+UsrKey);
            String now = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30") ;
            // The signature covers the old record (Content from the last load) as well as the new
            // one, then the time, the password hash, UsrAgent and Appkey.
            String MD5Str = UsrID+Content+NewUSe+now+PasMD5+UsrAgent+Appkey;
            //链接
            String UrlPath = "yygx.asp?uid="+myfunctions.UtfEncode(UsrID)+
                    "&cnt="+myfunctions.UtfEncode(Content)+
                    "&new="+myfunctions.UtfEncode(NewUSe)+
                    "&tim="+myfunctions.UtfEncode(now)+
                    "&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(MD5Str) ) ;
            // Set before the reply comes back, so pressing back after sending reports MyUseUped
            // whether or not the change succeeded.
            DoActionStr = "MyUseUped" ;
            LinkSevr(1, UrlPath) ;
        }


    }
    /**
     * Builds an https URL on site_domain under /apia/ and calls ReadHttp on a new thread, with the
     * user agent prefixed by a fixed path. The reply is tagged with FromPos for JixGuoDo.
     */
    private void LinkSevr(final int FromPos, final String UrlPath){
        final String OpenUrl = "https://"+getResources().getString(R.string.site_domain)+"/apia/"+UrlPath ;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Httpc = myfunctions.ReadHttp(OpenUrl, 8, "MM/SunnyMdqb/" + UsrAgent , "", "") ;
                JixGuoDo(FromPos, Httpc) ;
            }
        }).start();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only the first time the window gains focus, and only when IsResize is true.
        if(hasFocus && IsResize && ChuNu){
            ChuNu = false ;
            myfunctions.GetFocus(this, MyuseName);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findViewById calls below depend on the layout passed here. The returned value is
        // compared with the same 1.99 threshold to set IsResize.
        double s = myfunctions.AutoKeyBoard(this,R.layout.myuse, 1.99) ;
        IsResize = s>1.99 ;
        Appkey = getResources().getString(R.string.APPKEY);
        // set obj
        MyuseName= (EditText)  findViewById(R.id.MyuseName);
        EnName= (EditText)  findViewById(R.id.EnName);
        CnName= (EditText)  findViewById(R.id.CnName);
        MyuseHome =(EditText) findViewById(R.id.MyuseHome);
        MydataUrl= (EditText) findViewById(R.id.MydataUrl);
        UsePass= (EditText) findViewById(R.id.UsePass);
        //text
        MyuseMemo = (TextView) findViewById(R.id.MyuseMemo);
        DownUse = (TextView) findViewById(R.id.DownUse);
        YiJian = (TextView) findViewById(R.id.YiJian);
        //layout
        FixUseSucc= (LinearLayout) findViewById(R.id.FixUseSucc);
        CspLlB=(LinearLayout) findViewById(R.id.CspLlB) ;
        FixMyuse=(LinearLayout) findViewById(R.id.FixMyuse) ;
        BeforeUse=(LinearLayout) findViewById(R.id.BeforeUse) ;
        //button
        DoChgMyUse= (ImageButton) findViewById(R.id.DoChgMyUse);
        FixUseBack =(Button) findViewById(R.id.FixUseBack);
        //加上画线
        DownUse.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG );
        // get father data
        GetFatherData();
        //set font
        thisapp.AutoFont(this) ;
        // set function
        DoChgMyUse.setOnClickListener(this);
        FixUseBack.setOnClickListener(this);
        DownUse.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // DoChgMyUse sends the change, FixUseBack returns DoActionStr to the caller, and DownUse
        // opens a download address.
        switch (v.getId()){
            case R.id.DoChgMyUse:
                ChgMyUseNow() ;
                break ;
            case R.id.FixUseBack:
                myfunctions.BackFather(this, DoActionStr);
                break ;
            case R.id.DownUse:
                String AppDownUrl = "http://download.example/application.zip" ;
                thisapp.DirectCodeType(this, AppDownUrl,true) ;
                break ;

        }
    }
}
