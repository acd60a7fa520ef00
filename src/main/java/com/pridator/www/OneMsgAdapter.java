/*
 * Builds message list rows by splitting each record on tabs and filling a freshly inflated row.
 * Field 0 is a type code that picks the icon source, the extra data line and the AboutClick text.
 * Field 1 is the body, with '|' shown as line breaks; field 5 is the time, field 6 the title and
 * field 7 the new-message flag.
 */
package com.pridator.www;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class OneMsgAdapter extends ArrayAdapter<OneMsg>
{
    private int ShowMsgId;

    public OneMsgAdapter(Context context, int textViewResourceId, List<OneMsg> objects)
    {
        super(context, textViewResourceId, objects);
        ShowMsgId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = getContext();
        OneMsg single = getItem(position);
        // The limit of -1 keeps trailing empty fields, so indexes up to 7 are read from every
        // record without a length check.
        String[] str = single.getMsgDetail().split("\t", -1);
        // A new row is inflated on every call; convertView is not reused.
        View layout = LayoutInflater.from(getContext()).inflate(ShowMsgId, parent, false);
        TextView MsgTitle = (TextView) layout.findViewById(R.id.OneMsgTitle);
        ImageView MsgIco = (ImageView) layout.findViewById(R.id.OneMsgIco);
        switch (str[0])
        {
            case "3":
            case "6":
                // For types 3 and 6, field 4 is a head-logo key. A leading '-' picks the AppWordBS
                // title prefix and is stripped before the logo loads; for example, "-123" loads
                // logo "123".
                if (str[4].startsWith("-"))
                {
                    str[6] = getContext().getResources().getString(R.string.AppWordBS) + " " + str[6];
                    str[4] = str[4].substring(1);
                }
                else
                {
                    str[6] = getContext().getString(R.string.AppWordBT) + " " + str[6];
                }
                thisapp.LoadHeadLogo(context, MsgIco, str[4], false);
                break;
            default:
                MsgIco.setImageResource(thisapp.GetNotifyIco(str[3]));
                break;
        }
        MsgTitle.setText(str[6]);
        TextView MsgText = (TextView) layout.findViewById(R.id.OneMsgtext);
        MsgText.setText(str[1].replaceAll("\\|", "\n"));
        TextView MsgTime = (TextView) layout.findViewById(R.id.OneMsgTime);
        MsgTime.setText(str[5]);
        // A value of "0" marks the message as read, which hides the new-message badge.
        if (str[7].equals("0"))
        {
            ImageView IsNewMsg = (ImageView) layout.findViewById(R.id.IsNewMsg);
            IsNewMsg.setVisibility(View.GONE);
        }
        TextView MsgData = (TextView) layout.findViewById(R.id.OneMsgData);
        String Data;
        switch (str[0])
        {
            case "0":
                // Type 0 reads field 4 as "amount/balance". For example, "50/200" becomes
                // "Account: +50 / Balance: 200", and a negative amount keeps its minus sign.
                if (!str[4].startsWith("-"))
                {
                    str[4] = "+" + str[4];
                }
                Data = "Account: " + str[4].replace("/", " / Balance: ");
                break;
            case "5":
                Data = "UsrId=" + str[4];
                break;
            default:
                Data = "";
                break;
        }
        MsgData.setText(Data);
        TextView AboutClick = (TextView) layout.findViewById(R.id.AboutClick);
        String ShowData;
        switch (str[0])
        {
            case "0":
            case "1":
                ShowData = str[2];
                break;
            case "3":
            case "6":
                ShowData = str[4];
                break;
            default:
                ShowData = "";
                break;
        }
        // Field 4 has already been stripped above, so a type-3 record whose field 4 is "-123"
        // shows "3-123".
        AboutClick.setText(str[0] + "-" + ShowData);
        thisapp.AutoFont(getContext());
        return layout;
    }
}
