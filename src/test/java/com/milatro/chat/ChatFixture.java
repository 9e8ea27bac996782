package com.milatro.chat;

import static com.milatro.TestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.TestSupport;
import com.milatro.listener.MilatroChatListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;
import unnamed.ConversationDatabase;
import unnamed.JsonRequest;
import unnamed.RequestRegistry;
import unnamed.SignalType;

/**
 * Shared setup of the chat tests: a started stand-in server and alice logged in, with this as her
 * app's chat listener recording what it hears, her database, and listeners put into
 * RequestRegistry in place of a request side.
 */
public abstract class ChatFixture implements MilatroChatListener {
    protected StubServer server;
    protected MilatroClient alice;
    protected ConversationDatabase db;
    final BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
    /** Chat requests, request states, ended conversations and user events, in order. */
    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void startAlice() throws Exception {
        server = TestSupport.startServer();
        alice = TestSupport.connect(server, "alice");
        alice.setChatListener(this);
        db = ConversationDatabase.getInstance(alice.context);
    }

    @After
    public void stopAlice() {
        TestSupport.close(alice);
        server.stop();
    }

    @Override
    public void onChangeEvent(MilatroChange change) {
        changes.add(change);
    }

    @Override
    public void onReceiveChatRequest(ChatRequest request) {
        events.add(new Object[]{"request", request});
    }

    @Override
    public void onChatRequestStateChange(ChatRequest request, ChatRequest.State state) {
        events.add(new Object[]{state, request});
    }

    @Override
    public void onConversationEnded(Conversation conversation, User endedBy) {
        events.add(new Object[]{"ended", conversation, endedBy});
    }

    @Override
    public void onUserEvent(Conversation conversation, User user, boolean begin) {
        events.add(new Object[]{"user", conversation, user, begin});
    }

    /** The object of the next change, checked to be of that type. */
    Object change(MilatroChange.Type type) {
        MilatroChange change = take(changes);
        assertEquals(type, change.type);
        return change.object;
    }

    /** The id of the next change's conversation, checked to be of that type. */
    String changedConversation(MilatroChange.Type type) {
        return ((Conversation) change(type)).convId;
    }

    static int nextRequestId() {
        synchronized (RequestRegistry.counterLock) {
            return ++RequestRegistry.requestIdSeed;
        }
    }

    /** Registers a callback under the request id; the queue gets its result or its error as "code message". */
    static BlockingQueue<Object> callback(int requestId) {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        RequestRegistry.callbackListeners.put(requestId, TestSupport.callback(results));
        return results;
    }

    /** Registers a status listener under the request id; the queue gets "ok" or its error as "code message". */
    static BlockingQueue<Object> status(int requestId) {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        RequestRegistry.statusListeners.put(requestId, TestSupport.status(results));
        return results;
    }

    /**
     * The server sends alice a reply under a new request id with these fields; returns what the
     * callback (or else the status listener) registered under that id heard.
     */
    Object reply(short type, boolean toCallback, String fields) {
        int requestId = nextRequestId();
        BlockingQueue<Object> result = toCallback ? callback(requestId) : status(requestId);
        send(type, "{requestId:" + requestId + ", " + fields + "}");
        return take(result);
    }

    /** The server sends alice a packet, written as lenient JSON (single quotes, bare keys). */
    void send(short type, String body) {
        assertTrue("alice is connected", server.sendTo("alice", type, json(body)));
    }

    /** Every conversation the server stores, as alice's client parsed them, in the order given. */
    @SuppressWarnings("unchecked")
    Map<String, Conversation> conversations() {
        int requestId = nextRequestId();
        BlockingQueue<Object> result = callback(requestId);
        JsonRequest request = new JsonRequest(SignalType.CONVERSATION_LIST);
        request.put("requestId", requestId);
        alice.requestSender.send(request);
        Map<String, Conversation> byId = new LinkedHashMap<>();
        for (Conversation conversation : (List<Conversation>) take(result)) {
            byId.put(conversation.convId, conversation);
        }
        return byId;
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A conversation of alice and bob (an admin) as the server sends it. Its last message, with
     * id "m" + convLastSeq, is lastMsg (JSON text, or null for none) of the given type from the
     * sender; marks are alice's received and seen sequences, then bob's.
     */
    static JSONObject conversation(String convId, long lastUpdate, long convLastSeq, String sender, int type,
            String lastMsg, long... marks) {
        return json(String.format("{convId:'%s', lastUpdate:%d, convLastSeq:%d, lastMsgSender:'%s', lastMsgId:'m%d',"
                + " lastMsgType:%d, %s participants:[{user:'alice', displayName:'Alice', lastMsgSeqReceived:%d,"
                + " lastMsgSeqSeen:%d}, {user:'bob', displayName:'Bob', role:'admin', lastMsgSeqReceived:%d,"
                + " lastMsgSeqSeen:%d}]}", convId, lastUpdate, convLastSeq, sender, convLastSeq, type,
                lastMsg != null ? "lastMsg:" + lastMsg + "," : "", marks[0], marks[1], marks[2], marks[3]));
    }

    /** Checks an error's code and message. */
    static void assertError(Object result, int code, String message) {
        assertEquals(code + " " + message, result);
    }
}
