/*
 * Runs a cashier screen that charges a payer an amount the user types in. The button handler
 * checks the amount, BeginTran builds a signed request, and LinkSevr sends it on a worker thread.
 * Each reply comes back through JixGuoDo on the UI thread, which passes it on by its FromPos tag:
 * 0 goes to GetTranBack for the charge result and 1 goes to GetStateBack for a status poll. When a
 * charge reply has no status code, polling every three seconds starts; GetStateBack, a new charge
 * or onDestroy stops it. The fields filled from the launching Intent are shared by all steps, and
 * the balance goes back to the caller on close.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class shouyintai extends AppCompatActivity{

    /**
     * Most of these are copied from the launching Intent in GetFatherData. Appkey is read from
     * resources in onCreate, and PayAmount is overwritten from the amount box on each button
     * press. AvialBalance is replaced by a successful charge reply and returned in BackActHome.
     */
    private String UsrID, UsrName, UsrPwd, ShouEwmId, AvialBalance, UsrAgent, UsrKey, PayerId, PayerAct, PayAmount, Appkey;

    private Button DoTranfer;
    private EditText TranAmount;
    private TextView TranMemo, TranSuccMemo;

    /**
     * Set once a charge reply had no status code and polling began. While it is set, GetTranBack
     * picks a different text for WordList entry 25, and the button handler cancels the timer
     * before sending a new charge.
     */
    private boolean IsRetry = false;
    /**
     * Assigned only in AutoCaxun, so it is still null if no polling ever started; onDestroy checks
     * for that.
     */
    private Timer timer;


    //返回结果解析
    private void GetTranBack(String backhtml)
    {
        // True means the message goes to the result panel, which happens on success and also on
        // any explicit numeric error code. False keeps the entry form and its button so the user
        // can try again.
        boolean tran_succ = false;
        // "0" means the charge went through. An empty value is treated as an unknown outcome and
        // starts polling, and any other value is used as an index into the error message table.
        String backcode = myfunctions.GetXmlValue(backhtml, "sta");

        String ShowWord = "";

        if (backcode.equals("0")){
            AvialBalance = myfunctions.GetXmlValue(backhtml, "aft");

            thisapp.SaveNewTuiSong(shouyintai.this, 2, AvialBalance);

            // In the resource texts, XXX and YYY are replaced by the payer account and the amount.
            // The balance sentence is appended after a full-width comma.
            ShowWord =  getResources().getString(R.string.AppWord6Z).replace("XXX", PayerAct).replace("YYY", PayAmount)
                    + "，" + getResources().getString(R.string.AppWord70).replace("XXX", AvialBalance);
            tran_succ = true;

        }else{
            TranMemo.setTextColor(Color.RED);

            int ErrIdx = 0;
            // With no code the screen stays on the form and polling starts. ErrIdx stays 0, which
            // selects the first message in WordList.
            if (backcode.equals("")){
                IsRetry = true;
                AutoCaxun();
            }else{
                // A non-empty code is the index itself. For example, "7" shows the eighth entry
                // and "25" shows RetryWord.
                ErrIdx = Integer.parseInt(backcode);
                //有明确错误码时显示在结果页
                tran_succ = true;
            }

            // Entry 25 of WordList depends on whether polling has already started.
            String RetryWord;
            if (IsRetry) {
                RetryWord = getResources().getString(R.string.AppWord71);
            }else{
                RetryWord = getResources().getString(R.string.AppWord72);
            }

            // Error message table indexed by the server's status code, with 34 entries for codes 0
            // to 33. The array position is the code mapping, so inserting an entry shifts every
            // later code.
            String[] WordList = {
                    getResources().getString(R.string.AppWord73),
                    getResources().getString(R.string.AppWordBO),
                    getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),
                    getResources().getString(R.string.AppWordBU),
                    getResources().getString(R.string.AppWord0U),
                    getResources().getString(R.string.AppWord0S),
                    getResources().getString(R.string.AppWord7G),
                    getResources().getString(R.string.AppWordBV),
                    getResources().getString(R.string.AppWord5T),
                    getResources().getString(R.string.AppWord5U),
                    getResources().getString(R.string.AppWordBW),
                    getResources().getString(R.string.AppWordBX),
                    getResources().getString(R.string.AppWord2F),
                    getResources().getString(R.string.AppWord38),
                    getResources().getString(R.string.AppWord6K),
                    getResources().getString(R.string.AppWord75),
                    getResources().getString(R.string.AppWord76),
                    getResources().getString(R.string.AppWord5Y),
                    getResources().getString(R.string.AppWord77),
                    getResources().getString(R.string.AppWord78),
                    getResources().getString(R.string.AppWord79),
                    getResources().getString(R.string.AppWord7A),
                    getResources().getString(R.string.AppWord7B),
                    getResources().getString(R.string.AppWord7C),
                    RetryWord,
                    getResources().getString(R.string.AppWord7D),
                    getResources().getString(R.string.AppWord7E),
                    getResources().getString(R.string.AppWord7F),
                    getResources().getString(R.string.AppWord7G),
                    getResources().getString(R.string.AppWord7H),
                    getResources().getString(R.string.AppWord7I),
                    getResources().getString(R.string.AppWord7J),
                    getResources().getString(R.string.AppWord7K)
            };
             // The chosen message is wrapped between two fixed resource texts.
             ShowWord =  getResources().getString(R.string.AppWord11) + WordList[ErrIdx] + getResources().getString(R.string.AppWord30);

            TranSuccMemo.setTextColor(Color.RED);
        }

        if (tran_succ){
            // Replaces the form panel with the result panel; nothing in this class shows
            // BeforeShou again.
            findViewById(R.id.BeforeShou).setVisibility(View.GONE);
            findViewById(R.id.ShouSucc).setVisibility(View.VISIBLE);

            TranSuccMemo.setText("\u3000" + ShowWord);
        }else {
            TranMemo.setText("\u3000" + ShowWord);

            // The button is relabelled and re-enabled here because BeginTran disabled it, so the
            // user can resend the charge.
            DoTranfer.setText(getResources().getString(R.string.AppWord7L));
            thisapp.EnableAButton(DoTranfer);
        }
    }


    //申请自动查询状态
    private void AutoCaxun(){
        // Each call creates a fresh Timer and overwrites the field, so only the latest Timer can
        // be cancelled through it.
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                CaxunPaystate();
            }
        };
        // The first poll comes after 3000 ms, then every 3000 ms after that, on the Timer's own
        // background thread.
        timer.schedule(tt,3000, 3000);

    } //end func

    protected void CaxunPaystate(){
        // The tick moves to the UI thread before starting the check; the network call itself still
        // runs on its own thread inside LinkSevr.
        shouyintai.this.runOnUiThread(new Runnable() {
            public void run() {
                CheckPayState(ShouEwmId);
            }
        });
    } //end func

    //查询付款状态
    private void CheckPayState(String BeChkEwm){
        // Tag 1 makes JixGuoDo send the reply to GetStateBack. The code id is URL-encoded as the
        // ewm parameter.
        LinkSevr(1, "mmzt.asp?ewm=" + myfunctions.UtfEncode(BeChkEwm));
    }

    //连线伺服器
    private void LinkSevr(final int FromPos, String ClinetRequest){
        // Every request is an HTTPS GET to the /apia/ path of the site_domain resource, with the
        // query string built by the caller.
        final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + ClinetRequest;

        // Android does not allow network access on the main thread, so each call starts its own
        // thread and delivers its result through JixGuoDo.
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
                    // Both the connect and read timeouts are 8 seconds. A timeout throws, which
                    // lands in the catch below.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);

                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined without separators; the reply is only searched for tags
                    // afterwards.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    JixGuoDo(FromPos, response.toString());

                } catch (Exception ce) {
                    // Any failure, including HTTP errors and timeouts, passes a fixed text to the
                    // same handler instead of a reply, so the parsers receive a body with no
                    // status tag.
                    JixGuoDo(FromPos, "network error!");
                } finally {
                    // Cleanup runs on both paths, and errors from close are ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();

    }

    //处理伺服器返回结果
    private void JixGuoDo(final int FromPos, final String BackHtml ){
        // Parsing runs on the UI thread because the handlers update views. Tag 0 is a charge reply
        // and tag 1 is a status poll; any other tag is dropped.
        shouyintai.this.runOnUiThread(new Runnable() {
            public void run() {
                switch (FromPos){
                    case 0:
                        GetTranBack(BackHtml);
                        break;

                    case 1:
                        GetStateBack(BackHtml);
                        break;
                }
            }
        });


    }

    //获得查询结果
    private void GetStateBack(String backhtml){
        // Polling stops on "0" or on any code other than empty and "3". An empty code or "3"
        // leaves the timer running, so the next tick asks again.
        String backcode = myfunctions.GetXmlValue(backhtml, "sta");

        if (backcode.equals("0")) {
            //取消查询
            timer.cancel();

            String content = myfunctions.GetXmlValue(backhtml, "cnt");

            // cnt holds a record separated by |. A limit of -1 keeps trailing empty fields, so
            // field positions stay fixed. Fields 0, 1 and 2 are the code id, the state and the
            // amount; 4 and 6 are shown to the user, and 5 is compared with UsrID.
            String[] ContentArray = content.split("\\|", -1);
            String UseEwm = ContentArray[0];
            String ShouWord = "";
            // The reply is shown only if it is for this screen's code and has at least 7 fields.
            // Otherwise polling has already stopped and the screen stays as it is.
            if (UseEwm.equals(ShouEwmId) && ContentArray.length > 6) {
                // State "2": if field 5 equals UsrID, the message uses fields 4 and 2. Otherwise
                // it uses fields 6 and 2, shown in red.
                if (ContentArray[1].equals("2")){
                    if (ContentArray[5].equals(UsrID)){
                        ShouWord = getResources().getString(R.string.AppWord7M).replace("XXX", ContentArray[4]).replace("YYY", ContentArray[2]);
                    }else{
                        ShouWord = getResources().getString(R.string.AppWord7N).replace("XXX", ContentArray[6]).replace("YYY", ContentArray[2]);
                        TranSuccMemo.setTextColor(Color.RED);
                    }

                }else{
                    // Any other state gets a fixed message in red.
                    ShouWord = getResources().getString(R.string.AppWord7O);
                    TranSuccMemo.setTextColor(Color.RED);
                }

                findViewById(R.id.BeforeShou).setVisibility(View.GONE);
                findViewById(R.id.ShouSucc).setVisibility(View.VISIBLE);

                TranSuccMemo.setText("\u3000" + ShouWord);
            }

        }else if (backcode.equals("")){


        }else if (backcode.equals("3")){

        }else{
            // Any other code ends polling without changing the screen.
            timer.cancel();

        }
    } //end func

    //发送收银请求给伺服器
    private void BeginTran(){
        //收银交易
        TranMemo.setText("");

        // Stays disabled until GetTranBack re-enables it for a result that keeps the form. A
        // success or a numeric error switches panels and leaves it disabled.
        thisapp.DisButton(DoTranfer);

        // The timestamp text, in GMT+6:30, is sent as tim and also fed into the signature, so both
        // use the same string.
        String TransTime = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");

        // Each value is URL-encoded in the query, while the signature below is built from the raw
        // values.
        String ClinetRequest = "esyt.asp?uid=" + myfunctions.UtfEncode(UsrID)
                + "&sjh=" + myfunctions.UtfEncode(UsrName) + "&ewm=" + myfunctions.UtfEncode(ShouEwmId)
                + "&fid=" + myfunctions.UtfEncode(PayerId) + "&fsj=" + myfunctions.UtfEncode(PayerAct) + "&amt=" + myfunctions.UtfEncode(PayAmount)
                + "&tim=" + myfunctions.UtfEncode(TransTime);
        // The signature input is the seven sent values concatenated in query order with no
        // separators, followed by UsrPwd, UsrAgent, Appkey and UsrKey, which are not in the query.
        // Any change of order or content changes the hash.
        String tmpSgn = UsrID
                + UsrName + ShouEwmId
                + PayerId + PayerAct + PayAmount
                + TransTime + UsrPwd + UsrAgent
                + Appkey + UsrKey;
        // MD5 of that string, appended as sgn after URL encoding.
        String signStr = myfunctions.GetMD5(tmpSgn);

        ClinetRequest += "&sgn=" + myfunctions.UtfEncode(signStr);

        // Tag 0 sends the reply to GetTranBack.
        LinkSevr(0, ClinetRequest);

    } //end func

    /**
     * Must run after the views are bound in onCreate, because it writes to TranMemo and focuses
     * TranAmount.
     */
    private void GetFatherData(){
        //获取Intent
        Intent intent = getIntent();

        UsrAgent = intent.getStringExtra("UsrAgent");
        UsrKey = intent.getStringExtra("UsrKey");
        UsrID = intent.getStringExtra("UsrID");
        UsrName = intent.getStringExtra("UsrName");
        UsrPwd = intent.getStringExtra("UsrPwd");
        ShouEwmId = intent.getStringExtra("ShouEwmId");

        AvialBalance = intent.getStringExtra("AvialBalance");

        PayerAct = intent.getStringExtra("PayerAct");

        UsrPwd = intent.getStringExtra("UsrPwd");

        // XXX in the prompt becomes the payer account.
        TranMemo.setText(getResources().getString(R.string.AppWord7P).replace("XXX", PayerAct));

        PayerId = intent.getStringExtra("PayerId");
        PayAmount = intent.getStringExtra("PayAmount");

        if (PayAmount.equals("")){
            myfunctions.GetFocus(this, TranAmount);
        }else{
            myfunctions.GetFocus(this, TranAmount);
        }

    } //end func

    /**
     * Returns AvialBalance with RESULT_OK, updated if a charge succeeded. Both the back key and
     * the ShouBack view end here.
     */
    private void BackActHome(){
        Intent intent = new Intent();
        intent.putExtra("AvialBalance", AvialBalance);
        setResult(RESULT_OK, intent);
        finish();
    } //end func

    @Override
    public void onBackPressed() {
        BackActHome();
    }

    @Override
    protected void onDestroy() {
        // timer is only assigned once polling has started; cancelling it stops ticks after the
        // screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shouyintai);

        // Used only as part of the signature input in BeginTran.
        Appkey = getResources().getString(R.string.APPKEY);

        DoTranfer = (Button)findViewById(R.id.DoShou);
        TranAmount = (EditText)findViewById(R.id.ShouAmount);
        TranMemo = (TextView)findViewById(R.id.ShouMemo);
        TranSuccMemo = (TextView)findViewById(R.id.ShouSuccMemo);

        // Called after findViewById so the views it writes to already exist.
        GetFatherData();

        thisapp.AutoFont(this);

        findViewById(R.id.ShouBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackActHome();
            }
        });

        DoTranfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is checked in order: non-empty and numeric, then free of a decimal
                // point, then above zero. Each failure shows its own message and refocuses the
                // box, so only whole positive amounts reach BeginTran.
                PayAmount = TranAmount.getText().toString();

                if (PayAmount.equals("") || (! myfunctions.IsNumeric(PayAmount))){
                    TranMemo.setText(getResources().getString(R.string.AppWord7Q));
                    TranMemo.setTextColor(Color.RED);
                    myfunctions.GetFocus(shouyintai.this, TranAmount);
                }else{

                    //检测小数点
                    if (PayAmount.indexOf(".") > -1){
                        TranMemo.setText(getResources().getString(R.string.AppWord7A));
                        TranMemo.setTextColor(Color.RED);
                        myfunctions.GetFocus(shouyintai.this, TranAmount);
                    }else{
                        long beamount = Long.parseLong(PayAmount);

                        if (beamount <= 0){
                            TranMemo.setText(getResources().getString(R.string.AppWord7Q));
                            TranMemo.setTextColor(Color.RED);
                            myfunctions.GetFocus(shouyintai.this, TranAmount);
                        }else{
                            //取消查询
                            if (IsRetry){
                                // A running poll is stopped so its replies can't overwrite the
                                // result of the new charge.
                                timer.cancel();
                            }

                            //开始收银
                            BeginTran();
                        }

                    }

                }

            }
        });

    }

}
