package com.android.g.sdk.m.p;

/**
 * The result of an ad request, as the app's GSEventListener hears it.
 */
public enum GSErrorCode {
    SUCCESS,
    INVALID_REQUEST,
    NETWORK_ERROR,
    NO_FILL,
    INTERNAL_ERROR
}
