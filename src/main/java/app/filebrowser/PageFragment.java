/*
 * Keeps a page index and a ViewState callback set from outside. Each lifecycle callback logs its
 * name under the tag PageFragment and then passes on to the base class unchanged. The index and
 * callback are plain stored values with no effect on the lifecycle.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.files.ViewState;
import app.logging.DebugLog;

public class PageFragment extends BaseFragment {

    private int pageIndex;
    /**
     * Public, and also settable through setPageCallback; both set the same field.
     */
    public ViewState pageCallback;

    @Override
    public void onDestroy() {
        DebugLog.debug("PageFragment", "onDestroy");
        super.onDestroy();
    }

    public void setPageCallback(ViewState callback) {
        pageCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        DebugLog.debug("PageFragment", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        DebugLog.debug("PageFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.debug("PageFragment", "onResume");
        super.onResume();
    }

    /**
     * Stored as given, with no range check.
     */
    public void setPageIndex(int index) {
        pageIndex = index;
    }

    @Override
    public void onStart() {
        DebugLog.debug("PageFragment", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        DebugLog.debug("PageFragment", "onStop");
        super.onStop();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.debug("PageFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }
}
