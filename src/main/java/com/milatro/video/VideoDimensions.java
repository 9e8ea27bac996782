package com.milatro.video;

/**
 * The width and height, in pixels, at which a local track is captured.
 */
public class VideoDimensions {
    /** 352x288, the size for QUALITY_288P. */
    public static final VideoDimensions CIF_VIDEO_DIMENSIONS = new VideoDimensions(352, 288);
    /** 800x480, the size for QUALITY_480P and for a track whose options give no size. */
    public static final VideoDimensions WVGA_VIDEO_DIMENSIONS = new VideoDimensions(800, 480);
    /** 1280x720, the size for QUALITY_720P. */
    public static final VideoDimensions HD_720P_VIDEO_DIMENSIONS = new VideoDimensions(1280, 720);
    /** 1920x1080, the size for QUALITY_1080P. */
    public static final VideoDimensions HD_1080P_VIDEO_DIMENSIONS = new VideoDimensions(1920, 1080);

    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
