// Stand-in for the WebRTC Android library, which can't load here.
// Base of audio and video sources.
package org.webrtc;

public class MediaSource {
    MediaSource() { }

    /** Releases the source; the stand-in source holds nothing to release. */
    public void dispose() { }
}
