/*
 * Shows a list of entries loaded from the site. On start it draws a copy cached on disk, then
 * fetches the user's own list, and the buttons swap in search results or a pending list or open
 * another screen. Every fetch goes through LinkSevr, which runs the HTTP read on a new thread and
 * hands the text to JixGuoDo, which posts ShowAllUse onto the UI thread. The FromPos code chosen
 * by the caller travels with the request: 0 is the own list, 1 a search, 2 the cache and 3 the
 * pending list. That code decides how ShowAllUse treats the search button, the cache file and the
 * empty-result message.
 */
package com.pridator.www;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class publicuse extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ImageButton SearchPubuse,MyPubuse,UnSheng;
    private EditText KeyWords;
    private ListView PubList;
    private TextView PubMemo;
    private String UsrName,UsrID,UsrPwd,UsrAgent,UsrKey ;
    /**
     * Becomes true once a non-search list with at least one row has been shown, and is never
     * reset; after that, an empty own-list or cached reply leaves the current rows in place
     * instead of showing the AppWordAP notice.
     */
    private boolean ExistGuanZhu = false;
    private String Appkey;
    /**
     * The read runs off the UI thread, so its result must reach the views through JixGuoDo;
     * ShowAllUse changes widgets and may only run on the UI thread.
     */
    private void LinkSevr(final int FromPos,String path) {
        final String OpenUrl = "https://" + getResources().getString(R.string.site_domain) + "/" + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String BackResult = myfunctions.ReadHttp(OpenUrl, 8, "MM/SunnyMdqb/" + UsrAgent, "", "");
                JixGuoDo(FromPos, BackResult);
            }
        }).start();
    }
    private void GoMyuse() {
        // Opens myuse only when thisapp.PowerChk(this, 14) passes; its result returns to
        // onActivityResult under request code 24.
        if (!thisapp.PowerChk(publicuse.this,14) ) { return; }
        Intent intent = new Intent(publicuse.this, myuse.class);
        intent.putExtra("UsrAgent",UsrAgent) ;
        intent.putExtra("UsrID",UsrID) ;
        intent.putExtra("UsrKey",UsrKey) ;
        intent.putExtra("UsrPwd",UsrPwd) ;
        startActivityForResult(intent, 24);
    }
    private void ShowAllUse(int fromPos, String BackHtml) {
        // SearchYy disabled the search button, so it is re-enabled here whatever the reply holds.
        if (fromPos==1) { SearchPubuse.setEnabled(true); }
        List<OneUse> AllUse = new ArrayList<OneUse>();
        int i,j=0;
        // One record per CRLF-separated line, walked from the last line to the first, so rows
        // appear in reverse order; a line with fewer than four tab-separated fields is skipped.
        // Example: "a\tb\tc\td\r\n" splits into ["a\tb\tc\td", ""], and only the first becomes a
        // row.
        String[] GetAllLianChe = BackHtml.split("\r\n",-1);
        j=GetAllLianChe.length ;
        for (i=j;i>0;i--) {
            String[] OneLianChe = GetAllLianChe[i-1].split("\t",-1);
            if (OneLianChe.length>3) { AllUse.add(new OneUse(GetAllLianChe[i-1])); }
        }
        if (AllUse.size()>0) {
            PubMemo.setVisibility(View.GONE);
            OneUseAdapter myAdapter = new OneUseAdapter(publicuse.this, R.layout.oneuse, AllUse);
            PubList = (ListView) findViewById(R.id.PubList);
            PubList.setAdapter(myAdapter);
            PubList.setOnItemClickListener(this);
            // Search results are not the user's own list, so only codes 0, 2 and 3 mark that a
            // list has been shown.
            if (fromPos!=1) { ExistGuanZhu = true; }
            // Only a non-empty live own-list reply overwrites the cache file named after UsrID,
            // which onCreate reads on the next start; search and pending results are never cached.
            if (fromPos==0) { myfunctions.SaveStrToFile(this, "public", UsrID + ".htm", BackHtml, false, false); }
        } else {
            if (fromPos==1) {
                PubMemo.setText(getResources().getString(R.string.AppWord26));
                PubMemo.setVisibility(View.VISIBLE) ;
            } else if (fromPos==3) {
                PubMemo.setText(getResources().getString(R.string.AppWordEZ)) ;
                PubMemo.setVisibility(View.VISIBLE) ;
            } else if (!ExistGuanZhu) {
                PubMemo.setText(getResources().getString(R.string.AppWordAP));
                PubMemo.setVisibility(View.VISIBLE);
            }
        }
    }
    private void GoUsePage(String UseId, String HomeUrl, String UseTitle) {
        Intent intent = new Intent(publicuse.this, homepage.class);
        intent.putExtra("UsrAgent",UsrAgent) ;
        intent.putExtra("UsrPwd",UsrPwd) ;
        intent.putExtra("UsrKey",UsrKey) ;
        intent.putExtra("UsrID",UsrID) ;
        intent.putExtra("UseId",UseId) ;
        intent.putExtra("HomeUrl",HomeUrl) ;
        intent.putExtra("UseTitle",UseTitle) ;
        startActivityForResult(intent, 25);
    }
    private void JixGuoDo(final int FromPos,final String BackHtml) {
        publicuse.this.runOnUiThread(new Runnable() {
            public void run() {
                ShowAllUse(FromPos,BackHtml) ;
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request 24 (myuse) reloads the own list only on RESULT_OK, with a toast first when it
        // reports GetMyUsefail; request 25 (homepage) loads the pending list when it reports
        // ShengHeApp and the own list otherwise, whatever the result code.
        String DoAction = myfunctions.GetStringExtra(data,"DoAction") ;
        if (requestCode == 24) {
            if (resultCode == Activity.RESULT_OK){
                if (DoAction.equals("GetMyUsefail")) {
                    thisapp.ToastMake(publicuse.this, getResources().getString(R.string.AppWord90)) ;
                }
                LoadMygz();
            }
        } else if (requestCode == 25) {
            if (DoAction.equals("ShengHeApp")) {
                LoadWait();
            } else { LoadMygz();  }
        }
    }
    private void GetFatherData() {
        Intent data=getIntent();
        UsrAgent = data.getStringExtra("UsrAgent");
        UsrID = data.getStringExtra("UsrID");
        UsrPwd = data.getStringExtra("UsrPwd");
        UsrKey = data.getStringExtra("UsrKey");
    }
    private void LoadWait() {
        myfunctions.CloseKeyboard(this) ;
        PubMemo.setText(R.string.AppWordEG);
        PubMemo.setVisibility(View.VISIBLE) ;
        LinkSevr(3,"gzyy/wait.htm?rnd="+myfunctions.SecondNow());
    }
    private void LoadMygz() {
        LinkSevr(0, "gzyy/" + UsrID + ".htm?rnd="+myfunctions.SecondNow() );
    }
    private void SearchYy() {
        SearchPubuse.setEnabled(false) ;
        myfunctions.CloseKeyboard(this) ;
        PubMemo.setText(R.string.AppWordEG) ;
        PubMemo.setVisibility(View.VISIBLE) ;
        // The keywords pass through myfunctions.UtfEncode before joining the query; the search
        // button stays disabled until ShowAllUse handles the reply.
        LinkSevr(1,"apia/yyss.asp?kwd="+myfunctions.UtfEncode(KeyWords.getText().toString()));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publicuse);
        Appkey = getResources().getString(R.string.APPKEY) ;
        GetFatherData();
        SearchPubuse = (ImageButton) findViewById(R.id.SearchPubuse) ;
        MyPubuse = (ImageButton) findViewById(R.id.MyPubuse) ;
        UnSheng = (ImageButton) findViewById(R.id.UnSheng) ;
        PubMemo = (TextView) findViewById(R.id.PubMemo);
        KeyWords = (EditText) findViewById(R.id.KeyWords);
        MyPubuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { GoMyuse(); }
         });
        SearchPubuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {  SearchYy(); }
        });
        UnSheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {  LoadWait(); }
        });
        // The pending-list button is shown only when thisapp.StateChk(7) returns 1.
        if (thisapp.StateChk(7)==1) { UnSheng.setVisibility(View.VISIBLE); }
        thisapp.AutoFont(this) ;
        // The cached copy is drawn first under code 2, so drawing it never rewrites the cache, and
        // the live own list replaces it when LoadMygz gets its answer.
        ShowAllUse(2, myfunctions.GetStrFromFile(this, "public", UsrID + ".htm",false));
        LoadMygz();
    }
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The id, URL and title are read back from the row's text views, so the row layout must
        // fill OneUseId, OneUseUrl and OneUseTitle with String text, since getText() is cast to
        // String.
        TextView t1 = (TextView) itemView.findViewById(R.id.OneUseId);
        String UseId = (String) t1.getText() ;
        t1 = (TextView) itemView.findViewById(R.id.OneUseUrl);
        String HomeUrl = (String) t1.getText() ;
        t1 = (TextView) itemView.findViewById(R.id.OneUseTitle);
        String UseTitle = (String) t1.getText() ;
        GoUsePage(UseId, HomeUrl, UseTitle) ;
    }
}
