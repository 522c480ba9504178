/*
 * Full-screen viewer for one image, opened from a thumbnail. It reads the image path and the
 * thumbnail's on-screen bounds from the intent, zooms a SmoothImageView in from those bounds, and
 * zooms back out before closing on a tap or Back. A toolbar rotates the image in 90-degree steps,
 * asks for storage permission before saving the image, or opens the answer screen when question
 * info was passed. Saving runs on a worker thread that fetches the original-size bitmap with Glide
 * and reports the result back on the UI thread.
 */
package com.syronor.knowction.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.syronor.knowction.ActivityStackManager;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.ImageSaver;
import com.syronor.knowction.R;
import com.syronor.knowction.RotateTransformation;
import com.syronor.knowction.StoragePermissionHelper;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.widget.SmoothImageView;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates helper code from these annotations; it calls saveImage once both
 * storage permissions are granted and onSaveDenied when the user has chosen never to be asked
 * again.
 */
@RuntimePermissions
public class SpaceImageDetailActivity extends Activity implements View.OnClickListener {

    String imagePath;
    SmoothImageView imageView = null;

    Bitmap bitmap = null;
    private TextView saveText;

    private LinearLayout answerLayout;
    private IssueBean issueBean;

    private LinearLayout backgroundLayout;

    /**
     * The listener is installed just before transformOut, so the activity finishes only when the
     * exit animation reports status 2; the save label is hidden at that point.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imageView != null) {
                imageView.setOnTransformListener(new SmoothImageView.OnTransformListener() {
                    @Override
                    public void onTransformComplete(int status) {
                        // 2：退出动画结束
                        if (status == 2) {

                            saveText.setVisibility(View.INVISIBLE);
                            finish();
                        }
                    }
                });
                imageView.transformOut();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_save_pic);

        backgroundLayout = (LinearLayout) findViewById(R.id.ll_pic_bg);
        saveText = (TextView) findViewById(R.id.tv_save_pic);
        answerLayout = (LinearLayout) findViewById(R.id.ll_pic_answer);

        saveText.setOnClickListener(this);
        answerLayout.setOnClickListener(this);

        findViewById(R.id.ll_pic_rotation).setOnClickListener(this);
        findViewById(R.id.ll_pic_scroll).setOnClickListener(this);
        findViewById(R.id.ll_pic_back).setOnClickListener(this);

        Intent intent = getIntent();

        // A list of paths with a position takes priority; only when "images" is absent is the
        // single img_path extra used, as QnaPictureFragment sends it. A position outside the list
        // throws IndexOutOfBoundsException.
        ArrayList<String> imagePaths = (ArrayList<String>) intent.getSerializableExtra("images");
        int index = intent.getIntExtra("position", 0);
        if (imagePaths == null) {
            imagePath = intent.getStringExtra("img_path");
        } else {
            imagePath = imagePaths.get(index);
        }

        // These four values describe the thumbnail's box on screen and go to setOriginalInfo
        // before transformIn; each defaults to 0 when the extra is absent.
        int locationX = intent.getIntExtra("locationX", 0);
        int locationY = intent.getIntExtra("locationY", 0);

        int width = intent.getIntExtra("width", 0);
        int height = intent.getIntExtra("height", 0);

        issueBean = (IssueBean) getIntent().getSerializableExtra("questionInfo");
        boolean isShowAnswerLayout = getIntent().getBooleanExtra("isShowAnswer", false);

        // The answer button shows only when both a question object and the isShowAnswer flag are
        // passed.
        if (issueBean != null && isShowAnswerLayout) {
            answerLayout.setVisibility(View.VISIBLE);
        } else {
            answerLayout.setVisibility(View.GONE);
        }


        imageView = new SmoothImageView(this);
        imageView.setOriginalInfo(width, height, locationX, locationY);
        imageView.transformIn();
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(imageClickListener);

        backgroundLayout.addView(imageView);

        // transformIn is requested before the image has loaded; Glide then fills the view, showing
        // a copy at 10% of full size first.
        Glide.with(this).load(imagePath).thumbnail(0.1f).into(imageView);

    }

    @Override
    public void onBackPressed() {
        // Back runs the same exit animation as a tap and finishes only when status 2 arrives,
        // instead of closing at once.
        imageView.setOnTransformListener(new SmoothImageView.OnTransformListener() {
            @Override
            public void onTransformComplete(int status) {
                if (status == 2) {
                    finish();
                }
            }
        });
        imageView.transformOut();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When finishing, the window transition is removed, as the opener did on entry, so the
        // zoom-out is the only visible exit motion.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * rotateStep cycles 0, 1, 2, 3 and back to 0, setting rotateDegree to 90, 180, 270 and 360 in
     * turn. Each press reloads the original image with that absolute angle, so four presses bring
     * it back upright rather than adding turns to the shown bitmap.
     */
    private int rotateCount = 0;
    private int rotateStep = 0;
    private float rotateDegree = 90;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_pic_back:
                finish();
                break;
            case R.id.ll_pic_scroll:
                // This row and the save label both go through the same storage permission request
                // in StoragePermissionHelper.
                StoragePermissionHelper.requestStoragePermission(this);
                break;
            case R.id.ll_pic_rotation:

