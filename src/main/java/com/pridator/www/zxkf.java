/*
 * A screen for sending a question to customer service, with a category picked from eight radio
 * buttons split over two groups. The user also enters a message and a password. Tapping the send
 * button validates both fields and builds a signed query string. The request runs on a background
 * thread, and the reply is handed back to the UI thread through dispatchResult. On status "0" the
 * form is hidden and a record of the question is appended to a local file; any other status shows
 * an error text looked up from the returned code.
 */
package com.pridator.www;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class zxkf extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * UsrAgent, UsrKey and userId come from the session array in GetFatherData; Appkey comes from
     * a string resource and is used only inside the signature.
     */
    private String UsrAgent, UsrKey, Appkey,userId;
    /**
     * AskType is 0 to 7, set by onCheckedChanged, so a send with no button checked goes out as
     * type 0; UsrLang is replaced in onCreate by thisapp.AutoFont.
     */
    private int UsrLang = 0,AskType = 0;
    /**
     * Kept as a field because TiWenBack writes the cleaned message text into the saved record
     * after the reply arrives.
     */
    private String MsgText="";

    private TextView SubMyASk,QustionMemo;
    private EditText AskMsg,AskPass;
    private LinearLayout BeforeKf,QustionSucc,cspLayout;
    private RadioGroup KfTypeGroupA,KfTypeGroupB;
    private RadioButton KfTypeA,KfTypeB,KfTypeC;
    private RadioButton KfTypeD,KfTypeE,KfTypeF;
    private RadioButton KfTypeG,KfTypeH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myfunctions.AutoKeyBoard(zxkf.this, R.layout.zxkf,1.99);
        Appkey=getResources().getString(R.string.APPKEY);
        SubMyASk=(TextView)findViewById(R.id.SubMyASk);
        AskMsg=(EditText)findViewById(R.id.AskMsg);
        AskPass=(EditText)findViewById(R.id.AskPass);
        QustionMemo=(TextView)findViewById(R.id.QustionMemo);
        KfTypeA=(RadioButton)findViewById(R.id.KfTypeA);
        KfTypeB=(RadioButton)findViewById(R.id.KfTypeB);
        KfTypeC=(RadioButton)findViewById(R.id.KfTypeC);
        KfTypeD=(RadioButton)findViewById(R.id.KfTypeD);
        KfTypeE=(RadioButton)findViewById(R.id.KfTypeE);
        KfTypeF=(RadioButton)findViewById(R.id.KfTypeF);
        KfTypeG=(RadioButton)findViewById(R.id.KfTypeG);
        KfTypeH=(RadioButton)findViewById(R.id.KfTypeH);
        BeforeKf=(LinearLayout)findViewById(R.id.BeforeKf);
        QustionSucc=(LinearLayout)findViewById(R.id.QustionSucc);
        cspLayout = (LinearLayout)findViewById(R.id.CspLlA) ;

        KfTypeGroupA = (RadioGroup)findViewById(R.id.KfTypeGroupA);
        KfTypeGroupB = (RadioGroup)findViewById(R.id.KfTypeGroupB);
        // Every button reports to this activity, so onCheckedChanged can keep a single choice
        // across both groups.
        KfTypeA.setOnCheckedChangeListener(this);
        KfTypeB.setOnCheckedChangeListener(this);
        KfTypeC.setOnCheckedChangeListener(this);
        KfTypeD.setOnCheckedChangeListener(this);
        KfTypeE.setOnCheckedChangeListener(this);
        KfTypeF.setOnCheckedChangeListener(this);
        KfTypeG.setOnCheckedChangeListener(this);
        KfTypeH.setOnCheckedChangeListener(this);

        // Must run before any send, since TiWenNow and LinkSevr read UsrKey, userId and UsrAgent.
        GetFatherData();

        int IconSize=myfunctions.SpToPx(this, 22);
        Drawable sendDrawable = getResources().getDrawable(R.drawable.send);
        // setCompoundDrawables draws with the bounds already set, so without this the icon would
        // not appear; the size is 22sp converted to pixels.
        sendDrawable.setBounds(0, 0, IconSize, IconSize);// 设置边界
        SubMyASk.setCompoundDrawables(null, sendDrawable, null, null);//画在上边
        SubMyASk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TiWenNow();
            }
        });
        UsrLang=thisapp.AutoFont(this);
        myfunctions.GetFocus(this, AskMsg);
    }

    //默认進入mywallet页面
    public void onBackPressed() {
        // Back always opens mywallet rather than returning to the previous screen.
        myfunctions.GotoActivity(this, mywallet.class, 6, 0);
        return;
    }

    private void GetFatherData(){
        // Reads entries 0 to 2, so the returned array needs at least three items.
        String[] MyDatArray=thisapp.GetSessionData(this, false, 6);
        UsrAgent = MyDatArray[0];
        UsrKey = MyDatArray[1];
        userId=MyDatArray[2];
    }

    //提问
    private void TiWenNow(){
        if(!thisapp.PowerChk(this, 23)){return;}
        MsgText=AskMsg.getText().toString();if(MsgText.equals("")){
            Toast.makeText(this,getResources().getString(R.string.AppWord9Q), Toast.LENGTH_LONG).show();
            myfunctions.GetFocus(this, AskMsg);return;

        }
        // Line breaks become "|" and tabs become spaces, since tabs separate the fields of the
        // record saved on success; "a\r\nb" becomes "a|b" and a lone "\r" becomes "|".
        MsgText=MsgText.replaceAll("\r?\n", "|");
        MsgText=MsgText.replaceAll("\n", "|");
        MsgText=MsgText.replaceAll("\r", "|");
        MsgText=MsgText.replaceAll("\t", " ");
        String UsrPSD=AskPass.getText().toString();if(UsrPSD.equals("")){
            Toast.makeText(this,getResources().getString(R.string.AppWordCB), Toast.LENGTH_LONG).show();
            myfunctions.GetFocus(this, AskPass);return;
        }
        // Disables sending while the request is pending; the failure path enables it again, and
        // success leaves it disabled with the form hidden.
        thisapp.ShiFouMayClickA(this, cspLayout,SubMyASk, false);
        QustionMemo.setText(getResources().getString(R.string.AppWord9R));
        QustionMemo.setTextColor(getResources().getColor(R.color.DeepBlue));
        // The raw password never enters the URL; only its hash with UsrKey goes into the
        // signature.
        UsrPSD=myfunctions.GetMD5(UsrPSD+UsrKey);
        String TmpNow=myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
        // The server has to join the same values in this order to check sgn; for example, userId
        // "15", UsrLang 0 and AskType 2 start the string with "1502". The hashed password,
        // UsrAgent and Appkey appear only here, not in the query.
        String MustStr=userId + UsrLang + AskType + MsgText + TmpNow + UsrPSD + UsrAgent + Appkey;
        // msg and tim are URL-encoded in the query, but the signature uses their unencoded forms.
        String FormVal="zxkf.asp?typ="+AskType+"&uid="+userId+"&lgu="+UsrLang+"&msg="+myfunctions.UtfEncode(MsgText)+"&tim="+myfunctions.UtfEncode(TmpNow)+"&sgn="+myfunctions.GetMD5(MustStr);
        // FromPos 0 makes dispatchResult route the reply to TiWenBack.
        LinkSevr(0, FormVal);
    }

    private void LinkSevr(final int FromPos, final String path) {
        final String OpenUrl="https://"+getResources().getString(R.string.site_domain)+"/apia/"+path;
        new Thread(new Runnable() {public void run() {
            // The network call stays off the UI thread; UsrAgent is appended to the agent string
            // sent with the request.
            String BackHtml=myfunctions.ReadHttp(OpenUrl, 8, "MM/SunnyMdqb/"+UsrAgent, "", "");
            dispatchResult(FromPos, BackHtml);
        }}).start();
    }

    private void dispatchResult(final int FromPos, final String BackHtml) {
        // The views are only touched on the UI thread, so the result is posted there.
        runOnUiThread(new Runnable() {public void run() {
            if(FromPos==0){TiWenBack(BackHtml);}
        }});
    }

    private void TiWenBack(String Htm){
        String ResStr=myfunctions.GetXmlValue(Htm, "sta");
        // Status "0" means success; any other value, including an empty one, is treated as an
        // error.
        if(ResStr.equals("0")){
            BeforeKf.setVisibility(View.GONE);
            QustionSucc.setVisibility(View.VISIBLE);
            String KfUid=myfunctions.GetXmlValue(Htm, "kfh");
            // Appends one tab-separated line to unread.msg with the message, a value from
            // HaoMiaoNow, the staff id from "kfh" prefixed with "-", a formatted time and a label.
            myfunctions.SaveToInsideFile(this, "unread.msg", "6\t"+MsgText+"\t"+myfunctions.HaoMiaoNow()+"\t12\t-"+KfUid+"\t"+myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30")+"\t"+"customer service: "+KfUid, true);
            return;
        }
        thisapp.ShiFouMayClickA(this, cspLayout,SubMyASk, true);
        QustionMemo.setTextColor(Color.RED);
        int iCode=0;
        // An empty status shows entry 0; otherwise the number picks the entry, so "3" shows
        // AppWord0L. Only 0 to 13 are valid indexes, and text that is not a number makes parseInt
        // throw.
        if(ResStr.equals("")){iCode=0;}else{iCode=Integer.parseInt(ResStr);}
        String[] codeArr = {
                getResources().getString(R.string.AppWord69),
                getResources().getString(R.string.AppWord2M),
                getResources().getString(R.string.AppWord0K),
                getResources().getString(R.string.AppWord0L),
                getResources().getString(R.string.AppWord1U),
                getResources().getString(R.string.AppWord9N),
                getResources().getString(R.string.AppWord2F),
                getResources().getString(R.string.AppWord0P),
                getResources().getString(R.string.AppWord3Z),
                getResources().getString(R.string.AppWord9O),
                getResources().getString(R.string.AppWord0S),
                getResources().getString(R.string.AppWord9P),
                getResources().getString(R.string.AppWord0U),
                getResources().getString(R.string.AppWord3S)
                        };
        // The code text is shown between two fixed strings.
        String ReStr=getResources().getString(R.string.AppWord11)+codeArr[iCode]+getResources().getString(R.string.AppWord30);
        QustionMemo.setText(ReStr);
    }

    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // Uncheck events, including those caused by clearCheck, are ignored.
        if(isChecked){
            switch(buttonView.getId()){
                case R.id.KfTypeA:
                case R.id.KfTypeB:
                case R.id.KfTypeC:
                case R.id.KfTypeH:
                    // Clearing the other group makes both groups behave as one set of eight
                    // choices.
                    KfTypeGroupB.clearCheck();
                    switch(buttonView.getId()){
                        // A to C map to 0 to 2 and H maps to 7, while D to G below map to 3 to 6.
                        case R.id.KfTypeA:AskType = 0;break;
                        case R.id.KfTypeB:AskType = 1;break;
                        case R.id.KfTypeC:AskType = 2;break;
                        case R.id.KfTypeH:AskType = 7;break;
                    }
                    break;
                case R.id.KfTypeD:
                case R.id.KfTypeE:
                case R.id.KfTypeF:
                case R.id.KfTypeG:
                    KfTypeGroupA.clearCheck();
                    switch(buttonView.getId()){
                        case R.id.KfTypeD:AskType = 3;break;
                        case R.id.KfTypeE:AskType = 4;break;
                        case R.id.KfTypeF:AskType = 5;break;
                        case R.id.KfTypeG:AskType = 6;break;
                    }
                    break;
            }
        }
    }

}
