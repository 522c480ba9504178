/*
 * Base support fragment that creates a presenter of the class from getPresenterClass and returns
 * the presenter's view from onCreateView. The presenter is built in the constructor and given the
 * context on attach. On detach it loses the context and is discarded, and it is rebuilt in
 * onCreate when missing. Each new view triggers onViewReady, and destroying the view calls
 * clearViewCache on the presenter.
 */
package com.syronor.base.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syronor.knowction.ToolbarHost;

public abstract class PresenterFragment<T extends ToolbarHost> extends Fragment {
    /**
     * Presenter对象
     */
    protected T presenter;

    /**
     * Returning null makes onCreateView return null, so the fragment has no view.
     */
    protected abstract Class<T> getPresenterClass();

    public PresenterFragment() {
        try {
            Class<T> clz = getPresenterClass();
            if (clz != null) {
                clz.getDeclaredConstructor().setAccessible(true);
                presenter = clz.newInstance();
            }
        } catch (Exception exception) {
            // Reflection errors in the constructor surface as a RuntimeException when the fragment
            // is instantiated.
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
        // After this call the presenter holds no context and the field is null until onCreate recreates
        // it.
        super.onDetach();
        if (presenter != null) {
            presenter.setContext(null);
        }
        presenter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;
        if (presenter != null) {
            // Reuses whatever getToolbarView returns, which may be the view made by createView in
            // onCreate; only a null result makes it inflate again with this inflater.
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
        // Called after each onCreateView, so a subclass sees it again whenever the view is
        // recreated.
        onViewReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // The presenter survives onDestroyView; it is dropped only in onDetach.
            presenter.clearViewCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreates the presenter only if it is null, using getActivity() for context and inflater. Any
        // failure becomes a RuntimeException.
        try {
            if (presenter == null) {
                Class<T> clz = getPresenterClass();
                if (clz != null) {
                    clz.getDeclaredConstructor().setAccessible(true);
                    presenter = clz.newInstance();
                    // A presenter rebuilt here missed onAttach, so setContext has to be called in
                    // this method.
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
