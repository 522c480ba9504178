/*
 * Shows the image whose Uri arrives in the key_image_uri extra in a full-screen PhotoEditFragment,
 * added into the window's content view; initViews and initData do nothing.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.syronor.knowction.base.BaseActivity;

public class EditPhotoActivity extends BaseActivity {


    @Override
    protected void initViews() {

    }

    @Override
    protected void initLayout() {
        // The no-title feature is requested before any content is added, which Android requires
        // for requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Uri image = getIntent().getParcelableExtra("key_image_uri");
        PhotoEditFragment editFragment = PhotoEditFragment.newInstanceWithUri(image);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, editFragment, "PhotoEditFragment").commit();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }
}
