/*
 * Runs a mobile top-up screen: the user picks or types a phone number and an amount, sees the
 * cost, and submits an order that debits the available balance. Startup chains several steps:
 * saved or server-fetched number history fills the autocomplete list, then the current price table
 * is fetched. Every server call goes through LinkSevr on a worker thread and returns to the UI
 * thread through JixGuoDo, whose FromPos code picks the handler. A timer polls the visible window
 * height so the history dropdown can be sized to fit above the soft keyboard. On leaving, the
 * latest balance is handed back to the calling activity.
 */
package com.pridator.www;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class kzcz extends BaseActivity implements RadioButton.OnCheckedChangeListener, View.OnFocusChangeListener
{

	private RadioButton AmtAA,AmtAB,AmtAC,AmtBA,AmtBB,AmtBC;
	private AutoCompleteTextView KzczMobi;
    private ImageButton DoKzcz;
	private TextView KzczMemo;
	private RadioGroup AmtGrpA,AmtGrpB;
	private LinearLayout SubmitKzcz;
	private EditText TranPass,InputCzAmt;
	/**
	 * Pipe-separated list of past numbers; ShowHisMobi and SetHisDrop both read it.
	 */
	private String HistoryMobi="";
    /**
     * CzPrice holds '#'-separated price groups, each a '|'-separated list indexed by carrier type;
     * see GetSrvPrice. CzAmt starts at 1000 to match the default amount.
     */
    private String  UsrAgent,UsrID,UsrKey,UsrName,UsrPwd,CzMobile="",CzAmt="1000",CzPrice="1|1|1|1|1",AvialBalance,Appkey,KzczType="0";     //UsrID用户的标识，AvialBalance用户可用资金
    /**
     * VisHeight is 0 before measuring, -1 while the timer polls, and the dropdown height once
     * measured. InputMobiType is 1 while the number field has focus, 0 after it loses focus, and
     * -1 before either.
     */
    private int VisHeight=0,InputMobiType=-1,SrvType=0,PriceIdx=0;
	Timer timer = new Timer();
    private boolean IsResize;

	
	/**
	 * Handles the history response. It is accepted only if it is a bare number or has a '|' past
	 * index 4, and the user's own name is appended if it is missing. The result is cached in
	 * history.mobi, so later launches skip the request.
	 */
	private void GetMobiBack(String BackHtml)
	{
		if (myfunctions.IsNumeric(BackHtml) || BackHtml.indexOf("|")>4)
		{
			String HisMobi=myfunctions.BothAdd(BackHtml,"|");
			if (!myfunctions.AbsInstr(HisMobi,UsrName,"|"))
			{
				HisMobi=HisMobi+UsrName+"|";
			}
			HistoryMobi=HisMobi;
			myfunctions.SaveToInsideFile(this,"history.mobi",HistoryMobi,false);
		}
		else
		{
			HistoryMobi=UsrName;
		}
		ShowHisMobi();
	}
	
	/**
	 * An empty cache triggers a request whose reply reaches GetMobiBack and then ShowHisMobi. Both
	 * paths therefore end in ShowHisMobi and the price fetch.
	 */
	private void GetHistory()
    {
        HistoryMobi=myfunctions.ReadInsideFile(this,"history.mobi");
		if (HistoryMobi.equals(""))
		{
			LinkSevr(2,"numbers/"+UsrID+".htm");
		}
		else
		{
			ShowHisMobi();
		}
    }
	
	private void ShowHisMobi()
	{
		// Keeps only numeric entries longer than 4 characters, formatted for display. For example,
		// "95912345|abc|12" keeps only the first entry.
		String[] HisMobiArr=HistoryMobi.split("\\|",-1);
		String CanUseMob="";
		for (int I=0;I<HisMobiArr.length;++I)
		{
			if (myfunctions.IsNumeric(HisMobiArr[I]) && HisMobiArr[I].length()>4)
			{
				if (!CanUseMob.equals(""))
				{
					CanUseMob=CanUseMob+"|";
				}
				CanUseMob=CanUseMob+myfunctions.FormatMobile(HisMobiArr[I]);
			}
		}
		if (!CanUseMob.equals(""))
		{
			String[] items=CanUseMob.split("\\|",-1);
			ArrayAdapter<String> ada=new ArrayAdapter<String>(this,R.layout.autocomplete, items);
			KzczMobi.setAdapter(ada);
			SetHisDrop();
		}
		// Runs even when no history is usable, so the price request always follows history
		// loading.
		GetPrice();
	}
	
	/**
	 * The dropdown needs focus, a measured height, and text found in HistoryMobi. An empty field
	 * always matches, because indexOf("") is 0.
	 */
	private void SetHisDrop()
	{
		if (InputMobiType==1 && VisHeight>0 && HistoryMobi.indexOf(KzczMobi.getText().toString())>-1)
		{
			KzczMobi.showDropDown();
		}
	}
	
	/**
	 * Polls every second after a 500 ms delay. Setting -1 lets GetKzczBack and BackActHome know
	 * the timer is still running.
	 */
	private void FindVisibleChg()
	{
		VisHeight=-1;
		TimerTask timetask = new TimerTask(){  
			@Override    
			public void run() {    
				CaxunVisible();      
			}    
		};    
		timer.schedule(timetask,500, 1000);  
	}
	
	protected void CaxunVisible() 
	{    
		runOnUiThread(new Runnable(){    
			@Override    
			public void run(){   
				Rect VisibleRect=myfunctions.GetVisibleRect(kzcz.this);
				// The keyboard counts as shown once the visible bottom sits more than 100 px above
				// the screen height. The timer is then cancelled; a cancelled java.util.Timer
				// cannot be rescheduled, so measuring happens once.
				if (VisibleRect.height()!=0)
				{
					int ScreenHeight=getResources().getDisplayMetrics().heightPixels;
					int VisibleButtom=VisibleRect.top+VisibleRect.height();
					if (ScreenHeight-VisibleButtom>100)
					{
						timer.cancel();
						// The dropdown fills the space between the number field's bottom and the
						// keyboard, less a 15dp margin. When the layout resized, the submit bar's
						// height is also removed.
						VisHeight=VisibleButtom-myfunctions.GetViewBottomY(KzczMobi)-myfunctions.DpToPx(kzcz.this,15);
                        if (IsResize)
                        {
                            VisHeight-=SubmitKzcz.getMeasuredHeight();
                        }
						KzczMobi.setDropDownHeight(VisHeight);
						KzczMobi.setDropDownWidth(myfunctions.GetScreenWidth(kzcz.this) - myfunctions.DpToPx(kzcz.this,30));
						SetHisDrop();
					}
				}
	        }    
		});    
	}
	
	

	
	@Override
	public void onBackPressed()
	{
		BackActHome();
	}

	@Override
	protected void onDestroy()
	{
		timer.cancel();
		super.onDestroy();
	}

	@Override  
    public void onWindowFocusChanged(boolean hasFocus)
	{  
        super.onWindowFocusChanged(hasFocus);  
        // Only the first focus gain with VisHeight still 0 starts polling. Once polling starts,
        // VisHeight is no longer 0, so later focus changes don't start it again.
        if(hasFocus && VisHeight==0)
		{  
			myfunctions.GetFocus(this,KzczMobi);
			FindVisibleChg();//定时查询可见高度
        }
    }
	
	/**
	 * Re-enables the submit button that GetPrice disabled. A changed price table is saved and the
	 * cost line is redrawn.
	 */
	private void GetPriceBack(String BackHtml)
	{
		thisapp.ShiFouMayClickA(this,SubmitKzcz,DoKzcz,true);
		String sta=myfunctions.GetXmlValue(BackHtml,"sta");
		if (sta.equals("0"))
		{
			String NewPrice=myfunctions.GetXmlValue(BackHtml,"pri");
			if (!NewPrice.equals(CzPrice))
			{
				CzPrice=NewPrice;
				thisapp.SaveSomeInfo(this,"CzPrice",CzPrice);
				ShowCurCzInfo();
			}
		}
	}
	
	/**
	 * Handles the order reply. Status "0" means success and carries the new balance in "aft". Any
	 * other status chooses an error message from the table by its number.
	 */
	private void GetKzczBack(String BackHtml)
	{
        if (VisHeight<0)  //结束查找可见高度的定时器
        {
            timer.cancel();
        }
		thisapp.ShiFouMayClickA(this,SubmitKzcz,DoKzcz,true);
		int ErrWordId=0;
		String KzczMemoText="",sta=myfunctions.GetXmlValue(BackHtml,"sta");
        TextView SuccMemo=(TextView)findViewById(R.id.KzczSuccMemo);
		if (sta.equals("0"))
		{
			AvialBalance=myfunctions.GetXmlValue(BackHtml,"aft");
            thisapp.SaveNewTuiSong(this,2,AvialBalance);
            KzczMemoText=getResources().getString(R.string.AppWord32)+getResources().getString(R.string.AppWord5N).replace("XXX",AvialBalance);
        	SuccMemo.setTextColor(0xFF03430D);
		}
		else
		{
        	SuccMemo.setTextColor(Color.RED);
			// 按返回的状态码取对应的错误提示
			int[] ErrWords={R.string.AppWord33,R.string.AppWord2M,R.string.AppWord0K,
					R.string.AppWord0L,R.string.AppWord1U,R.string.AppWord0U,R.string.AppWord0S,R.string.AppWord0P,
					R.string.AppWord1V,R.string.AppWord34,R.string.AppWord35,R.string.AppWord36,R.string.AppWord37,
					R.string.AppWord2F,R.string.AppWord38,R.string.AppWord6K,R.string.AppWord39,R.string.AppWord3A,
					R.string.AppWord3B,R.string.AppWord3D,R.string.AppWord3E,R.string.AppWord3F,R.string.AppWord3G,
					R.string.AppWord3H,R.string.AppWord3I,R.string.AppWord3J,R.string.AppWord3L,R.string.AppWord3M,
					R.string.AppWord3N,R.string.AppWord3O,R.string.AppWord3P,R.string.AppWord3R,R.string.AppWord3S};
			// An empty status maps to entry 0. For example, "3" selects AppWord0L.
			ErrWordId=ErrWords[sta.equals("")?0:Integer.parseInt(sta)];
	
			KzczMemoText=getResources().getString(R.string.AppWord11)+getResources().getString(ErrWordId)+getResources().getString(R.string.AppWord30)+getResources().getString(R.string.AppWord3T);
		}
        LinearLayout SubmitDoing=(LinearLayout)findViewById(R.id.BeforeKzcz);
        // Both the form and the pre-submit panel are hidden, so the result panel is the only thing
        // left on screen.
        SubmitDoing.setVisibility(View.GONE);
        SubmitKzcz.setVisibility(View.GONE);
		LinearLayout SubmitSucc=(LinearLayout)findViewById(R.id.KzczSucc);
        SubmitSucc.setVisibility(View.VISIBLE);
        SuccMemo.setText("　"+KzczMemoText);
	}
	
	private void LinkSevr(final int FromPos,final String urlext)
	{
		// Builds the URL from the kc_dir resource. The response is handed to JixGuoDo so the
		// handlers can touch views.
		final String OpenUrl ="https://"+getResources().getString(R.string.kc_dir)+"/"+urlext;
		new Thread(new Runnable(){public void run(){
				String BackHtml=myfunctions.ReadHttp(OpenUrl,8,"MM/SunnyMdqb/"+UsrAgent,"","");
				JixGuoDo(FromPos,BackHtml);
			}
		}).start();
	}
	
	private void JixGuoDo(final int FromPos,final String BackHtml)
	{
		runOnUiThread(new Runnable(){
			public void run(){
				// 2 means number history, 1 means order result, and 0 means price table.
				switch (FromPos)
				{
					case 2:
						GetMobiBack(BackHtml);
                        break;
					case 1:
						GetKzczBack(BackHtml);
                        break;
					case 0:
						GetPriceBack(BackHtml);
                        break;
				}
			}
        });
    }

	
	private void GetFatherData()
	{
		// Array order is UsrAgent, UsrKey, UsrID, UsrName, UsrPwd. The saved CzPrice replaces the
		// default only if one is stored.
		String[] SessionData=thisapp.GetSessionData(this,true,11);///传过来的数据{UsrAgent,UsrKey,UsrID,UsrName,UsrPwd};
		UsrAgent=SessionData[0];
		UsrKey=SessionData[1];
		UsrID=SessionData[2];
		UsrName=SessionData[3];
		UsrPwd=SessionData[4];
		AvialBalance=thisapp.GetAvialBalance();
		CzPrice=thisapp.ReadSomeInfo(this,"CzPrice",CzPrice);
        myfunctions.AutoGuangBiao(KzczMobi);
		PriceIdx=thisapp.StateChk(3);
        ShowCurCzInfo();
	}
	
	/**
	 * Writes back only when formatting changed the text. The setText call fires afterTextChanged
	 * again, and that second pass ends because the formatted text then equals the field.
	 */
	private void MobileChange()
	{
		String OldMobStr=KzczMobi.getText().toString();
		CzMobile=myfunctions.FormatMobile(OldMobStr);
		ShowCurCzInfo();
		if (!CzMobile.equals(OldMobStr))
		{
			KzczMobi.setText(CzMobile);
            myfunctions.AutoGuangBiao(KzczMobi);
		}
	}
	
	private void AmtChange()
	{
		CzAmt=InputCzAmt.getText().toString();
		ShowCurCzInfo();
	}
	
	/**
	 * SrvType 0 means the number is not recognised. Otherwise the cost is price times amount,
	 * rounded; for example, price 0.98 and amount 1000 give 980.
	 */
	private void ShowCurCzInfo()
	{
		String KzczMemoText;
		SrvType=myfunctions.MyanmarWhoisMob(CzMobile);
		if (SrvType==0)
		{
			KzczMemoText=getResources().getString(R.string.AppWord3U);
		}
		else
		{
			if (myfunctions.IsNumeric(CzAmt))
			{
				String Price=GetSrvPrice();
				KzczMemoText = getResources().getString(R.string.AppWord3V).replace("XXX",CzMobile.replaceAll(" ","")).replace("YYY",CzAmt).replace("ZZZ",String.valueOf(Math.round(Double.parseDouble(Price)*Double.parseDouble(CzAmt))));
			}
			else
			{
				KzczMemoText = getResources().getString(R.string.AppWordCD);
			}
		}
		KzczMemo.setText(KzczMemoText);
		KzczMemo.setTextColor(Color.BLACK);
	}
	
	/**
	 * Falls back to "1" when the group or entry is missing or not numeric. With the default
	 * "1|1|1|1|1", PriceIdx 0 and SrvType 2, it reads entry 1, which is "1". SrvType is 1-based,
	 * so the entry used is SrvType-1.
	 */
	private String GetSrvPrice()
	{
		String Price="1";
		String[] tempstr=CzPrice.split("#",-1);
		if (tempstr.length>PriceIdx)
		{
			tempstr=tempstr[PriceIdx].split("\\|",-1);
			if (tempstr.length>SrvType-1)
			{
				if (myfunctions.IsNumeric(tempstr[SrvType-1]))
				{
					Price=tempstr[SrvType-1];
				}
			}
		}
		return Price;
	}
	
	/**
	 * Disables the submit button until GetKzczBack re-enables it. Spaces are stripped so the sent
	 * number matches the one in the signature.
	 */
	private void BeginKzcz(String srcid)
	{
		thisapp.ShiFouMayClickA(this,SubmitKzcz,DoKzcz,false);
		String Price=GetSrvPrice();
        CzMobile=CzMobile.replaceAll(" ","");
        String NowTime =myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
		// The sgn digest covers the sent fields in this exact order, plus srcid, UsrAgent, Appkey
		// and UsrKey, which are not sent as parameters. Changing the order or the contents changes
		// the digest.
		LinkSevr(1,"order.asp?typ="+KzczType+"&uid="+myfunctions.UtfEncode(UsrID)+"&bal="+myfunctions.UtfEncode(AvialBalance)+"&mob="+myfunctions.UtfEncode(CzMobile)+"&amt="+myfunctions.UtfEncode(CzAmt)+"&pri="+myfunctions.UtfEncode(Price)+"&tim="+myfunctions.UtfEncode(NowTime)+"&sgn="+myfunctions.UtfEncode(myfunctions.GetMD5(KzczType+UsrID+AvialBalance+CzMobile+CzAmt+Price+NowTime+srcid+UsrAgent+Appkey+UsrKey)));
	}
	
	/**
	 * Disables submission while the price table is loading, so no order uses a stale price.
	 */
	private void GetPrice()
	{
		thisapp.ShiFouMayClickA(this,SubmitKzcz,DoKzcz,false);
		LinkSevr(0,"kzjg.asp");
	}
	
	/**
	 * Stops any running polling, then returns the possibly updated balance to the caller as
	 * RESULT_OK.
	 */
	private void BackActHome()
	{
		if (VisHeight<0)  //结束查找可见高度的定时器
		{
			timer.cancel();
		}
		Intent intent = new Intent(); 
		intent.putExtra("AvialBalance", AvialBalance);
		setResult(RESULT_OK,intent); 
		finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 12 matches the permission request made by the contacts button. On grant the contact
		// picker opens, and on denial a toast is shown.
		if (requestCode==12)
		{
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
			{
				myfunctions.LoadContact(kzcz.this);
			}
			else
			{
				thisapp.ToastMake(kzcz.this,getResources().getString(R.string.AppWord6L));
			}
		}
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
	
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 13 carries the picked contact. The loop keeps the last row's number, and dashes and
        // spaces are removed before the number fills the field, which fires MobileChange.
        if (requestCode ==13 && intent!=null)
		{   			
			Uri contactData = intent.getData();
			ContentResolver resolver = getContentResolver(); 
			String mobileNo=null;
			Cursor cursor = null;
			
			if (contactData !=null)
			{
				cursor = resolver.query(contactData, new String[] {ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null,null);
			} 
			while (cursor.moveToNext())
			{
				cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
				mobileNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
			}
			cursor.close(); 
			if (mobileNo !=null)
			{
				mobileNo=mobileNo.replaceAll("-"," ").replaceAll(" ","");
			}
			KzczMobi.setText(mobileNo);
        }
    }
	
	@Override
	public void onFocusChange (View v, boolean hasFocus)
	{
		// Tracks whether the number field is focused, because SetHisDrop shows the list only while
		// it is.
		if (hasFocus)
		{
			switch(v.getId())
			{
				case R.id.KzczMobi:
					InputMobiType=1;
					SetHisDrop();
                    break;
			}
		}
		else
		{
			switch(v.getId())
			{
				case R.id.KzczMobi:
					InputMobiType=0;
					break;
			}
		}
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // AutoKeyBoard sets the content view and returns a scale. A value above 1.99 marks a
        // resized layout, which CaxunVisible uses to subtract the submit bar.
        double ScaleH = myfunctions.AutoKeyBoard(this,R.layout.kzcz,1.99);
        IsResize=ScaleH>1.99;
        Appkey=getResources().getString(R.string.APPKEY);
        DoKzcz=(ImageButton) findViewById(R.id.DoKzcz);
        KzczMobi = (AutoCompleteTextView)findViewById(R.id.KzczMobi);
		KzczMemo = (TextView)findViewById(R.id.KzczMemo);
		
		AmtGrpA = (RadioGroup)findViewById(R.id.AmtGrpA);
		AmtGrpB = (RadioGroup)findViewById(R.id.AmtGrpB);
		AmtAA = (RadioButton)findViewById(R.id.AmtAA);
		AmtAB = (RadioButton)findViewById(R.id.AmtAB);
		AmtAC = (RadioButton)findViewById(R.id.AmtAC);
		AmtBA = (RadioButton)findViewById(R.id.AmtBA);
		AmtBB = (RadioButton)findViewById(R.id.AmtBB);
		AmtBC = (RadioButton)findViewById(R.id.AmtBC);
		SubmitKzcz = (LinearLayout)findViewById(R.id.SubmitKzcz);
       	TranPass = (EditText)findViewById(R.id.KzczPass);
		InputCzAmt = (EditText)findViewById(R.id.InputCzAmt);
		
		AmtAA.setOnCheckedChangeListener(this);
		AmtAB.setOnCheckedChangeListener(this);
		AmtAC.setOnCheckedChangeListener(this);
		AmtBA.setOnCheckedChangeListener(this);
		AmtBB.setOnCheckedChangeListener(this);
		AmtBC.setOnCheckedChangeListener(this);
		
		// Session data must load before GetHistory, because the history request uses UsrID and
		// UsrName.
		GetFatherData();
		GetHistory();
		
		thisapp.AutoFont(this);
		
		KzczMobi.addTextChangedListener(new TextWatcher()
		{     @Override 
            public void onTextChanged(CharSequence s, int start, int before, int count)
			{
            }      
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
            }      
			@Override
			public void afterTextChanged(Editable s)
			{  
				MobileChange();
            }     
		});
		
		InputCzAmt.addTextChangedListener(new TextWatcher()
		{    
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
            }      
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
            }      
			@Override
			public void afterTextChanged(Editable s)
			{  
				AmtChange();
            }     
		});
		
		KzczMobi.setOnFocusChangeListener(this);
		KzczMobi.setOnClickListener
		(
            new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					SetHisDrop();
                }
            }
		);
		
		Button KzczBack= (Button)findViewById(R.id.KzczBack);
		KzczBack.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BackActHome();
				}
			}
		);
		
		ImageButton ChoiceTxl=(ImageButton)findViewById(R.id.ChoiceTxl);
		ChoiceTxl.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (myfunctions.GetTempPower(kzcz.this,12))
					{
						myfunctions.LoadContact(kzcz.this);
					}
				}
			}
		);
		
		DoKzcz.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
    				// Re-reads the number directly, so the check does not depend on the formatting
    				// watcher having run.
    				CzMobile=KzczMobi.getText().toString();
                    CzMobile=CzMobile.replaceAll(" ","");
					SrvType=myfunctions.MyanmarWhoisMob(CzMobile);
					if (SrvType==0)
					{
						KzczMemo.setText(getResources().getString(R.string.AppWord3W));
						KzczMemo.setTextColor(Color.RED);
						myfunctions.GetFocus(kzcz.this,KzczMobi);
					}
					else
					{
						if (myfunctions.IsNumeric(CzAmt))
						{
							String Price=GetSrvPrice();
							// The balance must cover the same rounded cost that ShowCurCzInfo
							// displays.
							if (Long.parseLong(AvialBalance)<Math.round(Double.parseDouble(Price)*Double.parseDouble(CzAmt)))
							{
								KzczMemo.setText(getResources().getString(R.string.AppWord39));
								KzczMemo.setTextColor(Color.RED);
							}
							else///余额足够，提交到服务端
							{
								// Type "0" proves identity with the typed transaction password
								// hashed with UsrKey. Other types use the stored UsrPwd as srcid.
								if (KzczType.equals("0"))
								{
    								String MdTemp=TranPass.getText().toString();
									if (MdTemp.equals(""))
									{
										KzczMemo.setText(getResources().getString(R.string.AppWord3X));
										KzczMemo.setTextColor(Color.RED);
										myfunctions.GetFocus(kzcz.this,TranPass);
									}
									else
									{
										BeginKzcz(myfunctions.GetMD5(MdTemp+UsrKey));
									}
								}
								else
								{
									BeginKzcz(UsrPwd);
								}
							}
						}
						else
						{
							KzczMemo.setText(getResources().getString(R.string.AppWordCD));
							KzczMemo.setTextColor(Color.RED);
							myfunctions.GetFocus(kzcz.this,InputCzAmt);
						}
					}
				}
			}
		);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The two radio groups act as one: a check in either group clears the other.
		if (isChecked)
		{
			int CheckedID=buttonView.getId();
			switch (CheckedID)
			{
				case R.id.AmtAA:
				case R.id.AmtAB:
				case R.id.AmtAC:
   			        AmtGrpB.clearCheck();
					break;
				case R.id.AmtBA:
				case R.id.AmtBB:
				case R.id.AmtBC:
					AmtGrpA.clearCheck();
					break;
			}
			// AmtBC opens free entry. It hides itself, shows the input field and clears CzAmt, so
			// the cost line shows the enter-amount prompt until digits are typed.
			if (CheckedID==R.id.AmtBC)
			{
				AmtBC.setVisibility(View.GONE);
				InputCzAmt.setVisibility(View.VISIBLE);
				InputCzAmt.setText("");
				CzAmt="";
				myfunctions.GetFocus(this,InputCzAmt);
			}
			else
			{
				InputCzAmt.setVisibility(View.GONE);
				AmtBC.setVisibility(View.VISIBLE);
				// A preset amount is taken from the button's label text, so the labels must be
				// plain numbers.
				CzAmt=buttonView.getText().toString();
				if (KzczType.equals("0"))
				{
					myfunctions.GetFocus(this,TranPass);
				}
			}
			ShowCurCzInfo();
		}
    }
}
