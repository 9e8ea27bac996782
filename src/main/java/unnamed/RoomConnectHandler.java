package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to a room-connect request. It fills the pending room with id, state,
 * permissions, tracks and participants, then notifies the room listener.
 */
public final class RoomConnectHandler extends RequestHandler {

    @Override
    public final void handle(final JsonRequest jsonRequest, final MilatroClient client) {
        // The reply is processed on the client's executor, not on the calling thread.
        client.getWorkerExecutor().execute(() -> handleConnectRoom(jsonRequest, client));
    }

    public static void handleConnectRoom(JsonRequest jsonRequest, MilatroClient client) {
        jsonRequest.parse();
        MilatroRoom room = null;
        try {
            int code = jsonRequest.getInt("r");
            int requestId = jsonRequest.getInt("requestId");

            // Only a room still pending under this request id is handled. Removing it means a
            // repeated reply is ignored.
            room = client.pendingRooms.get(requestId);
            if (room == null) {
                return;
            }
            client.pendingRooms.remove(requestId);
            MilatroRoomListener roomListener = room.listener;

            // Any nonzero code is a failure and is reported with that code.
            if (code != 0) {
                if (roomListener != null) {
                    MilatroError error = new MilatroError(code, "Failed to connect the room");
                    roomListener.onError(room, error);
                }
                return;
            }

            String roomId = jsonRequest.getString("roomId");
            // An empty room id fails even when the code is 0, so the error then carries code 0.
            if (StringUtils.isEmpty(roomId)) {
                if (roomListener != null) {
                    MilatroError error = new MilatroError(code, "Failed to connect the room");
                    roomListener.onError(room, error);
                }
                return;
            }

            boolean permissionControl = jsonRequest.getBoolean("permissionControlRoom");
            boolean permissionPublish = jsonRequest.getBoolean("permissionPublish");
            boolean permissionSubscribe = jsonRequest.getBoolean("permissionSubscribe");
            boolean record = jsonRequest.getBoolean("record");

            // Both arrays may be absent. The room then has no tracks or no remote participants.
            JSONArray affectedUsers = (JSONArray) jsonRequest.get("users");
            JSONArray tracks = (JSONArray) jsonRequest.get("tracks");

            room.id = roomId;
            room.state = MilatroRoom.State.CONNECTED;
            room.record = record;

            LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
            localParticipant.permissionControl = permissionControl;
            localParticipant.permissionPublish = permissionPublish;
            localParticipant.permissionSubscribe = permissionSubscribe;
            room.localParticipant = localParticipant;

            // Tracks are grouped by publishing user so each remote participant gets only its own.
            final Map<String, List<MilatroVideoTrack>> tracksByUserId = new HashMap<>();
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject trackObj = tracks.getJSONObject(i);
                    MilatroVideoTrack track = readTrack(trackObj, client, roomId);

                    room.tracks.put(track.getId(), track);

                    List<MilatroVideoTrack> trackList = tracksByUserId.get(track.getUserId());
                    if (trackList == null) {
                        trackList = new ArrayList<>();
                        tracksByUserId.put(track.getUserId(), trackList);
                    }
                    trackList.add(track);
                }
            }

            if (affectedUsers != null) {
                for (int i = 0; i < affectedUsers.length(); ++i) {
                    JSONObject userObj = affectedUsers.getJSONObject(i);
                    String userId = userObj.getString("userId");
                    RemoteParticipant remoteParticipant = new RemoteParticipant(userId);

                    // A user with no published tracks still gets a participant, with an empty
                    // track map.
                    List<MilatroVideoTrack> trackList = tracksByUserId.get(userId);
                    if (!StringUtils.isEmpty(trackList)) {
                        for (int j = 0; j < trackList.size(); ++j) {
                            MilatroVideoTrack track = trackList.get(j);
                            remoteParticipant.tracks.put(track.getId(), track);
                        }
                    }

                    room.remoteParticipants.put(userId, remoteParticipant);
                }
            }

            // The room is listed as connected only after it is fully built, and before the
            // listener hears of it.
            client.rooms.put(roomId, room);

            if (roomListener != null) {
                roomListener.onConnected(room);
            }

        } catch (JSONException e) {
            // Malformed JSON is logged, and a room already taken from pending fails with -1.
            Logger.getLogger(RoomConnectHandler.class.getName()).log(Level.SEVERE, null, e);
            if (room != null && room.listener != null) {
                room.listener.onError(room, new MilatroError(-1, "Failed to connect the room"));
            }
        }
    }

    /**
     * Builds a remote track from its JSON in a room reply or notice.
     */
    public static MilatroVideoTrack readTrack(JSONObject trackObj, MilatroClient client, String roomId) throws JSONException {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.milatroClient = client;
        track.trackId = trackObj.getString("serverId");
        track.audio = trackObj.getBoolean("audio");
        track.video = trackObj.getBoolean("video");
        track.screen = trackObj.getBoolean("screen");
        track.screenShared = trackObj.optBoolean("isPlayer", false);
        track.userId = trackObj.getString("userPublish");
        track.roomId = roomId;

        if (track.screenShared) {
            track.trackType = MilatroVideoTrack.TrackType.PLAYER;
        }
        // This check runs after the player check, so a track that is both a player and
        // a screen capture ends up as SCREEN.
        if (track.isScreenCapture()) {
            track.trackType = MilatroVideoTrack.TrackType.SCREEN;
        }
        return track;
    }
}
