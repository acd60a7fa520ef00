/*
 * Builds transaction history rows from '|'-separated records and alternates the row background by
 * position. Field 4 is a type code. It picks the title from TranTitle and decides between a
 * counterpart's head logo and a fixed type icon. Other fields supply the id, memo, time, signed
 * amount, balance and an optional HTML month header.
 */
package com.pridator.www;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class OneTranAdapter extends ArrayAdapter<OneTran>
{
    private int ShowTranId;
    /**
     * Indexed directly by the type code, so codes must lie between 0 and 14.
     */
    private int[] TranTitle = {R.string.AppWord4E, R.string.AppWordBZ, R.string.TransferTitle, R.string.AppWordC0, R.string.AppWordC1, R.string.AppWord03, R.string.AppWordC2, R.string.WxTitle, R.string.AppWord4K, R.string.AppWordC3, R.string.AppWordC4, R.string.AppWordC5, R.string.AppWord4O, R.string.AppWord4P, R.string.AppWordDS};

    public OneTranAdapter(Context context, int textViewResourceId, List<OneTran> objects)
    {
        super(context, textViewResourceId, objects);
        ShowTranId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        OneTran single = getItem(position);
        // The limit of -1 keeps empty trailing fields, such as an empty memo, at their positions.
        String[] str = single.getTranDetail().split("\\|", -1);
        String MyCardNumber = str[0];
        Context context = getContext();
        View layout = LayoutInflater.from(context).inflate(ShowTranId, parent, false);
        int RowBackground = R.drawable.cikyh;
        // Even positions get cikyg and odd positions get cikyh, which gives striped rows.
        if (position % 2 == 0)
        {
            RowBackground = R.drawable.cikyg;
        }
        LinearLayout OneTranBack = (LinearLayout)layout.findViewById(R.id.OneTranBack);
        OneTranBack.setBackgroundResource(RowBackground);
        int TranType = Integer.parseInt(str[4]);
        TextView OneTranId = (TextView) layout.findViewById(R.id.OneTranId);
        OneTranId.setText(str[11]);
        ImageView OneTranIco = (ImageView) layout.findViewById(R.id.OneTranIco);
        // For types 2, 3, 4 and 14 the icon is the other party's logo. That is field 2, unless
        // field 2 equals this card number in field 0, in which case it is field 10.
        if (myfunctions.AbsInstr("2|3|4|14", str[4], "|"))
        {
            String ShowKey = MyCardNumber.equals(str[2]) ? str[10] : str[2];
            thisapp.LoadHeadLogo(context, OneTranIco, ShowKey, false);
        }
        else
        {
            OneTranIco.setImageResource(thisapp.GetTranIco(str[4]));
        }
        TextView OneTranTitle = (TextView) layout.findViewById(R.id.OneTranName);
        OneTranTitle.setText(getContext().getResources().getString(TranTitle[TranType]));
        // An empty field 8 falls back to field 14 for the memo.
        String memo = str[8].equals("") ? str[14] : str[8];
        TextView OneTranMemo = (TextView) layout.findViewById(R.id.OneTranMemo);
        OneTranMemo.setText(memo);
        TextView OneTranTime = (TextView) layout.findViewById(R.id.OneTranTime);
        // Drops the first two characters of the time string.
        OneTranTime.setText(str[3].substring(2));
        TextView OneTranAmt = (TextView) layout.findViewById(R.id.OneTranAmt);
        String flag = "+";
        // The sign comes from field 6, not from field 5: "0" shows a red "-", and anything else
        // shows "+".
        if (str[6].equals("0"))//isInput
        {
            flag = "-";
            OneTranAmt.setTextColor(Color.RED);
        }
        OneTranAmt.setText(flag + str[5]);
        TextView OneTranBalance = (TextView) layout.findViewById(R.id.OneTranBalance);
        OneTranBalance.setText(str[7]);
        // A non-empty field 1 is an HTML month header. A header containing #FF6600 gets its size
        // set through SetViewDpSize, and the header on the first row has its margins cleared.
        if (!str[1].equals(""))
        {
            TextView MonthTj = (TextView) layout.findViewById(R.id.MonthTj);
            MonthTj.setText(Html.fromHtml(str[1]));
            if (str[1].contains("#FF6600"))
            {
                myfunctions.SetViewDpSize(context, MonthTj, 0, 120);
            }
            if (position == 0)
            {
                myfunctions.SetMargin(MonthTj, 0, 0, 0, 0);
            }
            MonthTj.setVisibility(View.VISIBLE);
        }
        thisapp.AutoFont(getContext());
        return layout;
    }
}
