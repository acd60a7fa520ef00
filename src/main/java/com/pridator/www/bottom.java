/*
 * A bottom menu bar. It inflates four radio buttons, sizes each top icon to 15% of the screen
 * width, and reads a DefaultChk attribute naming the page that hosts the bar. When a button
 * becomes checked, onCheckedChanged opens that button's activity. It skips this when the button is
 * the current page, and for buttons B and C it first requires PowerChk to pass.
 */
package com.pridator.www;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class bottom extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Page code of the host: 4 to 7 for buttons A to D. It stays -1 when the attribute is absent,
     * so every checked button then navigates.
     */
    int DefaultChk = -1;

    public bottom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bottom, this);
        int ScreenWidth = myfunctions.GetScreenWidth(context);
        // For example, a 1080 px wide screen gives 162 px icons. setBounds is needed because
        // setCompoundDrawables draws each drawable at its own bounds.
        int MenuWidth = (int) ((0.15) * ScreenWidth);
        RadioButton MenuA = (RadioButton) findViewById(R.id.BotMenuA);
        MenuA.setOnCheckedChangeListener(this);
        Drawable MenuA_Pic = getResources().getDrawable(R.drawable.menua);
        MenuA_Pic.setBounds(0, 0, MenuWidth, MenuWidth);
        MenuA.setCompoundDrawables(null, MenuA_Pic, null, null);
        RadioButton MenuB = (RadioButton) findViewById(R.id.BotMenuB);
        MenuB.setOnCheckedChangeListener(this);
        Drawable MenuB_Pic = getResources().getDrawable(R.drawable.menub);
        MenuB_Pic.setBounds(0, 0, MenuWidth, MenuWidth);
        MenuB.setCompoundDrawables(null, MenuB_Pic, null, null);
        RadioButton MenuC = (RadioButton) findViewById(R.id.BotMenuC);
        MenuC.setOnCheckedChangeListener(this);
        Drawable MenuC_Pic = getResources().getDrawable(R.drawable.menuc);
        MenuC_Pic.setBounds(0, 0, MenuWidth, MenuWidth);
        MenuC.setCompoundDrawables(null, MenuC_Pic, null, null);
        RadioButton MenuD = (RadioButton) findViewById(R.id.BotMenuD);
        MenuD.setOnCheckedChangeListener(this);
        Drawable MenuD_Pic = getResources().getDrawable(R.drawable.menud);
        MenuD_Pic.setBounds(0, 0, MenuWidth, MenuWidth);
        MenuD.setCompoundDrawables(null, MenuD_Pic, null, null);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BottomId);
        int NumberCount = typedArray.getIndexCount();
        // Only the attributes the layout actually sets are visited, so DefaultChk changes only
        // when it is given.
        for (int i = 0; i < NumberCount; i++)
        {
            int MyAttr = typedArray.getIndex(i);
            switch (MyAttr)
            {
                case R.styleable.BottomId_DefaultChk:
                    DefaultChk = typedArray.getInteger(MyAttr, 0);
                    // A value of zero or less checks nothing. Any positive value other than 5, 6
                    // or 7, including 4, checks button A. For example, DefaultChk 5 checks B,
                    // whose code 5 matches, so nothing navigates.
                    if (DefaultChk > 0)
                    {
                        int ChkId;
                        switch (DefaultChk)
                        {
                            case 5:
                                ChkId = R.id.BotMenuB;
                                break;
                            case 6:
                                ChkId = R.id.BotMenuC;
                                break;
                            case 7:
                                ChkId = R.id.BotMenuD;
                                break;
                            default:
                                ChkId = R.id.BotMenuA;
                                break;
                        }
                        if (ChkId > 0)
                        {
                            RadioButton rb = (RadioButton) findViewById(ChkId);
                            // The listener is already attached, so this runs onCheckedChanged,
                            // which navigates only when DefaultChk differs from the button's code.
                            rb.setChecked(true);
                        }
                    }
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        Class<?> SelectActivity = null;
        // Codes 4 to 7 are the values DefaultChk uses for the current page.
        int NowActivity = 0, power = 0;
        boolean flag = true;
        // Unchecking also calls this listener, but only the newly checked button is acted on.
        if (isChecked)
        {
            switch (buttonView.getId())
            {
                case R.id.BotMenuA:
                    NowActivity = 4;
                    SelectActivity = mywallet.class;
                    break;
                case R.id.BotMenuB:
                    NowActivity = 5;
                    SelectActivity = tranhistory.class;
                    power = 24;
                    break;
                case R.id.BotMenuC:
                    NowActivity = 6;
                    SelectActivity = zxkf.class;
                    power = 23;
                    break;
                case R.id.BotMenuD:
                    NowActivity = 7;
                    SelectActivity = myact.class;
                    break;
            }
            // For example, on the page with DefaultChk 5, tapping C gives code 6. That runs
            // PowerChk with 23 and navigates only if it returns true.
            if (NowActivity != DefaultChk && NowActivity > 0)
            {
                if (power != 0)
                {
                    flag = thisapp.PowerChk(getContext(), power);
                }
                if (flag)
                {
                    myfunctions.GotoActivity(getContext(), SelectActivity, 2, 0);
                }
            }
        }
    }
}
