// Stand-in for the WebRTC Android library, which can't load here.
// Forwards frames from a capturer to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) { }

        @Override
        public void onCapturerStopped() { }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliverFrame(frame);
            }
        }
    };

    VideoSource() { }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    /** Accepted and ignored: frames pass through at the size they were captured. */
    public void adaptOutputFormat(int width, int height, int fps) { }

    void addTrack(VideoTrack track) { tracks.add(track); }
    void removeTrack(VideoTrack track) { tracks.remove(track); }
}
