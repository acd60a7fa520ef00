/*
 * Shows the signed-in user's transaction history, filtered by a date and time range, a keyword and
 * a set of trade-type codes. BeginLoad splits the range into month keys of at most six months,
 * reads a month locally when its cache file under "history/" plus the user id was written after
 * that month ended, and asks the server for the other months in a signed request. The reply comes
 * back on a worker thread and reaches HistoryBack on the UI thread, which passes it to
 * ShowHistory. ShowHistory puts cached text in place of the month placeholders, drops duplicate
 * records, filters and totals them per month, fills the list and rewrites month caches. The filter
 * bar is hidden and shown again as the list scrolls.
 */
package com.pridator.www;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class tranhistory extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    private String Appkey;
    private String UsrPwd;
    private String UsrID;
    private String UsrAgent;
    private String KeyInfo;
    /**
     * Lines of the history text being shown; AddTranData reads the pending line from here by
     * index.
     */
    private String[] EwmLine;
    private TextView HistoryMemo;
    /**
     * Trade-type codes joined by "#"; empty means every type matches.
     */
    private String FindType = "";
    /**
     * "|"-separated month keys whose records came from a complete cache file, so SaveMonthData
     * does not rewrite them.
     */
    private String CacheMonth = "";
    /**
     * Current month key (year followed by month number) in GMT+6:30, for example "20245" for May
     * 2024.
     */
    private String NowMonth;
    /**
     * Placeholder for every month in the range, used instead of the server reply when the request
     * fails.
     */
    private String AllMonth;
    /**
     * Key (fields 9 and 10) of a current-month record, kept in normal-info slot 4 and sent as
     * "eid".
     */
    private String EndCacheId;
    private String StartMonth;
    private String EndMonth;
    /**
     * Index into EwmLine of a matched record not yet added to TranData, or -1 when none is
     * pending.
     */
    private int WaitAdd;
    private long StartSecond;
    private long EndSecond;
    private List<OneTran> TranData = new ArrayList<>();
    private ListView TranList;
    private LinearLayout TiaoJian;
    private LinearLayout TradeGrpA;
    private LinearLayout TradeGrpB;
    private LinearLayout TradeGrpC;
    private LinearLayout SaiXuan;
    private ImageView SaiState;
    private EditText KeyWordB;
    private EditText StarDate;
    private EditText EndDate;
    private EditText StarTime;
    private EditText EndTime;
    private AppCompatTextView TradeTypeA;
    /**
     * First visible list row at the last scroll step that changed the filter bar's state.
     */
    private int LastFirst = 0;
    boolean SaiXuanVis = false;
    boolean TiaoJianVis = false;
    private boolean IsInSaiXuan = false;
    /**
     * True when HistoryMemo, not TranList, is the content shown under the filter bar.
     */
    private boolean MemoType = true;
    /**
     * Set when the request returned no status, so only cached months could be shown.
     */
    private boolean NetErrType = false;

    private void ShowHistory(String Histry){
        TranData.clear();
        int TranCount = 0;
        String AllData = Histry;
        String Everyline;
        String KeyLvl;
        String TranKey;
        long ThisTime;
        long CurrentIn = 0;
        long CurrentOut = 0;
        String ThisCache;
        // The reply marks the current month with its header line followed by a "+" line; these are
        // replaced by the cached file for that month, which starts with the same header, so cached
        // records are followed by any newer lines from the reply.
        String NowM = NowMonth.substring(0,4) + "\\" + NowMonth.substring(4)+"\r\n+\r\n";
        if(AllData.contains(NowM)){
            AllData = AllData.replace(NowM,myfunctions.GetStrFromFile(this,"history/" + UsrID,NowMonth+".txt",true) + "\r\n");
            ThisCache = CacheMonth;
        }else{
            // Without that marker the current month counts as cached, so its placeholder below can
            // be filled from the file.
            ThisCache = myfunctions.AbsAdd(CacheMonth,NowMonth,"|",false);
        }
        String[] MgrMonth = ThisCache.split("\\|",-1);
        for(int i = 0;i<MgrMonth.length;i++){
            // Skips empty entries, such as the single one from splitting an empty list.
            if(MgrMonth[i].length() >4){
                Everyline = "[{"+MgrMonth[i].substring(0,4) + "\\" + MgrMonth[i].substring(4)+"}]";
                if(AllData.contains(Everyline)){
                    if(MgrMonth[i].equals(NowMonth)){
                        // Only when the current month's placeholder is really filled does it join
                        // CacheMonth, which stops SaveMonthData from rewriting it.
                        CacheMonth = ThisCache;
                    }
                    AllData = AllData.replace(Everyline,myfunctions.GetStrFromFile(this,"history/" + UsrID,MgrMonth[i]+".txt",true));
                }
            }
        }
        EwmLine = AllData.split("\\r\\n",-1);
        WaitAdd = -1;
        KeyLvl= "";
        // keys of transactions already seen, to skip duplicates
        String TranKeys = "";
        String MonthRecords = "";
        int LineCount = EwmLine.length;
        // One pass beyond the last line flushes the pending record and saves the last month.
        for(int i = 0;i <= LineCount;i++){
            if(i<LineCount){
                String[] OneLine = EwmLine[i].split("\\|",-1);
                int linelen = OneLine.length;
                // Records have more than 12 fields; a single-field line may be a month header.
                if(linelen > 12){
                    TranKey = "#" + OneLine[9] + "|" + OneLine[10] + "#";
                    // TranKeys is one string of "#key#" entries, so a record seen twice, from
                    // cache and reply for instance, is counted and saved only once.
                    if(TranKeys.indexOf(TranKey)<0){
                        TranKeys = TranKey + TranKeys;
                        // Every unique record is kept for the month cache, whether or not it
                        // passes the filters.
                        MonthRecords += "\r\n" + EwmLine[i];
                        // KeyInfo is lower-cased in BeginLoad; an empty keyword matches every
                        // line.
                        if(EwmLine[i].toLowerCase().contains(KeyInfo)){
                            if (FindType.equals("") || myfunctions.AbsInstr(FindType,OneLine[2],"#")){
                                ThisTime = myfunctions.KuanSecond(OneLine[1].substring(2));
                                if(StartSecond<=ThisTime && EndSecond >= ThisTime){
                                    // Flushes the previous match without a month header; only the
                                    // last match of a month is flushed with the header and totals.
                                    AddTranData("",0,0);
                                    WaitAdd = i;
                                    TranCount ++;
                                    // Field 4 equal to "0" marks money going out; the amount in
                                    // field 3 is added to that month's totals.
                                    if(OneLine[4].equals("0")){
                                        CurrentOut += Long.valueOf(OneLine[3]);
                                    }else{
                                        CurrentIn += Long.valueOf(OneLine[3]);
                                    }
                                }
                            }
                        }
                    }
                }else{
                    if(linelen == 1){
                        if(myfunctions.IsDate(EwmLine[i],"yyyy\\M")){
                            String[] Datas = EwmLine[i].split("\\\\",-1);
                            if(Datas.length == 2){
                                // A header ends the previous month: its last match gets the header
                                // and totals, and its records are cached before KeyLvl moves to
                                // the new month, for example "2024\5" giving "20245".
                                AddTranData(KeyLvl,CurrentIn,CurrentOut);
                                SaveMonthData(KeyLvl,MonthRecords);
                                KeyLvl = Datas[0] + Datas[1];
                                MonthRecords = EwmLine[i];
                                CurrentIn = 0;
                                CurrentOut = 0;
                            }
                        }
                    }
                }
            }else{
                AddTranData(KeyLvl,CurrentIn,CurrentOut);
                SaveMonthData(KeyLvl,MonthRecords);
            }
        }
        SaiXuan.setVisibility(View.VISIBLE);
        SaiXuanVis = true;
        if(TranCount > 0){
            SaiXuan.setBackgroundColor(getResources().getColor(R.color.ScanEwmWhite));
            HistoryMemo.setVisibility(View.GONE);
            TranList.setVisibility(View.VISIBLE);
            // TranData is in reverse file order because AddTranData inserts at the front, so each
            // month's header row appears above that month's records.
            OneTranAdapter adapter = new OneTranAdapter(tranhistory.this, R.layout.onetran, TranData);
            TranList.setAdapter(adapter);
            TranList.setOnItemClickListener(this);
            TranList.setOnScrollListener(this);
            MemoType = false;
        }else{
            MemoType = true;
            SaiXuan.setBackgroundColor(getResources().getColor(R.color.VeryLightGrey));
            TranList.setVisibility(View.GONE);
            HistoryMemo.setVisibility(View.VISIBLE);
            // On a failed request with nothing matched the filter bar is hidden and the network
            // message is shown.
            if(NetErrType){
                SaiXuan.setVisibility(View.GONE);
                SaiXuanVis = false;
                HistoryMemo.setText(getResources().getString(R.string.AppWord0I));
            }else{
                if(IsInSaiXuan){
                    HistoryMemo.setText(getResources().getString(R.string.AppWordE2));
                }else{
                    HistoryMemo.setText(getResources().getString(R.string.AppWord5L));
                }
            }
        }
    }

    private void SaveMonthData(String iKeyLvl,String MonthRecords){
        // Skips the records read before any month header, whose KeyLvl is still empty.
        if(myfunctions.IsNumeric(iKeyLvl)){
            // After a failed request nothing is rewritten, and months read from a complete cache
            // are left as they are.
            if(!NetErrType && !myfunctions.AbsInstr(CacheMonth,iKeyLvl,"|")){
                myfunctions.SaveStrToFile(this,"history/" + UsrID,iKeyLvl+".txt",MonthRecords,false,true);
            }
        }
    }

    private void AddTranData(String KeyLvl,long In,long Out){
        if(WaitAdd>-1){
            String MgText = "";
            // An empty KeyLvl means a plain row; otherwise this is the month's last match and
            // carries the month summary.
            if(!KeyLvl.equals("")){
                if (NetErrType){
                    // Months not read from a complete cache are flagged with the AppWordE3 warning
                    // when the server could not be reached.
                    if(!myfunctions.AbsInstr(CacheMonth,KeyLvl,"|")){
                        MgText = "<small><font color=\"#FF6600\">" + getResources().getString(R.string.AppWordE3) + "</font></small><br>";
                    }
                }else{
                    // For the current month the flushed record's key is remembered and persisted
                    // for the next request's "eid".
                    if(NowMonth.equals(KeyLvl)){
                        String[] OneLine = EwmLine[WaitAdd].split("\\|",-1);
                        if(OneLine.length > 12){
                            String EndThis = OneLine[9]+"|"+OneLine[10];
                            if(!EndCacheId.equals(EndThis)){
                                EndCacheId = EndThis;
                                thisapp.SaveNormalInfo(this,4,EndCacheId);
                            }
                        }
                    }
                }
                // Fills YYYY and MM from the key, e.g. "20245" gives "2024" and "5", then adds the
                // Out and In totals with a "Ks" suffix.
                MgText += getResources().getString(R.string.AppWordE4).replace("YYYY",KeyLvl.substring(0,4)).replace("MM",KeyLvl.substring(4)) + "<br>"
                        + getResources().getString(R.string.AppWordE5) + String.valueOf(Out) + "Ks" + "　"
                        + getResources().getString(R.string.AppWordE6) + String.valueOf(In) + "Ks";
            }
            // The row text is the user id, the summary markup and the raw record line, joined by
            // "|".
            OneTran ThisTran = new OneTran(UsrID + "|"+MgText+ "|" + EwmLine[WaitAdd]);
            TranData.add(0,ThisTran);
            WaitAdd = -1;
        }
    }

    private void HistoryBack(String rtStr){
        TiaoJianVis = false;
        // The filter panel is closed before the reply is shown.
        ShowTiaoJian();
        String ErrMg = myfunctions.GetXmlValue(rtStr,"sta");
        if(ErrMg.equals("0")){
            ShowHistory(myfunctions.GetXmlValue(rtStr,"hst"));
        }else{
            // An empty status is taken as a failed request, and every month in the range is shown
            // from its cache placeholder.
            if(ErrMg.equals("")){
                NetErrType = true;
                ShowHistory(myfunctions.MyReplaceAll(AllMonth,"|","\r\n"));
            }else{
                // Status codes 0 to 9 select one of the ten messages below, wrapped in the
                // AppWord11 and AppWord30 texts.
                int ErrCode = Integer.parseInt(ErrMg);
                final String[] PayErr = {
                        getResources().getString(R.string.AppWord0I),
                        getResources().getString(R.string.AppWord0J),
                        getResources().getString(R.string.AppWord0K),
                        getResources().getString(R.string.AppWord0L),
                        getResources().getString(R.string.AppWord1U),
                        getResources().getString(R.string.AppWord0U),
                        getResources().getString(R.string.AppWord0S),
                        getResources().getString(R.string.AppWord0P),
                        getResources().getString(R.string.AppWord1V),
                        getResources().getString(R.string.AppWordE1)
                };

                String showMg = getResources().getString(R.string.AppWord11) + PayErr[ErrCode] + getResources().getString(R.string.AppWord30);
                HistoryMemo.setTextColor(Color.RED);
                HistoryMemo.setText(showMg);
                TranList.setVisibility(View.GONE);
                HistoryMemo.setVisibility(View.VISIBLE);
                MemoType = true;
                SaiXuan.setVisibility(View.GONE);
                SaiXuanVis = false;
            }
        }
    }

    private void GoDetailPage(final String OrderId){
        Intent detailpage = new Intent(tranhistory.this, detail.class);
        detailpage.putExtra("OrderId", OrderId);
        // Request code 8 is what onActivityResult checks for the detail page's result.
        startActivityForResult(detailpage, 8);
    }

    private void runBackOnUi(final int Type, final String backStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 0 is the only reply kind handled, the history request from BeginLoad.
                if (Type == 0) {
                    HistoryBack(backStr);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == 8){
            if(resultCode == RESULT_OK){
                String DoAction = myfunctions.GetStringExtra(data,"DoAction");
                if(DoAction.equals("GetDetailfail")){
                    Toast.makeText(tranhistory.this, getResources().getString(R.string.AppWord5M), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back goes to the wallet screen rather than simply finishing this activity.
        myfunctions.GotoActivity(this,mywallet.class,5,0);
    }

    /**
     * Runs the blocking HTTP read on a new thread and hands the reply to runBackOnUi, since views
     * may only be changed on the UI thread.
     */
    private void LinkSevr(final int Type, final String DoWhat){
        final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/apia/" + DoWhat ;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String  return_str = myfunctions.ReadHttp(OpenUrl,8,"MM/SunnyMdqb/" + UsrAgent,"","");
                runBackOnUi(Type, return_str);
            }
        }).start();
    }

    /**
     * Must run before BeginLoad, which needs UsrID for cache paths and UsrPwd and UsrAgent for the
     * request signature.
     */
    private void GetFatherData(){
        String[] FatherData = thisapp.GetSessionData(this,false,5);
        UsrAgent = FatherData[0];
        UsrID = FatherData[2];
        UsrPwd = FatherData[4];
        // Normal-info slot 4 is where AddTranData stores EndCacheId.
        EndCacheId = thisapp.GetNormalInfo()[4];
    }

    /**
     * Recursively paints every AppCompatTextView under the view white, clearing each type button's
     * selected look.
     */
    private void FirstBackColor(View Views){
        if(Views instanceof ViewGroup){
            ViewGroup viewGroup=(ViewGroup)Views;
            int len=viewGroup.getChildCount();
            for(int i=0;i<len;i++){
                FirstBackColor(viewGroup.getChildAt(i));
            }
        }else{
            if(Views instanceof AppCompatTextView){
                Views.setBackgroundColor(getResources().getColor(R.color.ScanEwmWhite));
            }
        }
    }

    /**
     * Default range is the first day of the current month at 00:00:00 up to today at 23:59:59, in
     * GMT+6:30.
     */
    private void FirstTiaoJian(){
        KeyWordB.setText("");
        StarDate.setText(myfunctions.GetNow("yyyy-MM-01", "GMT+6:30"));
        StarTime.setText("00:00:00");
        EndDate.setText(myfunctions.GetNow("yyyy-MM-dd","GMT+6:30"));
        EndTime.setText("23:59:59");
        AllTrade();
    }

    private void AllTrade(){
        FindType = "";
        FirstBackColor(TradeGrpA);
        FirstBackColor(TradeGrpB);
        FirstBackColor(TradeGrpC);
        TradeTypeA.setBackgroundColor(getResources().getColor(R.color.DelpSkyBlue));
    }

    private void BeginLoad(){
        SaiXuan.setVisibility(View.GONE);
        SaiXuanVis = false;
        NetErrType = false;
        AllMonth = "";
        HistoryMemo.setText(getResources().getString(R.string.AppWord5K));
        // The range is parsed from the four text fields; if start is after end, both the seconds
        // and the fields are swapped.
        StartSecond = myfunctions.KuanSecond(StarDate.getText().toString() + " " + StarTime.getText().toString());
        EndSecond = myfunctions.KuanSecond(EndDate.getText().toString() + " " + EndTime.getText().toString());
        if(StartSecond > EndSecond){
            long Temp = StartSecond;
            StartSecond = EndSecond;
            EndSecond = Temp;
            String tempstr = StarDate.getText().toString();
            StarDate.setText(EndDate.getText().toString());
            EndDate.setText(tempstr);
            tempstr = StarTime.getText().toString();
            StarTime.setText(EndTime.getText().toString());
            EndTime.setText(tempstr);
        }
        // Loads only when the range starts before the present moment.
        if(StartSecond < myfunctions.SecondNow()){
            boolean GoServer = false;
            KeyInfo = KeyWordB.getText().toString().toLowerCase();
            StartMonth = StarDate.getText().toString();
            EndMonth = EndDate.getText().toString();
            String BaseMonth = myfunctions.FormatDate(EndMonth,"yyyyM","yyyy-MM-dd");
            Calendar mycalendar = Calendar.getInstance();
            mycalendar.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
            mycalendar.setTime(myfunctions.StrToDate(StartMonth,"yyyy-MM-dd"));
            CacheMonth = "";
            NowMonth = myfunctions.GetNow("yyyyM","GMT+6:30");
            String NeedMonth = "";
            String EndCache = "";
            int PassCount = 0;
            long CacheTime;
            long MonthEndSecond;
            String TestMonth;
            String MonthKey;
            // Walks forward one month per pass from the start date's month; the end month and the
            // current month are included, since the stop test runs after the month is handled.
            do{
                MonthKey = String.valueOf(mycalendar.get(Calendar.YEAR)) + (mycalendar.get(Calendar.MONTH) + 1);
                String OneMonth = myfunctions.FormatDate(MonthKey,"yyyy\\M","yyyyM");
                mycalendar.add(Calendar.MONTH, 1);
                PassCount += 1;
                AllMonth = myfunctions.AbsAdd(AllMonth,"[{"+OneMonth+"}]","|",false);
                // A negative file time means no cache file exists, so the month must come from the
                // server.
                CacheTime = myfunctions.FileSecond(this,"history/" + UsrID,MonthKey+".txt",true);
                if(CacheTime<0){
                    NeedMonth = myfunctions.AbsAdd(NeedMonth,OneMonth,"|",false);
                    GoServer = true;
                }else{
                    if(MonthKey.equals(NowMonth)){
                        // The current month's cache is complete for this range only if written
                        // after the range end; a past month's cache must be written after 0:30 on
                        // the next month's first day.
                        MonthEndSecond = EndSecond;
                    }else{
                        TestMonth = myfunctions.NextMonth(OneMonth,"yyyy\\M").replaceAll("\\\\","/");
                        MonthEndSecond = myfunctions.KuanSecond(TestMonth + "/1 0:30:00");
                    }
                    // a cache file written after the month's end is complete and read locally
                    if(CacheTime > MonthEndSecond){
                        NeedMonth = myfunctions.AbsAdd(NeedMonth,"[{"+OneMonth+"}]","|",false);
                        CacheMonth = myfunctions.AbsAdd(CacheMonth,MonthKey,"|",false);
                    }else{
                        NeedMonth = myfunctions.AbsAdd(NeedMonth,OneMonth,"|",false);
                        if(MonthKey.equals(NowMonth)){
                            // The current month's partial cache time goes in the request as "end",
                            // so the server can return only what follows it.
                            EndCache = myfunctions.SecondToFormat(CacheTime);
                        }
                        GoServer = true;
                    }
                }
            }while (PassCount < 6 && !MonthKey.equals(BaseMonth) && !MonthKey.equals(NowMonth));


            // Stopping early, after six months or at the current month, cuts the end fields back
            // to the last month loaded, e.g. a January to September range ends on the last day of
            // June.
            if(!MonthKey.equals(BaseMonth)){
                EndDate.setText(myfunctions.MonthEndDay(MonthKey,"yyyyM"));
                EndTime.setText("23:59:59");
            }
            if(GoServer){
                String NowTime = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
                // The signature is an MD5 of the user id, month list, end time, end id, request
                // time, password, agent and app key joined in that order.
                LinkSevr(0,"hsty.asp?" +
                        "uid=" + myfunctions.UtfEncode(UsrID) +
                        "&mnh=" + myfunctions.UtfEncode(NeedMonth) +
                        "&end=" + myfunctions.UtfEncode(EndCache) +
                        "&eid=" + myfunctions.UtfEncode(EndCacheId) +
                        "&tim=" + myfunctions.UtfEncode(NowTime) +
                        "&sgn=" +myfunctions.UtfEncode(myfunctions.GetMD5(UsrID + NeedMonth + EndCache + EndCacheId +  NowTime + UsrPwd + UsrAgent + Appkey))
                );
            }else{
                // Every month is a placeholder here, so ShowHistory fills it entirely from cache.
                ShowHistory(myfunctions.MyReplaceAll(NeedMonth,"|","\r\n"));
            }
        }else{
            // nothing lies after now: the filter stays open to be changed
            SaiXuan.setVisibility(View.VISIBLE);
            SaiXuanVis = true;
            HistoryMemo.setText(getResources().getString(R.string.AppWordE2));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tranhistory);
        Appkey = getResources().getString(R.string.APPKEY);
        HistoryMemo = findViewById(R.id.HistoryMemo);
        TranList = findViewById(R.id.TranList);
        SaiXuan = findViewById(R.id.SaiXuan);
        TiaoJian = findViewById(R.id.TiaoJian);
        SaiState = findViewById(R.id.SaiState);
        KeyWordB = findViewById(R.id.KeyWordB);
        EndTime = findViewById(R.id.EndTime);
        StarTime = findViewById(R.id.StarTime);
        EndDate = findViewById(R.id.EndDate);
        StarDate = findViewById(R.id.StarDate);
        StarDate.setOnClickListener(this);
        EndDate.setOnClickListener(this);
        StarTime.setOnClickListener(this);
        EndTime.setOnClickListener(this);
        GetFatherData();
        thisapp.AutoFont(this);
        int PxAdd = myfunctions.DpToPx(this,16);
        Drawable DFEwm = getResources().getDrawable(R.drawable.dfdj);
        // The search icon starts 5 px from the left and is 16 dp high and about 1.035 times that
        // wide; at 48 px this gives bounds 5,0,54,48.
        DFEwm.setBounds(5,0,(int)((5 + (PxAdd * 1.035))),PxAdd);
        KeyWordB.setCompoundDrawables(DFEwm,null, null, null);
        TradeGrpA = findViewById(R.id.TradeGrpA);
        // The height measured from group A is applied to groups B and C.
        int ThisPhigh = myfunctions.HeightBtw(this,TradeGrpA,30,60);
        TradeGrpB = findViewById(R.id.TradeGrpB);
        myfunctions.SetViewDpSize(this,TradeGrpB,0, ThisPhigh);
        TradeGrpC = findViewById(R.id.TradeGrpC);
        myfunctions.SetViewDpSize(this,TradeGrpC,0, ThisPhigh);
        SaiXuan.setOnClickListener(this);
        findViewById(R.id.CancelSai).setOnClickListener(this);
        findViewById(R.id.DoSai).setOnClickListener(this);
        // TradeTypeA is reused to attach the listener to each type button; it ends on the
        // TradeTypeA view, which AllTrade highlights later.
        TradeTypeA = findViewById(R.id.TradeTypeB);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeC);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeD);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeE);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeF);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeG);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeH);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeI);
        TradeTypeA.setOnClickListener(this);
        TradeTypeA = findViewById(R.id.TradeTypeA);
        TradeTypeA.setOnClickListener(this);
        FirstTiaoJian();
        BeginLoad();
    }

    @Override
    public void onClick(View v){
        int vid = v.getId();
        // Only the trade-type buttons are AppCompatTextView here; every other view goes to the
        // switch below.
        if(v instanceof AppCompatTextView){
            String TypeCode;
            if(vid == R.id.TradeTypeA){
                AllTrade();
            }else{
                switch (vid){
                    case R.id.TradeTypeB:
                        TypeCode = "2";
                        break;
                    case R.id.TradeTypeC:
                        TypeCode = "3";
                        break;
                    case R.id.TradeTypeD:
                        TypeCode = "4";
                        break;
                    case R.id.TradeTypeE:
                        TypeCode = "7";
                        break;
                    case R.id.TradeTypeF:
                        TypeCode = "N";
                        break;
                    case R.id.TradeTypeG:
                        TypeCode = "13";
                        break;
                    case R.id.TradeTypeH:
                        TypeCode = "11#14";
                        break;
                    case R.id.TradeTypeI:
                        TypeCode = "5#11";
                        break;
                    default:
                        TypeCode = "";
                        break;
                }
                // Clicking a selected type removes its code and unhighlights it; with nothing left
                // the "all" state comes back.
                if (myfunctions.AbsInstr(FindType,TypeCode,"#")){
                    FindType = myfunctions.AbsMove(FindType,TypeCode,"#");
                    v.setBackgroundColor(getResources().getColor(R.color.ScanEwmWhite));
                    if(FindType.equals("")){
                        AllTrade();
                    }
                }else{
                   FindType = myfunctions.AbsAdd(FindType,TypeCode,"#",false);
                    // When the code list grows past 22 characters the selection collapses to all
                    // types.
                    if(FindType.length() > 22){
                        AllTrade();
                    }else{
                        v.setBackgroundColor(getResources().getColor(R.color.DelpSkyBlue));
                        TradeTypeA.setBackgroundColor(getResources().getColor(R.color.ScanEwmWhite));
                    }
                }
            }
        }else{
            switch (vid){
                case R.id.StarDate:
                    myfunctions.DatePick(tranhistory.this, StarDate,"Start Date:");
                    break;
                case R.id.EndDate:
                    myfunctions.DatePick(tranhistory.this, EndDate,"End Date:");
                    break;
                case R.id.StarTime:
                    myfunctions.TimePick(tranhistory.this, StarTime,true,"Start Time:");
                    break;
                case R.id.EndTime:
                    myfunctions.TimePick(tranhistory.this,EndTime,false,"End Time:");
                    break;
                case R.id.SaiXuan:
                    // The filter bar itself opens and closes the condition panel.
                    TiaoJianVis =  !TiaoJianVis;
                    ShowTiaoJian();
                    break;
                case R.id.CancelSai:
                    TiaoJianVis = false;
                    // Cancel restores the default conditions but does not reload the list.
                    FirstTiaoJian();
                    ShowTiaoJian();
                    break;
                case R.id.DoSai:
                    // Reloading through the filter makes an empty result show the AppWordE2 text
                    // instead of AppWord5L.
                    IsInSaiXuan = true;
                    TiaoJianVis = false;
                    ShowTiaoJian();
                    BeginLoad();
                    break;
            }
        }
    }

    private void ShowTiaoJian(){
        if(TiaoJianVis){
            TiaoJian.setVisibility(View.VISIBLE);
            // The panel takes the place of whichever content MemoType says is showing.
            if(MemoType){
                HistoryMemo.setVisibility(View.GONE);
            }else{
                TranList.setVisibility(View.GONE);
            }
            SaiState.setImageResource(R.drawable.up);
            SaiXuan.setBackgroundColor(getResources().getColor(R.color.VeryLightGrey));
        }else{
            TiaoJian.setVisibility(View.GONE);
            if(MemoType){
               HistoryMemo.setVisibility(View.VISIBLE);
            }else{
               TranList.setVisibility(View.VISIBLE);
            }
            SaiState.setImageResource(R.drawable.down);
            SaiXuan.setBackgroundColor(getResources().getColor(R.color.ScanEwmWhite));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
        // The row's OneTranId text is passed on as the order id.
        TextView OneTranId = view.findViewById(R.id.OneTranId);
        GoDetailPage((String)OneTranId.getText());
    }

    @Override
    public void  onScrollStateChanged(AbsListView view, int scrollState){

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        int Distance = firstVisibleItem - LastFirst;
        // Steps of one row forward are ignored and leave LastFirst unchanged, so slow scrolling
        // adds up until the gap exceeds one row, e.g. 0, then 1 (ignored), then 2 hides the bar.
        if(Distance > 1 || Distance < 0){
            LastFirst = firstVisibleItem;
            // Reaching the top by scrolling back shows the filter bar again.
            if (firstVisibleItem == 0 && Distance < 0){
                if(!SaiXuanVis){
                    SaiXuan.setVisibility(View.VISIBLE);
                    SaiXuanVis = true;
                }
            }else{
                if(firstVisibleItem > 1){
                    if(SaiXuanVis){
                        // A forward jump past row 1 hides the bar; a backward jump elsewhere only
                        // updates LastFirst.
                        if(Distance > 0){
                            SaiXuan.setVisibility(View.GONE);
                            SaiXuanVis = false;
                        }
                    }
                }
            }
        }
    }
}
