/*
 * Builds an AlertDialog whose whole content is an inflated layout, shows it from the constructor,
 * and then lets callers fill in or hide the title, message and two buttons. The constructor also
 * disables outside taps and sets the width to the screen width minus a margin, all before it
 * returns. Each setter looks up its view by id in the content. Any layout passed in must be a
 * LinearLayout that contains alert_dlg_title, alert_dlg_content, btn_confirm and btn_cancel for
 * the setters it is used with.
 */
package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonAlertDialog {
    private LinearLayout contentView = null;
    private Dialog dialog = null;

    @SuppressLint("InflateParams")
    public CommonAlertDialog(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // -1 selects the default common_alert_dialog layout; any other value is inflated as given.
        if (layoutId == -1)
            contentView = (LinearLayout) inflater.inflate(R.layout.common_alert_dialog, null);
        else contentView = (LinearLayout) inflater.inflate(layoutId, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialog = dialogBuilder.create();
        // The dialog is shown before its content and window size are set, so these changes apply
        // to a dialog already on screen.
        dialog.show();
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);

        //设置窗體尺寸
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // Example: if getScreenWidth returns 1080 and dp2px(context, 56) returns 168, the dialog
        // is 912 pixels wide.
        params.width = CommonUtils.getScreenWidth(context)
                - CommonUtils.dp2px(context, 56);
        dialogWindow.setAttributes(params);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public View getContentView() {
        return contentView;
    }

    public void setOnConfirmClickListener(View.OnClickListener onClickListener) {
        TextView confirm = contentView.findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(onClickListener);
    }

    public void setOnCancelClickListener(View.OnClickListener onClickListener) {
        TextView cancel = contentView.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(onClickListener);
    }

    public void setTitle(int title) {
        TextView tvTitle = contentView.findViewById(R.id.alert_dlg_title);
        // A value of 0 or below hides the view instead of setting text. Once hidden, a later call
        // with a valid value sets the text but leaves the view GONE, since nothing here makes it
        // visible again.
        if (title > 0) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        TextView tvTitle = contentView.findViewById(R.id.alert_dlg_title);
        // A null or empty string hides the title; the same rule, and the same one-way hiding,
        // holds for every String setter below.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    public void setContent(int content) {
        TextView tvContent = contentView.findViewById(R.id.alert_dlg_content);
        if (content > 0) {
            tvContent.setText(content);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }

    public void setContent(String content) {
        TextView tvContent = contentView.findViewById(R.id.alert_dlg_content);
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(int confirm) {
        TextView confirmView = contentView.findViewById(R.id.btn_confirm);
        if (confirm > 0) {
            confirmView.setText(confirm);
        } else {
            confirmView.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String confirm) {
        TextView confirmView = contentView.findViewById(R.id.btn_confirm);
        if (!TextUtils.isEmpty(confirm)) {
            confirmView.setText(confirm);
        } else {
            confirmView.setVisibility(View.GONE);
        }
    }

    public void setCancelText(int cancel) {
        TextView cancelView = contentView.findViewById(R.id.btn_cancel);
        if (cancel > 0) {
            cancelView.setText(cancel);
        } else {
            cancelView.setVisibility(View.GONE);
        }
    }

    public void setCancelText(String cancel) {
        TextView cancelView = contentView.findViewById(R.id.btn_cancel);
        if (!TextUtils.isEmpty(cancel)) {
            cancelView.setText(cancel);
        } else {
            cancelView.setVisibility(View.GONE);
        }
    }
}
