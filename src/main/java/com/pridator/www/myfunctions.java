/*
 * A static utility class with no instance state. It gathers delimited-list string helpers, date
 * and time conversion in a fixed GMT+6:30 zone, app file storage, an HTTP fetch and multipart
 * upload, and Activity-bound UI, locale, permission and settings helpers. The list helpers build
 * on each other: AbsAdd calls AbsMove, which wraps with BothAdd, strips items with MyReplaceAll
 * and tidies with MoveDuoYu. Date parsing and printing go through StrToDate, DateToFormat and
 * FormatDate. File helpers resolve paths through GetMyfilePath. Many methods cast the Context to
 * Activity, so they must be given an Activity.
 */
package com.pridator.www;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers use myfunctions.X directly with no instance.
 */
public class myfunctions {
     /**
      * Returns true as soon as source contains a pipe, tab, CR or LF, and false otherwise. The opt
      * argument is never read. A null source throws NullPointerException at indexOf.
      */
     public static boolean IncludeDanger(String source,int opt) {
        String[] dangerstrs=new String[]{"|","\t","\r","\n"};
        boolean ToReturn=false;
        for (int i = 0; i < dangerstrs.length; i++) {
            if (source.indexOf(dangerstrs[i])>=0){
                ToReturn=true;
                break;
            }
        }
        return ToReturn;
    }
      /**
       * Puts the delimiter on both sides so the first and last items are bounded like the middle
       * ones, which lets whole-item searches work.
       */
      public static String BothAdd(String source,String delimiter) {
        return delimiter+source+delimiter;
    }
      /**
       * Tests for a whole item, not a substring. With ',' and source "ab,c", substr "b" searches
       * ",ab,c," for ",b," and returns false, while "c" finds ",c," and returns true.
       */
      public static boolean AbsInstr(String source,String substr,String delimiter) {
        return BothAdd(source,delimiter).indexOf(BothAdd(substr,delimiter))>-1;
    }
     /**
      * Removes every copy of the item substr from the list. With ',', "a,b,a" and "a" becomes
      * ",a,b,a,". Each ",a," is replaced by ",", giving ",b,", and MoveDuoYu trims that to "b".
      */
     public static String AbsMove(String source,String substr,String delimiter) {
        String NewStr=source;
        NewStr=BothAdd(NewStr,delimiter);
        substr=BothAdd(substr,delimiter);
        NewStr=MyReplaceAll(NewStr,substr,delimiter);
        return MoveDuoYu(NewStr,delimiter);
    }

       /**
        * Repeats a literal replace until oldstr is gone, because one String.replace pass skips
        * overlapping matches. Replacing ",a," in ",a,a," leaves ",a," after the first pass and ","
        * after the second. Precondition: oldstr must be non-empty and must not occur inside
        * newstr, or the loop never ends.
        */
       public static String MyReplaceAll(String str, String oldstr, String newstr) {
        String ToReturn=str;
        while (true) {
         if (!ToReturn.contains(oldstr)){
             return ToReturn;
         }
        ToReturn=ToReturn.replace(oldstr,newstr);
        }
    }

    /**
     * Normalises a delimited list. Runs of delimiters collapse to one, then one leading and one
     * trailing delimiter are removed. With ',', ",,a,,,b," collapses to ",a,,b," then ",a,b," and
     * is trimmed to "a,b". The delimiter must be non-empty, as for MyReplaceAll.
     */
    public static String MoveDuoYu(String str,String delimiter) {
        String doublestr=delimiter+delimiter;
        String ToReturn=str;
        while (true) {
         if (!ToReturn.contains(doublestr)){
             break;
         }
        ToReturn=MyReplaceAll(ToReturn,doublestr,delimiter);
        }
        // A lone delimiter left after collapsing means the list had no items.
        if (ToReturn.equals(delimiter)){
            return "";
        }
        if (ToReturn.startsWith(delimiter)){
            ToReturn=ToReturn.substring(delimiter.length());
        }
        if (ToReturn.endsWith(delimiter)){
            ToReturn=ToReturn.substring(0,ToReturn.lastIndexOf(delimiter));
        }
       return ToReturn;
    }

   /**
    * Adds NewStr without creating a duplicate: all existing copies are removed first, then it is
    * put at the front or the back. With ',', "a,b,c" plus "b" gives "b,a,c" with onfront true and
    * "a,c,b" with onfront false. From an empty source, "b," is produced and the final MoveDuoYu
    * trims it to "b".
    */
   public static String AbsAdd(String source,String NewStr,String delimiter,boolean onfront) {
    String NewSource=AbsMove(source,NewStr,delimiter);
    if (onfront){
        NewSource=NewStr+delimiter+NewSource;
    }else{
        NewSource=NewSource+delimiter+NewStr;
    }
    return MoveDuoYu(NewSource,delimiter);
}

    /**
     * Both markers are searched from the start of source, so this returns the text between the
     * first leftstr and the first rightstr. It returns "" if either marker is missing. For
     * "<k>v</k>", start is 0 and end is 4, the substring is "<k>v", and dropping the 3-character
     * leftstr leaves "v". If rightstr occurs before leftstr ends, substring throws.
     */
    public static String GetMidStr(String source,String leftstr,String rightstr){
        int start=source.indexOf(leftstr);
        int end=source.indexOf(rightstr);
        String ToReturn="" ;
        if (start<0){
            return "";
        }
        if (end<0){
            return "";
        }
       ToReturn=source.substring(start,end);
        ToReturn=ToReturn.substring(leftstr.length());
        return ToReturn;
    }

    /**
     * Only the first tag pair is read, by plain text search. An opening tag that carries
     * attributes does not match "<key>".
     */
    public static String GetXmlValue(String xmlstr,String xmlkey){
        return GetMidStr(xmlstr,"<"+xmlkey+">","</"+xmlkey+">");
    }


