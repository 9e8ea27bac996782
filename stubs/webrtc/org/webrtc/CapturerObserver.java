// Stand-in for the WebRTC Android library, which can't load here.
// Interface through which capturers hand frames to a source.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
