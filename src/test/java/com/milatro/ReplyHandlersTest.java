package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import unnamed.RequestRegistry;
import unnamed.SignalType;
import unnamed.TokenStore;

/**
 * Replies whose requests the SDK does not send itself (push unregister, hold, transfer) and the
 * plain status replies, sent by the stand-in server to a logged-in client; and the push token store.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyHandlersTest {
    private StubServer server;
    private MilatroClient alice;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        server = TestSupport.startServer();
        alice = TestSupport.connect(server, "alice");
    }

    @After
    public void stop() {
        TestSupport.close(alice);
        server.stop();
    }

    /** Registers a listener under a new request id, as a request would, and returns the id. */
    private int register() {
        int requestId;
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        RequestRegistry.statusListeners.put(requestId, TestSupport.status(results));
        return requestId;
    }

    /** Sends alice a reply for a new registered request and returns what its listener heard. */
    private Object reply(short type, JSONObject body) throws Exception {
        server.sendTo("alice", type, body.put("requestId", register()));
        return TestSupport.take(results);
    }

    @Test
    public void pushTokenIsStoredAsJson() throws Exception {
        // A thread that saves while the store is still being made waits until the store is whole.
        TokenStore.instance = null;
        FutureTask<Void> otherThread = new FutureTask<>(() -> {
            TokenStore.getInstance(alice.context);
            TokenStore.saveToken("push_token", "abc", "1");
            return null;
        });
        TokenStore.getInstance(new ContextWrapper(alice.context) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                new Thread(otherThread).start();
                try {
                    otherThread.get(1, TimeUnit.SECONDS);
                } catch (Exception stillWaiting) {
                    // The other thread waits for this one to finish making the store.
                }
                return super.getSharedPreferences(name, mode);
            }
        });
        otherThread.get();
        JSONObject stored = new JSONObject(TokenStore.preferences.getString("push_token", ""));
        assertEquals("abc", stored.getString("token"));
        assertEquals("1", stored.getString("status"));
    }

    @Test
    public void pushUnregisterRemovesThisUsersEntries() throws Exception {
        TokenStore.getInstance(alice.context);
        String mine = alice.context.getPackageName() + ".1.alice";
        JSONArray entries = new JSONArray().put(new JSONObject().put("user_name", mine))
                .put(new JSONObject().put("user_name", "other.1.bob"));
        TokenStore.editor.putString("push_unregister", entries.toString()).commit();
        JSONObject success = new JSONObject().put("r", 0).put("projectId", 1).put("userId", "alice");
        assertEquals("ok", reply(SignalType.PUSH_UNREGISTER, success));
        JSONArray left = new JSONArray(TokenStore.preferences.getString("push_unregister", "[]"));
        assertEquals(1, left.length());
        assertEquals("other.1.bob", left.getJSONObject(0).getString("user_name"));

        TokenStore.editor.putString("push_unregister", new JSONArray().put(new JSONObject().put("user_name", mine)).toString()).commit();
        assertEquals("ok", reply(SignalType.PUSH_UNREGISTER, success));
        assertNull(TokenStore.preferences.getString("push_unregister", null));

        // A reply for another user is not reported; the next one shows it was passed over.
        server.sendTo("alice", SignalType.PUSH_UNREGISTER, new JSONObject().put("r", 0).put("projectId", 1).put("userId", "bob").put("requestId", register()));
        assertEquals("1 Fail to unregister push token. Package name is not configured.",
                reply(SignalType.PUSH_UNREGISTER, new JSONObject().put("r", 1).put("projectId", 1).put("userId", "alice")));
        assertEquals("2 Fail to unregister push token. Device token does not exist.",
                reply(SignalType.PUSH_UNREGISTER, new JSONObject().put("r", 2).put("projectId", 1).put("userId", "alice")));
        assertTrue(results.isEmpty());
    }

    @Test
    public void plainAndHoldRepliesReachTheirListeners() throws Exception {
        assertEquals("ok", reply(SignalType.CALL_DTMF, new JSONObject().put("r", 0)));
        assertEquals("5 Busy", reply(SignalType.CUSTOM_MESSAGE, new JSONObject().put("r", 5).put("message", "Busy")));
        assertEquals("5 ", reply(SignalType.CUSTOM_MESSAGE, new JSONObject().put("r", 5)));
        assertEquals("ok", reply(SignalType.CALL_HOLD, new JSONObject().put("r", 0)));
        assertEquals("3 Failed to hold/unhold the call.", reply(SignalType.CALL_HOLD, new JSONObject().put("r", 3)));
    }

    @Test
    public void transferCodesGiveTheirMessagesAndTheListenerIsRemoved() throws Exception {
        String[] messages = {"Call not found.", "User is null.", "User not in call.", "Json error", "User id is null",
                "This is not a call.", "Failed to transfer the call."};
        for (int code = 1; code <= 7; code++) {
            int requestId = register();
            server.sendTo("alice", SignalType.CALL_TRANSFER, new JSONObject().put("r", code).put("requestId", requestId));
            assertEquals(code + " " + messages[code - 1], TestSupport.take(results));
            TestSupport.waitFor(() -> !RequestRegistry.statusListeners.containsKey(requestId));
        }
        assertEquals("ok", reply(SignalType.CALL_TRANSFER, new JSONObject().put("r", 0)));
        assertFalse(results.contains("ok"));
    }
}
