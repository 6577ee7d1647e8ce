/*
 * Requests an interstitial ad sized to the screen orientation, keeps the HTML and web view that
 * arrive through ControllerListener, and shows them in a full-screen translucent dialog with a
 * close button. Call setAppKeys before bindDownloadService, because the keys are copied into each
 * AdRequest. onPrepared stores html and adView and sets ready; show(activity) then lays out the
 * container and shows the dialog, and the dialog's show listener loads the HTML into the view. The
 * container stays disabled until onExposure enables it. Any dismissal (close button, ad click,
 * destroy) clears ready and reports onAdsClosed, so showAd turns false and the next
 * bindDownloadService sends a new request.
 */
package com.android.g.sdk.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.g.sdk.m.p.GSErrorCode;
import com.android.g.sdk.m.p.GSEventListener;
import com.android.g.sdk.m.p.parser.AdRequest;
import com.android.g.sdk.m.p.parser.AdWebView;
import com.android.g.sdk.m.p.util.AppInfoUtil;
import com.android.g.sdk.m.p.util.DeviceUtil;
import com.android.g.sdk.m.p.util.DimenUtil;
import com.android.g.sdk.m.p.util.Logger;

/**
 * Controls interstitial ads, which are shown in a dialog.
 */

public class InterstitialController extends BaseAdController {
    private final String logTag = "GSInterstitialCtrl";
    /**
     * Both keys stay null until setAppKeys runs and are passed unchanged into every AdRequest.
     */
    private String gsmobKey;
    private String channelId;
    /**
     * Created by the first show call that has an ad, then kept; dismiss calls hide it but never
     * clear this field.
     */
    private Dialog dialog;
    /**
     * One container is reused for every show, so show empties it before layoutAd adds the ad view
     * and close button again.
     */
    private FrameLayout container;
    private ImageView closeButton;

    private GSEventListener eventListener;
    /**
     * True from onPrepared until the next onRequestStart or a dialog dismissal; together with a
     * non-null adView it is what showAd reports.
     */
    private boolean ready;
    /**
     * adView and html are always set together in onPrepared; the HTML is loaded into the view only
     * when the dialog appears.
     */
    private AdWebView adView;
    private String html;

