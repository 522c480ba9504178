package com.syronor.knowction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-column option wheel in a dialog: the user turns to a row and confirms it. Built through
 * OptionPickerBuilder; only the first option list is shown.
 */
public class OptionPicker {

    public interface OnOptionSelectedListener {
        /** options2 and options3 are 0, since there is one column. */
        void onOptionSelected(int options1, int options2, int options3, View v);
    }

    private final OptionPickerBuilder builder;
    private List<String> options = new ArrayList<>();
    private int selection;

    private OptionPicker(OptionPickerBuilder builder) {
        this.builder = builder;
    }

    public void setOptions(List<String> options1, List options2, List options3) {
        options = options1;
    }

    /** A position outside the options (such as -1, none chosen) starts the wheel on the first row. */
    public void setSelection(int position) {
        selection = position;
    }

    public void show() {
        final NumberPicker wheel = new NumberPicker(builder.context);
        wheel.setMinValue(0);
        wheel.setMaxValue(options.size() - 1);
        wheel.setDisplayedValues(options.toArray(new String[0]));
        wheel.setWrapSelectorWheel(builder.cyclic);
        wheel.setValue(selection >= 0 && selection < options.size() ? selection : 0);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setView(wheel)
                .setCancelable(builder.cancelable)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selection = wheel.getValue();
                        builder.listener.onOptionSelected(selection, 0, 0, wheel);
                    }
                })
                .show();
    }

    public static class OptionPickerBuilder {
        private final Context context;
        private final OnOptionSelectedListener listener;
        private String title;
        private boolean cyclic;
        private boolean cancelable = true;

        public OptionPickerBuilder(Context context, OnOptionSelectedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public OptionPickerBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** Whether the wheel wraps from the last row to the first. */
        public OptionPickerBuilder setCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public OptionPickerBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public OptionPicker build() {
            return new OptionPicker(this);
        }
    }
}
