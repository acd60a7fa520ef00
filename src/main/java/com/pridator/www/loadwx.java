/*
 * Converts an amount the user types in one field into the other field using a stored rate, then
 * opens a payment page and hands its external link to another app. The rate comes first from
 * shared preferences and is then refreshed from the server on a background thread. The server
 * reply returns to the UI thread through JixGuoDo, which passes it to GetPriceBack to save and
 * redisplay the rate. The PauseAuto flag stops the two text watchers from triggering each other.
 * After the payment page has been opened, the next onResume closes the activity with RESULT_OK.
 */
package com.pridator.www;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.util.Locale;

public class loadwx extends AppCompatActivity {
	private Button WxBack;
	private EditText WxAmt;
	private EditText InAmt;
	private Button GoWxzf;
	private WebView MyWebView;

	private boolean OnlyOnce = false;
	/**
	 * Re-entry guard shared by RmbToMmk and the InAmt watcher. Each conversion calls setText on
	 * the other field, which fires that field's watcher; while the flag is true, that watcher does
	 * nothing, so the fields do not keep rewriting each other.
	 */
	private boolean PauseAuto = false;
	/**
	 * Becomes true only after BeginWxcz starts loading the payment page, which makes onResume
	 * close the activity.
	 */
	private boolean GoWxed = false;

	/**
	 * Held as a string and parsed with Double.valueOf on each conversion. It stays "200" until
	 * preferences or the server supply another value.
	 */
	private String WxRate = "200";
	private String UsrAgent = "";
	private String UsrID;
	private String UsrName;
	private SharedPreferences SunnyPref;

	/**
	 * Takes the "rat" value from the reply. A non-numeric value, including the "network error!"
	 * text, leaves the rate as it is. Preferences and the display are updated only when the value
	 * differs from the current rate.
	 */
	private void GetPriceBack(String ServerBack) {
		String NewRate = myfunctions.GetXmlValue(ServerBack, "rat");
		if(myfunctions.IsNumeric(NewRate)) {
			SharedPreferences.Editor SavePref = SunnyPref.edit();
			if(!NewRate.equals(WxRate)){
				WxRate = NewRate;
				SavePref.putString("WxRate", WxRate);
				SavePref.commit();
				// Redisplaying the rate also runs RmbToMmk, so InAmt is recomputed with the new
				// rate.
				ShowWxRate();
			}
		}
	}

