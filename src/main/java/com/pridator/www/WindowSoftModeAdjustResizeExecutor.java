/*
 * Keeps an activity's content sized to the visible window area. It listens to global layouts on
 * the first child of the content frame and sets that child's height whenever the visible height
 * changes. assistActivity must run after the content view is set, because the constructor reads
 * child 0 straight away.
 */
package com.pridator.www;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WindowSoftModeAdjustResizeExecutor
{
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a non-zero visible height applies that height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity)
    {
        new WindowSoftModeAdjustResizeExecutor(activity);
    }

    private WindowSoftModeAdjustResizeExecutor(Activity activity)
    {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent()
    {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious)
        {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            // The subtraction cancels out, so the height equals usableHeightNow. For example, a
            // root of 1920 and a usable height of 1200 give a difference of 720 and a height of
            // 1200.
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight()
    {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Before Lollipop the height is bottom minus top. From Lollipop on, the bottom edge alone
        // is used, which also counts the area above the frame's top.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return r.bottom - r.top;
        }
        else
        {
            return r.bottom;
        }
    }
}
