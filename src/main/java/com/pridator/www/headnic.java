/*
 * Lets the user pick a new avatar from the gallery and edit the nickname, then saves either change
 * to the server. Tapping the image checks permission request 18 and opens a content picker with
 * request 19; the picked image is cropped into the ImageView and sets HeadNew. Xxsj validates the
 * input, writes the displayed image to HeadPath, and posts a signed request on a worker thread.
 * That request is a file upload when the image changed, and a query that updates only the nickname
 * otherwise. UpSucc is set on that thread and read on the UI thread, and after a success the next
 * tap on the save button returns to the caller.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class headnic extends Activity implements View.OnClickListener {

	private String UsrAgent;
	private String UsrKey;
	private String UsrID;
    private String UsrPwd;
	private String Appkey;
	private String Hjzt;

	private Button SaveHead;
	private ImageView MyHead;
	private EditText NewNick;
	private titlearea HeadMemo;

    private String NickStr;
	private String OldNick;
    private String HeadPath;
    private boolean UpSucc;

	/**
	 * State flag 1 read from thisapp; a value of 1 allows a nickname-only save without a new
	 * image.
	 */
	private int Headed;

	/**
	 * Set once a picked image is shown; it decides between the upload and the nickname-only
	 * request.
	 */
	private boolean HeadNew = false;

    private void SelectImage(){
        Intent getalbum = new Intent();
        getalbum.setAction(Intent.ACTION_GET_CONTENT);
        getalbum.setType("image/*");
        // Request code 19 is matched in onActivityResult.
        startActivityForResult(getalbum,19);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 18 is the code passed to GetTempPower when the image is tapped. A grant opens the
		// picker, and a denial only shows a message.
		if (requestCode == 18){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){ 
				SelectImage();
			}else{
				thisapp.ToastMake(this,getResources().getString(R.string.AppWordD8));
			} 
		}
	}

	private void ShowNewHead(Intent data){
		Uri uri = data.getData();
		// The centre crop runs first, then the corners are rounded with radius 30.
		RoundedCorners roundedCorners= new RoundedCorners(30);//30是弧度，可以按须更改
		CenterCrop centerCrop = new CenterCrop();
		MultiTransformation multi = new MultiTransformation(centerCrop, roundedCorners);
		RequestOptions requestOptions = RequestOptions.bitmapTransform(multi);
		Glide.with(this)
				.load(uri)
				.apply(requestOptions)
				.into(MyHead);
		// Marks the avatar as changed, so Xxsj accepts a save without a nickname change and takes
		// the upload path.
		HeadNew = true;
	}

	private void Xxsj(){
		// After a successful save, the next press of the button returns to the caller with
		// "HeadUped".
		if (UpSucc){
			myfunctions.BackFather(this,"HeadUped");
		}else{
			// Without a new image, saving is allowed only when state flag 1 equals 1.
			if (HeadNew || Headed == 1){
				NickStr = NewNick.getText().toString();
				if (NickStr.equals("")){
					myfunctions.GetFocus(this,NewNick);
					HeadMemo.setTitle(getResources().getString(R.string.AppWordCP));
				}else{
					// An unchanged nickname is rejected unless a new image was picked.
					if (OldNick.equals(NickStr) && !HeadNew){
						myfunctions.GetFocus(this,NewNick);
						HeadMemo.setTitle(getResources().getString(R.string.AppWordCQ));
					}else{
                        // Writes the ImageView's current image to HeadPath as WEBP with factor
                        // 0.5. If this fails, nothing further happens and the button stays
                        // enabled.
                        boolean FaceToSuc = myfunctions.FaceToFile(MyHead,HeadPath, 0.5f, Bitmap.CompressFormat.WEBP);
                        if (FaceToSuc){//头像转换成功
							thisapp.DisButton(SaveHead);
                            myfunctions.LostFocus(this,NewNick);
                            HeadMemo.setTitle(getResources().getString(R.string.AppWord8S));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UpSucc = false;
                                    String JyShiJian = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss","GMT+6:30");
                                    // Agent "a/b", user "7", nick "N" and time "T" give
                                    // "a|b|7|N|T". The next step appends "|" and the MD5 of
                                    // "ab7NT" followed by the password and app key.
                                    String SignString = UsrAgent.replaceAll("/","|")+"|"+UsrID+"|"+NickStr+"|"+JyShiJian;
                                    SignString += "|"+myfunctions.GetMD5(SignString.replaceAll("\\|","")+UsrPwd+Appkey);
                                    String JixGuo;
                                    // A new image is sent as a file upload from HeadPath with the
                                    // sign string and argument 60. Otherwise the URL-encoded sign
                                    // string goes in the WithData query with argument 6.
                                    if (HeadNew){
                                        JixGuo = myfunctions.ReadHttp("http://head.upload-host.example:82/upload.asp",60,"",HeadPath,SignString);
                                    }else{
                                        SignString = myfunctions.UtfEncode(SignString);
                                        JixGuo = myfunctions.ReadHttp("https://"+getResources().getString(R.string.site_domain)+"/apia/xxsj.asp?WithData="+SignString,6,"","","");
                                    }

                                    // Success is judged only by the literal "<sta>0</sta>" in the
                                    // reply.
                                    if (JixGuo.contains("<sta>0</sta>")){
                                        UpSucc = true;
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
											// Re-enables the button in both outcomes. On success
											// it also updates state flag 1 and the stored nickname
											// locally.
											thisapp.EnableAButton(SaveHead);
											if (UpSucc){
												thisapp.ChgState(headnic.this,1);
												thisapp.SaveNormalInfo(headnic.this,3,NickStr);
												HeadMemo.setTitle(getResources().getString(R.string.AppWordCR));
												SaveHead.setText(getResources().getString(R.string.AppWord43));
                                            }else{
                                                HeadMemo.setTitle(getResources().getString(R.string.AppWordCS));
												SaveHead.setText(getResources().getString(R.string.AppWord2T));
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
					}
				}
			}else{
				HeadMemo.setTitle(getResources().getString(R.string.AppWordD7));
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myfunctions.AutoKeyBoard(this,R.layout.upload,1.77);
        thisapp.AutoFont(this);

		// Indexes 0, 1, 2 and 4 of the session data are read.
		String[] ProInfo = thisapp.GetSessionData();
		UsrAgent = ProInfo[0];
		UsrKey = ProInfo[1];
		UsrID = ProInfo[2];
        UsrPwd = ProInfo[4];
		Appkey = getResources().getString(R.string.APPKEY);

		SaveHead = findViewById(R.id.SaveHead);
		MyHead = findViewById(R.id.MyHead);
		NewNick = findViewById(R.id.NewNick);
		HeadMemo = findViewById(R.id.HeadMemo);

		Headed = thisapp.StateChk(1);

		String[] NormalInfo = thisapp.GetNormalInfo();
		Hjzt = NormalInfo[2];
		OldNick = NormalInfo[3];

		NewNick.setText(OldNick);

		MyHead.setOnClickListener(this);
		SaveHead.setOnClickListener(this);

		// LoadHeadLogo returns the path that Xxsj later writes the displayed image to.
		HeadPath = thisapp.LoadHeadLogo(this,MyHead,UsrID,false);

		myfunctions.GetFocus(this,NewNick);

    }

	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.SaveHead:
				Xxsj();
				break;
			case R.id.MyHead:
				if (myfunctions.GetTempPower(this,18)){
				    SelectImage();
				}
				break;
			default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 19){
			ShowNewHead(data);
		}
	}
}
