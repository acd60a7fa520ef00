/*
 * Lets the user set a new value for one of three password kinds chosen by radio buttons. An
 * ordinary change is checked against the stored hash, signed and sent as a GET through LinkSevr on
 * a worker thread, and JixGuoDo brings the reply back to ChgPwdBack on the UI thread. When the
 * stored value is a one-character marker, the change is a rebuild handed to the mobile
 * verification screen instead. PwdType and PwdStr, set by onCheckedChanged, feed the labels, the
 * request and the result text; IsRebuild, set once in GetFatherData, decides which checks and
 * which path FixPwdNow takes.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class safe extends AppCompatActivity implements RadioButton.OnCheckedChangeListener {
    private Button DoChgPwd,FixPwdBack ;
    private TextView  LassPwdMemo,NewPwdMemo,PwdAgainMemo,PwdMemo,FixPwdSuccMemo;
    private EditText NewPass,PassAgain,LassPass ;
    private RadioButton PwdTypeA,PwdTypeB,PwdTypeC ;
    /**
     * Index of the selected kind: 0, 1 or 2 from the radio buttons. It becomes -1 after a
     * successful type-0 change so that BackActHome reports SafeExit.
     */
    private int PwdType=0 ;
    private LinearLayout BeforePwd,FixPassword,FixPwdSucc ;
    /**
     * PwdStr holds the label of the chosen kind and is spliced into hints, messages and the
     * success text, often through the XXX placeholder.
     */
    private String UsrName,UsrID,UsrPwd,UsrAgent,UsrKey,PwdStr="" ;
    private String Appkey;
    /**
     * 0 for an ordinary change, 1 when the stored password is "0" or "1" (no old password asked),
     * 2 for any other one-character value.
     */
    int IsRebuild=0 ;
    private void LinkSevr(final int FromPos,String path) {
        // Requests go under /apia/ on the configured domain, with 8-second connect and read
        // timeouts.
        final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(OpenUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-agent", "MM/SunnyMdqb/" + UsrAgent);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line reply arrives as one joined
                    // string.
                    while ((line = reader.readLine()) != null) { response.append(line); }
                    JixGuoDo(FromPos, response.toString());
                } catch (Exception e) {
                    // Any failure, including a timeout or an HTTP error status that makes
                    // getInputStream throw, still reaches ChgPwdBack as this text, which
                    // re-enables the button.
                    JixGuoDo(FromPos, "network error!");
                } finally {
                    if (reader != null) { try {
                        reader.close();
                    } catch (IOException e) {
                    }
                    }
                    if (connection != null) { connection.disconnect(); }
                }
            }
        }).start();
    }
    private void ChgPwdBack(String backhtml) {
        // The button disabled in FixPwdNow is restored before the reply is read, so every reply,
        // success or not, lets the user try again.
        DoChgPwd.setEnabled(true) ;
        DoChgPwd.setTextColor(Color.BLUE);
        DoChgPwd.setBackgroundResource(R.drawable.c);
        int i;
        // The server's sta value picks the outcome: "0" means success, and any other number
        // selects a message from Tip by index.
        String sStr=myfunctions.GetXmlValue(backhtml,"sta") ;
        if (sStr.equals("0")) {
            String SuccText="\u3000\u3000"+getResources().getString(R.string.AppWord91).replaceAll("XXX",PwdStr) ;
            FixPwdSuccMemo.setText(SuccText) ;
            BeforePwd.setVisibility(View.GONE);
            FixPassword.setVisibility(View.GONE);
            FixPwdSucc.setVisibility(View.VISIBLE);
            // Only a type-0 success turns the back button into the red AppWord92 action and sets
            // PwdType to -1, which makes BackActHome return SafeExit.
            if (PwdType==0) {
                FixPwdBack.setText(getResources().getString(R.string.AppWord92)) ;
                FixPwdBack.setBackgroundResource(R.drawable.b);
                FixPwdBack.setTextColor(Color.RED);
                PwdType = -1 ;
            }
            thisapp.ChgState(this,6) ;
        } else {
            PwdMemo.setTextColor(Color.RED);
            // An empty sta is read as 0 and shows the first Tip message; for example, sta "5"
            // shows AppWord95 with PwdStr in place of XXX.
            if (sStr.equals("")) { sStr="0" ; }
            i = Integer.parseInt(sStr) ;
            String[] Tip = new String[]{
                getResources().getString(R.string.AppWord93).replaceAll("XXX", PwdStr) ,
                getResources().getString(R.string.AppWord94).replace("XXX", PwdStr) ,
                getResources().getString(R.string.AppWord0K),
                getResources().getString(R.string.AppWord0L),
                getResources().getString(R.string.AppWord1U),
                getResources().getString(R.string.AppWord95).replace("XXX", PwdStr),
                getResources().getString(R.string.AppWord2F),
                getResources().getString(R.string.AppWord0P),
                getResources().getString(R.string.AppWord3Z),
                getResources().getString(R.string.AppWordBI),
                getResources().getString(R.string.AppWord0S),
                getResources().getString(R.string.AppWordBD),
                getResources().getString(R.string.AppWord0U) };
            sStr = getResources().getString(R.string.AppWord11)+Tip[i]+getResources().getString(R.string.AppWord30) ;

            PwdMemo.setText(sStr);
        }
    }
    private void JixGuoDo(final int FromPos, final String BackHtml) {
        safe.this.runOnUiThread(new Runnable() {
            public void run() {
                // Only code 0, the change request, has a handler; replies under other codes are
                // dropped.
                if (FromPos == 0) { ChgPwdBack(BackHtml); }
            }
        });
    }
    private void GetFatherData() {
        Intent data=getIntent();
        UsrAgent = data.getStringExtra("UsrAgent");
        UsrKey = data.getStringExtra("UsrKey");
        UsrID = data.getStringExtra("UsrID");
        UsrName = data.getStringExtra("UsrName");
        UsrPwd = data.getStringExtra("UsrPwd") ;
        // When the caller passed no UsrAgent, all five values come from
        // thisapp.GetSessionData(this, true, 22), in the order agent, key, id, name, password.
        if (UsrAgent==null) {
            String[] StrParms = thisapp.GetSessionData(this, true, 22);
            UsrAgent = StrParms[0] ;
            UsrKey = StrParms[1] ;
            UsrID = StrParms[2] ;
            UsrName = StrParms[3] ;
            UsrPwd = StrParms[4] ;
        }
        // A one-character stored password marks a rebuild. This branch touches LassPwdMemo,
        // LassPass and DoChgPwd, so the views must be bound before this method runs.
        if (UsrPwd.length()==1) {
             if ((UsrPwd.equals("0"))||(UsrPwd.equals("1"))) {
                 IsRebuild=1 ;
                 LassPwdMemo.setVisibility(View.GONE);
                 LassPass.setVisibility(View.GONE) ;
             } else { IsRebuild=2 ; }
            ((TextView) findViewById(R.id.SafeCenterTitle)).setText(getResources().getString(R.string.RebuildPwdTitle)) ;
            ((TextView) findViewById(R.id.SafeTypeMeomo)).setText(getResources().getString(R.string.AppWord96)) ;
            DoChgPwd.setText(getResources().getString(R.string.AppWord97)) ;
        }
    }
    private void ShowPwdType() {
        NewPass.setText("");
        PassAgain.setText("");
        LassPass.setText("");
        NewPass.setHint(getResources().getString(R.string.AppWord98)+PwdStr);
        PassAgain.setHint(getResources().getString(R.string.AppWord99)+PwdStr);
        NewPwdMemo.setText(getResources().getString(R.string.AppWord9A)+ PwdStr+"：");
        PwdAgainMemo.setText(getResources().getString(R.string.AppWord9B).replace("XXX", PwdStr));
        // PwdType indexes this array, so it must be 0, 1 or 2 when the method runs.
        String[] PwdName = new String[] {
                getResources().getString(R.string.AppWord9C),
                getResources().getString(R.string.AppWord9D),
                getResources().getString(R.string.AppWord9E) };
        // An ordinary change asks for the old value of the chosen kind; a rebuild uses the
        // AppWord9I and AppWord9J texts for that field.
        if  (IsRebuild==0 ) {
            LassPass.setHint(getResources().getString(R.string.AppWord9F)+PwdStr);
            LassPwdMemo.setText(getResources().getString(R.string.AppWord9G).replace("XXX", PwdStr));
            PwdMemo.setText(PwdStr + PwdName[PwdType] +"，"+ getResources().getString(R.string.AppWord9H) );
        } else {
            LassPass.setHint(getResources().getString(R.string.AppWord9I)) ;
            LassPwdMemo.setText(getResources().getString(R.string.AppWord9J));
            PwdMemo.setText(PwdStr + PwdName[PwdType] +"，"+ getResources().getString(R.string.AppWord9H) );        }
    }
    private void BackActHome() {
        if (PwdType == -1) {
            // SafeExit is returned only after a successful type-0 change; the string goes back to
            // the caller through myfunctions.BackFather.
            PwdStr = "SafeExit";
        } else { PwdStr="" ; }
        myfunctions.BackFather(this, PwdStr) ;
    }
    private void FixPwdNow() {
        String NewPwd,lastpwd,lastydhash,newydhash,nowtime,ydstr,PostHtml,DoSign,PwdTypeStr ;
        NewPwd = NewPass.getText().toString() ;
        // Checks run in order and stop at the first failure: new value present, repeat present,
        // both equal, old value present (not required when IsRebuild is 1), old differs from new
        // (ordinary change only), then the type-0 hash match.
        if (NewPwd.equals("")) {
            thisapp.ToastMake(safe.this, getResources().getString(R.string.AppWordBJ).replace("XXX",PwdStr)) ;
            myfunctions.GetFocus(this, NewPass);
            return;
        }
        lastpwd = PassAgain.getText().toString() ;
        if (lastpwd.equals("")) {
            thisapp.ToastMake(safe.this, getResources().getString(R.string.AppWord9B).replace("XXX",PwdStr)) ;
            myfunctions.GetFocus(this, PassAgain);
            return;
        }
        if (!NewPwd.equals(lastpwd)) {
            thisapp.ToastMake(safe.this, getResources().getString(R.string.AppWord9M).replace("XXX",PwdStr)) ;
            NewPass.setText("");
            PassAgain.setText("");
            myfunctions.GetFocus(this, NewPass);
            return;
        }
        String EgStr ;
        lastpwd = LassPass.getText().toString() ;
        if (lastpwd.equals("")) {
            if (IsRebuild !=1 ) {
                EgStr = getResources().getString(R.string.AppWordB0);
                if  (IsRebuild == 0 ) {
                    EgStr = getResources().getString(R.string.AppWord9F) + PwdStr;
                }
                thisapp.ToastMake(safe.this, getResources().getString(R.string.AppWordBK) + EgStr + getResources().getString(R.string.AppWord30));
                myfunctions.GetFocus(this, LassPass);
                return;
            }
        }
        if (lastpwd.equals(NewPwd)) {
            if (IsRebuild == 0) {
                thisapp.ToastMake(safe.this, getResources().getString(R.string.AppWord9K).replaceAll("XXX", PwdStr));
                NewPass.setText("");
                PassAgain.setText("");
                myfunctions.GetFocus(this, NewPass);
                return;
            }
        }
        // Each hash is the MD5 of the entered text followed by UsrKey; with IsRebuild 1 there is
        // no old password, so the old hash is the empty string.
        if (IsRebuild==1) { lastydhash = "" ; } else { lastydhash = myfunctions.GetMD5(lastpwd+UsrKey); }
        newydhash = myfunctions.GetMD5(NewPwd+UsrKey);
        if (PwdType==0) {
            // Only type 0 is compared locally with UsrPwd, and only an ordinary change is refused
            // on a mismatch; types 1 and 2 make no local comparison.
            if (!UsrPwd.equals(lastydhash) ) {
                if (IsRebuild==0) {
                    thisapp.ToastMake(safe.this, getResources().getString(R.string.AppWord9L));
                    LassPass.setText("");
                    myfunctions.GetFocus(this, LassPass);
                    return;
                }
            }
        }
        if (IsRebuild==0) {
            DoChgPwd.setEnabled(false);
            DoChgPwd.setBackgroundResource(R.drawable.a);
            DoChgPwd.setTextColor(Color.GRAY);
            // The same nowtime string, taken in the GMT+6:30 zone, goes into both the signature
            // and the tim parameter.
            nowtime = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
            PwdTypeStr = String.valueOf(PwdType);
            // The signature covers id, kind, new hash, time, old hash, agent and Appkey in that
            // order; the old hash and Appkey are not sent as parameters, and changing the order or
            // fields changes every signature.
            ydstr = UsrID + PwdTypeStr + newydhash + nowtime + lastydhash + UsrAgent + Appkey;
            DoSign = myfunctions.GetMD5(ydstr);
            PostHtml = "aqzx.asp?typ=" + PwdTypeStr + "&uid=" + myfunctions.UtfEncode(UsrID) + "&new=" + myfunctions.UtfEncode(newydhash) + "&tim=" + myfunctions.UtfEncode(nowtime);
            PostHtml += "&sgn=" + myfunctions.UtfEncode(DoSign);
            LinkSevr(0, PostHtml);
        } else {
            // A rebuild makes no server call here: both hashes go to verifymobile, and this screen
            // then finishes.
            GoMobileVerify(lastydhash, newydhash);
            finish();
        }
    }
    private void GoMobileVerify(String rzstate,String somedata) {
        Intent intent = new Intent(safe.this, verifymobile.class);
        intent.putExtra("UsrAgent",UsrAgent) ;
        intent.putExtra("SomeData",somedata) ;
        intent.putExtra("UsrID",UsrID) ;
        intent.putExtra("UsrName",UsrName) ;
        // ActionType is PwdType plus 2, so kinds 0, 1 and 2 send "2", "3" and "4"; RzState carries
        // the old hash and SomeData the new one.
        intent.putExtra("ActionType",String.valueOf(PwdType+2)) ;
        intent.putExtra("RzState",rzstate) ;
        intent.putExtra("UsrKey",UsrKey) ;
        startActivityForResult(intent, 0);
    }
    @Override
    public void onBackPressed() {
        // Back goes through BackActHome so the caller learns whether a type-0 change succeeded.
        BackActHome() ;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe);
        Appkey = getResources().getString(R.string.APPKEY);
        PwdStr = getResources().getString(R.string.AppWordBA);
        DoChgPwd = (Button) findViewById(R.id.DoChgPwd);
        FixPwdBack = (Button) findViewById(R.id.FixPwdBack);
        NewPass = (EditText) findViewById(R.id.NewPass) ;
        NewPwdMemo = (TextView) findViewById(R.id.NewPwdMemo);
        LassPass = (EditText) findViewById(R.id.LassPass) ;
        PwdAgainMemo = (TextView) findViewById(R.id.PwdAgainMemo);
        PassAgain = (EditText) findViewById(R.id.PassAgain) ;
        LassPwdMemo = (TextView) findViewById(R.id.LassPwdMemo);
        PwdMemo = (TextView) findViewById(R.id.PwdMemo);
        FixPwdSuccMemo = (TextView) findViewById(R.id.FixPwdSuccMemo);
        PwdTypeA = (RadioButton) findViewById(R.id.PwdTypeA) ;
        PwdTypeB = (RadioButton) findViewById(R.id.PwdTypeB) ;
        PwdTypeC = (RadioButton) findViewById(R.id.PwdTypeC) ;
        BeforePwd = (LinearLayout)findViewById(R.id.BeforePwd) ;
        FixPwdSucc = (LinearLayout)findViewById(R.id.FixPwdSucc) ;
        FixPassword = (LinearLayout)findViewById(R.id.FixPassword) ;
        PwdTypeA.setOnCheckedChangeListener(this);
        PwdTypeB.setOnCheckedChangeListener(this);
        PwdTypeC.setOnCheckedChangeListener(this);
        // GetFatherData must run after the views are bound and before ShowPwdType, because it
        // hides the old-password views and sets the IsRebuild value that ShowPwdType reads.
        GetFatherData() ;
        ShowPwdType() ;
        thisapp.AutoFont(this) ;
        FixPwdBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { BackActHome() ; }
        });
        DoChgPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { FixPwdNow() ;  }
        });
    }
    public void onCheckedChanged(CompoundButton view, boolean bChecked) {
        // A switch fires this for both the unchecked and the newly checked button; acting only on
        // the checked one refreshes the form once and clears all three fields.
        if(bChecked) {
            switch (view.getId()) {
                case R.id.PwdTypeA: PwdType=0 ; break;
                case R.id.PwdTypeB: PwdType=1 ; break;
                case R.id.PwdTypeC: PwdType=2 ; break;
            }
            // The button's own text becomes PwdStr, replacing the AppWordBA default set in
            // onCreate.
            PwdStr = view.getText().toString() ;
            ShowPwdType();
        }
    }
}
