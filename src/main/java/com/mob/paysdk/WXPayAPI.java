package com.mob.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mob.MobSDK;
import com.mob.paysdk.beans.ConfigData;
import com.mob.paysdk.beans.TicketData;
import com.mob.tools.FakeActivity;
import com.mob.tools.MobUIShell;
import com.syronor.knowction.BaseResponse;
import com.syronor.knowction.PayRequester;
import com.syronor.knowction.PayRequesterFactory;
import com.syronor.knowction.WxEventHandler;
import com.syronor.knowction.WxPayRequest;

import java.util.Map;

/**
 * 微信支付接口
 */
public class WXPayAPI extends MobPayAPI {
	private static WXPayAPI a;

	private PayRequester b;
	private BaseResponse c;
	private volatile boolean d;
	private volatile boolean e;

	WXPayAPI() {
	}


	@Override
	protected PayResult a(Order order, ConfigData configData,
                            TicketData ticketData) {
		TicketData.Res res = ticketData != null ? ticketData.a() : null;
		Map<String, Object> payMap = res != null ? res.b() : null;

		Context context = MobSDK.getContext();

		a activity = new a();
		Intent intent = new Intent(context, MobUIShell.class);

		PayResult result;
		synchronized (activity) {
			d = true;
			activity.show(context, intent);
			try {
				activity.wait();
			} catch (InterruptedException e) {
				com.mob.paysdk.utils.a.b().e(e);
			}
		}

		b = PayRequesterFactory.create(
				(Activity) activity.getContext(), null);
		String appId = a(payMap, "appid");
		b.setAppId(appId);
		if (!b.isSupported() || !b.isInstalled()) {
			activity.finish();
			result = PayResult.PAY_RESULT_UNSUPPORT;
		} else {
			WxPayRequest request = new WxPayRequest();
			request.appId = appId;
			request.partnerId = a(payMap, "partnerid");
			request.prepayId = a(payMap, "prepayid");
			request.packageValue = a(payMap, "package");
			request.nonceStr = a(payMap, "noncestr");
			request.timeStamp = a(payMap, "timestamp");
			request.sign = a(payMap, "sign");

			b.sendRequest(request);

			synchronized (activity) {
				a = this;
				e = true;
				try {
					activity.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (c == null) {
				result = PayResult.PAYRESULT_ERROR;
			} else {
				result = c(c);
			}
		}
		return result;
	}

	@Override
	protected int a() {
		return 22;
	}

	class a extends FakeActivity {

		@Override
		public void onCreate() {
			super.onCreate();
		}

		@Override
		public void onResume() {
			super.onResume();
			synchronized (this) {
				if (WXPayAPI.this.d) {
					WXPayAPI.this.d = false;
					notifyAll();
				}
				if (WXPayAPI.this.e) {
					WXPayAPI.this.e = false;
					notifyAll();
					finish();
				}
			}
		}

		@Override
		public void beforeStartActivityForResult(Intent intent,
				int requestCode, Bundle options) {
			intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK));
			super.beforeStartActivityForResult(intent, requestCode, options);
		}

	}

	static void a(BaseResponse resp) {
		if (a != null) {
			a.b(resp);
		}
	}

	private void b(BaseResponse resp) {
		synchronized (this) {
			c = resp;
			a = null;
			notify();
		}
	}

	static void a(Intent intent, WxEventHandler eventHandler) {
		if (a != null) {
			a.c(intent, eventHandler);
		}
	}

	private void c(Intent intent, WxEventHandler eventHandler) {
		if (a.b != null) {
			b.handleResponse(intent, eventHandler);
		}
	}

	static void b(Intent intent,
			WxEventHandler eventHandler) {
		if (a != null) {
			a.d(intent, eventHandler);
		}
	}

	private void d(Intent intent,
			WxEventHandler eventHandler) {
		if (b != null) {
			b.handleResponse(intent, eventHandler);
		}
	}

	private PayResult c(BaseResponse resp) {
		PayResult result;
		int errCode = resp.errCode;
		if (0 == errCode) {
			result = PayResult.PAYRESULT_OK;
		} else if (-2 == errCode) {
			result = PayResult.PAYRESULT_CANCEL;
		} else {
			result = PayResult.PAYRESULT_ERROR;
		}
		return result;
	}

	private String a(Map params, String key) {
		return (params == null ? "" : String.valueOf(params.get(key)));
	}

}
