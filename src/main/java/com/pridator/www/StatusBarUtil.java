package com.pridator.www;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers: a translucent status bar over the screen's own title area, and light or
 * dark status-bar icons.
 */
public class StatusBarUtil
{
    public static void setTranslucentStatus(Activity activity)
    {
        Window MyWindow = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            View DecorView = MyWindow.getDecorView();
            DecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            MyWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            MyWindow.setStatusBarColor(Color.TRANSPARENT);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            MyWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Dark icons suit a light title area. Returns false where the platform has no light status
     * bar (before API 23).
     */
    public static boolean setStatusBarDarkTheme(Activity activity, boolean dark)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
        View DecorView = activity.getWindow().getDecorView();
        int Flags = DecorView.getSystemUiVisibility();
        if (dark)
        {
            Flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        else
        {
            Flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        DecorView.setSystemUiVisibility(Flags);
        return true;
    }
}