     /**
      * Form-encodes the text as UTF-8 for URL use, so a space becomes "+". It returns "" only if
      * UTF-8 were unsupported.
      */
     public static String UtfEncode(String tobeencoded) {
        String encodedmsg="";
        try{encodedmsg=URLEncoder.encode(tobeencoded,"utf-8");
        }catch (UnsupportedEncodingException e) {}
        return encodedmsg;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lower-case hex characters. Each signed byte is
     * shifted into 0..255 and padded to two digits, so byte -1 becomes 255 and prints "ff", and
     * byte 10 prints "0a".
     */
    public static String GetMD5(String str) {
            try {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(str.getBytes("UTF-8"));
    byte b[] = md.digest();
    int i;
    StringBuffer buf = new StringBuffer("");
    for (int offset = 0; offset < b.length; offset++) {
        i = b[offset];
        if (i < 0)
            i += 256;
        if (Integer.toHexString(i).length() == 1)
            buf.append("0");
        buf.append(Integer.toHexString(i));
    }
    return buf.toString();
} catch (NoSuchAlgorithmException e) {
    return "";
} catch (UnsupportedEncodingException e) {
    return "";
}
    }

    /**
     * Returns the UTF-8 bytes, or null on any exception, including a null str.
     */
    public static byte[] GetByteFromStr(String str){
        byte[] bytes=null;
        try {
            bytes= str.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
        return bytes;
    }

     /**
      * Maps characters one to one: the i-th character of oldstr is replaced everywhere by the i-th
      * of newstr, so newstr must be at least as long as oldstr. The steps run in order, so later
      * steps can change earlier output: oldstr "ab" with newstr "bc" turns "a" into "b" and then
      * into "c". Each one-character piece is used as a regex, so "." would match any character.
      */
     public static String YiCiReplace(String sourcestr,String oldstr,String newstr){
        String ToReturn=sourcestr;
        for (int i = 0; i < oldstr.length(); i++) {
            ToReturn=ToReturn.replaceAll(oldstr.substring(i,i+1),newstr.substring(i,i+1));
        }
        return ToReturn;
    }

    public static String NextMonth(String dtstr,String formatstr){//获取下个月的对应日
        Calendar cal=Calendar.getInstance();
        // Uses the same GMT+6:30 zone as StrToDate and DateToFormat so the month step works on the
        // same wall-clock date. Calendar clamps an overflowing day, so day 31 followed by a 30-day
        // month becomes day 30. An unparsable dtstr gives a null Date, and setTime then throws.
        cal.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
        cal.setTime(StrToDate(dtstr,formatstr));
        cal.add(Calendar.MONTH,1);
        return DateToFormat(cal.getTime(),formatstr);
    }

    public static String MonthEndDay(String dtstr,String formatstr){//获取当月的最后一日
      // SimpleDateFormat treats digits as literal text, so "01" is copied and the next month's
      // first day comes out in yyyy-MM-dd. Stepping back one day gives the last day of dtstr's
      // month: a leap-year February gives March 01 and then 02-29. The result is always
      // yyyy-MM-dd, whatever formatstr is.
      String MonthFirstDay=FormatDate(NextMonth(dtstr,formatstr),"yyyy-MM-01",formatstr);
        Calendar cal=Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
        cal.setTime(StrToDate(MonthFirstDay,"yyyy-MM-dd"));
        cal.add(Calendar.DATE,-1);
        return DateToFormat(cal.getTime(),"yyyy-MM-dd");
    }
    public static boolean IsDate(String dtstr, String... args){//默认为 "yyyy-MM-dd HH:mm:ss"
          String formatstr="yyyy-MM-dd HH:mm:ss";  //其他处自己定  
          if (args.length>0){
              formatstr=args[0];
          }
        SimpleDateFormat formatter = new SimpleDateFormat(formatstr);      
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
        // Non-lenient parsing rejects month 13 or day 32. parse(String) reads only a leading
        // match, so extra characters after a full date still return true.
        formatter.setLenient(false);      
        try {      
            formatter.parse(dtstr);      
            return true;      
    } catch (ParseException e) {      
            return false;      
        }      
    }    

    /**
     * Returns null when parsing fails and no fallback is given.
     */
    public static Date StrToDate(String dtstr, String... args){//默认为 "yyyy-MM-dd HH:mm:ss"
          String formatstr="yyyy-MM-dd HH:mm:ss";   //其他处自己定 
        if (args.length>0){
            formatstr=args[0];
        }
		Date dt=null;
		SimpleDateFormat sdf=new SimpleDateFormat(formatstr);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
		sdf.setLenient(false);
		try{dt=sdf.parse(dtstr);
        }catch(ParseException e){
            // With a second extra argument, that string is parsed with the same sdf and pattern as
            // dtstr. formatstr is reused to hold it. DatePick and TimePick rely on this to fall
            // back to a current-time string.
            if (args.length>1){
                formatstr=args[1];
                try{dt=sdf.parse(formatstr);
                }catch(ParseException ee){
                }
            }
        }
		return dt;
	}

   /**
    * Slashes become dashes, then the default "yyyy-MM-dd HH:mm:ss" pattern is applied and Unix
    * seconds are returned. A date without a time part fails to parse and gives -1.
    */
   public static long KuanSecond(String datestr){
    datestr=datestr.replaceAll("/","-");
	Date tmpdate=StrToDate(datestr);
	if (tmpdate==null){
	    return -1;
	}else{
	    return tmpdate.getTime() / 1000;	
	}
    }    

     /**
      * Works the other way from KuanSecond: seconds are multiplied by 1000 for Date and formatted
      * in GMT+6:30. Second 0 therefore prints the epoch day at 06:30:00.
      */
     public static String SecondToFormat(long SecondNum, String... args) {
          String formatstr="yyyy-MM-dd HH:mm:ss"; //其他处自己定
        if (args.length>0){
            formatstr=args[0];
        }
		SimpleDateFormat format = new SimpleDateFormat(formatstr);
		format.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
		try {
			return format.format(new Date(SecondNum*1000));
		} catch (Exception e) {
			return "";
		}
    }

        /**
         * A null date makes format throw, and that is caught as "". An invalid pattern throws from
         * the constructor, which sits outside the try.
         */
        public static String DateToFormat(Date dateval, String... args){//默认为 "yyyy-MM-dd HH:mm:ss"
          String formatstr="yyyy-MM-dd HH:mm:ss";    //其他处自己定
        if (args.length>0){
            formatstr=args[0];
        }
		SimpleDateFormat format = new SimpleDateFormat(formatstr);
		format.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
		try {
			return format.format(dateval);
		} catch (Exception e) {
			return "";
		}
    }

     /**
      * Reformats frmdate from the second pattern into the first. On failure it returns the third
      * argument if given, else the current time in the target format. DatePick uses this to turn
      * an unpadded y-M-d string into zero-padded yyyy-MM-dd.
      */
     public static String FormatDate(String frmdate,String... args) {
           String FstFormat="yyyy-MM-dd HH:mm:ss";  
           String SndFormat="yyyy-MM-dd HH:mm:ss";
        if (args.length>0){
            FstFormat=args[0];//最终转化成的格式
        }
        if (args.length>1){
            SndFormat=args[1];// frmdate原本格式
        }
        SimpleDateFormat sdf1=new SimpleDateFormat(SndFormat); 
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
        sdf1.setLenient(false);
        SimpleDateFormat sdf2=new SimpleDateFormat(FstFormat); 
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
        sdf2.setLenient(false);
        try{  
            return sdf2.format(sdf1.parse(frmdate)); 
        }catch(Exception e){ 
            if (args.length>2){
                return args[2];
            }else{
                return GetNow(FstFormat,"GMT+6:30");
            }
        }  
    }

    /**
     * Formats now in the given zone, then changes the code points U+1040 to U+1049 to ASCII digits
     * through MmNumToAlb. TimeZone.getTimeZone falls back to GMT for an unknown ID.
     */
    public static String GetNow(String formatstr,String timezonestr) {
		SimpleDateFormat format = new SimpleDateFormat(formatstr);
		format.setTimeZone(TimeZone.getTimeZone(timezonestr));
		return MmNumToAlb(format.format(new Date()));
	}

    /**
     * Current Unix time in whole seconds, truncated from HaoMiaoNow.
     */
    public static long SecondNow() {
        return HaoMiaoNow()/1000;
	}
        public static long HaoMiaoNow() {
        Date now =new Date();
        return now.getTime();
	}
    
    /**
     * Divides two decimal strings with BigDecimal to leng fraction digits, rounding half up, then
     * converts to double. "2", "3" and 2 give 0.67. Non-numeric text throws NumberFormatException,
     * and a zero divisor throws ArithmeticException.
     */
    public static double JavaDivide(String A,String B,int leng){
        BigDecimal bd1 = new BigDecimal(A); //b1/b2四舍五入
        BigDecimal bd2 = new BigDecimal(B);
        BigDecimal bd = bd1.divide(bd2,leng, BigDecimal.ROUND_HALF_UP);  
        return bd.doubleValue();
    }

    /**
     * The string must first parse as a BigDecimal, and the canonical toString must then match an
     * optional minus sign, digits and an optional fraction. "+5" becomes "5" and passes, "1e3"
     * becomes "1E+3" and is rejected, and "" throws and gives false. GetStrFromFile uses this test
     * to tell raw resource ids from file names.
     */
    public static boolean IsNumeric(String str){
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try{
           return pattern.matcher(new BigDecimal(str).toString()).matches();
        } catch (Exception ex) {
           return false;
        }
    }
    
     /**
      * Replaces the ten code points U+1040 to U+1049 with 0 to 9 in order, through YiCiReplace.
      */
     public static String MmNumToAlb(String numstr){
        return YiCiReplace(numstr,"\u1040\u1041\u1042\u1043\u1044\u1045\u1046\u1047\u1048\u1049","0123456789");
    }

   public static View GetRootView (Context context)
{
    // Returns the content frame, the parent of the layout given to setContentView. The cast fails
    // unless context is an Activity.
    return ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
}



/**
 * Acts on EditText views only. It makes them focusable again, since LostFocus clears that flag,
 * then requests focus and forces the soft keyboard open.
 */
public static void GetFocus(Context context,View view) {
if  (view instanceof EditText) {
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    view.requestFocus();  
    view.findFocus();
    InputMethodManager inputManager=(InputMethodManager)(context.getSystemService(Context.INPUT_METHOD_SERVICE));
    inputManager.showSoftInput(view,InputMethodManager.SHOW_FORCED);
}
}

/**
 * Clears focusability and hides the keyboard using this view's window token. GetFocus restores
 * focusability.
 */
public static void LostFocus(Context context,View view) {
    view.setFocusable(false);
    InputMethodManager inputManager=(InputMethodManager)(context.getSystemService(Context.INPUT_METHOD_SERVICE));
    if (inputManager.isActive()) {
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

/**
 * Uses the decor view's window token, so the keyboard is hidden for the whole Activity window
 * without naming a view.
 */
public static void CloseKeyboard(Context context) {
    InputMethodManager inputMethodManager=(InputMethodManager)(context.getSystemService(Context.INPUT_METHOD_SERVICE));
    if (inputMethodManager.isActive()) {
        inputMethodManager.hideSoftInputFromWindow(((Activity)context).getWindow().getDecorView().getWindowToken(), 0);
    }
}

/**
 * Waits 333 ms on a new java.util.Timer thread. ThreadFocus then moves the work to the UI thread,
 * because GetFocus touches views. Each call creates its own Timer.
 */
public static void DelayFocus(final Context delaycontext,final View delayview) {
	if (delayview instanceof EditText) {
      TimerTask task = new TimerTask() {
@Override
public void run() {
    ThreadFocus(delaycontext,delayview);
}
};
Timer timer = new Timer();
timer.schedule(task, 333 );
	}
}
/**
 * Posts GetFocus to the Activity's UI thread. The context must be an Activity.
 */
public static void ThreadFocus(final Context delaycontext,final View delayview) {
   ((Activity)delaycontext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
					GetFocus(delaycontext,delayview);
				}});
}

/**
 * Wraps an asset stream as a TrueType font response. The stream goes to the response unclosed. If
 * the asset cannot be opened, null is returned.
 */
public static WebResourceResponse WebViewFont(Context context, String fntpath){
    try {
        InputStream inputStream = context.getAssets().open(fntpath);
        return new WebResourceResponse("application/x-font-ttf", "utf-8", inputStream);
    }catch(Exception e){
        return null;
    }   
}


/**
 * Returns the file's last-modified time in Unix seconds, or -1 when the path is missing or is a
 * directory. It passes always=false, so no folders are created.
 */
public static long FileSecond(Context context, String pathstr, String filestr, boolean addlca) {
	long res=-1;
	String filepath=GetMyfilePath(context, pathstr, filestr, addlca,false);
	
	File myfile = new File(filepath);
	if(myfile.exists() && myfile.isFile()){
	res=myfile.lastModified()/1000;
	}
	return res;
}


/**
 * Makes sure the StepNum folders that end at the file's parent exist, outermost first. The first
 * loop walks back from the last slash to the StepNum-th slash from the end. The second loop walks
 * forward, creating each prefix, and replaces a same-named plain file with a folder. It returns ""
 * on success or the exception text, for example when StepNum exceeds the slashes and substring
 * gets -1.
 */
public static String MakeFileCanSave(String FullFileName,int StepNum){
                String errinfo="";
                int SlashPos=1;
   		String GroupName="";
                                         SlashPos=FullFileName.lastIndexOf("/");
   		for (int i=1;i<StepNum; i++) {
                                           SlashPos=SlashPos-1;
                                            SlashPos=FullFileName.lastIndexOf("/",SlashPos);
                                        }
                try {
                                        for(int i = 0; i < StepNum; i++){
											GroupName=FullFileName.substring(0,SlashPos);
											File folderFile = new File(GroupName);
											if (folderFile.exists()) {
												if (folderFile.isFile()) {
													System.gc();
													folderFile.delete();
													folderFile.mkdirs();
													
												}
											}else {
												folderFile.mkdirs();
											}
											SlashPos=SlashPos+1;
											SlashPos=FullFileName.indexOf("/",SlashPos);
                                                }
                } catch (Exception e) {
									errinfo=String.valueOf(e);
                }
				return errinfo;
            }

	public static String GetMyfilePath(Context context, String pathstr, String filestr, boolean addlca,boolean always) {
            String filepath="";
	// With addlca, the path is under getFilesDir, with pathstr as an optional subfolder. Otherwise
	// it is the app's external files folder for pathstr, which getExternalFilesDir creates itself
	// but can return as null when storage is unavailable, making this throw.
	if (addlca) {
              String pathstr2="/";
              if (!pathstr.equals("")){
						pathstr2="/"+pathstr+"/";
              }
              filepath=context.getFilesDir().getAbsolutePath()+pathstr2+filestr;//手机内部
           if (always) {
            // StepNum is the number of pieces of pathstr2 split on "/". "/a/" gives 3, which
            // creates from the parent of getFilesDir down to "a", and "/" gives 2, which reaches
            // getFilesDir itself.
            MakeFileCanSave(filepath,pathstr2.split("/", -1).length);
           }
	}else {
            filepath=context.getExternalFilesDir(pathstr).getAbsolutePath()+"/"+filestr;//手机外部
	}
            return filepath;
	}
        
/**
 * Writes UTF-8 text and returns "" or the exception text. In append mode each chunk gets CRLF
 * added, so repeated appends form lines. always=true creates the internal folders first.
 * createNewFile does nothing for an existing file, and without append the stream truncates it.
 */
public static String SaveStrToFile(Context context, String pathstr, String filestr, String writestr, boolean append, boolean addlca) {
	String errinfo="";
	if (append) {
		writestr=writestr+"\r\n";
	}
	
	String filepath=GetMyfilePath(context, pathstr, filestr, addlca,true);

        try {
            File myfile = new File(filepath);
            myfile.createNewFile();
            FileOutputStream out = new FileOutputStream(myfile, append);

            out.write(GetByteFromStr(writestr));
            out.flush();
            out.close();
        } catch(Exception e) {
            errinfo=String.valueOf(e);
        }
	return errinfo;
}
/**
 * Writes to the root of the internal files folder, with no subfolder.
 */
public static String SaveToInsideFile(Context context,String filestr,String writestr,boolean append) {
	return SaveStrToFile(context, "", filestr,writestr, append, true);
}

/**
 * Deletes from the root of the internal files folder, through DeleteMyfile.
 */
public static void DeleteInsideFile(Context context,String filestr) {
	  DeleteMyfile(context, "", filestr,true);
}


/**
 * Deletes only a regular file, so a folder of that name stays. The delete result is ignored.
 */
public static void DeleteMyfile(Context context, String pathstr, String filestr, boolean addlca) {
    String filepath=GetMyfilePath(context, pathstr, filestr, addlca,false);
    File Myfile = new File(filepath);
    if (Myfile.exists() && Myfile.isFile()) {
        System.gc();
        Myfile.delete();
    }
}

public static String ReadInsideFile(Context context, String filestr) {
	return GetStrFromFile(context, "", filestr, true);
}

/**
 * Passes the id as a numeric string. GetStrFromFile sees that through IsNumeric and opens a raw
 * resource instead of a file.
 */
public static String GetStrFromRawTxt(Context context, int RawID){   
	return GetStrFromFile(context, "", String.valueOf(RawID), true);
}

/**
 * A numeric filestr is read as a raw resource id. Anything else is read as a UTF-8 file from
 * GetMyfilePath, so a file named "123" can't be read here. The raw reader has no charset and uses
 * the platform default. Any exception, such as a missing file, gives "", the same as an empty
 * file.
 */
public static String GetStrFromFile(Context context, String pathstr, String filestr, boolean addlca) {
    try {
     InputStreamReader inputReader;
    if (IsNumeric(filestr)) {
            inputReader = new InputStreamReader(context.getResources().openRawResource(Integer.valueOf(filestr).intValue()));       
    }else {
       String filepath=GetMyfilePath(context, pathstr, filestr, addlca,false);
       File rfile = new File(filepath);
        FileInputStream inputStream =new FileInputStream(rfile);
		inputReader = new InputStreamReader(inputStream, "UTF-8");
    }
            BufferedReader reader = new BufferedReader(inputReader);
            String line;
            String Result = "";
            while ((line = reader.readLine()) != null){
                // CRLF goes only between lines, so there is no trailing break. Leading empty lines
                // are lost because Result stays empty until the first non-empty line.
                if (!Result.equals("")){Result = Result + "\r\n";}
                Result = Result + line;
            }
            reader.close();
       return Result;  
   }
   catch ( Exception e ) {
       return "";
   }
}
/**
 * Puts msg on the clipboard with the label "text", then shows a long toast with a fixed English
 * message.
 */
public static void CopyToClipboard(Context context,String msg) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
    ClipData clip = ClipData.newPlainText("text", msg); 
    clipboard.setPrimaryClip(clip);
    Toast.makeText(context, "The relevant information has\nbeen copied to the clipboard.", Toast.LENGTH_LONG).show();
}


	/**
	 * Reads an APK archive on disk without installing it. It returns "packageName|versionName", or
	 * "" when the archive can't be parsed. A null versionName prints as "null".
	 */
	public static String GetApkInfo(Context context,String apkfile) {
	PackageManager pm = context.getPackageManager();
		PackageInfo packinfo =pm.getPackageArchiveInfo(apkfile, PackageManager.GET_ACTIVITIES);
		if (packinfo == null) {
			return "";
		}
	return packinfo.applicationInfo.packageName+"|"+packinfo.versionName;

}

/**
 * Below API 26 this returns true without checking. From API 26 it asks canRequestPackageInstalls
 * and, when that is refused and GoToSetting is set, opens the settings screen. The value returned
 * is the state before that screen.
 */
public static boolean CanInstall(Context context,boolean GoToSetting){
boolean CanInstall = true;
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    CanInstall=isHasInstallPermissionWithO(context);
    if (!CanInstall && GoToSetting) {
startInstallPermissionSettingActivity(context);
    }
}
    return CanInstall;
}

