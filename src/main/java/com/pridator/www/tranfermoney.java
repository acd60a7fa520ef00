/*
 * Runs a money transfer as a series of steps driven by one button. The user enters a payee
 * account, which the server looks up; then an amount, which is checked against the available
 * balance; then a password, after which a signed transfer request is sent. TranStep records the
 * current step, and ChoiceTranStep sends each click to that step's handler. Server calls run on a
 * worker thread in LinkSevr and return to the UI thread through JixGuoDo, which picks the reply
 * handler by a request code. Leaving the screen hands the current balance back to the caller as
 * the activity result.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class tranfermoney extends AppCompatActivity {
    private EditText TranPass;
    private EditText TranAmount;
    private EditText TranToMobi;
    private TextView TranMemo;
    private TextView TranSuccMemo;
    private Drawable LeftDraw;
    private Button DoTranfer;
    private String UsrAgent,UsrKey,Appkey;
	/**
	 * All of these except TranType come from the launching intent; PayeeAct and PayAmount may
	 * later be overwritten from the input fields.
	 */
	private String UsrID,UsrName,UsrPwd,AvialBalance,PayeeAct,PayeeId,PayAmount,TranType;
	/**
	 * Step counter: 0 account entry, 1 amount entry, 2 password entry, 3 outcome shown (the next
	 * click leaves the screen).
	 */
	private int TranStep=0;
	/**
	 * Set when a transfer reply came back with an empty status, so that a later status 17 gets the
	 * same title as that empty-status case.
	 */
	private boolean IsRetry=false;
	private titlearea TranCashTitle;

	/**
	 * Handles the trsf.asp reply. Mode 0 means a final outcome: it is shown in TranSuccMemo and
	 * the step moves to 3. Mode 1 keeps the password step open and writes the message to TranMemo
	 * so the user can retry. For example, sta "1" gives Mode 1 with the amount in the title; an
	 * empty sta gives Mode 1 with ErrIdx still 0, so Descs[0] becomes the message.
	 */
	private void GetTranBack(String BackHtml){
        // BeginTran disabled the button; every reply path re-enables it here.
        thisapp.EnableAButton(DoTranfer);
		String sta=myfunctions.GetXmlValue(BackHtml,"sta");
		String MemoStr="";
        int Mode=0;int ErrIdx=0;
		if(sta.equals("0")){//转账成功
            // The "aft" value becomes the new balance, which BackActHome later returns to the
            // caller.
            AvialBalance=myfunctions.GetXmlValue(BackHtml,"aft");
            thisapp.SaveNewTuiSong(this,2,AvialBalance);
			MemoStr="　"+getResources().getString(R.string.AppWord5O)+"，"+getResources().getString(R.string.AppWord5N).replace("XXX",AvialBalance);
            TranSuccMemo.setTextColor(getResources().getColor(R.color.MyGreen));
            TranCashTitle.setTitle(getResources().getString(R.string.AppWord5O));
            myfunctions.LostFocus(this,TranPass);
        }else{
            TranSuccMemo.setTextColor(getResources().getColor(R.color.ScanEwmRed));
			if(sta.equals("")){
                IsRetry=true;
                Mode=1;
                TranCashTitle.setTitle(getResources().getString(R.string.AppWord5P));
            }else{
				// A non-empty, non-zero status is used directly as a position in Descs.
				ErrIdx=Integer.parseInt(sta);
                if(ErrIdx==1){
                    Mode=1;
                    TranCashTitle.setTitle(getResources().getString(R.string.AppWord5Q).replace("XXX",PayAmount));
                }else{
                    if(ErrIdx==17){
                        if(IsRetry){
                            TranCashTitle.setTitle(getResources().getString(R.string.AppWord5P));
                        }else{
                            TranCashTitle.setTitle(getResources().getString(R.string.AppWord5R));
                        }
                    }else{
                        TranCashTitle.setTitle(getResources().getString(R.string.AppWord5R));
                    }
                }
            }
            // Descs has 27 entries, indexed 0 to 26 by the status number.
            String[]Descs={getResources().getString(R.string.AppWord5S),getResources().getString(R.string.AppWord2M),getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),getResources().getString(R.string.AppWord1U),getResources().getString(R.string.AppWord0U),getResources().getString(R.string.AppWord0S),
                    getResources().getString(R.string.AppWord0P),getResources().getString(R.string.AppWord1V),getResources().getString(R.string.AppWord5T),getResources().getString(R.string.AppWord5U),
                    getResources().getString(R.string.AppWord5V),getResources().getString(R.string.AppWord5W),getResources().getString(R.string.AppWord2F),getResources().getString(R.string.AppWord38),
                    getResources().getString(R.string.AppWord6K),getResources().getString(R.string.AppWord39),getResources().getString(R.string.AppWord3A),getResources().getString(R.string.AppWord5Y),
                    getResources().getString(R.string.AppWord3D),getResources().getString(R.string.AppWord5Z),getResources().getString(R.string.AppWord60),getResources().getString(R.string.AppWord61),
                    getResources().getString(R.string.AppWordBG),getResources().getString(R.string.AppWordBH),getResources().getString(R.string.AppWord64),getResources().getString(R.string.AppWord65)};
			// Every failure text is wrapped between the AppWord11 prefix and the AppWord30 suffix,
			// after a leading full-width space.
			MemoStr="　"+getResources().getString(R.string.AppWord11)+Descs[ErrIdx]+getResources().getString(R.string.AppWord30);
		}
		if(Mode!=0){
			TranMemo.setText(MemoStr);
		}else{
            TranSuccMemo.setText(MemoStr);
            TranSuccMemo.setVisibility(View.VISIBLE);
            // Step 3 makes the next button click call BackActHome.
            TranStep=3;
            findViewById(R.id.TranStepC).setVisibility(View.GONE);
            DoTranfer.setText(getResources().getString(R.string.AppWord43));
            myfunctions.LostFocus(this,TranPass);
		}
	}
	/**
	 * Handles the zcsj.asp payee lookup reply. A status matching the "0|6" list with a non-empty
	 * "nam" accepts the payee and moves to step 1. An empty status leaves step 0 open for another
	 * try. Any other status ends the flow through ShowFailReason.
	 */
	private void ZcsjBack(String BackHtml){
        thisapp.EnableAButton(DoTranfer);
		String sta=myfunctions.GetXmlValue(BackHtml,"sta");
		String nam=myfunctions.GetXmlValue(BackHtml,"nam");
		if(myfunctions.AbsInstr("0|6",sta,"|")){
			if(nam.equals("")){
				ShowFailReason(getResources().getString(R.string.AppWord66));
			}else{
                TranStep=1;
                ((TextView) findViewById(R.id.InfoSure)).setText(Html.fromHtml(nam+"<br><font color=\"#888888\">"+PayeeAct+"</font>"));

                // The title uses the text between full-width brackets in the name, or the whole
                // name when that comes back empty.
                String Ldw=myfunctions.GetMidStr(nam,"（","）");
                if(Ldw.equals("")){Ldw=nam;}
                TranCashTitle.setTitle(getResources().getString(R.string.AppWord68).replace("XXX",Ldw));
                // The payee's picture is loaded by the "uid" in the reply, not by PayeeId from the
                // intent.
                thisapp.LoadHeadLogo(this,(ImageView) findViewById(R.id.HisHead),myfunctions.GetXmlValue(BackHtml,"uid"),false);
                // Swaps the payee panel for the amount panel; InputAmt later hides BeforeTran in
                // the same way.
                findViewById(R.id.PayeeInfo).setVisibility(View.GONE);
                findViewById(R.id.BeforeTran).setVisibility(View.VISIBLE);
                myfunctions.GetFocus(this,TranAmount);
			}
		}else{
			if(sta.equals("")){
				TranMemo.setText(getResources().getString(R.string.AppWord69));
	        }else{
		        int ErrIdx=Integer.parseInt(sta);
		        // Indexed by the status number; this list has 14 entries.
		        String[]Descs={getResources().getString(R.string.AppWord0I),getResources().getString(R.string.AppWord14),getResources().getString(R.string.AppWord0K),
                        getResources().getString(R.string.AppWord0L),getResources().getString(R.string.AppWord0M),getResources().getString(R.string.AppWord0U),getResources().getString(R.string.AppWord6A),
                        getResources().getString(R.string.AppWord6B),getResources().getString(R.string.AppWord0Q),getResources().getString(R.string.AppWord6C),getResources().getString(R.string.AppWord0S),
                        getResources().getString(R.string.AppWord0T),"",getResources().getString(R.string.AppWord6D)
                };
				ShowFailReason(Descs[ErrIdx]);
			}
		}
	}
	/**
	 * Shows a terminal failure. It sets step 3 and relabels the button, so the next click or a
	 * back press leaves the screen.
	 */
	private void ShowFailReason(String Reason){
        TranSuccMemo.setTextColor(getResources().getColor(R.color.ScanEwmRed));
        TranCashTitle.setTitle(getResources().getString(R.string.AppWord5R));
        TranSuccMemo.setText("　"+getResources().getString(R.string.AppWord11)+Reason+getResources().getString(R.string.AppWord30));
        TranSuccMemo.setVisibility(View.VISIBLE);
        TranStep=3;
        findViewById(R.id.PayeeInfo).setVisibility(View.GONE);
        DoTranfer.setText(getResources().getString(R.string.AppWord43));
        myfunctions.LostFocus(this,TranPass);
	}
	/**
	 * Sends a GET to the site_domain host under /apia/ on a new thread, with 8-second connect and
	 * read timeouts. Reply lines are joined with no separators before being handed on. Any
	 * exception is passed along as the text "network error!" through the same path, so the handler
	 * still runs and re-enables the button.
	 */
	private void LinkSevr(int FromPos,String Req){
		final String OpenUrl="https://"+getResources().getString(R.string.site_domain)+"/apia/"+Req;
		new Thread(new Runnable() {
		    @Override
		    public void run(){
		    	HttpURLConnection conn=null;BufferedReader reader=null;
		    	try{
		    		conn=(HttpURLConnection)(new URL(OpenUrl).openConnection());
		    		conn.setRequestMethod("GET");
		    		// UsrAgent travels in this header and is also part of every request signature.
		    		conn.setRequestProperty("User-agent","MM/SunnyMdqb/"+UsrAgent);
		    		conn.setConnectTimeout(8000);
	                conn.setReadTimeout(8000);
	                InputStream in=conn.getInputStream();
	                reader=new BufferedReader(new InputStreamReader(in));
	                StringBuilder response=new StringBuilder();
	                String line;
	                while((line=reader.readLine())!=null){
	                	response.append(line);
	                }
	                JixGuoDo(FromPos,response.toString());
		    	}catch (Exception e){
		    		JixGuoDo(FromPos,"network error!");
		    	}finally{
		    		if(reader!=null){
		    			try{reader.close();}catch(IOException e){}
		    		}
		    		// The finally block closes the reader and disconnects whether or not the read
		    		// succeeded.
		    		if(conn!=null)conn.disconnect();
		    	}
		    }
		}).start();
	}
	/**
	 * Request code 0 routes to the transfer handler and 1 to the lookup handler; any other code is
	 * ignored. Both handlers touch views, so they run through runOnUiThread.
	 */
	private void JixGuoDo(int FromPos,final String BackHtml){
		runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
		    	if(FromPos==0){
                    GetTranBack(BackHtml);
                }else if(FromPos==1){
		    		ZcsjBack(BackHtml);
		    	}
		    }
		});
	}
	/**
	 * Must run after onCreate has bound the views it writes to. With an empty PayeeAct the account
	 * is typed in (type "0"). Otherwise the account is prefilled and locked (type "1") and the
	 * lookup starts at once; a supplied amount is prefilled and locked as well.
	 */
	private void GetFatherData(){
        Intent intent=getIntent();
        UsrAgent=intent.getStringExtra("UsrAgent");
        UsrKey=intent.getStringExtra("UsrKey");
        UsrID=intent.getStringExtra("UsrID");
        UsrName=intent.getStringExtra("UsrName");
        UsrPwd=intent.getStringExtra("UsrPwd");
        AvialBalance=intent.getStringExtra("AvialBalance");
        PayeeAct=intent.getStringExtra("PayeeAct");
        PayeeId=intent.getStringExtra("PayeeId");
        PayAmount=intent.getStringExtra("PayAmount");
        if(PayeeAct.equals("")){
            TranType="0";
            myfunctions.GetFocus(this,TranToMobi);
        }else{
        	TranToMobi.setText(PayeeAct);
            TranType="1";
            TranToMobi.setInputType(InputType.TYPE_NULL);
            InuptAccout();
            if(!PayAmount.equals("")){
            	TranAmount.setText(PayAmount);
            	TranAmount.setInputType(InputType.TYPE_NULL);
            }
        }
	}
	/**
	 * The password is never sent itself; it is hashed with UsrKey, and that hash goes into the
	 * signature. The signature is an MD5 over the raw, unencoded values in a fixed order: type,
	 * uid, balance, account, payee id, amount, time, password hash, agent, app key, user key. The
	 * server has to rebuild it in the same order. The timestamp is formatted in GMT+6:30.
	 */
	private void BeginTran(String InputAmount,String TranPwd){
        thisapp.DisButton(DoTranfer);
        String GmtTime=myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
        String PwdMD5=myfunctions.GetMD5(TranPwd+UsrKey);
        LinkSevr(0,"trsf.asp?typ="+TranType+"&uid="+myfunctions.UtfEncode(UsrID)+"&bal="+myfunctions.UtfEncode(AvialBalance)+"&tos="+myfunctions.UtfEncode(PayeeAct)+"&tou="+myfunctions.UtfEncode(PayeeId)+
                "&amt="+myfunctions.UtfEncode(InputAmount)+"&tim="+myfunctions.UtfEncode(GmtTime)+"&sgn="+myfunctions.UtfEncode(
                myfunctions.GetMD5(TranType+UsrID+AvialBalance+PayeeAct+PayeeId+InputAmount+GmtTime+PwdMD5+UsrAgent+Appkey+UsrKey)));
	}
	/**
	 * Always reports RESULT_OK with the current AvialBalance, which is updated only after a
	 * successful transfer.
	 */
	private void BackActHome(){
        Intent intent=new Intent();
        intent.putExtra("AvialBalance",AvialBalance);
        setResult(RESULT_OK,intent);
        finish();
	}
	/**
	 * Sends the PayAmount that InputAmt stored, not the text currently in the amount field.
	 */
	private void InputPwd(){
    	String TranPwd=TranPass.getText().toString();
    	if(TranPwd.equals("")){
    		TranMemo.setText(getResources().getString(R.string.AppWord3X));
    		myfunctions.GetFocus(this,TranPass);
    	}else{
    		BeginTran(PayAmount,TranPwd);
    	}
	}
	/**
	 * The checks run in order so that parseLong is reached only after the numeric and
	 * decimal-point tests. For example, "0" is rejected, and "500" against a balance of "300" is
	 * rejected. A valid amount moves to step 2.
	 */
	private void InputAmt(){
		PayAmount=TranAmount.getText().toString();
        if(PayAmount.equals("")||(!myfunctions.IsNumeric(PayAmount))){
        	TranMemo.setText(getResources().getString(R.string.AppWordBY));
    		myfunctions.GetFocus(this,TranAmount);
        }else if(PayAmount.indexOf(".")>-1){
            TranMemo.setText(getResources().getString(R.string.AppWord61));
            myfunctions.GetFocus(this,TranAmount);
        }else if(Long.parseLong(PayAmount)<=0){
        	TranMemo.setText(getResources().getString(R.string.AppWordBY));
    		myfunctions.GetFocus(this,TranAmount);
        }else if((!UsrID.equals("000000000"))&&(Long.parseLong(AvialBalance)<Long.parseLong(PayAmount))){
        	TranMemo.setText(getResources().getString(R.string.AppWord39));
    		myfunctions.GetFocus(this,TranAmount);
        }else{
        	TranStep=2;
        	TranCashTitle.setTitle(getResources().getString(R.string.AppWord5Q).replace("XXX",PayAmount));
        	findViewById(R.id.BeforeTran).setVisibility(View.GONE);
        	findViewById(R.id.TranStepC).setVisibility(View.VISIBLE);
        	DoTranfer.setText(getResources().getString(R.string.AppWord6E));
            myfunctions.GetFocus(this,TranPass);
        }
	}
	/**
	 * Only type "0" reads the field; type "1" keeps the account from the intent. An empty or
	 * non-numeric account, or one equal to UsrName, is refused before any lookup is sent.
	 */
	private void InuptAccout(){
		if(TranType.equals("0")){
			PayeeAct=TranToMobi.getText().toString();
		}
        if((PayeeAct.equals(""))||(!myfunctions.IsNumeric(PayeeAct))){
        	TranMemo.setText(getResources().getString(R.string.AppWord6F));
    		myfunctions.GetFocus(this,TranToMobi);
        }else if(UsrName.equals(PayeeAct)){
        	TranMemo.setText(getResources().getString(R.string.AppWord60));
    		myfunctions.GetFocus(this,TranToMobi);
        }else{
            GetZcsj();
        }
	}
	/**
	 * This signature covers the account, time, agent and app key only, without UsrKey.
	 */
	private void GetZcsj(){
        thisapp.DisButton(DoTranfer);
        String GmtTime=myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
        LinkSevr(1,"zcsj.asp?sjh="+myfunctions.UtfEncode(PayeeAct)+"&tim="+myfunctions.UtfEncode(GmtTime)+"&sgn="+myfunctions.UtfEncode(
                myfunctions.GetMD5(PayeeAct+GmtTime+UsrAgent+Appkey)));
	}
	/**
	 * The message line is cleared first so that an earlier error does not stay on screen after a
	 * new click.
	 */
	private void ChoiceTranStep(){
		TranMemo.setText("");
		switch(TranStep){
		case 0:InuptAccout();break;
		case 1:InputAmt();break;
		case 2:InputPwd();break;
		default:BackActHome();break;
		}
	}
    @Override
    public void onBackPressed(){
        // Back always returns the balance, whichever step is current.
        BackActHome();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It is given this screen's layout, and every findViewById below comes after it.
        myfunctions.AutoKeyBoard(this,R.layout.tranfermoney,1.99);
        Appkey=getResources().getString(R.string.APPKEY);
        DoTranfer=(Button) findViewById(R.id.DoTranfer);
        TranAmount=(EditText) findViewById(R.id.TranAmount);
        TranToMobi=(EditText) findViewById(R.id.TranToMobi);
        TranMemo=(TextView) findViewById(R.id.TranMemo);
        TranCashTitle=(titlearea) findViewById(R.id.TranCashTitle);
        TranPass=(EditText) findViewById(R.id.TranPass);
        TranSuccMemo=(TextView) findViewById(R.id.TranSuccMemo);
		// Called only once every view it reads or writes has been bound.
		GetFatherData();
        // The icons are 1.5 times the pixel size of 20sp tall, with widths of 0.68, 0.92 and 1.1
        // times that height. For example, a height of 60 gives widths of 40, 55 and 66.
        int IconHeight=(int) (myfunctions.SpToPx(this,20)*1.5);
        // setCompoundDrawables uses each drawable's bounds as given, so each icon must get bounds
        // first; LeftDraw is reused for all three.
        LeftDraw=getResources().getDrawable(R.drawable.sj);
        LeftDraw.setBounds(0,0,(int)(0.68*IconHeight),IconHeight);
        TranToMobi.setCompoundDrawables(LeftDraw,null,null, null);
        LeftDraw=getResources().getDrawable(R.drawable.amtc);
        LeftDraw.setBounds(0,0,(int)(0.92*IconHeight),IconHeight);
        TranAmount.setCompoundDrawables(LeftDraw,null,null, null);
        LeftDraw=getResources().getDrawable(R.drawable.zfmm);
        LeftDraw.setBounds(0,0,(int)(1.1*IconHeight),IconHeight);
        TranPass.setCompoundDrawables(LeftDraw,null,null, null);
        thisapp.AutoFont(this);
        // This single button advances every step, including leaving after the outcome.
        DoTranfer.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		ChoiceTranStep();
        	}
        });
    }
}
