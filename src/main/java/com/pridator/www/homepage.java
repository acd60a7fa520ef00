/*
 * Hosts one web app inside a WebView and exchanges signed requests with the site's /apia/
 * endpoints for the app's details, account data and sign-off state. onCreate reads the launching
 * Intent's extras, sets up the title bar, the sign-off button and the WebView, then asks for the
 * app's details. LinkSevr runs each request on a new thread, and JixGuoDo hands the reply back on
 * the UI thread, choosing a handler by request code. Links starting with cityskyinfo: or
 * cityskyscan: are caught by JustPage: the first leads to an account-data request whose reply is
 * posted to a page, and the second to a barcode scan whose text is posted there. PowerState,
 * HomeUrl, UseTitle, ShShijiand and YYUrl are shared between the reply handlers, the sign-off
 * dialog and the submit request.
 */
package com.pridator.www;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Implements View.OnClickListener so the sign-off button's taps arrive in onClick.
 */
public class homepage extends AppCompatActivity implements View.OnClickListener {
    private titlearea WebTitle;
    private Button QianShu;
    private WebView MyWebView;
    /**
     * UsrAgent, UsrID, UsrPwd, UsrKey and UseId come from the Intent extras in GetFatherData and
     * stay null if an extra is absent. HomeUrl and UseTitle also start from the Intent, but
     * GetCurUseBack can replace them.
     */
    private String UsrAgent, UsrID, UsrPwd, UsrKey, UseId, HomeUrl, UseTitle = "";
    /**
     * Appkey is read from R.string.APPKEY in onCreate and goes into every sgn hash. ShShijiand
     * starts empty, takes the "tim" field of a successful details reply, and is later sent as sjd
     * and hashed into the sign-off signature.
     */
    private String Appkey, ShShijiand = "";
    /**
     * Set by thisapp.AutoFont in onCreate. It is used as the index into a title split into three
     * parts, so it must be 0, 1 or 2 there. It also replaces #lgu# in the home URL.
     */
    private int UsrLang = 0;
    /**
     * The page that receives POSTed data, either account data or scan text. It is set by
     * ShareUsrInfo or by a cityskyscan: link before the matching request or scan starts.
     */
    private String YYUrl;
    /**
     * The sign-off choice, starting at 1. It is the preselected item in RadioDialog, is
     * overwritten by a numeric fourth field in the details reply, and is sent as yij.
     */
    private int PowerState = 1;
    /**
     * Kept as a field so the dialog's button listeners can dismiss it.
     */
    private AlertDialog alertdialog;

    // 本类有数据返回时的分支
    private final static int GetCurUse = 0; //获取详细信息
    private final static int GetMyUse = 1; // 获取使用者数据
    private final static int OffUse = 2; // 删除我的应用
    /**
     * Request codes passed to LinkSevr and switched on in JixGuoDo. For OffUse the reply body is
     * not read at all.
     */
    private final static int ShengHe = 3; // 应用签收状态

