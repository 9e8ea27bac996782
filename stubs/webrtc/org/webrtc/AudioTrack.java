// Stand-in for the WebRTC Android library, which can't load here.
// An audio track that carries no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }

    @Override
    public String kind() { return "audio"; }
}
