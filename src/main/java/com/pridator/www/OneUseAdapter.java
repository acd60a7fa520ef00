/*
 * Builds usage rows from tab-separated records. Field 0 is an id, shown as text and used as the
 * head-logo key. Field 1 is a title, field 2 fills the OneUseUrl view, and field 3 is a time whose
 * spaces become line breaks.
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

class OneUseAdapter extends ArrayAdapter<OneUse>
{
    private int ShowUseId;

    public OneUseAdapter(Context context, int textViewResourceId, List<OneUse> objects)
    {
        super(context, textViewResourceId, objects);
        ShowUseId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Context context = getContext();
        OneUse single = getItem(position);
        // With no limit, trailing empty fields are dropped, so a record with an empty time field
        // yields fewer than four entries.
        String[] str = single.getUseDetail().split("\t");
        View layout = LayoutInflater.from(context).inflate(ShowUseId, parent, false);
        ImageView IconImage = (ImageView) layout.findViewById(R.id.OneUseIco);
        thisapp.LoadHeadLogo(context, IconImage, str[0], false);
        TextView OneUseId = (TextView) layout.findViewById(R.id.OneUseId);
        OneUseId.setText(str[0]);
        TextView UseTitle = (TextView) layout.findViewById(R.id.OneUseTitle);
        // AutoFont's return value indexes a three-part '#' title; for example, "A#B#C" with index
        // 1 shows "B". Any other part count shows field 1 as it is.
        int AppLang = thisapp.AutoFont(getContext());
        String[] ToTitle = str[1].split("#", -1);
        if (ToTitle.length == 3)
        {
            UseTitle.setText(ToTitle[AppLang]);
        }
        else
        {
            UseTitle.setText(str[1]);
        }
        TextView UseUrl = (TextView) layout.findViewById(R.id.OneUseUrl);
        UseUrl.setText(str[2]);
        TextView UseAddTime = (TextView) layout.findViewById(R.id.OneUseTime);
        UseAddTime.setText(str[3].replace(" ", "\n"));
        return layout;
    }
}
