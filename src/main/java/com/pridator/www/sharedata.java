/*
 * Application class that holds shared static strings for the whole process. When the app starts,
 * each blank one of three of them is filled from the "sunny.inf" preferences, and then the
 * CrashHandler instance is initialised.
 */
package com.pridator.www;

import android.app.Application;
import android.content.SharedPreferences;

public class sharedata extends Application
{
    /**
     * Only blank values are loaded, so one already set in this process is kept; HaveDownUrls is
     * not loaded here and starts empty.
     */
    public static String NormalInfo = "", SessionData = "", ServiceData = "", HaveDownUrls = "";

    @Override
    public void onCreate()
    {
        super.onCreate();
        //-----------------------
        SharedPreferences settings = getSharedPreferences("sunny.inf", MODE_PRIVATE);
        //-------------------------------------------------------
        if (NormalInfo.equals("")) {
            NormalInfo = settings.getString("NormalInfo", "");
        }
        //-------------------------------------------------------
        if (ServiceData.equals("")) {
            ServiceData = settings.getString("ServiceData", "");
        }
        //-------------------------------------------------------
        if (SessionData.equals("")) {
            SessionData = settings.getString("SessionData", "");
        }
        //-------------------------------------------------------
        CrashHandler crashHandler = CrashHandler.getInstance();
        //-------------------------
        crashHandler.init(getApplicationContext());
    }
}