  /**
   * Needs API 26 or higher; CanInstall only calls it there.
   */
  public static boolean isHasInstallPermissionWithO(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
      }

   /**
    * The answer comes back to the Activity's onActivityResult with request code 15. The context
    * must be an Activity.
    */
   public static void startInstallPermissionSettingActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        ((Activity)context).startActivityForResult(intent,15);
      }

  
    /**
     * True when notifications are enabled for this app.
     */
    public static boolean checkNotifySetting(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }    
    
/**
 * RequestCode also picks the page. 14 opens the app's notification settings. 16, or any failure of
 * the first launch, opens the app details page. Both the newer and older extra key names are sent.
 */
public static void OpenOnePower(Context context,int RequestCode){
    boolean goodsetting = true;
    Intent mIntent = null;
    try {
        mIntent = new Intent();
        // Codes other than 14 leave this first Intent without an action.
        if (RequestCode==14){
           mIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }  
        mIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // The CHANNEL_ID extra carries the app uid as an int, the same value as app_uid.
        mIntent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
        mIntent.putExtra("app_package", context.getPackageName());
        mIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        ((Activity)context).startActivityForResult(mIntent,RequestCode);

    } catch (Exception e) {
        goodsetting = false;
    }
// For code 16 the first launch is still tried before this details-page launch. For other codes
// this runs only when the first launch threw.
if (RequestCode==16 || !goodsetting){
mIntent = new Intent();
mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
mIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
((Activity)context).startActivityForResult(mIntent,RequestCode);
}
}

