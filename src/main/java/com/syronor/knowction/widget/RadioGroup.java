package com.syronor.knowction.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * This class is used to create a multiple-exclusion scope for a set of radio
 * buttons, including radio buttons nested one level deep inside a LinearLayout.
 * Checking one radio button that belongs to a radio group unchecks
 * any previously checked radio button within the same group.
 *
 * <p>The selection is identified by the unique id of the radio button as defined
 * in the XML layout file.</p>
 */
public class RadioGroup extends LinearLayout {

    private int checkedId = -1;
    private CompoundButton.OnCheckedChangeListener childCheckedListener;
    private boolean ignoreCheckChange = false;

    private CheckedListener checkedListener;
    private HierarchyListener hierarchyListener;

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCheckedId(-1);
        setOrientation(LinearLayout.VERTICAL);
        initListeners();
    }

    private void initListeners() {
        childCheckedListener = new ButtonCheckListener();
        hierarchyListener = new HierarchyListener();
        // Installed through super because the override below only stores a delegate, so outside
        // listeners cannot displace this one.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener myOnHierarchyChangeListener) {
        hierarchyListener.delegate = myOnHierarchyChangeListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Re-applies the stored id with the flag set so ButtonCheckListener does not treat this as
        // a new selection and uncheck it.
        if (checkedId != -1)
        {
            ignoreCheckChange = true;
            setButtonChecked(checkedId, true);
            ignoreCheckChange = false;
            setCheckedId(checkedId);
        }
    }

    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        // Only direct RadioButtons and RadioButtons directly inside a LinearLayout child get the
        // touch handler. The inner loop runs once, at add time, so buttons added to that
        // LinearLayout later get none.
        if (child instanceof RadioButton)
        {
            child.setOnTouchListener(new OnTouchListener() {
                // Runs for every touch action (down, move, up), so checkedListener may be told
                // several times in one gesture. Returning true consumes the events, so the
                // button's own click handling never runs.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((RadioButton)child).setChecked(true);
                    // Goes one level deep, matching the structures handled in addView.
                    uncheckOthers((RadioButton)child);
                    if(checkedListener != null)
                        checkedListener.onChecked(RadioGroup.this, child.getId());
                    return true;
                }
            });
        }
        else if(child instanceof LinearLayout)
        {
            final int count = ((LinearLayout) child).getChildCount();
            for(int i=0; i<count; i++)
            {
                View view = ((LinearLayout) child).getChildAt(i);
                if(view instanceof RadioButton)
                {
                    final RadioButton button = (RadioButton)view;
                    button.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            button.setChecked(true);
                            uncheckOthers(button);
                            if(checkedListener != null)
                                checkedListener.onChecked(RadioGroup.this, button.getId());
                            return true;
                        }
                    });
                }
            }
        }
        // super.addView runs HierarchyListener.onChildViewAdded, which attaches the check listener
        // and assigns a missing id.
        super.addView(child, index, params);
    }

    private void uncheckOthers(RadioButton b)
    {
        final int count = getChildCount();
        for(int i=0; i<count; i++)
        {
            View view = getChildAt(i);
            if(view instanceof RadioButton)
            {
                if(view == b)
                    continue;
                ((RadioButton)view).setChecked(false);
            }
            else if(view instanceof LinearLayout)
            {
                final int childCount = ((LinearLayout) view).getChildCount();
                for(int j=0; j<childCount; j++)
                {
                    View childView = ((LinearLayout) view).getChildAt(j);
                    if(childView instanceof RadioButton)
                    {
                        RadioButton button = (RadioButton)childView;
                        if(button == b)
                            continue;
                        button.setChecked(false);
                    }
                }
            }
        }
    }

    private void setCheckedId(int id)
    {
        checkedId = id;
    }

    private void setButtonChecked(int id, boolean checked)
    {
        // findViewById searches all descendants, so a button inside a nested LinearLayout is found
        // too.
        View view = findViewById(id);
        if (view != null && view instanceof RadioButton)
            ((RadioButton) view).setChecked(checked);
    }

    /**
     * Updated only by ButtonCheckListener, which is attached only to direct RadioButton children;
     * -1 means none of them is checked (a nested button checked unchecks them).
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(CheckedListener listener)
    {
        checkedListener = listener;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RadioGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof RadioGroup.LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * <p>This set of layout parameters defaults the width and the height of
     * the children to {@link ViewGroup.LayoutParams#WRAP_CONTENT} when they are not specified in the
     * XML file. Otherwise, this class use the value read from the XML file.</p>
     *
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {

            // Missing layout_width or layout_height falls back to WRAP_CONTENT, so either may be
            // left out in XML.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    class HierarchyListener implements ViewGroup.OnHierarchyChangeListener
    {
        private OnHierarchyChangeListener delegate;

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (parent == RadioGroup.this && child instanceof RadioButton)
            {
                int id = child.getId();
                // generates an id if it's missing
                if (id == View.NO_ID)
                {
                    // An id is needed because the group tracks and looks up the checked button by
                    // id.
                    id = child.hashCode();
                    child.setId(id);
                }
                ((RadioButton) child).setOnCheckedChangeListener(childCheckedListener);
            }

            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // Detaching keeps a removed button from changing checkedId afterwards.
            if (parent == RadioGroup.this && child instanceof RadioButton)
                ((RadioButton) child).setOnCheckedChangeListener(null);
            if (delegate != null)
                delegate.onChildViewRemoved(parent, child);
        }
    }

    class ButtonCheckListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (ignoreCheckChange)
                return;
            // Unchecking the previous button calls back into this listener; the flag stops that
            // nested call from setting checkedId to the old button.
            ignoreCheckChange = true;
            if (checkedId != -1)
                setButtonChecked(checkedId, false);
            ignoreCheckChange = false;
            int id = buttonView.getId();
            setCheckedId(isChecked ? id : -1);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(RadioGroup.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(RadioGroup.class.getName());
    }

    /**
     * <p>Interface definition for a callback to be invoked when a
     * radio button in this group is touched and becomes checked.</p>
     *
     */
    public interface CheckedListener {

        /**
         * Called when a radio button in this group has been checked.
         *
         * @param group the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        void onChecked(RadioGroup group, int checkedId);
    }
}
