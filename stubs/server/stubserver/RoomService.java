/*
 * Stand-in for the media server's rooms, which can't be had here. A video-room call has one room,
 * made when its first party joins; the server keeps who is in it and the tracks they publish,
 * answers each track's SDP offer with an SDP built from the offer, and tells the others in the
 * room of new tracks and of media switched on or off. Every reply is computed from the request.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SignalType;

public final class RoomService {

    /** One published track as the server knows it. */
    public static final class Track {
        public final String serverId;
        public final String userPublish;
        public final boolean audio;
        public final boolean video;
        public final boolean screen;

        Track(String serverId, String userPublish, boolean audio, boolean video, boolean screen) {
            this.serverId = serverId;
            this.userPublish = userPublish;
            this.audio = audio;
            this.video = video;
            this.screen = screen;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("serverId", serverId).put("audio", audio).put("video", video)
                    .put("screen", screen).put("isPlayer", false).put("userPublish", userPublish);
        }

        /** Whether the track carries media of an SDP kind ("audio" or "video"). */
        boolean has(String kind) {
            return kind.equals("audio") ? audio : video || screen;
        }
    }

    /** The room of one call: its members' sessions by user id and its tracks by server id. */
    public static final class Room {
        public final String roomId;
        public final String callId;
        public final Map<String, StubServer.Session> members = new LinkedHashMap<>();
        public final Map<String, Track> tracks = new LinkedHashMap<>();

        Room(String roomId, String callId) {
            this.roomId = roomId;
            this.callId = callId;
        }
    }

    private static final Pattern SECTION = Pattern.compile("(?m)^m=(\\w+)");
    private static final Pattern DIRECTION = Pattern.compile("(?m)^a=(sendrecv|sendonly|recvonly|inactive)");

    /** Rooms by room id. */
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    private final AtomicInteger trackCounter = new AtomicInteger();
    private final StubServer server;

    private RoomService(StubServer server) {
        this.server = server;
    }

    static void install(StubServer server) {
        RoomService service = new RoomService(server);
        server.roomService = service;
        server.on(SignalType.ROOM_JOIN, service::join);
        server.on(SignalType.ROOM_PUBLISH, service::publish);
        server.on(SignalType.ROOM_SUBSCRIBE, service::subscribe);
        server.on(SignalType.ROOM_TRACK_SDP, service::answerOffer);
        // The client's own candidates need nothing: the stand-in media server does not connect.
        server.on(SignalType.ROOM_TRACK_CANDIDATE, (from, body) -> {
        });
        server.on(SignalType.ROOM_UNPUBLISH, service::unpublish);
        server.on(SignalType.ROOM_LEAVE, service::leave);
        server.on(SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, service::forwardMediaState);
    }

    /** The room id of a call. */
    public static String roomIdOf(String callId) {
        return "room-" + callId;
    }

    /**
     * Joins the room of a going call; the reply lists the others in the room and their tracks.
     * The first member controls the room; every member may publish and subscribe.
     */
    private synchronized void join(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        String callId = body.optString("callId");
        CallService.Call call = server.callService.calls.get(callId);
        if (call == null || call.ended) {
            server.reply(from, SignalType.ROOM_JOIN, requestId, 1, new JSONObject().put("message", "The call does not exist"));
            return;
        }
        Room room = rooms.computeIfAbsent(roomIdOf(callId), roomId -> new Room(roomId, callId));
        JSONArray users = new JSONArray();
        JSONArray tracks = new JSONArray();
        for (String userId : room.members.keySet()) {
            if (!userId.equals(from.userId)) {
                users.put(new JSONObject().put("userId", userId));
            }
        }
        for (Track track : room.tracks.values()) {
            if (!track.userPublish.equals(from.userId)) {
                tracks.put(track.toJson());
            }
        }
        boolean control = room.members.isEmpty();
        room.members.put(from.userId, from);
        server.reply(from, SignalType.ROOM_JOIN, requestId, 0, new JSONObject().put("roomId", room.roomId)
                .put("permissionControlRoom", control).put("permissionPublish", true).put("permissionSubscribe", true)
                .put("record", false).put("users", users).put("tracks", tracks));
    }

    /** Gives the track a new server id and tells the others in the room of it. */
    private synchronized void publish(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        Room room = rooms.get(body.optString("roomId"));
        if (room == null || !room.members.containsKey(from.userId)) {
            server.reply(from, SignalType.ROOM_PUBLISH, requestId, 1, new JSONObject().put("message", "Not in the room"));
            return;
        }
        Track track = new Track("track-" + trackCounter.incrementAndGet(), from.userId, body.optBoolean("audio"),
                body.optBoolean("video"), body.optBoolean("screen"));
        room.tracks.put(track.serverId, track);
        server.reply(from, SignalType.ROOM_PUBLISH, requestId, 0, new JSONObject()
                .put("serverTrackId", track.serverId).put("localTrackId", body.optString("localTrackId")));
        JSONObject notice = new JSONObject().put("roomId", room.roomId).put("track", track.toJson());
        sendToOthers(room, from.userId, SignalType.ROOM_TRACK_ADDED, notice);
    }

    private synchronized void subscribe(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        if (findTrack(body) == null) {
            server.reply(from, SignalType.ROOM_SUBSCRIBE, requestId, 1, new JSONObject().put("message", "The track does not exist"));
            return;
        }
        server.reply(from, SignalType.ROOM_SUBSCRIBE, requestId, 0, null);
    }

    /**
     * Answers a track's offer section by section: the server receives what the track's publisher
     * sends (recvonly) and sends a subscriber the kinds that the track has (sendonly); anything
     * else is inactive. One server candidate on 127.0.0.1 follows the answer.
     */
    private synchronized void answerOffer(StubServer.Session from, JSONObject body) throws Exception {
        Track track = findTrack(body);
        if (track == null) {
            return;
        }
        boolean publisher = track.userPublish.equals(from.userId);
        String offer = body.optString("sdp");
        String[] sections = offer.split("(?m)^(?=m=)");
        StringBuilder answer = new StringBuilder(sections[0]);
        for (int index = 1; index < sections.length; index++) {
            String section = sections[index];
            Matcher kind = SECTION.matcher(section);
            Matcher direction = DIRECTION.matcher(section);
            String offered = direction.find() ? direction.group(1) : "sendrecv";
            boolean offerSends = offered.startsWith("send");
            boolean offerReceives = offered.equals("sendrecv") || offered.equals("recvonly");
            String answered;
            if (publisher) {
                answered = offerSends ? "recvonly" : "inactive";
            } else {
                answered = offerReceives && kind.find() && track.has(kind.group(1)) ? "sendonly" : "inactive";
            }
            answer.append(DIRECTION.matcher(section).replaceFirst("a=" + answered));
        }
        String roomId = body.optString("roomId");
        String localTrackId = body.optString("localTrackId");
        server.reply(from, SignalType.ROOM_TRACK_SDP, body.optInt("requestId"), 0, new JSONObject()
                .put("roomId", roomId).put("localTrackId", localTrackId).put("sdp", answer.toString()));
        int port = 40000 + Integer.parseInt(track.serverId.substring("track-".length()));
        JSONObject candidate = new JSONObject().put("sdpMid", sections.length > 1 ? midOf(sections[1]) : "0")
                .put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
        from.send(SignalType.ROOM_TRACK_CANDIDATE, new JSONObject().put("roomId", roomId)
                .put("localTrackId", localTrackId).put("data", candidate.toString()));
    }

    private synchronized void unpublish(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        Room room = rooms.get(body.optString("roomId"));
        Track track = findTrack(body);
        if (track == null || !track.userPublish.equals(from.userId)) {
            server.reply(from, SignalType.ROOM_UNPUBLISH, requestId, 1, new JSONObject().put("message", "The track does not exist"));
            return;
        }
        room.tracks.remove(track.serverId);
        server.reply(from, SignalType.ROOM_UNPUBLISH, requestId, 0, null);
    }

    /** Takes the member and its tracks out of the room; an empty room is closed. */
    private synchronized void leave(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        String roomId = body.optString("roomId");
        Room room = rooms.get(roomId);
        if (room == null || room.members.remove(from.userId) == null) {
            server.reply(from, SignalType.ROOM_LEAVE, requestId, 1, new JSONObject().put("roomId", roomId)
                    .put("message", "Not in the room"));
            return;
        }
        room.tracks.values().removeIf(track -> track.userPublish.equals(from.userId));
        if (room.members.isEmpty()) {
            rooms.remove(roomId);
        }
        server.reply(from, SignalType.ROOM_LEAVE, requestId, 0, new JSONObject().put("roomId", roomId));
    }

    /** Confirms the switch and tells the others in the room which media of which track changed. */
    private synchronized void forwardMediaState(StubServer.Session from, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        Room room = rooms.get(body.optString("roomId"));
        if (room == null) {
            server.reply(from, SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, requestId, 1,
                    new JSONObject().put("message", "The room does not exist"));
            return;
        }
        server.reply(from, SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, requestId, 0, null);
        JSONObject notice = new JSONObject().put("roomId", room.roomId).put("from", from.userId)
                .put("mediaType", body.optInt("mediaType")).put("enable", body.optBoolean("enable"))
                .put("serverTrackId", body.optString("serverTrackId"));
        sendToOthers(room, from.userId, SignalType.VIDEO_ROOM_MEDIA_STATE, notice);
    }

    /** The track that the request names by roomId and serverTrackId, or null. */
    private Track findTrack(JSONObject body) {
        Room room = rooms.get(body.optString("roomId"));
        return room == null ? null : room.tracks.get(body.optString("serverTrackId"));
    }

    private static String midOf(String section) {
        Matcher mid = Pattern.compile("(?m)^a=mid:(\\S+)").matcher(section);
        return mid.find() ? mid.group(1) : "0";
    }

    private void sendToOthers(Room room, String userId, short type, JSONObject body) {
        List<StubServer.Session> others = new ArrayList<>();
        room.members.forEach((memberId, session) -> {
            if (!memberId.equals(userId)) {
                others.add(session);
            }
        });
        for (StubServer.Session session : others) {
            session.send(type, body);
        }
    }
}
