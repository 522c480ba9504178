/*
 * Screen that either creates a new tab or edits an existing one, depending on whether a TabInfo
 * arrives under the "tabInfo" extra. initLayout reads that extra first, initViews fills the two
 * fields from it, and initData attaches watchers that recompute the save button's state after
 * every change. Pressing the title bar's auxiliary button sends the trimmed name and description
 * through a single addTab call. On success it returns RESULT_OK with the edited TabInfo, or with
 * null when a tab was added, under "modifyTabInfo".
 */
package com.syronor.knowction.module.issuemark.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TabApi;
import com.syronor.knowction.ToastUtil;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.issuemark.model.TabInfo;

import retrofit2.Call;

public class TabEditActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText descEdit;
    private TextView saveButton;

    private boolean saveEnabled;
    /**
     * Null in add mode; in edit mode it is the tab being changed, and it is also the object
     * returned to the caller after a successful save.
     */
    private TabInfo tabInfo;

    @Override
    protected void initLayout() {

        // Read first because the title chosen below and every later add-or-edit decision depend on
        // it.
        tabInfo = getIntent().getParcelableExtra("tabInfo");

        setContentWithTitleBar(R.layout.activity_tab_edit, R.drawable.icon_navigation_back
                , tabInfo == null ? R.string.title_add_tab : R.string.title_edit_tab
                , R.string.title_edit_finish);
    }

    @Override
    protected void initViews() {

        saveButton = (TextView) findViewById(R.id.tv_auxiliary_tool);
        nameEdit = (EditText) findViewById(R.id.et_tab_name);
        descEdit = (EditText) findViewById(R.id.et_tab_des);

        if(tabInfo != null){
            nameEdit.setText(tabInfo.getTabName());
            descEdit.setText(tabInfo.getTabDescription());

            //编辑的时候认为无变化，不保存
            saveEnabled = false;
        }

        // Runs after the fields are filled, so the starting button state reflects their text; in
        // edit mode unchanged texts leave it disabled, as long as the stored name and description
        // have no surrounding spaces.
        refreshSaveState();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                refreshSaveState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                refreshSaveState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Enables saving only when both trimmed texts are non-empty and, in edit mode, at least one of
     * them differs from the stored tab. Example: with stored name "Work" and description "Notes",
     * typing "Work " leaves the trimmed name equal, so the button stays disabled, while "Works"
     * enables it.
     */
    private void refreshSaveState() {

        String name = nameEdit.getText().toString().trim();
        String des = descEdit.getText().toString().trim();

        saveEnabled = !TextUtils.isEmpty(des) && !TextUtils.isEmpty(name);

        if(tabInfo != null && saveEnabled){

            saveEnabled = !name.equals(tabInfo.getTabName()) || !des.equals(tabInfo.getTabDescription());
        }

        saveButton.setEnabled(saveEnabled);
        saveButton.setTextColor(saveEnabled ? getResources().getColor(R.color.white) : getResources().getColor(R.color.common_text_dark_gray));
    }

    @Override
    protected void onAuxiliaryClick() {

        // Repeats the non-empty rule of refreshSaveState on its own, without reading saveEnabled;
        // either empty field stops with a toast before any request is sent.
        final String name = nameEdit.getText().toString().trim();
        final String des = descEdit.getText().toString().trim();

        if(TextUtils.isEmpty(name)){

            CommonUtils.showToast(TabEditActivity.this, "请输入标题");
            return;
        }

        if(TextUtils.isEmpty(des)){

            CommonUtils.showToast(TabEditActivity.this, "请输入内容描述");
            return;
        }

        submitTab(name, des);
    }

    private void submitTab(final String name, final String des){

        TabApi tabApi = dataManager.createService(TabApi.class);
        // One addTab call serves both modes: it passes -1 as the id when creating and the existing
        // id when editing; the user id comes from saved preferences.
        Call<HttpResult<Object>> call = tabApi.addTab(CommonUtils.getPrefString(this, UserPrefKeys.userId)
                , tabInfo == null ? -1 : tabInfo.getTabId(), name, des);

        dataManager.enqueue(call, new ApiClient.ResultCallback<Object>() {

            @Override
            public void onSuccess(HttpResult<Object> result) {

                // Only the edit case updates the local object, using the same trimmed values that
                // were sent, so the caller can show them without reloading.
                if(tabInfo != null) {

                    tabInfo.setTabName(name);
                    tabInfo.setTabDescription(des);
                }

                Intent intent = new Intent();
                // In add mode this puts null, which TabManageActivity takes as its cue to reload
                // the whole tab list.
                intent.putExtra("modifyTabInfo", tabInfo);
                setResult(RESULT_OK, intent);

                ToastUtil.getInstance().showToast(TabEditActivity.this, tabInfo == null ? "添加编辑成功" : "修改标记成功");
                finish();
            }

            @Override
            public void onError(String msg) {

                // The screen stays open on failure, so the user can press save again with the same
                // input.
                ToastUtil.getInstance().showToast(TabEditActivity.this, tabInfo == null ? "添加编辑失败" : "修改标记失败");
            }
        });
    }
}
