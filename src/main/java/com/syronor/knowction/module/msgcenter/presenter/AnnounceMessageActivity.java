/*
 * Lists every stored announcement, newest first, in a vertical RecyclerView. initViews creates the
 * list and its adapter. initData queries the LitePal database asynchronously and passes the rows
 * to the adapter once the query completes.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.module.msgcenter.adapter.AnnounceMessageAdapter;
import com.syronor.knowction.module.msgcenter.model.AnnounceMessageInfo;

import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

public class AnnounceMessageActivity extends BaseActivity {

    private AnnounceMessageAdapter adapter;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_feedback_message,
                R.drawable.icon_navigation_back,
                R.string.msg_know_system,
                -1);
    }

    @Override
    protected void initViews() {
        RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_feedback_message_list);
        rvList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));
        adapter = new AnnounceMessageAdapter();
        rvList.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Descending insertTime puts the newest announcement first. Equal insert times in
        // neighbouring rows make the adapter hide the repeated time label.
        DataSupport.order("insertTime desc")
                .findAsync(AnnounceMessageInfo.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {
                // If the adapter is not there yet, the result is discarded.
                if(adapter != null) {
                    // The unchecked cast relies on the query having been made for
                    // AnnounceMessageInfo.
                    adapter.setMessages((List<AnnounceMessageInfo>) t);
                }
            }
        });
    }
}
