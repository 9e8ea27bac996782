package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import unnamed.CaptureResultCallback;
import unnamed.SignalType;

/**
 * Custom messages between two clients, and the capture requests that travel as custom messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private StubServer server;
    private MilatroClient alice;
    private MilatroClient bob;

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

    private void send(MilatroClient from, String to, JSONObject message) {
        CountDownLatch replied = new CountDownLatch(1);
        from.sendCustomMessage(to, message, new StatusListener() {
            @Override
            public void onSuccess() {
                replied.countDown();
            }
        });
        TestSupport.await(replied);
    }

    @Test
    public void customMessageReachesTheOtherApp() throws Exception {
        send(alice, "bob", new JSONObject().put("text", "hi"));
        JSONObject heard = TestSupport.take(TestSupport.events(bob).customMessages);
        assertEquals("alice", heard.getString("from"));
        assertEquals("hi", heard.getJSONObject("message").getString("text"));
    }

    @Test
    public void captureRequestIsAnsweredWithASnapshot() throws Exception {
        TestSupport.addCameras(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK);
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob", true);
        call.makeCall(null);
        MilatroCall2 incoming = TestSupport.take(TestSupport.events(bob).incomingCalls2);
        incoming.answer(null);
        TestSupport.waitFor(() -> incoming.localVideoTrack != null);

        JSONObject request = new JSONObject().put("type", "capture-request").put("call_id", incoming.getCallId()).put("requestId", "r1");
        send(alice, "bob", request);
        JSONObject result = TestSupport.take(TestSupport.events(alice).customMessages).getJSONObject("message");
        assertEquals("capture-result", result.getString("type"));
        assertEquals("r1", result.getString("requestId"));
        assertEquals(1, result.getInt("status"));
        assertFalse(result.getString("image-base64").isEmpty());

        new CaptureResultCallback(incoming, "r2", "alice").onError(new MilatroError(-1, "No frame"));
        result = TestSupport.take(TestSupport.events(alice).customMessages).getJSONObject("message");
        assertEquals("r2", result.getString("requestId"));
        assertEquals(0, result.getInt("status"));
        assertFalse(result.has("image-base64"));
    }

    @Test
    public void captureRequestForNoKnownCallSendsNothing() throws Exception {
        send(alice, "bob", new JSONObject().put("type", "capture-request").put("call_id", "").put("requestId", "r1"));
        send(alice, "bob", new JSONObject().put("type", "capture-request").put("call_id", "unknown").put("requestId", "r2"));
        send(alice, "bob", new JSONObject().put("type", "marker"));
        // Bob handles messages in order, so once the marker is heard the requests were handled.
        assertEquals("marker", TestSupport.take(TestSupport.events(bob).customMessages).getJSONObject("message").getString("type"));
        assertEquals(3, server.received(SignalType.CUSTOM_MESSAGE).size());
        assertTrue(TestSupport.events(alice).customMessages.isEmpty());
    }
}
