// Stand-in for the WebRTC Android library, which can't load here.
// Passes its source's frames to its sinks while enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    /** Creates a track fed by the given source, or a sourceless (remote) track when source is null. */
    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    @Override
    public String kind() { return "video"; }

    /** Drops all sinks and stops taking frames from the source. */
    @Override
    public void dispose() {
        sinks.clear();
        if (source != null) {
            source.removeTrack(this);
        }
    }

    /** Hands a frame from the source to every sink, unless the track is disabled. */
    void deliverFrame(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
