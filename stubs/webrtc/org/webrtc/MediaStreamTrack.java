// Stand-in for the WebRTC Android library, which can't load here.
// Base of audio and video tracks: id, kind and enabled flag.
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    /** Returns "audio" or "video". */
    public abstract String kind();

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    /** Releases the track; the base track holds nothing to release. */
    public void dispose() { }
}
