/*
 * Tests video-room calls through MilatroCall2 between clients alice and bob, with a fresh server
 * for each test. placeCall makes alice place a video call to bob, waits for the "ok" status and
 * bob's incoming MilatroCall2, and attaches the CallRecorder listeners aliceHears and bobHears.
 * Tests then act on either end and check the listener lines through CallRecorder.next, the packets
 * the server received, and each client's activeCalls map. drain waits on an empty task sent to a
 * client's executor, so that work already queued there can run before the test reads the client's
 * state.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.milatro.MilatroClient;
import com.milatro.TestSupport;
import com.milatro.TestSupport.CallRecorder;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.CallExistenceProbeTask;
import unnamed.ServerList;
import unnamed.SignalType;

/**
 * Video-room calls between two clients on the stand-in server, driven through MilatroCall2.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomCallTest {
    private StubServer server;
    private MilatroClient alice;
    private MilatroClient bob;
    private final CallRecorder aliceHears = new CallRecorder();
    private final CallRecorder bobHears = new CallRecorder();

    @Before
    public void connect() throws Exception {
        server = TestSupport.startServer();
        alice = TestSupport.connect(server, "alice");
        bob = TestSupport.connect(server, "bob");
    }

    @After
    public void stop() {
        TestSupport.close(alice, bob);
        server.stop();
    }

    private static void drain(MilatroClient client) throws Exception {
        // Blocks until a no-op task submitted to the client's executor has run.
        client.getExecutor().submit(() -> null).get();
    }

    /** Alice calls Bob; returns Bob's incoming call with its listener set. */
    private MilatroCall2[] placeCall() throws Exception {
        // The last argument requests a video call.
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob", true);
        call.setCallListener(aliceHears);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        call.makeCall(TestSupport.status(results));
        assertEquals("ok", TestSupport.take(results));
        MilatroCall2 incoming = TestSupport.take(TestSupport.events(bob).incomingCalls2);
        incoming.setCallListener(bobHears);
        // Lets bob's executor run the work queued by the incoming call before the test acts on it.
        drain(bob);
        return new MilatroCall2[]{call, incoming};
    }

    @Test
    public void makeCallIsRefusedWithoutPermissionsOrConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // With CAMERA denied, a video call is refused before any request is sent.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MilatroCall2 video = new MilatroCall2(alice, "alice", "bob", true);
        video.setCallListener(aliceHears);
        drain(alice);
        video.makeCall(TestSupport.status(results));
        assertEquals("-1 Permission is not granted", TestSupport.take(results));
        // The same refusal also reaches the listener as an onError line.
        assertEquals("error -1 Permission is not granted", aliceHears.next("error"));

        // An audio-only call is refused as well once RECORD_AUDIO is denied.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        new MilatroCall2(alice, "alice", "bob", false).makeCall(TestSupport.status(results));
        assertEquals("-1 Permission is not granted", TestSupport.take(results));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // This client has server addresses set but is never connected, so makeCall fails with the
        // not-connected message.
        MilatroClient offline = new MilatroClient(app);
        offline.setServerAddresses(List.of(new ServerList.Server("127.0.0.1", server.getPort(), false, "")));
        new MilatroCall2(offline, "alice", "bob", true).makeCall(TestSupport.status(results));
        assertEquals("-1 MilatroClient has not been connected yet", TestSupport.take(results));
        // None of the refused attempts sent a make-call request to the server.
        assertTrue(server.received(SignalType.VIDEO_ROOM_MAKE_CALL).isEmpty());
    }

    @Test
    public void callRingsAndIsAnswered() throws Exception {
        MilatroCall2[] calls = placeCall();
        MilatroCall2 call = calls[0];
        MilatroCall2 incoming = calls[1];
        assertEquals("state CALLING Calling", aliceHears.next("state"));
        assertNotNull(server.callService.calls.get(call.getCallId()));
        assertEquals(call, alice.activeCalls.get(call.getCallId()));
        // Placing the call starts its heartbeat timer.
        assertNotNull(call.heartbeatTimer);
        assertEquals(call.getCallId(), incoming.getCallId());
        assertEquals("alice", incoming.getFrom());
        assertEquals("alice", incoming.getFromAlias());
        assertEquals("bob", incoming.getToAlias());
        assertTrue(incoming.isVideoCall());

        // Bob's ringing arrives at alice as RINGING, and his answer arrives as ANSWERED on both
        // sides.
        incoming.ringing(null);
        assertEquals("state RINGING Ringing", aliceHears.next("state"));
        incoming.answer(null);
        assertEquals("state ANSWERED Starting", bobHears.next("state"));
        assertEquals("state ANSWERED Starting", aliceHears.next("state"));
    }

    @Test
    public void answerOnAHandledOrEndedCallSendsNothing() throws Exception {
        MilatroCall2[] calls = placeCall();
        // A call flagged as handled on another device reports that through the listener rather
        // than answering.
        calls[1].handledOnAnotherDevice = true;
        calls[1].answer(null);
        assertEquals("handled This call is handled on another device.", bobHears.next("handled"));
        assertTrue(server.received(SignalType.CALL_RESPONSE).isEmpty());

        calls[1].handledOnAnotherDevice = false;
        calls[0].hangup(null);
        assertEquals("state ENDED NORMAL", bobHears.next("state"));
        TestSupport.waitFor(() -> bob.activeCalls.isEmpty());
        // Once the ended call has left bob's activeCalls, answering reports
        // CALL_NOT_EXIST_IN_SERVER instead.
        calls[1].answer(null);
        assertEquals("state ENDED CALL_NOT_EXIST_IN_SERVER", bobHears.next("state"));
        // Neither answer attempt sent a CALL_RESPONSE.
        assertTrue(server.received(SignalType.CALL_RESPONSE).isEmpty());
    }

    @Test
    public void rejectEndsTheCallOnBothSides() throws Exception {
        MilatroCall2[] calls = placeCall();
        // Rejecting sends a 486 response: alice hears BUSY USER_BUSY, and bob's own call ends as
        // NORMAL.
        calls[1].reject(null);
        assertEquals("state BUSY USER_BUSY", aliceHears.next("state BUSY"));
        assertEquals("state ENDED NORMAL", bobHears.next("state"));
        TestSupport.waitFor(() -> alice.activeCalls.isEmpty() && bob.activeCalls.isEmpty());
        assertEquals(486, server.received(SignalType.CALL_RESPONSE).get(0).getInt("code"));
    }

    @Test
    public void hangUpEndsTheCallForTheOtherSide() throws Exception {
        MilatroCall2[] calls = placeCall();
        calls[1].answer(null);
        assertEquals("state ANSWERED Starting", aliceHears.next("state ANSWERED"));
        calls[0].hangup(null);
        assertEquals("state ENDED NORMAL", bobHears.next("state ENDED"));
        TestSupport.waitFor(() -> alice.activeCalls.isEmpty() && bob.activeCalls.isEmpty());

        // An incoming call hung up before it is answered is declined with 486.
        MilatroCall2[] second = placeCall();
        // The callee hangs up before answering; alice again hears BUSY.
        second[1].hangup(null);
        assertEquals("state BUSY USER_BUSY", aliceHears.next("state BUSY"));
        List<JSONObject> responses = server.received(SignalType.CALL_RESPONSE);
        assertEquals(486, responses.get(responses.size() - 1).getInt("code"));

        // Without a server call id nothing is sent, and the call is ended.
        int endRequests = server.received(SignalType.VIDEO_ROOM_END_CALL).size();
        // This call is never placed, so it has no server call id.
        MilatroCall2 unsent = new MilatroCall2(alice, "alice", "bob", true);
        unsent.hangup(null);
        // The drain lets the queued hangup finish before the state and the request count are
        // checked.
        drain(alice);
        assertEquals(MilatroCall2.SignalingState.ENDED, unsent.getState());
        assertEquals(endRequests, server.received(SignalType.VIDEO_ROOM_END_CALL).size());
    }

    @Test
    public void callInfoAndDtmfReachTheServerAndTheOtherSide() throws Exception {
        MilatroCall2[] calls = placeCall();
        JSONObject info = new JSONObject().put("note", "hello");
        // Call info sent by alice reaches bob's listener.
        calls[0].sendCallInfo(info, null);
        assertEquals("info " + info, bobHears.next("info"));

        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The digits and the call id travel in one CALL_DTMF packet, and the callback reports
        // "ok".
        calls[0].sendDTMF("12#", TestSupport.status(results));
        assertEquals("ok", TestSupport.take(results));
        JSONObject dtmf = server.received(SignalType.CALL_DTMF).get(0);
        assertEquals("12#", dtmf.getString("digits"));
        assertEquals(calls[0].getCallId(), dtmf.getString("callId"));
    }

    @Test
    public void probeHangsUpACallTheServerNoLongerHas() throws Exception {
        MilatroCall2[] calls = placeCall();
        // Marking the server's copy ended makes the probe find the call missing, so it ends the
        // call with a VIDEO_ROOM_END_CALL.
        server.callService.calls.get(calls[0].getCallId()).ended = true;
        new CallExistenceProbeTask(calls[0]).run();
        TestSupport.waitFor(() -> !server.received(SignalType.VIDEO_ROOM_END_CALL).isEmpty());
        assertEquals("Call does not exist on the server", server.received(SignalType.VIDEO_ROOM_END_CALL).get(0).getString("reason"));
        TestSupport.waitFor(() -> alice.activeCalls.isEmpty());
    }

    @Test
    public void callStateCodesMapToStatesAndReasons() throws Exception {
        // Builds a call with a fixed id so that server CALL_STATE packets can address it.
        MilatroCall2 call = new MilatroCall2(alice, "state-call", "bob", "alice");
        call.setCallListener(aliceHears);
        // Each code becomes the call status in turn. 100 maps to CALLING "Calling", 180 and 183 to
        // RINGING, 101 to CALLING with an empty reason, and 200 to ANSWERED "Starting".
        int[] codes = {100, 180, 183, 101, 200};
        String[] expected = {"state CALLING Calling", "state RINGING Ringing", "state RINGING Ringing", "state CALLING ",
                "state ANSWERED Starting"};
        for (int i = 0; i < codes.length; i++) {
            server.sendTo("alice", SignalType.VIDEO_ROOM_CALL_STATE, new JSONObject().put("callId", "state-call").put("code", codes[i]));
            assertEquals(expected[i], aliceHears.next("state"));
            assertEquals(codes[i], call.getCallStatus());
        }
        // Codes 486 and 603 give BUSY USER_BUSY, and 480 gives ENDED NORMAL. Each one ends the
        // call and removes it from activeCalls, so every code gets a new call id.
        int[] endCodes = {486, 603, 480};
        String[] endStates = {"state BUSY USER_BUSY", "state BUSY USER_BUSY", "state ENDED NORMAL"};
        for (int i = 0; i < endCodes.length; i++) {
            String callId = "ended-" + i;
            new MilatroCall2(alice, callId, "bob", "alice").setCallListener(aliceHears);
            // Lets the work queued by the constructor finish before the state packet arrives.
            drain(alice);
            server.sendTo("alice", SignalType.VIDEO_ROOM_CALL_STATE, new JSONObject().put("callId", callId).put("code", endCodes[i]));
            assertEquals(endStates[i], aliceHears.next("state"));
            TestSupport.waitFor(() -> !alice.activeCalls.containsKey(callId));
        }
    }

    @Test
    public void refusedMakeCallReachesBothListeners() throws Exception {
        // An empty callee is refused with code 1, and the same code reaches the status callback
        // and the listener.
        MilatroCall2 call = new MilatroCall2(alice, "alice", "", true);
        call.setCallListener(aliceHears);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        call.makeCall(TestSupport.status(results));
        assertEquals("1 The callee's number is empty", TestSupport.take(results));
        assertEquals("error 1 The callee's number is empty", aliceHears.next("error"));
        // The refused call is never added to activeCalls.
        assertFalse(alice.activeCalls.containsKey(String.valueOf(call.getCallId())));
        // A success reply whose ICE server lacks its credentials fails the call too.
        server.on(SignalType.VIDEO_ROOM_MAKE_CALL, (from, body) -> server.reply(from, SignalType.VIDEO_ROOM_MAKE_CALL,
                body.getInt("requestId"), 0, new JSONObject().put("callId", "c-1").put("iceServers", new JSONArray().put(new JSONObject()))));
        // The reply reports success, but its ICE server entry is an empty object, and the call
        // fails with "-1 Can not make a call.".
        new MilatroCall2(alice, "alice", "bob", true).makeCall(TestSupport.status(results));
        assertEquals("-1 Can not make a call.", TestSupport.take(results));
    }
}
