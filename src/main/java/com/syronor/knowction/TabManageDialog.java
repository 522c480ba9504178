/*
 * Bottom-anchored, full-width dialog that lists the user's tabs for selection. onCreate wires the
 * add and finish buttons, builds the list and loads the tabs from the server for the stored user
 * id; reload repeats that load. Finishing hands the adapter's selected tabs to the listener and
 * closes the dialog. An empty list or a request error swaps the list for an empty-state view.
 */
package com.syronor.knowction;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.issuemark.adapter.TabManageDialogAdapter;
import com.syronor.knowction.module.issuemark.model.TabInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

public class TabManageDialog extends Dialog {

    /**
     * Set in onCreate and null before it; the load callback and the finish click both write to or
     * read from it.
     */
    private TabManageDialogAdapter adapter;

    /**
     * Optional; without it the finish button still dismisses the dialog and the add button does
     * nothing.
     */
    private TabManageListener listener;

    public TabManageDialog(Context context) {
        super(context, R.style.DialogMenu);
        // Explicit MATCH_PARENT by WRAP_CONTENT params size the content, since inflating with a
        // null parent drops the layout root's own params.
        setContentView(getLayoutInflater().inflate(R.layout.dialog_tab_manage, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            // Bottom gravity plus MATCH_PARENT width make the window span the full width at the
            // bottom of the screen; the edited attributes are applied by setAttributes.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.tv_add_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAddTab();
                }
            }
        });
        findViewById(R.id.tv_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The selection is read from the adapter before the dialog is dismissed.
                    listener.onFinish(adapter.getSelectedTabs());
                }
                dismiss();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_tab_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));
        adapter = new TabManageDialogAdapter();
        recyclerView.setAdapter(adapter);
        // The load starts only after the adapter is attached, since a successful response writes
        // into it.
        loadTabs();
    }

    public void setListener(TabManageListener listener) {
        this.listener = listener;
    }

    public void reload() {
        loadTabs();
    }

    private void loadTabs() {
        // The user id is read from stored preferences under UserPrefKeys.userId.
        TabApi service = ApiClient.getInstance(getContext()).createService(TabApi.class);
        Call<HttpResult<JsonArray>> call = service.getMyTab(CommonUtils.getPrefString(getContext(),
                UserPrefKeys.userId));
        ApiClient.getInstance(getContext()).enqueue(call,
                new ApiClient.ResultCallback<JsonArray>() {
                    @Override
                    public void onSuccess(HttpResult<JsonArray> result) {
                        String json = result.getData().toString();
                        // A Gson JsonArray prints an empty array as "[]", not an empty string, so
                        // that case falls through to the list check below.
                        if (TextUtils.isEmpty(json)) {
                            showEmptyState(true);
                            return;
                        }
                        showEmptyState(false);
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic element type so Gson builds TabInfo
                        // objects rather than maps.
                        List<TabInfo> list = gson.fromJson(json,
                                new TypeToken<ArrayList<TabInfo>>() {
                                }.getType());
                        if (list != null && !list.isEmpty()) {
                            adapter.setTabs(list);
                        } else {
                            showEmptyState(true);
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Errors show the empty state too, so a failed load looks the same as
                        // having no tabs.
                        showEmptyState(true);
                    }
                });
    }

    private void showEmptyState(boolean isEmpty) {
        // The list and the empty-state text are always shown one at a time.
        findViewById(R.id.rv_tab_list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_empty_tab).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public interface TabManageListener {
        void onFinish(Set<TabInfo> selectedTabs);

        void onAddTab();
    }
}
