/*
 * Tracks ad APK downloads in a process-wide singleton. A custom "Download_Begin" broadcast goes to
 * the listener registered for the ad type in its "key" extra. For the system DOWNLOAD_COMPLETE
 * broadcast, the receiver looks the download up in DownloadManager. On success it sends the
 * download-done trackers stored for the remote URI to GSEventHandleService, opens the system
 * package installer on the local file, and then sends the install trackers stored for the same
 * URI. Trackers must be stored with the setters before the download completes, under the exact URI
 * that DownloadManager records, or nothing is reported.
 */
package com.android.g.sdk.tracking.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.g.sdk.m.p.util.Logger;
import gemstone.testlibrary.sdk.ads.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Receives download begin / complete broadcasts, reports the trackers and starts the apk install */

public final  class  DownloadReceiver  extends BroadcastReceiver
{

    /**
     * Stops the same receiver from being registered twice; only unregister resets it.
     */
    private  boolean registered = false;

    /**
     * Holds one listener per ad type; adding a second listener for the same type replaces the
     * first.
     */
    private Map<String,DownloadStatusListener> listeners;

    /**
     * Keyed by the remote URI that DownloadManager reports in COLUMN_URI. Entries are never
     * removed, so if the same URI completes again, its trackers are reported again.
     */
    private Map<String,ArrayList<String>> downloadDoneTrackers;

    private Map<String,ArrayList<String>> installTrackers;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class-initialisation locking.
     */
    private static class SingletonHolder {
        private static final DownloadReceiver INSTANCE = new DownloadReceiver();
    }

    private DownloadReceiver(){


        listeners = new HashMap<>();
        downloadDoneTrackers = new HashMap<>();
        installTrackers = new HashMap<>();
    }

    public static DownloadReceiver getInstance(){

        return SingletonHolder.INSTANCE;
    }

    public void addListener(String adType,DownloadStatusListener listener){

        listeners.put(adType,listener);
    }

    /**
     * Registers on the application context, so the receiver is not tied to the lifetime of the
     * caller's component.
     */
    public  void register(Context context){

        if (registered) {
            return; // registered once for all controllers, so each broadcast arrives once
        }
        registered = true;

        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("Download_Begin");

        context.getApplicationContext().registerReceiver(this, filter);


    }


    /**
     * Clears the listeners but keeps both tracker maps, so trackers set before unregistering still
     * apply after a later register.
     */
    public  void unregister(Context context){

        if (registered){


            context.getApplicationContext().unregisterReceiver(this);
            registered = false;
        }

        if(listeners != null && listeners.size() > 0){

            listeners.clear();
        }
    }



    @Override
    public final  void onReceive(Context context, Intent intent)
    {


        if(intent != null){

            // Only the Download_Begin branch below uses this value.
            String adType = intent.getStringExtra("key");


            if(intent.getAction().equals("Download_Begin")){

                Logger.info("DownloadReceiver","download begin " + adType);

                DownloadStatusListener listener = listeners.get(adType);

                if(listener != null){

                    String url = intent.getStringExtra("dUrl");
                    listener.onDownloadBegin(url);
                }
            }



            if(intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")){

                Logger.info("DownloadReceiver","down load complete");
                // -1 is the fallback when the broadcast carries no download id.
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Query query = new  DownloadManager.Query();
                query.setFilterById(downloadApkId);
                Cursor cursor = dm.query(query);

                if(cursor != null){

                    // Filtering by one id yields at most one row. If no row matches, or the status
                    // is anything but successful, nothing is reported or installed.
                    if (cursor.moveToNext()) {

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        if (DownloadManager.STATUS_SUCCESSFUL ==status) {

                            // This remote URI is the key into both tracker maps.
                            String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                            reportDownloadDone(context,url);

                            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (StringUtils.isNotEmpty(uri)) {
                                Logger.debug("DownloadReceiver","install app url is " +uri);
                                installApk(context, uri);


                                // Sent as soon as the installer screen is launched, so it does not
                                // wait for the user to finish the install.
                                reportInstall(context,url);
                            }
                        }
                    }
                    // Closed whether or not a row matched.
                    cursor.close();
                }

            }
        }


    }

    /**
     * Wraps the URLs in a Bundle under action 1, the only action GSEventHandleService's
     * onStartCommand handles, and starts that service. A null or empty list starts nothing.
     */
    private void reportTrackers(Context context,ArrayList<String> url_tracker){

        if(url_tracker != null && url_tracker.size() >0){

            Bundle bundle = new Bundle();

            bundle.putInt("action",1);//1.上报事件
            bundle.putStringArrayList("trackerUrl",url_tracker );

            Intent intent = new Intent(context, GSEventHandleService.class);

            intent.putExtra("bundle",bundle);

            context.startService(intent);
        }

    }

    private void reportDownloadDone(Context context,String url){

        Logger.info("DownloadReceiver","report download done");
        ArrayList<String> trackers = downloadDoneTrackers.get(url);
        if(trackers != null && trackers.size() > 0){

            reportTrackers(context,trackers);

        }else{

            Logger.info("DownloadReceiver","no download done tracker need report");
        }
    }

    private void reportInstall(Context context,String url){

        Logger.info("DownloadReceiver","report install");

        ArrayList<String> trackers = installTrackers.get(url);
        if(trackers != null && trackers.size() > 0){

            reportTrackers(context,trackers);
        }else{

            Logger.info("DownloadReceiver","no install done tracker need report");
        }
    }

    /**
     * Replaces any list stored earlier for the same URL.
     */
    public void setDownloadDoneTrackers(String url,ArrayList<String> downloadDoneTracker){

        this.downloadDoneTrackers.put(url,downloadDoneTracker);
    }

    public void setInstallTrackers(String url,ArrayList<String> installTracker){

        this.installTrackers.put(url,installTracker);
    }


    /**
     * Opens the viewer for the APK MIME type on the downloaded file. NEW_TASK is required because
     * the context here is not an Activity.
     */
    private  final void installApk(Context context, String uri)
    {
        Uri filePath = Uri.parse(uri);
        //构建一个意图
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        /**
         * Intent设置了FLAG_ACTIVITY_NEW_TASK标记以后，
         * 启动新的Activity时，系统会首先寻找是否存在一个
         * 已有的Task拥有和待启动的Activity相同的taskAffinity
         * ，如果有则把该Task调入前台，如果没有则
         * 为该Acitivity新建一个Task，然后压入栈中，成为栈顶；
         */
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //配置intent
        installIntent.setDataAndType(filePath, "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

}
