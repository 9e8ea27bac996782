/*
 * Numbers that RequestSender.toPacket writes into the 2-byte type field and that RequestHandler's
 * registry uses as keys. They fall into ranges: 1–2 session, 10–22 peer-to-peer calls, 30–35 room
 * calls, 40–47 room tracks, 60–73 conversations, messages and chat requests, 80–82 custom messages
 * and push. Each constant has exactly one handler in the registry. The values must stay distinct,
 * because a duplicate would make one registry entry overwrite another.
 */
package unnamed;

/**
 * The 16-bit type of each kind of packet, both ways. A reply carries the type of its request;
 * a notice that the server sends of its own has a type of its own.
 */
public final class SignalType {
    /**
     * Sent by SocketConnection.login right after connecting; LoginResponseHandler reads the reply.
     */
    public static final short LOGIN = 1;
    public static final short PING = 2;

    public static final short CALL_MAKE = 10;
    public static final short CALL_INCOMING = 11;
    public static final short CALL_SDP_CANDIDATE = 12;
    public static final short CALL_RESPONSE = 13;
    /**
     * Read by PeerCallStateHandler.
     */
    public static final short CALL_STATE = 14;
    public static final short CALL_STOP = 15;
    public static final short CALL_ENDED = 16;
    public static final short CALL_INFO = 17;
    public static final short CALL_INFO_RECEIVED = 18;
    public static final short CALL_DTMF = 19;
    public static final short CHECK_EXIST_CALL = 20;
    public static final short CALL_HOLD = 21;
    public static final short CALL_TRANSFER = 22;

    public static final short VIDEO_ROOM_MAKE_CALL = 30;
    public static final short VIDEO_ROOM_INCOMING_CALL = 31;
    public static final short VIDEO_ROOM_CALL_STATE = 32;
    public static final short VIDEO_ROOM_END_CALL = 33;
    public static final short VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO = 34;
    public static final short VIDEO_ROOM_MEDIA_STATE = 35;

    public static final short ROOM_JOIN = 40;
    public static final short ROOM_PUBLISH = 41;
    public static final short ROOM_SUBSCRIBE = 42;
    public static final short ROOM_UNPUBLISH = 43;
    public static final short ROOM_LEAVE = 44;
    /**
     * SdpOfferObserver sends the offer under this type, and the answer arrives under it too.
     */
    public static final short ROOM_TRACK_SDP = 45;
    public static final short ROOM_TRACK_CANDIDATE = 46;
    public static final short ROOM_TRACK_ADDED = 47;

    public static final short CONVERSATION_LIST = 60;
    public static final short CONVERSATION_CREATE = 61;
    public static final short CONVERSATION_UPDATE = 62;
    public static final short CONVERSATION_DELETE = 63;
    public static final short CONVERSATION_END = 64;
    public static final short CONVERSATION_USER_EVENT = 65;
    public static final short CONVERSATION_ADD_MEMBERS = 66;
    public static final short MESSAGES_LOAD = 67;
    public static final short MESSAGE_UPDATE = 68;
    public static final short MESSAGE_EDIT = 69;
    public static final short MESSAGE_REPORT = 70;
    public static final short CHAT_TRANSFER_REQUEST = 71;
    public static final short CHAT_REQUEST_ANSWER = 72;
    /**
     * LoginResponseHandler requests this after each successful login.
     */
    public static final short CHAT_REQUESTS = 73;

    public static final short CUSTOM_MESSAGE = 80;
    public static final short CUSTOM_MESSAGE_RECEIVED = 81;
    public static final short PUSH_UNREGISTER = 82;
}