/**
 * Joins ANDROID_ID, read through Settings.System with the Secure key name, with Build.SERIAL and
 * lower-cases the result. A null ANDROID_ID makes the string start with "null".
 */
public static String GetDvStr(Context context){
    String ToReturn="";
    ToReturn=Settings.System.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
    ToReturn=ToReturn+Build.SERIAL;
    ToReturn=ToReturn.toLowerCase();
    return ToReturn;
}

      
/**
 * Height over width in pixels for the current metrics. A 1920 by 1080 portrait screen gives about
 * 1.78, and rotating swaps the two.
 */
public static double GetScreenRate(Context context){
    double screenheight=context.getResources().getDisplayMetrics().heightPixels;
    double screenwidth = context.getResources().getDisplayMetrics().widthPixels;
        return screenheight/screenwidth;
}

/**
 * When the screen ratio exceeds KeyBoardFloat, the window resizes for the keyboard and shows it.
 * The order is soft-input mode, then the StartXml layout, then
 * WindowSoftModeAdjustResizeExecutor.assistActivity. Otherwise only the layout is set. The ratio
 * is returned for the caller.
 */
public static double AutoKeyBoard(Context context,int StartXml,double KeyBoardFloat) {
        Activity regactivity=(Activity)context;
if (GetScreenRate(context)>KeyBoardFloat) {
regactivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	regactivity.setContentView(StartXml);
    WindowSoftModeAdjustResizeExecutor.assistActivity(regactivity);
} else{
	 regactivity.setContentView(StartXml);
}
return GetScreenRate(context);
}
      
    public static int GetScreenWidth(Context context){
    return  context.getResources().getDisplayMetrics().widthPixels;
}

