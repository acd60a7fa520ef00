/*
 * Runs a camera barcode scan screen built on the ZXing embedded scanner and handles the phone's
 * torch. onCreate sets up the scan view and its two buttons, then starts a single decode through a
 * CaptureManager. Each lifecycle, permission and state-saving callback is passed on to that
 * manager, which returns the decoded result to the caller. Tapping the torch button asks the scan
 * view to change the torch. The view then calls onTorchOn or onTorchOff, and those callbacks
 * update IsLightOn and the button icon. Pressing back returns RESULT_OK with a UserAbort extra
 * instead of a scan result.
 */
package com.pridator.www;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Implements TorchListener so the scan view reports each torch change back here; those callbacks,
 * not the click handler, keep IsLightOn and the switch icon in step with the real torch.
 */
public class scanewm extends AppCompatActivity implements DecoratedBarcodeView.TorchListener
{
    private DecoratedBarcodeView ScanArea;
    private CaptureManager SunnyCapture;
    private Drawable LeftDraw;
    /**
     * HasLight is set once in onCreate from the device feature list, while IsLightOn changes only
     * inside onTorchOn and onTorchOff.
     */
    private boolean HasLight = false, IsLightOn = false;
    private TextView SwitchLight;
    /**
     * Pixel size taken once from myfunctions.SpToPx for 22 sp and reused as the icon height for
     * the gallery button and both torch icons.
     */
    private int FontHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //-------------------------------------
        setContentView(R.layout.scanone);
        //-------------------------------------
        //生成Drawable
        TextView ScanFromXC = (TextView) findViewById(R.id.SunnyScanXC);
        //------------------------------------
        SwitchLight = (TextView) findViewById(R.id.SunnySdtSwitch);
        //------------------------------------
        FontHeight = myfunctions.SpToPx(this, 22);
        LeftDraw = getResources().getDrawable(R.drawable.xiangche);
        // setCompoundDrawables draws a drawable at the bounds it already has, so bounds are set
        // first to a FontHeight square or the icon would not show at the intended size.
        LeftDraw.setBounds(0, 0, FontHeight, FontHeight);
        // The icon goes in the second (top) slot, so it sits above the button text.
        ScanFromXC.setCompoundDrawables(null, LeftDraw, null, null);
        //------------------------------------
        ScanFromXC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ScanFromXC();
            }
        });
        //------------------------------------
        SwitchLight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SdtSwitch();
            }
        });
        //------------------------------------
        ScanArea = (DecoratedBarcodeView) findViewById(R.id.SunnyScanWindow);
        // The listener is registered before the torch is switched off below, so the view can
        // report that change through onTorchOff.
        ScanArea.setTorchListener(this);
        //------------------------------------
        //判断是否支持闪光灯
        HasLight = HasFlash();
        //如果支持闪光灯，则立刻关闭闪光灯
        if (HasLight) ScanArea.setTorchOff();
        //------------------------------------
        SunnyCapture = new CaptureManager(this, ScanArea);
        // initializeFromIntent reads the scan options from the launching intent and any saved
        // state; decode must follow it to start the single scan whose result the manager returns.
        SunnyCapture.initializeFromIntent(getIntent(), savedInstanceState);
        SunnyCapture.decode();
        //------------------------------------
        //根据机型，判断是否需要加大字号
        thisapp.AutoFont(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //-------------------------------------
        SunnyCapture.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        //-------------------------------------
        SunnyCapture.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //-------------------------------------
        SunnyCapture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        //-------------------------------------
        SunnyCapture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        SunnyCapture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The scan view gets each key first, and the activity's default key handling runs only
        // when the view returns false.
        return ScanArea.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTorchOn()
    {
        IsLightOn = true;
        //----------------------------------
        LeftDraw = getResources().getDrawable(R.drawable.sdton);
        // The torch icon is narrower than it is tall: with FontHeight 66 px the bounds become 42
        // by 66, because 66 * 0.64 = 42.24 is truncated by the int cast.
        LeftDraw.setBounds(0, 0, (int) (FontHeight * 0.64), FontHeight);
        SwitchLight.setCompoundDrawables(null, LeftDraw, null, null);
        SwitchLight.setTextColor(Color.YELLOW);
    }

    @Override
    public void onTorchOff()
    {
        IsLightOn = false;
        //----------------------------------
        LeftDraw = getResources().getDrawable(R.drawable.sdtoff);
        LeftDraw.setBounds(0, 0, (int) (FontHeight * 0.64), FontHeight);
        SwitchLight.setCompoundDrawables(null, LeftDraw, null, null);
        SwitchLight.setTextColor(Color.WHITE);
    }

    /**
     * super is not called, so back never finishes the screen with the default result; TempAbort
     * sets the abort result and finishes instead.
     */
    @Override
    public void onBackPressed()
    {
        //-------------------------------------
        TempAbort();
    }

    /**
     * 判断是否有闪光灯
     */
    private boolean HasFlash()
    {
        // Asks the package manager whether the device declares the camera flash feature.
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * 开关闪光灯
     */
    public void SdtSwitch()
    {
        // Does nothing on devices without a flash; otherwise it asks for the opposite of the state
        // last reported through the torch callbacks.
        if (HasLight) {
            if (IsLightOn) ScanArea.setTorchOff();
            else ScanArea.setTorchOn();
        }
    }

    /**
     * 用户中止扫描
     */
    public void TempAbort()
    {
        //判断是否支持闪光灯
        if (HasLight) {
            // Turns the torch off before leaving the screen when it is on.
            if (IsLightOn) ScanArea.setTorchOff();
        }
        //-------------------
        Intent MyIntent = new Intent();
        // The result code is still RESULT_OK, so the caller must check for the UserAbort extra to
        // tell an abort from a scan result.
        MyIntent.putExtra("UserAbort", "Aborted");
        //---------------------
        setResult(RESULT_OK, MyIntent);
        finish();
    }

    /**
     * 从相册中识别
     */
    public void ScanFromXC()
    {
        // No image is read from the gallery here; the tap only calls thisapp.SorryWait.
        thisapp.SorryWait(this);
    }
}
