package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Handles the server's SDP answer to a room track's offer (ROOM_TRACK_SDP {roomId, localTrackId,
 * sdp}): it is set as the track's remote description. An answer for an unknown room or track, or
 * for a track without a connection, is dropped.
 */
public final class TrackSdpAnswerHandler extends RequestHandler {

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleSdpAnswer(request, client));
    }

    public static void handleSdpAnswer(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            String roomId = request.getString("roomId");
            String localTrackId = request.getString("localTrackId");
            String sdp = request.getString("sdp");
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroVideoTrack track = room.tracks.get(localTrackId);
            if (track == null) {
                return;
            }
            PeerConnection peerConnection = track.peerConnection;
            if (peerConnection != null) {
                SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                peerConnection.setRemoteDescription(new SdpOfferObserver(track, false), answer);
            }
        } catch (JSONException e) {
            Logger.getLogger(TrackSdpAnswerHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
