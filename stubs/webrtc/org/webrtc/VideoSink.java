// Stand-in for the WebRTC Android library, which can't load here.
// Interface for anything that consumes video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
