/*
 * Runs the media-state notice off the dispatching thread. handle queues handleMediaState, which
 * finds the room by its id, then the call that MilatroVideo.findCall links to that room, and
 * passes the sender, the media type and the new on/off value to the call's listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the notice that another participant switched a track's audio or video on or off
 * (VIDEO_ROOM_MEDIA_STATE {roomId, from, mediaType, enable, serverTrackId}): the listener of the
 * room's call hears onTrackMediaStateChange.
 */
public final class TrackMediaStateHandler extends RequestHandler {

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        client.getWorkerExecutor().execute(() -> handleMediaState(request, client));
    }

    public static void handleMediaState(JsonRequest request, MilatroClient client) {
        // Must run before the getters below can read fields.
        request.parse();
        try {
            // All four fields are required; a missing one throws JSONException, which is logged,
            // and the listener is not called. serverTrackId is not read.
            String roomId = request.getString("roomId");
            String from = request.getString("from");
            int mediaType = request.getInt("mediaType");
            boolean enable = request.getBoolean("enable");
            MilatroRoom room = client.rooms.get(roomId);
            // A room that is not in client.rooms is ignored.
            if (room == null) {
                return;
            }
            MilatroCall2 call = MilatroVideo.findCall(client, room);
            if (call != null && call.callListener != null) {
                call.callListener.onTrackMediaStateChange(from, MilatroVideoTrack.MediaType.getType(mediaType), enable);
            }
        } catch (JSONException e) {
            Logger.getLogger(TrackMediaStateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
