package com.android.g.sdk.m.p;

/**
 * Banner sizes: BANNER picks 728x90 on a tablet and 320x50 elsewhere.
 */
public enum GSAdSize {
    BANNER,
    BANNER_320x50,
    BANNER_728x90
}
