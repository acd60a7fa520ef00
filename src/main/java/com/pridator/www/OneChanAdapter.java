/*
 * Turns each held record into a list row: getView inflates the layout id given to the constructor,
 * splits the record on tabs and fills text views and an icon from fields 0, 1, 3, 4 and 5. The
 * shown price is the amount in field 1 times a unit price from GetSrvPrice. GetSrvPrice picks that
 * price from a stored table, choosing the group by a state index read when the adapter is built
 * and the column by the first digit of field 0.
 */
package com.pridator.www;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class OneChanAdapter extends ArrayAdapter<OneChan> {

    private int ShowChanId;
    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * context here; the value selects which #-separated group of the price table is read.
     */
    private int PriceIdx = thisapp.StateChk(getContext(),3);
    private String CzPrice = "1|1|1|1|1|1|1|1|1|1"; //价格表,缺省直接为1，这样不会出错

    public OneChanAdapter(Context context, int lineid, List<OneChan> onechan){
        super(context,lineid, onechan);
        ShowChanId = lineid;
        // The stored table replaces the default, and the same default string is used when nothing
        // is stored.
        CzPrice = thisapp.ReadSomeInfo(context,"CzPrice","1|1|1|1|1|1|1|1|1|1");
    }
    //按类型从价格表中取得对应价格
    private String GetSrvPrice(int SrvType) {
        // Columns 0 to 3 of each group are skipped, so type 1 reads column 5; with group
        // "1|1|1|1|1|2" type 1 yields "2", and a missing group or column leaves "1".
        SrvType = SrvType + 4;
        String NewPrice = "1";
        // The limit of -1 keeps trailing empty strings, so an empty column still counts and then
        // meets the numeric check below.
        String[] OnePrice = CzPrice.split("#", -1);
        if ((OnePrice.length) > PriceIdx) {
            String[] PriceList = OnePrice[PriceIdx].split("\\|", -1);
            if (PriceList.length > SrvType) {
                NewPrice = PriceList[SrvType];
            }
        }
        //非数字时使用1,否则会导致计算异常
        if (!myfunctions.IsNumeric(NewPrice)) {
            NewPrice = "1";
        }
        return NewPrice;
    }

    @Override
    public View getView(int position,View contentview,ViewGroup viewgroup) {
        OneChan One = getItem(position);
        String OneD = One.getChanDetail();
        // Expects at least six fields, a field 0 of two or more characters, and numeric fields 1
        // and 5, otherwise the lookups and parses below throw.
        String[] ChanD = OneD.split("\t",-1);


        Context mycontext = getContext();

        LayoutInflater inflater = LayoutInflater.from(mycontext);

        View view = inflater.inflate(ShowChanId,viewgroup,false);

        //按情况显示内容
        TextView ChanDe = (TextView) view.findViewById(R.id.ChanDetail);


        // A pipe in the detail text marks a multi-line entry; its pipes become line breaks and the
        // expiry-date line is hidden.
        boolean HaveJiao = ChanD[4].contains("|");
        if (HaveJiao){
            ChanD[4] = ChanD[4].replaceAll("\\|","<br>");//分隔符换成换行
        }
        ChanDe.setText(Html.fromHtml(ChanD[4]));
        ImageView ChanI = (ImageView) view.findViewById(R.id.ChanIco);
        // The second character of field 0 picks the icon; any value other than "1" or "2" gets the
        // default drawable.
        String Stx = ChanD[0].substring(1,2);
        switch (Stx){
            case "2":
                ChanI.setImageResource(R.drawable.cityw);
                break;
            case "1":
                ChanI.setImageResource(R.drawable.cityy);
                break;
            default:
                ChanI.setImageResource(R.drawable.cikya);
                break;
        }
        TextView ChanD2 = (TextView) view.findViewById(R.id.ChanYxq);
        String SDay1 = mycontext.getResources().getString(R.string.AppWordFU);
        String SDay2 = mycontext.getResources().getString(R.string.AppWordFZ);
        ChanD2.setText(SDay1+ChanD[5]+SDay2);

        TextView UseTime = (TextView) view.findViewById(R.id.UseBefore) ;
        if(HaveJiao) {
            UseTime.setVisibility(View.GONE);
        }
        else
        {
            // Expiry is now plus days times 86400 seconds, so field 5 of 30 adds 2,592,000 seconds
            // before formatting.
            UseTime.setText(myfunctions.SecondToFormat(myfunctions.SecondNow()+ Integer.valueOf(ChanD[5])*86400)+mycontext.getResources().getString(R.string.AppWordFV));
        }


        TextView ChanSellMargin =   (TextView) view.findViewById(R.id.ChanSell);
        ChanSellMargin.setText(ChanD[3]+mycontext.getResources().getString(R.string.AppWordB8));

        TextView ChanN =   (TextView) view.findViewById(R.id.ChanAmt);
        ChanN.setText(ChanD[1]+mycontext.getResources().getString(R.string.AppWordB8));

        TextView ChanJ =   (TextView) view.findViewById(R.id.ChanPrice);
        // The first character of field 0 is the service type; for unit price 2 and amount 30 the
        // shown price is Math.round(60.0) = 60.
        double NumP = Double.parseDouble(GetSrvPrice(Integer.valueOf(ChanD[0].substring(0,1))));
        double NumN = Double.parseDouble(ChanD[1]);
        ChanJ.setText(String.valueOf(Math.round(NumP*NumN))+mycontext.getResources().getString(R.string.AppWordB8));

        TextView  ChanIdv =  (TextView)view.findViewById(R.id.ChanId);
        ChanIdv.setText("C"+ChanD[0]);


        return view;
    }
}
