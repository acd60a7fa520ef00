/*
 * Asks the user to accept or refuse a login request identified by EwmId for the party named
 * ThirdName. Every input arrives as an extra on the launching intent. PowerType picks the password
 * label and decides whether the user must type one. Accepting calls EwmLogin, which signs the
 * request and sends it to sfdl.asp on a background thread. The reply reaches LoginBack on the UI
 * thread, which shows either success or an error chosen by the server's "sta" code. Refusing or
 * pressing back returns "OVER" plus EwmId to the caller.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class login extends AppCompatActivity implements View.OnClickListener {
	private TextView LoginMemo;
	private TextView ThirdMemo;
	private EditText EnterPass;
	private TextView PassName;
	private LinearLayout LoginNeedPass;
	private LinearLayout BeforeLogin;
	private Button RefuseLogin;
	private Button AllowLogin;
	private Button LoginBack;

	private String UsrAgent;
	private String UsrKey;
	private String UsrID;
	private String UsrPwd;
	private String EwmId;
	private String PowerType;
	private String PwdName;
	private String ThirdName;
	private String Appkey;

	/**
	 * Every link is appended to the site domain under /apia/. ReadHttp blocks, so it runs off the
	 * UI thread and its result is posted back through JixGuoDo.
	 */
	private void LinkSevr(final int FromPos, String OpenLink) {
		final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + OpenLink;
		new Thread(new Runnable() {//加载网络数据要在后台进行，否则UI会卡顿
			@Override public void run() {
				JixGuoDo(FromPos,myfunctions.ReadHttp(OpenUrl, 8,"MM/SunnyMdqb/" + UsrAgent,"",""));
			}
		}).start();
	}

	private void JixGuoDo(final int FromPos,final String BackHtml) {
		runOnUiThread(new Runnable() {//收到网络数据要在UI界面展示，必须主进程处理
			@Override public void run() {
				if(FromPos==0) {
					LoginBack(BackHtml);
				}
			}
		});
	}

	/**
	 * The views must already be found, because this writes labels into them.
	 */
	private void GetFatherData(){
		Intent FatherData = getIntent();
		UsrAgent = FatherData.getStringExtra("UsrAgent");
		UsrKey = FatherData.getStringExtra("UsrKey");
		UsrID = FatherData.getStringExtra("UsrID");
		UsrPwd = FatherData.getStringExtra("UsrPwd");
		EwmId = FatherData.getStringExtra("EwmId");
		PowerType = FatherData.getStringExtra("PowerType");
		ThirdName = FatherData.getStringExtra("ThirdName");

		String[] PwdNames = {
				getResources().getString(R.string.AppWordBA),
				getResources().getString(R.string.AppWordBA),
				getResources().getString(R.string.AppWord42),
				getResources().getString(R.string.AppWord82)
		};
		// PowerType is an index into PwdNames and must be "0" to "3"; "0" and "1" share the same
		// label.
		PwdName = PwdNames[Integer.parseInt(PowerType)];

		PassName.setText(getResources().getString(R.string.AppWord83).replace("XXX",PwdName));
		EnterPass.setHint(PwdName);
		// With PowerType "0" the password row is hidden and the UsrPwd passed in the intent is
		// used as it is.
		if(PowerType.equals("0")) {
			LoginNeedPass.setVisibility(View.GONE);
		} else {
			ThirdMemo.setText(getResources().getString(R.string.AppWord84).replace("XXX",PwdName));
			myfunctions.GetFocus(this,EnterPass);
		}
		LoginMemo.setText("　" + getResources().getString(R.string.AppWord85).replace("XXX",ThirdName));

		titlearea LogTitle = findViewById(R.id.LogTitle);
		// The title bar gets the same "DoAction=OVER" plus EwmId string that refusing and pressing
		// back return.
		LogTitle.setEventStr("DoAction=OVER" + EwmId);
	}

	/**
	 * The accept button is re-enabled first whatever the outcome, so the user can retry after an
	 * error.
	 */
	private void LoginBack(String ServerBack) {
		AllowLogin.setEnabled(true);
		AllowLogin.setBackgroundResource(R.drawable.c);
		AllowLogin.setTextColor(getResources().getColor(R.color.DeepBlue));
		String BackType = myfunctions.GetXmlValue(ServerBack, "sta");
		if(BackType.equals("0")||BackType.equals("11")){//状态 0 和 11 都视为登录成功
			myfunctions.LostFocus(this,EnterPass);
			BeforeLogin.setVisibility(View.GONE);
			LoginNeedPass.setVisibility(View.GONE);
			LoginBack.setVisibility(View.VISIBLE);
			LoginMemo.setText("　" + getResources().getString(R.string.AppWord86).replace("XXX",ThirdName));
		}else{
			ThirdMemo.setTextColor(Color.RED);
			String SdsName;
			int MdqbEnd;
			// An empty "sta" counts as code 0. Any other value is parsed and used directly as an
			// index into the 17 messages below.
			if(BackType.equals("")){
				MdqbEnd = 0;
			}else {
				MdqbEnd = Integer.parseInt(BackType);
			}
			if(PowerType.equals("0")){
				SdsName = getResources().getString(R.string.AppWord87);
			}else{
				SdsName = PwdName + getResources().getString(R.string.AppWord88);
			}
			// Entry 1 changes with PowerType. Example: "sta" "1" with PowerType "2" shows the
			// AppWord42 label, then AppWord88, wrapped between AppWord11 and AppWord30.
			String[] MdqbError = {
				getResources().getString(R.string.AppWord89),
				SdsName,
				getResources().getString(R.string.AppWord0K),
				getResources().getString(R.string.AppWord0L),
				getResources().getString(R.string.AppWord1U),
				getResources().getString(R.string.AppWord0U),
				getResources().getString(R.string.AppWord0S),
				getResources().getString(R.string.AppWordCF),
				getResources().getString(R.string.AppWord1V),
				getResources().getString(R.string.AppWord8A),
				getResources().getString(R.string.AppWord1Z),
				getResources().getString(R.string.AppWord8B),
				getResources().getString(R.string.AppWord21),
				getResources().getString(R.string.AppWord22),
				getResources().getString(R.string.AppWord23),
				getResources().getString(R.string.AppWord24),
				getResources().getString(R.string.AppWord7E)
			};
			ThirdMemo.setText(getResources().getString(R.string.AppWord11) + MdqbError[MdqbEnd] + getResources().getString(R.string.AppWord30));
		}
	}

	/**
	 * The password field is read again on each attempt, so a retry hashes newly typed text rather
	 * than the hash stored by the previous attempt.
	 */
	private void EwmLogin() {
		if(!PowerType.equals("0")) {
			UsrPwd = EnterPass.getText().toString();
		}
		if(UsrPwd.equals("")){
			ThirdMemo.setText(getResources().getString(R.string.AppWordCM).replace("XXX",PwdName));
			ThirdMemo.setTextColor(Color.RED);
			myfunctions.GetFocus(this,EnterPass);
		}else {
			if(!PowerType.equals("0")) {
				UsrPwd = myfunctions.GetMD5(UsrPwd + UsrKey);
			}
			// The button stays disabled and grey until LoginBack runs, which blocks duplicate
			// requests while one is in flight.
			AllowLogin.setEnabled(false);
			AllowLogin.setBackgroundResource(R.drawable.a);
			AllowLogin.setTextColor(Color.GRAY);
			String ThisDay = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
			// sgn is the MD5 of UsrID, EwmId, the time, the password hash, UsrAgent and Appkey
			// joined in that order; any change to the order or the fields changes the signature.
			LinkSevr(0, "sfdl.asp?uid=" + myfunctions.UtfEncode(UsrID) + "&ewm=" + myfunctions.UtfEncode(EwmId)
					+ "&tim=" + myfunctions.UtfEncode(ThisDay) + "&sgn=" + myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + EwmId + ThisDay + UsrPwd + UsrAgent + Appkey)));
		}
	}

	public void onBackPressed(){
		myfunctions.BackFather(this,"OVER" + EwmId);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myfunctions.AutoKeyBoard(this, R.layout.login, 1.77);
		// Appkey and every view are assigned before GetFatherData, which uses them.
		Appkey = getResources().getString(R.string.APPKEY);
		EnterPass = findViewById(R.id.EnterPass);
		LoginMemo = findViewById(R.id.LoginMemo);
		PassName = findViewById(R.id.PassName);
		ThirdMemo = findViewById(R.id.ThirdMemo);
		BeforeLogin = findViewById(R.id.BeforeLogin);
		LoginNeedPass = findViewById(R.id.LoginNeedPass);
		RefuseLogin = findViewById(R.id.RefuseLogin);
		AllowLogin = findViewById(R.id.AllowLogin);
		LoginBack = findViewById(R.id.LoginBack);
		GetFatherData();
		if(thisapp.AutoFont(this)==0){
			RefuseLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP,15f);
			AllowLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP,15f);
		}
		LoginBack.setOnClickListener(this);
		AllowLogin.setOnClickListener(this);
		RefuseLogin.setOnClickListener(this);
	}

	@Override public void onClick(View v) {
		int ViewID = v.getId();
		// The button shown after success returns an empty string, while refusing returns "OVER"
		// plus EwmId, the same as the back key.
		if(ViewID==R.id.LoginBack){
			myfunctions.BackFather(this,"");
        }else if(ViewID==R.id.AllowLogin){
        	EwmLogin();
        }else if(ViewID==R.id.RefuseLogin) {
			myfunctions.BackFather(this,"OVER" + EwmId);
        }
	}
}
