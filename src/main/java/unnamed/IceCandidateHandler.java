/*
 * Handles an ICE candidate message by finding the room by "roomId" and then the track by
 * "localTrackId". It builds a candidate from the JSON object embedded as a string under "data" and
 * queues it on that track. An unknown room or track drops the candidate without any log.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler xử lý ICE candidate từ server.
 * Parse data JSON, tìm MilatroRoom theo roomId rồi đẩy candidate vào đúng
 * MilatroVideoTrack.
 */
public final class IceCandidateHandler extends RequestHandler {
    /**
     * Handling runs later on the worker executor.
     */
    @Override
    public final void handle(JsonRequest message, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() -> handleIceCandidate(message, milatroClient));
    }

    public static void handleIceCandidate(JsonRequest jsonMessage, MilatroClient client) {
        jsonMessage.parse();

        try {
            String trackId = jsonMessage.getString("localTrackId");
            String data = jsonMessage.getString("data");
            // The "data" string is parsed before the room lookup, so malformed data throws here
            // and is logged even when the room is unknown.
            JSONObject jsonObject = new JSONObject(data);
            String roomId = jsonMessage.getString("roomId");
            MilatroRoom room = client.rooms.get(roomId);

            if (room != null) {
                MilatroVideoTrack track = room.tracks.get(trackId);

                if (track != null) {
                    // In org.json, getString and getInt throw JSONException on a missing key, so a
                    // partial candidate is logged and never queued.
                    IceCandidateData candidateData = new IceCandidateData(jsonObject.getString("sdpMid"), jsonObject.getInt("sdpMLineIndex"), jsonObject.getString("candidate"));
                    track.queueIceCandidate(candidateData);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(IceCandidateHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
