/*
 * Contract an owner uses to build a toolbar-wrapped view, fetch it later, supply its Context and
 * reset its cached view lookups.
 */
package com.syronor.knowction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ToolbarHost {
    View createView(LayoutInflater inflater);

    void clearViewCache();

    View getToolbarView();

    void setContext(Context context);
}
