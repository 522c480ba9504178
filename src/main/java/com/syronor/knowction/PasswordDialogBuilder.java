/*
 * Builds and immediately shows an AlertDialog that touches outside it cannot close, whose whole
 * content is an inflated pay-password layout. Callers then fill the title and amount, read the
 * password field, and close it through dismiss.
 */
package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syronor.knowction.widget.PasswordEditView;

/**
 * Pay password dialog: a title, the amount and a 6-cell password field. It is already showing
 * once the constructor returns, like CommonAlertDialog.
 */
public class PasswordDialogBuilder {
    private final View contentView;
    private final Dialog dialog;

    @SuppressLint("InflateParams")
    public PasswordDialogBuilder(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_pay_password, null);
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // Set after show() so this layout takes the place of the content the AlertDialog installs
        // when it first shows.
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        ((TextView) contentView.findViewById(R.id.tv_pay_title)).setText(title);
    }

    public void setAmount(String amount) {
        ((TextView) contentView.findViewById(R.id.tv_pay_amount)).setText(amount);
    }

    public PasswordEditView getPasswordView() {
        // Looked up anew on each call; the generic findViewById infers the return type.
        return contentView.findViewById(R.id.et_pay_password);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
