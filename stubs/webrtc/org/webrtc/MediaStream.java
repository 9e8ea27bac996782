// Stand-in for the WebRTC Android library, which can't load here.
// Groups audio and video tracks under a stream id.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    public MediaStream(String id) { this.id = id; }
    public String getId() { return id; }
    public boolean addTrack(AudioTrack track) { return audioTracks.add(track); }
    public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }
    public boolean removeTrack(AudioTrack track) { return audioTracks.remove(track); }
    public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }

    /** Disposes every track and empties the stream. */
    public void dispose() {
        audioTracks.forEach(MediaStreamTrack::dispose);
        videoTracks.forEach(MediaStreamTrack::dispose);
        audioTracks.clear();
        videoTracks.clear();
    }
}
