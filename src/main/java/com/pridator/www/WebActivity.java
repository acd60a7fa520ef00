/*
 * Base activity that pins font scale to 1.0 and density to a default value by rewriting the
 * configuration inside getResources. It also coordinates a delayed service start. onCreate sets
 * the status bar, adds the activity to a shared list, registers a broadcast receiver and reads two
 * slash-separated numbers for topviewsize; onDestroy undoes the list entry and the registration.
 * Each onResume records the current time, passes topviewsize to DelayClose, schedules the delayed
 * service timer and broadcasts a resume message. If the receiver gets the cancel message before
 * the timer fires, it cancels the timer.
 */
package com.pridator.www;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

//固定字体大小和显示密度,用于兼容缩放页面
public abstract class WebActivity extends AppCompatActivity    {
    private boolean NotFirstResume = false;
    /**
     * Stays null unless the stored file holds exactly two numeric parts.
     */
    private int[] topviewsize = null;
    private Timer openservice = null; //用于打开服务时延迟使用

    @Override
    protected void onResume() {
        super.onResume();
        // Stores the current time in seconds under slot 2 on every resume.
        thisapp.SaveNoSave(2,String.valueOf(myfunctions.SecondNow()));
        myfunctions.DelayClose(this, topviewsize);
        this.NotFirstResume = true;
        //延迟打开服务
        openservice = thisapp.DelayService(this,3000);
        Intent intent = myfunctions.CreatBroadCast("resume:99",2);
        sendBroadcast(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            myfunctions.CloseKeyboard(this);
        }
    }

    //收到通知时取消尚未执行的延迟打开服务
    class AboutPush extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String SendStr = myfunctions.GetStringExtra(intent,"AboutPush");
            switch (SendStr) {
               // Only this exact string cancels; any other value falls through and is ignored.
               case "0resume:-1":
                    //延迟打开服务如果还没有到时，则直接取消
                    if(openservice!=null)
                    {
                        openservice.cancel();
                        // Clearing the field makes a repeated cancel message a no-op.
                        openservice = null;
                    }
                    break;
                }
        }
    }
    private AboutPush aboutpush;

    //固定字体缩放比例和显示密度
    @Override
    public Resources getResources() {
        // This may run often, so the save flag limits updateConfiguration to calls where font
        // scale or density actually differs; the configuration object is changed in place.
        Resources res = super.getResources();
        if (res != null) {
            Configuration g = res.getConfiguration();
            boolean save = false;
            if (g.fontScale != 1.0f) {
                g.fontScale = 1.0f; //重新设置文字大小
                save = true;
            }
            // Density is only overridden on API level 23 and above; older devices keep their own
            // density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //修改显示密度
                final int defaultDensity = myfunctions.GetDefaultDisplayDensity();
                if (g.densityDpi != defaultDensity) {
                    g.densityDpi = defaultDensity;
                    save = true;
                }
            }
            if (save) {
                res.updateConfiguration(g, res.getDisplayMetrics());
            }
        }
        return res;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //视图设置
        StatusBarUtil.setTranslucentStatus(this); //设置窗口为透明状态栏
        boolean DoubtLight = false;
        StatusBarUtil.setStatusBarDarkTheme(this, DoubtLight);

        // Must stay paired with the removal in onDestroy so the shared list does not keep finished
        // activities.
        sharedata.OpenedActys.add(this);
        aboutpush = new AboutPush();
        // Registered once per onCreate and unregistered in onDestroy.
        registerReceiver(aboutpush, thisapp.AboutPushFilter(), Context.RECEIVER_EXPORTED);
        String TopViewSize = myfunctions.GetStrFromFile(WebActivity.this,"","topview.size",0,true);
        String[] topP = TopViewSize.split("/",-1);
        // A value without exactly one slash, or with a non-numeric part, leaves topviewsize null,
        // and that null is what DelayClose receives.
        if (topP.length == 2) {
        if(myfunctions.IsNumeric(topP[0])&&myfunctions.IsNumeric(topP[1]))
            topviewsize = new int[]{Integer.valueOf(topP[0]), Integer.valueOf(topP[1])};
        }
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(aboutpush);
        sharedata.OpenedActys.remove(this);
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1.0f) //检测系统配置是否对字体大小进行了更改,如有则重新调用getResources()函数进行处理；
            getResources();
        super.onConfigurationChanged(newConfig);
    }

}
