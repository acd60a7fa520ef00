/*
 * The activity loads the signed-in user's profile from a server and fills a form with it: name, a
 * choice from one radio group, phone, address, birthday, an ID type from a second group, and an ID
 * number. It then sends an edited copy back. onCreate binds the views and calls GetFatherData,
 * which reads session values and requests the profile. LinkSevr runs each HTTP GET on its own
 * background thread, and JixGuoDo passes the reply to GetInfoBack or ChgInfoBack on the UI thread.
 * The record as loaded stays in Content and is sent next to the edited record. Radio changes
 * update SexType and IdType, and IdtypeVisable keeps the ID-type group consistent with the first
 * group.
 */
package com.pridator.www;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class myinfo extends Activity implements OnClickListener,
		OnCheckedChangeListener {
	/**
	 * SexType and IdType hold the index, 0 to 4, of the checked button in each radio group;
	 * onCheckedChanged sets them and ChgInfoNow sends them as digits.
	 */
	private int SexType = 0, IdType = 0, year, month, day;
	/**
	 * Content keeps the "|"-joined record exactly as last received, and ChgInfoNow compares
	 * against it and sends it as cnt. IdtypeVisable sets BirthdayName, which is used in labels and
	 * messages.
	 */
	private String Content = "", UsrID, UsrPwd, UsrKey, UsrAgent, Appkey,
			BirthdayName;
	private EditText MyName, MyBirthday, ContacTel, GoodsAddress, PersonId,
			InfoPass;
	private TextView InfoMemo, BirthName, SuccOrFail, DoChgInfo;
	private RadioButton MySexA, MySexB, MySexC, MySexD, MySexE, IdTypeA,
			IdTypeB, IdTypeC, IdTypeD, IdTypeE;
	private LinearLayout FixInfoSucc, FixInfo;

	/**
	 * A "sta" value of "0" means success, and the "cnt" record must then have at least 7 fields.
	 * For example, "Ann|2|5550000|Some street 1|1990-05-01|1|AB12345" checks MySexC and IdTypeB
	 * and fills the text fields.
	 */
	private void GetInfoBack(String BackValue) {
		String bsta = myfunctions.GetXmlValue(BackValue, "sta");
		if (bsta.equals("0")) {
			Content = myfunctions.GetXmlValue(BackValue, "cnt");
			// The -1 limit keeps trailing empty fields, so a record ending in "|" still counts all
			// of its fields.
			String[] Fields = Content.split("\\|", -1);
			if (Fields.length > 6) {
				MyName.setText(Fields[0]);
				int SexPos;
				// Server code n maps to button index n (MySexB to MySexE for 1 to 4), and any
				// other code falls back to MySexA. The two-step switch makes that fallback
				// explicit.
				switch (Fields[1]) {
				case "1":
					SexPos = 0;
					break;
				case "2":
					SexPos = 1;
					break;
				case "3":
					SexPos = 2;
					break;
				case "4":
					SexPos = 3;
					break;
				default:
					SexPos = -1;
					break;
				}
				// Checking a button fires onCheckedChanged when its state changes, which sets
				// SexType and runs IdtypeVisable before the ID type is applied below. Because of
				// this, a loaded ID type that doesn't fit the sex choice gets replaced. For
				// example, sex code 3 with ID code 1 ends on IdTypeD.
				switch (SexPos) {
				case 0:
					MySexB.setChecked(true);
					break;
				case 1:
					MySexC.setChecked(true);
					break;
				case 2:
					MySexD.setChecked(true);
					break;
				case 3:
					MySexE.setChecked(true);
					break;
				default:
					MySexA.setChecked(true);
					break;
				}
				ContacTel.setText(Fields[2]);
				GoodsAddress.setText(Fields[3]);
				MyBirthday.setText(Fields[4]);
				int IdPos;
				switch (Fields[5]) {
				case "1":
					IdPos = 0;
					break;
				case "2":
					IdPos = 1;
					break;
				case "3":
					IdPos = 2;
					break;
				case "4":
					IdPos = 3;
					break;
				default:
					IdPos = -1;
					break;
				}
				switch (IdPos) {
				case 0:
					IdTypeB.setChecked(true);
					break;
				case 1:
					IdTypeC.setChecked(true);
					break;
				case 2:
					IdTypeD.setChecked(true);
					break;
				case 3:
					IdTypeE.setChecked(true);
					break;
				default:
					IdTypeA.setChecked(true);
					break;
				}
				PersonId.setText(Fields[6]);
				// The save control is enabled only after a complete record has loaded.
				DoChgInfo.setEnabled(true);
			} else {
				LoadFail(true);
			}
		} else
			LoadFail(true);
	}

	/**
	 * Hides the form and shows the result panel. With NeedPrint true it shows the red load-failure
	 * text; with false it hands off to thisapp.ChgState with state 4, which ChgInfoBack uses on
	 * success.
	 */
	private void LoadFail(boolean NeedPrint) {
		FixInfo.setVisibility(View.GONE);
		FixInfoSucc.setVisibility(View.VISIBLE);
		if (NeedPrint) {
			SuccOrFail.setText(getResources().getString(R.string.AppWordB4));
			SuccOrFail.setTextColor(Color.RED);
		} else {
			thisapp.ChgState(this, 4);
		}
	}

	private void ChgInfoBack(String BackValue) {
		// The button is re-enabled first so the user can retry whatever the reply was.
		DoChgInfo.setEnabled(true);
		String bstatu = myfunctions.GetXmlValue(BackValue, "sta");
		if (bstatu.equals("0"))
			LoadFail(false);
		else {
			// A non-zero status n selects entry n of the 21 messages below, and an empty status
			// selects entry 0. For example, "9" shows BirthdayName followed by AppWord8E.
			int NumStatu = 0;
			if (!bstatu.equals(""))
				NumStatu = Integer.parseInt(bstatu);
			CharSequence[] JgName = new CharSequence[] {
					getResources().getString(R.string.AppWord8C),
					getResources().getString(R.string.AppWord2M),
					getResources().getString(R.string.AppWord0K),
					getResources().getString(R.string.AppWord0L),
					getResources().getString(R.string.AppWord1U),

					getResources().getString(R.string.AppWord8D),
					getResources().getString(R.string.AppWord2F),
					getResources().getString(R.string.AppWord0P),
					getResources().getString(R.string.AppWord3Z),
					BirthdayName + getResources().getString(R.string.AppWord8E),

					getResources().getString(R.string.AppWord0S),
					getResources().getString(R.string.AppWord8F),
					getResources().getString(R.string.AppWord0U),

					getResources().getString(R.string.AppWord8G),
					getResources().getString(R.string.AppWord8H),
					getResources().getString(R.string.AppWord2L),

					getResources().getString(R.string.AppWord8I),
					getResources().getString(R.string.AppWord8J),
					getResources().getString(R.string.AppWord8K),
					getResources().getString(R.string.AppWord8L),
					getResources().getString(R.string.AppWord1V), };
			String AutoMemo = getResources().getString(R.string.AppWord11)
					+ JgName[NumStatu]
					+ getResources().getString(R.string.AppWord30);
			InfoMemo.setText(AutoMemo);
			InfoMemo.setTextColor(Color.RED);
		}
	}

	/**
	 * Network threads call this; the Runnable moves the handling onto the UI thread because views
	 * may only be changed there. TaskType 0 is the profile load, 1 is the update, and other values
	 * do nothing.
	 */
	private void JixGuoDo(final int TaskType, final String BackValue) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (TaskType) {
				case 0:
					GetInfoBack(BackValue);
					break;
				case 1:
					ChgInfoBack(BackValue);
					break;
				}
			}
		});
	}

	/**
	 * Only entries 0, 1, 2 and 4 of the session array are used. The load request starts
	 * immediately, so the views and Appkey must already be set up, as onCreate ensures.
	 */
	private void GetFatherData() {
		String[] UserInfos = thisapp.GetSessionData(this, false, 8);
		UsrAgent = UserInfos[0];
		UsrKey = UserInfos[1];
		UsrID = UserInfos[2];
		UsrPwd = UserInfos[4];
		GetUsrInfo();
	}

	private void GetUsrInfo() {
		// The timestamp uses the fixed GMT+6:30 zone and goes into both the tim parameter and the
		// signature, so the two always match.
		String timer = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
		// The signature is the MD5 of UsrID, time, UsrPwd, UsrAgent and Appkey concatenated with
		// no separators. Each query value is URL-encoded.
		LinkSevr(0,
				"info.asp?uid=" + myfunctions.UtfEncode(UsrID) + "&tim="
						+ myfunctions.UtfEncode(timer) + "&sgn="
						+ myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + timer + UsrPwd + UsrAgent + Appkey)));
	}

	/**
	 * Builds the new record in the same field order that GetInfoBack reads:
	 * name|sex|phone|address|birthday|idtype|idnumber. Telep is reused as a scratch string. The
	 * first failing check shows a toast, focuses that field (except birthday) and stops.
	 */
	private void ChgInfoNow() {
		String NewContent = MyName.getText().toString();
		if (NewContent.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.AppWord8M),
					Toast.LENGTH_LONG).show();
			myfunctions.GetFocus(this, MyName);
			return;
		}
		// For example, "Ann" with SexType 2 gives "Ann|2|". Since code n loads as index n, a
		// record that is saved unchanged keeps its codes.
		NewContent = NewContent + "|" + String.valueOf(SexType) + "|";
		String Telep = ContacTel.getText().toString();
		if (Telep.length() < 5) {
			Toast.makeText(this, getResources().getString(R.string.AppWord8N),
					Toast.LENGTH_LONG).show();
			myfunctions.GetFocus(this, ContacTel);
			return;
		} else
			Telep = NewContent + Telep + "|";
		NewContent = GoodsAddress.getText().toString();
		if (NewContent.length() < 10) {
			Toast.makeText(this, getResources().getString(R.string.AppWord8O),
					Toast.LENGTH_LONG).show();
			myfunctions.GetFocus(this, GoodsAddress);
			return;
		}
		NewContent = Telep + NewContent + "|";
		Telep = MyBirthday.getText().toString();
		if (!myfunctions.IsDate(Telep, "yyyy-MM-dd")) {
			Toast.makeText(
					this,
					getResources().getString(R.string.AppWord8T)
							.replace("XXX", BirthdayName),
					Toast.LENGTH_LONG).show();
			return;
		}
		NewContent = NewContent + Telep + "|"
				+ String.valueOf(IdType) + "|";
		Telep = PersonId.getText().toString();
		if (Telep.length() < 5) {
			Toast.makeText(this, getResources().getString(R.string.AppWord8P),
					Toast.LENGTH_LONG).show();
			myfunctions.GetFocus(this, PersonId);
			return;
		} else
			NewContent = NewContent + Telep;
		// The password is never put in the URL itself; it is hashed with UsrKey and appears only
		// inside the signature.
		String UrPwd = InfoPass.getText().toString();
		if (UrPwd.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.AppWord8Q),
					Toast.LENGTH_LONG).show();
			myfunctions.GetFocus(this, InfoPass);
			return;
		}
		// If nothing changed, no request is sent.
		if (Content.equals(NewContent)) {
			Toast.makeText(this, getResources().getString(R.string.AppWord8R),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Disabling the control blocks a second submit until ChgInfoBack re-enables it.
		DoChgInfo.setEnabled(false);
		InfoMemo.setText(getResources().getString(R.string.AppWord8S));
		InfoMemo.setTextColor(getResources().getColor(R.color.DeepBlue));
		UrPwd = myfunctions.GetMD5(UrPwd + UsrKey);
		Telep = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
		// The signature covers both the old and new records, so the server can check that cnt and
		// new were not altered.
		String SignStr = UsrID + Content + NewContent + Telep + UrPwd + UsrAgent + Appkey;
		LinkSevr(1,
				"xxgx.asp?uid=" + myfunctions.UtfEncode(UsrID) + "&cnt="
						+ myfunctions.UtfEncode(Content) + "&new="
						+ myfunctions.UtfEncode(NewContent) + "&tim="
						+ myfunctions.UtfEncode(Telep) + "&sgn="
						+ myfunctions.UtfEncode(myfunctions.GetMD5(SignStr)));
	}

	private void LinkSevr(final int TaskType, String MoreUrl) {
		final String OpenUrl = "https://"
				+ getResources().getString(R.string.site_domain) + "/apia/"
				+ MoreUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				BufferedReader reader = null;
				try {
					URL url = new URL(OpenUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("User-agent",
							"MM/SunnyMdqb/" + UsrAgent);
					// Connecting and reading each time out after 8 seconds, and a timeout ends in
					// the catch below.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					InputStream in = connection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;
					// Lines are joined with no newline between them, so the handler sees the reply
					// as one line.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					JixGuoDo(TaskType, response.toString());
				} catch (Exception e) {
					// Any exception sends the fixed text "network error!" to the same handler in
					// place of a server reply.
					JixGuoDo(TaskType, "network error!");
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// a failed close is ignored
						}
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * For SexType 0 to 2, IdTypeA to IdTypeC are shown, IdTypeD is hidden, and an IdType above 2
	 * resets to 0. For 3 or 4, IdTypeA to IdTypeC are hidden, IdTypeD is shown, and an IdType
	 * below 3 becomes 3. IdTypeE is left as it is. For example, SexType 4 with IdType 1 becomes
	 * IdType 3.
	 */
	private void IdtypeVisable() {
		int IdTypeVisibility = View.GONE;
		if (SexType < 3) {
			if (IdType > 2) {
				// setChecked re-enters onCheckedChanged and this method, but the state is already
				// consistent then, so the nested pass changes nothing.
				IdTypeA.setChecked(true);
				IdType = 0;
			}
			IdTypeVisibility = View.VISIBLE;
			IdTypeD.setVisibility(View.GONE);
			BirthdayName = getResources().getString(R.string.AppWordB5);
		} else {
			if (IdType < 3) {
				IdTypeD.setChecked(true);
				IdType = 3;
			}
			IdTypeD.setVisibility(View.VISIBLE);
			BirthdayName = getResources().getString(R.string.AppWordB1);
		}
		IdTypeA.setVisibility(IdTypeVisibility);
		IdTypeB.setVisibility(IdTypeVisibility);
		IdTypeC.setVisibility(IdTypeVisibility);
		// Spaces in the label become line breaks, and the AppWord8U suffix is appended.
		BirthName.setText(BirthdayName.replace(" ", "\n").concat(
				getResources().getString(R.string.AppWord8U)));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo);
		// Appkey must be read before GetFatherData, because the first request's signature uses it.
		Appkey=getResources().getString(R.string.APPKEY);
		MyName = (EditText) findViewById(R.id.MyName);
		MyBirthday = (EditText) findViewById(R.id.MyBirthday);
		ContacTel = (EditText) findViewById(R.id.ContacTel);
		GoodsAddress = (EditText) findViewById(R.id.GoodsAddress);
		PersonId = (EditText) findViewById(R.id.PersonId);
		InfoPass = (EditText) findViewById(R.id.InfoPass);
		InfoMemo = (TextView) findViewById(R.id.InfoMemo);
		BirthName = (TextView) findViewById(R.id.BirthName);
		SuccOrFail = (TextView) findViewById(R.id.SuccOrFail);
		MySexA = (RadioButton) findViewById(R.id.MySexA);
		MySexB = (RadioButton) findViewById(R.id.MySexB);
		MySexC = (RadioButton) findViewById(R.id.MySexC);
		MySexD = (RadioButton) findViewById(R.id.MySexD);
		MySexE = (RadioButton) findViewById(R.id.MySexE);
		IdTypeA = (RadioButton) findViewById(R.id.IdTypeA);
		IdTypeB = (RadioButton) findViewById(R.id.IdTypeB);
		IdTypeC = (RadioButton) findViewById(R.id.IdTypeC);
		IdTypeD = (RadioButton) findViewById(R.id.IdTypeD);
		IdTypeE = (RadioButton) findViewById(R.id.IdTypeE);
		FixInfoSucc = (LinearLayout) findViewById(R.id.FixInfoSucc);
		FixInfo = (LinearLayout) findViewById(R.id.FixInfo);
		MyBirthday.setOnClickListener(this);
		DoChgInfo = (TextView) findViewById(R.id.DoChgInfo);
		MySexA.setOnCheckedChangeListener(this);
		MySexB.setOnCheckedChangeListener(this);
		MySexC.setOnCheckedChangeListener(this);
		MySexD.setOnCheckedChangeListener(this);
		MySexE.setOnCheckedChangeListener(this);
		IdTypeA.setOnCheckedChangeListener(this);
		IdTypeB.setOnCheckedChangeListener(this);
		IdTypeC.setOnCheckedChangeListener(this);
		IdTypeD.setOnCheckedChangeListener(this);
		IdTypeE.setOnCheckedChangeListener(this);
		Button FixInfoBack = (Button) findViewById(R.id.FixInfoBack);
		FixInfoBack.setOnClickListener(this);
		// The profile request starts after every view is bound, since the reply handler writes to
		// them.
		GetFatherData();
		thisapp.AutoFont(this);
		int IconSize = myfunctions.SpToPx(this, 22);
		Drawable drawable = getResources().getDrawable(R.drawable.save);
		drawable.setBounds(0, 0, IconSize, IconSize);
		DoChgInfo.setCompoundDrawables(null, drawable, null, null);
		DoChgInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChgInfoNow();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.MyBirthday:
			// Tapping the birthday field opens a date picker whose default is "2000-1-1".
			myfunctions.DatePick(this, MyBirthday, "BirthDay:", "2000-1-1");
			break;
		case R.id.FixInfoBack:
			myfunctions.BackFather(this, "");
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking events are ignored, so each change is handled once, by the newly checked
		// button. Both groups share this handler, so any change also recomputes the ID-type
		// visibility.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.MySexA:
				SexType = 0;
				break;
			case R.id.MySexB:
				SexType = 1;
				break;
			case R.id.MySexC:
				SexType = 2;
				break;
			case R.id.MySexD:
				SexType = 3;
				break;
			case R.id.MySexE:
				SexType = 4;
				break;

			case R.id.IdTypeA:
				IdType = 0;
				break;
			case R.id.IdTypeB:
				IdType = 1;
				break;
			case R.id.IdTypeC:
				IdType = 2;
				break;
			case R.id.IdTypeD:
				IdType = 3;
				break;
			case R.id.IdTypeE:
				IdType = 4;
				break;
			}
			IdtypeVisable();
		}
	}

}
