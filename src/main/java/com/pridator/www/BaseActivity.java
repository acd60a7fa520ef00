/*
 * Base for the app's activities: it closes the soft keyboard whenever the window loses focus, and
 * on every resume after the first it passes the currently focused view to a delayed refocus
 * helper.
 */
package com.pridator.www;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Stays false through the first onResume, so creating the activity does not trigger a refocus.
     */
    private boolean NotFirstResume = false;

    public BaseActivity()
    {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus)
        {
            myfunctions.CloseKeyboard(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (NotFirstResume)
        {
            myfunctions.DelayFocus(this, myfunctions.GetRootView(this).findFocus());
        }
        NotFirstResume = true;
    }
}
