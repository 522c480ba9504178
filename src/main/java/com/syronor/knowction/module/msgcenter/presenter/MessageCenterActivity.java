/*
 * Runs the message center home screen, which has two entries: activity (voucher) messages and
 * system announcements. On each resume it asks the server for each kind's version and compares it
 * with the version kept in preferences. A newer version shows that entry's red dot and starts a
 * fetch, which replaces all stored messages of that kind in the LitePal database and then saves
 * the version. Every path that completes ends in a summary refresh, which reads the newest stored
 * message back out to fill the entry's description and date. Tapping an entry opens the matching
 * list activity.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MessageApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.msgcenter.model.ActivityMessageInfo;
import com.syronor.knowction.module.msgcenter.model.AnnounceMessageInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.CountCallback;
import org.litepal.crud.callback.FindCallback;

import retrofit2.Call;

public class MessageCenterActivity extends BaseActivity {

    /**
     * Each red dot marks an entry whose server version is newer than the stored one. Only the two
     * version checks change them.
     */
    private ImageView moneyRedDot;
    private ImageView systemRedDot;

    /**
     * Summary text for each entry, filled from the database by the refresh methods.
     */
    private TextView moneyDesc;
    private TextView systemDesc;

    /**
     * Date of the newest stored message for each entry.
     */
    private TextView voucherDate;
    private TextView systemDate;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_msg_center_main_layout,
                R.drawable.icon_navigation_back,
                R.string.title_message,
                -1);
    }

    @Override
    protected void initViews() {
        moneyRedDot = (ImageView) findViewById(R.id.msg_money_red_dot);
        systemRedDot = (ImageView) findViewById(R.id.msg_system_red_dot);

        moneyDesc = (TextView) findViewById(R.id.mc_tv_money_des);
        systemDesc = (TextView) findViewById(R.id.mc_tv_system_des);

        voucherDate = (TextView) findViewById(R.id.tv_voucher_message_data);
        systemDate = (TextView) findViewById(R.id.tv_system_message_date);
    }

    /**
     * Left empty because all loading happens in onResume, which also updates the screen when the
     * user comes back from a list page.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two checks run independently. Neither waits for the other, and their callbacks may
        // finish in either order.
        checkActivityUpdate();
        checkAnnounceUpdate();
    }

    // A server version newer than the stored one means new messages have to be fetched
    private void checkActivityUpdate() {
        Call<HttpResult<Long>> call = dataManager.createService(MessageApi.class).getActivityVersion();
        dataManager.enqueue(call, new ApiClient.ResultCallback<Long>() {
            @Override
            public void onSuccess(HttpResult<Long> httpResult) {
                // The stored version defaults to -1, so any server version of 0 or more counts as
                // new on first run. Example: stored 5, server 6 shows the dot and fetches, and
                // the fetch stores 6 once the messages are saved. Server 5 hides the dot.
                long localVersion = CommonUtils.getPrefLong(getApplicationContext(),"activity_version",-1);
                if(httpResult.getData() > localVersion) {
                    moneyRedDot.setVisibility(View.VISIBLE);
                    fetchActivityMessages(httpResult.getData());
                } else {
                    // The server has nothing newer, so the summary is drawn from what is already
                    // stored.
                    moneyRedDot.setVisibility(View.GONE);
                    refreshVoucherSummary();
                }
            }

            @Override
            public void onError(String error) {
                // When the version request fails, the dot keeps its last state and the stored
                // summary is shown.
                refreshVoucherSummary();
            }
        });
    }

    /**
     * Same flow as checkActivityUpdate, but for announcements. It uses the announce_version
     * preference and its own red dot.
     */
    private void checkAnnounceUpdate() {
        Call<HttpResult<Long>> call = dataManager.createService(MessageApi.class).getAnnounceVersion();
        dataManager.enqueue(call, new ApiClient.ResultCallback<Long>() {
            @Override
            public void onSuccess(HttpResult<Long> httpResult) {
                long localVersion = CommonUtils.getPrefLong(getApplicationContext(),"announce_version",-1);
                if(httpResult.getData() > localVersion) {
                    systemRedDot.setVisibility(View.VISIBLE);
                    fetchAnnounceMessages(httpResult.getData());
                } else {
                    systemRedDot.setVisibility(View.GONE);
                    refreshAnnounceSummary();
                }
            }

            @Override
            public void onError(String error) {
                refreshAnnounceSummary();
            }
        });
    }

    // The version is stored only with the saved messages, so a failed fetch is tried again at the
    // next check
    private void fetchActivityMessages(final long version) {
        Call<HttpResult<JsonArray>> call = dataManager.createService(MessageApi.class)
                .getActivityInfo(CommonUtils.getPrefString(this, UserPrefKeys.userId), 0);
        dataManager.enqueue(call, new ApiClient.ResultCallback<JsonArray>() {
            @Override
            public void onSuccess(HttpResult<JsonArray> httpResult) {
                Logger.debug("knowction","result="+httpResult.getData());
                // An empty response body skips the whole update. Stored messages and the version
                // stay unchanged, and the summary is not refreshed.
                if(!TextUtils.isEmpty(httpResult.getData().toString())) {
                    Gson gson = new Gson();
                    // The TypeToken is needed so Gson builds a list of ActivityMessageInfo rather
                    // than a list of generic maps.
                    Type infoListType = new TypeToken<ArrayList<ActivityMessageInfo>>(){}.getType();
                    List<ActivityMessageInfo> infoList = gson.fromJson(httpResult.getData().toString(),
                            infoListType);

                    // Deleting every row first makes the store a full copy of the server list
                    // rather than a merge, so messages dropped on the server also disappear
                    // locally.
                    DataSupport.deleteAll(ActivityMessageInfo.class);
                    for(ActivityMessageInfo msg : infoList) {
                        msg.save();
                    }
                    CommonUtils.putPrefLong(getApplicationContext(),"activity_version",version);

                    refreshVoucherSummary();
                }
            }

            @Override
            public void onError(String error) {
                Logger.debug("knowction","error="+error);

                // The stored version is left untouched, so the red dot stays visible and the next
                // resume fetches again.
                refreshVoucherSummary();
            }
        });
    }

    /**
     * Mirrors fetchActivityMessages for announcements, but uses enqueueWithCode. Its error
     * callback also receives a code, which this method does not use.
     */
    private void fetchAnnounceMessages(final long version) {
        Call<HttpResult<JsonArray>> call = dataManager.createService(MessageApi.class)
                .getAnnounceInfo(CommonUtils.getPrefString(this, UserPrefKeys.userId), 0);
        dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<JsonArray>() {
            @Override
            public void onSuccess(HttpResult<JsonArray> httpResult) {
                Logger.debug("knowction","result="+httpResult.getData());
                if(!TextUtils.isEmpty(httpResult.getData().toString())) {
                    Gson gson = new Gson();
                    Type infoListType = new TypeToken<ArrayList<AnnounceMessageInfo>>(){}.getType();
                    List<AnnounceMessageInfo> infoList = gson.fromJson(httpResult.getData().toString(),
                            infoListType);

                    // Replaces all stored announcements with the server list, so the local store
                    // matches it exactly.
                    DataSupport.deleteAll(AnnounceMessageInfo.class);
                    for(AnnounceMessageInfo msg : infoList) {
                        msg.save();
                    }
                    CommonUtils.putPrefLong(getApplicationContext(),"announce_version",version);

                    refreshAnnounceSummary();
                }
            }

            @Override
            public void onError(int code,String error) {
                // The announce_version preference is not updated, so the next resume tries the
                // fetch again.
                refreshAnnounceSummary();
            }
        });
    }

    /**
     * Counts the stored activity messages, then loads the newest one. The second query starts
     * inside the first callback so it can use the count.
     */
    private void refreshVoucherSummary() {
        DataSupport.countAsync(ActivityMessageInfo.class).listen(new CountCallback() {
            @Override
            public void onFinish(final int count) {
                // With no messages the description is cleared. Otherwise it shows the count tip;
                // for example, 3 stored messages fill message_voucher_count_tips with 3.
                moneyDesc.setText(count == 0 ? null:getString(R.string.message_voucher_count_tips,count));

                DataSupport.order("messageData desc")
                        .findFirstAsync(ActivityMessageInfo.class).listen(new FindCallback() {
                    @Override
                    public <T> void onFinish(T t) {
                        ActivityMessageInfo msg = (ActivityMessageInfo)t;
                        if(msg != null) {
                            if(count == 0) {
                                moneyDesc.setText(msg.getTitle());
                            }
                            // The date comes from the newest message, because the query orders by
                            // messageData descending.
                            voucherDate.setText(CommonUtils.formatTime("MM月dd日 HH:mm",msg.getMessageData()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the newest announcement's title and insert time. With no stored announcements, both
     * views keep their current text.
     */
    private void refreshAnnounceSummary() {
        DataSupport.order("insertTime desc")
                .findFirstAsync(AnnounceMessageInfo.class).listen(new FindCallback() {
            @Override
            public <T> void onFinish(T t) {
                AnnounceMessageInfo msg = (AnnounceMessageInfo)t;
                if(msg != null) {
                    systemDesc.setText(msg.getTitle());
                    systemDate.setText(CommonUtils.formatTime("MM月dd日 HH:mm",msg.getInsertTime()));
                }
            }
        });
    }

    /**
     * The list page reads the database itself, so it shows whatever the last fetch stored.
     */
    public void onMessageMoneyClick(View view) {
        startActivity(new Intent(this, ActivityMessageActivity.class));
    }

    /**
     * Opens the announcement list, which also reads the stored rows directly.
     */
    public void onSystemMessageClick(View view) {
        startActivity(new Intent(this, AnnounceMessageActivity.class));
    }
}
