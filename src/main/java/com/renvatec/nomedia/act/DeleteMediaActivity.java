/*
 * Scan-log screen for media deletion whose file-open and total-count hooks only log analytics
 * events with the file state or count, showing the removal tips string.
 */
package com.renvatec.nomedia.act;

import app.analytics.EventLogger;
import app.files.MediaFile;

import com.renvatec.nomedia.R;

public class DeleteMediaActivity
        extends ScanLogActivity
{
    @Override
    protected void openFile(MediaFile mediaFile)
    {
        EventLogger.logValueEvent("del_media_f_open_w_oth_app", mediaFile.getState());
    }

    @Override
    protected void setTotalCount(int total)
    {
        EventLogger.logValueEvent("notify_del_media_f_click", total);
    }

    @Override
    protected int getTipsResId()
    {
        return R.string.scan_remove_tips;
    }
}
