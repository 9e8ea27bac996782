package unnamed;

/**
 * An ICE candidate as signalled: media id, m-line index and the candidate line.
 */
public final class IceCandidateData {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
