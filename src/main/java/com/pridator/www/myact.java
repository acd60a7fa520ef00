/*
 * Shows the account page: avatar, name text and status rows taken from thisapp session data and
 * StateChk codes. Taps open other activities through GotoActivity. When an opened activity returns
 * RESULT_OK, its DoAction value decides whether to switch account, exit, restart this screen or
 * reload the page.
 */
package com.pridator.www;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class myact extends AppCompatActivity implements View.OnClickListener {

	private ImageView MyHeadB;
	private TextView AboutMe;

	/**
	 * Combines ShopInfo[3] with FullInfo[3], shown in small black text, and FullInfo[2] supplies
	 * the avatar. This also assigns MyHeadB and AboutMe, which onCreate uses afterwards.
	 */
	private void LoadMyxx(){
		String[] FullInfo = thisapp.GetSessionData();
		String[] ShopInfo = thisapp.GetNormalInfo();
		MyHeadB = findViewById(R.id.MyHeadB);
		thisapp.LoadHeadLogo(this, MyHeadB, FullInfo[2],true);
		AboutMe = findViewById(R.id.AboutMe);
		AboutMe.setText(Html.fromHtml(ShopInfo[3] + "<br><small><font color=\"#000000\">" + FullInfo[3] + "</font></small>"));
		TextView InfoState = findViewById(R.id.InfoState);
		// Only code 1 hides the info row; other codes leave the layout's default.
		if(thisapp.StateChk(4) == 1){
			InfoState.setVisibility(View.GONE);
		}
		TextView IdState = findViewById(R.id.IdState);
		// Codes 1 and 2 choose texts and 3 hides the row; any other code keeps the layout's text.
		switch (thisapp.StateChk(2)) {
			case 2:
				IdState.setText(getResources().getString(R.string.AppWordDH));
				break;
			case 3:
				IdState.setVisibility(View.GONE);
				break;
			case 1:
				IdState.setText(getResources().getString(R.string.AppWordDG));
				break;
		}
		TextView BankState = findViewById(R.id.BankState);
		// Code 2 hides the bank row and 1 sets its text; other codes leave it unchanged.
		switch (thisapp.StateChk(5)) {
			case 2:
				BankState.setVisibility(View.GONE);
				break;
			case 1:
				BankState.setText(getResources().getString(R.string.AppWordDL));
				break;
		}
		TextView PwdState = findViewById(R.id.PwdState);
		TextView PwdSugest = findViewById(R.id.PwdSugest);
		if(thisapp.StateChk(6) == 1){
			PwdState.setVisibility(View.GONE);
		}else{
			PwdSugest.setText(getResources().getString(R.string.AppWordDO));
		}
	}

	/**
	 * RequestCode is not checked, so the same DoAction handling applies to every screen opened
	 * from here.
	 */
	protected void onActivityResult(int RequestCode, int ResultCode, Intent ActResult) {
		if (ResultCode == RESULT_OK) {
			switch (myfunctions.GetStringExtra(ActResult, "DoAction")) {
				case "SwitchAct":
					thisapp.SafeExitApp(this, false);
					myfunctions.GotoActivity(this, yourmobi.class, 7, 0);
					break;
				case "SafeExit":
					thisapp.SafeExitApp(this, true);
					break;
				case "Language":
					// Starts this activity in a new, cleared task, so the page is rebuilt from
					// scratch.
					Intent LangIntent = new Intent(this, myact.class);
					LangIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(LangIntent);
					break;
				default:
					// Any other action reloads the page so edits made in the opened screen appear.
					LoadMyxx();
			}
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myact);
		thisapp.AutoFont(this);
		// Must run before the listeners below, because it assigns MyHeadB and AboutMe.
		LoadMyxx();
		MyHeadB.setOnClickListener(this);
		AboutMe.setOnClickListener(this);
		ImageButton MySetting = findViewById(R.id.MySetting);
		MySetting.setOnClickListener(this);
		LinearLayout GeRenInfo = findViewById(R.id.GeRenInfo);
		GeRenInfo.setOnClickListener(this);
		LinearLayout ShengFen = findViewById(R.id.ShengFen);
		ShengFen.setOnClickListener(this);
		LinearLayout BankCardInfo = findViewById(R.id.BankCardInfo);
		BankCardInfo.setOnClickListener(this);
		LinearLayout ActSafeInfo = findViewById(R.id.ActSafeInfo);
		ActSafeInfo.setOnClickListener(this);
		LinearLayout ActSetArea = findViewById(R.id.ActSetArea);
		ActSetArea.setOnClickListener(this);
	}

	@Override public void onClick(View v) {
		// Several views share a target. The numbers passed to GotoActivity are that method's own
		// arguments and are not read back in onActivityResult.
		switch (v.getId()) {
			case R.id.MyHeadB://修改头像
			case R.id.AboutMe://修改昵称
				myfunctions.GotoActivity(this, headnic.class, 7, 20);
				break;
			case R.id.ShengFen://更改身份
			case R.id.BankCardInfo://管理银行
				thisapp.SorryWait(this);
				break;
			case R.id.GeRenInfo://个人信息
				myfunctions.GotoActivity(this, myinfo.class, 7, 10);
				break;
			case R.id.ActSafeInfo://安全设置
				myfunctions.GotoActivity(this, safe.class, 7, 22);
				break;
			case R.id.MySetting://设置按钮
			case R.id.ActSetArea://设置区域
				myfunctions.GotoActivity(this, setting.class, 7, 26);
				break;

		}
	}
}
