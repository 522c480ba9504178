/*
 * Base dialog fragment whose presenter is created by reflection from getPresenterClass and
 * supplies the fragment's view. The presenter gets the context in onAttach, and onDetach drops
 * both the context and the field. onCreate rebuilds the presenter from getActivity() when the
 * field is null. onCreateView reuses the presenter's existing view or inflates a new one, and
 * onDestroyView calls clearViewCache without dropping the presenter.
 */
package com.syronor.base.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syronor.knowction.ToolbarHost;

public abstract class PresenterDialogFragment<T extends ToolbarHost> extends AppCompatDialogFragment {
    /**
     * Presenter对象
     */
    protected T presenter;

    /**
     * A null return leaves presenter null, so onCreateView returns a null view.
     */
    protected abstract Class<T> getPresenterClass();

    public PresenterDialogFragment() {
        try {
            Class<T> clz = getPresenterClass();
            if (clz != null) {
                clz.getDeclaredConstructor().setAccessible(true);
                presenter = clz.newInstance();
            }
        } catch (Exception exception) {
            throw new RuntimeException("onCreate view delegate error!", exception);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (presenter != null) {
            presenter.setContext(context);
        }
    }

    @Override
    public void onDetach() {
        // Drops both the context and the presenter. onCreate rebuilds the presenter if it is null.
        super.onDetach();
        if (presenter != null) {
            presenter.setContext(null);
        }
        presenter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass result is ignored; the view comes only from the presenter.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;
        if (presenter != null) {
            // A view left from an earlier createView, such as the one onCreate builds, is reused;
            // the inflater passed in here is used only when getToolbarView returns null.
            view = presenter.getToolbarView();
            if (view == null) {
                view = presenter.createView(inflater);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Only the view cache is cleared; the presenter and its context remain until onDetach.
            presenter.clearViewCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilds a presenter dropped in onDetach, taking its context and inflater from getActivity().
        // Reflection failures are rethrown as runtime exceptions.
        try {
            if (presenter == null) {
                Class<T> clz = getPresenterClass();
                if (clz != null) {
                    clz.getDeclaredConstructor().setAccessible(true);
                    presenter = clz.newInstance();
                    // When onDetach has dropped the presenter, onAttach had none to update, so the
                    // context is set here instead.
                    presenter.setContext(getActivity());
                    presenter.createView(getActivity().getLayoutInflater());
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException("onCreate view delegate error!", exception);
        }
    }


    protected void onViewReady() {
    }
}
