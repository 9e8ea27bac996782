package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Handler xử lý trạng thái signaling của cuộc gọi (100/180/183/200/486/603/...).
 * Parse callId/code, đồng bộ state trên MilatroCall2, gọi listener của cuộc gọi và
 * subscribe các track remote khi cuộc gọi được trả lời.
 */
public final class CallStateHandler extends RequestHandler {
    /**
     * Parsing and dispatch run later on the worker executor, so the call listener is invoked on
     * that executor, not on the caller's thread.
     */
    @Override
    public final void handle(JsonRequest message, MilatroClient milatroClient) {
        milatroClient.getWorkerExecutor().execute(() -> handleSignaling(message, milatroClient));
    }

    /**
     * Maps the status code to a state and reason: 100 stays CALLING, 180 and 183 become RINGING,
     * 200 ANSWERED, 486 and 603 BUSY, and any other code of 400 or more ENDED. Unlisted codes
     * below 400, such as 101 or 202, keep CALLING with an empty reason.
     */
    public final void handleSignaling(JsonRequest jsonMessage, MilatroClient client) {
        jsonMessage.parse();
        try {
            String callId = jsonMessage.getString("callId");
            int callStatus = jsonMessage.getInt("code");
            MilatroCall2.SignalingState state = MilatroCall2.SignalingState.CALLING;
            String reason = "";
            switch (callStatus) {
                case 100:
                    reason = "Calling";
                    break;
                case 180:
                case 183:
                    state = MilatroCall2.SignalingState.RINGING;
                    reason = "Ringing";
                    break;
                case 200:
                    state = MilatroCall2.SignalingState.ANSWERED;
                    reason = "Starting";
                    break;
                case 486:
                case 603:
                    state = MilatroCall2.SignalingState.BUSY;
                    reason = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                    break;
                default:
                    if (callStatus >= 400) {
                        state = MilatroCall2.SignalingState.ENDED;
                        reason = MilatroCall2.EndCallCause.NORMAL.getValue();
                    }
                    break;
            }

            // A null callId, or an id not found in activeCalls, is dropped without any callback.
            if (callId != null) {
                MilatroCall2 call = client.activeCalls.get(callId);
                if (call != null) {
                    // Code and state are stored on the call before the listener runs, so a
                    // listener reading the call already sees the new values.
                    call.callStatus = callStatus;
                    call.signalingState = state;

                    MilatroCall2.MilatroCallListener callListener = call.callListener;

                    if (callListener != null) {
                        callListener.onSignalingStateChange(call, state, reason, -1, "");
                    }

                    // Subscribing happens only on 200, only for outgoing calls whose room is
                    // present, and only for remote tracks that are not screen shares.
                    if (callStatus == 200) {
                        if (call.outgoing) {
                            MilatroRoom room = call.room;

                            if (room != null) {
                                subscribeRemoteTracks(call, room);
                            }
                        }
                    }

                    // Any code of 400 or more, including 486 and 603, runs call.leaveRoom(), and only
                    // after the listener has seen the new state.
                    if (callStatus >= 400) {
                        call.leaveRoom();
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed message becomes an unchecked exception on the executor thread instead of
            // being logged.
            throw new RuntimeException(e);
        }
    }

    /**
     * Subscribes the remote tracks of the call's room, as on 200 for an outgoing call.
     */
    public static void subscribeRemoteTracks(MilatroCall2 call, MilatroRoom room) {
        // The values are copied into a new list, so removing local tracks
        // leaves room.tracks untouched.
        ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.tracks.values());

        if(!tracks.isEmpty()) {
            // The loop runs backwards so that removing by index does not
            // skip the element that shifts into the freed slot.
            for (int i = tracks.size() - 1; i >= 0; i--) {
                if (tracks.get(i).isLocal()) {
                    tracks.remove(i);
                }
            }
        }

        for (int i = 0; i < tracks.size(); i++) {
            subscribeRemoteTrack(call, room, tracks.get(i));
        }
    }

    /**
     * Subscribes one remote track for the call; a screen-shared track is left out.
     */
    public static void subscribeRemoteTrack(MilatroCall2 call, MilatroRoom room, MilatroVideoTrack track) {
        if (!track.screenShared) {
            track.setListener(new RemoteTrackListener(call.callListener, call, track));

            MilatroVideoTrack.Options subOptions = new MilatroVideoTrack.Options();

            // Audio is always requested; video is requested only for
            // video calls.
            subOptions.audio(true);
            subOptions.video(call.isVideoCall());

            // The subscribe result is ignored; media arrival is
            // reported through RemoteTrackListener.
            room.subscribe(track, subOptions, new NoOpStatusListener());
        }
    }
}
