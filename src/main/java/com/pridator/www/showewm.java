/*
 * Shows a code as both a QR image and an ITF barcode, sized from the screen width. When opened
 * with EwmType "-", it also polls the server to learn whether the code has been used. Each poll
 * tick on the Timer thread moves to the UI thread, then to a worker thread in LinkSevr, and back
 * to the UI thread through JixGuoDo into GetStateBack. A status reply for this code switches to
 * the used panel and stops the Timer, which onDestroy also cancels. The DoAction string set in
 * onCreate is returned to the caller when the screen closes.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class showewm extends AppCompatActivity {

    private String OneCode, UsrAgent;
    private LinearLayout EwmUnUse, EwmUsed, EwmBackGround;
    private TextView UsedMemo;
    private ImageView BottomLogo;
    private Button UsedBack;

    /**
     * Stays empty unless the screen is in polling mode, where it becomes "OVER" followed by the
     * code. It is returned as the DoAction extra.
     */
    private String DoActionStr = "";
    /**
     * Created together with the activity, so onDestroy can always cancel it. A cancelled Timer
     * cannot be scheduled again.
     */
    private Timer timer = new Timer();

    //將文字轉成BitMap
    Bitmap EncodeAsBitmap(String ewmstr, int IsQr, int width, int height) {
        MultiFormatWriter wtr = new MultiFormatWriter();
        try {
            // 生成矩阵
            //@param contents ewmstr 要生成二维码的字符串
            //@param format 要生成的二维码的格式：qrcode\itf
            //@param width 要生成的二维码的宽
            //@param height 要生成的二维码的高
            BarcodeFormat bcode;
            if (IsQr == 2){
                bcode = BarcodeFormat.QR_CODE;
            }else{
                bcode = BarcodeFormat.ITF;
            }
            // The text is encoded into a module matrix scaled to width by height, and
            // BarcodeEncoder renders it as a black-and-white bitmap.
            BitMatrix bitMatrix = wtr.encode(ewmstr, bcode, width, height);
            BarcodeEncoder be = new BarcodeEncoder();
            //将矩阵转化成一个Bitmap对象
            return be.createBitmap(bitMatrix);

        } catch (WriterException ex){
            return null;

        } catch (IllegalArgumentException ex){
            return null;
        }
    } //end func


    /**
     * Hands DoActionStr back with RESULT_OK. The back key and the UsedBack button both end here.
     */
    private void BackActHome(){
        Intent intent = new Intent();
        intent.putExtra("DoAction", DoActionStr);
        setResult(RESULT_OK, intent);
        finish();
    } //end func


    //申请自动查询状态
    private void AutoCaxun(){
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                CaxunPaystate();
            }
        };
        // The first check comes after 12000 ms, then every 3000 ms.
        timer.schedule(tt,12000, 3000);

    } //end func

    protected void CaxunPaystate(){
        // The tick moves from the Timer thread to the UI thread; the request itself runs on the
        // thread LinkSevr starts.
        showewm.this.runOnUiThread(new Runnable() {
            public void run() {
                CheckPayState(OneCode);
            }
        });
    } //end func


    @Override
    public void onBackPressed() {
        BackActHome();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    //连线伺服器
    private void LinkSevr(final int FromPos, String ClinetRequest){
        // Every request is an HTTPS GET to the /apia/ path of the site_domain resource, on its own
        // thread, with 8-second timeouts.
        final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + ClinetRequest;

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
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);

                    InputStream in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    JixGuoDo(FromPos, response.toString());

                } catch (Exception ce) {
                    // Any failure passes a fixed text to the same handler, so the parser sees a
                    // body with no status tag.
                    JixGuoDo(FromPos, "network error!");
                } finally {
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
        // Tag 0, the status poll, is the only tag used in this class.
        showewm.this.runOnUiThread(new Runnable() {
            public void run() {
                switch (FromPos){
                    case 0:
                        GetStateBack(BackHtml);
                        break;

                }
            }
        });


    }

    private void CheckPayState(String BeChkEwm){

        // The code id is URL-encoded as the ewm parameter.
        LinkSevr(0, "mmzt.asp?ewm=" + myfunctions.UtfEncode(BeChkEwm));
    }


    //获得查询结果
    private void GetStateBack(String backhtml){
        // "0" stops polling and may show the result. Empty and "3" keep polling, and any other
        // code stops polling without changing the screen.
        String backcode = myfunctions.GetXmlValue(backhtml, "sta");

        if (backcode.equals("0")){
            //取消查询
            timer.cancel();

            String content = myfunctions.GetXmlValue(backhtml, "cnt");

            // A limit of -1 keeps trailing empty fields, so the positions of fields 0 to 6 stay
            // fixed.
            String[] ContentArray = content.split("\\|", -1);
            String UseEwm = ContentArray[0];
            // Acts only if the reply is for OneCode and has at least 7 fields. State "2" shows
            // fields 2 and 6; any other state shows a fixed text in red.
            if (UseEwm.equals(OneCode) && ContentArray.length > 6){
                if (ContentArray[1].equals("2")){
                    UsedMemo.setText("\u3000\u3000" + getResources().getString(R.string.AppWord6S).replace("XXX", ContentArray[2]).replace("YYY", ContentArray[6]));
                }else{
                    UsedMemo.setText("\u3000\u3000" + getResources().getString(R.string.AppWord6T));

                    UsedMemo.setTextColor(Color.RED);
                }

                EwmUnUse.setVisibility(View.GONE);
                EwmUsed.setVisibility(View.VISIBLE);

                // The used panel always gets the ScanEwmWhite background.
                EwmBackGround.setBackgroundResource(R.color.ScanEwmWhite);

            }


        }else if (backcode.equals("")){


        }else if (backcode.equals("3")){

        }else{
            timer.cancel();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onewm);

        //获取Intent
        Intent intent = getIntent();

        UsrAgent = intent.getStringExtra("UsrAgent");

        String NowUse = intent.getStringExtra("EwmType");

        titlearea EwmTitle = (titlearea)findViewById(R.id.OneEwmTitle);
        EwmTitle.setTitle(intent.getStringExtra("EwmTtile"));

        OneCode = intent.getStringExtra("EwmCode");

        //获取屏幕宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes come from the screen width in pixels. At 1080 px the QR is 720 by 720 (1080/1.5),
        // and the barcode is 1038 by 270 (1080/1.04 truncated, and 1080/4).
        int ewm_len = dm.widthPixels;

        int IsQr = 2;

        //生成二维码
        int disWd = (int) (ewm_len/1.5);
        ((ImageView)findViewById(R.id.FirstEWM)).setImageBitmap(EncodeAsBitmap(OneCode, IsQr, disWd, disWd));

        //生成条码
        disWd = (int) (ewm_len/1.04);
        int disHt = ewm_len/4;
        ((ImageView)findViewById(R.id.FirstTXM)).setImageBitmap(EncodeAsBitmap(OneCode, 1, disWd, disHt));


        EwmUsed = (LinearLayout)findViewById(R.id.EwmUsed);

        EwmUnUse = (LinearLayout)findViewById(R.id.EwmUnUse);
        EwmBackGround = (LinearLayout)findViewById(R.id.EwmBackGround);
        UsedMemo = (TextView)findViewById(R.id.UsedMemo);

        UsedBack = (Button)findViewById(R.id.UsedBack);

        BottomLogo = (ImageView)findViewById(R.id.BottomLogo);

        myfunctions.SetViewHeightFitScreen(this, BottomLogo, 0.4, 0.207);

        thisapp.AutoFont(this);

        TextView ScanMemo = (TextView)findViewById(R.id.SaoMaMemo);

        // EwmType "-" selects polling mode: a blue hint, DoActionStr is set and passed to the
        // title as an event string, and AutoCaxun runs. Any other type shows another hint on
        // orange and never polls.
        if (NowUse.equals("-")){

            ScanMemo.setText(getResources().getString(R.string.AppWord6U));
            ScanMemo.setTextColor(getResources().getColor(R.color.DeepBlue));

            DoActionStr = "OVER" + OneCode;

            EwmTitle.setEventStr("DoAction=" + DoActionStr);

            AutoCaxun();

        }else{
            ScanMemo.setText(getResources().getString(R.string.AppWord6V));

            EwmTitle.setBackColor(R.color.MyOrange);

            EwmBackGround.setBackgroundResource(R.color.MyOrange);

        }//end if

        UsedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackActHome();
            }
        });

    } //end oncreate

} //end class
