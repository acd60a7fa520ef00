/*
 * Runs an in-app self-update through the system DownloadManager. The constructor splits a
 * three-field version reply. If a download is already recorded in stored settings, it checks that
 * download's status. If none is recorded, it offers an update, or failing that a
 * notification-permission prompt. DownLoadFile queues the package, saves "id|time" and registers a
 * completion receiver. Each completion broadcast and each resumed record goes through checkStatus,
 * which installs the package, keeps waiting, or removes the download and clears the stored record.
 */
package com.pridator.www;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DownloadUtils
{
    /**
     * -1 means no download is tracked; -2 marks an update offered because the second version field
     * is newer, where declining exits the process; any other value is a DownloadManager id.
     */
    private long DownloadId = -1;
    private Context mContext;
    /**
     * StartReceived lets checkStatus register the receiver only once and unregister it only if
     * registered; OpenPowerSet is passed to CanInstall; DirectDown skips the confirmation dialog.
     */
    private boolean StartReceived = false, OpenPowerSet = true, DirectDown = false;
    /**
     * DownTime uses the same pattern and zone as checkStatus, because the two strings are parsed
     * and subtracted to expire stale downloads.
     */
    private String ApkFilePath, DownTime;
    private File ApkFile;
    private Uri ApkUri;
    private DownloadManager downloadManager;
    /**
     * Any download-complete broadcast rechecks this object's DownloadId; the intent's own id is
     * not read.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            checkStatus();
        }
    };

    /**
     * Any field count other than three leaves the object inert with no context. Example:
     * "0.2.A|0.1.Q|1" has a first field greater than "0.1.Q", so with no stored record UpChoice
     * shows the dialog and DownloadId stays -1.
     */
    public DownloadUtils(Context context, String ResultMsg)
    {
        // The limit of -1 keeps trailing empty fields, so "a|b|" still counts as three fields.
        String VerInfo[] = ResultMsg.split("\\|", -1);
        if (VerInfo.length == 3)
        {
            mContext = context;
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            ApkFilePath = mContext.getExternalFilesDir("download").getAbsolutePath() + "/MapleWallet.apk";
            ApkFile = new File(ApkFilePath);
            ApkUri = Uri.fromFile(ApkFile);
            String DownloadInfo = thisapp.ReadSomeInfo(mContext, "DownloadId", "");
            // An empty or malformed record fails the length or numeric check and is ignored. For
            // example, "" splits to one element.
            String[] DownloadArr = DownloadInfo.split("\\|", -1);
            if (DownloadArr.length == 2)
            {
                if (DownloadArr[0].length() > 0 && myfunctions.IsNumeric(DownloadArr[0]))
                {
                    DownloadId = Long.parseLong(DownloadArr[0]);
                    DownTime = DownloadArr[1];
                    // A third field of "0" turns off OpenPowerSet for the resumed install; "2",
                    // checked below, turns on direct download instead.
                    if (VerInfo[2].equals("0"))
                    {
                        OpenPowerSet = false;
                    }
                    // checkStatus may remove the download, but it leaves DownloadId unchanged, so
                    // a found record always skips the prompts below.
                    checkStatus();
                }
            }
            if (DownloadId == -1)
            {
                if (VerInfo[2].equals("2"))
                {
                    DirectDown = true;
                }
                // The comparison is plain string order, character by character. A newer second
                // field makes the update one whose refusal exits; a newer first field only offers
                // the update; if neither is newer, the code falls through to the notification
                // check.
                if (VerInfo[1].compareTo("0.1.Q") > 0)
                {
                    DownloadId = -2;
                    UpChoice();//Update Choice
                }
                else if (VerInfo[0].compareTo("0.1.Q") > 0)
                {
                    UpChoice();//Update Choice
                }
                else
                {
                    if (!myfunctions.checkNotifySetting(mContext))
                    {
                        NoticeChoice();//notification access Choice
                    }
                }
            }
        }
    }

    private void Thanks()
    {
        if (DownloadId == -2)
        {
            System.exit(0);
        }
    }

    private void DownLoadFile()
    {
        if (ApkFile.exists())
        {
            ApkFile.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mContext.getResources().getString(R.string.UpDateUrl)));
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("Maple Wallet Updating...");
        request.setDescription("Downloading the latest version...");
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationUri(ApkUri);
        request.setVisibleInDownloadsUi(true);
        // The id and time are saved together so that a later construction can resume tracking this
        // download.
        DownloadId = downloadManager.enqueue(request);
        DownTime = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
        thisapp.SaveSomeInfo(mContext, "DownloadId", String.valueOf(DownloadId) + "|" + DownTime);
        StartReceive();
        thisapp.ToastMake(mContext, mContext.getResources().getString(R.string.AppWordFC));
    }

    /**
     * Returns false only when installing is permitted but the file is missing or fails the package
     * check. Returning true when CanInstall refuses keeps the download and its stored record.
     */
    private boolean InstallAPK()
    {
        boolean flag = true;
        if (myfunctions.CanInstall(mContext, OpenPowerSet))
        {
            flag = false;
            if (downloadManager.getUriForDownloadedFile(DownloadId) != null)
            {
                // The GetApkInfo result is read as "package|version". The version must compare
                // greater than "0.1.Q", the same string rule the constructor uses.
                String result = myfunctions.GetApkInfo(mContext, ApkFilePath);
                String[] apk = result.split("\\|", -1);
                if (apk.length == 2)
                {
                    if (apk[0].equals("com.pridator.www") && apk[1].compareTo("0.1.Q") > 0)
                    {
                        flag = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            ApkUri = FileProvider.getUriForFile(mContext, "com.pridator.center.fileprovider", ApkFile);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setDataAndType(ApkUri, "application/vnd.android.package-archive");
                        mContext.startActivity(intent);
                    }
                }
            }
        }
        return flag;
    }

    private void StartReceive()
    {
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        StartReceived = true;
    }

    /**
     * AllowClose unregisters the receiver. DelDown removes the download and clears the stored
     * record.
     */
    private void checkStatus()
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(DownloadId);
        Cursor cursor = downloadManager.query(query);
        boolean AllowClose = false, DelDown = false;
        // A missing row means DownloadManager no longer knows the id, and is handled like a
        // failure.
        if (cursor.moveToFirst())
        {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status)
            {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    String NowStr = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
                    long now = myfunctions.StrToDate(NowStr).getTime();
                    long down = myfunctions.StrToDate(DownTime).getTime();
                    // A download still in progress an hour after DownTime is abandoned. For
                    // example, started at 10:00:00 and checked at 11:00:05 gives 3605000 ms, which
                    // is at least 3600000, so it is removed. A younger download gets the receiver
                    // registered if it is not already, which covers a download resumed from
                    // storage.
                    if (Math.abs(now - down) >= 3600000)//60*60*1000
                    {
                        AllowClose = true;
                        DelDown = true;
                    }
                    else
                    if(!StartReceived)
                    {
                        StartReceive();
                    }
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    AllowClose = true;
                    // A successful download is kept while the install is launched or not yet
                    // permitted. It is removed when the file is absent or fails the package check.
                    if (InstallAPK())
                    {
                        DelDown = false;
                    }
                    else
                    {
                        DelDown = true;
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                default:
                    AllowClose = true;
                    DelDown = true;
                    break;
            }
        }
        else
        {
            AllowClose = true;
            DelDown = true;
        }
        cursor.close();
        if (AllowClose && StartReceived)
        {
            mContext.unregisterReceiver(receiver);
        }
        if (DelDown)
        {
            downloadManager.remove(DownloadId);
            thisapp.SaveSomeInfo(mContext, "DownloadId", "");
        }
    }

    /**
     * With DirectDown the dialog is skipped. Otherwise "Later" calls Thanks, which exits only when
     * DownloadId is -2.
     */
    private void UpChoice()
    {
        if (DirectDown)
        {
            DownLoadFile();//Update
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.drawable.msg);
            builder.setTitle("Upgraded immediately?");
            builder.setMessage("\u3000Discover the new version, please update it in time to enjoy better service, and you need to allow \"Maple Wallet\" to be installed from unknown sources so that I can finish it.");
            builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    DownLoadFile();//Update
                }
            });
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Thanks();
                }
            });
            builder.show();
        }
    }

    /**
     * Reached only when neither version field is newer and the notification check fails. "Later"
     * just dismisses the dialog.
     */
    private void NoticeChoice()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.msg);
        builder.setTitle("Notification permission?");
        builder.setMessage("\u3000Please open the notification authority of \"Maple Wallet\" so that you can receive important notifications.");
        builder.setPositiveButton("Open", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                myfunctions.OpenOnePower(mContext, 14);//POWER_notification
            }
        });
        builder.setNegativeButton("Later", null);
        builder.show();
    }
}
