package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.JsonRequest;
import unnamed.RequestParams;
import unnamed.RequestRegistry;
import unnamed.RequestSender;
import unnamed.SignalType;

/**
 * One video room on the server: its state, record flag, the participants and the tracks in it.
 * A room is joined with connect; RoomConnectHandler fills it from the server's reply and lists it
 * in client.rooms under its id. Local tracks are kept in tracks under their local id, remote
 * tracks under their server id.
 */
public class MilatroRoom {

    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public final MilatroClient client;
    public volatile String id;
    public volatile State state = State.DISCONNECTED;
    public volatile boolean record;
    public volatile LocalParticipant localParticipant;
    public final ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    public volatile MilatroRoomListener listener;
    /** Takes a null key as absent, since MilatroVideoTrack.release removes both of a track's ids. */
    public final Map<String, MilatroVideoTrack> tracks = Collections.synchronizedMap(new HashMap<>());

    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    /**
     * Joins the room of a call. The room waits in client.pendingRooms under the request id until
     * RoomConnectHandler completes it and tells the listener.
     */
    public void connect(String callId) {
        int requestId = nextRequestId();
        state = State.CONNECTING;
        client.pendingRooms.put(requestId, this);
        JsonRequest request = new JsonRequest(SignalType.ROOM_JOIN);
        RequestParams.putIds(requestId, request, "requestId", "callId", callId);
        send(request);
    }

    /**
     * Publishes a local track. The track is listed under its local id at once, so that a call
     * ending before the reply releases it with the room. The server's reply (RoomPublishHandler)
     * gives the track its server id; its connection is made and the listener hears the result.
     * A reply for a track released in the meantime is dropped.
     */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        int requestId = nextRequestId();
        track.milatroClient = client;
        track.roomId = id;
        track.userId = client.userId;
        RequestRegistry.callbackListeners.put(requestId, new CallbackListener<String>() {
            @Override
            public void onSuccess(String serverTrackId) {
                if (tracks.get(track.localId) != track) {
                    return;
                }
                track.trackId = serverTrackId;
                track.publish(client.context);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null && tracks.get(track.localId) == track) {
                    listener.onError(error);
                }
            }
        });
        tracks.put(track.localId, track);
        JsonRequest request = new JsonRequest(SignalType.ROOM_PUBLISH);
        RequestParams.putIds(requestId, request, "requestId", "roomId", id);
        request.put("localTrackId", track.localId);
        request.put("audio", track.audio);
        request.put("video", track.video);
        request.put("screen", track.screen);
        send(request);
    }

    /**
     * Subscribes to a remote track. The reply goes through StatusResponseHandler; on success the
     * track's connection is made, then the listener hears the result.
     */
    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        int requestId = nextRequestId();
        RequestRegistry.statusListeners.put(requestId, new StatusListener() {
            @Override
            public void onSuccess() {
                track.subscribe(client.context);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
        JsonRequest request = new JsonRequest(SignalType.ROOM_SUBSCRIBE);
        RequestParams.putIds(requestId, request, "requestId", "roomId", id);
        request.put("serverTrackId", track.trackId);
        request.put("audio", options.audioEnabled());
        request.put("video", options.videoEnabled());
        send(request);
    }

    /**
     * Unpublishes a track and releases it at once; VideoUnpublishHandler reports the server's
     * reply to the listener.
     */
    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        int requestId = nextRequestId();
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        JsonRequest request = new JsonRequest(SignalType.ROOM_UNPUBLISH);
        RequestParams.putIds(requestId, request, "requestId", "roomId", id);
        request.put("serverTrackId", track.trackId);
        send(request);
        track.release();
    }

    /**
     * Leaves the room; RoomLeaveHandler marks it DISCONNECTED and drops it from client.rooms once
     * the server agrees. With releaseTracks the room's tracks are released at once; otherwise the
     * caller releases them (MilatroCall2.leaveRoom does, through MilatroVideo.release).
     */
    public void leave(boolean releaseTracks, StatusListener listener) {
        int requestId = nextRequestId();
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        JsonRequest request = new JsonRequest(SignalType.ROOM_LEAVE);
        RequestParams.putIds(requestId, request, "requestId", "roomId", id);
        send(request);
        if (releaseTracks) {
            MilatroVideo.release(client.context, this);
        }
    }

    private static int nextRequestId() {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        return requestId;
    }

    private void send(JsonRequest request) {
        RequestSender sender = client.requestSender;
        if (sender != null) {
            sender.send(request);
        }
    }
}
