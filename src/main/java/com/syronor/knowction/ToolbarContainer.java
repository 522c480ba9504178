/*
 * Base for screens that wrap their content in a shared toolbar layout. createView inflates
 * common_main_toolbar_layout once and places the subclass's content, from getLayoutResId or
 * createCustomView, into its common_contentView frame. Later calls empty that frame, refill it and
 * return the same root. findView caches id lookups in viewCache, and setClickListeners wraps each
 * found view's listener in DebounceClickListener.
 */
package com.syronor.knowction;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class ToolbarContainer implements ToolbarHost {
    private LinearLayout toolbarLayout;
    private Context context;
    private final SparseArray<View> viewCache = new SparseArray<>();

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        int layoutResId = getLayoutResId();

        // Reusing the root keeps repeated calls from stacking content. viewCache is not cleared
        // here, so clearViewCache should run when content changes, or stale views may be returned.
        if (toolbarLayout != null) {
            ((FrameLayout) toolbarLayout.findViewById(R.id.common_contentView)).removeAllViews();

        } else {
            toolbarLayout = (LinearLayout) inflater.inflate(R.layout.common_main_toolbar_layout,null);
        }

        View contentView;
        if (layoutResId != -1) {
            // Inflated against toolbarLayout without attaching, so it gets layout params before
            // being added to the frame.
            contentView = inflater.inflate(layoutResId, toolbarLayout, false);

        } else {
            // -1 is the sentinel for building the content in code instead of from a layout.
            contentView = createCustomView();
        }

        // A null custom view leaves the frame empty.
        if (contentView != null) {
            FrameLayout contentContainer = (FrameLayout) toolbarLayout.findViewById(R.id.common_contentView);
            contentContainer.addView(contentView);
        }

        return toolbarLayout;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public View getToolbarView() {
        return toolbarLayout;
    }

    /**
     * Requires createView to have run first. A null lookup is stored too, but SparseArray returns
     * null for it, so it is searched again next time. The unchecked cast means the caller's type
     * must match.
     */
    private <T extends View> T findCachedView(int viewId) {
        View view = viewCache.get(viewId);
        if (view == null) {
            view = toolbarLayout.findViewById(viewId);
            viewCache.put(viewId, view);
        }

        return (T) view;
    }

    public <T extends View> T findView(int viewId) {
        return findCachedView(viewId);
    }

    public void setClickListeners(View.OnClickListener listener, int... viewIds) {
        // Null varargs and ids with no matching view are skipped.
        if (viewIds != null) {
            for(int viewId : viewIds) {
                View view = this.findView(viewId);
                if (view != null) {
                    // Each view gets its own wrapper, but all wrappers share the static debounce
                    // clock.
                    view.setOnClickListener(new DebounceClickListener(listener));
                }
            }

        }
    }

    protected int getLayoutResId() {
        return -1;
    }

    protected View createCustomView() {
        return null;
    }

    public Context getContext() { return context; }

}
