/*
 * Shows a titled screen with a back icon and no auxiliary action (the -1). It loads no data
 * itself; its two handlers each open one record list, either ReAndWiRecordActivity or
 * CashInOutRecordActivity.
 */
package com.syronor.knowction.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;

/**
 *交易明细
 */

public class TradeDetailActivity extends BaseActivity {

    @Override
    public void initLayout(){
        setContentWithTitleBar(R.layout.activity_trade_detail,R.drawable.icon_navigation_back,R.string.title_trade_detail,-1);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    /**
     * Takes a View so it can serve as a layout click handler.
     */
    public void onReWiRecord(View view){
        startActivity(new Intent(TradeDetailActivity.this, ReAndWiRecordActivity.class));
    }

    public void onCashInOutRecord(View view){
        startActivity(new Intent(TradeDetailActivity.this, CashInOutRecordActivity.class));
    }

}
