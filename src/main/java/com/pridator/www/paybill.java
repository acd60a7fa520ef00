/*
 * A two-step payment activity. On creation it asks the server for a pay authorisation (PayPower).
 * The user then enters an amount, and after that a password. With both, it requests a code and
 * opens showewm to display it. Requests follow the same pattern as elsewhere: LinkSevr runs on a
 * worker thread, and JixGuoDo sends code 0 to GetPowerBack and code 1 to GetFkmBack on the UI
 * thread. IsFirstStep decides whether the single button checks the amount or sends the payment.
 * The result showewm returns is passed straight back to this activity's caller.
 */
package com.pridator.www;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class paybill extends AppCompatActivity {

    //from obj
    private Button DoPayBill ;
    private TextView BillMemo;
    private EditText BillAmt, BillPass;

    //from sys
    private double ScreenRate ;
    private String  UsrAgent, UsrKey, UsrID, UsrPwd, UsrName;
    /**
     * PayPower from the authorisation reply and PayAmount from step one both go into the payment
     * request. DoActionStr becomes "OVER" plus the code after success.
     */
    private String DoActionStr = "", PayPower, PayAmount, Appkey ;
    private boolean IsFirstStep = true ;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one CreatOneEwm uses. showewm's DoAction extra is handed to this
        // activity's caller, so closing the code screen also closes this one.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String Comp =  myfunctions.GetStringExtra(data, "DoAction");
            myfunctions.BackFather(this, Comp) ;
        }
    }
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
    /**
     * Posts the reply to the UI thread because it arrives on LinkSevr's worker thread. Any FromPos
     * other than 0 or 1 is ignored.
     */
    private void JixGuoDo(final int FromPos, final String BackHtml){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(FromPos){
                    case 0:
                        GetPowerBack(BackHtml);
                        break;
                    case 1:
                        GetFkmBack(BackHtml);
                        break ;
                    //默认无case语句
                }
            }
        });
    }

    /**
     * Opens showewm with the code type, code, title and user agent, using request code 0 so
     * onActivityResult can recognise its result.
     */
    public void CreatOneEwm(String EwmType, String EwmCode, String EwmTtile){
        Intent intent =new Intent(this, showewm.class);
        intent.putExtra("EwmType", EwmType);
        intent.putExtra("EwmCode", EwmCode);
        intent.putExtra("EwmTtile", EwmTtile);
        intent.putExtra("UsrAgent", UsrAgent);
        startActivityForResult(intent,0);
    }

    private void GetFatherData(){
        Intent intent=this.getIntent();
        UsrAgent =intent.getStringExtra("UsrAgent");
        UsrKey = intent.getStringExtra("UsrKey") ;
        UsrID= intent.getStringExtra("UsrID") ;
        UsrName= intent.getStringExtra("UsrName") ;
        UsrPwd= intent.getStringExtra("UsrPwd") ;
    }
    /**
     * The button is re-enabled first, so it is usable after success or failure. On failure a
     * numeric sta indexes the fifteen StrMemo messages (0 to 14), an empty sta counts as 0, and
     * the message is wrapped between AppWord11 and AppWord30.
     */
    private void GetFkmBack(String BackInfo){
        thisapp.EnableAButton(DoPayBill);
        String sta = myfunctions.GetXmlValue(BackInfo, "sta") ;
        if(sta.equals("0")){
            //dofunc
            String ewmcode = myfunctions.GetXmlValue(BackInfo, "ewm");
            // Set before showewm opens, so the caller gets "OVER" plus the code if this activity
            // closes by back rather than through onActivityResult.
            DoActionStr = "OVER"+ewmcode ;
            myfunctions.LostFocus(this, BillPass);
            CreatOneEwm("-",  ewmcode, UsrName + getResources().getString(R.string.AppWordBE));
        }else{
            int iSta = sta.equals("")?0:Integer.parseInt(sta) ;
            String[] StrMemo = {
                    getResources().getString(R.string.AppWord0I),
                    getResources().getString(R.string.AppWord2M),
                    getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),
                    getResources().getString(R.string.AppWord1U),
                    getResources().getString(R.string.AppWord0U),
                    getResources().getString(R.string.AppWord0S),
                    getResources().getString(R.string.AppWord0P),
                    getResources().getString(R.string.AppWord1V),
                    getResources().getString(R.string.AppWord1W),
                    getResources().getString(R.string.AppWord1X),
                    getResources().getString(R.string.AppWord6O),
                    getResources().getString(R.string.AppWordBG),
                    getResources().getString(R.string.AppWordBH),
                    getResources().getString(R.string.AppWord39),
            };
            String Memo = getResources().getString(R.string.AppWord11)+ StrMemo[iSta] +  getResources().getString(R.string.AppWord30);
            BillMemo.setText(Memo);
        }
    }
    /**
     * The button stays disabled until the authorisation reply arrives. The signature is the MD5 of
     * UsrID, the time, UsrPwd, UsrAgent and Appkey, in that order.
     */
    private void GetPayPower(){
        thisapp.DisButton(DoPayBill);
        String now = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30") ;
        String UrlPath = "zfsq.asp?uid="+myfunctions.UtfEncode(UsrID)+
                "&tim="+myfunctions.UtfEncode(now)+
                "&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+now+UsrPwd+UsrAgent+Appkey) ) ;
        LinkSevr(0, UrlPath) ;
    }
    /**
     * A failed authorisation leaves at once with GetPwrfail, so the amount step is never reached
     * without a PayPower.
     */
    private void GetPowerBack(String BackHtml){
        String sta = myfunctions.GetXmlValue(BackHtml, "sta") ;
        if(sta.equals("0")){
            PayPower  = myfunctions.GetXmlValue(BackHtml, "pay") ;
            // Focus is set only when AutoKeyBoard's value is above 1.77, the threshold passed to
            // it in onCreate.
            if(ScreenRate >1.77){
                myfunctions.GetFocus(this, BillAmt);
            }
            thisapp.EnableAButton(DoPayBill);
        }else{
            //返回
            myfunctions.BackFather(this, "GetPwrfail") ;
        }
    }
    /**
     * The amount must pass IsNumeric, or the first step stays open. When it passes, the panels
     * switch, the button gets its second label, and the title's "XXX" is replaced by the amount:
     * "12.5" turns "Pay XXX" into "Pay 12.5".
     */
    private void GoNextStep(){
        PayAmount = BillAmt.getText().toString() ;
        if(myfunctions.IsNumeric(PayAmount)){
            BillMemo.setText("");
            findViewById(R.id.BillStepA).setVisibility(View.GONE);
            findViewById(R.id.BillStepB).setVisibility(View.VISIBLE);
            DoPayBill.setText(getResources().getString(R.string.AppWord6P));
            ((titlearea) findViewById(R.id.PayBillTitle)).setTitle(getResources().getString(R.string.AppWord6Q).replace("XXX", PayAmount)) ;
            //set flag
            IsFirstStep = false ;
            if(ScreenRate >1.77){
                myfunctions.GetFocus(this, BillPass);
            }
        }else{
            BillMemo.setText(getResources().getString(R.string.AppWord6R));
            myfunctions.GetFocus(this, BillAmt);
        }
    }
    /**
     * An empty password stops here without a request.
     */
    private void GetOneSkm(){
        String Password = BillPass.getText().toString() ;
        if(Password.equals("")){
            BillMemo.setText(getResources().getString(R.string.AppWord3X));
            myfunctions.GetFocus(this, BillPass);
        }else{
            thisapp.DisButton(DoPayBill);
            BillMemo.setText("");
            String now = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30") ;
            String UrlPath = "dmfk.asp?uid="+myfunctions.UtfEncode(UsrID)+
                    "&typ=1&pwd=1&amt="+myfunctions.UtfEncode(PayAmount)+
                    "&key="+myfunctions.UtfEncode(PayPower)+
                    "&tim="+myfunctions.UtfEncode(now)+
                    "&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(
                    UsrID+"1"+"1"+PayAmount+PayPower+now+myfunctions.GetMD5(Password+UsrKey)+UsrAgent+Appkey
                    ) ) ;
            LinkSevr(1, UrlPath) ;
        }
    }
    @Override
    public void onBackPressed() {
        myfunctions.BackFather(this, DoActionStr);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenRate = myfunctions.AutoKeyBoard(this, R.layout.paybill, 1.77) ;
        Appkey = getResources().getString(R.string.APPKEY);
        GetFatherData();
        BillAmt = (EditText) findViewById(R.id.BillAmt);
        BillPass = (EditText) findViewById(R.id.BillPass);
        BillMemo = (TextView) findViewById(R.id.BillMemo);

        DoPayBill = (Button) findViewById(R.id.DoPayBill);



        // Called after DoPayBill is bound, because it disables that button at once.
        GetPayPower();

        thisapp.AutoFont(this) ;

        DoPayBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press checks the amount and moves to step two. Every later press sends
                // the payment.
                if(IsFirstStep){
                    GoNextStep() ;
                }else{
                    GetOneSkm();
                }
            }
        });
    }
}
