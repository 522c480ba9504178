/*
 * Limits an edit field to an unsigned decimal number of at most Integer.MAX_VALUE, with two digits
 * after the point when typing at the end. filter rejects an edit by returning an empty string or
 * the dest text it would replace, and accepts it by returning the source.
 */
package com.syronor.knowction;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter() {
        //只允许输入数字和小数点
        pattern = Pattern.compile("[0-9]*\\.?[0-9]*");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String sourceText = source.toString();    //获取将要输入的值
        String destText = dest.toString();        //获取当前已有的值

        // Deletions arrive with an empty source, and returning an empty string lets them go
        // through.
        if (TextUtils.isEmpty(sourceText)) {
            return "";
        }
        Matcher matcher = pattern.matcher(source);

        if (destText.contains(".")) {   //如果当前已有的值包含小数点（说明已经有一个小数点了，不能再加）
            if (!matcher.matches()) {  //如果不是数字或小数点 则过滤错误输入
                return "";
            }
            if (source.toString().contains(".")) {   //当前正在输入小数点
                return "";
            }
            // Measured from the point to the end of the edit: dest 3.14 with the cursor at 4 gives
            // 4 - 1 = 3, which is rejected; dest 3.1 with the cursor at 3 gives 2, which is
            // accepted.
            if (dend - destText.indexOf(".") > 2) {   //dend(dest的尾坐标)  小数位不能大于2位
                return dest.subSequence(dstart, dend);  //dstart(dest的首坐标)
            }
        } else {    //如果当前已有的值不包含小数点
            if (!matcher.matches()) {   //针对复制的内容
                return "";
            }
            if (".".equals(source.toString()) && TextUtils.isEmpty(destText)) {
                return "";
            }

            //如果首位为零，则必须接小数点
            if (!".".equals(source.toString()) && "0".equals(destText)) {
                return "";
            }
        }

        // Appends source after dest, so dest 2147483647 plus a typed 1 gives 21474836471, which is
        // rejected.
        double sumText = Double.parseDouble(destText + sourceText);   //将当前准备输入的值与已有的值拼接后比较大小

        //如果大于int的最大值，则不再输入
        if (sumText > Integer.MAX_VALUE) {
            return dest.subSequence(dstart, dend);
        }

        // The source replaces the selected text, if any.
        return sourceText;
    }
}
