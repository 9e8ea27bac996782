package com.milatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideoTrack;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import stubserver.StubServer;
import unnamed.ServerList;

/**
 * Shared setup for the tests: a started stand-in server and logged-in clients whose app
 * listener records what the SDK reports.
 */
public final class TestSupport {

    public static StubServer startServer() throws IOException {
        StubServer server = new StubServer();
        server.start();
        return server;
    }

    /** Grants the call permissions, points the client at the server and logs the user in. */
    public static MilatroClient connect(StubServer server, String userId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MilatroClient client = new MilatroClient(app);
        client.setServerAddresses(Collections.singletonList(new ServerList.Server("127.0.0.1", server.getPort(), false, "")));
        client.setConnectionListener(new Events());
        CountDownLatch loggedIn = new CountDownLatch(1);
        client.connect(userId, new StatusListener() {
            @Override
            public void onSuccess() {
                loggedIn.countDown();
            }
        });
        await(loggedIn);
        return client;
    }

    /** Gives the device a camera of each facing, with ids "0", "1", ... in order. */
    public static void addCameras(int... facings) {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(cameraManager).addCamera(String.valueOf(i), characteristics);
        }
    }

    /** What the app's connection listener of a client heard. */
    public static Events events(MilatroClient client) {
        return (Events) client.connectionListener;
    }

    /** A status listener that adds "ok", or the error as "code message", to the queue. */
    public static StatusListener status(BlockingQueue<Object> results) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onError(MilatroError error) {
                results.add(error.getCode() + " " + error.getMessage());
            }
        };
    }

    /** A callback that adds its result, or the error as "code message", to the queue. */
    public static <T> CallbackListener<T> callback(BlockingQueue<Object> results) {
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError(MilatroError error) {
                results.add(error.getCode() + " " + error.getMessage());
            }
        };
    }

    public static void await(CountDownLatch latch) {
        try {
            assertTrue("timed out", latch.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static <T> T take(BlockingQueue<T> queue) {
        try {
            T item = queue.poll(30, TimeUnit.SECONDS);
            assertTrue("timed out", item != null);
            return item;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls the condition until it holds, for up to 30 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Releases the clients' video-room calls (stopping their cameras) and stops their sockets without reconnecting. */
    public static void close(MilatroClient... clients) {
        for (MilatroClient client : clients) {
            client.activeCalls.values().forEach(MilatroCall2::releaseResources);
            client.connectionManager.autoReconnect = false;
            try {
                if (client.connection != null && client.connection.socket != null) {
                    client.connection.socket.close();
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the connection events, incoming calls and custom messages a client's app hears. */
    public static final class Events implements MilatroConnectionListener {
        public final BlockingQueue<String> connection = new LinkedBlockingQueue<>();
        public final BlockingQueue<MilatroError> errors = new LinkedBlockingQueue<>();
        public final BlockingQueue<MilatroCall> incomingCalls = new LinkedBlockingQueue<>();
        public final BlockingQueue<MilatroCall2> incomingCalls2 = new LinkedBlockingQueue<>();
        public final BlockingQueue<JSONObject> customMessages = new LinkedBlockingQueue<>();

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            connection.add(isReconnecting ? "reconnected" : "connected");
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            connection.add(isReconnecting ? "disconnected, reconnecting" : "disconnected");
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            errors.add(error);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            incomingCalls.add(call);
        }

        @Override
        public void onIncomingCall2(MilatroCall2 call) {
            incomingCalls2.add(call);
        }

        @Override
        public void onCustomMessage(String from, JSONObject message) {
            try {
                customMessages.add(new JSONObject().put("from", from).put("message", message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records what a video-room call's listener hears, one line an event, e.g. "state ANSWERED Starting". */
    public static final class CallRecorder implements MilatroCall2.MilatroCallListener {
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public final List<String> all = new CopyOnWriteArrayList<>();

        private void add(String event) {
            all.add(event);
            events.add(event);
        }

        /** Takes events until one starts with the prefix, and returns it. */
        public String next(String prefix) {
            while (true) {
                String event = take(events);
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
        }

        @Override
        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            add("state " + state + " " + reason);
        }

        @Override
        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState mediaState) {
            add("media " + mediaState);
        }

        @Override
        public void onError(MilatroCall2 call, int code, String description) {
            add("error " + code + " " + description);
        }

        @Override
        public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
            add("handled " + description);
        }

        @Override
        public void onLocalStream(MilatroCall2 call) {
            add("local stream");
        }

        @Override
        public void onRemoteStream(MilatroCall2 call) {
            add("remote stream");
        }

        @Override
        public void onVideoTrackAdded(MilatroVideoTrack videoTrack) {
            add("video track " + videoTrack.getTrackType());
        }

        @Override
        public void onVideoTrackRemoved(MilatroVideoTrack videoTrack) {
            add("video track removed " + videoTrack.getTrackType());
        }

        @Override
        public void onLocalTrackAdded(MilatroCall2 call, MilatroVideoTrack videoTrack) {
            add("local track " + videoTrack.getTrackType());
        }

        @Override
        public void onRemoteTrackAdded(MilatroCall2 call, MilatroVideoTrack videoTrack) {
            add("remote track " + videoTrack.getTrackType());
        }

        @Override
        public void onCallInfo(MilatroCall2 call, JSONObject callInfo) {
            add("info " + callInfo);
        }

        @Override
        public void onTrackMediaStateChange(String from, MilatroVideoTrack.MediaType mediaType, boolean enabled) {
            add("track media " + from + " " + mediaType + " " + enabled);
        }
    }
}
