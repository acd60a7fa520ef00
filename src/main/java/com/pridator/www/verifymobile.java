/*
 * Screen that asks the server to text a verification code to the user's phone and then submits
 * that code, for the action given by the ActionType extra. onCreate reads the caller's extras,
 * sends the first code request at once and wires up two buttons. LinkSevr does each HTTPS GET on a
 * worker thread, and JixGuoDo hands the reply back to the UI thread, sending it to SendYzmBack
 * (code 0) or VerifyBack (code 1). MayDoVerify decides what the main button does: 0 requests a
 * code, 1 submits the entered code, 2 closes the screen. Each request carries an MD5 signature
 * over its fields, a timestamp, the transaction-password value, the user agent and the app key.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class verifymobile extends AppCompatActivity {
    private String UsrAgent;
    private String UsrID;
    private String SomeData;
    private String UsrName;
    private String ActionType;
    private Button DoVerify;
    private Button SendYzm;
    private TextView VerifyMsg;
    /*
     * 申请并验证手机号（ActionType=0）
     * 验证手机类（ActionType=1）
     * 锁定重建（ActionType=2）
     * 重置登录密码（ActionType=3）
     * 重置交易密码（ActionType=4）
     * 更换手机号（ActionType=5）
     * */
    private String RzState;
    /**
     * The server-issued id of the current code, taken from "yid" and sent back with the code when
     * verifying.
     */
    private String YzmId="";
    /**
     * The button state passed to MayVerify: 0 means request a code, 1 means enter and verify, 2
     * means finished and return.
     */
    private int MayDoVerify=0;
    /**
     * Set by SendYzm for ActionType 2, 3 and 4. It makes a successful verification stop at state 2
     * instead of returning at once.
     */
    private boolean IsRebuild=false;
    private String Appkey;
    /**
     * Seconds left before the resend button is enabled again. DaoJiShi lowers it on each timer
     * tick.
     */
    private int RestSecond;
    private Timer timer;
    private TextView VerifyMemo;
    private EditText TranPass;
    private EditText VerifyCode;
    /**
     * Value mixed into each signature: RzState for types 2 to 4 and the password hash for type 5
     * when a code is requested; only the type-5 hash when verifying.
     */
    private String TranPwd="";
    private String UsrKey;
    /**
     * True only for ActionType 5, which shows the transaction-password row beside the code input.
     */
    private boolean NeedInputPwd=false;
    private LinearLayout NeedTranPwd;
    /**
     * Each extra is null if the caller did not put it. ActionType must be present, because
     * onCreate calls equals on it.
     */
    private void GetFatherData() {
        Intent getdata=getIntent();
        UsrAgent=getdata.getStringExtra("UsrAgent");
        SomeData=getdata.getStringExtra("SomeData");
        UsrID=getdata.getStringExtra("UsrID");
        UsrName=getdata.getStringExtra("UsrName");
        ActionType=getdata.getStringExtra("ActionType");
        RzState=getdata.getStringExtra("RzState");
        UsrKey=getdata.getStringExtra("UsrKey");
    }
    /**
     * TypeState 1 shows the code input, the message line and both help views. 0 and 2 hide them
     * and give the main button a different label each.
     */
    private void MayVerify(int TypeState) {
        int GoIn;
        if (TypeState==1) {
            DoVerify.setText(getResources().getString(R.string.AppWord2S));
            GoIn=View.VISIBLE;
        } else {
            GoIn=View.GONE;
            if(TypeState==0) {
                DoVerify.setText(getResources().getString(R.string.AppWord2T));
            } else {
                DoVerify.setText(getResources().getString(R.string.AppWord2U));
            }
        }
        // The password row appears only while a code can be entered, and only for ActionType 5.
        if(TypeState==1&&NeedInputPwd) {
            NeedTranPwd.setVisibility(View.VISIBLE);
        } else {
            NeedTranPwd.setVisibility(View.GONE);
        }
        VerifyCode.setVisibility(GoIn);
        VerifyMsg.setVisibility(GoIn);
        findViewById(R.id.HelpB).setVisibility(GoIn);
        findViewById(R.id.HelpA).setVisibility(GoIn);
    }
    private void LinkSevr(final int FromPos,final String OpenLink) {
        // Every call goes to the /apia/ folder on the site domain from resources. OpenLink carries
        // the page and the query.
        final String OpenUrl="https://"+getResources().getString(R.string.site_domain)+"/apia/"+OpenLink;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader=null;
                HttpURLConnection connection=null;
                try {
                    URL url=new URL(OpenUrl);
                    connection=(HttpURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-agent","MM/SunnyMdqb/"+UsrAgent);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    InputStream in=connection.getInputStream();
                    reader=new BufferedReader(new InputStreamReader(in));
                    StringBuilder response=new StringBuilder();
                    String line;
                    // Lines are joined without separators, so any line breaks in the reply are
                    // lost before parsing.
                    while ((line=reader.readLine())!=null) {
                        response.append(line);
                    }
                    JixGuoDo(FromPos,response.toString());
                } catch (Exception e) {
                    // On any failure the handler still runs, with the text "network error!" in
                    // place of a server reply, so the buttons come back to life.
                    JixGuoDo(FromPos,"network error!");
                } finally {
                    if(reader!=null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    if(connection!=null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
    /**
     * Hands the reply to the UI thread, because both handlers change views.
     */
    private void JixGuoDo(final int FromPos,final String BackHtml) {
        /*
         * 0: 短信验证码申请返回；
         * 1: 短信验证返回；
         * */
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (FromPos) {
                    case 0:
                        SendYzmBack(BackHtml);
                        break;
                    case 1:
                        VerifyBack(BackHtml);
                        break;
                }
            }
        });
    }
    /**
     * Runs on the UI thread once per timer tick. At 0 it restores the resend button's label,
     * colour and enabled state, then stops the timer.
     */
    private void DaoJiShi() {
        RestSecond--;
        if(RestSecond>0) {
            SendYzm.setText(getResources().getString(R.string.AppWord2Q)+"("+String.valueOf(RestSecond)+")");
        } else {
            SendYzm.setText(getResources().getString(R.string.AppWord2R));
            SendYzm.setEnabled(true);
            SendYzm.setBackgroundResource(R.drawable.d);
            SendYzm.setTextColor(Color.BLACK);
            timer.cancel();
        }
    }
    /**
     * Requests a new SMS code. Both buttons are disabled until a reply arrives, and the resend
     * button stays disabled for the countdown.
     */
    private void SendYzm() {
        thisapp.DisButton(DoVerify);
        thisapp.DisButton(SendYzm);
        // The signature timestamp always uses the GMT+6:30 zone, whatever the device zone.
        String QueTime=myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
        switch (ActionType) {
            case "2":
            case "3":
            case "4":
                IsRebuild=true;
                // Types 2 to 4 sign with the RzState extra. Other types except 5 keep whatever
                // TranPwd already holds.
                TranPwd=RzState;
                break;
            case "5":
                TranPwd=myfunctions.GetMD5(TranPass.getText().toString()+UsrKey);
                break;
        }
        // The sgn value is an MD5 over the same fields in this exact order, plus TranPwd, the user
        // agent and the app key. Changing the order or the fields changes the signature.
        LinkSevr(0,"qqyz.asp?uid="+myfunctions.UtfEncode(UsrID)
        +"&sjh="+myfunctions.UtfEncode(UsrName)
        +"&dow="+myfunctions.UtfEncode(ActionType)
        +"&dat="+myfunctions.UtfEncode(SomeData)
        +"&tim="+myfunctions.UtfEncode(QueTime)
        +"&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+UsrName+ActionType+SomeData+QueTime+TranPwd+UsrAgent+Appkey)));
        // The first tick comes after 1 ms and lowers this to 120 at once. The label counts 120
        // down to 1 at one-second steps, and at 0 the button is enabled again.
        RestSecond=121;
        // A repeated request replaces the running countdown, so only one timer ticks at a time.
        if(timer!=null) {
            timer.cancel();
        }
        timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DaoJiShi();
                    }
                });
            }
        };
        timer.schedule(task,1,1000);
    }
    private void MayClickMain() {
        DoVerify.setEnabled(true);
        DoVerify.setBackgroundResource(R.drawable.bluebt);
        DoVerify.setTextColor(Color.WHITE);
    }
    /**
     * Handles the code-request reply. sta "0" stores the new yid and tells the user where the code
     * went. Any other status shows an error, and the buttons are reset through MayVerify.
     */
    private void SendYzmBack(String BackXml) {
        MayClickMain();
        // Reset first, so failure codes other than empty, 6 and 9 return the screen to
        // request-only mode.
        MayDoVerify=0;
        int MemoColor;
        String State=myfunctions.GetXmlValue(BackXml,"sta");
        int Sta=0;
        if(State.equals("0")) {
            MemoColor=0xff03430d;
            YzmId=myfunctions.GetXmlValue(BackXml,"yid");
            String Tishi=getResources().getString(R.string.AppWord2J);
            String Owner=getResources().getString(R.string.AppWord2K);
            // Masks the number to its first five and last three characters, e.g. "13812345678"
            // becomes "13812...678".
            Tishi=Owner+UsrName.substring(0,5)+"..."+UsrName.substring(UsrName.length()-3)+Tishi;
            Tishi="　"+Tishi;//全角空格缩进
            VerifyMemo.setText(Tishi);
            MayDoVerify=1;
        } else {
            MemoColor=Color.RED;
            if(State.equals("")) {
                Sta=0;
                MayDoVerify=1;
            } else {
                Sta=Integer.parseInt(State);
                // Besides an empty status, codes 6 and 9 still let the user enter a code.
                if(Sta==6||Sta==9) {
                    MayDoVerify=1;
                }
            }
            String Info0;
            if(IsRebuild) {
                Info0=getResources().getString(R.string.AppWord2L);
            } else {
                Info0=getResources().getString(R.string.AppWord2M);
            }
            // The table has 15 entries, so status codes 0 to 14 are covered. Entry 1 wording
            // depends on IsRebuild.
            String[] SendErrors={
                    getResources().getString(R.string.AppWord26),Info0,getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),getResources().getString(R.string.AppWord1U),getResources().getString(R.string.AppWord0U),
                    getResources().getString(R.string.AppWord0S),getResources().getString(R.string.AppWord0P),
                    getResources().getString(R.string.AppWord1V),getResources().getString(R.string.AppWord2N),
                    getResources().getString(R.string.AppWord2A),getResources().getString(R.string.AppWord0M),
                    getResources().getString(R.string.AppWord2O),getResources().getString(R.string.AppWord2F),
                    getResources().getString(R.string.AppWord2P),
            };
            String Tishi =getResources().getString(R.string.AppWord11)+SendErrors[Sta]+getResources().getString(R.string.AppWord30);
            Tishi="　"+Tishi;//全角空格缩进
            VerifyMemo.setText(Tishi);
        }
        VerifyMemo.setTextColor(MemoColor);
        MayVerify(MayDoVerify);
    }
    private void BackActHome() {
        Intent GoMain=new Intent();
        GoMain.putExtra("RzState",RzState);
        setResult(RESULT_OK,GoMain);
        finish();
    }
    /**
     * Handles the verification reply. On success, rebuild actions move to state 2 and wait for the
     * user to press the button. Other actions set RzState to "0" and return to the caller at once.
     */
    private void VerifyBack(String BackXml) {
        MayClickMain();
        String GetW=myfunctions.GetXmlValue(BackXml,"sta");
        if(GetW.equals("0")) {
            YzmId=myfunctions.GetXmlValue(BackXml,"yid");
            VerifyMemo.setTextColor(0xff03430d);
            if(IsRebuild) {
                MayDoVerify=2;
                VerifyMemo.setText(getResources().getString(R.string.AppWord2A));
                MayVerify(MayDoVerify);
            } else {
                VerifyMemo.setText(getResources().getString(R.string.AppWord2B));
                RzState="0";
                BackActHome();
            }
        } else {
            int Sta=0;
            if(GetW.equals("")) {
                Sta=0;
            } else {
                Sta=Integer.parseInt(GetW);
            }
            // The table has 14 entries, for status codes 0 to 13. An empty status picks entry 0.
            String[] VerifyErrors={
                    getResources().getString(R.string.AppWord0I),getResources().getString(R.string.AppWord2M),getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),getResources().getString(R.string.AppWord2C),getResources().getString(R.string.AppWord0U),
                    getResources().getString(R.string.AppWord0S),getResources().getString(R.string.AppWord0P),getResources().getString(R.string.AppWord1V),
                    getResources().getString(R.string.AppWord2D),getResources().getString(R.string.AppWord2E),getResources().getString(R.string.AppWord2F),
                    getResources().getString(R.string.AppWord2G),getResources().getString(R.string.AppWord2H),
            };
            GetW =getResources().getString(R.string.AppWord11)+VerifyErrors[Sta]+getResources().getString(R.string.AppWord30);
            GetW="　"+GetW;//全角空格缩进
            // Verification errors go to the line under the code input, not to the memo used for
            // code requests.
            VerifyMsg.setText(GetW);
        }
    }
    /**
     * Submits the entered code. Nothing is sent unless it is six numeric characters.
     */
    private void VerifyNow() {
        String VerifyC=VerifyCode.getText().toString();
        if((VerifyC.length()!=6)||(!myfunctions.IsNumeric(VerifyC))) {
            VerifyMsg.setText(getResources().getString(R.string.AppWord2I));
            return;
        }
        thisapp.DisButton(DoVerify);
        String QueTime=myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
        // Indexed by ActionType: 0 goes to sjyz, 1 to gfsb, 2 to 4 to czmm, and 5 to ghsj.
        String[] VerifyPages={"sjyz","gfsb","czmm","czmm","czmm","ghsj"};
        // Here only type 5 signs with the password hash, unlike SendYzm, which also uses RzState
        // for types 2 to 4.
        if(ActionType.equals("5")) {
            TranPwd=myfunctions.GetMD5(TranPass.getText().toString()+UsrKey);
        } else {
            TranPwd="";
        }
        LinkSevr(1,VerifyPages[Integer.parseInt(ActionType)]+".asp?uid="+myfunctions.UtfEncode(UsrID)
                +"&yid="+myfunctions.UtfEncode(YzmId)
                +"&yzm="+myfunctions.UtfEncode(VerifyC)
                +"&tim="+myfunctions.UtfEncode(QueTime)
                +"&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+YzmId+VerifyC+QueTime+TranPwd+UsrAgent+Appkey)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifymobile);
        Appkey=getResources().getString(R.string.APPKEY);
        DoVerify=findViewById(R.id.DoVerify);
        SendYzm=findViewById(R.id.SendYzm);
        VerifyMemo=findViewById(R.id.VerifyMemo);
        VerifyMsg=findViewById(R.id.VerifyMsg);
        TranPass=findViewById(R.id.VerifyTranPass);
        VerifyCode=findViewById(R.id.VerifyCode);
        NeedTranPwd=findViewById(R.id.NeedTranPwd);

        // The icon height is 1.5 times 18sp in pixels, and the width is 0.68 of that, truncated.
        // For example, 54 px gives 81 high by 55 wide.
        int IconHeight=myfunctions.SpToPx(this,18);
        IconHeight=(int)(IconHeight*1.5);
        int IconWidth=(int)(0.68*IconHeight);
        Drawable yzm_img=getResources().getDrawable(R.drawable.aq);
        yzm_img.setBounds(0,0,IconWidth,IconHeight);
        VerifyCode.setCompoundDrawables(yzm_img,null,null,null);
        Drawable zfmm_img=getResources().getDrawable(R.drawable.zfmm);
        zfmm_img.setBounds(0,0,IconWidth,IconHeight);
        TranPass.setCompoundDrawables(zfmm_img,null,null,null);

        GetFatherData();
        if(thisapp.AutoFont(this)!=2) {//字体不太大的状态下，更改验证码输入框的布局宽度
            LinearLayout.LayoutParams lp_verifycode = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            VerifyCode.setLayoutParams(lp_verifycode);
        }
        // Type 5 also asks for the transaction password, which MayVerify shows once a code is
        // sent.
        if(ActionType.equals("5")) {
            NeedInputPwd=true;
        }
        // The screen starts in state 0 and requests a code right away, without waiting for a tap.
        MayVerify(MayDoVerify);
        SendYzm();
        SendYzm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendYzm();
            }
        });
        DoVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main button does different work by state: in state 2 it closes the screen,
                // in state 1 it verifies, and in state 0 it asks for another code.
                if(MayDoVerify==2) {
                    BackActHome();
                } else if(MayDoVerify==1) {
                    VerifyNow();
                } else {
                    SendYzm();
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        BackActHome();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its ticks do not touch views after the activity is gone.
        if(timer!=null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
