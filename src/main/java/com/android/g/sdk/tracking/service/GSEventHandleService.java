/*
 * Sends HTTP requests to tracker URLs delivered in a start intent whose Bundle carries action 1
 * and a "trackerUrl" string list. Each URL has its placeholder macros removed and is requested
 * once; the response body is only logged. The service also starts LocationTracker when it is
 * created and resets it when it is destroyed, so location is gathered for as long as the service
 * lives.
 */
package com.android.g.sdk.tracking.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.g.sdk.ads.location.LocationTracker;
import com.android.g.sdk.m.p.util.Logger;
import gemstone.testlibrary.sdk.ads.util.StringUtils;
import com.android.g.sdk.m.p.util.http.HttpClient;
import com.android.g.sdk.m.p.util.http.HttpRequest;
import com.android.g.sdk.m.p.util.http.HttpResponse;

import java.util.ArrayList;

/**
 * a Service which is responsible for requesting
 * the http tracker event urls it is started with
 *
 *
 * */

public class GSEventHandleService extends Service{


    /**
     * These placeholders are removed from tracker URLs, not filled in with values.
     */
    private final String[] MACRO = new String[]{"%%LAT%%","%%LON%%","%%DOWNX%%","%%DOWNY%%","%%UPX%%","%%UPY%%"};
    private final String TAG = "GSEventHandleService";


    /**
     * Binding is not supported; the service is only used through startService.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        Logger.debug(TAG,"on Bind");

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.debug(TAG,"start command");
        if(intent != null){

            Bundle bundle = intent.getBundleExtra("bundle");

            if(bundle != null){

                int action = bundle.getInt("action");

                if(action == 1){

                    ArrayList<String> trackerUrlArr = bundle.getStringArrayList("trackerUrl");
                    reportEvent(trackerUrlArr);


                }
            }
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // intent, so its reports are not sent again.
        return Service.START_NOT_STICKY;
    }

    /**
     *
     * Report the specific events
     *
     * @param trackerUrl
     *          tracker urls, macros are stripped before the request
     *
     * */

    private void reportEvent(final ArrayList<String> trackerUrl){


        Logger.debug(TAG,"report size " + trackerUrl.size());

        for (String url : trackerUrl) {


            String realUrl = stripMacros(url);

            HttpRequest httpRequest = new HttpRequest(realUrl, null);

            // Uses a new client for each URL. The callback only logs the body, and nothing else
            // depends on the result.
            HttpClient reportEventClient = new HttpClient(false, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {

                    Logger.debug(TAG, "report response " + response.getBody());
                }
            });

            reportEventClient.execute(httpRequest);
        }


    }

    /**
     *
     * Strip the macros from the url
     * @param url
     *              url whose macros are stripped
     *
     * @return url without macros
     *
     * */

    private String  stripMacros(String url){


        // Null or empty URLs are returned unchanged. For example, "?lat=%%LAT%%&up=%%UPX%%"
        // becomes "?lat=&up=".
        String realUrl = url;

        if(StringUtils.isNotEmpty(url)){

            for (String macro : MACRO) {

                if (realUrl.contains(macro)) {

                    realUrl = realUrl.replace(macro,"");
                }
            }
        }

        return realUrl;
    }


    @Override
    public void onDestroy() {

        LocationTracker locationTracker = LocationTracker.getInstance();

        locationTracker.reset();

        super.onDestroy();
    }

    @Override
    public void onCreate() {

        Logger.debug(TAG,"service on create");
        LocationTracker locationTracker = LocationTracker.getInstance();
        locationTracker.startLocating(this.getApplicationContext());

        super.onCreate();
    }
}
