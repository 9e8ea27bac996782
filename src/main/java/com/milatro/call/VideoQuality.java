package com.milatro.call;

/**
 * The size a call's local video is captured at: 288P (CIF), 480P (WVGA), 720P or 1080P.
 */
public enum VideoQuality {
    QUALITY_288P,
    QUALITY_480P,
    QUALITY_720P,
    QUALITY_1080P
}