/**
 * Adds 0.5 before truncating to round to the nearest pixel. 10 dp at density 2.75 is 27.5 + 0.5,
 * which gives 28 px.
 */
public static int DpToPx(Context context,int dpvalue) {
    float scale=context.getResources().getDisplayMetrics().density;   
    return (int) (dpvalue * scale + 0.5f);  
}     

/**
 * scaledDensity includes the user's font scale. 15 sp at 3.3 is 49.5 + 0.5, which gives 50 px.
 */
public static int SpToPx(Context context, int spValue) { 
    float fontScale=context.getResources().getDisplayMetrics().scaledDensity;  
    return (int) (spValue * fontScale + 0.5f); 
} 

/**
 * UI_WIDTH is a fraction of screen width and UI_HEIGHT a height-to-width ratio. 0.5 and 0.75 on a
 * 1080-px-wide screen give 540 by 405 px. The layout params must be LinearLayout.LayoutParams, or
 * the cast throws.
 */
public static void SetViewHeightFitScreen(Context context,View view, double UI_WIDTH,double UI_HEIGHT){
        double UI_Width=GetScreenWidth(context)*UI_WIDTH;
        double UI_Height=UI_Width*UI_HEIGHT;
        LinearLayout.LayoutParams vl=(LinearLayout.LayoutParams)view.getLayoutParams();
        vl.width=(int)UI_Width;
        vl.height=(int)UI_Height;
        view.setLayoutParams(vl);    
}
        
/**
 * Margins are in pixels, and the same LinearLayout.LayoutParams cast applies.
 */
public static void SetMargin(View view,int left, int top, int right, int bottom) {
    LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams();
    params.setMargins(left,top,right,bottom);
    view.setLayoutParams(params);
}


/**
 * Size codes: 0 keeps the current value, -2 means MATCH_PARENT, -1 means WRAP_CONTENT, a positive
 * value is dp turned into pixels, and other negatives are ignored. These codes are the reverse of
 * the platform values, where MATCH_PARENT is -1 and WRAP_CONTENT is -2.
 */
public static void SetViewDpSize(Context context,View view, int WidthDpSize,int HeightDpSize){
    LinearLayout.LayoutParams vl=(LinearLayout.LayoutParams)view.getLayoutParams();
    switch(WidthDpSize){
        case 0:
		break;
        case -2:
            vl.width=LinearLayout.LayoutParams.MATCH_PARENT;
		break;
        case -1:
            vl.width=LinearLayout.LayoutParams.WRAP_CONTENT;
		break;
        default:
		if (WidthDpSize>0){
           vl.width=DpToPx(context,WidthDpSize);
        }
    }
     switch(HeightDpSize){
        case 0:
		break;
        case -2:
            vl.height=LinearLayout.LayoutParams.MATCH_PARENT;
		break;
        case -1:
            vl.height=LinearLayout.LayoutParams.WRAP_CONTENT;
		break;
        default:
		if (HeightDpSize>0){
           vl.height=DpToPx(context,HeightDpSize);
        }
    }
    view.setLayoutParams(vl); 
}

/**
 * Same size codes as SetViewDpSize, but positive values are sp converted with SpToPx.
 */
public static void SetViewSpSize(Context context,View view, int WidthSpSize,int HeightSpSize){
    LinearLayout.LayoutParams vl=(LinearLayout.LayoutParams)view.getLayoutParams();
    switch(WidthSpSize){
        case 0:
		break;
        case -2:
            vl.width=LinearLayout.LayoutParams.MATCH_PARENT;
		break;
        case -1:
            vl.width=LinearLayout.LayoutParams.WRAP_CONTENT;
		break;
        default:
		if (WidthSpSize>0){
           vl.width=SpToPx(context,WidthSpSize);
        }
    }
     switch(HeightSpSize){
        case 0:
		break;
        case -2:
            vl.height=LinearLayout.LayoutParams.MATCH_PARENT;
		break;
        case -1:
            vl.height=LinearLayout.LayoutParams.WRAP_CONTENT;
		break;
        default:
		if (HeightSpSize>0){
           vl.height=SpToPx(context,HeightSpSize);
        }
    }
    view.setLayoutParams(vl); 
}

/**
 * Interpolates a dp height from the screen ratio: 1.67 maps to ShortH and 2.17 to TallH, with
 * clamping outside that range. ShortH 100, TallH 200 and ratio 1.92 give 100 + 100 × 2 × 0.25 =
 * 150 dp. Only the height is changed.
 */
public static int HeightBtw(Context context,View MyView,int ShortH, int TallH){
    double smallerr=GetScreenRate(context)-1.67;
    int FitHeight=(int)(ShortH+(TallH-ShortH)*(2*smallerr));
    if (FitHeight<ShortH){
        FitHeight=ShortH;
    }
    if (FitHeight>TallH){
        FitHeight=TallH;
    }
    SetViewDpSize(context,MyView, 0, FitHeight);
    return FitHeight;
}

/**
 * CurPage goes in the int extra "FromActivity". A positive ReturnBackForResult starts for result
 * with that code and keeps the caller. Zero or less starts normally and finishes the caller.
 */