                if (rotateStep == 0) {
                    rotateDegree = 90;
                    rotateStep = 1;
                } else if (rotateStep == 1) {
                    rotateDegree = 180;
                    rotateStep = 2;
                } else if (rotateStep == 2) {
                    rotateDegree = 270;
                    rotateStep = 3;
                } else if (rotateStep == 3) {
                    rotateDegree = 360;
                    rotateStep = 0;

                }

                Glide.with(AppContext.getInstance().getContext())
                        .load(imagePath)
                        .transform(new RotateTransformation(getApplicationContext(), rotateDegree))
                        .thumbnail(0.1f)
                        .into(imageView);

                break;
            case R.id.ll_pic_answer:
                if (issueBean != null) {
                    // The answer screen is started from whichever activity the stack manager
                    // reports on top, and this viewer finishes in both branches, after starting it
                    // or after the failure toast.
                    Intent intent = new Intent(ActivityStackManager.getInstance().getTopActivity(), AnswerQuestionActivity.class);
                    intent.putExtra("question_issue_id", issueBean.getIssueId());
                    intent.putExtra("isAnswerQuestion", true);
                    ActivityStackManager.getInstance().getTopActivity().startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "获取问题信息失败！", Toast.LENGTH_LONG).show();
                }

                finish();
                break;
            case R.id.tv_save_pic:
                StoragePermissionHelper.requestStoragePermission(this);
                break;
        }
    }

    /**
     * Runs only once both storage permissions are held; the fetch and write go to a separate
     * thread because Glide's get() blocks until the bitmap is ready.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void saveImage() {

        new SaveImageThread().start();
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void onSaveDenied() {
        CommonUtils.showToast(AppContext.getInstance().getContext(), "保存图片需要读取SD卡的权限,请到设置中打开权限！");
    }

    public class SaveImageThread extends Thread {

        @Override
        public void run() {
            try {
                // 以原始尺寸获取图片
                bitmap = Glide.with(AppContext.getInstance().getContext()).load(imagePath).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();

                // The save result is kept in a final local so the UI-thread runnable can choose
                // the toast; the save label is hidden only after a successful save.
                final boolean saveResult = ImageSaver.saveBitmap(AppContext.getInstance().getContext(), bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (saveResult) {
                            CommonUtils.showToast(AppContext.getInstance().getContext(), "保存图片成功");
                            saveText.setVisibility(View.GONE);
                        } else {
                            CommonUtils.showToast(AppContext.getInstance().getContext(), "保存图片失败，请稍后重试");
                        }
                    }
                });

            } catch (InterruptedException e) {
                // An interrupted or failed fetch only prints the stack trace: no toast is shown
                // and the save label stays visible.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

}
