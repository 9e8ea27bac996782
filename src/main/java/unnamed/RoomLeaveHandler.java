/*
 * Completes a leave-room request. The reply's requestId selects a pending StatusListener. On
 * result code 0 it succeeds, the matching room in client.rooms is marked DISCONNECTED, its
 * listener is told, and the entry is removed. A nonzero code fails the listener with the server's
 * message or a default text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RoomLeaveHandler - handles leave room response.
 */
public final class RoomLeaveHandler extends RequestHandler {
    public static void handleLeaveRoomResponse(JsonRequest request, MilatroClient client) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // roomId is only needed on success, where it picks the room to disconnect and remove.
            String roomId = request.optString("roomId");
            com.milatro.listener.StatusListener statusListener =
                    RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                MilatroRoom room = client.rooms.get(roomId);
                if (room != null) {
                    // The state changes before onDisconnected, so the listener already sees
                    // DISCONNECTED.
                    room.state = MilatroRoom.State.DISCONNECTED;
                    MilatroRoomListener roomListener = room.listener;
                    if (roomListener != null) {
                        roomListener.onDisconnected(room);
                    }
                }
                // The entry is removed even when no room matched roomId. On failure the room stays
                // in rooms.
                client.rooms.remove(roomId);
            } else {
                if (statusListener != null) {
                    String message = "Failed to leave the room";
                    if (request.json != null) {
                        // The server's message wins when present, and a body that did not decode
                        // keeps the default text.
                        message = request.json.optString("message", message);
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (org.json.JSONException e) {
            Logger.getLogger(RoomLeaveHandler.class.getName())
                    .log(Level.SEVERE, null, e);
            // A reply that can't be read still fails the request that its id names.
            ListenerUtil.notifyError(-1, "Failed to leave the room", RequestRegistry.statusListeners.get(request.optInt("requestId")));
        }
    }

    @Override
    public final void handle(JsonRequest request, MilatroClient client) {
        // Runs on the worker executor so the room listener callbacks happen off the dispatching
        // thread.
        client.getWorkerExecutor().execute(() -> RoomLeaveHandler.handleLeaveRoomResponse(request, client));
    }
}
