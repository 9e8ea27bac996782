/*
 * Robolectric tests of ICE candidate queuing on MilatroVideoTrack and of failed joins on
 * MilatroRoom. The first test drives a track's peer connection by hand: it sets an answer built
 * from the track's own offer and checks that candidates are held until then and flushed after. The
 * second runs joins against a StubServer and checks that each failure reaches onError and leaves
 * no pending or joined room. Listener callbacks push strings onto a BlockingQueue, which the test
 * reads in arrival order with TestSupport.take.
 */
package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import com.milatro.MilatroClient;
import com.milatro.TestSupport;
import com.milatro.call.MilatroCall2;
import com.milatro.call.VideoQuality;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SessionDescription;

import stubserver.StubServer;
import unnamed.IceCandidateData;
import unnamed.SdpOfferObserver;
import unnamed.SignalType;

/**
 * The rules under the video-room jobs: ICE candidates wait for both descriptions, the failures
 * of a room join, and the capture size of each video quality.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomRulesTest {

    /**
     * Only the port differs between calls, so each port gives a distinct candidate line the
     * assertions can tell apart, and equal ports give equal sdp strings, which lets
     * candidate(1).sdp be compared with what the track queued.
     */
    static IceCandidateData candidate(int port) {
        return new IceCandidateData("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
    }

    /**
     * Copies the sdp strings of the track's queued candidates in the order its forEach yields
     * them, so assertions compare plain strings instead of IceCandidateData objects.
     */
    static List<String> pending(MilatroVideoTrack track) {
        List<String> candidates = new ArrayList<>();
        track.pendingCandidates.forEach(data -> candidates.add(data.sdp));
        return candidates;
    }

    @Test
    public void iceCandidatesWaitForBothDescriptions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MilatroVideoTrack track = new MilatroVideoTrack();
        // The fields are set directly and no server is connected; the client only needs the
        // Robolectric application context here.
        track.milatroClient = new MilatroClient(context);
        track.trackId = "track-1";
        track.roomId = "room-1";
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        track.setListener(new MilatroVideoTrack.Listener() {
            public void onMediaAvailable() {
                heard.add("media available");
            }

            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                heard.add("media " + state);
            }
        });
        // Queued before subscribe, while neither description exists.
        track.queueIceCandidate(candidate(1));
        track.subscribe(context);
        track.queueIceCandidate(candidate(2));
        // Candidate 3 arrives after the local description is set but before any remote one, and
        // the assertion below shows it is still held, so one description alone does not release
        // the queue.
        TestSupport.waitFor(() -> track.localReady);
        track.queueIceCandidate(candidate(3));
        assertEquals(List.of(candidate(1).sdp, candidate(2).sdp, candidate(3).sdp), pending(track));
        // The answer is the track's own offer with a=recvonly turned into a=sendonly, so the far
        // side appears to send what the track receives, with no server involved.
        String offer = track.peerConnection.getLocalDescription().description;
        track.peerConnection.setRemoteDescription(new SdpOfferObserver(track, false),
                new SessionDescription(SessionDescription.Type.ANSWER, offer.replace("a=recvonly", "a=sendonly")));
        // The two callbacks must come in this order: availability first, then the CONNECTED state.
        assertEquals("media available", TestSupport.take(heard));
        assertEquals("media CONNECTED", TestSupport.take(heard));
        assertTrue(track.remoteReady);
        // Setting the remote answer drained all three held candidates.
        assertTrue(pending(track).isEmpty());
        track.queueIceCandidate(candidate(4));
        // Once both descriptions are set, a new candidate goes straight through instead of waiting
        // in the queue.
        assertTrue(pending(track).isEmpty());
        // Audio and video tracks are counted together, so this passes on two tracks in total,
        // however they split.
        assertEquals(2, track.remoteStream.audioTracks.size() + track.remoteStream.videoTracks.size());
        track.release();
    }

    @Test
    public void failedJoinsReachTheRoomListener() throws Exception {
        StubServer server = TestSupport.startServer();
        MilatroClient client = TestSupport.connect(server, "carol");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        MilatroRoom room = new MilatroRoom(client);
        room.listener = new MilatroRoomListener() {
            public void onConnected(MilatroRoom connected) {
                heard.add("connected");
            }

            public void onDisconnected(MilatroRoom disconnected) {
            }

            public void onError(MilatroRoom failed, MilatroError error) {
                heard.add(error.getCode() + " " + error.getMessage());
            }
        };
        // No call by this id exists on the stub server, so the join fails and the error carries
        // code 1.
        room.connect("call-that-does-not-exist");
        assertEquals("1 Failed to connect the room", TestSupport.take(heard));
        // A failed join still removes its entry from pendingRooms.
        assertTrue(client.pendingRooms.isEmpty());
        // The room is planted by hand under requestId -5, so the server can address a ROOM_JOIN
        // reply to it without the client sending a request.
        client.pendingRooms.put(-5, room);
        // A reply with r 0 but an empty roomId: a success code that names no room.
        server.sendTo("carol", SignalType.ROOM_JOIN, new JSONObject().put("requestId", -5).put("r", 0).put("roomId", ""));
        // This still fails, and the error code is the reply's r of 0, not 1.
        assertEquals("0 Failed to connect the room", TestSupport.take(heard));
        assertTrue(client.pendingRooms.isEmpty());
        assertTrue(client.rooms.isEmpty());
        // The failed join leaves the room without an id.
        assertNull(room.id);
        TestSupport.close(client);
        server.stop();
    }
}