    // 转向指定的页面
    private void LinkSevr(final int FromPos, String NewUrl) {
        // NewUrl already holds the script name plus its encoded query, so this only adds the
        // scheme, the domain from R.string.site_domain and the /apia/ path.
        String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + NewUrl;
        // The read runs on a new worker thread because Android forbids network access on the main
        // thread. Each call starts its own thread, so two requests in flight may answer in either
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request code rides along with the reply so JixGuoDo can route it. The user
                // agent sent is "MM/SunnyMdqb/" followed by UsrAgent.
                JixGuoDo(FromPos, myfunctions.ReadHttp(OpenUrl, 8, "MM/SunnyMdqb/" + UsrAgent, "", ""));
            }
        }).start();
    }

    // 分享账户数据
    private void ShareUsrInfo(String Url) {
        // Account data goes only to the app's own host
        if (!HomeUrl.endsWith(Url) && !String.valueOf(Uri.parse(Url).getHost()).equals(Uri.parse(HomeUrl).getHost())) return;
        // Saved so GetYyUsrInfoBack knows which page gets the account data. The check above passes
        // when HomeUrl ends with Url or both hosts match. String.valueOf turns a null host into
        // "null", so the compare cannot throw.
        YYUrl = Url;
        GetYyUseInfo();
    }

    // 按位置判断结果应由哪个函数处理
    private void JixGuoDo(final int FromPos, final String BackHtml) {
        // The handlers touch views, so they must run on the UI thread. A code not listed in the
        // switch does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (FromPos) {
                    case GetMyUse:
                        GetYyUsrInfoBack(BackHtml);
                        break;
                    case GetCurUse:
                        GetCurUseBack(BackHtml);
                        break;
                    case ShengHe:
                        ShengBack(BackHtml);
                        break;
                    case OffUse:
                        // The content of the OffUse reply is ignored, and the activity closes
                        // whatever the server said.
                        homepage.this.finish();
                        break;
                }
            }
        });
    }

    // 签收返回后处理
    private void ShengBack(String BackHtml) {
        // A status of "0" returns to the parent module with the tag "ShengHeApp". Any other status
        // picks the button's new label. For example, "5" shows AppWordF1, and an empty status
        // counts as 0. The 15 labels allow codes 0 to 14, and Integer.parseInt throws on text that
        // is not a number.
        String ShengSta = myfunctions.GetXmlValue(BackHtml, "sta");
        if (ShengSta.equals("0")) {
            myfunctions.BackFather(this, "ShengHeApp"); // 返回上级模块
        } else {
            int StateNum;
            if (ShengSta.equals("")) StateNum = 0; else StateNum = Integer.parseInt(ShengSta);
            int[] StaWord = {  R.string.AppWord0I,
                    R.string.AppWord0N,
                    R.string.AppWord0K,
                    R.string.AppWord0L,
                    R.string.AppWord1U,
                    R.string.AppWordF1,
                    R.string.AppWord2F,
                    R.string.AppWordCF,
                    R.string.AppWord38,
                    R.string.AppWordF2,
                    R.string.AppWord0S,
                    R.string.AppWordCQ,
                    R.string.AppWord0U,
                    R.string.AppWordF3,
                    R.string.AppWordCG,
            };
            QianShu.setText(getResources().getString(StaWord[StateNum]));
        }
    }

    // 获取使用者账号的信息
    private void GetYyUsrInfoBack(String BackHtml) {
        // The cnt content is POSTed to YYUrl before the status is checked, so the page loads even
        // when a status message follows.
        String Content = myfunctions.GetXmlValue(BackHtml, "cnt");
        MyWebView.postUrl(YYUrl, myfunctions.GetByteFromStr(Content));
        String StaStr = myfunctions.GetXmlValue(BackHtml, "sta");
        // Status "0" is silent. An empty status maps to index 0 (AppWord0I), and the 17 messages
        // cover codes 0 to 16.
        if (StaStr.equals("0")) return;
        int StateNum;
        if (StaStr.equals("")) StateNum = 0; else StateNum = Integer.parseInt(StaStr);
        String[] StaWord = {    getResources().getString(R.string.AppWord0I),
                getResources().getString(R.string.AppWord14),
                getResources().getString(R.string.AppWordBC),
                getResources().getString(R.string.AppWord0L),
                getResources().getString(R.string.AppWord1U),
                getResources().getString(R.string.AppWord0U),
                getResources().getString(R.string.AppWord0S),
                getResources().getString(R.string.AppWordCF),
                getResources().getString(R.string.AppWord1V),
                getResources().getString(R.string.AppWord2F),
                getResources().getString(R.string.AppWord38),
                getResources().getString(R.string.AppWordCG),
                getResources().getString(R.string.AppWordCH),
                getResources().getString(R.string.AppWordCI),
                getResources().getString(R.string.AppWordCJ),
                getResources().getString(R.string.AppWordCK),
                getResources().getString(R.string.AppWordCL),
        };
        thisapp.ToastMake(homepage.this, StaWord[StateNum]);
    }

    // 返回当前使用状态
    private void GetCurUseBack(String BackHtml) {
        String SpaceStr;
        if (myfunctions.GetXmlValue(BackHtml, "sta").equals("0")) {
            ShShijiand = myfunctions.GetXmlValue(BackHtml, "tim");
            String[] UseCnt = myfunctions.GetXmlValue(BackHtml, "cnt").split("\\|", -1);
            if (UseCnt.length > 3) {
                SpaceStr = UseCnt[0];
                String[] MoreTitle = SpaceStr.split("#", -1);
                // A title field with exactly three "#" parts is chosen by language. Any other
                // title is used whole, "#" signs included.
                if (MoreTitle.length == 3) {
                    UseTitle = MoreTitle[UsrLang];
                } else UseTitle = UseCnt[0];
                HomeUrl = UseCnt[1];
                SpaceStr = UseCnt[3];
                if (myfunctions.IsNumeric(SpaceStr)) PowerState = Integer.parseInt(SpaceStr);
            }
        }
        // Runs even when the reply failed, so the Intent's title and home URL are used as the
        // fallback.
        WebTitle.setTitle(UseTitle);
        if (!JustPage(HomeUrl)) {
            SpaceStr = HomeUrl.replaceAll("#lgu#", String.valueOf(UsrLang)); // 替换应用语言
            MyWebView.loadUrl(SpaceStr);
        }
    }

    // 获取使用的变量
    private void GetFatherData() {
        // Missing extras come back as null from getStringExtra, so later string calls on them
        // depend on the parent activity supplying every key.
        final Intent MyData = getIntent(); // 获取传递的参数
        UsrAgent = MyData.getStringExtra("UsrAgent");
        UsrID = MyData.getStringExtra("UsrID");
        UsrPwd = MyData.getStringExtra("UsrPwd");
        UsrKey = MyData.getStringExtra("UsrKey");
        UseId = MyData.getStringExtra("UseId");
        HomeUrl = MyData.getStringExtra("HomeUrl");
        UseTitle = MyData.getStringExtra("UseTitle");
    }

    // 提交审核
    private void SheheSubmit() {
        String GetNowDate = "yyyy-MM-dd HH:mm:ss";
        String ServerDate = "GMT+6:30";
        // One timestamp is both sent as tim and hashed into sgn, so both must use this same value.
        String TimeNow = myfunctions.GetNow(GetNowDate, ServerDate);
        // sgn is the MD5 of UsrID, UseId, PowerState as decimal text, ShShijiand, TimeNow, UsrPwd,
        // UsrAgent and Appkey, joined in that order. Reordering the parts or changing any of them
        // changes the signature. The password and key appear only inside the hash. The reply goes
        // to ShengBack.
        String UseStr = "yysh.asp" + "?uid=" + myfunctions.UtfEncode(UsrID) + "&yid=" + myfunctions.UtfEncode(UseId) + "&yij="+ PowerState + "&sjd=" + myfunctions.UtfEncode(ShShijiand) + "&tim=" + myfunctions.UtfEncode(TimeNow) + "&sgn=" + myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + UseId + PowerState + ShShijiand + TimeNow + UsrPwd + UsrAgent + Appkey));
        LinkSevr(ShengHe, UseStr);
    }

    // 读取应用详细信息
    private void GetMyUseInfo() {
        String GetNowDate = "yyyy-MM-dd HH:mm:ss";
        String ServerDate = "GMT+6:30";
        String TimeNow = myfunctions.GetNow(GetNowDate, ServerDate);
        // Details request signed with the same hash minus PowerState and ShShijiand. Its reply
        // goes to GetCurUseBack.
        String UseStr = "yyxx.asp" + "?uid=" + myfunctions.UtfEncode(UsrID) + "&yid=" + myfunctions.UtfEncode(UseId) + "&tim=" + myfunctions.UtfEncode(TimeNow) + "&sgn=" + myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + UseId + TimeNow + UsrPwd + UsrAgent + Appkey));
        LinkSevr(GetCurUse, UseStr);
    }

    // 获取使用者账号的信息
    private void GetYyUseInfo() {
        String GetNowDate = "yyyy-MM-dd HH:mm:ss";
        String ServerDate = "GMT+6:30";
        String TimeNow = myfunctions.GetNow(GetNowDate, ServerDate);
        // Same query and signature as the details request but to ygetinfo.asp. Its reply is routed
        // to GetYyUsrInfoBack, which POSTs to YYUrl.
        String UseStr = "ygetinfo.asp" + "?uid=" + myfunctions.UtfEncode(UsrID) + "&yid=" + myfunctions.UtfEncode(UseId) + "&tim=" + myfunctions.UtfEncode(TimeNow) + "&sgn=" + myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + UseId + TimeNow + UsrPwd + UsrAgent + Appkey));
        LinkSevr(GetMyUse, UseStr);
    }

    // 处理应用内专用链接，已处理时返回true
    private boolean JustPage(String Url) {
        boolean IsDone = false;
        String SpaceStr;
        if (Url.startsWith("cityskyinfo:")) {
            SpaceStr = Url.substring("cityskyinfo:".length());
            ShareUsrInfo(SpaceStr);
            IsDone = true;
        } else if (Url.startsWith("cityskyscan:")) {
            // The text after the prefix is where the scan result will be POSTed. onActivityResult
            // reads the scan under IntentIntegrator.REQUEST_CODE.
            YYUrl = Url.substring("cityskyscan:".length());
            thisapp.BeginScan(this); // 开始扫描
            IsDone = true;
        } return IsDone;
    }


    // 创建签收平台
    public void RadioDialog() {
        // Nine choices, and the tapped index becomes PowerState.
        final String[] shengheT = {
                getResources().getString(R.string.AppWordEO),
                getResources().getString(R.string.AppWordEP),
                getResources().getString(R.string.AppWordEQ),
                getResources().getString(R.string.AppWordER),
                getResources().getString(R.string.AppWordES),
                getResources().getString(R.string.AppWordET),
                getResources().getString(R.string.AppWordEU),
                getResources().getString(R.string.AppWordEV),
                getResources().getString(R.string.AppWordEW)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.shenghe);
        builder.setTitle(getResources().getString(R.string.AppWordEX));
        builder.setSingleChoiceItems(shengheT, PowerState,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping only changes PowerState, which is sent when the positive button
                        // runs SheheSubmit. After a cancel the new value stays and preselects next
                        // time.
                        PowerState = which;
                    }
                }
        );
        // 提交审核
        builder.setPositiveButton(getResources().getString(R.string.AppWordDU), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismissed before the request starts. The button stays disabled on this path.
                alertdialog.dismiss();
                SheheSubmit();
            }
        });
        // 不签收时返回
        builder.setNegativeButton(getResources().getString(R.string.AppWordDV), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                alertdialog.dismiss();
                // The negative button dismisses rather than cancels, so the cancel listener below
                // does not fire here and the button is re-enabled separately.
                thisapp.EnableButton(QianShu);
            }
        });
        // closed by back or a tap outside: the button works again
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                thisapp.EnableButton(QianShu);
            }
        });
        // Assigned before show so the button listeners above can dismiss it.
        alertdialog = builder.create();
        alertdialog.show();
        // Fonts are applied to the dialog after it is shown.
        thisapp.AutoDialogFont(this, alertdialog);
    }

    // 处理扫码返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent MyResult) {
        // Only the scan request code is handled. A cancelled scan, a missing result or empty
        // contents leaves SpaceStr empty and nothing is posted.
        String SpaceStr = "";
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, MyResult);
                    if (scanResult != null) {
                        SpaceStr = scanResult.getContents();
                        if (SpaceStr == null) SpaceStr = "";
                    } if (!SpaceStr.equals("")) { // 回调得到带回的值
                        // POSTs a form body "txt=" plus the encoded scan text to the page saved in
                        // YYUrl.
                        MyWebView.postUrl(YYUrl, myfunctions.GetByteFromStr("txt=" + myfunctions.UtfEncode(SpaceStr)));
                    }
                } break;
        }
    }

    // 返回上一页面
    @Override //返回键监听事件
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // page to return to.
        if (MyWebView.canGoBack()) {
            MyWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.QianShu) {
            // Disabled before the dialog opens so a second tap cannot open another. The dialog's
            // negative button or a cancel enables it again.
            thisapp.DisButtonB(QianShu);
            RadioDialog(); // 生成签收界面
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the title bar is registered for this menu (see onCreate), and it holds a single
        // item with id 0.
        menu.add(0, 0, 0, getResources().getString(R.string.AppWordF0));
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Item 0 requests mvyy.asp with uid, yid and tim only. Its OffUse reply closes the
        // activity.
        if(item.getItemId() == 0) {
            String GetNowDate = "yyyy-MM-dd HH:mm:ss";
            String ServerDate = "GMT+6:30";
            String TimeNow = myfunctions.GetNow(GetNowDate, ServerDate);
            String UseStr = "mvyy.asp" + "?uid=" + myfunctions.UtfEncode(UsrID) + "&yid=" + myfunctions.UtfEncode(UseId) + "&tim=" + myfunctions.UtfEncode(TimeNow);
            LinkSevr(OffUse, UseStr);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlyone); // 加载网页界面
        // Appkey must be set before GetMyUseInfo at the end, because every signature includes it.
        Appkey = getResources().getString(R.string.APPKEY);
        GetFatherData(); //获取父亲传递的参数
        // UsrLang must be set before the first reply arrives, because GetCurUseBack indexes titles
        // with it.
        UsrLang = thisapp.AutoFont(this); // 设置当前页面的字体
        WebTitle = (titlearea) findViewById(R.id.WebTitle);
        WebTitle.setTitle(UseTitle);
        registerForContextMenu(WebTitle);
        QianShu = (Button) findViewById(R.id.QianShu);
        QianShu.setOnClickListener(this);
        // The button is made visible only when StateChk(7) returns 1. Otherwise it keeps the
        // visibility given in the layout.
        int UseMark = thisapp.StateChk(7);
        if (UseMark == 1) QianShu.setVisibility(View.VISIBLE);

        MyWebView = (WebView) findViewById(R.id.SunnyWebView);
        MyWebView.requestFocusFromTouch(); //支持获取手势焦点
        MyWebView.requestFocus(); //控件获得焦点事件
        WebSettings webSettings = MyWebView.getSettings();
        String UserAgent = webSettings.getUserAgentString();
        String AppName = getResources().getString(R.string.app_longname);
        AppName = AppName.replace(" ", "");
        // Appends " /" and the app's long name with spaces removed. For example, "My App" gives
        // "<default agent> /MyApp".
        webSettings.setUserAgentString(UserAgent + " /" + AppName);
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true); //手势
        webSettings.setDisplayZoomControls(false); //隐藏缩放按钮
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小

        MyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // setLeftIco(1) is also used on page finish, and 2 marks an http or https page
                // starting.
                WebTitle.setLeftIco(1);
            }
            @Override  // 显示正常字体
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebResourceRequest exists only from API 21, so older devices skip interception.
                // A URL ending in tradition.ttf is served from the asset fonts/tradition.ttf, and
                // if that returns null the network is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String UrlStr = request.getUrl().toString();
                    if (UrlStr.endsWith("tradition.ttf")) {
                        WebResourceResponse WebData = myfunctions.WebViewFont(homepage.this, "fonts/tradition.ttf");
                        if(WebData != null) return WebData;
                    }
                } return super.shouldInterceptRequest(view, request);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.toLowerCase().startsWith("http")) WebTitle.setLeftIco(2);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebSettings BinWeb = view.getSettings();
                // After a load, cache is preferred and images unblock. shouldOverrideUrlLoading
                // sets LOAD_DEFAULT and blocks images before the next navigation, so each page
                // fetches fresh and renders images after the page finishes.
                BinWeb.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                BinWeb.setBlockNetworkImage(false);
                WebTitle.setLeftIco(1);
                String TitleStr = "";
                if(!TextUtils.isEmpty(url)) TitleStr = view.getTitle();
                if(TextUtils.isEmpty(TitleStr) || view.getUrl().contains(TitleStr) || TitleStr.contains(":")) {
                    WebTitle.setTitle(UseTitle);
                } else WebTitle.setTitle(TitleStr);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
                // Returning true stops the WebView from loading the URL. That happens for prefixed
                // links and for URLs where DirectCodeType reports a positive type. False lets the
                // WebView load the link itself.
                boolean JoinApp = false;
                if (TextUtils.isEmpty(Url)) return false;
                if (JustPage(Url)) {
                    JoinApp = true;
                } else { // 交给应用处理特殊链接
                    if(thisapp.DirectCodeType(homepage.this, Url, false) > 0) JoinApp = true;
                } if(JoinApp) return true;
                WebSettings BinWeb = view.getSettings();
                BinWeb.setBlockNetworkImage(true); //图片就下载完成后再渲染
                BinWeb.setCacheMode(WebSettings.LOAD_DEFAULT);
                return JoinApp; // 网页进入指定跳转或页内跳转
            }
        });

        // Dialog处理句柄
        MyWebView.setWebChromeClient(new WebChromeClient(){
            // 处理alert()
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 构建一个Builder来显示网页中的对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(homepage.this);
                // Not cancelable, so OK is the only way out and result.confirm always runs.
                // Returning true tells the WebView the app shows the dialog.
                builder.setTitle(R.string.alert_title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(); // 处理confirm事件
                            } }); builder.setCancelable(false);
                builder.create().show(); return true;
            } // onJsAlert end
            // 处理comfirm()
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Every exit path (OK, cancel, back or a tap outside) resolves the JsResult, and
                // page script waits until it is resolved.
                AlertDialog.Builder builder = new AlertDialog.Builder(homepage.this); // 定义Builder
                builder.setTitle(R.string.confirm_title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(); // 处理确定事件
                            } });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel(); // 取消
                    } });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel(); // back or a tap outside cancels too
                    } });
                builder.create().show(); return true;
            }

            @Override
            public void onReceivedTitle(WebView mView, String webtitle) {
                super.onReceivedTitle(mView, webtitle);
                // Shows the raw title at once. onPageFinished may then replace it with UseTitle by
                // its own rules.
                WebTitle.setTitle(webtitle);
            }
        });
        // Runs last because its reply sets the title and loads HomeUrl into the WebView configured
        // above.
        GetMyUseInfo(); // 读取标题数据
    }
}
