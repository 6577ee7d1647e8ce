package com.android.g.sdk.tracking.service;

/** Listener for the download begin broadcast */

public interface  DownloadStatusListener{

    /** downloadBegin */
    void onDownloadBegin(String url);

}
