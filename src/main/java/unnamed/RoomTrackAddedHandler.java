package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a track that another participant published after the room was joined
 * (ROOM_TRACK_ADDED {roomId, track: {serverId, audio, video, screen, isPlayer, userPublish}}).
 * The track is added to the room and to its publisher's participant, built as RoomConnectHandler
 * builds the tracks of a join; when the room's call is answered, the track is subscribed.
 */
public final class RoomTrackAddedHandler extends RequestHandler {

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleTrackAdded(request, client));
    }

    public static void handleTrackAdded(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            String roomId = request.getString("roomId");
            JSONObject trackObj = (JSONObject) request.get("track");
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null || trackObj == null) {
                return;
            }
            MilatroVideoTrack track = RoomConnectHandler.readTrack(trackObj, client, roomId);
            room.tracks.put(track.getId(), track);
            RemoteParticipant participant = room.remoteParticipants.get(track.getUserId());
            if (participant == null) {
                participant = new RemoteParticipant(track.getUserId());
                room.remoteParticipants.put(track.getUserId(), participant);
            }
            participant.tracks.put(track.getId(), track);

            MilatroCall2 call = MilatroVideo.findCall(client, room);
            if (call != null && call.signalingState == MilatroCall2.SignalingState.ANSWERED) {
                CallStateHandler.subscribeRemoteTrack(call, room, track);
            }
        } catch (JSONException e) {
            Logger.getLogger(RoomTrackAddedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
