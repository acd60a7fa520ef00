/*
 * Static helpers shared across the app's screens: button and panel styling, state kept as
 * tab-separated strings in sharedata, icon and greeting lookups, scanning, avatar loading,
 * downloads and debug logging. Session, normal-info and service data are each split and checked on
 * every read, and the Get methods return a default array when a check fails. The Save methods read
 * through those Get methods, change one field, then write the joined string to both sharedata and
 * the "sunny.inf" preferences. So a save on invalid data also writes the defaults into the other
 * fields.
 */
package com.pridator.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.Calendar;

public class thisapp {
    /******************************************自定义函数库*******************************************/
    public static void DisButton(Button mybutton) {
        // Disabled look for buttons backed by drawables; EnableAButton undoes it, while DisButtonB
        // and EnableButton do the same with color resources instead.
        mybutton.setEnabled(false);
        mybutton.setBackgroundResource(R.drawable.a);
        mybutton.setTextColor(Color.GRAY);
    }

    public static void EnableAButton(Button mybutton) {
        mybutton.setEnabled(true);
        mybutton.setBackgroundResource(R.drawable.blueyuanjiao);
        mybutton.setTextColor(Color.WHITE);
    }
    public static void DisButtonB(Button mybutton) {
        mybutton.setEnabled(false);
        mybutton.setBackgroundResource(R.color.MyGray);
        mybutton.setTextColor(Color.DKGRAY);
    }
    public static void EnableButton(Button mybutton) {
        mybutton.setEnabled(true);
        mybutton.setBackgroundResource(R.color.DelpSkyBlue);
        mybutton.setTextColor(Color.WHITE);
    }

    /**
     * Only TmpText has its enabled state changed; the LinearLayout just gets a background color.
     * Disabling also closes the soft keyboard.
     */
    public static void ShiFouMayClickA(Context context,LinearLayout TmpButton,View TmpText,boolean Flag) {
        TmpText.setEnabled(Flag);
        if (Flag) {
            TmpButton.setBackgroundResource(R.color.DelpSkyBlue);
        } else {
            TmpButton.setBackgroundResource(R.color.MyGray);
            myfunctions.CloseKeyboard(context);
        }
    }