	/**
	 * Links that start with "http" are used as they are; any other link is appended to the site
	 * domain under /apia/. Every failure is reported to JixGuoDo as "network error!" rather than
	 * thrown.
	 */
	private void LinkSevr(final int FromPos, String OpenLink) {
		final String OpenUrl;
		if(OpenLink.startsWith("http")) {
			OpenUrl = OpenLink;
		} else {
			OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + OpenLink;
		}
		new Thread(new Runnable() {//加载网络数据要在后台进行，否则UI会卡顿
			@Override public void run() {
				HttpURLConnection MyConnect = null;
				BufferedReader MyReader = null;
				try {
					try {
						MyConnect = (HttpURLConnection) new URL(OpenUrl).openConnection();
					} catch(Exception e) {
						JixGuoDo(FromPos,"network error!");
						return;
					}
					try {
						MyConnect.setRequestMethod("GET");
						MyConnect.setRequestProperty("User-agent", "MM/SunnyMdqb/" + UsrAgent);
						MyConnect.setConnectTimeout(8000);
						MyConnect.setReadTimeout(8000);
						InputStream MyInput = MyConnect.getInputStream();
						MyReader = new BufferedReader(new InputStreamReader(MyInput));
					} catch(Exception e) {
						JixGuoDo(FromPos,"network error!");
						return;
					}
					try {
						StringBuilder Response = new StringBuilder();
						String line;
						// readLine drops line breaks, so the whole reply is joined into one line
						// before being parsed for tags.
						while((line = MyReader.readLine()) != null) {
							Response.append(line);
						}
						JixGuoDo(FromPos,Response.toString());
					} catch(Exception e) {
						JixGuoDo(FromPos,"network error!");
					}
				} finally {
					if(MyReader != null) {
						try{MyReader.close();}catch(IOException e){}//关闭失败可忽略
					}
					if(MyConnect != null) {
						MyConnect.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Only FromPos 0, the price request, is handled; a reply with any other code is dropped.
	 */
	private void JixGuoDo(final int FromPos,final String BackHtml) {
		runOnUiThread(new Runnable() {//收到网络数据要在UI界面展示，必须主进程处理
			@Override public void run() {
				if(FromPos==0) {
					GetPriceBack(BackHtml);
				}
			}
		});
	}

	/**
	 * SunnyPref, WxAmt and InAmt must already be assigned, because this reads preferences and
	 * ShowWxRate writes into InAmt.
	 */
	private void GetFatherData(){
		Intent FatherData = getIntent();
		UsrID = FatherData.getStringExtra("UsrID");
		UsrName = FatherData.getStringExtra("UsrName");
		WxRate = SunnyPref.getString("WxRate", "200");
		ShowWxRate();
	}

	private void ShowWxRate(){
		TextView WxRateMemo = findViewById(R.id.WxRateMemo);
		WxRateMemo.setText(" " + WxRate + " MMK");
		RmbToMmk();
	}

	/**
	 * Query values are URL-encoded. The timestamp uses the GMT+6:30 zone. The entry panel is
	 * hidden and the result panel is shown before the WebView loads the page.
	 */
	private void BeginWxcz(String RMBAmt){
		String ThisDay = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
		String OpenLink = "https://" + getResources().getString(R.string.wx_paydir) + "/wxzf.asp?uid=" + myfunctions.UtfEncode(UsrID)
				+ "&sjh=" + myfunctions.UtfEncode(UsrName) + "&rat=" + myfunctions.UtfEncode(WxRate)
				+ "&amt=" + myfunctions.UtfEncode(RMBAmt) + "&tim="  + myfunctions.UtfEncode(ThisDay);
		OnlyOnce = true;
		LinearLayout BeforeWx = findViewById(R.id.BeforeWx);
		BeforeWx.setVisibility(View.GONE);
		LinearLayout ApplyWxSucc = findViewById(R.id.ApplyWxSucc);
		ApplyWxSucc.setVisibility(View.VISIBLE);
		MyWebView = findViewById(R.id.GotoWxpage);
		WebSettings wSet = MyWebView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setBuiltInZoomControls(false);
		wSet.setCacheMode(WebSettings.LOAD_DEFAULT);
		MyWebView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(TextUtils.isEmpty(url)){
					return false;
				}else if(url.startsWith("weixin://")){
					if(OnlyOnce) {
						view.loadUrl("about:blank");
						OnlyOnce = false;
						Intent WxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(WxIntent);
					}
					return true;
				}else{
					return false;
				}
			}
		});
		MyWebView.loadUrl(OpenLink);
		// Set after loading starts, so the onResume that follows the return from the external app
		// closes this screen.
		GoWxed = true;
	}

	private void GetPrice() {
		LinkSevr(0,"wxjg.asp");
	}

	private void BackActHome(){
		Intent HomeIntent = new Intent();
		setResult(RESULT_OK, HomeIntent);
		finish();
	}

	/**
	 * Example: WxAmt "2.5" with rate "200" gives 500.0, and longValue stores "500". Any fractional
	 * MMK part is dropped. Non-numeric input empties InAmt.
	 */
	private void RmbToMmk(){
		if(!PauseAuto) {
			PauseAuto = true;
			String NowRMB = WxAmt.getText().toString();
			if(myfunctions.IsNumeric(NowRMB)) {
				Double NowMMK = Double.valueOf(NowRMB) * Double.valueOf(WxRate);
				InAmt.setText(String.valueOf(NowMMK.longValue()));
			} else {
				InAmt.setText("");
			}
			PauseAuto = false;
		}
	}

	public void onBackPressed(){
		BackActHome();
	}

	/**
	 * Also runs on first start, but GoWxed is false until BeginWxcz has run.
	 */
	protected void onResume(){
		super.onResume();
		if(GoWxed){
			BackActHome();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myfunctions.AutoKeyBoard(this, R.layout.loadwx, 1.77);
		GoWxzf = findViewById(R.id.GoWxzf);
		WxAmt = findViewById(R.id.WxAmt);
		InAmt = findViewById(R.id.InAmt);
		SunnyPref = getSharedPreferences("sunny.inf", MODE_PRIVATE);
		// The stored rate is shown first, then GetPrice asks the server for a newer rate in the
		// background.
		GetFatherData();
		GetPrice();
		myfunctions.GetFocus(this,WxAmt);
		thisapp.AutoFont(this);

		WxBack = findViewById(R.id.WxBack);
		WxBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				BackActHome();
			}
		});
		GoWxzf.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String InputRmb = WxAmt.getText().toString();
				TextView ApplyWxMemo = findViewById(R.id.ApplyWxMemo);
				// Empty or non-numeric input shows a red message and puts focus back in the amount
				// field.
				if(InputRmb.equals("")||!myfunctions.IsNumeric(InputRmb)){
					ApplyWxMemo.setText("\u3000\u975e\u5e38\u62b1\u6b49\uff0c\u60a8\u6ca1\u6709\u8f93\u5165\u6b63\u786e\u7684\u6b32\u8f6c\u5165\u91d1\u989d\uff0c\u8bf7\u8f93\u5165\u540e\u518d\u8bd5\uff01");
					ApplyWxMemo.setTextColor(Color.RED);
					myfunctions.GetFocus(loadwx.this,WxAmt);
				}else if(Double.parseDouble(InputRmb)<1) {
					ApplyWxMemo.setText("\u3000\u975e\u5e38\u62b1\u6b49\uff0c\u8f6c\u5165\u91d1\u989d\u592a\u5c11\uff0c\u4e0d\u5f97\u4f4e\u4e8e\u4eba\u6c11\u5e01 1 \u5143\u6216\u7f05\u5e01 " + WxRate + " \u5143\uff01");
					ApplyWxMemo.setTextColor(Color.RED);
					myfunctions.GetFocus(loadwx.this, WxAmt);
				}else{
					BeginWxcz(InputRmb);
				}
			}
		});
		WxAmt.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			@Override public void onTextChanged(CharSequence s,int start,int before,int count) {}
			@Override public void afterTextChanged(Editable s) {
				RmbToMmk();
			}
		});
		InAmt.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			@Override public void onTextChanged(CharSequence s,int start,int before,int count) {}
			@Override public void afterTextChanged(Editable s) {
				if(!PauseAuto) {
					PauseAuto = true;
					String NowMMK = InAmt.getText().toString();
					if(myfunctions.IsNumeric(NowMMK)) {
						// Example: InAmt "1001" with rate "200" gives 1001*100/200 = 500.5, ceil
						// gives 501, and times 0.01 gives "5.01". Rounding up to the next
						// hundredth means the converted value, 5.01*200 = 1002, never falls below
						// the entered MMK.
						Double NowRMB = Double.valueOf(NowMMK)*100/Double.valueOf(WxRate);
						NowRMB = Math.ceil(NowRMB)*0.01;
						WxAmt.setText(String.format(Locale.US,"%.2f",NowRMB));
					} else {
						WxAmt.setText("");
					}
					PauseAuto = false;
				}
			}
		});
	}
}
