/*
 * Logs in through two server calls, each made on its own background thread, with each reply
 * handled on the UI thread. LoginNow checks the fields and asks sjcx.asp about the mobile number.
 * MobiBack stores UsrID and UsrKey and derives UsrPwd from them, then SignIn sends those to
 * dlyz.asp. LoginBack routes that reply to verifymobile, to safe, or to saving the session and
 * opening mywallet. Each step reads the fields the previous one set, so SignIn depends on MobiBack
 * or a prior login having filled UsrID and UsrPwd.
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

/**
 * The app's start: logs in with mobile number and login password. The server first gives the
 * account's UsrID and UsrKey for the mobile, then checks a login signed with MD5(password+UsrKey).
 */
public class yourmobi extends AppCompatActivity {
	private EditText YourMobi;
	private EditText YourPass;
	private Button DoYourLogin;
	private TextView YourMemo;

	/**
	 * Set in onCreate and used twice on every request: in the user-agent header and inside the
	 * signed string.
	 */
	private String UsrAgent;
	private String UsrKey;
	private String UsrID;
	private String UsrName;
	/**
	 * MD5 of the typed password with UsrKey appended. MobiBack sets it, and it is used in SignIn's
	 * signature and in the saved session.
	 */
	private String UsrPwd;
	private String Appkey;

	/**
	 * FromPos tells JixGuoDo which handler takes the reply: 0 for the mobile lookup, 1 for the
	 * sign-in. Each call starts its own thread because Android does not allow network reads on the
	 * main thread.
	 */
	private void LinkSevr(final int FromPos, String OpenLink) {
		final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + OpenLink;
		new Thread(new Runnable() {
			@Override public void run() {
				JixGuoDo(FromPos,myfunctions.ReadHttp(OpenUrl, 8,"MM/SunnyMdqb/" + UsrAgent,"",""));
			}
		}).start();
	}