    /**
     * Registers ControllerListener with the base class so its callbacks update this controller's
     * fields; the close button's drawable is looked up by the resource name "gs_close".
     */
    public InterstitialController(Context context) {
        super(context);
        super.setListener(new ControllerListener());
        container = new FrameLayout(context);
        closeButton = new ImageView(context);
        closeButton.setImageResource(AppInfoUtil.getResourceId(context, "gs_close", "drawable"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing runs the dismiss listener set in show, which clears ready and
                // notifies the event listener.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends a request only when no ad is ready; form 2 with 480x320 dip in landscape or 320x480
     * dip in portrait.
     */
    public void bindDownloadService() {
        if (!showAd()) {
            Context context = getContext();
            AdRequest request = new AdRequest(gsmobKey, channelId);
            request.setAdForm(2);
            DeviceUtil.refreshDisplayInfo(context);
            if (DeviceUtil.isLandscape(context)) {
                request.setWidthDip(480);
                request.setHeightDip(320);
            } else {
                request.setWidthDip(320);
                request.setHeightDip(480);
            }
            sendRequest(request);
        }
    }

    public void setAppKeys(String gsmobKey,String gsChannelID) {
        this.gsmobKey = gsmobKey;
        channelId = gsChannelID;
    }

    /**
     * The dialog is created with the activity of the first call and reused on later calls. The
     * method returns false, showing nothing, while no ad has been prepared, else true.
     */
    public boolean show(Activity activity) {
        // Before the first onPrepared there is nothing to display, so the dialog is neither
        // created nor shown.
        if (adView == null) {
            return false;
        }
        if (dialog == null) {
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The container is wrapped to its content and centred inside the translucent
            // full-screen window.
            dialog.setContentView(container,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
            // Touches outside the ad do not close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.info(logTag,"dialog dismiss");
                    // after the dialog is dismissed, the ad is no longer ready
                    ready = false;
                    // Refresh cancellation and onAdsClosed both run only when an event listener
                    // has been set.
                    if (eventListener != null) {
                        //when dialog dismiss,cancel refresh
                        cancelRefresh();
                        eventListener.onAdsClosed();
                    }
                }
            });
            // load the ad content once the dialog is shown
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The container ignores clicks from the moment the dialog appears until
                    // onExposure enables it again.
                    container.setClickable(false);
                    container.setEnabled(false);
                    Logger.info(logTag,"dialog shown");
                    loadHtml(html, adView);
                }
            });
        }
        // A view that still has a parent cannot be added again, so the ad view and close button
        // from a previous show must be detached before layoutAd re-adds them.
        if (container != null && container.getChildCount() > 0) {
            container.removeAllViews();
        }
        // Layout comes before dialog.show so the web view is already in the container when the
        // show listener loads the HTML.
        layoutAd(adView);
        dialog.show();
        return true;
    }

    /**
     * Adds the ad view centred at its own pixel size, then the close button on top of it at the
     * top right, sized from the clamped xwh value.
     */
    private void layoutAd(AdWebView currentAdView) {
        // close button size in dip, read from the "xwh" meta-data and kept within 35..45
        int xwh = 35;
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                // Bundle.getInt yields 0 when the key is absent, which the clamp raises to 35; a
                // value of 50 is lowered to 45.
                xwh = bundle.getInt("xwh");
                if (xwh < 35) {
                    xwh = 35;
                }
                if (xwh > 45) {
                    xwh = 45;
                }
                Logger.debug(logTag,"x size is " + xwh);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the default of 35 dip is kept.
            e.printStackTrace();
        }

        // in the ad content
        container.addView(currentAdView, new FrameLayout.LayoutParams(currentAdView.getWidthPix(),
                currentAdView.getHeightPix(), Gravity.CENTER));
        // close button at the top right
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(DimenUtil.dipToPx(getContext(), xwh),
                DimenUtil.dipToPx(getContext(), xwh), Gravity.TOP | Gravity.RIGHT);
        // setMargins takes pixels, so these 5-pixel gaps do not scale with density the way the
        // button size does.
        closeParams.setMargins(0, 5, 5, 0);
        container.addView(closeButton, closeParams);
    }

    public void setEventListener(GSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * False after a dismissal even though adView is still kept, which makes bindDownloadService
     * request a new ad.
     */
    public boolean showAd() {
        return ready && adView != null;
    }

    /**
     * The dialog is dismissed first so its dismiss listener runs before the base class is
     * destroyed.
     */
    @Override
    public void destroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.destroy();
    }

    @Override
    String getAdType() {
        return "interstitial";
    }

    /**
     * Turns the base controller's callbacks into changes of this controller's fields and calls on
     * the app's GSEventListener.
     */
    private class ControllerListener implements AdStateListener {
        @Override
        public void onRequestStart() {
            ready = false; // once start to request ad, set ad status false
            Logger.info(logTag,"interstitial start to request new ad");
        }

        @Override
        public void onPrepareFailed(GSErrorCode errorCode) {
            // A SUCCESS code passed here is not reported to the app as a failure.
            if (!errorCode.equals(GSErrorCode.SUCCESS)) {
                if (eventListener != null) {
                    eventListener.onAdsPrepareFailed(errorCode);
                }
            }
        }

        @Override
        public void onPrepared(String html, AdWebView adWebView) {
            Logger.info(logTag,"Interstitial material prepared ");
            Logger.debug(logTag,"interstitial html " + html);
            InterstitialController.this.html = html;
            InterstitialController.this.adView = adWebView;

            ready = true; // once success prepared, set ad status true
            if (eventListener != null) {
                eventListener.onAdsPrepared();
            }
        }

        @Override
        public void onLoading() {
            Logger.info(logTag,"interstitial web start to load ads");
        }

        @Override
        public void onExposure() {
            // Enabling the container after exposure undoes the disabling done when the dialog was
            // shown.
            container.setClickable(true);
            container.setEnabled(true);
            trackEvent("exposure");
            if (eventListener != null) {
                eventListener.onAdsExposure();
            }
        }

        @Override
        public void onClicked(String url) {
            // Tracks the click and hands the URL to onAdClicked before notifying the app.
            trackEvent("clicked");
            onAdClicked(url);
            if (eventListener != null) {
                eventListener.onAdsClicked();
            }
            // hide the ad once it was clicked
            if (dialog != null && dialog.isShowing()) {
                // This dismissal also runs the dismiss listener, so ready becomes false and
                // onAdsClosed is reported.
                dialog.dismiss();
            }
        }
    }
}
