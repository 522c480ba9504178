/*
 * Base for the app's screens. onCreate fetches the ApiClient, then calls the subclass hooks
 * initLayout, initViews and initData in that order, so views exist before data is bound.
 * Subclasses can build a shared title bar whose back icon calls onBackClick and whose optional
 * text calls onAuxiliaryClick. The class also holds helpers for camera permission and launch, soft
 * keyboard control, window dimming and a tap-to-toggle password field, plus a static table of
 * subject names keyed 1 to 9.
 */
package com.syronor.knowction.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.ApiClient;
import com.syronor.knowction.R;
import com.syronor.knowction.camera.CameraActivity;

/**
 * 기본 Activity, 자료전부 정의

 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Filled once in the static block when the class loads and shared by every subclass; get
     * returns null for keys outside 1 to 9.
     */
    protected static SparseArray<String> subjectNames = new SparseArray<>();

    public ApiClient dataManager;

    static {
        subjectNames.put(1, "语文");
        subjectNames.put(2, "数学");
        subjectNames.put(3, "外语");
        subjectNames.put(4, "化学");
        subjectNames.put(5, "物理");
        subjectNames.put(6, "生物");
        subjectNames.put(7, "历史");
        subjectNames.put(8, "地理");
        subjectNames.put(9, "政治");
    }

    //Content layout 인스턴스
    protected abstract void initLayout();

    //component 정의
    protected abstract void initViews();

    //자료 로딩
    protected abstract void initData(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = ApiClient.getInstance(this);
        // The order matters: initLayout must set the content view before initViews looks up
        // children, and dataManager is assigned first so any hook can use it.
        initLayout();
        initViews();
        initData(savedInstanceState);
    }

    /**
     * The content layout must contain iv_navigate_icon, tv_title and tv_auxiliary_tool, because
     * setupTitleBar uses them with no null checks; pass a negative id such as -1 to hide an
     * element.
     */
    public void setContentWithTitleBar(int contentLayoutId, int navigateIconId
            , int titleId, int auxToolId) {
        super.setContentView(contentLayoutId);
        setupTitleBar(navigateIconId, titleId, auxToolId);
    }

    /**
     * A negative id sets the matching view to GONE. Otherwise the drawable or string is applied,
     * and the icon and the auxiliary text each also get a click listener.
     */
    private void setupTitleBar(int navigateIconId, int titleId, int auxToolId) {
        ImageView ivNavigateIcon = (ImageView) findViewById(R.id.iv_navigate_icon);
        if (navigateIconId < 0) {
            ivNavigateIcon.setVisibility(View.GONE);
        } else {
            ivNavigateIcon.setImageResource(navigateIconId);
            ivNavigateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick();
                }
            });
        }
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        if (titleId < 0) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(titleId);
        }
        TextView tvAuxTool = (TextView) findViewById(R.id.tv_auxiliary_tool);
        if (auxToolId < 0) {
            tvAuxTool.setVisibility(View.GONE);
        } else {
            tvAuxTool.setText(auxToolId);
            tvAuxTool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAuxiliaryClick();
                }
            });
        }
    }

    /**
     * Empty by default; subclasses override it, and it can only fire when a non-negative auxToolId
     * was passed.
     */
    protected void onAuxiliaryClick() {

    }

    /**
     * The default back action only finishes; override it to intercept the title bar back icon.
     */
    public void onBackClick() {
        finish();
    }


    /**
     * Any result other than PERMISSION_GRANTED counts as not granted. The app then either explains or requests, and
     * the camera is not opened in this call. requestCode is only used when the permission is
     * already held.
     */
    protected void openCameraWithPermission(final Activity activity, final int requestCode) {
        int permission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permission != PermissionChecker.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                showPermissionRationale(activity,
                        "拍摄照片需要申请开通系统拍照权限，是否申请开通？", Manifest.permission.CAMERA);
            } else {
                requestPermission(activity, Manifest.permission.CAMERA);
            }
        } else {
            openCamera(requestCode);
        }
    }

    /**
     * Only the positive button acts, by calling requestPermission; the negative button just
     * dismisses the dialog.
     */
    public void showPermissionRationale(final Activity activity, String rationale, final String permission) {
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton("申请", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(activity, permission);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Audio uses request code 4102 and camera uses 1, so the permission result callback can tell
     * them apart; any other permission is not requested at all.
     */
    public void requestPermission(final Activity activity, final String permission) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    4102);

        } else if (Manifest.permission.CAMERA.equals(permission)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    1);
        }
    }

    /**
     * A requestCode of -1 starts the camera without expecting a result; any other value uses
     * startActivityForResult, so the result comes back in onActivityResult with that code.
     */
    protected void openCamera(int requestCode) {
        Intent intent = new Intent(this, CameraActivity.class);
        if (requestCode == -1) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Shows the keyboard if hidden and hides it if shown; with HIDE_NOT_ALWAYS it stays up if it
     * was shown with SHOW_FORCED.
     */
    public void toggleSoftInput() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideSoftInput() {
        // peekDecorView returns null before the window has a decor view; then there is no window
        // token and nothing is hidden.
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void toggleSoftInputDelayed(long delay) {
        // Posting to the main looper lets this be called from any thread; the toggle runs after
        // delay milliseconds.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleSoftInput();
            }
        }, delay);
    }

    public void setWindowAlpha(float windowAlpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = windowAlpha;
        // Exactly 1 means fully opaque and clears the dim flag; any other value, such as 0.5, sets
        // that window alpha and dims what lies behind.
        if (windowAlpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(params);
    }

    /**
     * One flag per activity, shared by every field passed to setPasswordToggle; it starts false.
     */
    private boolean passwordVisible;

    protected void setPasswordToggle(final EditText editText, final Drawable eyeIcon) {
        // Index 2 is the right-hand compound drawable and must already be set, since its bounds
        // give the tap-area width and are copied onto eyeIcon so the two icons swap without
        // resizing.
        final Drawable[] drawables = editText.getCompoundDrawables();
        final int width = drawables[2].getBounds().width();
        eyeIcon.setBounds(drawables[2].getBounds());
        editText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 오른쪽 아이콘 영역 밖의 터치는 무시
                    if (event.getX() <= v.getWidth() - width - editText.getPaddingRight() || event.getX() >= v.getWidth() || event.getY() <= 0 || event.getY() >= v.getHeight()) {
                        return false;
                    }
                    // Each accepted tap flips the flag. When true, the original icon returns and
                    // text is masked; when false, eyeIcon shows and text is plain.
                    passwordVisible = !passwordVisible;
                    if (passwordVisible) {
                        editText.setCompoundDrawables(null, null, drawables[2], null);
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        editText.setCompoundDrawables(null, null, eyeIcon, null);
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }
                // Returning false even after a toggle lets the EditText still handle the touch,
                // for focus and cursor placement.
                return false;
            }
        });
    }

}
