/*
 * Wallet home screen activity. On creation it loads the session credentials and cached display
 * settings, wires the buttons to page launches, a QR-code step or a placeholder notice, and starts
 * a service plus a timer that polls shared service data for a badge count and balance. Server
 * calls go through LinkSevr, which fetches a signed query on a new thread and hands the reply with
 * a FromPos tag to JixGuoDo; that posts to the UI thread and picks the handler that parses the
 * reply's sta field. Child pages are started with distinct request codes, and onActivityResult
 * uses those codes to decide whether to take a returned balance, refresh from the server, close a
 * bill or reload settings. Buttons are disabled while a receive-code or scan request is pending
 * and re-enabled by the matching handler.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Timer;
import java.util.TimerTask;

import q.rorbin.badgeview.QBadgeView;

public class mywallet extends AppCompatActivity {
	/**
	 * Session values filled by GetFatherData from thisapp.GetSessionData; they are forwarded as
	 * extras to child pages and mixed into every signed request.
	 */
	private String UsrAgent,UsrKey,UsrID,UsrName,UsrPwd,Appkey;
	/**
	 * AvialBalance is the balance text shown; ShowBalance is "1" to show it or anything else to
	 * mask it; OldData is the last service string GengXing processed; EwmCode holds the last
	 * scanned code so MmjxBack can check the reply against it.
	 */
	private String AvialBalance="0",ShowBalance,Bbkz="",RzState="0",OldData="",EwmCode,ActionType="0";
	private ImageButton ShouKuan,PayAnother,ScanSome,Tranfer,SafeOut,TranHis;
	private ImageButton Exchange,LiCai,Kzcz,LoadWx,SafeCenter,InfoCenter,FuwuTixing,EyeSwitch,PubUse;
    private TextView SomeMemo,ShowBalc;
    /**
     * Created by AutoGX and cancelled in onDestroy.
     */
    private Timer timer;
	/**
	 * A single badge instance; each DoBadgeView call rebinds it to the given view.
	 */
	private QBadgeView mBadgeView;
    /**
     * All views are looked up before GetFatherData and LoadMyxx run, because both can touch
     * buttons and text views (ButEnabled, SomeMemo, ShowUsrData).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mywallet);
        ShouKuan=(ImageButton)findViewById(R.id.ShouKuan);
        PayAnother=(ImageButton)findViewById(R.id.PayAnother);
        ScanSome=(ImageButton)findViewById(R.id.ScanSome);
        Tranfer=(ImageButton)findViewById(R.id.Tranfer);
        SafeOut=(ImageButton)findViewById(R.id.SafeOut);
        TranHis=(ImageButton)findViewById(R.id.TranHis);
        Exchange=(ImageButton)findViewById(R.id.Exchange);
        LiCai=(ImageButton)findViewById(R.id.LiCai);
        Kzcz=(ImageButton)findViewById(R.id.Kzcz);
        LoadWx=(ImageButton)findViewById(R.id.LoadWx);
        SafeCenter=(ImageButton)findViewById(R.id.SafeCenter);
        InfoCenter=(ImageButton)findViewById(R.id.InfoCenter);
        FuwuTixing=(ImageButton)findViewById(R.id.FuwuTixing);
        EyeSwitch=(ImageButton)findViewById(R.id.EyeSwitch);
        PubUse=(ImageButton)findViewById(R.id.PubUse);
        SomeMemo=(TextView)findViewById(R.id.SomeMemo);
        ShowBalc=(TextView)findViewById(R.id.AvailBal);
        mBadgeView=new QBadgeView(this);

        Appkey=getResources().getString(R.string.APPKEY);
        // GetFatherData sets AvialBalance first, then LoadMyxx sets ShowBalance and calls
        // ShowUsrData, which needs ShowBalance to be non-null.
        GetFatherData();
        LoadMyxx();
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(mywallet.this,false);
        thisapp.AutoFont(this);
        // Starts the background service, then the timer whose ticks read sharedata.ServiceData.
        OpenService();
        AutoGX();
        ScanSome.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Buttons stay disabled until ScanResultAction or MmjxBack re-enables them after
                // the scan result comes back.
                ButEnabled(false);
                thisapp.BeginScan(mywallet.this);
            }
        });
        PayAnother.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                GoBillPage();
            }
        });
        Tranfer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Empty payee account, payee id and amount open the transfer page with nothing
                // filled in.
                GoTranPage("","","");
            }
        });
        ShouKuan.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                 CreatShouCode();
            }
        });
        SafeOut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               // SafeOut, TranHis, SafeCenter, InfoCenter, Exchange and LiCai all show the same
               // thisapp.SorryWait notice instead of opening a page.
               thisapp.SorryWait(mywallet.this);
            }
        });
        TranHis.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               thisapp.SorryWait(mywallet.this);
            }
        });
        Kzcz.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               GoKzczPage();
            }
        });
        LoadWx.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                GoWxPage();
            }
        });
        SafeCenter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                thisapp.SorryWait(mywallet.this);
            }
        });
        InfoCenter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                thisapp.SorryWait(mywallet.this);
            }
        });
        PubUse.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                GoPubusePage();
            }
        });
        Exchange.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                thisapp.SorryWait(mywallet.this);
            }
        });
        LiCai.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                thisapp.SorryWait(mywallet.this);
            }
        });
        FuwuTixing.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               GoMsgPage();
            }
        });
        // The whole EyeBigArea container toggles balance masking; EyeSwitch only changes its icon.
        LinearLayout EyeBigArea=(LinearLayout)findViewById(R.id.EyeBigArea);
        EyeBigArea.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SwitchEye();
            }
        });
    }
    /**
     * Request codes match the launchers: 0 transfer, 2 shouyintai, 4 kzcz, 3 history, 5 loadwx, 6
     * code display, 9 publicuse, 12 messages, 13 zxkf, 10 myinfo, 20 headnic, 11 login and 21
     * paybill. The transfer, shouyintai and kzcz pages return an AvialBalance extra on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        myfunctions.CloseKeyboard(this);
        switch (requestCode) {
            case 0:
            case 2:
            case 4:
                // The returned balance is shown at once, then a server refresh replaces it when
                // GetBalBack receives sta 0.
                if (resultCode==RESULT_OK) {
                    AvialBalance=data.getStringExtra("AvialBalance");
                    ShowUsrData();
                    RefrushBalance();
                }
                break;
            case 3:
			case 5:
            case 6:
				// These pages refresh the balance whatever result code they return.
				RefrushBalance();
				break;
			case 15:
                // Code 15 starts DownloadUtils with the "|0" suffix whatever result it gets back,
                // while GetFatherData uses "|1" when it is opened from activity 3.
                new DownloadUtils(this, Bbkz + "|0"); break;
            case 7:
                if (resultCode==RESULT_OK) {
                    String DoAction = data.getStringExtra("DoAction");
                    // DoAction "SafeExit" ends the app through thisapp.SafeExitApp; any other
                    // value only refreshes the balance.
                    if (DoAction.equals("SafeExit")) {
                        thisapp.SafeExitApp(this,true);
                    }
                    else {
                        RefrushBalance();
                    }
                }
                break;
			case 9:
			case 12:
			case 13:
				RefrushBalance();
				break;
			case 10:
				if (resultCode==RESULT_OK) {
					String DoAction = data.getStringExtra("DoAction");
					if (DoAction.equals("GetInfofail")) {
						thisapp.ToastMake(this,getResources().getString(R.string.AppWord25));
					}
					else {
						RefrushBalance();
					}
				}
				break;
			case 11:
                if (resultCode == RESULT_OK) {
                    String DoAction = data.getStringExtra("DoAction");
                    // A DoAction such as "OVERabc" sends "abc", the text after the 4-character
                    // prefix, to ClosePayBill and skips the refresh.
                    if (DoAction.startsWith("OVER")) {
                        ClosePayBill(DoAction.substring(4));
                    }
                    else {
                        RefrushBalance();
                    }
                }
                break;
			// The scan result is reduced to one string: the scanned contents, "Aborted" when the
			// scan returned OK with null or empty contents, or "TimeOut" for any non-OK result.
			case IntentIntegrator.REQUEST_CODE:
                String codeContent;
                if (resultCode == RESULT_OK) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        codeContent = scanResult.getContents();
                        if (codeContent == null) {
                            codeContent = "";
                        }
                    }
                    else {
                        codeContent = "";
                    }
                    if (codeContent.equals("")) {
                        codeContent = "Aborted";
                    }
                }
                else {
                    codeContent = "TimeOut";
                }
                ScanResultAction(codeContent);
                break;
            case 21:
                if (resultCode==RESULT_OK) {
					// myfunctions.GetStringExtra is used here instead of data.getStringExtra.
					String DoAction = myfunctions.GetStringExtra(data, "DoAction");
					if (DoAction.equals("GetPwrfail")) {
						thisapp.ToastMake(this,getResources().getString(R.string.AppWord26));
					}
					else {
						// Unlike case 11, a bill closed from the paybill page still triggers a
						// balance refresh afterwards.
						if (DoAction.startsWith("OVER")) {
							ClosePayBill(DoAction.substring(4));
						}
						RefrushBalance();
					}
                }
                break;
            case 20:
                if (resultCode==RESULT_OK) {
                    // The page started by DoSysTask for StateChk(1) returns here, and LoadMyxx
                    // reloads the greeting, masking flag and rate text it may have changed.
                    LoadMyxx();
                }
                break;
        }
    }
    /**
     * Only codes made of exactly 14 numeric characters, such as "12345678901234", go to the server
     * with FromPos 1; "Aborted", "TimeOut" and any other text are handled locally and the buttons
     * are re-enabled.
     */
    public void ScanResultAction(String codeContent) {
        EwmCode=codeContent;
        if (myfunctions.IsNumeric(codeContent) && codeContent.length()==14) {
            // The timestamp uses a fixed pattern and zone, so the signed value does not depend on
            // the device's locale or time zone.
            String UsrTim =myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
            int FromPos=1;
            // sgn hashes uid, code, time, password, agent and app key concatenated in that order,
            // so changing the order or a field changes the signature.
            String Parm="mmjx.asp?uid="+myfunctions.UtfEncode(UsrID)
                    +"&ewm="+myfunctions.UtfEncode(codeContent)
                    +"&tim="+myfunctions.UtfEncode(UsrTim)
                    +"&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+codeContent+UsrTim+UsrPwd+UsrAgent+Appkey));
            LinkSevr(FromPos,Parm);
        }
        else {
            ButEnabled(true);
            SomeMemo.setTextColor(getResources().getColor(R.color.MyGreen));
            if (codeContent.equals("Aborted")) {
                SomeMemo.setText(getResources().getString(R.string.AppWord27));
            }
            else if (codeContent.equals("TimeOut")) {
                SomeMemo.setText(getResources().getString(R.string.AppWord28));
            }
            else {
                // DirectCodeType handles non-wallet codes; only a result of 0 writes the
                // unrecognised-code message, and other results leave SomeMemo as it was.
                int CodeType = thisapp.DirectCodeType(this,codeContent,true);
                if (CodeType==0) {
                    SomeMemo.setText(getResources().getString(R.string.AppWord29)+getResources().getString(R.string.AppWord30));
                }
            }
        }
    }

    /**
     * Opens showewm with the code type ("+" from GetSkmBack, "-" from GetFkmBack), the code and a
     * title; request 6 refreshes the balance when it closes.
     */
    public void CreatOneEwm(String EwmType,String EwmIng,String EwmTtile) {
        Intent intent = new Intent(this, showewm.class);
        intent.putExtra("EwmType", EwmType);
        intent.putExtra("EwmCode", EwmIng);
		intent.putExtra("EwmTtile", EwmTtile);
		startActivityForResult(intent, 6);
    }
    /**
     * Passes only the agent, id, name and password; request 3 refreshes the balance on return.
     */
    private void GoHisPage() {
        Intent intent = new Intent(this, tranhistory.class);
		intent.putExtra("UsrAgent", UsrAgent);
		intent.putExtra("UsrID", UsrID);
		intent.putExtra("UsrName", UsrName);
		intent.putExtra("UsrPwd", UsrPwd);
		startActivityForResult(intent, 3);
    }
	private void GoPubusePage() {
		// thisapp.PowerChk gates each page launch with its own number; when it returns false the
		// method does nothing.
		if (thisapp.PowerChk(this,15)) {
			Intent intent = new Intent(this, publicuse.class);
			intent.putExtra("UsrAgent", UsrAgent);
			intent.putExtra("UsrID", UsrID);
			intent.putExtra("UsrName", UsrName);
			intent.putExtra("UsrPwd", UsrPwd);
			intent.putExtra("UsrKey", UsrKey);
			startActivityForResult(intent, 9);
		}
	}
    /**
     * Request 21 is handled for "GetPwrfail", an "OVER" bill close, or a plain refresh.
     */
    private void GoBillPage() {
		if (thisapp.PowerChk(this,3)) {
			Intent intent = new Intent(this, paybill.class);
			intent.putExtra("UsrAgent", UsrAgent);
			intent.putExtra("UsrID", UsrID);
			intent.putExtra("UsrName", UsrName);
			intent.putExtra("UsrKey", UsrKey);
			intent.putExtra("UsrPwd", UsrPwd);
			startActivityForResult(intent, 21);
		}
    }
	/**
	 * Request 13 refreshes the balance on return.
	 */
	private void GoAskPage() {
		Intent intent = new Intent(this, zxkf.class);
		intent.putExtra("UsrAgent", UsrAgent);
		intent.putExtra("UsrID", UsrID);
		intent.putExtra("UsrKey", UsrKey);
		startActivityForResult(intent, 13);
	}
	/**
	 * Starts without extras; request 12 refreshes the balance on return.
	 */
	private void GoMsgPage() {
		Intent intent = new Intent(this, servicemsg.class);
		startActivityForResult(intent, 12);
	}
    /**
     * Started on every onCreate; starting an already running service only delivers another start
     * command to it.
     */
    private void OpenService() {
        Intent intent  = new Intent(this, tuisong.class);
        startService(intent);
    }
    /**
     * Requires GetSessionData to return at least five entries, read by index 0 to 4.
     */
    private void GetFatherData() {
        String[] NormalinfoArr;
        NormalinfoArr=thisapp.GetSessionData(this,false,4);
        UsrAgent=NormalinfoArr[0];
        UsrKey=NormalinfoArr[1];
        UsrID=NormalinfoArr[2];
        UsrName=NormalinfoArr[3];
        UsrPwd=NormalinfoArr[4];
        AvialBalance=thisapp.GetAvialBalance();

        Intent intent = getIntent();
        // A missing FromActivity extra defaults to 0, so the extras and system checks below run
        // only when the launcher passed 3.
        if (intent.getIntExtra("FromActivity", 0) == 3) {
            RzState=intent.getStringExtra("RzState");
            Bbkz=intent.getStringExtra("Bbkz");
            new DownloadUtils(this, Bbkz + "|1");
            // DoSysTask may immediately start headnic or myinfo, and the buttons are re-enabled
            // after it whatever it returns.
            DoSysTask();
            ButEnabled(true);
        }
    }
    /**
     * ShowBalance "1" shows the amount with the closed-eye icon; any other value shows five
     * asterisks with the open-eye icon.
     */
    private void ShowUsrData() {
        if (ShowBalance.equals("1")) {
            ShowBalc.setText(AvialBalance);
            EyeSwitch.setImageResource(R.drawable.closeeye);
        }
        else {
            ShowBalc.setText("*****");
            EyeSwitch.setImageResource(R.drawable.openeye);
        }
    }
    /**
     * "0" becomes "1" and any other value becomes "0". The flag is stored with SaveNormalInfo
     * index 1, and LoadMyxx reads ShowBalance from element 1 of GetNormalInfo.
     */
    private void SwitchEye() {
       if (ShowBalance.equals("0")) {
           ShowBalance="1";
       }
       else {
           ShowBalance="0";
       }
        thisapp.SaveNormalInfo(this,1,ShowBalance);
        ShowUsrData();
	}
    /**
     * Restyles and rebinds the single badge on each call, so only the last target view carries it.
     * Text "0" hides the badge and any other text, including an empty one, shows it.
     */
    public void DoBadgeView(View VCtl, String VText) {
        mBadgeView.setBadgeBackground(ContextCompat.getDrawable(this,R.drawable.redyq))
                .setBadgeText(VText)
				.setBadgeTextSize(9, true)
 				.bindTarget(VCtl)
 				.setBadgeGravity(Gravity.END |Gravity. TOP)
 				.setGravityOffset(0,0,true);
 		if (VText.equals("0")) {
			mBadgeView.setVisibility(View.GONE);
		}
		else {
			mBadgeView.setVisibility(View.VISIBLE);
		}
    }
    /**
     * Cancelling stops further GoRefrsh ticks after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
    /**
     * The first tick runs after 1000 ms and the rest every 5000 ms, on the Timer's own thread.
     */
    private void AutoGX() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                GoRefrsh();
            }
        }, 1000, 5000);
    }
    /**
     * Moves to the UI thread because GengXing updates views.
     */
    protected void GoRefrsh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            GengXing();
            }
        });
    }
    /**
     * Works only on a new ServiceData string and needs exactly four tab-separated fields, empty
     * ones included. For "3\tx\t120\ty" the badge on FuwuTixing shows "3" and, because "120"
     * passes IsNumeric, the balance becomes "120"; fields 1 and 3 are ignored.
     */
    private void GengXing() {
        String ServiceData = sharedata.ServiceData;
        if (ServiceData != OldData) {
            OldData=ServiceData;
            String[] OdArr = OldData.split("\t", -1);
            if (OdArr.length==4) {
                DoBadgeView(FuwuTixing,OdArr[0]);
                if (myfunctions.IsNumeric(OdArr[2])) {
                AvialBalance=OdArr[2];
                ShowUsrData();
				}
            }
        }
    }
    /**
     * Buttons are disabled before the request and GetSkmBack (FromPos 0) re-enables them; if
     * PowerChk fails nothing changes.
     */
    private void CreatShouCode() {
        if (thisapp.PowerChk(this,4)) {
            ButEnabled(false);
            String UsrTim =myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
            int FromPos=0;
            String Parm="cxsk.asp?uid="+myfunctions.UtfEncode(UsrID)
                    +"&tim="+myfunctions.UtfEncode(UsrTim)
                    +"&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+UsrTim+UsrPwd+UsrAgent+Appkey));
            LinkSevr(FromPos,Parm);
        }
    }
    /**
     * Uses GetNormalInfo elements 0 (rate text, shown with the " MMK" suffix), 1 (masking flag)
     * and 3 (shown in brackets in the greeting).
     */
    private void LoadMyxx() {
        String[] NormalArr=thisapp.GetNormalInfo();
        ShowBalance=NormalArr[1];
        SomeMemo.setText(getResources().getString(R.string.AppWordDR)+"【"+NormalArr[3]+"】 "+thisapp.Hello(this));
        ShowUsrData();
        ((TextView)findViewById(R.id.RmbJinRate)).setText(NormalArr[0]+" MMK");
        // Sizes these views as fractions of the screen through myfunctions.SetViewHeightFitScreen.
        myfunctions.SetViewHeightFitScreen(this,findViewById(R.id.MoveDown),1,0.09);
        myfunctions.SetViewHeightFitScreen(this,FuwuTixing,0.12,1);
        myfunctions.SetViewHeightFitScreen(this,findViewById(R.id.HomeLogo),0.5,0.207);
    }
    /**
     * Does not disable buttons; GetBalBack (FromPos 3) updates the balance only when the reply's
     * sta is "0".
     */
    private void RefrushBalance() {
            String UsrTim =myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
            int FromPos=3;
			String Parm="yfye.asp?uid="+myfunctions.UtfEncode(UsrID)
					+"&tim="+myfunctions.UtfEncode(UsrTim)
					+"&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(UsrID+UsrTim+UsrPwd+UsrAgent+Appkey));
			LinkSevr(FromPos,Parm);
    }
    /**
     * Sent unsigned with FromPos 4, which JixGuoDo has no case for, so the reply is not processed.
     */
    private void ClosePayBill(String CodeValue) {
        String Parm="over.asp?ewm="+myfunctions.UtfEncode(CodeValue);
        LinkSevr(4,Parm);
    }
    /**
     * Called from LinkSevr's worker thread, so the handler runs on the UI thread; 0 receive code,
     * 1 scanned code, 2 GetFkmBack, 3 balance, and any other value drops the reply.
     */
    private void JixGuoDo(final int FromPos,final String BackHtml) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (FromPos) {
                    case 0: GetSkmBack(BackHtml); break;
                    case 1: MmjxBack(BackHtml); break;
                    case 2:GetFkmBack(BackHtml); break;
                    case 3: GetBalBack(BackHtml); break;
                }
            }
        });
    }
    /**
     * On any sta other than "0" the shown balance stays as it was. On success the balance is
     * stored with SaveNewTuiSong index 2 before being displayed.
     */
    private void GetBalBack(String BackHtml) {
        String State=myfunctions.GetXmlValue(BackHtml,"sta");
        if (State.equals("0")) {
            AvialBalance=myfunctions.GetXmlValue(BackHtml,"bal");
            thisapp.SaveNewTuiSong(this,2,AvialBalance);
            ShowUsrData();
        }
    }
    /**
     * Re-enables the buttons CreatShouCode disabled. On failure sta selects a reason: "" maps to
     * index 0 and "3" to the fourth entry, and the message is AppWord11, the reason and AppWord30
     * joined together.
     */
    private void GetSkmBack(String BackHtml) {
        ButEnabled(true);
        String State=myfunctions.GetXmlValue(BackHtml,"sta");
        if (State.equals("0")) {
            // The "skm" value from the reply becomes the displayed code, typed "+".
            CreatOneEwm("+",myfunctions.GetXmlValue(BackHtml, "skm"),UsrName+getResources().getString(R.string.AppWordBF));
        }
        else {
            SomeMemo.setTextColor(Color.RED);
            int XuHao;
            if (State.equals("")) {
                XuHao=0;
            }
            else {
                XuHao=Integer.parseInt(State);
            }
            final String[] Reson={getResources().getString(R.string.AppWord0I),
                    getResources().getString(R.string.AppWord0J),
                    getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord1U),
                    getResources().getString(R.string.AppWord0U),
                    getResources().getString(R.string.AppWord0S),
                    getResources().getString(R.string.AppWord0P),
                    getResources().getString(R.string.AppWord1V)
            };
            String ShowOne=getResources().getString(R.string.AppWord11)+Reson[XuHao]+getResources().getString(R.string.AppWord30);
            SomeMemo.setText(ShowOne);
        }
    }
    /**
     * Same pattern as GetSkmBack with an 11-entry reason list; on success the "ewm" value is
     * displayed typed "-".
     */
    private void GetFkmBack(String BackHtml) {
        ButEnabled(true);
        String State=myfunctions.GetXmlValue(BackHtml,"sta");
        if (State.equals("0")) {
            String ShowOne=getResources().getString(R.string.AppWord12);
            SomeMemo.setTextColor(Color.WHITE);
            SomeMemo.setText(ShowOne);
            CreatOneEwm("-",myfunctions.GetXmlValue(BackHtml, "ewm"),UsrName+getResources().getString(R.string.AppWordBE));
        }
        else {
            SomeMemo.setTextColor(Color.RED);
            int XuHao;
            if (State.equals("")) {
                XuHao=0;
            }
            else {
                XuHao=Integer.parseInt(State);
            }
            final String[] Reson={getResources().getString(R.string.AppWord0I),
                    getResources().getString(R.string.AppWord0J),
                    getResources().getString(R.string.AppWord0K),
                    getResources().getString(R.string.AppWord0L),
                    getResources().getString(R.string.AppWord1U),
                    getResources().getString(R.string.AppWord0U),
                    getResources().getString(R.string.AppWord0S),
                    getResources().getString(R.string.AppWord0P),
                    getResources().getString(R.string.AppWord1V),
                    getResources().getString(R.string.AppWord1W),
                    getResources().getString(R.string.AppWord1X)
            };
            String ShowOne=getResources().getString(R.string.AppWord11)+Reson[XuHao]+getResources().getString(R.string.AppWord30);
            SomeMemo.setText(ShowOne);
        }
    }
    /**
     * On sta "0" the "cnt" field is split on "|" keeping empty fields. With EwmCode
     * "12345678901234" the first field must equal "<%12345678901234" and there must be more than
     * 10 fields; otherwise a red AppWord0S message is shown.
     */
    private void MmjxBack(String BackHtml) {
        ButEnabled(true);
        String State=myfunctions.GetXmlValue(BackHtml,"sta");
        if (State.equals("0")) {
            String ShowOne=getResources().getString(R.string.AppWord12);
            SomeMemo.setTextColor(Color.WHITE);
            SomeMemo.setText(ShowOne);
            String cnt=myfunctions.GetXmlValue(BackHtml,"cnt");
            String[] Contant=cnt.split("\\|",-1);
            if (Contant[0].equals("<%"+EwmCode) && Contant.length>10) {
                DoAboutEwm(cnt);
            }
            else {
                SomeMemo.setTextColor(Color.RED);
                SomeMemo.setText(getResources().getString(R.string.AppWord0S));
            }
        }
        else {
            SomeMemo.setTextColor(Color.RED);
            int XuHao;
            if (State.equals("")) {
                XuHao=0;
            }
            else {
                XuHao=Integer.parseInt(State);
            }
            // Sixteen reasons, indexed by sta the same way as in GetSkmBack.
            final String[] Reson={getResources().getString(R.string.AppWord0I),
                                  getResources().getString(R.string.AppWord0J),
                                  getResources().getString(R.string.AppWord0K),
                                  getResources().getString(R.string.AppWord0L),
                                  getResources().getString(R.string.AppWord1U),
                                  getResources().getString(R.string.AppWord0U),
                                  getResources().getString(R.string.AppWord0S),
                                  getResources().getString(R.string.AppWord0P),
                                  getResources().getString(R.string.AppWord1V),
                                  getResources().getString(R.string.AppWord1Y),
                                  getResources().getString(R.string.AppWord1Z),
                                  getResources().getString(R.string.AppWord20),
                                  getResources().getString(R.string.AppWord21),
                                  getResources().getString(R.string.AppWord22),
                                  getResources().getString(R.string.AppWord23),
                                  getResources().getString(R.string.AppWord24)
                                  };
            String ShowOne=getResources().getString(R.string.AppWord11)+Reson[XuHao]+getResources().getString(R.string.AppWord30);
            SomeMemo.setText(ShowOne);
        }
    }
    /**
     * Field 1 must be an integer string: 0 leads to DoEwmSk, 1 to DoEwmFk and 4 to DoEwmLogin, and
     * any other number does nothing.
     */
    private void DoAboutEwm(String cnt) {
        String[] Somes = cnt.split("\\|",-1);
        int EwmKind=Integer.parseInt(Somes[1]);
        switch (EwmKind) {
            case 0: DoEwmSk(cnt); break;
            case 1: DoEwmFk(cnt); break;
            case 4: DoEwmLogin(cnt); break;
        }
    }
    /**
     * substring(2) removes the "<%" prefix checked in MmjxBack, leaving the code id; fields 6 and
     * 4 become the power type and the third-party name.
     */
    private void DoEwmLogin(String EwmValue) {
        String[] Values=EwmValue.split("\\|");
        String EwmId=Values[0].substring(2);
        String PowerType=Values[6];
        String ThirdName=Values[4];
        GoLoginPage(EwmId,PowerType,ThirdName);
    }
    /**
     * Passes the code id, payer account (field 3), payer id (field 2) and amount (field 5) to
     * GoShouPage.
     */
    private void DoEwmFk(String EwmValue) {
        String[] Values=EwmValue.split("\\|");
        String EwmId=Values[0].substring(2);
        String PayerAct=Values[3];
        String PayerId=Values[2];
        String PayAmo=Values[5];
        GoShouPage(EwmId,PayerAct,PayerId,PayAmo);
    }
    /**
     * Unlike the other two kinds, the code id in field 0 is not passed on; only payee account,
     * payee id and amount reach GoTranPage.
     */
    private void DoEwmSk(String EwmValue) {
        String[] Values=EwmValue.split("\\|");
        String PayeeAct=Values[3];
        String PayeeId=Values[2];
        String PayAmo=Values[5];
        GoTranPage(PayeeAct,PayeeId,PayAmo);
    }
    /**
     * Starts at most one page: headnic with request 20 when StateChk(1) is 0, or else myinfo with
     * request 10 when StateChk(4) is 0. It returns true only when neither check is 0.
     */
    private boolean DoSysTask() {
        if (thisapp.StateChk(1)==0) {
           myfunctions.GotoActivity(this, headnic.class, 4, 20);
           return false;
		}
        if (thisapp.StateChk(4)==0) {
           myfunctions.GotoActivity(this, myinfo.class, 4, 10);
           return false;
		}
        return true;
	}
    /**
     * Includes the current AvialBalance; request 2 takes the returned balance on RESULT_OK.
     */
    private void GoShouPage(String EwmId,String PayerAct,String PayerId,String PayAmo) {
        if (thisapp.PowerChk(this,5)) {
            Intent intent = new Intent(this, shouyintai.class);
            intent.putExtra("UsrAgent", UsrAgent);
            intent.putExtra("UsrKey", UsrKey);
            intent.putExtra("UsrID", UsrID);
            intent.putExtra("UsrName", UsrName);
            intent.putExtra("UsrPwd", UsrPwd);
            intent.putExtra("ShouEwmId", EwmId);
            intent.putExtra("PayerAct", PayerAct);
            intent.putExtra("PayerId", PayerId);
            intent.putExtra("PayAmount", PayAmo);
            intent.putExtra("AvialBalance", AvialBalance);
            startActivityForResult(intent, 2);
        }
    }
    /**
     * Request 0 takes the returned balance on RESULT_OK, both for the Tranfer button and for
     * scanned codes of kind 0.
     */
    private void GoTranPage(String PayeeAct,String PayeeId,String PayAmo) {
        if (thisapp.PowerChk(this,8)) {
            Intent intent = new Intent(this, tranfermoney.class);
            intent.putExtra("UsrAgent", UsrAgent);
            intent.putExtra("UsrKey", UsrKey);
            intent.putExtra("UsrID", UsrID);
            intent.putExtra("UsrName", UsrName);
            intent.putExtra("UsrPwd", UsrPwd);
            intent.putExtra("AvialBalance", AvialBalance);
            intent.putExtra("PayeeAct", PayeeAct);
            intent.putExtra("PayeeId", PayeeId);
            intent.putExtra("PayAmount", PayAmo);
            startActivityForResult(intent, 0);
        }
    }
    /**
     * Passes only the id and name; request 5 refreshes the balance on return.
     */
    private void GoWxPage() {
        if (thisapp.PowerChk(this,18)) {
            Intent intent = new Intent(this, loadwx.class);
            intent.putExtra("UsrID", UsrID);
            intent.putExtra("UsrName", UsrName);
            startActivityForResult(intent, 5);
        }
    }
    /**
     * Request 4 takes the returned balance on RESULT_OK.
     */
    private void GoKzczPage() {
        if (thisapp.PowerChk(this,7)) {
            Intent intent = new Intent(this, kzcz.class);
            intent.putExtra("UsrAgent", UsrAgent);
            intent.putExtra("UsrKey", UsrKey);
            intent.putExtra("UsrID", UsrID);
            intent.putExtra("UsrName", UsrName);
            intent.putExtra("UsrPwd", UsrPwd);
            intent.putExtra("AvialBalance", AvialBalance);
            startActivityForResult(intent, 4);
        }
    }
    /**
     * Request 11 closes the bill when the page returns an "OVER"-prefixed DoAction, otherwise
     * refreshes the balance.
     */
    private void GoLoginPage(String EwmId,String PowerType,String ThirdName) {
        if (thisapp.PowerChk(this, 2)) {
            Intent intent = new Intent(this, login.class);
            intent.putExtra("UsrAgent", UsrAgent);
            intent.putExtra("UsrKey", UsrKey);
            intent.putExtra("UsrID", UsrID);
            intent.putExtra("UsrPwd", UsrPwd);
            intent.putExtra("EwmId", EwmId);
            intent.putExtra("PowerType", PowerType);
            intent.putExtra("ThirdName", ThirdName);
            startActivityForResult(intent, 11);
        }
    }
    /**
     * Same effect as ButEnabled(false).
     */
    private void LockState() {
        ButEnabled(false);
    }
    /**
     * Toggles ten buttons; Exchange, LiCai, FuwuTixing and EyeSwitch are never disabled here.
     */
    private void ButEnabled(boolean isEnable) {
        Tranfer.setEnabled(isEnable);
        PayAnother.setEnabled(isEnable);
        ShouKuan.setEnabled(isEnable);
        ScanSome.setEnabled(isEnable);
        TranHis.setEnabled(isEnable);
        Kzcz.setEnabled(isEnable);
        LoadWx.setEnabled(isEnable);
        SafeCenter.setEnabled(isEnable);
        InfoCenter.setEnabled(isEnable);
        PubUse.setEnabled(isEnable);
    }
    /**
     * Each call starts a new thread with no cancellation, so replies can arrive after the activity
     * closes. The URL is the site_domain string resource, the fixed path and Parm, and the
     * user-agent appends UsrAgent to a fixed prefix.
     */
    private void LinkSevr(final int FromPos,String Parm) {
        final String UrlAddress="https://"+getResources().getString(R.string.site_domain)+"/apia/";
        final String OpenUrl=UrlAddress+Parm;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String UpFileName="",WorkFlag="";
                String UserAgent="MM/SunnyMdqb/"+UsrAgent;
                String BackData=myfunctions.ReadHttp(OpenUrl,8,UserAgent,UpFileName,WorkFlag);
                JixGuoDo(FromPos,BackData);
            }
        }).start();
    }

}