	/**
	 * The handlers change views, so the reply is posted back to the UI thread. Any other FromPos
	 * is ignored.
	 */
	private void JixGuoDo(final int FromPos,final String BackHtml) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				switch (FromPos) {
					case 0: MobiBack(BackHtml); break;
					case 1: LoginBack(BackHtml); break;
				}
			}
		});
	}

	private void LoginNow() {
		// Spaces are stripped, so "09 123" is sent as "09123".
		UsrName = YourMobi.getText().toString().replace(" ", "");
		String PassStr = YourPass.getText().toString();
		if(UsrName.equals("")) {
			ShowMemo(getResources().getString(R.string.AppWordCM).replace("XXX",getResources().getString(R.string.YourMobiName)));
			myfunctions.GetFocus(this,YourMobi);
			return;
		}
		if(PassStr.equals("")) {
			ShowMemo(getResources().getString(R.string.AppWordCM).replace("XXX",getResources().getString(R.string.AppWordBA)));
			myfunctions.GetFocus(this,YourPass);
			return;
		}
		// The button stays disabled across both requests. It is enabled again only in ShowError or
		// once LoginBack gets sta "0".
		thisapp.DisButton(DoYourLogin);
		YourMemo.setText("");
		// The signature covers the exact tim value sent in the query.
		String ThisDay = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
		LinkSevr(0, "sjcx.asp?sjh=" + myfunctions.UtfEncode(UsrName) + "&tim=" + myfunctions.UtfEncode(ThisDay)
				+ "&sgn=" + myfunctions.UtfEncode(myfunctions.GetMD5(UsrName + ThisDay + UsrAgent + Appkey)));
	}

	private void MobiBack(String BackHtml) {
		// sta "0" means the mobile was found. Any other value, including an empty one, goes to
		// ShowError as an index.
		String State = myfunctions.GetXmlValue(BackHtml, "sta");
		if(State.equals("0")) {
			UsrID = myfunctions.GetXmlValue(BackHtml, "uid");
			UsrKey = myfunctions.GetXmlValue(BackHtml, "key");
			// Reads the password field again at this point, so text edited while the request ran
			// is what gets hashed.
			UsrPwd = myfunctions.GetMD5(YourPass.getText().toString() + UsrKey);
			SignIn();
		} else {
			ShowError(State);
		}
	}

	private void SignIn() {
		thisapp.DisButton(DoYourLogin);
		String ThisDay = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
		// UsrPwd travels only inside the signature, never in the URL. The signed order is UsrID,
		// time, UsrPwd, UsrAgent, Appkey.
		LinkSevr(1, "dlyz.asp?uid=" + myfunctions.UtfEncode(UsrID) + "&tim=" + myfunctions.UtfEncode(ThisDay)
				+ "&sgn=" + myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + ThisDay + UsrPwd + UsrAgent + Appkey)));
	}

	private void LoginBack(String BackHtml) {
		String State = myfunctions.GetXmlValue(BackHtml, "sta");
		if(!State.equals("0")) {
			ShowError(State);
			return;
		}
		thisapp.EnableAButton(DoYourLogin);
		String RzState = myfunctions.GetXmlValue(BackHtml, "rzs");
		// rzs picks the next step: "1" and "2" need verification (ActionType "0" and "1"), "3"
		// needs a new password, and any other value completes the login.
		switch (RzState) {
			case "1":
				GoVerify("0", RzState);
				break;
			case "2":
				GoVerify("1", RzState);
				break;
			case "3":
				GoRebuild();
				break;
			default:
				SaveLogin(BackHtml);
				Intent intent = new Intent(this, mywallet.class);
				intent.putExtra("FromActivity", 3);
				intent.putExtra("RzState", RzState);
				intent.putExtra("Bbkz", myfunctions.GetXmlValue(BackHtml, "bbkz"));
				startActivity(intent);
				// Closing the login screen means Back from mywallet does not return here.
				finish();
				break;
		}
	}

	/**
	 * Writes SessionData, NormalInfo and ServiceData the way thisapp reads them.
	 */
	private void SaveLogin(String BackHtml) {
		// Ten tab-separated fields followed by a tab: agent, key, id, mobile, hashed password,
		// pwr, msh, login second, an empty field and "0". MD5 of this head plus the suffix "wtf"
		// is appended as the 32-character signature.
		String SessionHead = UsrAgent + "\t" + UsrKey + "\t" + UsrID + "\t" + UsrName + "\t" + UsrPwd
				+ "\t" + myfunctions.GetXmlValue(BackHtml, "pwr") + "\t" + myfunctions.GetXmlValue(BackHtml, "msh")
				+ "\t" + myfunctions.SecondNow() + "\t\t0\t";
		sharedata.SessionData = SessionHead + myfunctions.GetMD5(SessionHead + "wtf");
		thisapp.SaveSomeInfo(this, "SessionData", sharedata.SessionData);
		// The second field keeps the value already stored. The last field is bbkz up to its first
		// "|", e.g. "0.1.Q|x" gives "0.1.Q".
		sharedata.NormalInfo = myfunctions.GetXmlValue(BackHtml, "rat") + "\t" + thisapp.GetNormalInfo()[1]
				+ "\t" + myfunctions.GetXmlValue(BackHtml, "zts") + "\t" + myfunctions.GetXmlValue(BackHtml, "nic")
				+ "\t\t" + myfunctions.GetXmlValue(BackHtml, "bbkz").split("\\|")[0];
		thisapp.SaveSomeInfo(this, "NormalInfo", sharedata.NormalInfo);
		// Two zero counters, then the balance from bal, then an empty last field.
		sharedata.ServiceData = "0\t0\t" + myfunctions.GetXmlValue(BackHtml, "bal") + "\t";
		thisapp.SaveSomeInfo(this, "ServiceData", sharedata.ServiceData);
	}

	private void GoVerify(String ActionType, String RzState) {
		Intent intent = new Intent(this, verifymobile.class);
		intent.putExtra("UsrAgent", UsrAgent);
		intent.putExtra("SomeData", "");
		intent.putExtra("UsrID", UsrID);
		intent.putExtra("UsrName", UsrName);
		intent.putExtra("ActionType", ActionType);
		intent.putExtra("RzState", RzState);
		intent.putExtra("UsrKey", UsrKey);
		// Request code 1 is the one onActivityResult checks before calling SignIn again.
		startActivityForResult(intent, 1);
	}

	private void GoRebuild() {
		Intent intent = new Intent(this, safe.class);
		intent.putExtra("UsrAgent", UsrAgent);
		intent.putExtra("UsrKey", UsrKey);
		intent.putExtra("UsrID", UsrID);
		intent.putExtra("UsrName", UsrName);
		// A one-character UsrPwd puts safe in rebuild mode without the old password.
		intent.putExtra("UsrPwd", "0");
		// onActivityResult does not handle request code 2, so coming back from safe leaves this
		// screen waiting for a new login.
		startActivityForResult(intent, 2);
	}

	private void ShowMemo(String MemoStr) {
		YourMemo.setTextColor(Color.RED);
		YourMemo.setText(MemoStr);
	}

	private void ShowError(String State) {
		thisapp.EnableAButton(DoYourLogin);
		// Reson has nine entries, one each for sta 0 to 8. An empty sta maps to 0.
		int XuHao = State.equals("") ? 0 : Integer.parseInt(State);
		final String[] Reson = {getResources().getString(R.string.AppWord0I),
				getResources().getString(R.string.AppWordBA) + getResources().getString(R.string.AppWord88),
				getResources().getString(R.string.AppWord0K),
				getResources().getString(R.string.AppWord0L),
				getResources().getString(R.string.AppWord1U),
				getResources().getString(R.string.AppWord0U),
				getResources().getString(R.string.AppWord0S),
				getResources().getString(R.string.AppWord0P),
				getResources().getString(R.string.AppWord1V)
		};
		// Example: sta "1" shows AppWord11, then AppWordBA with AppWord88, then AppWord30.
		ShowMemo(getResources().getString(R.string.AppWord11) + Reson[XuHao] + getResources().getString(R.string.AppWord30));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// verifymobile returns RzState "0" once the mobile or this device is verified.
		if(requestCode == 1 && resultCode == RESULT_OK && "0".equals(data.getStringExtra("RzState"))) {
			// Reuses the UsrID and UsrPwd kept from the first attempt, so nothing has to be
			// retyped.
			SignIn();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language chosen in setting (or the system's, once none is stored) applies from the start.
		thisapp.GetMyLang(this);
		myfunctions.AutoKeyBoard(this, R.layout.yourmobi, 1.77);
		Appkey = getResources().getString(R.string.APPKEY);
		// Example: APPID "X" and device string "D" give "X/0.1.Q/D". AppRulesTest shows that a
		// saved session carrying a different agent is sent back to login.
		UsrAgent = getResources().getString(R.string.APPID) + "/0.1.Q/" + myfunctions.GetDvStr(this);
		YourMobi = findViewById(R.id.YourMobi);
		YourPass = findViewById(R.id.YourPass);
		DoYourLogin = findViewById(R.id.DoYourLogin);
		YourMemo = findViewById(R.id.YourMemo);
		// The language id picks the terms: 0 (Myanmar) shows termm, the others terme.
		final int LangId = thisapp.AutoFont(this);
		findViewById(R.id.YourTerms).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				myfunctions.GotoActivity(yourmobi.this, terms.class, LangId, 3);
			}
		});
		DoYourLogin.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				LoginNow();
			}
		});
	}
}
