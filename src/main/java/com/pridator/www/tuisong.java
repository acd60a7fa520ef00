/*
 * Background service that polls a message server every 15 seconds, turns each returned message
 * line into a system notification, and acknowledges the batch before it polls again.
 * onStartCommand fills the session fields and the message host, and the timer started in onCreate
 * runs FindMsg on a new thread. LinkSevr fetches a URL on another thread, and JixGuoDo hands the
 * reply to a third thread, with code 0 for a message list and 1 for an acknowledgement. EndMsgId
 * is shared by these threads and holds the id of the last message shown. While it is non-empty, no
 * new fetch is made.
 */
package com.pridator.www;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

public class tuisong  extends Service {
    private String UsrID = "";
    private String UsrPwd;
    private String UsrAgent;
    private String UsrKey;
    private String EndMsgId = "";
    private String MsgCenter;
    /**
     * Runs the blocking ReadHttp on its own thread and passes the body on to JixGuoDo, keeping
     * FromPos so the reply reaches the right handler.
     */
    private void LinkSevr(final int FromPos,final String LinkUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String BackHtml=myfunctions.ReadHttp(LinkUrl,8,"MM/SunnyMdqb/"+UsrAgent,"","");
                JixGuoDo(FromPos,BackHtml);
            }
        }).start();
    }
    /**
     * Puts NewMobi at the front of the "|"-wrapped list in history.mobi, e.g. "|A|B|" plus C
     * becomes "|C|A|B|". Nothing is written if the file holds no "|" at all, or if
     * myfunctions.AbsInstr reports NewMobi is already there.
     */
    private void AddToHistoryMobi(String NewMobi) {
        String HistoryData=myfunctions.ReadInsideFile(this,"history.mobi");
        int Pos=HistoryData.indexOf("|");
        if(Pos>-1) {
            if (!myfunctions.AbsInstr(HistoryData,NewMobi,"|")) {
                int Pos2=HistoryData.lastIndexOf("|");
                NewMobi="|"+NewMobi+HistoryData.substring(Pos,Pos2+1);
                myfunctions.SaveToInsideFile(this,"history.mobi",NewMobi,false);
            }
        }
    }
    /**
     * Expects the seven tab fields of one message line: [0] type, [1] text, [2] message id, [3]
     * icon key, [4] extra data, [6] title. It updates the shared counters in ServiceData, posts a
     * notification and records the message id as EndMsgId.
     */
    private void ShowOneNotice(String[] JieShou) {
        String[] ServiceData=thisapp.GetNewTuiSong();
        // ServiceData[0] counts messages received, and its value becomes the launcher badge count
        // below.
        int HavePickUp=Integer.valueOf(ServiceData[0])+1;
        ServiceData[0]=String.valueOf(HavePickUp);
        Intent lauchIntent=new Intent(this,servicemsg.class);
        PendingIntent LauchPt=PendingIntent.getActivity(this,0,lauchIntent,0);
        NotificationManager notifyMgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder PopMsg=new NotificationCompat.Builder(this,"PridaTor");
        // Pipes in the text are replaced with spaces before it is shown.
        JieShou[1]=JieShou[1].replaceAll("\\|"," ");
        PopMsg.setTicker(JieShou[1]);
        if(JieShou[0].equals("3")) {
            JieShou[6]="From: "+JieShou[6];
        }
        PopMsg.setContentTitle(JieShou[6]);
        PopMsg.setContentText(JieShou[1]);
        switch ( JieShou[0]) {
            case "0":
                // For type 0, field 4 is "amount/balance". For example, "50/1200" stores "1200" in
                // ServiceData[2] and shows the subtext "Account: +50 / Balance: 1200". A leading
                // "-" is kept as the sign.
                ServiceData[2]=JieShou[4].substring(JieShou[4].indexOf("/")+1);
                if(!JieShou[4].startsWith("-")) {
                    JieShou[4]="+" + JieShou[4];                    
                }
                JieShou[4]="Account: "+JieShou[4].replace("/"," / Balance: ");
                PopMsg.setSubText(JieShou[4]);
                break;
            case "1":
                // Only type-1 extras that start with "5/" are added to the history list, without
                // that prefix.
                if(JieShou[4].startsWith("5/")) {
                    AddToHistoryMobi(JieShou[4].substring(2));
                }
                break;
        }
        ServiceData[3]=JieShou[1];
        PopMsg.setSmallIcon(thisapp.GetNotifyIco(JieShou[3]));
        PopMsg.setDefaults(Notification.DEFAULT_ALL);
        PopMsg.setContentIntent(LauchPt);
        Notification Result=PopMsg.build();
        // ServiceData[1] is used as the notification id and then incremented, so each message gets
        // its own notification instead of replacing the previous one.
        notifyMgr.notify(Integer.valueOf(ServiceData[1]),Result);
        ServiceData[1]=String.valueOf(Integer.valueOf(ServiceData[1])+1);
        // The four counters are stored back as one tab-joined string, which GetMsgBack later saves
        // under "ServiceData".
        sharedata.ServiceData=ServiceData[0]+"\t"+ServiceData[1]+"\t"+ServiceData[2]+"\t"+ServiceData[3];
        ShortcutBadger.applyCount(this,Integer.valueOf(ServiceData[0]));
        // Lines are handled in order, so after a batch this holds the id of the last line shown.
        EndMsgId=JieShou[2];
    }

     private Timer timer;
     private void StartFind() {
         timer=new Timer();
         TimerTask task=new TimerTask() {
             @Override
             public void run() {
                 OneFind();
             }
         };
         // The first poll runs 15 seconds after start, then every 15 seconds until onDestroy
         // cancels the timer.
         timer.schedule(task, 15000,15000);
     }
     protected void OneFind() {
         new Thread(new Runnable() {
             @Override
             public void run() {
                 FindMsg();
             }
         }).start();
     }
    private void JixGuoDo(final int FromPos,final String BackHtml) {

        /*
         * 0: 获取新消息接口返回；
         * 1: 消息传送确认接口返回；
         * */
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (FromPos) {
                    case 0:
                        GetMsgBack(BackHtml);
                        break;
                    case 1:
                        MoveMsgBack(BackHtml);
                        break;
                }
            }
        }).start();
    }

    private void GetMsgBack(String BackXml) {
        if (EndMsgId.equals("")) {//如果还没有播放新消息，则继续播放
            String[] SplitA=BackXml.split("\\r\\n",-1);//防止该段末尾有多余的换行或空格，而且不用作trim，以防末尾不是换行符而是空格等无效字符。
            for(int i=0;i<SplitA.length;i++) {
                String[] SplitB = SplitA[i].split("\t", -1);
                int GetZdc=SplitB.length;
                // Only lines with exactly seven tab fields become notices. Empty lines kept by the
                // -1 split have a single field, so they are skipped.
                if(GetZdc==7) {
                    ShowOneNotice(SplitB);
                }
            }
            // MoveMsg returns false only when a notice left a non-empty EndMsgId. At that moment
            // it also sends the acknowledgement, so the reply is saved, the counters are persisted
            // and the sound plays only for batches that produced notices.
            if(!MoveMsg()) {
                myfunctions.SaveToInsideFile(this, "unread.msg", BackXml, true);
                thisapp.SaveSomeInfo(this,"ServiceData",sharedata.ServiceData);
                PlayNotify();//新消息成功下载写入本地文件后，才提示。
            }
        }
    }
    private void PlayNotify() {
        Uri sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone mRingtone=RingtoneManager.getRingtone(getApplicationContext(),sound);
        mRingtone.play();
    }
    private void MoveMsgBack(String BackXml) {
        // Any non-empty sta clears EndMsgId, whatever its value, so the next tick fetches new
        // messages. An empty sta keeps the id, and FindMsg's next call to MoveMsg sends the
        // acknowledgement again.
        String BackKey=myfunctions.GetXmlValue(BackXml,"sta");
        if(BackKey.equals("")) {
            return;
        }
        EndMsgId="";
    }

    private void FindMsg() {
        // UsrID starts as "", so timer ticks do nothing until onStartCommand has loaded a
        // 9-character id.
        if(UsrID.length()==9) {
            // When an acknowledgement is still pending, this tick resends it instead of fetching
            // messages.
            if (MoveMsg()) {
                // The rnd value from SecondNow makes each poll URL differ from the last one.
                String OpenUrl = MsgCenter + "xxts/" + UsrID + ".htm?rnd=" + myfunctions.SecondNow();
                LinkSevr(0,OpenUrl);
            }
        }
    }
    private boolean MoveMsg() {
        if(EndMsgId.equals("")) {
            return true;
        }
        // The acknowledgement names the last shown message id, UTF-encoded for the query string.
        String OpenUrl=MsgCenter+"apia/know.asp?uid="+UsrID+"&end="+myfunctions.UtfEncode(EndMsgId)+"&rnd="+myfunctions.SecondNow();
        LinkSevr(1,OpenUrl);
        return false;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        StartFind();
    }
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        String[] UsrSession=thisapp.GetSessionData();
        UsrAgent = UsrSession[0];
        UsrKey= UsrSession[1];
        UsrID = UsrSession[2];
        UsrPwd=UsrSession[4];
        // The message host comes from session field 6 and is reached over plain http.
        MsgCenter="http://"+UsrSession[6]+"/";
        return super.onStartCommand(intent,flags,startId);
    }
    @Override
    public void onDestroy() {
        // The timer is created in onCreate, so it exists here.
        timer.cancel();
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
