/*
 * Runs two MilatroCall2 calls, alice's and bob's, through the test server and checks their media.
 * It covers tracks, mute and video flags, the camera switch, stats, republishing at a quality,
 * screen share, views, snapshots, the room, track release and the stats monitor. Every test starts
 * both clients with a front and a back camera, and connectCall has alice call bob and bob answer.
 * Work on each client runs on its executor, so drain waits for queued tasks before a test reads
 * track fields, and tearDown releases the local tracks before closing the clients.
 */
package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.milatro.MilatroClient;
import com.milatro.TestSupport;
import com.milatro.TestSupport.CallRecorder;
import com.milatro.call.MilatroCall2;
import com.milatro.call.VideoQuality;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;

import stubserver.RoomService;
import stubserver.StubServer;
import unnamed.CallStatsMonitor;
import unnamed.RequestRegistry;
import unnamed.SignalType;

/**
 * The jobs of a video-room call's media, driven from the calls' public methods: two clients on
 * the stand-in server, alice calling bob, with a front camera "0" and a back camera "1".
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMediaTest {
    StubServer server;
    MilatroClient aliceClient;
    MilatroClient bobClient;
    /**
     * Set by connectCall or by a test itself; tearDown checks each for null, since some tests
     * build only alice's call or none.
     */
    MilatroCall2 alice;
    MilatroCall2 bob;
    /**
     * The recorders of each call's listener; connectCall clears their events, but all keeps the
     * whole history, which tests search.
     */
    CallRecorder aliceHeard;
    CallRecorder bobHeard;

    /** Records a StatusListener's or CallbackListener's result. */
    static final class Result<T> {
        /**
         * One queue shared by both listeners, so take returns whichever answered: "ok" or a result
         * on success, "code message" on error.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        final StatusListener status = TestSupport.status(results);
        final CallbackListener<T> callback = TestSupport.callback(results);

        Object take() {
            return TestSupport.take(results);
        }
    }

    /**
     * Robolectric's shadow of the camera service, used to remove cameras during a test.
     */
    static org.robolectric.shadows.ShadowCameraManager cameraManager() {
        return shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE));
    }

    /** Waits until an executor task queued now has run, so work queued before it is done. */
    static void drain(MilatroClient client) throws Exception {
        client.getExecutor().submit(() -> {
        }).get();
    }

    @Before
    public void setUp() throws Exception {
        // Front and back lenses are added in this order, which the camera test sees as ids "0" and
        // "1".
        TestSupport.addCameras(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK);
        server = TestSupport.startServer();
        aliceClient = TestSupport.connect(server, "alice");
        bobClient = TestSupport.connect(server, "bob");
    }

    /** Stops the local capturers, which would otherwise feed the shared factory in later tests. */
    @After
    public void tearDown() {
        for (MilatroCall2 call : new MilatroCall2[] {alice, bob}) {
            if (call != null && call.localVideoTrack != null) {
                call.localVideoTrack.release();
            }
        }
        TestSupport.close(aliceClient, bobClient);
        server.stop();
    }

    /** Alice calls bob, bob answers, and both wait for their media to connect. */
    void connectCall() {
        alice = new MilatroCall2(aliceClient, "alice", "bob", true);
        aliceHeard = new CallRecorder();
        alice.setCallListener(aliceHeard);
        alice.makeCall(null);
        // Bob's call is the object his client announces for the incoming call, taken from his
        // event queue rather than built here.
        bob = TestSupport.take(TestSupport.events(bobClient).incomingCalls2);
        bobHeard = new CallRecorder();
        bob.setCallListener(bobHeard);
        bob.answer(null);
        // Both sides are awaited before clearing, so later next() calls see only events that
        // follow the connection.
        aliceHeard.next("media CONNECTED");
        bobHeard.next("media CONNECTED");
        aliceHeard.events.clear();
        bobHeard.events.clear();
    }

    @Test
    public void callMediaFlowsBothWays() {
        connectCall();
        // Both calls share one room, whose id the server derives from alice's call id.
        assertEquals(alice.room.id, bob.room.id);
        assertEquals(RoomService.roomIdOf(alice.getCallId()), alice.room.id);
        for (CallRecorder heard : new CallRecorder[] {aliceHeard, bobHeard}) {
            // Each side heard its own camera track and the other's, in any order; heard.all is
            // printed on failure.
            assertTrue(heard.all.toString(), heard.all.containsAll(List.of("local stream", "local track CAMERA",
                    "remote track CAMERA", "remote stream", "media CONNECTED")));
        }
        assertEquals("bob", alice.remoteVideoTrack.getUserId());
        assertEquals("alice", bob.remoteVideoTrack.getUserId());
        // Alice's remote track carries bob's stream, with one video track.
        assertEquals(1, alice.remoteVideoTrack.remoteStream.videoTracks.size());
    }

    @Test
    public void muteAndEnableVideoReachTheOtherSide() throws Exception {
        connectCall();
        // With auto-send on, each mute or video change is signalled to the room, and bob hears it
        // as a track media event naming alice.
        alice.setAutoSendTrackMediaStateChangeEvent(true);
        alice.mute(true);
        bobHeard.next("track media alice AUDIO false");
        alice.enableVideo(false);
        bobHeard.next("track media alice VIDEO false");
        // The enabled flags are set on alice's executor, so they are read only after drain.
        drain(aliceClient);
        assertFalse(alice.localVideoTrack.audioTrack.enabled());
        assertFalse(alice.localVideoTrack.videoTrack.enabled());
        alice.mute(false);
        alice.enableVideo(true);
        bobHeard.next("track media alice AUDIO true");
        bobHeard.next("track media alice VIDEO true");
        drain(aliceClient);
        assertTrue(alice.localVideoTrack.audioTrack.enabled());
        assertTrue(alice.localVideoTrack.videoTrack.enabled());
        // The first signal, from mute, has mediaType 1, enable false and alice's server track id;
        // the second, from enableVideo, has mediaType 2.
        JSONObject first = server.received(SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO).get(0);
        assertEquals(1, first.getInt("mediaType"));
        assertFalse(first.getBoolean("enable"));
        assertEquals(alice.localVideoTrack.trackId, first.getString("serverTrackId"));
        assertEquals(2, server.received(SignalType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO).get(1).getInt("mediaType"));
    }

    /** A call hung up while its publish reply is held stops its camera; the late reply adds nothing. */
    @Test
    public void aPublishReplyAfterHangupIsDropped() throws Exception {
        BlockingQueue<Object[]> held = new LinkedBlockingQueue<>();
        // The publish request is held instead of answered, keeping its sender and requestId for a
        // late reply.
        server.on(SignalType.ROOM_PUBLISH, (from, body) -> held.add(new Object[] {from, body.getInt("requestId")}));
        alice = new MilatroCall2(aliceClient, "alice", "bob", true);
        aliceHeard = new CallRecorder();
        alice.setCallListener(aliceHeard);
        alice.makeCall(null);
        Object[] publish = TestSupport.take(held);
        // Kept in a local so the same track object can be checked after the hangup.
        MilatroVideoTrack local = alice.localVideoTrack;
        alice.hangup(null);
        // Hangup stops the capturer before the publish reply arrives.
        TestSupport.waitFor(() -> local.videoCapturer == null);
        server.reply((StubServer.Session) publish[0], SignalType.ROOM_PUBLISH, (Integer) publish[1], 0,
                new JSONObject().put("serverTrackId", "late"));
        // The late reply consumes its callback, and drain lets any work it queued finish before
        // the test checks that no connection, SDP or local track event followed.
        TestSupport.waitFor(() -> !RequestRegistry.callbackListeners.containsKey(publish[1]));
        drain(aliceClient);
        assertNull(local.peerConnection);
        assertTrue(server.received(SignalType.ROOM_TRACK_SDP).isEmpty());
        assertFalse(aliceHeard.all.toString(), aliceHeard.all.contains("local track CAMERA"));
    }

    /** Leaving the room after the call's resources were released fails no executor task. */
    @Test
    public void leavingAfterReleaseRunsThrough() throws Exception {
        connectCall();
        // Records the executor's thread; release and leave then run as one task on that executor.
        Thread worker = aliceClient.getExecutor().submit(Thread::currentThread).get();
        aliceClient.getExecutor().submit(() -> {
            alice.releaseResources();
            alice.leaveRoom();
        }).get();
        // A task that threw would have replaced the executor's thread.
        assertSame(worker, aliceClient.getExecutor().submit(Thread::currentThread).get());
    }

    /** The camera the local capturer is on, read from the WebRTC stand-in's capturer. */
    static String cameraOf(MilatroVideoTrack track) throws Exception {
        // Reads the private cameraName field by reflection, so a rename in the capturer class
        // would break this helper.
        java.lang.reflect.Field field = track.videoCapturer.getClass().getDeclaredField("cameraName");
        field.setAccessible(true);
        return (String) field.get(track.videoCapturer);
    }

    static Object switchWithoutTrack(MilatroClient client) {
        Result<Void> result = new Result<>();
        // A fresh call has no local track, so switchCamera reports on the cameras the device has.
        new MilatroCall2(client, "alice", "bob", true).switchCamera(result.status);
        return result.take();
    }

    @Test
    public void switchCameraMovesBetweenTheCameras() throws Exception {
        connectCall();
        // The call starts on the front camera "0"; a plain switch moves to "1", yet useBackCamera
        // stays false.
        assertEquals("0", cameraOf(alice.localVideoTrack));
        Result<Void> result = new Result<>();
        alice.switchCamera(result.status);
        assertEquals("ok", result.take());
        assertEquals("1", cameraOf(alice.localVideoTrack));
        assertFalse(alice.useBackCamera);
        // An unknown id fails with -1 and leaves the flag as it was; naming "0" moves back.
        alice.switchCamera(result.status, "7");
        assertEquals("-1 Camera 7 does not exist", result.take());
        assertFalse(alice.useBackCamera);
        alice.switchCamera(result.status, "0");
        assertEquals("ok", result.take());
        assertEquals("0", cameraOf(alice.localVideoTrack));
        // With "0" removed, only the back camera is left and the missing front one is reported;
        // with none left, no cameras; with only a new front one, the missing rear one.
        cameraManager().removeCamera("0");
        assertEquals("-1 The device does not have a front camera", switchWithoutTrack(aliceClient));
        cameraManager().removeCamera("1");
        assertEquals("-1 The device does not have any cameras", switchWithoutTrack(aliceClient));
        TestSupport.addCameras(CameraCharacteristics.LENS_FACING_FRONT);
        assertEquals("-1 The device does not have a rear camera", switchWithoutTrack(aliceClient));
    }

    @Test
    public void statsReportTheRemoteTracksInboundCounters() throws Exception {
        BlockingQueue<MilatroCall2.MilatroCallStats> never = new LinkedBlockingQueue<>();
        // A call that never connects; its getStats listener is expected never to be called.
        new MilatroCall2(aliceClient, "alice", "bob", true).getStats(never::add);
        connectCall();
        // Audio counters map to the call fields and video counters to the video fields: for
        // example, 1000, 10, 1 become callBytesReceived, callPacketsReceived, callPacketsLost.
        alice.remoteVideoTrack.peerConnection.setInboundCounters("audio", 1000, 10, 1);
        alice.remoteVideoTrack.peerConnection.setInboundCounters("video", 5000, 50, 2);
        BlockingQueue<MilatroCall2.MilatroCallStats> reports = new LinkedBlockingQueue<>();
        alice.getStats(reports::add);
        MilatroCall2.MilatroCallStats stats = TestSupport.take(reports);
        assertEquals(1000, stats.callBytesReceived);
        assertEquals(10, stats.callPacketsReceived);
        assertEquals(1, stats.callPacketsLost);
        assertEquals(5000, stats.videoBytesReceived);
        assertEquals(50, stats.videoPacketsReceived);
        assertEquals(2, stats.videoPacketsLost);
        assertTrue(never.isEmpty());
    }

    /** The size of the track's frames, as its view reports them. */
    static String capturedSize(MilatroVideoTrack track) {
        // Creates the track's view and renders into it; the first resolution change gives the
        // captured frame size.
        BlockingQueue<String> sizes = new LinkedBlockingQueue<>();
        track.getView(RuntimeEnvironment.getApplication());
        track.renderView(false, new RendererEvents() {
            public void onFirstFrameRendered() {
            }

            public void onFrameResolutionChanged(int width, int height, int rotation) {
                sizes.add(width + "x" + height);
            }
        });
        return TestSupport.take(sizes);
    }

    /**
     * Runs a snapshot method with a Result's callback and casts what comes back to a Bitmap.
     */
    static Bitmap snapshot(java.util.function.Consumer<CallbackListener<Bitmap>> snapshotCall) {
        Result<Bitmap> result = new Result<>();
        snapshotCall.accept(result.callback);
        return (Bitmap) result.take();
    }

    @Test
    public void resumeVideoRepublishesAtTheChosenQuality() throws Exception {
        connectCall();
        MilatroVideoTrack old = alice.localVideoTrack;
        // Audio is muted once, before the loop; each republished track must keep it muted while
        // its video stays on.
        alice.mute(true);
        // Expected frame sizes follow VideoQuality.values(), one for each index from 0 to 3.
        String[] sizes = {"352x288", "800x480", "1280x720", "1920x1080"};
        for (int index = 0; index < sizes.length; index++) {
            alice.setVideoQuality(VideoQuality.values()[index]);
            // resumeVideo publishes a new local track at the set quality; the test waits for its
            // local track event and drains before measuring.
            alice.resumeVideo();
            aliceHeard.next("local track CAMERA");
            drain(aliceClient);
            assertEquals(sizes[index], capturedSize(alice.localVideoTrack));
        }
        assertNotSame(old, alice.localVideoTrack);
        assertNull(old.peerConnection);
        // The first unpublish carries the original track's id, and that track's peer connection is
        // gone.
        assertEquals(old.trackId, server.received(SignalType.ROOM_UNPUBLISH).get(0).getString("serverTrackId"));
        assertFalse(alice.localVideoTrack.audioTrack.enabled());
        assertTrue(alice.localVideoTrack.videoTrack.enabled());
        // The deprecated setter maps to the same quality.
        alice.setQuality(MilatroCall2.VideoQuality.QUALITY_288P);
        assertEquals(VideoQuality.QUALITY_288P, alice.getVideoQuality());
        // With both cameras removed, resumeVideo cannot publish and the listener hears error -1.
        cameraManager().removeCamera("0");
        cameraManager().removeCamera("1");
        alice.resumeVideo();
        aliceHeard.next("error -1 Can not publish the local video track");
    }

    @Test
    public void screenShareIsPublishedAndStopped() throws Exception {
        connectCall();
        Result<Void> result = new Result<>();
        // A null capture fails through the status listener.
        alice.startCaptureScreen(null, result.status);
        assertEquals("-1 MilatroScreenCapture is null", result.take());
        MilatroScreenCapture capture = new MilatroScreenCapture(aliceClient.context, new Intent());
        alice.startCaptureScreen(capture, result.status);
        assertEquals("ok", result.take());
        // On success, the call's screenVideoTrack is the capture's own track, heard as local by
        // alice and as remote by bob.
        assertSame(capture.videoTrack, alice.screenVideoTrack);
        aliceHeard.next("local track SCREEN");
        aliceHeard.next("video track SCREEN");
        bobHeard.next("remote track SCREEN");
        bobHeard.next("video track SCREEN");
        // Stopping releases the capture's track and unpublishes it, which makes it the last
        // ROOM_UNPUBLISH the server got.
        alice.stopCaptureScreen(result.status);
        assertEquals("ok", result.take());
        assertNull(alice.screenVideoTrack);
        assertNull(capture.videoTrack.peerConnection);
        assertNull(capture.videoTrack.videoCapturer);
        List<JSONObject> unpublished = server.received(SignalType.ROOM_UNPUBLISH);
        assertEquals(capture.videoTrack.trackId, unpublished.get(unpublished.size() - 1).getString("serverTrackId"));
    }

    @Test
    public void viewsRenderTheirTracks() throws Exception {
        // Before any media exists, every view getter returns null.
        MilatroCall2 idle = new MilatroCall2(aliceClient, "alice", "bob", true);
        assertNull(idle.getLocalView());
        assertNull(idle.getRemoteView());
        assertNull(idle.getLocalView2());
        assertNull(idle.getRemoteView2());
        connectCall();
        SurfaceViewRenderer local = alice.getLocalView();
        // The local view is created once and reused.
        assertSame(local, alice.getLocalView());
        assertNotSame(local, alice.getRemoteView());
        BlockingQueue<String> rendered = new LinkedBlockingQueue<>();
        alice.renderLocalView(true, ScalingType.SCALE_ASPECT_FILL, new RendererEvents() {
            public void onFirstFrameRendered() {
                rendered.add("first frame");
            }

            public void onFrameResolutionChanged(int width, int height, int rotation) {
                rendered.add(width + "x" + height);
            }
        });
        assertTrue(local.isMirror());
        assertEquals(ScalingType.SCALE_ASPECT_FILL, local.getScalingType());
        // Mirror and scaling are applied to the view; with no quality set, the 800x480 resolution
        // event comes before the first-frame event.
        assertEquals("800x480", TestSupport.take(rendered));
        assertEquals("first frame", TestSupport.take(rendered));
        TextureViewRenderer remote = alice.getRemoteView2();
        assertSame(remote, alice.getRemoteView2());
        alice.renderRemoteView2(ScalingType.SCALE_ASPECT_BALANCED);
        assertEquals(ScalingType.SCALE_ASPECT_BALANCED, remote.getScalingType());
        TextureViewRenderer local2 = alice.getLocalView2();
        alice.renderLocalView2();
        // The texture view counts frames only once renderLocalView2 attaches it, so the test
        // polls.
        TestSupport.waitFor(() -> local2.getFrameCount() > 0);
    }

    @Test
    public void snapshotsComeFromTheNextFrame() {
        connectCall();
        // The local snapshot is the next frame, 800 by 480.
        Bitmap local = snapshot(alice::snapshotLocal);
        assertEquals(800, local.getWidth());
        assertEquals(480, local.getHeight());
        // Creating a capture is enough for snapshotScreen to find a frame; its track is released
        // here, since tearDown covers only the calls' local tracks.
        MilatroScreenCapture capture = new MilatroScreenCapture(aliceClient.context, new Intent());
        assertEquals(480, snapshot(alice::snapshotScreen).getHeight());
        capture.videoTrack.release();
    }

    @Test
    public void roomsAreJoinedAndLeft() throws Exception {
        connectCall();
        MilatroRoom room = bob.room;
        assertEquals(MilatroRoom.State.CONNECTED, room.state);
        assertFalse(room.record);
        assertEquals("bob", room.localParticipant.userId);
        // Only the caller holds permissionControl; bob may publish and subscribe, and his room
        // lists alice's track under her participant.
        assertTrue(alice.room.localParticipant.permissionControl);
        assertFalse(room.localParticipant.permissionControl);
        assertTrue(room.localParticipant.permissionPublish && room.localParticipant.permissionSubscribe);
        assertTrue(room.remoteParticipants.get("alice").tracks.containsKey(alice.localVideoTrack.trackId));
        BlockingQueue<String> roomEvents = new LinkedBlockingQueue<>();
        room.listener = new MilatroRoomListener() {
            public void onConnected(MilatroRoom connected) {
            }

            public void onDisconnected(MilatroRoom disconnected) {
                roomEvents.add("disconnected " + disconnected.state);
            }

            public void onError(MilatroRoom failed, MilatroError error) {
            }
        };
        Result<Void> result = new Result<>();
        // Leaving answers the status listener with "ok" and the room listener with DISCONNECTED;
        // after drain, the client no longer holds the room.
        room.leave(false, result.status);
        assertEquals("ok", result.take());
        assertEquals("disconnected DISCONNECTED", TestSupport.take(roomEvents));
        drain(bobClient);
        assertFalse(bobClient.rooms.containsKey(room.id));
        // A second leave, or unpublishing from the left room, fails with code 1.
        room.leave(false, result.status);
        assertEquals("1 Not in the room", result.take());
        room.unpublish(bob.localVideoTrack, result.status);
        assertEquals("1 The track does not exist", result.take());
        // A status listener under id -7 receives the server's raw ROOM_LEAVE and ROOM_UNPUBLISH
        // replies with r 3; each gives code 3 and a fixed message.
        RequestRegistry.statusListeners.put(-7, result.status);
        server.sendTo("bob", SignalType.ROOM_LEAVE, new JSONObject().put("requestId", -7).put("r", 3));
        assertEquals("3 Failed to leave the room", result.take());
        server.sendTo("bob", SignalType.ROOM_UNPUBLISH, new JSONObject().put("requestId", -7).put("r", 3));
        assertEquals("3 Failed to unpublish the video track", result.take());
    }

    @Test
    public void releasingATrackDisposesItAndDropsItFromItsRoom() {
        connectCall();
        MilatroVideoTrack local = alice.localVideoTrack;
        MilatroVideoTrack remote = alice.remoteVideoTrack;
        // Creates the local view, so release has a surface view to clear.
        alice.getLocalView();
        PeerConnection connection = local.peerConnection;
        assertSame(local, alice.room.tracks.get(local.getLocalId()));
        // Releasing disposes the peer connection, clears every media field and drops the track
        // from the room under both its local and server ids.
        local.release();
        remote.release();
        assertTrue(connection.isDisposed());
        assertNull(local.peerConnection);
        assertNull(local.surfaceView);
        assertNull(local.audioSource);
        assertNull(local.videoCapturer);
        assertNull(local.videoSource);
        assertNull(remote.peerConnection);
        assertFalse(alice.room.tracks.containsKey(local.getLocalId()));
        assertFalse(alice.room.tracks.containsKey(local.getId()));
        assertFalse(alice.room.tracks.containsKey(remote.getId()));
    }

    static RTCStatsReport statsOf(PeerConnection connection) {
        BlockingQueue<org.webrtc.RTCStatsReport> reports = new LinkedBlockingQueue<>();
        // Asks the connection for one report and waits for it.
        connection.getStats(reports::add);
        return TestSupport.take(reports);
    }

    @Test
    public void statsMonitorMarksAndRebuildsTheMedia() throws Exception {
        connectCall();
        drain(aliceClient);
        // The heartbeat timer is cancelled so that only this test feeds the monitor.
        alice.heartbeatTimer.cancel();
        CallStatsMonitor monitor = new CallStatsMonitor(alice);
        PeerConnection connection = alice.remoteVideoTrack.peerConnection;
        // Lets a report that the cancelled timer asked for arrive before this test's own.
        statsOf(connection);
        // republishNeeded is set by hand; two reports with rising audio bytes, 1000 then 9000,
        // clear it.
        alice.republishNeeded = true;
        connection.setInboundCounters("audio", 1000, 10, 0);
        monitor.onStatsReport(statsOf(connection));
        connection.setInboundCounters("audio", 9000, 90, 0);
        monitor.onStatsReport(statsOf(connection));
        assertFalse(alice.republishNeeded);
        MilatroVideoTrack old = alice.localVideoTrack;
        // A changed clientUserId between reports sets republishNeeded and replaces the local
        // track.
        alice.clientUserId = "another network";
        monitor.onStatsReport(statsOf(connection));
        assertTrue(alice.republishNeeded);
        assertNotSame(old, alice.localVideoTrack);
        alice.republishNeeded = false;
        // While ending is set, the same kind of change sets nothing.
        alice.ending = true;
        alice.clientUserId = "yet another network";
        monitor.onStatsReport(statsOf(connection));
        assertFalse(alice.republishNeeded);
        alice.ending = false;
        // Auto reconnect is turned off before the socket closes, so the client stays disconnected.
        aliceClient.connectionManager.autoReconnect = false;
        aliceClient.connection.socket.close();
        TestSupport.waitFor(() -> !aliceClient.isConnected());
        // Ten reports while disconnected leave the flag unset; the eleventh sets it.
        for (int report = 0; report < 10; report++) {
            monitor.onStatsReport(statsOf(connection));
        }
        assertFalse(alice.republishNeeded);
        monitor.onStatsReport(statsOf(connection));
        assertTrue(alice.republishNeeded);
    }
}
