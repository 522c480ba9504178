/*
 * Wraps a focusable PopupWindow around an inflated layout and places it next to an anchor view.
 * The constructor inflates the layout, sets up the window and then calls the subclass's init hook.
 * showAtAnchor asks PopupGravity for an offset from the anchor's bottom-left corner, where
 * showAsDropDown measures from, and adds the caller's extra offset. PopupGravity reads two groups
 * of bit flags, one for the horizontal position and one for the vertical position.
 */
package com.syronor.knowction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    protected Context context;
    private View contentView;
    private PopupWindow popupWindow;

    /**
     * @param width  Can also be ViewGroup.LayoutParams.WRAP_CONTENT or
     *               ViewGroup.LayoutParams.FILL_PARENT.
     * @param height Can also be ViewGroup.LayoutParams.WRAP_CONTENT or
     *               ViewGroup.LayoutParams.FILL_PARENT.
     */
    protected BasePopupWindow(Context context, @LayoutRes int layoutRes, int width, int height) {
        this.context = context;
        // Inflated with no parent, so the root's own layout attributes are not applied; the size
        // comes from the width and height passed to the PopupWindow.
        contentView = LayoutInflater.from(context).inflate(layoutRes, null, false);
        //初始化弹窗的长和宽
        popupWindow = new PopupWindow(contentView, width, height, true/*focus*/);
        //设置透明背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //可以点击外部区域消失
        popupWindow.setOutsideTouchable(true);
        //设置可以进行点击操作
        popupWindow.setTouchable(true);
        // init runs inside the base constructor, so a subclass's own field initializers and
        // constructor body have not run yet when it is called.
        init(this.context);
    }

    protected abstract void init(Context context);

    protected View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * @param anchor  The view on which to pin the popup window.
     * @param xOffset An offset in x to display the popup window.
     * @param yOffset An offset in y to display the popup window.
     */
    public void showAtAnchor(View anchor, PopupGravity gravity, int xOffset, int yOffset) {
        int[] offset = gravity.calculateOffset(anchor, popupWindow);
        popupWindow.showAsDropDown(anchor, offset[0] + xOffset, offset[1] + yOffset);

    }

    /**
     * 水平方向标志: 1, 4, 16, 64, 256
     * 竖直方向标志: 2, 8, 32, 128, 512
     */
    public static class PopupGravity {

        private int gravityFlags;

        public PopupGravity(int gravityFlags) {
            this.gravityFlags = gravityFlags;
        }

        /**
         * 是否包含指定标志
         */
        boolean hasFlag(int flag) {
            // A flag counts if any of its bits is set; with gravityFlags 4 | 128 = 132, both
            // hasFlag(4) and hasFlag(128) are true.
            return (gravityFlags & flag) > 0;
        }

        int getHorizontalGravity() {
            // Steps through 1, 4, 16, 64 and 256 and returns the lowest one that is set, so when
            // several horizontal flags are given the smaller one wins; with none set it falls back
            // to 1, left alignment.
            for (int i = 1; i <= 256; i = i << 2) {
                if (hasFlag(i)) {
                    return i;
                }
            }
            return 1;
        }

        int getVerticalGravity() {
            // Runs the same scan over 2, 8, 32, 128 and 512; with no vertical flag it falls back
            // to 128, which places the popup just below the anchor.
            for (int i = 2; i <= 512; i = i << 2) {
                if (hasFlag(i)) {
                    return i;
                }
            }
            return 128;
        }

        /**
         * 根据标志计算相对anchor左下角的位置偏移
         */
        @SuppressWarnings("ConstantConditions")
        int[] calculateOffset(View anchor, PopupWindow popupWindow) {
            //目标view的宽和高
            int anchorWidth = anchor.getWidth();
            int anchorHeight = anchor.getHeight();

            int popupWidth = popupWindow.getWidth();
            int popupHeight = popupWindow.getHeight();
            // Values below one, such as WRAP_CONTENT or MATCH_PARENT, are not real sizes, so the
            // content view's current size is used in their place.
            if (popupWidth <= 0 || popupHeight <= 0) {
                View contentView = popupWindow.getContentView();
                if (popupWidth <= 0) {
                    popupWidth = contentView.getWidth();
                }
                if (popupHeight <= 0) {
                    popupHeight = contentView.getHeight();
                }
            }
            //如果水平方向
            int offsetX;
            int horizontalGravity = getHorizontalGravity();
            switch (horizontalGravity) {
                case 1: {    //左边对齐
                    offsetX = 0;
                }
                break;
                case 4: {   //右边对齐
                    // Example: an anchor 200 wide and a popup 120 wide give 80, which lines up
                    // both right edges.
                    offsetX = anchorWidth - popupWidth;
                }
                break;
                case 16: { //弹窗在anchor的左侧
                    offsetX = -popupWidth;
                }
                break;
                case 64: {  //弹窗在anchor的右侧
                    offsetX = anchorWidth;
                }
                break;
                case 256: { //x位置对中
                    // Example: an anchor 200 wide and a popup 120 wide give 40, which centers the
                    // popup under the anchor.
                    offsetX = (anchorWidth - popupWidth) / 2;
                }
                break;
                default:
                    offsetX = 0;
                    break;
            }

            //如果竖直方向
            int offsetY;
            int verticalGravity = getVerticalGravity();
            switch (verticalGravity) {
                case 2: {   //顶部对齐
                    // Moves up by the anchor's height so the popup's top meets the anchor's top.
                    offsetY = -anchorHeight;
                }
                break;
                case 8: {   //底部对齐
                    offsetY = -popupHeight;
                }
                break;
                case 32: {  //弹窗在anchor的上方
                    offsetY = -anchorHeight - popupHeight;
                }
                break;
                case 128: { //弹窗在anchor的下方
                    offsetY = 0;
                }
                break;
                case 512: { //中心竖直线方向对齐
                    // Example: an anchor 100 high and a popup 40 high give -70, so the popup's top
                    // sits 30 below the anchor's top and both centers line up.
                    offsetY = (-popupHeight - anchorHeight) / 2;
                }
                break;
                default:
                    offsetY = 0;
                    break;
            }
            return new int[]{offsetX, offsetY};
        }

    }

}
