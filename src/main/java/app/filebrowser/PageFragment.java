package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.files.ViewState;
import app.logging.DebugLog;

/**
 * Page inside a pager that logs each lifecycle step under the tag PageFragment for debugging.
 */
public class PageFragment extends CommonFragment {

    private int pageIndex;
    /**
     * Public and set from outside; this class only stores it.
     */
    public ViewState pageCallback;

    @Override
    public void Z() {
        DebugLog.debug("PageFragment", "onDestroy");
        super.Z();
    }

    public void setPageCallback(ViewState callback) {
        pageCallback = callback;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onActivityCreated");
        super.b(savedInstanceState);
    }

    @Override
    public void b0() {
        DebugLog.debug("PageFragment", "onDestroyView");
        super.b0();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onCreate");
        super.c(savedInstanceState);
    }

    @Override
    public void d0() {
        DebugLog.debug("PageFragment", "onPause");
        super.d0();
    }

    @Override
    public void e0() {
        DebugLog.debug("PageFragment", "onResume");
        super.e0();
    }

    /**
     * Stored only; this class never checks its range.
     */
    public void setPageIndex(int index) {
        pageIndex = index;
    }

    @Override
    public void f0() {
        DebugLog.debug("PageFragment", "onStart");
        super.f0();
    }

    @Override
    public void g0() {
        DebugLog.debug("PageFragment", "onStop");
        super.g0();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onCreateView");
        return super.a(inflater, container, savedInstanceState);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onViewCreated");
        super.a(view, savedInstanceState);
    }
}
