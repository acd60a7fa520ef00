/*
 * Shows the details of one transaction. On creation it reads the session user and the order ID
 * passed in the Intent, signs a GET request and sends it on a worker thread, then hands the
 * response back to the UI thread. The response's "cnt" field is split on "|" into a positional
 * array. ShowDetail turns that array into a signed balance change, a summary line, an icon and a
 * multi-line detail text. A non-zero status or a short field list ends the activity with a
 * "GetDetailfail" result instead. UsrID, DataLen and DoActionStr are shared across these steps, so
 * GetFatherData must run before the request, and GetDetailBack must set DataLen before ShowDetail
 * reads it.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class detail extends AppCompatActivity {

    /**
     * Field count of the parsed response; ShowDetail uses it to decide whether the optional
     * extension fields at indexes 29 and 30 exist.
     */
    private int DataLen;
	private String UsrAgent;
	private String UsrID;
	private String UsrPwd;
	private String Appkey;
	private String OrderId;
    /**
     * Sent back as the "DoAction" extra by BackActHome; it stays empty on a normal back press and
     * becomes "GetDetailfail" when loading fails.
     */
    private String DoActionStr = "";

	/**
	 * Reads fields by fixed position and rewrites indexes 4, 14, 0 and 19 in place, so the order
	 * of the steps below matters.
	 */
	private void ShowDetail(String[] TranDetail){
		// Indexed by the type code in field 2, so that code must be 0 to 13.
		String[] TranTypeName = {getResources().getString(R.string.AppWord4E),getResources().getString(R.string.AppWord4F),
				getResources().getString(R.string.AppWord4G),getResources().getString(R.string.AppWord4H),getResources().getString(R.string.AppWord4I),
				getResources().getString(R.string.AppWord03),getResources().getString(R.string.AppWord4J),
				getResources().getString(R.string.WxTitle),getResources().getString(R.string.AppWord4K),
				getResources().getString(R.string.AppWord4L),getResources().getString(R.string.AppWord4M),
				getResources().getString(R.string.AppWord4N),getResources().getString(R.string.AppWord4O),
				getResources().getString(R.string.AppWord4P)};
        // Indexed by field 27, which must be 0 to 3.
        String[] PayStatus = {getResources().getString(R.string.AppWord4W),getResources().getString(R.string.AppWord4X),
                getResources().getString(R.string.AppWord4Y),getResources().getString(R.string.AppWord4Z)};
		// Indexed by field 15, which must be 0 to 3.
		String[] BoughtSta = {getResources().getString(R.string.AppWord4R),getResources().getString(R.string.AppWord4S),
				getResources().getString(R.string.AppWord4T),getResources().getString(R.string.AppWord4U)};
		String TodFloat = TranDetail[3];
		// A non-numeric field 4 is treated as 0, so the subtraction below and the optional
		// second-amount line further down both see "0".
		if (!myfunctions.IsNumeric(TranDetail[4])){
			TranDetail[4] = "0";
		}
        // Field 3 minus field 4, both parsed as long integers; for "100" and "5" the change is 95.
        // Only types 2, 3 and 5 use it, while types 4 and 7 show field 3 in full.
        long YEDValue = Long.valueOf(TodFloat) - Long.valueOf(TranDetail[4]);//余额变动值
        String ChangeDValue = "";//用户余额变动值
        String ChangeHead = "";
        String DaYao = "";//摘要
        String midStr = "";
        String HeadInfo = "";
		// Field 0 holds the payer, so a match with the session user selects the payer view; this
		// comparison must come before field 0 is prefixed near the end.
		if (UsrID.equals(TranDetail[0])){
			//用户为付款方
            midStr = TranDetail[19];
			ChangeHead = TranDetail[20];
            HeadInfo = midStr;
            if (DataLen > 30){
                midStr = TranDetail[30];
            }
			// Type codes other than 2, 3, 4, 5 and 7 leave the summary and the change text empty.
			switch (TranDetail[2]){
                case "2":
                    DaYao = getResources().getString(R.string.AppWord46) + midStr;
                    ChangeDValue = "-" + YEDValue;
                    break;
                case "3":
                    DaYao = getResources().getString(R.string.AppWord47) + midStr;
                    ChangeDValue = "-" + YEDValue;
                    break;
                // Type 4 runs opposite to the others: the payer sees a plus and the receiver a
                // minus, both of the full amount.
                case "4":
                    DaYao = getResources().getString(R.string.AppWord48).replace("XXX",midStr);
                    ChangeDValue = "+" + TranDetail[3];
                    break;
                case "5":
                    DaYao = getResources().getString(R.string.AppWord49).replace("XXX",TranDetail[12]).replace("YYY",TranDetail[13]);
                    ChangeDValue = "-" + YEDValue;
                    break;
                case "7":
                    DaYao = getResources().getString(R.string.AppWord4A).replace("XXX",TranDetail[9]);
                    ChangeDValue = "-" + TranDetail[3];
                    break;
            }
		}else{
			//用户为收款方
            midStr = TranDetail[0];
			ChangeHead = TranDetail[21];
            HeadInfo = midStr;
            if (DataLen > 29){
                midStr = TranDetail[29];
            }
			switch (TranDetail[2]){
                case "2":
                    DaYao = midStr + getResources().getString(R.string.AppWord4B);
                    ChangeDValue = "+" + YEDValue;
                    break;
                case "3":
                    DaYao = getResources().getString(R.string.AppWord4C).replace("XXX",midStr);
                    ChangeDValue = "+" + YEDValue;
                    break;
                case "4":
                    DaYao = getResources().getString(R.string.AppWord4D).replace("XXX",midStr);
                    ChangeDValue = "-" + TranDetail[3];
                    break;
                case "5":
                    DaYao = getResources().getString(R.string.AppWord49).replace("XXX",TranDetail[12]).replace("YYY",TranDetail[13]);
                    ChangeDValue = "+" + YEDValue;
                    break;
                case "7":
                    DaYao = getResources().getString(R.string.AppWord4A).replace("XXX",TranDetail[9]);
                    ChangeDValue = "+" + TranDetail[3];
                    break;
            }
		}
        ImageView TranIco = (ImageView) findViewById(R.id.CurTranIco);
        TextView CurZhaiYao = (TextView) findViewById(R.id.CurZhaiYao);
        CurZhaiYao.setText(DaYao);
        // For types 2, 3 and 4 the icon is the counterparty's avatar and their name is shown below
        // it; other types get a fixed icon per type.
        if (myfunctions.AbsInstr("2|3|4",TranDetail[2],"|")){
            thisapp.LoadHeadLogo(this,TranIco,HeadInfo,true);//加载对方头像
            TextView MoreInfo = (TextView) findViewById(R.id.MoreInfo);
            MoreInfo.setText(ChangeHead);
            MoreInfo.setVisibility(View.VISIBLE);
        }else{
            TranIco.setImageResource(thisapp.GetTranIco(TranDetail[2]));
        }
        TextView CurChange = (TextView) findViewById(R.id.CurChange);
        CurChange.setText(ChangeDValue);
        // Only a leading minus is coloured red; an empty change keeps the default colour.
        if (ChangeDValue.startsWith("-")){
            CurChange.setTextColor(Color.RED);
        }
		TextView DetailArea = (TextView) findViewById(R.id.DetailArea);
        String TranDetailShow = getResources().getString(R.string.AppWord4Q) + TranTypeName[Integer.parseInt(TranDetail[2])];
		TranDetailShow += "\n" + getResources().getString(R.string.AppWord4V) + BoughtSta[Integer.parseInt(TranDetail[15])];
        TranDetailShow += "\n" + getResources().getString(R.string.AppWord50) + PayStatus[Integer.parseInt(TranDetail[27])];
        if (TranDetail[2].equals("5")){
            if (!TranDetail[12].equals("")){
                TranDetailShow += "\n" + getResources().getString(R.string.AppWord51) + TranDetail[12];
            }
            if (!TranDetail[13].equals("")){
                TranDetailShow += "\n" + getResources().getString(R.string.AppWord52) + TranDetail[13];
            }
            if (!(TranDetail[26].equals("0") || TranDetail[26].equals(""))){
                TranDetailShow += "\n" + getResources().getString(R.string.AppWord53) + TranDetail[26];
            }
            if (TranDetail[14].equals("MM")){
                TranDetail[14] = getResources().getString(R.string.AppWord9W);//系统取现
            }
            if (!TranDetail[14].equals("")){
                TranDetailShow += "\n" + getResources().getString(R.string.AppWord54) + TranDetail[14];
            }
        }
        if (!TranDetail[23].equals("")){
            // Maps the code in field 23 (0 to 23) to a label. Only codes 9, 11, 12, 18, 21 and 23
            // have one, and the others add no line.
            String curGeData = (new String[]{"", "", "", "", "", "", "", "", "", getResources().getString(R.string.AppWord55),
                    "", getResources().getString(R.string.AppWord56), getResources().getString(R.string.AppWord57),
                    "", "", "", "", "", getResources().getString(R.string.AppWord58), "", "", getResources().getString(R.string.AppWordBC),
                    "", getResources().getString(R.string.AppWord3H)})[Integer.parseInt(TranDetail[23])];
            if (!curGeData.equals("")){
                TranDetailShow += "\n" + getResources().getString(R.string.AppWord59) + curGeData;
            }
        }

		// Drops the first two characters of the order number in field 1.
		TranDetailShow += "\n" + getResources().getString(R.string.AppWord5A) + TranDetail[1].substring(2);

		if (!TranDetail[25].equals("")){//外部订单号
			TranDetailShow += "\n" + getResources().getString(R.string.AppWord5B) + TranDetail[25];
		}

		if (!TranDetail[17].equals("")){//映射订单号
			TranDetailShow += "\n" + getResources().getString(R.string.AppWord5C) + TranDetail[17];
		}
		if (!TranDetail[16].equals("")){//手工订单号
			TranDetailShow += "\n" + getResources().getString(R.string.AppWord5D) + TranDetail[16];
		}

		TranDetailShow += "\n" + getResources().getString(R.string.AppWord5E) + TranDetail[3];//交易值

        // Field 4 was already forced to "0" when non-numeric, so only a numeric non-zero value is
        // listed.
        if (!(TranDetail[4].equals("0") || TranDetail[4].equals(""))){
            TranDetailShow += "\n" + getResources().getString(R.string.AppWord5F) + TranDetail[4];
        }

        if (!TranDetail[6].equals("")){
            TranDetailShow += "\n" + getResources().getString(R.string.AppWord5G) + TranDetail[6];
        }

		// Prefixes the extension IDs after the summary and icon have used the plain IDs; with
		// field 0 "A1" and field 29 "X", the payer shows as "X／A1".
		if (DataLen > 30){//前面加上扩展用户号
            TranDetail[0] = TranDetail[29] + "／" + TranDetail[0];//付款方
            TranDetail[19] = TranDetail[30] + "／" + TranDetail[19];//收款方
        }

        TranDetailShow += "\n" + getResources().getString(R.string.AppWord5H) + TranDetail[21] + "〖" + TranDetail[0] + "〗";//付款方

        TranDetailShow += "\n" + getResources().getString(R.string.AppWord5I) + TranDetail[20] + "〖" + TranDetail[19] + "〗";//收款方

        // Inserts a space after every full group of five characters, so "ABCDEFGHIJK" becomes
        // "ABCDE FGHIJ K".
        TranDetailShow += "\n" + getResources().getString(R.string.AppWord5J) + TranDetail[11].replaceAll("(.{5})", "$1 ");//设备描述

		DetailArea.setText(TranDetailShow);//显示订单明细情况

		// Replaces the loading text with the filled detail layout.
		TextView LodgingDetail = (TextView) findViewById(R.id.LodgingDetail);
		LodgingDetail.setVisibility(View.GONE);

		LinearLayout DetailGot = (LinearLayout) findViewById(R.id.DetailGot);
		DetailGot.setVisibility(View.VISIBLE);
	}

	/**
	 * Splitting with limit -1 keeps trailing empty fields so positions stay aligned. ShowDetail
	 * reads index 27 unconditionally, hence the check for more than 27 fields.
	 */
	private void GetDetailBack(String JixGuoA){
        String JixGuoZT = myfunctions.GetXmlValue(JixGuoA,"sta");
        String[] TranDetail = myfunctions.GetXmlValue(JixGuoA,"cnt").split("\\|",-1);
        if (JixGuoZT.equals("0")){
            DataLen = TranDetail.length;
            if (DataLen > 27){
                ShowDetail(TranDetail);
            }else{
				DoActionStr = "GetDetailfail";
				BackActHome();
            }
        }else{
			DoActionStr = "GetDetailfail";
        	BackActHome();
        }
    }

	/**
	 * Moves the response from the network thread onto the UI thread, because views are updated;
	 * position 0 is the only request this activity sends.
	 */
	private void JixGuoDo(final int FromPos, final String BackHtml){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (FromPos == 0){
					GetDetailBack(BackHtml);
				}
			}
		});
	}

    /**
     * Always returns RESULT_OK, so the caller tells success from failure only through the
     * "DoAction" extra.
     */
    private void BackActHome(){
        Intent back = new Intent();
        back.putExtra("DoAction",DoActionStr);
        setResult(RESULT_OK,back);
        finish();
    }

    @Override
    public void onBackPressed() {
        BackActHome();
    }

	private void GetFatherData(){
        Intent FatherData = getIntent();
		// Only indexes 0, 2 and 4 of the session data are used, for agent, user ID and password.
		String[] ProInfo = thisapp.GetSessionData(this,false,8);
		UsrAgent = ProInfo[0];
		UsrID = ProInfo[2];
        UsrPwd = ProInfo[4];

        // GetOrderInfo must run after these fields are set, because the signature and the query
        // both use them.
        OrderId = FatherData.getStringExtra("OrderId");
		GetOrderInfo();
	}

	private void GetOrderInfo(){
		String TimeStr = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
		// The MD5 input joins user, order, timestamp, password, agent and app key in this fixed
		// order. Password, agent and app key stay out of the query and enter only through the
		// hash.
		String SignStr = UsrID+OrderId+TimeStr+UsrPwd+UsrAgent+Appkey;
		SignStr = myfunctions.GetMD5(SignStr);
		String URLStr = "jyxj.asp?uid="+myfunctions.UtfEncode(UsrID)+"&wtr="+myfunctions.UtfEncode(OrderId)
				+"&tim="+myfunctions.UtfEncode(TimeStr)+"&sgn="+myfunctions.UtfEncode(SignStr);
		LinkSevr(0,URLStr);
	}

	/**
	 * Runs the GET on a new thread with 8-second connect and read timeouts. Lines are joined
	 * without separators, and any exception sends the fixed text "network error!" through the same
	 * callback, where it goes through the same status check as a real response.
	 */
	private void LinkSevr(final int FromPos,final String OpenStr){
		final String OpenUrl = "https://"+getResources().getString(R.string.site_domain)+"/apia/"+OpenStr;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				BufferedReader reader = null;
				try {
					URL url = new URL(OpenUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setRequestProperty("User-agent", "MM/SunnyMdqb/"+UsrAgent);
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					InputStream is = connection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String StrLine;
					while ((StrLine = reader.readLine()) != null){
						response.append(StrLine);
					}
					JixGuoDo(FromPos,response.toString());
				}catch (Exception e){
					JixGuoDo(FromPos,"network error!");
				}finally {
					// Runs whether or not the read succeeded, closing the reader and then the
					// connection.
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

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);

		// Appkey must be loaded before GetFatherData, which builds the signed request immediately.
		Appkey = getResources().getString(R.string.APPKEY);
		GetFatherData();

        thisapp.AutoFont(this);
    }

}
