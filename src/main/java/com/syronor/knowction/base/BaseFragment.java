package com.syronor.knowction.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Screens' fragments: once the view exists, initViews, initData and loadData run in that order.
 * Each hook is optional.
 */
public class BaseFragment extends Fragment {

    public static Fragment newInstance(Context context, String className) {
        return Fragment.instantiate(context, className);
    }

    protected void afterAttach() {
    }

    protected void initViews(View view) {
    }

    protected void initData() {
    }

    protected void loadData() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initData();
        loadData();
    }
}
