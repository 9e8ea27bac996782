package com.milatro.video;

import android.content.Context;
import android.content.Intent;

/**
 * A screen capture to share in a call. It is made from the result Intent of the app's
 * MediaProjection permission request and holds a screen-capture track (no audio), ready for
 * MilatroCall2.startCaptureScreen to publish.
 */
public class MilatroScreenCapture {
    public final MilatroVideoTrack videoTrack;

    public MilatroScreenCapture(Context context, Intent permissionData) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(false);
        options.video(false);
        options.screen(true);
        videoTrack = MilatroVideo.createLocalVideoTrack(context, options, null, permissionData);
    }
}