public static void GotoActivity(Context context,Class ActivityClass,int CurPage,int ReturnBackForResult){
    Intent intent = new Intent(context,ActivityClass);
    intent.putExtra("FromActivity",CurPage);
    if (ReturnBackForResult>0){
        ((Activity)context).startActivityForResult(intent,ReturnBackForResult);
    }else{
        context.startActivity(intent);
        ((Activity)context).finish();

    }
}

     /**
      * Puts delimiter only between items. An empty array gives "", and a null item prints "null".
      */
     public static String SunnyJoin(String delimiter, String[] arr) {
        String NewStr = "";
        for (int i = 0; i < arr.length; i++) {
            if (i>0){
                NewStr=NewStr+delimiter;
            }
            NewStr=NewStr+arr[i];
        }
        return NewStr;
    }

    public static int GetViewY(View MyView) {//获取一个view的Y坐标的距离
        int[] location = new int[2];
        // Returns the top edge relative to the window, not the screen.
        MyView.getLocationInWindow(location);
        return location[1];
    }

       /**
        * Keeps, in order, the characters of source that appear anywhere in dest. "(09) 123-45"
        * with the digits gives "0912345".
        */
       public static String OnlyKeep(String source,String dest) {
        String newstr = "";
        for (int i = 0; i < source.length(); i++) {
            String tch = source.substring(i,i+1);
           if (dest.indexOf(tch)>-1) {
           newstr=newstr+tch;
           }
        }
        return newstr;
    }

    public static int MyanmarWhoisMob(String tel) {//按号码前缀判断运营商类型
        // Removes non-digits first, and 8 to 11 digits are required or 0 is returned. The first
        // three digits choose the code, and under 097 and 099 the fourth digit refines it. Other
        // fourth digits there count only at exactly 11 digits, so "097 1234 5678" gives 2 but the
        // same prefix with 10 digits gives 0.
        tel=OnlyKeep(tel,"0123456789");
        int retu=0;
               if (tel.length()<8 || tel.length()>11){
                   return 0;
               }
        switch (tel.substring(0,3)) {
         case "092":
             retu=1;
             break;
         case "093":
             retu=5;
             break;
         case "094":
             retu=1;
             break;
         case "095":
             retu=1;
             break;
         case "096":
             retu=4;
             break;
         case "097":
                 switch (tel.substring(0,4)) {
                  case "0973":
                  retu=1;
                  break;
                  default:
                      if (tel.length()==11){
                        retu=2;
                    }else{
                        retu=0;
                    }
                 }
             break;
         case "098":
             retu=1;
             break;
         case "099":
             switch (tel.substring(0,4)) {
                  case "0990":
                  retu=1;
                  break;
                  case "0991":
                  retu=1;
                  break;
                  default:
                      if (tel.length()==11){
                        retu=3;
                    }else{
                        retu=0;
                    }              
             }
             break;
         case "017":
             retu=1;
             break;
         default:
             retu=0;
     }
    
    return retu;
    }
    	/**
    	 * Adds the measured height to GetViewY, so it needs a view that has already been measured.
    	 */
    	public  static int GetViewBottomY(View MyView) {
	    return GetViewY(MyView)+MyView.getMeasuredHeight();
	   }
        
    /**
     * Fills the window's visible display frame, the part not covered by system decorations such as
     * bars or the soft keyboard.
     */
    public static Rect GetVisibleRect(Context context){
    Rect ViewRect=new Rect();
((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(ViewRect);
    return ViewRect;
}

/**
 * Moves the cursor to the end of the current text.
 */
public static void AutoGuangBiao(EditText medt){
            medt.setSelection(medt.getText().toString().length());
}


    /**
     * Removes spaces only, then groups the number as 3, 4 and the rest. "0912345678" becomes "091
     * 2345 678". Under 4 characters the text is unchanged, and 4 to 7 characters split as 3 and
     * the rest.
     */
    public static String FormatMobile(String PhoneNumber){
        PhoneNumber=PhoneNumber.replaceAll(" ", "");
        int orgLength = PhoneNumber.length();
        if (orgLength<4){
            return PhoneNumber;
        }else if (orgLength<8){
            return PhoneNumber.substring(0,3)+" "+PhoneNumber.substring(3);
        } else {
            return PhoneNumber.substring(0,3)+" "+PhoneNumber.substring(3,7)+" "+PhoneNumber.substring(7);
        }
    }

    /**
     * Opens a phone-number picker. The chosen row returns to onActivityResult with request code
     * 13.
     */
    public static void LoadContact(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
       ((Activity)context).startActivityForResult(intent,13);
    }

    /**
     * Ids follow LangStrToId: 1 is English, 2 is simplified Chinese, and any other id gives a
     * locale with language "my", country "ZG" and a variant. Nothing happens when the current id
     * already matches. Because every other language maps to 0, asking for 0 while the app runs in,
     * say, French changes nothing. updateConfiguration changes only this Context's resources.
     */
    public static void UseLanguage(Context context,int NowID){
        if (NowID!=GetCurLangId(context)){
            Locale SLang;
            switch(NowID){
                case 1:
                    SLang=Locale.ENGLISH;
                    break;
                case 2:
                    SLang=Locale.SIMPLIFIED_CHINESE;
                    break;
                default:
                    SLang = new Locale("my", "ZG", "Burmese_Zawgyi");
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Configuration conf = context.getResources().getConfiguration();
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                conf.setLocale(SLang);
            }else{
                conf.locale = SLang;
            }
            context.getResources().updateConfiguration(conf, dm);
        }
    } 


    /**
     * Reads the device-wide language id, while GetCurLangId reads this Context's configuration,
     * which UseLanguage may have changed.
     */
    public static int GetSysLangId(){
        return LangStrToId(GetSysLocal());
    }

    public static Locale GetSysLocal() {
        // From API 24 this is the first entry of the user's locale list, otherwise the JVM
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }

    public static int GetCurLangId(Context context){
        return LangStrToId(GetCurLocal(context));
    }

    public static Locale GetCurLocal(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Maps "en" to 1, "zh" to 2 and anything else to 0, using the first two letters. An empty
     * language, as in Locale.ROOT, makes substring throw.
     */
    public static int LangStrToId(Locale localeval){
        String MyLang=localeval.getLanguage().substring(0,2);
        switch(MyLang){
            case "en":
                return 1;
            case "zh":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Loads the asset font once and applies it to every TextView, Buttons and EditTexts included,
     * under the Activity's content frame at call time.
     */
    public static void MassFont(Context context,String fontfile) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontfile);
        View MyRootView = GetRootView(context);
        MassTypeFace(MyRootView, typeface);
}

        /**
         * Depth-first walk: groups recurse, TextViews get the typeface, and other leaf views are
         * skipped. The root itself may be a TextView.
         */
        public static void MassTypeFace(View view, Typeface typeface) {  
		    if (view instanceof ViewGroup) {  
				ViewGroup viewGroup = (ViewGroup) view;  
				for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; i++) {  
				    View child = viewGroup.getChildAt(i);  
				    if (child instanceof ViewGroup) {  
				        MassTypeFace(child, typeface);  
				    } else if (child instanceof TextView) {  
				        ((TextView) child).setTypeface(typeface);  
				    }  
				}  
    }  
		    else if (view instanceof TextView) {  
        ((TextView) view).setTypeface(typeface);  
    }  
} 
 

  
    /**
     * An empty fontfile shows a plain toast. Otherwise the toast view is cast to LinearLayout,
     * which throws if it is not one.
     */
    public static void ToastFont(Context context,String ToastInfo,String fontfile) {
	Toast toast=Toast.makeText(context,ToastInfo,Toast.LENGTH_LONG);
	if (!fontfile.equals("")){
	LinearLayout toastView=(LinearLayout)toast.getView();
               Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontfile);
	      MassTypeFace(toastView,typeface); 
        }
	toast.show();
    }  
  /**
   * Only TextViews already in the dialog's content frame when this runs get the font. An empty
   * fontfile does nothing.
   */
  public static void AlertDialogFont(Context context,AlertDialog mydialog,String fontfile) {
    if (!fontfile.equals("")){
           Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontfile);
           View mydialogView=mydialog.getWindow().getDecorView().findViewById(android.R.id.content);
           MassTypeFace(mydialogView, typeface);
    }
  }

  /**
   * TimeoutSeconds is the timeout in seconds for both connect and read. A non-empty upfilename sends a
   * multipart POST. Its file part is "MobiFile", and an optional "WithData" text part carries
   * workflag. Returns the body with CRLF line breaks, "" for a non-200 status, or the exception
   * text. Callers cannot tell these apart by type.
   */
  public static String ReadHttp(String surl,int TimeoutSeconds,String UserAgent,String upfilename,String workflag) {
         String ReturnText="";
		HttpURLConnection conn=null;
		try{
                			String NewLine = "\r\n";
                			String TwoDash = "--";
                			URL myurl = new URL(surl);
                			conn = (HttpURLConnection)myurl.openConnection();
			// Both timeouts take milliseconds, so 10 seconds becomes 10000.
			conn.setReadTimeout(TimeoutSeconds * 1000);
			conn.setConnectTimeout(TimeoutSeconds * 1000);
			conn.setDoInput(true);
                                         // An empty upfilename means a GET with no body; otherwise
                                         // output is enabled and POST is used.
                                         if (!upfilename.equals("")){
			conn.setDoOutput(true);
                   }
			conn.setUseCaches(false);
                    if (upfilename.equals("")){
			conn.setRequestMethod("GET");
		}else {
			conn.setRequestMethod("POST");
		}
		if (!UserAgent.equals("")) {
			conn.setRequestProperty("User-agent", UserAgent);
		}
                                        conn.setRequestProperty("Charset", "utf-8");  
                                        if (!upfilename.equals("")){
							File CurFile = new File(upfilename);
							// A random UUID is the boundary. The same value goes into the
							// Content-Type header and every part delimiter.
							String boundary = UUID.randomUUID().toString();
							String fileFormDataFstr =TwoDash + boundary + NewLine;
							fileFormDataFstr += "Content-Disposition: form-data; name=\"MobiFile\"; filename=\"" + CurFile.getName() + "\"" + NewLine;
							fileFormDataFstr += "Content-Type: application/octet-stream; charset=utf-8" + NewLine;
							fileFormDataFstr += NewLine;
							conn.setRequestProperty("connection", "keep-alive");
							conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
							OutputStream UploadStream = conn.getOutputStream();
							DataOutputStream UploadOut = new DataOutputStream(UploadStream);
							UploadOut.write(fileFormDataFstr.getBytes());
							FileInputStream CurFileInputStream = new FileInputStream(CurFile);
							int BufSize = 1024;
							byte[] buf = new byte[BufSize];
							int ReadCount = 0;
							try {
								// Streams the file in 1024-byte chunks, and the finally block
								// closes the file even if a write fails.
								while ((ReadCount = CurFileInputStream.read(buf)) != -1) {
									UploadOut.write(buf, 0, ReadCount);
								}
							} finally {
								CurFileInputStream.close();
							}
							// Without workflag this line is the closing "--boundary--". With
							// workflag it is a plain delimiter that opens the WithData part, and
							// the closing delimiter follows its text.
							fileFormDataFstr = NewLine + TwoDash + boundary + (workflag.equals("") ? TwoDash : "") + NewLine;
							if (!workflag.equals("")){
									fileFormDataFstr = fileFormDataFstr+"Content-Disposition: form-data; name=\"WithData\"" + NewLine;
                                                                            fileFormDataFstr = fileFormDataFstr+"Content-Type: text/plain; charset=utf-8" + NewLine;
                                                                            fileFormDataFstr = fileFormDataFstr+ NewLine+workflag+ NewLine;
                                                                            fileFormDataFstr = fileFormDataFstr+TwoDash + boundary + TwoDash + NewLine;
                                          }
							UploadOut.write(fileFormDataFstr.getBytes());
							UploadOut.flush();
							UploadOut.close();
                               }// -----------------------------------------上传文件流--------------------------------------------------------------
                                        // getResponseCode sends the request, so the upload body is
                                        // written and closed before this call.
                                        int responseCode = conn.getResponseCode(); 
		    if (responseCode == HttpURLConnection.HTTP_OK) {
                                         InputStream ResponseStream = conn.getInputStream();
                                        BufferedReader rd = new BufferedReader(
										new InputStreamReader(ResponseStream));
			String line = "";
			StringBuilder ResponseText = new StringBuilder();
			// firstline becomes true once a line has been read. From the second line on, each line
			// is prefixed with CRLF, so the final line break and the original line endings are not
			// kept.
			boolean firstline = false;
			while ((line=rd.readLine()) !=null) {
				if(firstline){
					line="\r\n"+line;
				}else {
					firstline=true;
				}
				ResponseText.append(line);
			}
			rd.close();
			conn.disconnect();
			ReturnText=ResponseText.toString();
            // Drops a leading U+FEFF byte-order mark from the decoded text.
            if (ReturnText.startsWith("\uFEFF")) {
                ReturnText=ReturnText.substring(1);
            }
		    }
		}catch (Exception e) {
			// The exception's toString becomes the returned text, for example on a timeout or an
			// unreachable host.
			ReturnText=String.valueOf(e);
		}
		return ReturnText;
} 
         
    /**
     * Scales both axes by ScaleTimes without filtering. Null input or any exception gives null.
     */
    public static Bitmap ScaleBitmap(Bitmap FaceBitmap,float ScaleTimes) {
            if (FaceBitmap == null) {
                return null;
            }
            try {
                int faceWidth = FaceBitmap.getWidth();
                int faceHeight = FaceBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.preScale(ScaleTimes, ScaleTimes);
                return  Bitmap.createBitmap(FaceBitmap, 0, 0, faceWidth, faceHeight, matrix, false);
            } catch (Exception e) {
            }
            return null;
    }
     /**
      * Takes a snapshot from the view's drawing cache, scales it and compresses it at quality 100,
      * a value PNG ignores. Any failure, including a null cache, returns false, and an empty file
      * may already exist at ToPath by then.
      */
     public static boolean FaceToFile(View FaceView,String ToPath,float ScaleTimes,Bitmap.CompressFormat SaveFmt) {
                     try {
                              File myfile = new File(ToPath);
                              myfile.createNewFile();
                              FileOutputStream out = new FileOutputStream(myfile);
                              try {
                                  FaceView.buildDrawingCache();
                                  ScaleBitmap(FaceView.getDrawingCache(), ScaleTimes).compress(SaveFmt, 100, out);
                                  out.flush();
                              } finally {
                                  out.close();
                              }
                              return true;
                            } catch (Exception ex) {
                              return false;
                            }
        }      

    /**
     * Codes 12 and 18 ask for READ_EXTERNAL_STORAGE. The result is true if the permission is
     * already granted or the API is below 23. Otherwise the request starts and false is returned,
     * and the answer comes to onRequestPermissionsResult with the same code.
     */
    public static boolean GetTempPower(Context context,int RequestCode) {
        String permission="";
        if (RequestCode==12 || RequestCode==18){
            permission=Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                                     ActivityCompat.requestPermissions((Activity)context, new String[] { permission }, RequestCode);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Sends RESULT_OK with the DoAction extra back to the caller that started this Activity for
     * result, then closes it.
     */
    public static void BackFather(Context context,String DoAction) {
       Intent it = new Intent();
       it.putExtra("DoAction", DoAction);
       ((Activity)context).setResult(Activity.RESULT_OK, it);
       ((Activity)context).finish();
    }

    public static int GetCodeType(String codecontent){
        int CodeType=0;
        codecontent=codecontent.toLowerCase();
        if (codecontent.endsWith(".apk") || codecontent.endsWith(".exe")){
            CodeType=1;
        }else if (codecontent.endsWith(".zip")||codecontent.endsWith(".pdf")||codecontent.endsWith(".rar")||codecontent.endsWith(".png")||codecontent.endsWith(".xls")||codecontent.endsWith(".doc")||codecontent.endsWith(".csv")||codecontent.endsWith(".txt")){
            CodeType=2;
        }else if (codecontent.startsWith("tel:")){
            CodeType=3;
        } else if (codecontent.startsWith("http")) {
            CodeType=-1;
        }
        return CodeType;
    }

    /**
     * Sends ACTION_VIEW for the URI. If no app can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    public static void OpenWeb(Context CTX,String URL){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(URL);
        intent.setData(content_url);
        CTX.startActivity(intent);
    }

    /**
     * Knows only ".apk"; any other name gives "".
     */
    public static String GetMimeType(String FileName) {
        String FileType="";
        FileName=FileName.toLowerCase();
        if(FileName.endsWith(".apk")){
            FileType="application/vnd.android.package-archive";
        }
        return FileType;
    }

    /**
     * Opens the system downloads screen first, then queues the URL with DownloadManager using
     * default request settings.
     */
    public static void DownFileUi(Context CTX,String URL){
        CTX.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL));
        DownloadManager downloadManager = (DownloadManager)CTX.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    /**
     * Never returns null: a null Intent or a missing extra gives "".
     */
    public static String GetStringExtra(Intent MyIntent, String OrgStr) {
        if (MyIntent==null){
            return "";
        }else {
            return AvailString(MyIntent.getStringExtra(OrgStr));
        }
    }

    public static void DatePick(Context context,final EditText DatePickEditText,String PickTitle, String... args){
        DatePickerDialog.OnDateSetListener DateListener =new DatePickerDialog.OnDateSetListener()    {
            public void onDateSet(DatePicker view,int year, int monthOfYear,int dayOfMonth)
            {
                //日期选择器转换成字符串
                String dtvalue=year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
                // monthOfYear is zero-based, hence the +1. FormatDate then pads the y-M-d text to
                // yyyy-MM-dd.
                DatePickEditText.setText(FormatDate(dtvalue,"yyyy-MM-dd","y-M-d"));
            } };
       // Fallback when the field does not parse: today in GMT+6:30, or args[0] if given.
       String OldDateStr=GetNow("yyyy-MM-dd","GMT+6:30");
       Date dtfromtbxf=null;
       // Uses the same zone as StrToDate, so the year, month and day read back match the text.
       Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT+6:30"));
       if (args.length>0){
           OldDateStr=args[0];
       }
        // The field is parsed as yyyy-MM-dd. On failure the fallback string is parsed with that
        // same pattern, so args[0] must be yyyy-MM-dd too, or the Date is null and setTime throws.
        dtfromtbxf=StrToDate(DatePickEditText.getText().toString(),"yyyy-MM-dd",OldDateStr);
       cal.setTime(dtfromtbxf);
       DatePickerDialog dialog=new DatePickerDialog(context,AlertDialog.THEME_HOLO_LIGHT,DateListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
       dialog.setTitle(PickTitle);
       dialog.show();
    }

    public static void TimePick(Context context, final EditText TimePickEditText, final boolean YesSecond, String PickTitle, String... args){
        // YesSecond picks the seconds written: ":00" if true, else ":59".
        final String SecondStr=YesSecond?":00":":59";
        TimePickerDialog.OnTimeSetListener TimeListener =new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                //时间选择器转换成字符串
                String dtvalue=hourOfDay+":"+minute+SecondStr;
                // Reformatting to HH:mm:ss pads single digits, so "9:5:59" becomes "09:05:59".
                TimePickEditText.setText(FormatDate(dtvalue,"HH:mm:ss","H:m:s"));
            } };
        // The digits in the pattern are literal, so the fallback is the current HH:mm plus the
        // chosen seconds, which fits the HH:mm:ss parse below.
        String OldDateStr=GetNow("HH:mm"+SecondStr,"GMT+6:30");
        Date dtfromtbxf=null;
        Calendar cal=Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+6:30"));
        if (args.length>0){
            OldDateStr=args[0];
        }
        dtfromtbxf=StrToDate(TimePickEditText.getText().toString(),"HH:mm:ss",OldDateStr);
        cal.setTime(dtfromtbxf);
        // Only the hour and minute of the parsed Date go into the dialog, which runs in 24-hour
        // mode.
        TimePickerDialog dialog=new TimePickerDialog(context,AlertDialog.THEME_HOLO_LIGHT,TimeListener,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),true);
        dialog.setTitle(PickTitle);
        dialog.show();
    }

    /**
     * Null becomes ""; any other string is returned unchanged.
     */
    public static String AvailString(String OldString) {
        if (OldString==null){
            return "";
        }else{
            return OldString;
        }
    }
}
