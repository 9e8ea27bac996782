// Stand-in for the WebRTC Android library, which can't load here.
// Holds the track this sender carries.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    public RtpSender(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
}
