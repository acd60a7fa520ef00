/*
 * A title bar view that inflates its layout, makes the status bar translucent and reads BackId,
 * LeftIco and TitleText from XML attributes. Tapping the back icon or the title runs the same
 * BackLast path. With BackId above 0 that path opens mywallet, and otherwise it finishes the
 * activity with RESULT_OK and extras built from EventStr. The context must be an Activity, since
 * it is cast for the status bar and for finishing.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

public class titlearea extends LinearLayout {
    private AppCompatTextView CurTitle;
    private ImageButton TitleBack;
    private int BackId=0;
    private String EventStr="";
    public titlearea(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.titlearea, this);
        //引入变量
        TitleBack=findViewById(R.id.TitleBack);
        CurTitle=findViewById(R.id.CurTitle);
        Activity CurAct = (Activity) context;
        StatusBarUtil.setTranslucentStatus(CurAct);
        StatusBarUtil.setStatusBarDarkTheme(CurAct,false);

        TypedArray mTypeArray =context.obtainStyledAttributes(attrs,R.styleable.TitleArea);  //获取自定义属性
        int indexCount=mTypeArray.getIndexCount();
        // getIndex returns the attribute's position in R.styleable.TitleArea.
        for(int i=0;i<indexCount;i++){
            int attr = mTypeArray.getIndex(i);
            switch (attr) {
                case R.styleable.TitleArea_BackId:
                    // A positive BackId makes taps go to the home screen instead of closing this
                    // one.
                    BackId=mTypeArray.getInteger(attr,0);
                    break;
                case R.styleable.TitleArea_LeftIco:
                    setLeftIco(mTypeArray.getInteger(attr,0));
                    break;
                case R.styleable.TitleArea_TitleText:
                    //加载标题
                    CurTitle.setText(mTypeArray.getText(attr));

                    break;
            }
        }
        mTypeArray.recycle(); //用完后进行回收，养成好习惯
        //标题和返回的点击是一致的 重要语句赋值
        TitleBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BackLast();
            }
        });
        CurTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BackLast();
            }
        });
    }

    private void BackLast(){
        // With EventStr empty, the result carries the int extra FromActivity=1. Otherwise EventStr
        // is tab-separated key=value pairs put in as string extras, e.g. "Id=5\tMode=a" gives
        // Id="5" and Mode="a". Each item must hold "=".
        if (BackId>0){
            //到首页去
            myfunctions.GotoActivity(getContext(), mywallet.class,1,0);
        } else {
            //返回刷新数据
            Intent intent = new Intent();
            if (EventStr.equals("")){
                intent.putExtra("FromActivity",1);
            } else {
                String[] kvArr=EventStr.split("\t",-1);
                for (int i=0;i<kvArr.length;i++){
                    String[] kvItem=kvArr[i].split("=",-1);
                    intent.putExtra(kvItem[0],kvItem[1]);
                }
            }
            ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
            ((Activity) getContext()).finish();
        }
    }

    public void setTitle(String Title){
        //标题内容
        CurTitle.setText(Title);
    }

    public void setBackColor(int TmpColor){
        // TmpColor is a color resource id, not a color value; title, back button and the whole bar
        // get the same color.
        CurTitle.setBackgroundColor(getResources().getColor(TmpColor));
        TitleBack.setBackgroundColor(getResources().getColor(TmpColor));
        LinearLayout TBackGround=findViewById(R.id.TBackGround);
        TBackGround.setBackgroundColor(getResources().getColor(TmpColor));

    }
    /**
     * Setting a non-empty value replaces the default FromActivity extra with the pairs described
     * in BackLast.
     */
    public void setEventStr(String TmpStr){
        //如果是返回此处额外的字段正好排上用场
        EventStr=TmpStr;
    }
    /**
     * Type 2 plays the loading GIF at size 17, type 1 shows the close icon at 14, and any other
     * value shows the back arrow at 10. Each size is applied in dp by SetViewDpSize.
     */
    public void setLeftIco(int TypeId){
        Context context =getContext();
        int ImgSize =14;
        switch (TypeId){
            case 2://加载动画
                Glide.with(context).asGif().load(R.drawable.loading).into(TitleBack);
                ImgSize =17;
                break;
            case 1:
                TitleBack.setImageResource(R.drawable.close);
                break;

            default:
                TitleBack.setImageResource(R.drawable.backlast);
                ImgSize =10;
                break;
        }
        myfunctions.SetViewDpSize(context,TitleBack,ImgSize,0);

    }
}
