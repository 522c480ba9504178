/*
 * Lists every stored activity message, newest first, in a vertical RecyclerView. initViews creates
 * the list and its adapter. initData reads the rows from the LitePal database asynchronously and
 * passes them to the adapter when the query finishes.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.module.msgcenter.adapter.ActivityMessageAdapter;
import com.syronor.knowction.module.msgcenter.model.ActivityMessageInfo;

import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

public class ActivityMessageActivity extends BaseActivity {

    private ActivityMessageAdapter adapter;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_voucher_message,
                R.drawable.icon_navigation_back,
                R.string.msg_know_money,
                -1);
    }

    @Override
    protected void initViews() {
        RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_voucher_list);
        rvList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));
        adapter = new ActivityMessageAdapter();
        rvList.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Sorting by messageData in descending order puts the newest message at position 0. The
        // adapter compares each row's time only with the row above it, so neighbours with equal
        // timestamps share one label.
        DataSupport.order("messageData desc")
                .findAsync(ActivityMessageInfo.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {
                // If the adapter has not been created yet, the query result is dropped.
                if(adapter != null) {
                    // The unchecked cast relies on the query having been made for
                    // ActivityMessageInfo.
                    adapter.setMessages((List<ActivityMessageInfo>) t);
                }
            }
        });
    }
}
