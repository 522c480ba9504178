/*
 * Shows a short toast centered vertically on screen, using a custom layout whose text view holds
 * the message. One lazily created instance is shared, but each call inflates a new view and builds
 * a new Toast.
 */
package com.syronor.knowction;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

    private Toast toast;

    private static ToastUtil instance;

    private ToastUtil() {
    }

    public static ToastUtil getInstance() {
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    //采用自定义toast布局实现toast效果
    public void showToast(Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.common_toast_xml, null);

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        // The field keeps only the latest Toast; earlier ones are not cancelled here.
        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