    //保存调试日志到未读消息文件
    public static void SaveDebug(Context context,String DebugStr){
        // Flattens the text so the record stays on one line with tab-separated fields: CR is
        // dropped, LF becomes "|" and tab becomes a space, e.g. "a\r\nb\tc" becomes "a|b c".
        DebugStr=DebugStr.replaceAll("\r","").replaceAll("\n","|").replaceAll("\t"," ");
        String[] MyData=thisapp.GetSessionData();
        // Appends a record to unread.msg: type 5, the text, a millisecond timestamp, 11, session
        // field 2, the time formatted in GMT+6:30 and a fixed label. Field 2 is empty when the
        // session fails its checks.
        myfunctions.SaveToInsideFile(context,"unread.msg","5\t"+DebugStr+"\t"+myfunctions.HaoMiaoNow()+"\t11\t"+MyData[2]+"\t"+myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30")+"\tProgram log:",true);
    }
    //会话资料处理
    public static String[] GetSessionData(){
        // Eleven empty strings, because split with limit -1 keeps trailing empties after ten tabs,
        // so callers can index 0 to 10 without bounds checks.
        String[] ErrArr="\t\t\t\t\t\t\t\t\t\t".split("\t",-1);
        String SessionApp=sharedata.SessionData;
        String[] InfoPart=SessionApp.split("\t",-1);
        boolean FlagNg=false;

        //检测资料是否有效
        if ((InfoPart.length!=11)||(!InfoPart[10].equals(myfunctions.GetMD5(SessionApp.substring(0,SessionApp.length()-InfoPart[10].length())+"wtf")))||(!myfunctions.IsNumeric(InfoPart[7]))){
            FlagNg=true;
        } else {
            // Field 7 holds a time in seconds; a gap of more than 3600 in either direction sets
            // field 9 to "1". Only the returned array changes, not sharedata.SessionData.
            long TimeInval= myfunctions.SecondNow()-Integer.parseInt(InfoPart[7]);
            //检测会话是否已经过期一个小时了
            if (Math.abs(TimeInval)>3600){
                InfoPart[9] = "1";
            }
        }

        return FlagNg?ErrArr:InfoPart;
    }
    //各种检测，由名字意义充分
    public static String[] GetSessionData(Context context,boolean LoginChk,int TypeId){
        // The caller is sent to the yourmobi screen when field 2 is empty, field 0 differs from
        // APPID + "/0.1.Q/" + the device string, or LoginChk is set and field 9 is not "0" (an
        // hour-old session included). The array is returned either way.
        String[] SessionArr =GetSessionData();
        boolean FlagNoLogin=SessionArr[2].equals("")||(!SessionArr[0].equals(context.getResources().getString(R.string.APPID)+"/0.1.Q/"+myfunctions.GetDvStr(context)))||(LoginChk&&(!SessionArr[9].equals("0")));
        if (FlagNoLogin){
            //到登录页生去
            myfunctions.GotoActivity(context,yourmobi.class,TypeId,0);
        }
        return SessionArr;
    }
    /**
     * Field 5 is a row of flags read with a 1-based index, e.g. "0110" with PwID 2 checks index 1,
     * finds "1" and returns true. PwID 5 exceeds the length 4, so it returns false and shows a
     * toast. PwID must be at least 1.
     */
    public static boolean PowerChk(Context context,int PwID){
        String[] SessionArr = GetSessionData();
        String PowerStr=SessionArr[5];
        //左侧函数取值只能用Str.substring(intBegin-1,intBegin);
        boolean FlagPower=PowerStr.length()>=PwID&&PowerStr.substring(PwID-1,PwID).equals("1");
        if (!FlagPower){
            ToastMake(context,context.getResources().getString(R.string.AppWord44));
        }
        return FlagPower;
    }
    public static void SaveSomeInfo(Context context,String KeyStr,String ValueStr) {
        // commit writes synchronously; its success result is not checked.
        SharedPreferences data = context.getSharedPreferences("sunny.inf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        //往SharedPreferences里添加内容
        editor.putString(KeyStr, ValueStr);
        //提交以上数据
        editor.commit();
    }
    public static String ReadSomeInfo(Context context,String KeyStr,String DefaultStr){
        SharedPreferences MyFileData = context.getSharedPreferences("sunny.inf", Context.MODE_PRIVATE);
        return MyFileData.getString(KeyStr,DefaultStr);
    }
    /**
     * Maps a command code to a notification icon, with several codes sharing one icon; unlisted
     * codes such as "8" keep the logob default.
     */
    public static int GetNotifyIco(String NowCmd){
        int ImgId = R.drawable.logob;
        switch (NowCmd){
            case "0":
            case "3":
                ImgId=R.drawable.cityk;
                break;
            case "1":
            case "4":
                ImgId=R.drawable.cityi;
                break;
            case "2":
            case "5":
                ImgId=R.drawable.cityj;
                break;
            case "6":
                ImgId=R.drawable.usec;
                break;
            case "7":
                ImgId=R.drawable.usea;
                break;
            case "9":
            case "12":
                ImgId=R.drawable.kf;
                break;
            case "10":
                ImgId=R.drawable.msg;
                break;
            case "11":
                ImgId=R.drawable.history;
                break;
            case "13":
                ImgId=R.drawable.usee;
                break;

            default:
                break;

        }

        return ImgId;
    }
    /**
     * Same pattern for transaction types; "1" and unlisted types fall back to logob.
     */
    public static int GetTranIco(String TranType){
        int ImgId = R.drawable.logob;
        switch (TranType){
            case "2":
                ImgId=R.drawable.transfer;
                break;
            case "3":
                ImgId=R.drawable.income;
                break;
            case "4":
                ImgId=R.drawable.txm;
                break;
            case "5":
            case "11":
                ImgId=R.drawable.usea;
                break;
            case "6":
                ImgId=R.drawable.redbag;
                break;
            case "7":
                ImgId=R.drawable.usec;
                break;
            case "12":
                ImgId=R.drawable.zfb;
                break;

            default:
                break;

        }
        return ImgId;
    }
    public static String[] GetNormalInfo(){
        String NormalData = sharedata.NormalInfo;

        String[] NormalArr =NormalData.split("\t",-1);
        // Valid data has 6 fields and a numeric field 0. Otherwise a guest default is used, whose
        // field 2 is the seven-flag state string "0000000".
        boolean FlagErr =!((NormalArr.length==6)&&myfunctions.IsNumeric(NormalArr[0]));

        if (FlagErr){
            NormalData="200\t1\t0000000\tGuest\t\t0.0.0";
            NormalArr=NormalData.split("\t",-1);

        }
        return NormalArr;
    }
    public static int StateChk(int intBegin){
        String[] NormalArr =GetNormalInfo();
        String StateStr=NormalArr[2];
        //左侧函数取值只能用Str.substring(intBegin-1,intBegin);
        int Val=Integer.valueOf(StateStr.substring(intBegin-1,intBegin));
        return Val;
    }
    public static void ChgState(Context context,int intBegin){
        String[] NormalArr =GetNormalInfo();
        String StateStr=NormalArr[2];
        String IntoStr="";
        //将第intBegin位置为1
        String LeftStr=(intBegin>1?StateStr.substring(0,intBegin-1):"")+"1";
        IntoStr= intBegin<StateStr.length()?LeftStr+StateStr.substring(intBegin):LeftStr;
        SaveNormalInfo(context,2,IntoStr);
    }
    public static String[] GetNewTuiSong(){
        String tmp_info=sharedata.ServiceData;
        String[] MsgArr =tmp_info.split("\t",-1);
        // Needs 4 fields with the first three numeric; the default "0\t0\t0\t" splits into four
        // fields with an empty last one.
        boolean FlagErr =!((MsgArr.length==4)&&myfunctions.IsNumeric(MsgArr[0])&&myfunctions.IsNumeric(MsgArr[1])&&myfunctions.IsNumeric(MsgArr[2]));
        if (FlagErr){
            tmp_info="0\t0\t0\t";
            MsgArr=tmp_info.split("\t",-1);
        }
        return MsgArr;
    }
    public static void SaveNewTuiSong(Context context,int DataIndex,String Value){
        // Read-modify-write of one field (DataIndex 0 to 3), then the joined string replaces both
        // the memory copy and the stored "ServiceData".
        String[] MsgArr =GetNewTuiSong();
        MsgArr[DataIndex]=Value;
        sharedata.ServiceData=myfunctions.SunnyJoin("\t",MsgArr);
        SaveSomeInfo(context,"ServiceData",sharedata.ServiceData);
    }
    /**
     * Same read-modify-write for NormalInfo, where DataIndex runs 0 to 5.
     */
    public static void SaveNormalInfo(Context context,int DataIndex,String Value){
        String[] NomArr =GetNormalInfo();
        NomArr[DataIndex]=Value;
        sharedata.NormalInfo=myfunctions.SunnyJoin("\t",NomArr);
        SaveSomeInfo(context,"NormalInfo",sharedata.NormalInfo);
    }

    public static void SorryWait(Context context){
        ToastMake(context,context.getResources().getString(R.string.AppWord45));
    }

    public static void ToastMake(Context context,String ContentStr){
        myfunctions.ToastFont(context, ContentStr, context.getResources().getString(R.string.warn_font));
    }
    public static void AutoDialogFont(Context context, AlertDialog dialog) {
        myfunctions.AlertDialogFont(context, dialog, context.getResources().getString(R.string.warn_font));
    }
    public static String Hello(Context context) {
        String  result = "";
        // Uses the device's local hour, 0 to 23, to pick a greeting string. Hours group into
        // buckets such as 0 to 2 or 9 to 11, and 22, 23 and default share the last one.
        int     hour   = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        switch (hour) {
            case 0:
            case 1:
            case 2:
                result = context.getResources().getString(R.string.AppWordCT);
                break;
            case 3:
            case 4:
                result = context.getResources().getString(R.string.AppWordCU);
                break;
            case 5:
                result = context.getResources().getString(R.string.AppWordCV);
                break;
            case 6:
                result = context.getResources().getString(R.string.AppWordCW);
                break;
            case 7:
                result = context.getResources().getString(R.string.AppWordCX);
                break;
            case 8:
                result = context.getResources().getString(R.string.AppWordCY);
                break;
            case 9:
            case 10:
            case 11:
                result = context.getResources().getString(R.string.AppWordCZ);
                break;
            case 12:
                result = context.getResources().getString(R.string.AppWordD0);
                break;
            case 13:
            case 14:
                result = context.getResources().getString(R.string.AppWordD1);
                break;
            case 15:
            case 16:
            case 17:
                result = context.getResources().getString(R.string.AppWordD2);
                break;
            case 18:
                result = context.getResources().getString(R.string.AppWordD3);
                break;
            case 19:
                result = context.getResources().getString(R.string.AppWordD4);
                break;
            case 20:
            case 21:
                result = context.getResources().getString(R.string.AppWordD5);
                break;
            case 22:
            case 23:
            default:
                result = context.getResources().getString(R.string.AppWordD6);
                break;
        }
        return result;
    }

    public static String GetAvialBalance(){
        String[] MsgArr =GetNewTuiSong();
        // Field 2 of the service data, so "0" whenever that data fails validation.
        return MsgArr[2];
    }

    public static void StopService(Context context){
        Intent MyService=new Intent(context, tuisong.class);
        context.stopService(MyService);
    }
    public static void SafeExitApp(Context context,boolean IsBack){
        SharedPreferences settings = context.getSharedPreferences("sunny.inf", Context.MODE_PRIVATE);
        // Clears every key in "sunny.inf", deletes the three internal message and history files
        // and stops the tuisong service. The sharedata fields are not touched here.
        settings.edit().clear().commit();
        myfunctions.DeleteInsideFile(context,"unread.msg");
        myfunctions.DeleteInsideFile(context,"readed.msg");
        myfunctions.DeleteInsideFile(context,"history.mobi");
        thisapp.StopService(context);
        // The cast needs an Activity context whenever IsBack is true.
        if(IsBack){
            ((Activity) context).finish();
        }
    }
    public static int GetMyLang(Context context){
        // "-1" stands for no choice stored: the first call saves the system language id, and later
        // calls reuse the saved id. The language is applied on every call, and the stored text
        // must parse as an integer.
        int UsrLang=Integer.valueOf(thisapp.ReadSomeInfo(context,"UsrLang","-1"));
        if(UsrLang<0){
            UsrLang=myfunctions.GetSysLangId();
            thisapp.SaveSomeInfo(context,"UsrLang",String.valueOf(UsrLang));
        }
        myfunctions.UseLanguage(context,UsrLang);
        return UsrLang;
    }
    public static int AutoFont(Context context){
        int LangId = myfunctions.GetCurLangId(context);
        // Only language id 0 gets the tradition font applied to the whole context.
        if(LangId==0){
            myfunctions.MassFont(context,"fonts/tradition.ttf");
        }
        return LangId;
    }

    public static void BeginScan(Activity context){
        // ZXing scan setup: any orientation, a beep, an empty prompt, a 180000 ms (3 minute)
        // timeout, all code formats and scanewm as the capture screen. The result returns to the
        // activity's onActivityResult.
        IntentIntegrator Integrator=new IntentIntegrator(context);
        Integrator.setOrientationLocked(false);
        Integrator.setBeepEnabled(true);
        Integrator.setPrompt("");
        Integrator.setTimeout(1000*60*3);
        Integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        Integrator.setCaptureActivity(scanewm.class);
        Integrator.initiateScan();
    }

    /**
     * Returns the local avatar path whether or not the file exists, so the caller knows where the
     * file is expected.
     */
    public static String LoadHeadLogo(Context context, ImageView ImgControl, String TmpLogoId, boolean IsCircle){
        RequestOptions TmpOption=new RequestOptions();
        if (IsCircle) TmpOption= TmpOption.circleCrop();
        String LocalFile=context.getExternalFilesDir("headlogo").getAbsolutePath()+"/"+TmpLogoId+".webp";
        String LogoUrl="http://head.payapp.example:82/head/"+TmpLogoId+".webp";
        //本地已有头像文件时直接读取，不做缓存
        if (new File(LocalFile).exists()) {
            LogoUrl=LocalFile;
            TmpOption= TmpOption.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        } else {
            // The remote image shows unhead while loading, on error and for a null source.
            TmpOption= TmpOption.placeholder(R.drawable.unhead).error(R.drawable.unhead).fallback(R.drawable.unhead);
        }
        Glide.with(context).load(LogoUrl).apply(TmpOption).into(ImgControl);
        return LocalFile;
    }

    /**
     * Returns -1 if the URL was already requested in this process, -2 if the target file already
     * exists, or else the DownloadManager id. The URL is recorded before the file check, and the
     * check is a substring match on the concatenated string.
     */
    public static long SlientDownLoad(Context context,String TmpUrl,String SaveFile,boolean SlientOnly){
        if (!sharedata.HaveDownUrls.contains(TmpUrl)){
            long back = -2;
            sharedata.HaveDownUrls=TmpUrl+sharedata.HaveDownUrls;
            File LocalFile=new File(SaveFile);
            if (!LocalFile.exists()) {
                DownloadManager manager= (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(TmpUrl));
                request.setAllowedOverRoaming(false);
                // A silent download shows no notification and, further down, stays out of the
                // downloads list.
                if (SlientOnly) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                } else {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                }

                request.setDestinationUri(Uri.fromFile(LocalFile));
                //静默下载时不在下载列表中显示
                request.setVisibleInDownloadsUi(!SlientOnly);

                back= manager.enqueue(request);
            }
            return back;
        } else {
            return -1;
        }
    }
    public static int DirectCodeType(Context context,String CodeUrl,boolean JustScan){
        // Types -1, 1 and 2 open surescan with the code text, with -1 only when JustScan is set.
        // Type 3 opens the text as a web page, and other types do nothing here. The type is
        // returned so the caller can act on it.
        int TmpType=myfunctions.GetCodeType(CodeUrl);
        if (TmpType==-1||TmpType==1||TmpType==2){
            if (TmpType>0||JustScan) {
                Intent intent = new Intent(context, surescan.class);
                intent.putExtra("CodeText", CodeUrl);
                context.startActivity(intent);
            }
        } else if (TmpType==3){
            myfunctions.OpenWeb(context,CodeUrl);
        }

        return TmpType;
    }
    public static void FileDebug(Context context,String FilePart,String Content){
        // Appends a line to debug.txt with the time in GMT+6:30, the source tag and the content.
        myfunctions.SaveStrToFile(context,"","debug.txt",myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30")+"\t"+FilePart+"\t"+Content,true,false);
    }

}
