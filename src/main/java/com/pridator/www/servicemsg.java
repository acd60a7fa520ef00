/*
 * Shows stored messages from two local files and lets the user open a conversation with one party
 * and send replies to a server. ShowMsg runs at start. It reads unread.msg and readed.msg, whose
 * lines are tab-separated with field 0 the type, field 2 the message id and field 4 the party id.
 * It lists each id once, newest first, and folds the unread lines into readed.msg. Tapping an item
 * reads a "type-id" string from the row and then opens the detail page, shows that party's thread
 * through ShowLt, or copies the message. Sending a reply goes HuiFu → LinkSevr on a worker thread
 * → JixGuoDo on the UI thread → HuiFuBack, which reads the status, records the sent text and
 * redraws the thread. DuiFangId, DuiFangName and MsgText are shared across that chain: the item
 * click sets the first two and HuiFu sets MsgText before the reply arrives.
 */
package com.pridator.www;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class servicemsg extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private ListView MsgList;
    private TextView MsgMemo;
    private Button RefrshLt;
    private Button SubHuiFu;
    private EditText HuiMsg;
    /**
     * Filled in onCreate from session slots 0, 1, 2 and 4 and from string resources; UsrPwd and
     * Appkey go only into the MD5 signature, never into the URL itself.
     */
    private String UsrAgent, UsrKey, UsrID, UsrPwd, MsgCenter, Appkey;

    /**
     * Moves the server reply onto the UI thread, because HuiFuBack changes views; FromPos picks
     * the handler, and any value other than 0 is dropped.
     */
    private void JixGuoDo(final int FromPos, final String BackHtml)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (FromPos) {
                    case 0:
                        HuiFuBack(BackHtml);
                        break;
                }
            }
        });
    }

    /**
     * Runs the blocking ReadHttp call on a new thread so the UI thread does not wait; its response
     * text goes to JixGuoDo with the same FromPos.
     */
    private void LinkSevr(final int FromPos, final String LinkUrl)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                JixGuoDo(FromPos, myfunctions.ReadHttp(LinkUrl, 8, "MM/SunnyMdqb/" + UsrAgent, "", ""));
            }
        }).start();
    }

    private void HuiFuBack(String JixGuo)
    {
        // The send button is re-enabled before the reply is examined, so it works again after both
        // success and failure.
        SubHuiFu.setEnabled(true);
        SubHuiFu.setTextColor(Color.BLACK);
        SubHuiFu.setBackgroundResource(R.drawable.b);
        //------------------------------
        String sta = myfunctions.GetXmlValue(JixGuo, "sta");
        // A sta value of "0" in the reply XML is the only success case.
        if (sta.equals("0")) {
            // On success the sent text is saved to unread.msg as a seven-field type-6 line: the
            // HaoMiaoNow value in field 2 is the id ShowMsg de-duplicates on, and "-" plus
            // DuiFangId in field 4 lets ShowLt match it. ShowLt then redraws the thread with the
            // new line.
            HuiMsg.setText("");
            //更新未读消息文件
            myfunctions.SaveToInsideFile(this, "unread.msg", "6\t" + MsgText + "\t" + myfunctions.HaoMiaoNow() + "\t12\t-" + DuiFangId + "\t" + myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30") + "\t" + DuiFangName, true);
            //------------------------------
            ShowLt();
            //------------------------------
            Toast.makeText(this, getResources().getString(R.string.AppWordBM), Toast.LENGTH_LONG).show();
        } else {
            int ErrIdx;
            // An empty sta, for example when the reply has no sta tag, selects the first error
            // text; any other value is parsed and used as an index into ErrWords, so "3" shows the
            // fourth string.
            if (sta.equals("")) ErrIdx = 0;
            else ErrIdx = Integer.parseInt(sta);
            //------------------------------
            String[] ErrWords = {getResources().getString(R.string.AppWordBN), getResources().getString(R.string.AppWordBO), getResources().getString(R.string.AppWord0K), getResources().getString(R.string.AppWord0L), getResources().getString(R.string.AppWord1U), getResources().getString(R.string.AppWordBP), getResources().getString(R.string.AppWord2F), getResources().getString(R.string.AppWord0P), getResources().getString(R.string.AppWord3Z), getResources().getString(R.string.AppWordBQ), getResources().getString(R.string.AppWord0S), getResources().getString(R.string.AppWordBD), getResources().getString(R.string.AppWord0U)};
            //------------------------------
            Toast.makeText(this, ErrWords[ErrIdx], Toast.LENGTH_LONG).show();
        }
    }

    //将留言/回执转为链接发往服务中心
    private String MsgText = "", DuiFangName = "", DuiFangId = "";

    /**
     * Sends the text in HuiMsg to the current party, DuiFangId, and disables the send button until
     * HuiFuBack handles the reply.
     */
    private void HuiFu()
    {
        MsgText = HuiMsg.getText().toString();
        // Empty input only shows a prompt and focuses the field; nothing is sent.
        if (MsgText.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.AppWordBR), Toast.LENGTH_LONG).show();
            myfunctions.GetFocus(this, HuiMsg);
        } else {
            //------------------------------
            MsgText = MsgText.replaceAll("\r?\n", "|");
            MsgText = MsgText.replaceAll("\n", "|");
            // Lone carriage returns become "|" and tabs become spaces at the next line, because
            // tabs separate fields and line breaks separate records in the message file that
            // HuiFuBack writes this text into.
            MsgText = MsgText.replaceAll("\r", "|");
            MsgText = MsgText.replaceAll("\t", " ");
            //----------------------------------
            thisapp.DisButton(SubHuiFu);
            //----------------------------------
            String DoTime = myfunctions.GetNow("yyyy-MM-dd HH:mm:ss", "GMT+6:30");
            // msg and tim are URL-encoded, but sgn is the MD5 of the raw values joined in this
            // exact order; changing the order or encoding a value first gives a different digest.
            String HuiFuLink = MsgCenter + "/apia/kfhf.asp?typ=" + DuiFangId + "&uid=" + UsrID + "&msg=" + myfunctions.UtfEncode(MsgText) + "&tim=" + myfunctions.UtfEncode(DoTime) + "&sgn=" + myfunctions.GetMD5(UsrID + DuiFangId + MsgText + DoTime + UsrPwd + UsrAgent + Appkey);
            //----------------------------------------------------
            LinkSevr(0, HuiFuLink);
        }
    }

    /**
     * Builds the main list from both message files, each id once, capped as described below, and
     * marks the unread ones as read by rewriting the files.
     */
    private void ShowMsg()
    {
        OneMsgAdapter adapter;
        String TempText, Msgid;
        String[] OneLine;
        List<OneMsg> MsgListData = new ArrayList<OneMsg>();
        //------------------------------
        int MsgNum = 0;
        String IfExists = "";
        String SortData = "";
        String HaveRead = "";
        //------------------------------
        String DoNotReadMsg = myfunctions.ReadInsideFile(this, "unread.msg");
        // split with limit -1 keeps trailing empty strings, which then fail the field-count check
        // and are skipped.
        String[] TempGroup = DoNotReadMsg.split("\r?\n", -1);
        // Walks from the last line to the first, so the latest line with a given id is the one
        // kept and it appears first in the list.
        for (int i = TempGroup.length; i > 0; i--) {
            TempText = TempGroup[i - 1];
            //----------
            OneLine = TempText.split("\t", -1);
            if (OneLine.length > 6) {
                Msgid = OneLine[2];
                //----------
                Msgid = "#" + Msgid + "#";
                //----------
                if (IfExists.indexOf(Msgid) < 0) {
                    IfExists = Msgid + IfExists;
                    // A trailing field is added to each entry: 1 for lines from unread.msg here
                    // and 0 for lines from readed.msg.
                    MsgListData.add(new OneMsg(TempGroup[i - 1] + "\t1"));
                    // Each kept line is put in front of SortData, which undoes the reverse walk,
                    // so the saved text keeps the files' original order.
                    SortData = TempGroup[i - 1] + "\r\n" + SortData;
                    MsgNum++;
                    // Records that at least one unread line was taken; only then are the files
                    // rewritten.
                    HaveRead = "yes";
                }
            }
        }
        //------------------------------
        String DoHaveMsg = myfunctions.ReadInsideFile(this, "readed.msg");
        TempGroup = DoHaveMsg.split("\r?\n", -1);
        for (int i = TempGroup.length; i > 0; i--) {
            // The 99 cap is checked only in this second loop, so every unread entry is kept and
            // read entries fill the rest: with 120 unread lines this loop stops at once.
            if (MsgNum >= 99) break;
            TempText = TempGroup[i - 1];
            //----------
            OneLine = TempText.split("\t", -1);
            if (OneLine.length > 6) {
                Msgid = OneLine[2];
                //----------
                Msgid = "#" + Msgid + "#";
                //-----------
                if (IfExists.indexOf(Msgid) < 0) {
                    IfExists = Msgid + IfExists;
                    MsgListData.add(new OneMsg(TempGroup[i - 1] + "\t0"));
                    SortData = TempGroup[i - 1] + "\r\n" + SortData;
                    MsgNum++;
                }
            }
        }
        //------------------------------
        MsgList = (ListView) findViewById(R.id.MsgList);
        if (MsgNum > 0) {
            adapter = new OneMsgAdapter(this, R.layout.onemsg, MsgListData);
            MsgList.setAdapter(adapter);
            MsgList.setOnItemClickListener(this);
            //删除未读消息文件
            if (!HaveRead.equals("")) {
                // readed.msg is overwritten with only the kept lines, so duplicates and read lines
                // beyond the cap leave the file; unread.msg is then deleted.
                myfunctions.SaveToInsideFile(this, "readed.msg", SortData, false);
                myfunctions.DeleteInsideFile(this, "unread.msg");
            }
        } else {
            // With no valid entry the list is hidden and the memo text shown instead.
            MsgList.setVisibility(View.GONE);
            MsgMemo.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------
    //显示订单详单页
    //-------------------------------------------------------
    private void GoDetailPage(String OrderId)
    {
        Intent MyIntent = new Intent(this, detail.class);
        // 这里写传给另一个activity的参数
        MyIntent.putExtra("OrderId", OrderId);
        // Request code 0 is the one onActivityResult checks.
        startActivityForResult(MyIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result for request 0 is examined, and only the "GetDetailfail" action
        // produces a toast.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String BackMessage = data.getStringExtra("DoAction");
            //------------------------------------------
            if (BackMessage.equals("GetDetailfail")) {
                Toast.makeText(this, getResources().getString(R.string.AppWord5M), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Shows the thread with DuiFangId. It keeps type 3 and type 6 lines whose field 4 is the id
     * itself or the id with a minus sign, so with id 25 both "25" and "-25" match. Lines stay in
     * file order, are not de-duplicated, and are all marked 0.
     */
    private void ShowLt()
    {
        OneMsgAdapter adapter;
        String[] OneLine;
        List<OneMsg> MsgListData = new ArrayList<OneMsg>();
        //------------------------------
        int MsgNum = 0;
        //------------------------------
        String DoNotReadMsg = myfunctions.ReadInsideFile(this, "unread.msg");
        String DoHaveMsg = myfunctions.ReadInsideFile(this, "readed.msg");
        // The "\r\n" between the two contents keeps the last readed line and the first unread line
        // from joining into one record.
        String AllNotes = DoHaveMsg + "\r\n" + DoNotReadMsg;
        String[] TempGroup = AllNotes.split("\r?\n", -1);
        for (int i = 0; i < TempGroup.length; i++) {
            OneLine = TempGroup[i].split("\t", -1);
            if (OneLine.length > 6) {
                String MsgType = OneLine[0], MsgUid = OneLine[4];
                if ((MsgType.equals("3") || MsgType.equals("6")) && (MsgUid.equals(DuiFangId) || MsgUid.equals("-" + DuiFangId))) {
                    MsgListData.add(new OneMsg(TempGroup[i] + "\t0"));
                    MsgNum++;
                }
            }
        }
        MsgList = (ListView) findViewById(R.id.MsgList);
        if (MsgNum > 0) {
            adapter = new OneMsgAdapter(this, R.layout.onemsg, MsgListData);
            MsgList.setAdapter(adapter);
            MsgList.setSelection(MsgList.getBottom());
            //显示回复区
            LinearLayout HuiFuArea = (LinearLayout) findViewById(R.id.HuiFuArea);
            // The reply area appears only when the thread has at least one entry.
            HuiFuArea.setVisibility(View.VISIBLE);
        } else {
            MsgMemo.setVisibility(View.VISIBLE);
            MsgList.setVisibility(View.GONE);
        }
        //---------------------------------------
        titlearea titlebar = (titlearea) findViewById(R.id.TitleMsg);
        titlebar.setTitle(getResources().getString(R.string.KfTitle));
    }

    //-------------------------------------------------------
    // 系统入口
    //-------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String[] ServiceData;
        //-------------------------------------
        super.onCreate(savedInstanceState);
        //-------------------------------------
        setContentView(R.layout.servicemsg);
        //-------------------------------------
        MsgMemo = (TextView) findViewById(R.id.MsgMemo);
        RefrshLt = (Button) findViewById(R.id.RefrshLt);
        SubHuiFu = (Button) findViewById(R.id.SubHuiFu);
        HuiMsg = (EditText) findViewById(R.id.HuiMsg);
        //-------------------------------------
        ShowMsg();
        //----------------------------------
        //清除通知栏
        NotificationManager ToolNotiMana = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        ToolNotiMana.cancelAll();
        //-------------------------------------
        //取消角标
        ShortcutBadger.removeCount(this);
        //-------------------------------------
        //将消息未读数目置0
        ServiceData = sharedata.ServiceData.split("\t", -1);
        // The four-field ServiceData has its first field set to "0" and its last emptied before
        // being saved, so "7\ta\tb\tc" becomes "0\ta\tb\t"; any other field count leaves it
        // untouched.
        if (ServiceData.length == 4) {
            sharedata.ServiceData = "0\t" + ServiceData[1] + "\t" + ServiceData[2] + "\t";
            thisapp.SaveSomeInfo(this, "ServiceData", sharedata.ServiceData);
        }
        //-------------------------------------
        RefrshLt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShowLt();
            }
        });
        //-------------------------------------
        SubHuiFu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HuiFu();
            }
        });
        //--------------------------------------------------------
        String[] SessionData = thisapp.GetSessionData();
        // Session values are read after ShowMsg has run, which is safe because only the send path
        // uses them.
        UsrAgent = SessionData[0];
        UsrKey = SessionData[1];
        UsrID = SessionData[2];
        UsrPwd = SessionData[4];
        //--------------------------------------------------------
        MsgCenter = "https://" + getResources().getString(R.string.site_domain) + "/";
        Appkey = getResources().getString(R.string.APPKEY);
        //---------------------------------------
        //根据机型，判断是否需要加大字号
        thisapp.AutoFont(this);
    }

    //-------------------------------------------------------
    // 点列表项的后续动作
    //-------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row's AboutClick text holds "type-id" and is split on "-": "3-25" gives type 3 and
        // id 25.
        TextView ClickBtn = (TextView) view.findViewById(R.id.AboutClick);
        String ButtonVal = (String) ClickBtn.getText();
        String[] OneLine = ButtonVal.split("-", -1);
        //--------------------------------------------------------
        //消息类型：0、1 转详单页；3、6 显示对话；5 复制消息
        //------------------------------------------------------------
        int ChooseArea = -1;
        // Types map to actions: 0 and 1 open the detail page, 3 and 6 both open the thread, 5
        // copies the message, and any other type does nothing.
        switch (OneLine[0]) {
            case "0":
                ChooseArea = 0;
                break;
            case "1":
                ChooseArea = 1;
                break;
            case "3":
                ChooseArea = 2;
                break;
            case "5":
                ChooseArea = 4;
                break;
            case "6":
                ChooseArea = 3;
                break;
            default:
                break;
        }
        //-------------------------------------
        switch (ChooseArea) {
            case 0:
            case 1:
                //转连详单页
                GoDetailPage(OneLine[1]);
                break;
            case 2:
            case 3:
                // DuiFangId must be set before ShowLt, which filters on it, and before any later
                // HuiFu, which sends to it.
                DuiFangId = OneLine[1];
                //------------------------------------------
                TextView UserName = (TextView) view.findViewById(R.id.OneMsgTitle);
                DuiFangName = (String) UserName.getText();
                // Keeps the text after the first space, so "12 Support" becomes "Support"; with no
                // space, indexOf returns -1 and the whole title is kept.
                DuiFangName = DuiFangName.substring(DuiFangName.indexOf(" ") + 1);
                ShowLt();
                break;
            case 4:
                TextView OneMsgText = (TextView) view.findViewById(R.id.OneMsgtext);
                String MsgText = (String) OneMsgText.getText();
                TextView KfHuiFuTime = (TextView) view.findViewById(R.id.OneMsgData);
                String PutMsgTime = (String) KfHuiFuTime.getText();
                MsgText = PutMsgTime + "\n" + MsgText;
                TextView KfFaSengTime = (TextView) view.findViewById(R.id.OneMsgTime);
                String FaSengTime = (String) KfFaSengTime.getText();
                //------------------------------------------
                myfunctions.CopyToClipboard(this, FaSengTime + "\n" + MsgText);
                break;
        }
    }
}
