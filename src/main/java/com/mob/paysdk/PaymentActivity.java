package com.mob.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syronor.knowction.BaseRequest;
import com.syronor.knowction.BaseResponse;
import com.syronor.knowction.WxEventHandler;

/**
 * 微信支付接收回调Activity
 */
public class PaymentActivity extends Activity implements
		WxEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXPayAPI.a(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		WXPayAPI.b(intent, this);
	}

	@Override
	public void onReq(BaseRequest req) {
	}

	@Override
	public void onResp(BaseResponse resp) {
		if (resp.getType() == 5) {
			WXPayAPI.a(resp);
			finish();
		}
	}

}
