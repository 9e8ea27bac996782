// Stand-in for the WebRTC Android library, which can't load here.
// Creates peer connections, sources, tracks and streams; nothing native is loaded.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    /** Global initialization options; the stand-in needs none. */
    public static class InitializationOptions {
        private InitializationOptions() { }

        public static Builder builder(Context applicationContext) { return new Builder(); }

        /** Builds the (empty) options. */
        public static class Builder {
            private Builder() { }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    /** Factory options; the stand-in has none to set. */
    public static class Options { }

    /** Builds a factory. */
    public static class Builder {
        private Builder() { }

        /** Accepted and ignored. */
        public Builder setOptions(Options options) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private PeerConnectionFactory() { }

    /** Nothing to do: the stand-in has no native library to load. */
    public static void initialize(InitializationOptions options) { }

    public static Builder builder() { return new Builder(); }

    /** Creates a connection; its configuration is accepted but not needed for the loopback stand-in. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    /** Creates a track that receives the source's frames. */
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

    public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }

    /** Nothing to free. */
    public void dispose() { }
}
