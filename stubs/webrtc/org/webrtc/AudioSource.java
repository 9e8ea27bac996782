// Stand-in for the WebRTC Android library, which can't load here.
// An audio source that produces no sound.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() { }
}
