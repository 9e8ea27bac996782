/*
 * Maps every packet type to the one handler object that reads it, and declares the handle method
 * each handler implements. The single Registry is built during class initialization, and its
 * constructor fills a concurrent map keyed by the 16-bit numbers of SignalType. The handlers shown
 * here return from handle at once and do their work on the client's worker executor, where they
 * also parse the request. Each handler instance is shared by every packet of its type, so it must
 * keep no per-packet state in fields.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles one kind of packet from the server. ConnectionManager finds the handler of each packet
 * by its type in the registry, which is filled when the SDK loads.
 */
public abstract class RequestHandler {

    /**
     * Created when RequestHandler is initialized, so all entries are in place before the first
     * lookup through this field.
     */
    public static final Registry registry = new Registry();

    /**
     * Runs on whatever thread dispatches the packet, so implementations hand slow work to
     * client.getWorkerExecutor() rather than block it.
     */
    public abstract void handle(JsonRequest request, MilatroClient client);

    /**
     * Every handler class under the packet type that it reads.
     */
    public static final class Registry {
        /**
         * A type with no entry gets no handler. Putting a type twice keeps only the last handler,
         * so a type listed both singly and in plainReplies would end up with
         * StatusResponseHandler.
         */
        public final ConcurrentHashMap<Short, RequestHandler> handlers = new ConcurrentHashMap<>();

        /**
         * Registers 46 entries, one per SignalType constant: 38 single handlers and the eight
         * plain-reply types below.
         */
        Registry() {
            handlers.put(SignalType.LOGIN, new LoginResponseHandler());
            handlers.put(SignalType.PING, new PingHandler());
            handlers.put(SignalType.CALL_MAKE, new CallMakeHandler());
            handlers.put(SignalType.CALL_INCOMING, new IncomingCallHandler());
            handlers.put(SignalType.CALL_SDP_CANDIDATE, new CallSignalHandler());
            handlers.put(SignalType.CALL_STATE, new PeerCallStateHandler());
            handlers.put(SignalType.CALL_ENDED, new CallEndedHandler());
            handlers.put(SignalType.CALL_INFO_RECEIVED, new CallInfoHandler());
            handlers.put(SignalType.CHECK_EXIST_CALL, new CallExistResponseHandler());
            handlers.put(SignalType.CALL_HOLD, new CallHoldHandler());
            handlers.put(SignalType.CALL_TRANSFER, new CallTransferResponseHandler());
            handlers.put(SignalType.VIDEO_ROOM_MAKE_CALL, new VideoRoomMakeCallHandler());
            handlers.put(SignalType.VIDEO_ROOM_INCOMING_CALL, new VideoRoomIncomingCallHandler());
            handlers.put(SignalType.VIDEO_ROOM_CALL_STATE, new CallStateHandler());
            handlers.put(SignalType.VIDEO_ROOM_MEDIA_STATE, new TrackMediaStateHandler());
            handlers.put(SignalType.ROOM_JOIN, new RoomConnectHandler());
            handlers.put(SignalType.ROOM_PUBLISH, new RoomPublishHandler());
            handlers.put(SignalType.ROOM_UNPUBLISH, new VideoUnpublishHandler());
            handlers.put(SignalType.ROOM_LEAVE, new RoomLeaveHandler());
            handlers.put(SignalType.ROOM_TRACK_SDP, new TrackSdpAnswerHandler());
            handlers.put(SignalType.ROOM_TRACK_CANDIDATE, new IceCandidateHandler());
            handlers.put(SignalType.ROOM_TRACK_ADDED, new RoomTrackAddedHandler());
            handlers.put(SignalType.CONVERSATION_LIST, new ConversationListHandler());
            handlers.put(SignalType.CONVERSATION_CREATE, new ConversationCreateHandler());
            handlers.put(SignalType.CONVERSATION_UPDATE, new ConversationUpdateHandler());
            handlers.put(SignalType.CONVERSATION_DELETE, new ConversationDeleteHandler());
            handlers.put(SignalType.CONVERSATION_END, new ConversationEndHandler());
            handlers.put(SignalType.CONVERSATION_USER_EVENT, new ConversationUserHandler());
            handlers.put(SignalType.CONVERSATION_ADD_MEMBERS, new MembersAddedHandler());
            handlers.put(SignalType.MESSAGES_LOAD, new MessagesResponseHandler());
            handlers.put(SignalType.MESSAGE_UPDATE, new MessageUpdateHandler());
            handlers.put(SignalType.MESSAGE_EDIT, new MessageEditHandler());
            handlers.put(SignalType.MESSAGE_REPORT, new MessageReportHandler());
            handlers.put(SignalType.CHAT_TRANSFER_REQUEST, new ChatTransferRequestHandler());
            handlers.put(SignalType.CHAT_REQUEST_ANSWER, new ChatRequestResponseHandler());
            handlers.put(SignalType.CHAT_REQUESTS, new ChatRequestListHandler());
            handlers.put(SignalType.CUSTOM_MESSAGE_RECEIVED, new CaptureRequestHandler());
            handlers.put(SignalType.PUSH_UNREGISTER, new PushUnregisterHandler());
            // Replies that carry only r and requestId.
            StatusResponseHandler statusResponseHandler = new StatusResponseHandler();
            // The eight types share the one StatusResponseHandler instance; none of them is
            // registered singly above, so no entry is overwritten.
            short[] plainReplies = {SignalType.CALL_RESPONSE, SignalType.CALL_STOP, SignalType.CALL_INFO,
                    SignalType.CALL_DTMF, SignalType.VIDEO_ROOM_END_CALL,
                    SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, SignalType.ROOM_SUBSCRIBE,
                    SignalType.CUSTOM_MESSAGE};
            for (short type : plainReplies) {
                handlers.put(type, statusResponseHandler);
            }
        }
    }
}
