/*
 * Runs a two-user video call end to end under Robolectric and prints each event. Every listener
 * callback goes through hear, which prints a line and adds it to the shared heard queue. await
 * takes lines from that queue until one starts with a given prefix, so each step waits for the
 * SDK's asynchronous report of the step before. Lines that don't match are consumed and dropped,
 * so a later await never sees an event that has already gone by. Bob's incoming call comes through
 * his connection listener into a separate queue.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import stubserver.StubServer;
import unnamed.ServerList;

/**
 * The SDK's example, run under Robolectric: two clients on the stand-in server, a video-room call
 * from alice to bob that rings, is answered, muted, carries call info and a DTMF, and is hung up.
 * Each state change the SDK reports is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MilatroExample {
    /**
     * Callbacks arrive on SDK threads, so a blocking queue lets the test thread wait on them.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Test
    public void videoRoomCall() throws Exception {
        StubServer server = new StubServer();
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The device has a front and a back camera.
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera ids are the array indexes as strings: "0" is the front camera and "1" is the back
        // one.
        int[] facings = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK};
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(cameraManager).addCamera(String.valueOf(i), characteristics);
        }
        BlockingQueue<MilatroCall2> incomingCalls = new LinkedBlockingQueue<>();
        // connect returns only after the login's result line is heard.
        MilatroClient alice = connect(app, server, "alice", null);
        MilatroClient bob = connect(app, server, "bob", incomingCalls);

        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob", true);
        call.setCallListener(new StatePrinter("alice"));
        call.makeCall(printing("alice makeCall"));
        // Waits up to 30 seconds for bob's connection listener to queue the call.
        MilatroCall2 incoming = incomingCalls.poll(30, TimeUnit.SECONDS);
        System.out.println("bob: incoming call " + incoming.getCallId() + " from " + incoming.getFrom());
        incoming.setCallListener(new StatePrinter("bob"));
        incoming.ringing(printing("bob ringing"));
        // StatePrinter prints "alice RINGING (" + reason + ")", so this prefix matches whatever
        // reason the SDK gives.
        await("alice RINGING");
        incoming.answer(printing("bob answer"));
        await("alice ANSWERED");
        call.mute(true);
        // The worker executor is single-threaded. Once this no-op has run, every task queued
        // before it has finished, so isMute is read after any work that mute queued.
        alice.getExecutor().submit(() -> null).get();
        System.out.println("alice: muted " + call.isMute());
        call.sendCallInfo(new JSONObject().put("message", "hello bob"), printing("alice sendCallInfo"));
        // Bob's line reads like "bob info {"message":"hello bob"}".
        await("bob info");
        call.sendDTMF("1#", printing("alice sendDTMF"));
        // This waits for alice's own result line for sendDTMF, not for an event on bob's side.
        await("alice sendDTMF");
        call.hangup(printing("alice hangup"));
        await("bob ENDED");

        alice.connectionManager.autoReconnect = false;
        bob.connectionManager.autoReconnect = false;
        server.stop();
    }

    /**
     * The user name doubles as the token that MilatroClient.connect stores and logs in with.
     */
    private MilatroClient connect(Application app, StubServer server, String user, BlockingQueue<MilatroCall2> incomingCalls) throws Exception {
        MilatroClient client = new MilatroClient(app);
        // ServerList.setServers is static, so both clients share this single server entry, and
        // connect reads ServerList.currentServer.
        client.setServerAddresses(List.of(new ServerList.Server("127.0.0.1", server.getPort(), false, "")));
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onIncomingCall2(MilatroCall2 call) {
                incomingCalls.add(call);
            }
        });
        client.connect(user, printing(user + " connect"));
        await(user + " connect");
        return client;
    }

    /**
     * The 30-second limit applies to each poll, not to the whole wait. For example, with "alice
     * media CONNECTED" then "alice RINGING (x)" queued, await("alice RINGING") drops the first
     * line and returns on the second. An error result such as "x: error ..." also matches the
     * prefix "x".
     */
    private void await(String prefix) throws InterruptedException {
        String event;
        do {
            event = heard.poll(30, TimeUnit.SECONDS);
            if (event == null) {
                throw new AssertionError("Did not hear " + prefix);
            }
        } while (!event.startsWith(prefix));
    }

    private void hear(String event) {
        System.out.println(event);
        heard.add(event);
    }

    /**
     * The request name becomes the line's prefix, for example "bob answer: success" or "bob
     * answer: error " followed by the error.
     */
    private StatusListener printing(String request) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                hear(request + ": success");
            }

            @Override
            public void onError(MilatroError error) {
                hear(request + ": error " + error);
            }
        };
    }

    /** Prints what a call's listener hears, prefixed with the user. */
    private final class StatePrinter implements MilatroCall2.MilatroCallListener {
        private final String user;

        StatePrinter(String user) {
            this.user = user;
        }

        @Override
        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            // The state prints by its enum name, so await prefixes use the upper-case names.
            hear(user + " " + state + " (" + reason + ")");
        }

        @Override
        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState mediaState) {
            hear(user + " media " + mediaState);
        }

        @Override
        public void onError(MilatroCall2 call, int code, String description) {
            hear(user + " error " + code + " " + description);
        }

        @Override
        public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
            hear(user + " handled on another device");
        }

        /**
         * The stream callbacks print nothing, so no await can match them.
         */
        @Override
        public void onLocalStream(MilatroCall2 call) {
        }

        @Override
        public void onRemoteStream(MilatroCall2 call) {
        }

        @Override
        public void onVideoTrackAdded(MilatroVideoTrack videoTrack) {
        }

        @Override
        public void onVideoTrackRemoved(MilatroVideoTrack videoTrack) {
        }

        @Override
        public void onLocalTrackAdded(MilatroCall2 call, MilatroVideoTrack videoTrack) {
            hear(user + " local track added");
        }

        @Override
        public void onRemoteTrackAdded(MilatroCall2 call, MilatroVideoTrack videoTrack) {
            hear(user + " remote track added");
        }

        @Override
        public void onCallInfo(MilatroCall2 call, JSONObject callInfo) {
            hear(user + " info " + callInfo);
        }

        @Override
        public void onTrackMediaStateChange(String from, MilatroVideoTrack.MediaType mediaType, boolean enabled) {
            hear(user + " track " + mediaType + " from " + from + " enabled " + enabled);
        }
    }
}
