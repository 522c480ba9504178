package com.syronor.knowction.module.question.presenter.questioner;

import android.os.Bundle;

import com.syronor.knowction.base.BaseActivity;

/**
 * Text question screen opened from the camera screen: it hosts TextQuestionFragment, which ends it
 * with RESULT_OK once the question is published.
 */
public class TextQuestionActivity extends BaseActivity {

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, TextQuestionFragment.newInstance(), "TextQuestionFragment").commit();
        }
    }
}
