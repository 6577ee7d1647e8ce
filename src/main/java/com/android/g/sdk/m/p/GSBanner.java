package com.android.g.sdk.m.p;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container the app places in its screen; the BannerController puts each banner ad in it.
 */
public class GSBanner extends FrameLayout {

    public GSBanner(Context context) {
        super(context);
    }
}
