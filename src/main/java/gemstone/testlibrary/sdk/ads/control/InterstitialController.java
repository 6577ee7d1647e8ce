/*
 * Loads an interstitial ad and shows it full screen in a dialog with a close button. The
 * constructor installs an AdEventForwarder as the base controller's listener, so load results flow
 * back into ready and adView. prepare builds a request sized for the current orientation and hands
 * it to loadAd, so setCredentials must come first because the request is built from appKey and
 * channelId. showInDialog lays the loaded view into the shared container and shows the dialog,
 * whose show callback calls showAd. Dismissal clears ready and tells the event listener the ad
 * closed.
 */
package gemstone.testlibrary.sdk.ads.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.android.g.sdk.m.p.util.DimenUtil;
import gemstone.testlibrary.sdk.ads.util.LogUtil;
import com.android.g.sdk.m.p.util.DeviceUtil;

public class InterstitialController extends BaseController {

    private final String tag = "GSInterstitialCtrl";

    private GSEventListener eventListener;
    private Dialog dialog;
    private FrameLayout container;
    private ImageView closeButton;

    private AdWebView adView;
    private String appKey, channelId, placementId;
    /**
     * Set true only by a SUCCESS result in AdEventForwarder, and cleared when a new request starts
     * or the dialog is dismissed; isReady also requires adView.
     */
    private boolean ready;

    public InterstitialController(Context context) {
        super(context);
        // Load results reach this controller only through this forwarder, which updates adView and
        // ready.
        super.setListener(new AdEventForwarder());
        // The container and close button are created once and reused for every show; showInDialog
        // empties the container before each layout.
        container = new FrameLayout(context);
        closeButton = new ImageView(context);
        closeButton.setImageResource(AppInfoUtil.getResourceId(context, "gs_close", "drawable"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing runs the dismiss listener set in showInDialog, which clears ready and
                // reports the close.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void prepare() {
        // only request a new ad when none is ready yet
        if (!isReady()) {
            AdRequest request = new AdRequest(appKey, channelId);
            request.setAdForm(2);
            // Display info is refreshed before the orientation check reads it.
            DeviceUtil.refreshDisplayInfo(getContext());
            boolean landscape = DeviceUtil.isLandscape(getContext());
            // Landscape asks for a 480x320 dip ad and portrait for 320x480, so width and height
            // swap with orientation.
            if (landscape) {
                request.setWidthDip(480);
                request.setHeightDip(320);
            } else {
                request.setWidthDip(320);
                request.setHeightDip(480);
            }

            loadAd(request);
        }
    }

    public void setCredentials(String gsmobKey, String gsChannelID) {
        appKey = gsmobKey;
        channelId = gsChannelID;
    }

    /**
     * Builds the dialog on the first call only and reuses it afterwards; each call re-adds adView
     * and the close button and shows the dialog. It returns true on every path. Call it only when
     * isReady is true, because layoutAdView reads adView's pixel size.
     */
    public boolean showInDialog(final Activity activity) {

        if (dialog == null) {
            // The dialog is bound to the activity passed on the first call; later calls reuse it
            // whatever activity they pass.
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogUtil.logDebug(tag, "dialog dismiss");
                    ready = false;
                    if (eventListener != null) {
                        eventListener.onAdsClosed();
                    }
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    container.setClickable(false);
                    container.setEnabled(false);

                    LogUtil.logDebug(tag, "dialog shown");
                    // showAd runs from the show callback, once the dialog window is on screen, not
                    // from showInDialog itself.
                    showAd(placementId, adView);
                }
            });
        }

        // Views from a previous show are removed first, because Android's addView throws if adView
        // or closeButton still has a parent.
        if (container != null && container.getChildCount() > 0) {
            container.removeAllViews();
        }
        layoutAdView(adView);
        dialog.show();

        return true;
    }

    private void layoutAdView(AdWebView currentAdView) {
        // The ad view keeps its own pixel size, centred. The 35 dip close button sits at the top
        // right with 5 px margins on the top and right.
        container.addView(currentAdView, new FrameLayout.LayoutParams(currentAdView.getWidthPix(), currentAdView.getHeightPix(), Gravity.CENTER));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(DimenUtil.dipToPx(getContext(), 35),
                DimenUtil.dipToPx(getContext(), 35), Gravity.RIGHT | Gravity.TOP);
        closeParams.setMargins(0, 5, 5, 0);

        container.addView(closeButton, closeParams);
    }

    public void setEventListener(GSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean isReady() {
        // Both are needed: ready becomes true only after a SUCCESS result, which also assigns
        // adView from getAdView.
        return ready && adView != null;
    }

    /**
     * Closes any showing dialog, which runs the dismiss listener, then calls release from the base
     * controller.
     */
    public void notifyRequestStart() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        release();
    }

    /**
     * Turns load events from the base controller into this controller's state and calls on the
     * public GSEventListener.
     */
    private class AdEventForwarder implements AdCallback {

        @Override
        public void notifyError(GSErrorCode errorCode) {
            // The error callback also carries success. SUCCESS takes the loaded view and marks the
            // ad ready without telling the event listener; any other code is passed on as a
            // prepare failure.
            if (errorCode.equals(GSErrorCode.SUCCESS)) {
                adView = getAdView();
                ready = true;
            } else if (eventListener != null) {
                eventListener.onAdsPrepareFailed(errorCode);
            }
        }

        @Override
        public void onRequestStart() {
            // A new request invalidates the current ad until its result arrives.
            ready = false;
            LogUtil.logDebug(tag, "interstitial start to request new ad");
        }

        @Override
        public void trackEvent(String msg) {
            if (eventListener != null) {
                eventListener.getMsg(msg);
            }
        }
    }
}
