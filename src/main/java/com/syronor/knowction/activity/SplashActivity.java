/*
 * Decides where the app goes at launch. If more than five minutes have passed since the splash was
 * last shown, it stores the current time, shows the splash image and fades it in, and navigateNext
 * runs only when the fade ends. Otherwise navigateNext runs at once, with no layout set.
 * navigateNext picks the guide, login, user-info or main screen from stored first-run, login and
 * registration flags, starts it, and finishes this activity so Back does not return here.
 */
package com.syronor.knowction.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.LoginPreferences;
import com.syronor.knowction.MainActivityLauncher;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.module.home.MainV2Activity;
import com.syronor.knowction.module.userLogin.presenter.GuideActivity;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;
import com.syronor.knowction.module.userLogin.presenter.NewUserInfoActivity;

public class SplashActivity extends Activity{
	private String tag = "Splash";
	private ImageView splashView;
	private ApiClient dataManager;
	private Context context;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// isSplashExpired also writes the new time when it returns true, so a second call straight
		// after would return false; call it once per launch.
		if (isSplashExpired()) {
			dataManager = ApiClient.getInstance(this);
			setContentView(R.layout.activity_splash);
			splashView = (ImageView) findViewById(R.id.iv_splash_view);
			splashAnim(splashView);
		}else {
			navigateNext();
			SplashActivity.this.finish();
		}
	}

	private boolean isSplashExpired(){
		/*첫번째 가르기:
        splash 나타나는 5분기준시간*/
		long splashTime = LoginPreferences.getSplashTime();
		long currentTime = System.currentTimeMillis();
		// Example: last shown at 1,000,000 ms and now 1,200,000 ms gives 200,000, which is not
		// above 300,000, so the splash is skipped; at 1,300,001 ms it shows again.
		if (currentTime - splashTime > 300000) {
			LoginPreferences.setSplashTime(currentTime);
			return true;
		}
		return false;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler jumpHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			boolean loginState = PrefUtils.getBoolean(context, "login_state", false);
			Intent jumpIntent = new Intent();
			if(loginState){
				MainActivityLauncher.launchMainActivity();
			}else {
				jumpIntent.setClass(context, NewLoginActivity.class);
			}
			startActivity(jumpIntent);
			finish();
		}

	};
	public void navigateNext(){
		Intent intent = new Intent();
		boolean isFirstRun = LoginPreferences.isFirstRun();
		// First run takes precedence over login state; a logged-in user who is not registered goes
		// to the user-info screen.
		if(isFirstRun){
			intent.setClass(context, GuideActivity.class);
		} else {
			boolean loginState = PrefUtils.getBoolean(context, "login_state", false);
			if (loginState){
				boolean userRegistered = LoginPreferences.isUserRegistered();
				if (userRegistered){
					intent.setClass(context,MainV2Activity.class);
				} else {
					// A fresh Intent replaces the empty one, so the NEW_TASK flag and the userName
					// extra (the stored user id) apply only to this branch.
					intent = new Intent(context,NewUserInfoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("userName",CommonUtils.getPrefString(this, UserPrefKeys.userId));
				}
			}else {
				intent.setClass(context, NewLoginActivity.class);
			}
		}
		
		startActivity(intent);
		SplashActivity.this.finish();
	}
	
	/**
	 * Fades the view from 30% to full opacity over 1500 ms; navigation waits for onAnimationEnd.
	 */
	public void splashAnim(View view){
		ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1f);
		alpha.setDuration(1500);
		alpha.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				navigateNext();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		alpha.start();

		
	}
}
