/*
 * Exercises peer calls through MilatroCall from end to end. Each test gets a fresh server from
 * TestSupport.startServer and two connected clients, alice and bob; tearDown closes both clients
 * and stops the server, so no call state carries over between tests. Tests place calls through the
 * helpers makeCall, establish and replyToPendingCall, or push packets from the server with sendTo
 * and sendSignal. They then check the packets the server received, the clients' calls, callQueues
 * and pendingCalls maps, and the lines the two Recorder listeners captured. Signaling runs off the
 * test thread, so most checks that follow an injected packet poll with waitFor.
 */
package com.milatro.call;

import static com.milatro.TestSupport.connect;
import static com.milatro.TestSupport.events;
import static com.milatro.TestSupport.take;
import static com.milatro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.TestSupport;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import stubserver.StubServer;
import unnamed.CallExistenceCheckTask;
import unnamed.RequestRegistry;
import unnamed.SignalType;

/**
 * Peer-to-peer calls between two clients on the stand-in server: incoming, make, answer, SDP and
 * candidates, ICE, end, info and the timer tasks; then the make-call reply's and the signals' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerCallTest {
    private StubServer server;
    private MilatroClient alice;
    private MilatroClient bob;
    /**
     * makeCall sets this listener on every call alice places in a test, so its lines can mix
     * events from several calls; calleeEvents is set only on calls that bob answers.
     */
    private final Recorder callerEvents = new Recorder();
    private final Recorder calleeEvents = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        alice = connect(server, "alice");
        bob = connect(server, "bob");
    }

    @After
    public void tearDown() {
        TestSupport.close(alice, bob);
        server.stop();
    }

    @Test
    public void incomingCallIsAnnouncedOnce() throws Exception {
        // makeCall returns only after alice's make-call reply arrives; bob's announcement is then
        // taken from his incoming-call queue.
        MilatroCall caller = makeCall("bob", true);
        MilatroCall call = take(events(bob).incomingCalls);
        assertEquals(caller.getCallId(), call.getCallId());
        assertEquals(CallType.APP_TO_APP_INCOMING, call.getCallType());
        assertTrue(call.isVideoCall());
        // Joins the three fields into one string so a single assertion checks all of them;
        // customData is the value makeCall passed to setCustom.
        assertEquals("alice/bob/custom-1", call.fromAlias + "/" + call.toAlias + "/" + call.customData);
        // A repeated call id and a packet without fromInternal announce nothing; a phone call does.
        server.sendTo("bob", SignalType.CALL_INCOMING, new JSONObject().put("callId", call.getCallId()).put("fromInternal", true));
        server.sendTo("bob", SignalType.CALL_INCOMING, new JSONObject().put("callId", "no-flag"));
        server.sendTo("bob", SignalType.CALL_INCOMING, new JSONObject().put("callId", "phone-1").put("fromInternal", false)
                .put("encryptPhone", new JSONObject().put("from", "enc-123")));
        // Had the repeated id or the no-flag packet been announced, this take would return that
        // call instead of phone-1, given the packets arrive in the order they were sent.
        MilatroCall phoneCall = take(events(bob).incomingCalls);
        assertEquals("phone-1", phoneCall.getCallId());
        assertEquals(CallType.PHONE_TO_APP, phoneCall.getCallType());
        // encryptedFrom holds the "from" value nested under the packet's encryptPhone object.
        assertEquals("enc-123", phoneCall.encryptedFrom);
        assertFalse(bob.calls.containsKey("no-flag"));
    }

    @Test
    public void answeredCallConnectsMediaBothWays() throws Exception {
        MilatroCall caller = makeCall("bob", false);
        MilatroCall callee = take(events(bob).incomingCalls);
        // The caller's offer and candidate wait for the answer.
        waitFor(() -> bob.callQueues.containsKey(callee.getCallId() + alice.deviceId)
                && bob.callQueues.get(callee.getCallId() + alice.deviceId).size() == 2);
        // The listener must be attached before answer, or calleeEvents would miss the media and
        // remote-stream events that answering starts.
        callee.setCallListener(calleeEvents);
        // Muting before answering is checked later: the callee's local audio track ends up
        // disabled, while the caller's track stays enabled.
        callee.mute(true);
        callee.answer(null);
        waitFor(() -> callerEvents.has("media CONNECTED") && calleeEvents.has("media CONNECTED"));
        waitFor(() -> callerEvents.has("remote stream") && calleeEvents.has("remote stream"));
        assertTrue(callerEvents.has("state ANSWERED Starting Call answer function"));
        assertEquals(bob.deviceId, caller.remoteDeviceId);
        // Both ends report status 1000 once media is up, which is the same value establish waits
        // for.
        assertEquals(1000, caller.getCallStatus());
        assertEquals(1000, callee.getCallStatus());
        // Answering applies and drains the offer and candidate that were held under the call id
        // plus alice's device id.
        assertTrue(bob.callQueues.get(callee.getCallId() + alice.deviceId).isEmpty());
        waitFor(() -> !callee.callSession.localAudioTrack.enabled());
        assertTrue(caller.callSession.localAudioTrack.enabled());
        // signals collects candidate packets from both clients; the first one must carry sdpMid,
        // sdpMLineIndex and a candidate line that names the loopback address.
        JSONObject candidate = signals("candidate").get(0).getJSONObject("data");
        assertTrue(candidate.has("sdpMid") && candidate.has("sdpMLineIndex") && candidate.getString("candidate").contains("127.0.0.1"));
        // Over the whole exchange the server sees exactly two sdp signals.
        assertEquals(2, signals("sdp").size());
    }

    @Test
    public void makeCallToPhone() throws Exception {
        // A number as the target, rather than a user name, yields an APP_TO_PHONE call.
        MilatroCall call = makeCall("+84900000001", false);
        assertEquals(CallType.APP_TO_PHONE, call.getCallType());
        assertEquals("custom-1", call.customData);
        // The ICE server list comes from the make-call reply, and its first entry is the server's
        // TURN address.
        assertEquals("turn:127.0.0.1:3478", call.iceServers.get(0).url);
        // The line ends with a space because the recorded sipReason is empty: "state " + CALLING +
        // " " + "Calling" + " " + "".
        waitFor(() -> callerEvents.has("state CALLING Calling "));
        assertTrue(alice.calls.containsKey(call.getCallId()));
        assertTrue(call.callSession.peerConnection != null);
    }

    @Test
    public void makeCallReplyRules() throws Exception {
        // messages[code - 1] is the text expected for reply code r. For example, r = 8 must
        // produce "8 Your balance is not enough to make a call.".
        String[] messages = {"answer_url is empty.", "answer_url SCCO format is incorrect.", "To type is not internal or external.",
                "From number not found.", "From number is not your account's answer.", "Sip trunk not found.",
                "Sip trunk is not linked to your account.", "Your balance is not enough to make a call.",
                "Can not connect to charging server.", "Pricing table is not configured.", "This call is blocked.", "Can not make a call."};
        // Each round registers a new pending call and callback through replyToPendingCall, so one
        // reply never settles another round's request.
        for (int code = 1; code <= 12; code++) {
            Object result = take(replyToPendingCall(new JSONObject().put("r", code)));
            assertEquals(code + " " + messages[code - 1], result);
        }
        // r = 0 with a callId, a toType and an iceServers array, even an empty one, counts as
        // success; the callback then receives the MilatroCall itself.
        JSONObject success = new JSONObject().put("r", 0).put("callId", "c-9").put("toType", "EXTERNAL")
                .put("iceServers", new JSONArray());
        MilatroCall call = (MilatroCall) take(replyToPendingCall(success));
        // A toType of EXTERNAL makes the call APP_TO_PHONE.
        assertEquals(CallType.APP_TO_PHONE, call.getCallType());
        // A reply without iceServers fails the call, which is no longer pending.
        assertEquals("-1 Can not make a call.", take(replyToPendingCall(new JSONObject().put("r", 0).put("callId", "c-10").put("toType", "internal"))));
        // Every reply, whether success or failure, removed its entry from pendingCalls.
        assertTrue(alice.pendingCalls.isEmpty());
        // A call hung up before the reply is stopped at once and nobody is called back.
        MilatroCall hungUp = new MilatroCall(alice, "alice", "bob");
        // This queue is handed to makeCall and stays empty below, which shows the callback was
        // never invoked.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // makeCall and hangup run as one task on alice's worker executor, so the hangup is issued
        // right after the request is sent.
        alice.getWorkerExecutor().execute(() -> {
            hungUp.makeCall(TestSupport.status(results));
            hungUp.hangup("bye", null);
        });
        // Exactly one CALL_STOP must arrive for the hung-up call.
        waitFor(() -> server.received(SignalType.CALL_STOP).size() == 1);
        JSONObject stop = server.received(SignalType.CALL_STOP).get(0);
        assertEquals("Current call is ended", stop.getString("reason"));
        // The stop names a call id that the server's call service knows, so the request had
        // already created the call on the server.
        assertTrue(server.callService.calls.containsKey(stop.getString("callId")));
        assertTrue(results.isEmpty());
    }

    @Test
    public void calleeResponsesReachTheCaller() throws Exception {
        MilatroCall call = makeCall("bob", false);
        // Code 180 becomes RINGING with reason "Ringing" and the packet's reason as sipReason.
        // Code 486 becomes BUSY, and it ends the call.
        server.sendTo("alice", SignalType.CALL_STATE, new JSONObject().put("callId", call.getCallId()).put("code", 180).put("reason", "ring"));
        server.sendTo("alice", SignalType.CALL_STATE, new JSONObject().put("callId", call.getCallId()).put("code", 486).put("reason", "busy"));
        waitFor(() -> call.ended);
        assertTrue(callerEvents.has("state RINGING Ringing ring") && callerEvents.has("state BUSY Busy busy"));
        // The status keeps the last code received, 486.
        assertEquals(486, call.getCallStatus());
        // Ending the call releases its session, which leaves callSession null.
        assertNull(call.callSession);
    }

    @Test
    public void hangupEndsTheCallForTheOtherSide() throws Exception {
        MilatroCall[] call = establish();
        // The reason passed to hangup becomes the reason of the CALL_STOP sent to the server.
        call[0].hangup("Call hangup function", null);
        waitFor(() -> calleeEvents.has("state ENDED Ended "));
        // The side that did not hang up records status 487.
        assertEquals(487, call[1].getCallStatus());
        waitFor(() -> call[1].ended && call[0].ended);
        assertNull(call[1].callSession);
        // Both clients remove the ended call from their calls maps.
        assertFalse(alice.calls.containsKey(call[0].getCallId()) || bob.calls.containsKey(call[1].getCallId()));
        assertEquals("Call hangup function", server.received(SignalType.CALL_STOP).get(0).getString("reason"));
    }

    @Test
    public void phoneCallEndedByServerSaysBye() throws Exception {
        MilatroCall call = makeCall("+84900000001", false);
        // A CALL_ENDED from the server ends the phone call, and the recorded sipReason is "Bye".
        server.sendTo("alice", SignalType.CALL_ENDED, new JSONObject().put("callId", call.getCallId()));
        waitFor(() -> callerEvents.has("state ENDED Ended Bye"));
        waitFor(() -> call.ended);
        assertEquals(MilatroCall.SignalingState.ENDED, call.getState());
        assertFalse(alice.calls.containsKey(call.getCallId()));
    }

    @Test
    public void callInfoReachesTheListener() throws Exception {
        MilatroCall call = makeCall("+84900000001", false);
        // The info object reaches onCallInfo unchanged, and Recorder stores its JSON text.
        server.sendTo("alice", SignalType.CALL_INFO_RECEIVED, new JSONObject().put("callId", call.getCallId())
                .put("info", new JSONObject().put("note", "hello")));
        waitFor(() -> callerEvents.has("info {\"note\":\"hello\"}"));
    }

    @Test
    public void existenceCheckHangsUpACallTheServerLost() throws Exception {
        MilatroCall live = makeCall("+84900000001", false);
        MilatroCall call = makeCall("+84900000002", false);
        // Marking the server's copy of the second call as ended makes its existence check find the
        // call missing.
        server.callService.calls.get(call.getCallId()).ended = true;
        // The replies come back in order, so the live call's is read before the lost one's.
        new CallExistenceCheckTask(live).run();
        // Only this check should end a call, so exactly one CALL_STOP is expected while the live
        // call continues.
        new CallExistenceCheckTask(call).run();
        waitFor(() -> call.ended && server.received(SignalType.CALL_STOP).size() == 1);
        assertFalse(live.ended);
        assertEquals("Call does not exist on the server", server.received(SignalType.CALL_STOP).get(0).getString("reason"));
    }

    @Test
    public void iceRestartsAfterNineChecksWithoutBytes() throws Exception {
        MilatroCall[] call = establish();
        MilatroCall caller = call[0];
        // Cancelling the callee's timer leaves only the caller's timer to send the ICE-restart
        // offer.
        call[1].taskTimer.cancel();
        // The caller's own timer restarts ICE while the stand-in reports no bytes.
        waitFor(() -> signals("sdp").stream().filter(signal -> signal.optJSONObject("data").optString("type").equals("offer")).count() == 2);
        // With the caller's timer cancelled too, the task below runs only when called by hand, so
        // noDataCount changes only through these calls.
        caller.taskTimer.cancel();
        // Waits until the restart negotiation has set both descriptions before the current local
        // description is saved.
        waitFor(() -> caller.localSdpSet && caller.remoteSdpSet);
        PeerConnection peerConnection = caller.callSession.peerConnection;
        // The saved description is compared later to detect the next restart's new offer.
        SessionDescription restartOffer = peerConnection.getLocalDescription();
        IceRestartTask task = new IceRestartTask(caller);
        MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
        // Every report carries the same 5000 bytes. After these nine reports the counter stands at
        // 8, so unchanged bytes are counted from the second report on.
        stats.callBytesReceived = 5000;
        task.onStatsReport(stats);
        for (int check = 0; check < 8; check++) {
            task.onStatsReport(stats);
        }
        assertEquals(8, caller.noDataCount);
        // A paused ICE restart resets the counter to 0.
        caller.iceRestartPaused = true;
        task.onStatsReport(stats);
        assertEquals(0, caller.noDataCount);
        caller.iceRestartPaused = false;
        // A report while alice is disconnected also resets the counter.
        alice.connected = false;
        task.onStatsReport(stats);
        assertEquals(0, caller.noDataCount);
        alice.connected = true;
        // From 0, nine unchanged reports reach the restart point. The counter drops back to 0 and
        // the offer constraints gain IceRestart.
        for (int check = 0; check < 9; check++) {
            task.onStatsReport(stats);
        }
        assertEquals(0, caller.noDataCount);
        assertTrue(caller.callSession.offerConstraints.mandatory.stream().anyMatch(pair -> pair.getKey().equals("IceRestart")));
        // A restart creates a new local offer, which replaces the saved description.
        waitFor(() -> peerConnection.getLocalDescription() != restartOffer);
    }

    @Test
    public void statsReportAppendsBytesReceived() throws Exception {
        MilatroCall caller = establish()[0];
        // Cancelling the timer means only the manual run below appends to statsHistory.
        caller.taskTimer.cancel();
        // Sets the inbound audio counters on the test peer connection, with 1234 bytes received.
        caller.callSession.peerConnection.setInboundCounters("audio", 1234, 10, 1);
        int entries = caller.statsHistory.length();
        new StatsReportTask(caller).run();
        waitFor(() -> caller.statsHistory.length() > entries);
        JSONObject entry = caller.statsHistory.getJSONObject(caller.statsHistory.length() - 1);
        // Each history entry is an object whose first key holds a report that carries
        // bytesReceived.
        assertEquals(1234, entry.getJSONObject(entry.keys().next()).getLong("bytesReceived"));
    }

    @Test
    public void signalsAreQueuedAppliedOrDropped() throws Exception {
        // The offer's BUNDLE group names both audio and video, which is what turns the connected
        // call into a video call later in this test.
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", "v=0\r\na=group:BUNDLE audio video\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=sendrecv\r\n");
        // Unknown and ended calls drop their signals; a phone call before 200 queues them.
        MilatroCall ended = new MilatroCall(bob, "ended-1", "x", "bob");
        // Setting ended on a call that bob knows makes its signals be dropped like those of an
        // unknown call id.
        ended.ended = true;
        sendSignal("bob", "unknown-1", "d1", "sdp", offer);
        sendSignal("bob", "ended-1", "d1", "sdp", offer);
        // fromInternal false registers phone-2 as a phone call with status below 200, so its
        // signals are queued.
        server.sendTo("bob", SignalType.CALL_INCOMING, new JSONObject().put("callId", "phone-2").put("fromInternal", false));
        sendSignal("bob", "phone-2", "d1", "sdp", offer);
        // Queue keys are the call id followed by the sender's device id, here "phone-2" + "d1".
        waitFor(() -> bob.callQueues.containsKey("phone-2d1"));
        assertFalse(bob.callQueues.containsKey("unknown-1d1") || bob.callQueues.containsKey("ended-1d1"));
        // An outgoing call queues what a device that has not answered sends.
        MilatroCall caller = makeCall("bob", false);
        // other-device is not the device that answers, so its signal is held under that device's
        // key.
        sendSignal("alice", caller.getCallId(), "other-device", "sdp", offer);
        waitFor(() -> alice.callQueues.containsKey(caller.getCallId() + "other-device"));
        // At status 1000 candidates are dropped and a BUNDLE naming video turns the call to video.
        MilatroCall connected = establish()[0];
        // The current peer connection is kept so the test can show that the offer replaces it.
        PeerConnection before = connected.callSession.peerConnection;
        // At status 1000 this candidate is dropped instead of queued.
        sendSignal("alice", connected.getCallId(), bob.deviceId, "candidate",
                new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0).put("candidate", "candidate:9"));
        int answers = signals("sdp").size();
        // An offer at status 1000 is answered with another sdp signal sent to the server.
        sendSignal("alice", connected.getCallId(), bob.deviceId, "sdp", offer);
        waitFor(() -> signals("sdp").size() > answers);
        assertTrue(connected.isVideoCall());
        // Applying the video offer builds a new peer connection.
        assertNotSame(before, connected.callSession.peerConnection);
        // Passes when the queue for bob's device is missing or empty, which shows the candidate
        // was not held.
        assertFalse(alice.callQueues.containsKey(connected.getCallId() + bob.deviceId)
                && !alice.callQueues.get(connected.getCallId() + bob.deviceId).isEmpty());
    }

    /** Alice calls the user or number; returns once the make-call reply reached her. */
    private MilatroCall makeCall(String to, boolean video) throws Exception {
        MilatroCall call = new MilatroCall(alice, "alice", to);
        call.setVideoCall(video);
        call.setCustom("custom-1");
        // Sets the shared caller listener, so tests can read this call's events through
        // callerEvents.
        call.setCallListener(callerEvents);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The status callback puts "ok" on results when the call succeeds, and "code message" when
        // it fails.
        call.makeCall(TestSupport.status(results));
        assertEquals("ok", take(results));
        return call;
    }

    /** Alice calls Bob, who answers; returns {caller, callee} once both media are connected. */
    private MilatroCall[] establish() throws Exception {
        MilatroCall caller = makeCall("bob", false);
        MilatroCall incoming = take(events(bob).incomingCalls);
        // Skips announcements for other calls still in bob's queue from earlier calls in the same
        // test.
        while (!incoming.getCallId().equals(caller.getCallId())) {
            incoming = take(events(bob).incomingCalls);
        }
        MilatroCall callee = incoming;
        callee.setCallListener(calleeEvents);
        callee.answer(null);
        // Returns only once both ends reach status 1000.
        waitFor(() -> caller.getCallStatus() == 1000 && callee.getCallStatus() == 1000);
        return new MilatroCall[] {caller, callee};
    }

    /** Registers a pending call with its callback, as makeCall does, and has the server send the reply. */
    private BlockingQueue<Object> replyToPendingCall(JSONObject reply) throws Exception {
        int requestId;
        // The id is drawn under RequestRegistry.counterLock, the same lock and seed the client
        // uses, so it cannot clash with the client's own request ids.
        synchronized (RequestRegistry.counterLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // Callback and pending call are stored under the same request id, which is the key the
        // client uses to match the server's CALL_MAKE reply.
        RequestRegistry.callbackListeners.put(requestId, TestSupport.callback(results));
        alice.pendingCalls.put(requestId, new MilatroCall(alice, "alice", "bob"));
        server.sendTo("alice", SignalType.CALL_MAKE, reply.put("requestId", requestId));
        return results;
    }

    private void sendSignal(String to, String callId, String deviceId, String type, JSONObject data) throws Exception {
        server.sendTo(to, SignalType.CALL_SDP_CANDIDATE, new JSONObject().put("callId", callId)
                .put("deviceId", deviceId).put("type", type).put("data", data));
    }

    /** The CALL_SDP_CANDIDATE packets of that type that the server received. */
    private List<JSONObject> signals(String type) {
        // Builds a new list each time from what the server has received so far; packets arriving
        // later are not added to it.
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        server.received(SignalType.CALL_SDP_CANDIDATE).stream().filter(signal -> signal.optString("type").equals(type)).forEach(found::add);
        return found;
    }

    /** Records what a call listener hears, one line per event. */
    static final class Recorder implements MilatroCall.MilatroCallListener {
        /**
         * Listener callbacks arrive on client threads while the test thread reads through has,
         * hence a CopyOnWriteArrayList.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            // Records lines such as "state RINGING Ringing ring": the state, then the reason, then
            // sipReason; sipCode is not recorded.
            events.add("state " + state + " " + reason + " " + sipReason);
        }

        @Override
        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState mediaState) {
            events.add("media " + mediaState);
        }

        @Override
        public void onError(MilatroCall call, int code, String description) {
            events.add("error " + code + " " + description);
        }

        @Override
        public void onRemoteStream(MilatroCall call) {
            events.add("remote stream");
        }

        @Override
        public void onCallInfo(MilatroCall call, JSONObject callInfo) {
            events.add("info " + callInfo);
        }
    }
}
