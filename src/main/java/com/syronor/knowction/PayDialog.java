package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syronor.knowction.widget.PasswordEditView;

/**
 * Bottom pay sheet of a question: the price (1.00, or 2.00 with the urgent toggle), the pay source
 * row and the 6-digit pay password. Like CommonAlertDialog, it is already showing once the
 * constructor returns.
 */
public class PayDialog {
    private final Context context;
    private final View contentView;
    private final Dialog dialog;

    @SuppressLint("InflateParams")
    public PayDialog(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_pay, null);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The password cells take the keyboard as soon as the sheet opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setPrice("1.00");
        setTotalPrice("1.00");
        dialog.show();
        getPasswordEditView().requestFocus();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public PasswordEditView getPasswordEditView() {
        return (PasswordEditView) contentView.findViewById(R.id.pay_password);
    }

    public void setOnPayMethodClickListener(View.OnClickListener listener) {
        contentView.findViewById(R.id.layout_pay_method).setOnClickListener(listener);
    }

    /** The urgent toggle: checked doubles the price. */
    public CompoundButton getMultiplierButton() {
        return (CompoundButton) contentView.findViewById(R.id.cb_pay_urgent);
    }

    public void setPrice(String price) {
        ((TextView) contentView.findViewById(R.id.tv_pay_price)).setText(context.getString(R.string.pay_price, price));
    }

    public void setTotalPrice(String price) {
        ((TextView) contentView.findViewById(R.id.tv_pay_total_price)).setText(context.getString(R.string.pay_total_price, price));
    }

    public void setMultiplierChecked(boolean checked) {
        getMultiplierButton().setChecked(checked);
    }

    /** null shows that no source is chosen yet. */
    public void setPayMethod(String method) {
        TextView view = (TextView) contentView.findViewById(R.id.tv_pay_method);
        if (method == null) {
            view.setText(R.string.pay_method_none);
        } else {
            view.setText(method);
        }
    }
}
